package com.hp.ov.xpl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.hp.ov.xpl.trace.TraceObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * A pair that the service's tree lacks is asked for with GET_OFFSET: a push
 * that comes before the reply is taken, and the wait ends when the service
 * goes away.
 */
class OffsetReplyTest
{
    /** Writes the sink and the settings of an application's states. */
    private static void writeStates(DataOutputStream theOut, short... theSettings) throws IOException
    {
        // This is the layout TraceService writes: sink type, sink name, options, the count, then
        // one setting per offset.
        theOut.writeByte(0);
        theOut.writeUTF("unused.trc");
        theOut.writeUTF("");
        theOut.writeShort(theSettings.length);
        for (short setting : theSettings)
            theOut.writeShort(setting);
    }

    /**
     * Serves one configuration connection with no settings and an empty
     * tree; pushes a setting before it answers the first GET_OFFSET, and
     * goes away at the second.
     */
    private static void serve(ServerSocket theServer) throws IOException
    {
        Socket socket = theServer.accept();
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        // Each read mirrors one request the library sends at setApp, in this order. Reading out of
        // order would misread every later message.
        in.readByte();          // VERSION_CHECK
        in.readShort();
        out.writeByte(0);
        out.flush();
        in.readByte();          // SET_CFGAPP
        in.readUTF();
        in.readByte();
        out.writeByte(0);
        out.flush();
        in.readByte();          // GET_APPSTATES
        // A reply starts with the code of its request. The simple requests are answered with 0.
        out.writeByte(21);
        writeStates(out);
        out.flush();
        in.readByte();          // GET_APPTREE
        out.writeByte(24);
        // The tree is empty, so the library must ask for the offset of every pair.
        out.writeShort(0);
        out.flush();
        in.readByte();          // GET_OFFSET
        in.readUTF();
        in.readUTF();
        // The push comes ahead of the reply. The library must take it while waiting, so offset 0
        // of the first pair gets TA_INFO.
        out.writeByte(30);      // UPDATE_APPSTATES, then the reply
        writeStates(out, TraceObject.TA_INFO);
        out.writeByte(22);
        out.writeShort(0);
        out.flush();
        in.readByte();          // GET_OFFSET
        // The socket is closed instead of answering, so the second pair must fall back to TA_OFF
        // rather than wait forever.
        socket.close();
    }

    @Test
    void theWaitForAnOffsetNeitherBlocksAPushNorOutlivesTheService() throws Exception
    {
        // A backlog of 1 on loopback port 5051, where the library connects. This fails while
        // another service still holds the port.
        final ServerSocket server = new ServerSocket(5051, 1, InetAddress.getLoopbackAddress());
        Thread service = new Thread()
        {
            public void run()
            {
                try
                {
                    serve(server);
                }
                catch (IOException e)
                {
                    // the test fails on its own
                }
            }
        };
        // A daemon thread, so a blocked accept does not keep the JVM alive.
        service.setDaemon(true);
        service.start();
        TraceObject.setApp("OffsetApp");

        // The preemptive timeout turns a hang into a failure.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
        {
            assertEquals(TraceObject.TA_INFO, new TraceObject("Pushed", "First").getSettings());
            assertEquals(TraceObject.TA_OFF, new TraceObject("Gone", "Second").getSettings());
        });
        server.close();
    }
}
