/*
 * Holds the one tracing configuration for the JVM: where trace output goes (the sink) and a table
 * of attribute bitmasks that callers look up by a trace ID and an info key. getCfg creates the
 * instance on first use and connects it once. Connecting first checks a disable marker under
 * OvDataDir, then tries a local .tcf file. If that fails for any reason, it falls back to a socket
 * handshake with a configuration server. After the handshake a daemon ConfigThread owns all reads
 * from the socket, applying pushed updates and passing offset replies to getId, which sends the
 * request and polls for the answer; shutdown tears down the thread, socket and sink.
 */
package com.hp.ov.xpl.trace;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;

/**
 * The base implementation of the tracing configuration object
 * Subclasses derive off this to supply
 * configuration for particular application environments (application, applet)
 * The configuration object is common to a JVM.
 * This means that the getCfg() method and other methods may be used to
 * set/get configuration for services common to a JVM.
 */
abstract class TraceCfg implements ITraceCfg
{

    /**
     * Set once a connect attempt fails; getCfg then skips every later connect attempt.
     */
    private static boolean        m_CfgServerDown        = false;
    /**
     * Set after the first successful connect, so getCfg connects only once.
     */
    private static boolean        m_CfgServerInitialized = false;
    /**
     * Empty array used only as the monitor that serialises getCfg.
     */
    private static byte[]         m_CreateLock           = new byte[0];
    /**
     * The first TraceCfg constructed; later constructions leave it unchanged.
     */
    private static ITraceCfg      m_TheCfg               = null;
    private static String         m_ServerName           = "localhost";
    /**
     * Exists only when configuration came from the server; stays null after a local file load, so
     * getId then stops at its cached maps.
     */
    private static ConfigThread   m_ConfigThread         = null;
    private static Socket         m_ConfigService        = null;
    /**
     * Request side of the server connection; after the handshake only getId writes to it.
     */
    private static DataOutputStream   m_OutStream             = null;
    private static DataInputStream    m_InStream              = null;
    private static ITraceSink     m_TraceSink            = null;
    /**
     * Maps a trace ID to a map from info key to an index in m_Settings; in getId the key "*" acts
     * as a wildcard at either level.
     */
    private static HashMap<String, HashMap<String, Integer>> m_TraceIdCache = new HashMap<String, HashMap<String, Integer>>();

    /**
     * Captured once, when the class is initialised.
     */
    private static final long     m_StartTime            = System.currentTimeMillis();

    private static String		  m_HostName			 = "";
    private static String         m_AppName              = "";
    private static String         m_PidName              = "";

    /**
     * Per-instance sink description, filled by the file parser, the server handshake or
     * updateConfig.
     */
    private byte         m_SinkType;
    private String       m_SinkName;
    private String       m_SinkOptions;
    /**
     * Attribute bitmask per index, read back as unsigned 16-bit values. Starting with one element
     * makes the first pair added by parseTraceLine take index 1. The array grows by being replaced
     * with a larger copy.
     */
    private short[]      m_Settings = new short[1];

	/**
	 * Daemon reader that owns m_InStream once the handshake is done, dispatching each incoming
	 * message by its leading code byte.
	 */
	private static class ConfigThread extends Thread
	{
	    /**
	     * getId sets this to -1 before a request, and this thread stores the server's reply here.
	     * It is volatile so the polling caller sees the write. readUnsignedShort yields 0 to
	     * 65535, so a reply never equals the -1 marker.
	     */
	    public volatile int m_Offset;

	    private TraceCfg m_TraceCfg;
	    private DataInputStream      m_IS;

	    public ConfigThread (TraceCfg t, DataInputStream is) {
	    	super("TraceConfigurationUpdateMonitor");
	        m_TraceCfg = t;
	        m_IS = is;
	        // Daemon, so a read blocked on the socket does not keep the JVM alive.
	        this.setDaemon(true);
	    }

	    public void run() {
	        // A blocked readByte is not woken by interrupt(); closing the socket in shutdown makes
	        // it throw, and that ends the loop.
	        while (!Thread.interrupted()) {
	        	byte m;
	        	try {
                    // Each message starts with a one-byte code; for an unknown code nothing more
                    // is read.
                    m = m_IS.readByte();

                    switch(m)
                    {
                        case ITrace.GET_OFFSET:
                            handleGetOffsetResult();
                            break;
                        case ITrace.UPDATE_APPSTATES:
                            handleUpdateAppStatesMessage();
                            break;
                        default:
                            break;
                    }
                }
                catch (Exception e)
                {
                    // EOF, a closed socket or a malformed update all end here and tear down the
                    // shared connection and sink. If shutdown already ran, it finds the fields
                    // null.
                    TraceCfg.shutdown();
                    break;
                }
            }
        }

	    private void handleGetOffsetResult()
	    throws IOException
	    {
	        // Storing the value releases the caller polling in getId.
	        m_Offset = m_IS.readUnsignedShort();
	    }

	    private void handleUpdateAppStatesMessage()
	    throws IOException
	    {
	        // Same layout as the first GET_APPSTATES reply read in getAppState: sink type, sink
	        // name, sink options, a settings count, then that many shorts.
	        byte  sinkType    = m_IS.readByte();
	        String sinkName    = m_IS.readUTF();
	        String sinkOptions = m_IS.readUTF();
	        short numSettings = m_IS.readShort();
	        short [] settings = null;

	        if (numSettings < 0)
	        {
	            throw (new IOException ("Bad response from Configuration Server"));
	        }

	        // A zero count leaves settings null, which getSettings treats as every index reading
	        // 0.
	        if (numSettings != 0)
	        {
	            settings = new short[numSettings];

	            for (int i = 0; i < numSettings; i++)
	                settings[i] = m_IS.readShort();
	        }

	        // Applied only after the whole message is read, so a failure partway through leaves
	        // the current configuration as it was.
	        m_TraceCfg.updateConfig (sinkType, sinkName, sinkOptions, settings);

	    }
	}

	private final void connect()
	throws IOException
	{
		// The host name is resolved first, so it is set even if initConfig then throws.
		initHostName();
	    initConfig (m_ServerName);
	    
	}
	
	private static final void initHostName() {
		try {
			m_HostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// Any lookup failure, including a SecurityException, falls back to this placeholder.
			m_HostName = "<unknown>";
		}
	}

    private final int getPort (String server)
    {
        // Returns the same port for every server name; the argument is not used.
        return 5051;
    }

    /**
     * Reports whether the first token after "APP:" names this application, ignoring case;
     * loadCfgFromFile uses the result to decide whether the SINK: and TRACE: lines that follow
     * apply. Example: `"My App" x` gives the token My App, which matches an m_AppName of "my app".
     */
    private final boolean parseAppLine (String s)
    throws IOException
    {
        while (s.length() != 0 &&
               s.charAt(0) == ' ')
        {
            s = s.substring(1);
        }

        boolean inQuotes = false;
        StringBuffer  currToken = new StringBuffer ("");

        // Token grammar shared by all the parse methods: a backslash takes the next character
        // literally, and an unquoted space ends the token. A double quote opens a quoted run that
        // may hold spaces, and its closing quote ends the token. Example: `a\ b"c d"` gives "a bc
        // d".
        while (s.length() != 0)
        {
            if (s.charAt(0) == '\\')
            {
                if (s.length() == 1)
                {
                    // A lone trailing backslash has nothing to escape.
                    throw (new IOException ("Syntax error"));
                }
                else
                {
                    currToken.append (s.charAt(1));
                    s = s.substring (2);
                }
            }
            else
            if (!inQuotes && s.charAt (0) == ' ')
                {
                    break;
                }
                else
                if (s.charAt (0) == '"')
                {
                    s = s.substring (1);

                    if (inQuotes)
                    {
                        inQuotes = false;
                        break;
                    }
                    else
                    {
                        inQuotes = true;
                    }
                }
                else
                {
                    currToken.append (s.charAt(0));
                    s = s.substring (1);
                }
        }

        // An unclosed quote, or an empty token such as `""`, is rejected.
        if (inQuotes || currToken.length() == 0)
        {
            throw (new IOException ("Syntax error"));
        }
        // Anything after the token is ignored.
        return (currToken.toString().equalsIgnoreCase (TraceCfg.m_AppName));
    }

    /**
     * Expects `<File|Socket> <name> <options>`, sets the three sink fields and rejects trailing
     * text. Example: `File trace.log ""` gives TS_FILE, the name trace.log and empty options.
     */
    private final void parseSinkLine (String s)
    throws IOException
    {
        while (s.length() != 0 &&
               s.charAt(0) == ' ')
        {
            s = s.substring(1);
        }

        // The sink type word must be followed by a space; the word alone is a syntax error.
        int index = s.indexOf (' ');

        if (index == -1 )
        {
            throw (new IOException ("Syntax error"));
        }

        String temp = s.substring (0, index);

        if (temp.equalsIgnoreCase ("File"))
            m_SinkType = ITraceSink.TS_FILE;
        else
        if (temp.equalsIgnoreCase ("Socket"))
            m_SinkType = ITraceSink.TS_SOCKET;
        else
        {
            throw (new IOException ("Syntax error"));
        }

        s = s.substring (index + 1);

        while (s.length() != 0 &&
               s.charAt(0) == ' ')
        {
            s = s.substring(1);
        }

        // Each token starts outside quotes, since a token that ends with an open quote throws.
        boolean inQuotes = false;

        StringBuffer  currToken = new StringBuffer ("");

        while (s.length() != 0)
        {
            if (s.charAt(0) == '\\')
            {
                if (s.length() == 1)
                {
                    throw (new IOException ("Syntax error"));
                }
                else
                {
                    currToken.append (s.charAt(1));
                    s = s.substring (2);
                }
            }
            else
            if (!inQuotes && s.charAt(0) == ' ')
                {
                    break;
                }
                else
                if (s.charAt (0) == '"')
                {
                    s = s.substring (1);

                    if (inQuotes)
                    {
                        inQuotes = false;
                        break;
                    }
                    else
                    {
                        inQuotes = true;
                    }
                }
                else
                {
                    currToken.append (s.charAt(0));
                    s = s.substring (1);
                }
        }

        if (inQuotes || currToken.length() == 0)
        {
            throw (new IOException ("Syntax error"));
        }

        m_SinkName = currToken.toString();

        while (s.length() != 0 &&
               s.charAt(0) == ' ')
        {
            s = s.substring(1);
        }

        // Options must be present, though unlike the name they may be the empty quoted token "".
        if (s.length() == 0)
        {
            throw (new IOException ("Syntax error"));
        }

        currToken = new StringBuffer ("");

        while (s.length() != 0)
        {
            if (s.charAt(0) == '\\')
            {
                if (s.length() == 1)
                {
                    throw (new IOException ("Syntax error"));
                }
                else
                {
                    currToken.append (s.charAt(1));
                    s = s.substring (2);
                }
            }
            else
            if (!inQuotes && s.charAt(0) == ' ')
                {
                    break;
                }
                else
                if (s.charAt (0) == '"')
                {
                    s = s.substring (1);

                    if (inQuotes)
                    {
                        inQuotes = false;
                        break;
                    }
                    else
                    {
                        inQuotes = true;
                    }
                }
                else
                {
                    currToken.append (s.charAt(0));
                    s = s.substring (1);
                }
        }

        if (inQuotes)
        {
            throw (new IOException ("Syntax error"));
        }

        m_SinkOptions = currToken.toString();

        while (s.length() != 0 &&
               s.charAt(0) == ' ')
        {
            s = s.substring(1);
        }

        // Only spaces may follow the options.
        if (s.length() != 0 )
        {
            throw (new IOException ("Syntax error"));
        }
    }

    /**
     * Parses `<traceID> <infoKey> <attribute>...` and stores the OR of the attributes for that
     * pair in m_Settings. A known pair keeps its index; a new pair gets a new one appended.
     */
    private final void parseTraceLine (String s)
    throws IOException
    {
        while (s.length() != 0 &&
               s.charAt(0) == ' ')
        {
            s = s.substring(1);
        }

        boolean inQuotes = false;
        StringBuffer  currToken = new StringBuffer ("");

        while (s.length() != 0)
        {
            if (s.charAt(0) == '\\')
            {
                if (s.length() == 1)
                {
                    throw (new IOException ("Syntax error"));
                }
                else
                {
                    currToken.append (s.charAt(1));
                    s = s.substring (2);
                }
            }
            else
            if (!inQuotes && s.charAt(0) == ' ')
                {
                    break;
                }
                else
                if (s.charAt (0) == '"')
                {
                    s = s.substring (1);

                    if (inQuotes)
                    {
                        inQuotes = false;
                        break;
                    }
                    else
                    {
                        inQuotes = true;
                    }
                }
                else
                {
                    currToken.append (s.charAt(0));
                    s = s.substring (1);
                }
        }
        if (inQuotes || currToken.length() == 0)
        {
            throw (new IOException ("Syntax error"));
        }

        String traceID = currToken.toString();

        while (s.length() != 0 &&
               s.charAt(0) == ' ')
        {
            s = s.substring(1);
        }

        currToken = new StringBuffer ("");

        while (s.length() != 0)
        {
            if (s.charAt(0) == '\\')
            {
                if (s.length() == 1)
                {
                    throw (new IOException ("Syntax error"));
                }
                else
                {
                    currToken.append (s.charAt(1));
                    s = s.substring (2);
                }
            }
            else
            if (!inQuotes && s.charAt(0) == ' ')
                {
                    break;
                }
                else
                if (s.charAt (0) == '"')
                {
                    s = s.substring (1);

                    if (inQuotes)
                    {
                        inQuotes = false;
                        break;
                    }
                    else
                    {
                        inQuotes = true;
                    }
                }
                else
                {
                    currToken.append (s.charAt(0));
                    s = s.substring (1);
                }
        }

        if (inQuotes || currToken.length() == 0)
        {
            throw (new IOException ("Syntax error"));
        }

        String  infoKey = currToken.toString();

        // Attribute words are split on spaces only, with no quoting or escapes, and matched
        // ignoring case; unknown words add nothing. Example: `Error Location foo` gives TA_ERROR |
        // TA_INC_LOCN.
        short newSetting = 0;

        while (s.length() != 0 &&
               s.charAt(0) == ' ')
        {
            s = s.substring(1);
        }

        while (s.length() != 0)
        {
            currToken = new StringBuffer ("");

            while (s.length() != 0 &&
                   s.charAt(0) != ' ')
            {
                currToken.append (s.charAt(0));
                s = s.substring (1);
            }

            String temp = currToken.toString();

            if (temp.equalsIgnoreCase ("Error"))
                newSetting |= TraceObject.TA_ERROR;
            else
            if (temp.equalsIgnoreCase ("Warn"))
                newSetting |= TraceObject.TA_WARN;
            else
            if (temp.equalsIgnoreCase ("Info"))
                newSetting |= TraceObject.TA_INFO;
            else
            if (temp.equalsIgnoreCase ("Developer"))
                newSetting |= TraceObject.TA_DEVELOPER;
            else
            if (temp.equalsIgnoreCase ("Verbose"))
                newSetting |= TraceObject.TA_VERBOSE;
            else
            if (temp.equalsIgnoreCase ("Location"))
                newSetting |= TraceObject.TA_INC_LOCN;
            else
            if (temp.equalsIgnoreCase ("Stack"))
                newSetting |= TraceObject.TA_INC_STACK;

            while (s.length() != 0 &&
                   s.charAt(0) == ' ')
            {
                s = s.substring(1);
            }
        }

        // At least one known attribute is required.
        if (newSetting == 0 )
        {
            throw (new IOException ("Syntax error"));
        }

        int offset = 0;
        Integer tempOff;

        // A pair already cached, from an earlier line or any other source, is overwritten in place
        // at its existing index.
        HashMap<String, Integer> t = m_TraceIdCache.get (traceID);

        if (t != null)
        {
            tempOff  = t.get (infoKey);

            if (tempOff != null)
            {
                offset = tempOff.intValue();

                m_Settings [offset] = newSetting;

                return;
            }
        }

        if (t == null)
        {
            t = new HashMap<String, Integer>();

            m_TraceIdCache.put (traceID, t);
        }

        // m_Settings starts with one element, so with an empty cache the first new pair gets index
        // 1 and the array grows to length 2; the next gets index 2 and length 3.
        if (m_Settings != null)
            offset = m_Settings.length;

        t.put (infoKey, new Integer (offset));

        short[] newSetArr = new short [offset+1];

        if (offset > 0 )
        {
            System.arraycopy (m_Settings, 0, newSetArr, 0, offset);
        }

        newSetArr [offset] = newSetting;

        m_Settings = newSetArr;
    }

    /**
     * Reads lines after a header that must match exactly, with no extra spaces and the same case.
     * Each line is a keyword ending in a colon, then a space, then its arguments.
     */
    private final void loadCfgFromFile (File cfgFile)
    throws IOException
    {
        BufferedReader  cfgStm = new BufferedReader (new FileReader (cfgFile));

        String currLine = cfgStm.readLine();

        if ( currLine.compareTo ("TCF Version 3.2") != 0 )
        {
            throw (new IOException ("Incompatible configuration file version"));
        }

        currLine = cfgStm.readLine();

        boolean cfgForThisApp = false;

        while (currLine != null)
        {
            int index = currLine.indexOf (' ');

            // Leading spaces are stripped, so indented lines are accepted.
            while (index == 0 )
            {
                currLine = currLine.substring(1);
                index = currLine.indexOf (' ');
            }

            // A nonblank line with no space has no arguments and is rejected; a blank line gives
            // an empty keyword and is ignored.
            if (index == -1 && currLine.length() != 0)
            {
                throw (new IOException ("Syntax error"));
            }

            String s = (index == -1) ? "" : currLine.substring (0, index);

            if (s.equalsIgnoreCase ("APP:"))
            {
                cfgForThisApp = parseAppLine (currLine.substring (index+1));
            }
            else
            if (cfgForThisApp)
            {
                if (s.equalsIgnoreCase ("SINK:"))
                {
                    parseSinkLine (currLine.substring (index+1));
                }
                else
                if (s.equalsIgnoreCase ("TRACE:"))
                {
                    parseTraceLine (currLine.substring (index+1));
                }
            }

            currLine = cfgStm.readLine();
        }
    }

    /**
     * Picks the file: the TRACE_CFG_FILE system property if set, and that file must exist.
     * Otherwise it uses OVTrace.tcf in the working directory, and after that
     * conf/OvXplTrc/OVTrace.tcf under the OvDataDir property.
     */
    private final void loadDefaultCfgFile()
    throws IOException
    {
        String defCfgFile = System.getProperty ("TRACE_CFG_FILE");

        File cfgFile;

        if (defCfgFile != null )
        {
            cfgFile = new File (defCfgFile);

            if (!cfgFile.exists())
            {
                throw (new IOException ("Trace configuration file " + defCfgFile + " does not exist"));
            }
        }
        else
        {
            cfgFile = new File ("OVTrace.tcf");

            if (!cfgFile.exists())
            {
                String temp = System.getProperty ("OvDataDir");

                if (temp == null)
                {
                    throw (new IOException ("Default trace configuration file does not exist"));
                }
                else
                {
                    // Adds a separator unless the directory already ends in a slash, a backslash
                    // or a drive colon. Example: "/data" becomes
                    // "/data/conf/OvXplTrc/OVTrace.tcf".
                    if (!(temp.endsWith ("/") ||
                          temp.endsWith ("\\") ||
                          temp.endsWith (":")))
                    {
                        temp = temp.concat ("/");
                    }

                    temp = temp.concat ("conf/OvXplTrc/OVTrace.tcf");
                }

                cfgFile = new File (temp);

                if (!cfgFile.exists())
                {
                    throw (new IOException ("Default trace configuration file does not exist"));
                }
            }
        }
        loadCfgFromFile (cfgFile);
    }

    /**
     * Returns quietly, leaving tracing allowed, when OvDataDir is unset or cannot be read, or when
     * no OVTrace.sec exists under it. If the file exists, its first line must be exactly "enabled"
     * or this throws.
     */
    private final void tracingDisabledCheck()
    throws IOException
    {
        String defDataDir = null;
        File   secFile    = null;

        try
        {
            defDataDir = System.getProperty ("OvDataDir");
        }
        catch (SecurityException e) {
                    return;
                }

        if (defDataDir == null)
        {
            return;
        }
        else
        {
            if (!(defDataDir.endsWith ("/") ||
                  defDataDir.endsWith ("\\") ||
                  defDataDir.endsWith (":")))
            {
                defDataDir = defDataDir.concat ("/");
            }

            defDataDir = defDataDir.concat ("conf/OvXplTrc/OVTrace.sec");

            try
            {
                secFile = new File (defDataDir);
            }
            catch (SecurityException e) {
                    return;
                }

            if (!secFile.exists())
            {
                return;
            }
            else
            {
                BufferedReader  secFileStm = new BufferedReader (new FileReader (secFile));

                String temp = secFileStm.readLine();
                secFileStm.close();

                // An empty file reads as null and counts as disabled.
                if (temp == null || temp.compareTo ("enabled") != 0)
                    throw (new IOException ("Tracing is disabled"));
            }
        }
    }

    private final void initConfig (String server)
    throws IOException
    {
        // Runs outside the try below, so "Tracing is disabled" reaches getCfg instead of starting
        // the server fallback.
        tracingDisabledCheck();

        try
        {
            // Any failure here, from a missing file to a syntax error, switches to the
            // configuration server.
            loadDefaultCfgFile();
        }
        catch (Exception e)
        {
            try
            {
                m_ConfigService = new Socket (server, getPort (server));
            }
            catch (IOException ioe)
            {
                throw (ioe);
            }
            catch (Exception ex)
            {
                throw (new IOException ("Unable to create socket on machine " + server));
            }

            try
            {
                m_InStream  = new DataInputStream (new BufferedInputStream (m_ConfigService.getInputStream()));
                m_OutStream = new DataOutputStream(new BufferedOutputStream (m_ConfigService.getOutputStream()));

                // These exchanges read their replies straight from m_InStream, so they must finish
                // before the reader thread starts and takes that stream over.
                checkVersion();
                registerAppName();
                getAppState();
            }
            catch (IOException ioe)
            {
                try
                {
                    m_ConfigService.close();
                }
                catch (Exception ex) {}

                // Cleared so that shutdown does not close it a second time.
                m_ConfigService = null;

                throw (ioe);
            }
            catch (Exception ex)
            {
                throw (new IOException ("Unable to open streams on machine " + server));
            }

            // Started only on the server path; after a file load m_ConfigThread stays null.
            m_ConfigThread = new ConfigThread (this, m_InStream);

            m_ConfigThread.start();
        }
    }

    /**
     * Sends the version-check code with a fixed protocol number and requires OK_RESPONSE back. A
     * SecurityException is rethrown as IOException, so callers see one exception type.
     */
    private final void checkVersion()
    throws IOException
    {
        try
        {
            m_OutStream.writeByte (ITrace.VERSION_CHECK);
            m_OutStream.writeShort (770);
            m_OutStream.flush();
        }
        catch (SecurityException e)
        {
            throw (new IOException ("Bad response from Configuration Server"));
        }

        try
        {
            if (m_InStream.readByte() != ITrace.OK_RESPONSE)
            {
                throw (new IOException ("Configuration Server version incompatible"));
            }
        }
        catch (SecurityException e)
        {
            throw (new IOException ("Bad response from Configuration Server"));
        }
    }

    /**
     * Sends SET_CFGAPP with the application name and a flag byte, and requires OK_RESPONSE back.
     */
    private final void registerAppName()
    throws IOException
    {
        try
        {
            m_OutStream.writeByte (ITrace.SET_CFGAPP);
            m_OutStream.writeUTF (m_AppName);
            m_OutStream.writeByte (1);
            m_OutStream.flush();
        }
        catch (SecurityException e)
        {
            throw (new IOException ("Bad response from Configuration Server"));
        }

        try
        {
            if (m_InStream.readByte() != ITrace.OK_RESPONSE)
            {
                throw (new IOException ("Bad response from Configuration Server"));
            }
        }
        catch (SecurityException e)
        {
            throw (new IOException ("Bad response from Configuration Server"));
        }
    }

    /**
     * Two exchanges in a row: GET_APPSTATES returns the sink and the settings table, then
     * GET_APPTREE returns known trace ID and info key pairs with their indexes. Each reply starts
     * by echoing its request code.
     */
    private final void getAppState()
    throws IOException
    {
        try
        {
            m_OutStream.writeByte (ITrace.GET_APPSTATES);
            m_OutStream.flush();
        }
        catch (SecurityException e)
        {
            throw (new IOException ("Bad response from Configuration Server"));
        }

        try
        {
            if (m_InStream.readByte() != ITrace.GET_APPSTATES)
            {
                throw (new IOException ("Bad response from Configuration Server"));
            }
        }
        catch (SecurityException e)
        {
            throw (new IOException ("Bad response from Configuration Server"));
        }

        m_SinkType = m_InStream.readByte();
        m_SinkName = m_InStream.readUTF();
        m_SinkOptions = m_InStream.readUTF();
        short numSettings = m_InStream.readShort();

        if (numSettings < 0)
        {
            throw (new IOException ("Bad response from Configuration Server"));
        }

        // A zero count sets m_Settings to null, so every index reads 0 until an update arrives or
        // getId grows the table.
        if (numSettings != 0 )
        {
            short[] newSettings = new short [numSettings];

            for (int i = 0; i < numSettings; i++)
                newSettings[i] = m_InStream.readShort();

            synchronized (m_Settings)
            {
                m_Settings = newSettings;
            }
        }
        else
            m_Settings = null;

        try
        {
            m_OutStream.writeByte (ITrace.GET_APPTREE);
            m_OutStream.flush();
        }
        catch (SecurityException e)
        {
            throw (new IOException ("Bad response from Configuration Server"));
        }

        try
        {
            if (m_InStream.readByte() != ITrace.GET_APPTREE)
            {
                throw (new IOException ("Bad response from Configuration Server"));
            }
        }
        catch (SecurityException e)
        {
            throw (new IOException ("Bad response from Configuration Server"));
        }

        short  numCallers;
        short  numCallerKeys;
        String traceID;
        String traceInfoString;
        HashMap<String, Integer> traceIDHash;

        // Layout: a count of trace IDs, then for each its name, a count of keys, and that many key
        // and index pairs.
        numCallers = m_InStream.readShort();

        for (short i = 0; i < numCallers; i++)
        {
            traceID = m_InStream.readUTF();
            traceIDHash = m_TraceIdCache.get (traceID);

            if (traceIDHash == null )
            {
                traceIDHash = new HashMap<String, Integer>();
                m_TraceIdCache.put (traceID, traceIDHash);
            }

            numCallerKeys = m_InStream.readShort();

            for (short j = 0; j < numCallerKeys; j++)
            {
                traceInfoString = m_InStream.readUTF();

                short offset = m_InStream.readShort();

                if (offset < 0)
                {
                    throw (new IOException ("Bad response from Configuration Server"));
                }

                // Existing cache entries win; only new pairs take the server's index.
                if (traceIDHash.get (traceInfoString) == null )
                {
                    traceIDHash.put (traceInfoString, new Integer (offset));
                }
            }
        }
    }

    /**
     * Called by the ConfigThread for each pushed update. A change in sink type, name or options
     * closes and drops the current sink, so getSink returns null until setSink installs another.
     * An unchanged sink stays open.
     */
    private final void updateConfig (byte sinkType, String sinkName, String sinkOptions, short[] settings)
    {
        synchronized (this)
        {
            if (m_TraceSink != null &&
                (sinkType   != m_SinkType ||
                 !sinkName.equals (m_SinkName) ||
                 !sinkOptions.equals (m_SinkOptions)))
            {
                m_TraceSink.close();
                m_TraceSink = null;
            }

            m_SinkType    = sinkType;
            m_SinkName    = sinkName;
            m_SinkOptions = sinkOptions;
            // May be null when the server sent no settings.
            m_Settings    = settings;
        }
    }

    /**
     * Only the first instance becomes m_TheCfg and sets the server and application names; later
     * instances leave the shared state untouched.
     */
    public TraceCfg (String serverName, String appName)
    {
        if (m_TheCfg == null )
        {
            m_ServerName = serverName;
            m_AppName = appName;
            m_TheCfg = this;
        }
    }

    public ITraceSink getSink() {
        return m_TraceSink;
    }
    
    /**
     * Closes the previous sink first, so it must not be used after it is replaced.
     */
    public final void setSink(ITraceSink sink) {
    	if (m_TraceSink != null)
    		m_TraceSink.close();
        m_TraceSink = sink;
    }

    public final byte getSinkType()
    {
        return m_SinkType;
    }

    public final String getSinkName()
    {
        return m_SinkName;
    }

    public final String getSinkOptions()
    {
        return m_SinkOptions;
    }

    /**
     * Set by the first constructor; empty before any configuration exists.
     */
    public static final String getAppName()
    {
        return m_AppName;
    }

    public static final void setPidName(String pidName) {
    	TraceCfg.m_PidName = pidName;
    }
    
    public static final String getPidName() {
    	return TraceCfg.m_PidName;
    }

	public static final String getHostName() {
		return m_HostName;
	}
    
    /**
     * Resolves a trace ID and info key to an index for getSettings. It tries, in order, the exact
     * pair, the ID with key "*", "*" with the key, and "*" with "*". Only if all four miss does it
     * ask the server. Returns null when there is no server connection or the request cannot be
     * sent.
     */
    public final Integer getId (String traceID, String traceInfo)
    {
        int index;

        // one offset request at a time; the wait for its reply releases this
        synchronized (m_TraceIdCache)
        {
        synchronized (this)
        {
            HashMap<String, Integer> traceIDHash = m_TraceIdCache.get (traceID);

            if (traceIDHash != null)
            {
                Integer offset = traceIDHash.get (traceInfo);

                if (offset != null)
                {
                    return offset;
                }
                else
                {
                    Integer id = traceIDHash.get ("*");
                    if (id != null)
                    {
                    	return id;
                    }
                }
            }
            // Wildcard entries cover any trace ID that has no entry of its own.
            HashMap<String, Integer> wildcardTraceIDHash = m_TraceIdCache.get ("*");
            if (wildcardTraceIDHash != null)
            {
            	Integer id = wildcardTraceIDHash.get (traceInfo);
            	if (id != null)
            	{
            		return id;
            	}
            	id = wildcardTraceIDHash.get ("*");
            	if (id != null)
            	{
            		return id;
            	}
            }
            
            // Kept in a local, since shutdown may set the field to null while this call waits.
            ConfigThread configThread = m_ConfigThread;

            if (configThread == null )
            {
                return null;
            }

            // Must be set before the request is sent, so that a fast reply is not overwritten.
            configThread.m_Offset = -1;

            try
            {
                m_OutStream.writeByte (ITrace.GET_OFFSET);
                m_OutStream.writeUTF (traceID);
                m_OutStream.writeUTF (traceInfo);
                m_OutStream.flush();
            }
            catch (Exception e)
            {
                return null;
            }

            // the config thread stores the server's reply in m_Offset
            while( configThread.m_Offset == -1)
            {
                // no reply comes once the config thread has ended
                if (!configThread.isAlive())
                {
                    return null;
                }

                try
                {
                    // Polls in 50 ms steps until the reply arrives or the reader thread dies.
                    wait (50);
                }
                catch (Exception e)
                {
                    // An interrupt of the caller tears down the whole connection, not only this
                    // request.
                    shutdown();
                    return null;
                }
            }

            index = configThread.m_Offset;

            // Grows m_Settings so the new index is valid, with new slots at 0. Example: length 3
            // and index 5 give a length-6 array, with slots 3 to 5 at 0.
            if (m_Settings == null || m_Settings.length <= index )
            {
                short[] newSettings = new short [index+1];

                int start = 0;

                if (m_Settings != null && m_Settings.length != 0 )
                {
                    System.arraycopy (m_Settings, 0, newSettings, 0, m_Settings.length);
                    start = m_Settings.length;
                }
                for (int i = start; i <= index; i++)
                    newSettings[i] = 0;

                m_Settings = newSettings;
            }

            if (traceIDHash == null )
            {
                traceIDHash = new HashMap<String, Integer>();
                m_TraceIdCache.put (traceID, traceIDHash);
            }

            // Cached, so later calls for the same pair skip the server.
            traceIDHash.put (traceInfo, new Integer (index));
        }
        }

        return new Integer (index);
    }

    /**
     * Reads a local copy because the ConfigThread may swap m_Settings at any time. A null table or
     * an index out of range gives 0.
     */
    public final int getSettings (int index)
    {
        short[] settings = m_Settings;

        if (settings == null || index < 0 || index >= settings.length)
        {
            return 0;
        }

        // Masks to unsigned, so a stored (short)-1 reads as 65535.
        return settings[index] & 0xffff;
    }
    
    /**
     * The constructor registers the instance only if none exists yet.
     */
    public static final void initApplet (Applet applet, String appName) {
    	new TraceAppletCfg (applet, appName);
    }

    public static final void initAppCfg()
    {
        new TraceAppCfg();
    }
    
    public static final void initAppCfg (String appName)
    {
        new TraceAppCfg (appName);
    }

    /**
     * Creates the default application configuration on the first call and connects it once. If
     * connecting fails, the instance is dropped and m_CfgServerDown blocks every later connect
     * attempt.
     */
    public static final ITraceCfg getCfg()
    {
        synchronized (m_CreateLock)
        {
            if (!m_CfgServerDown)
            {
                if (m_TheCfg == null )
                {
					initAppCfg();
                }

                if (!m_CfgServerInitialized )
                {
                    try
                    {
                        ((TraceCfg)m_TheCfg).connect();
                        m_CfgServerInitialized = true;
                    }
                    catch (Exception e)
                    {
                        m_CfgServerDown = true;
                        m_TheCfg = null;
                    }
                }
            }
        }

        return m_TheCfg;
    }

    public static final long getStartTime()
    {
        return m_StartTime;
    }

    /**
     * Also called by the ConfigThread when a read fails. It is static synchronized, so concurrent
     * calls run one after another, and the second finds the fields already null.
     */
    public static final synchronized void shutdown()
    {
        if (m_ConfigThread != null)
        {
            // Closing the socket below is what unblocks the thread's pending read.
            m_ConfigThread.interrupt();
            m_ConfigThread = null;
        }

        if (m_ConfigService != null)
        {
            try { m_ConfigService.close(); }
            catch (Exception e) {}
            m_ConfigService = null;
        }

        m_OutStream = null;
        m_InStream  = null;

        if (m_TraceSink != null)
        {
            m_TraceSink.close();
            m_TraceSink = null;
        }
    }
}
