/*
 * Sends trace events over a TCP connection to a trace service. open connects, performs a version
 * handshake and registers the application. stringToIndex asks the service for string ids and
 * caches them, and writeTrace sends one TRACE_EVENT record per call and waits for an
 * acknowledgement byte. close drops the connection and the id cache, so the next open starts a new
 * session.
 */
package com.hp.ov.xpl.trace;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;

class SocketSink extends TraceSink
{
    /**
     * Port used when the host carries no parsable ':' suffix.
     */
    private int getPort(String aServiceName)
    {
        return 5051;
    }


    /**
     * Ids come from the service: an unknown string is sent as a STRING_LOOKUP request, and the
     * short in the reply becomes its id, cached for this connection. The flush must happen before
     * the blocking read, or the request could stay in the buffer while the read waits.
     */
    protected final short stringToIndex(String aString) throws Exception
    {
        Short key = m_StringTable.get(aString);
        if (key != null)
        {
            return key.shortValue();
        }
        else
        {
            m_OutStream.writeByte(ITrace.STRING_LOOKUP);
            m_OutStream.writeUTF(aString);
            m_OutStream.flush();
            key = new Short(m_InStream.readShort());
            m_StringTable.put(aString, key);
            return key.shortValue();
        }
    }


    /**
     * Field order and widths must match what the service reads. Each event is a synchronous round
     * trip: a reply other than OK_RESPONSE, or a SecurityException, reaches the caller as an
     * IOException.
     */
    protected final void writeTrace(short aCompId, short aCategId,
                                     int aDate, int aTime,
                                     long aTimeStamp, short aThreadId,
                                     int aType, short aSourceFileId,
                                     int aLineNo, String aMessage,
                                     String aCallStack) throws Exception
    {
        try
        {
            m_OutStream.writeByte(ITrace.TRACE_EVENT);
            m_OutStream.writeShort(aCompId);
            m_OutStream.writeShort(aCategId);
            m_OutStream.writeInt(aDate);
            m_OutStream.writeInt(aTime);
            m_OutStream.writeLong(aTimeStamp);
            m_OutStream.writeShort(aThreadId);
            m_OutStream.writeShort(aType);
            m_OutStream.writeShort(aSourceFileId);
            m_OutStream.writeInt(aLineNo);
            m_OutStream.writeUTF(aMessage);
            m_OutStream.writeUTF(aCallStack);
            m_OutStream.flush();
            if (m_InStream.readByte() != ITrace.OK_RESPONSE)
                throw new IOException("Error communicating with Sink Server");
        }
        catch (SecurityException e)
        {
            throw new IOException("Error communicating with Sink Server");
        }
    }


    /**
     * Options are parsed later, in open, through getOptions.
     */
    public SocketSink(String aName, String anOptions)
    {
        super(aName, anOptions);
      }


    /**
     * Does nothing while a connection exists. The host is the sink name unless a "node=" option
     * replaces it, and a ":port" suffix then sets the port. For example "node=srv:6000;" connects
     * to srv on port 6000, while "node=srv:x" connects to srv on the default port, because the
     * suffix is removed even when it does not parse.
     */
    public final void open()
    {
        if (m_TraceService == null)
        {
            try
            {
                String host = getName();
                String options = getOptions();

                // Extract options
                int hIdx;
                hIdx = options.indexOf("node=");
                if (hIdx != -1)
                {
                    int endIdx = options.indexOf(';', hIdx);
                    String value = options.substring(hIdx + 5, (endIdx != -1) ? endIdx : options.length());
                    host = value;
                }

                int port = getPort("OVTrace");
                int portIdx = host.indexOf(':');
                if (portIdx != -1)
                {
                    try
                    {
                        port = Integer.parseInt(host.substring(portIdx + 1));
                    }
                    catch(Exception e)
                    {
                        // Assume default value
                    }
                    host = host.substring(0, portIdx);
                }

                m_TraceService = new Socket(InetAddress.getByName(host), port);
                m_OutStream = new DataOutputStream(new BufferedOutputStream(m_TraceService.getOutputStream()));
                m_InStream = new DataInputStream(new BufferedInputStream(m_TraceService.getInputStream()));

                // Handshake: Connect to the Sink Server
                m_OutStream.writeByte(ITrace.VERSION_CHECK);
                m_OutStream.writeShort(770);  // Client Version
                m_OutStream.flush();
                // The registration is sent only after the version check is answered with OK, and
                // both replies must be OK before makeActive runs. On any failure the catch calls
                // close, leaving m_TraceService null so a later open can retry.
                if (m_InStream.readByte() == ITrace.OK_RESPONSE)
                {
                    m_OutStream.writeByte(ITrace.SET_TRACEAPP);
                    m_OutStream.writeUTF(TraceCfg.getAppName());
                    m_OutStream.writeUTF(TraceCfg.getPidName());
                    m_OutStream.writeLong(1000);
                    m_OutStream.flush();
                    if (m_InStream.readByte() != ITrace.OK_RESPONSE)
                        throw new IOException("Error communicating with Sink Server");
                }
                else
                    throw new IOException("Error checking for Sink Server version compatibility");
                makeActive();
            }
            catch(Exception e)
            {
                // Close node connection
                close();
            }
        }
    }


    /**
     * The service assigned the cached ids for this connection only, so the cache is cleared along
     * with the socket.
     */
    public final synchronized void close()
    {
        if (m_TraceService != null)
            try
            {
                m_TraceService.close();
            }
            catch(Exception e)
            {
            }
        m_TraceService = null;
        m_StringTable.clear();
        super.close();
    }


    public final byte getType()
    {
        return ITraceSink.TS_SOCKET;
    }


    private HashMap<String, Short>  m_StringTable = new HashMap<String, Short>();
    private Socket           m_TraceService;
    private DataOutputStream m_OutStream;
    private DataInputStream  m_InStream;
}
