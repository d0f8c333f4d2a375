/*
 * A stand-in for the OVTrace trace service, the outside server that the
 * library's TraceCfg, its ConfigThread and SocketSink talk to on port 5051.
 * It is not part of the library: it answers just what the library sends.
 * It serves the trace configuration of the .tcf file it was started with,
 * pushes that configuration again when the file changes, and prints every
 * event that a socket sink sends it.
 */
package ovtrace;

import com.hp.ov.xpl.trace.TraceEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <code>TraceService</code> listens on the loopback address, one thread
 * per connection, and serves configuration and socket sink connections.
 */
public class TraceService extends Thread
{
    private static final String[] LEVEL_NAMES = { "Info", "Warn", "Error", "Developer", "Verbose", "Location", "Stack" };
    private static final short[]  LEVEL_BITS  = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x100, 0x200 };

    /**
     * The configuration of one application: its sink, its
     * component/category pairs and their settings, indexed by offset.
     */
    private static class App
    {
        private byte   m_SinkType;
        private String m_SinkName = "";
        private String m_SinkOptions = "";
        private Map<String, Map<String, Integer>> m_Tree = new LinkedHashMap<String, Map<String, Integer>>();
        private ArrayList<Short> m_Settings = new ArrayList<Short>();

        private int offset(String aComponent, String aCategory)
        {
            Map<String, Integer> categories = m_Tree.computeIfAbsent(aComponent, c -> new LinkedHashMap<String, Integer>());
            Integer offset = categories.get(aCategory);
            if (offset == null)
            {
                offset = m_Settings.size();
                categories.put(aCategory, offset);
                m_Settings.add((short)0);
            }
            return offset;
        }

        private void writeStates(DataOutputStream anOut) throws IOException
        {
            anOut.writeByte(m_SinkType);
            anOut.writeUTF(m_SinkName);
            anOut.writeUTF(m_SinkOptions);
            anOut.writeShort(m_Settings.size());
            for (short setting : m_Settings)
                anOut.writeShort(setting);
        }

        private void writeTree(DataOutputStream anOut) throws IOException
        {
            anOut.writeShort(m_Tree.size());
            for (Map.Entry<String, Map<String, Integer>> component : m_Tree.entrySet())
            {
                anOut.writeUTF(component.getKey());
                anOut.writeShort(component.getValue().size());
                for (Map.Entry<String, Integer> category : component.getValue().entrySet())
                {
                    anOut.writeUTF(category.getKey());
                    anOut.writeShort(category.getValue());
                }
            }
        }
    }

    /**
     * One client connection: a configuration connection once it has sent
     * SET_CFGAPP, a sink connection once it has sent SET_TRACEAPP.
     */
    private class Connection extends Thread
    {
        private Socket           m_Socket;
        private DataInputStream  m_In;
        private DataOutputStream m_Out;
        private App              m_CfgApp;
        private HashMap<String, Short> m_Ids = new HashMap<String, Short>();
        private HashMap<Short, String> m_Strings = new HashMap<Short, String>();
        private short m_Host;
        private short m_TraceApp;
        private short m_Pid;
        private long  m_TicksPerSec = 1000;

        private Connection(Socket aSocket) throws IOException
        {
            super("TraceServiceConnection");
            setDaemon(true);
            m_Socket = aSocket;
            m_In = new DataInputStream(new BufferedInputStream(aSocket.getInputStream()));
            m_Out = new DataOutputStream(new BufferedOutputStream(aSocket.getOutputStream()));
        }

        private short lookup(String aString)
        {
            Short id = m_Ids.get(aString);
            if (id == null)
            {
                id = (short)m_Ids.size();
                m_Ids.put(aString, id);
                m_Strings.put(id, aString);
            }
            return id;
        }

        public void run()
        {
            try
            {
                while (true)
                {
                    byte message = m_In.readByte();
                    synchronized (TraceService.this)
                    {
                        handle(message);
                        m_Out.flush();
                    }
                }
            }
            catch (IOException e)
            {
                // the client has gone, or the service is closing
            }
            finally
            {
                close();
            }
        }

        private void handle(byte aMessage) throws IOException
        {
            switch (aMessage)
            {
                case 1:     // VERSION_CHECK
                    m_In.readShort();
                    m_Out.writeByte(0);
                    break;
                case 20:    // SET_CFGAPP
                    m_CfgApp = app(m_In.readUTF());
                    m_In.readByte();
                    m_Out.writeByte(0);
                    break;
                case 21:    // GET_APPSTATES
                    m_Out.writeByte(21);
                    m_CfgApp.writeStates(m_Out);
                    break;
                case 24:    // GET_APPTREE
                    m_Out.writeByte(24);
                    m_CfgApp.writeTree(m_Out);
                    break;
                case 22:    // GET_OFFSET
                    int offset = m_CfgApp.offset(m_In.readUTF(), m_In.readUTF());
                    m_Out.writeByte(22);
                    m_Out.writeShort(offset);
                    break;
                case 15:    // SET_TRACEAPP
                    m_Host = lookup(m_Socket.getInetAddress().getHostName());
                    m_TraceApp = lookup(m_In.readUTF());
                    m_Pid = lookup(m_In.readUTF());
                    m_TicksPerSec = m_In.readLong();
                    m_Out.writeByte(0);
                    break;
                case 13:    // STRING_LOOKUP
                    m_Out.writeShort(lookup(m_In.readUTF()));
                    break;
                case 12:    // TRACE_EVENT, in the order SocketSink.writeTrace writes it
                    TraceEvent event = new TraceEvent(m_Host, m_TraceApp, m_In.readShort(), m_In.readShort(),
                        m_In.readInt(), m_In.readInt(), m_In.readLong(), m_TicksPerSec, m_Pid,
                        m_In.readShort(), m_In.readShort(), m_In.readShort(), m_In.readInt(),
                        m_In.readUTF(), m_In.readUTF(), null);
                    event.display(m_Print, m_Strings);
                    m_Out.writeByte(0);
                    break;
                default:
                    throw new IOException("Unknown message " + aMessage);
            }
        }

        private void close()
        {
            synchronized (TraceService.this)
            {
                m_Connections.remove(this);
            }
            try
            {
                m_Socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private ServerSocket m_Server;
    private File         m_CfgFile;
    private byte[]       m_CfgText = new byte[0];
    private PrintStream  m_Print;
    private HashMap<String, App> m_Apps = new HashMap<String, App>();
    private ArrayList<Connection> m_Connections = new ArrayList<Connection>();

    /**
     * Reads the configuration file and listens on the loopback address.
     * The connections are served once the service is started.
     *
     * @param aPort the port to listen on
     * @param aCfgFile the .tcf file to serve
     * @param aPrint the stream to print the events on
     * @throws IOException if the file cannot be read or the port not bound
     */
    public TraceService(int aPort, File aCfgFile, PrintStream aPrint) throws IOException
    {
        super("TraceService");
        setDaemon(true);
        m_CfgFile = aCfgFile;
        m_Print = aPrint;
        readCfg();
        m_Server = new ServerSocket(aPort, 50, InetAddress.getLoopbackAddress());
    }

    private App app(String aName)
    {
        return m_Apps.computeIfAbsent(aName.toLowerCase(), n -> new App());
    }

    /**
     * Reads the configuration file again if it has changed; every pair
     * keeps its offset.
     *
     * @return whether the file had changed
     */
    private synchronized boolean readCfg() throws IOException
    {
        byte[] text;
        InputStream in = new FileInputStream(m_CfgFile);
        try
        {
            text = in.readAllBytes();
        }
        finally
        {
            in.close();
        }
        if (Arrays.equals(text, m_CfgText))
            return false;
        m_CfgText = text;

        for (App app : m_Apps.values())
        {
            app.m_SinkType = 0;
            app.m_SinkName = "";
            app.m_SinkOptions = "";
            app.m_Settings.replaceAll(s -> (short)0);
        }
        App app = null;
        for (String line : new String(text, "UTF-8").split("\r?\n"))
        {
            String[] fields = line.trim().split(" +");
            if (fields[0].equalsIgnoreCase("APP:") && fields.length > 1)
                app = app(fields[1]);
            else if (app != null && fields[0].equalsIgnoreCase("SINK:") && fields.length > 2)
            {
                app.m_SinkType = (byte)(fields[1].equalsIgnoreCase("Socket") ? 1 : 0);
                app.m_SinkName = fields[2];
                app.m_SinkOptions = fields.length > 3 ? fields[3] : "";
            }
            else if (app != null && fields[0].equalsIgnoreCase("TRACE:") && fields.length > 2)
            {
                int offset = app.offset(fields[1], fields[2]);
                short setting = 0;
                for (int i = 3; i < fields.length; i++)
                    for (int level = 0; level < LEVEL_NAMES.length; level++)
                        if (fields[i].equalsIgnoreCase(LEVEL_NAMES[level]))
                            setting |= LEVEL_BITS[level];
                app.m_Settings.set(offset, setting);
            }
        }
        return true;
    }

    /**
     * Serves the connections, and pushes the configuration to every
     * configuration connection when the file changes, until closed.
     */
    public void run()
    {
        Thread watcher = new Thread("TraceServiceCfgWatcher")
        {
            public void run()
            {
                watchCfg();
            }
        };
        watcher.setDaemon(true);
        watcher.start();
        try
        {
            while (true)
            {
                Connection connection = new Connection(m_Server.accept());
                synchronized (this)
                {
                    m_Connections.add(connection);
                }
                connection.start();
            }
        }
        catch (IOException e)
        {
            // closed
        }
    }

    private void watchCfg()
    {
        while (!m_Server.isClosed())
        {
            try
            {
                Thread.sleep(200);
                synchronized (this)
                {
                    if (readCfg())
                    {
                        for (Connection connection : m_Connections)
                        {
                            if (connection.m_CfgApp != null)
                                push(connection);
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
                return;
            }
            catch (IOException e)
            {
                // the file is being written: read it again next time
            }
        }
    }

    private void push(Connection aConnection)
    {
        try
        {
            aConnection.m_Out.writeByte(30);     // UPDATE_APPSTATES
            aConnection.m_CfgApp.writeStates(aConnection.m_Out);
            aConnection.m_Out.flush();
        }
        catch (IOException e)
        {
            // the client has gone: its connection closes itself
        }
    }

    /**
     * Stops listening and closes every connection.
     *
     * @throws IOException if the listening socket cannot be closed
     */
    public void close() throws IOException
    {
        m_Server.close();
        synchronized (this)
        {
            for (Connection connection : new ArrayList<Connection>(m_Connections))
                connection.close();
        }
    }

    /**
     * Starts the service.
     *
     * @param theArgs the port and the .tcf file
     * @throws Exception if the service cannot start
     */
    public static void main(String[] theArgs) throws Exception
    {
        TraceService service = new TraceService(Integer.parseInt(theArgs[0]), new File(theArgs[1]), System.out);
        service.start();
        service.join();
    }
}
