/*
 * Writes trace events to a local binary file and rotates it into numbered backups. The constructor
 * reads the flush, maxfiles and maxsize options. open shifts the old files, creates the base file,
 * writes a header and defines the host, application and PID strings. Each string is written once
 * as a STRING_DATA record and then referenced by its short id. When the file passes the size
 * limit, writeTrace calls close and open, which rotates the file and starts a new one with a new
 * string table.
 */
package com.hp.ov.xpl.trace;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

class FileSink extends TraceSink
{
    private static final long TICS_PER_SEC = 1000;

    /**
     * Ids are the table size at insertion, so they run 0, 1, 2 in order of first use, and a
     * repeated string returns its cached id without writing anything. A new string is defined in
     * the file before its id is returned, so the definition comes before any event that uses the
     * id.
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
            key = new Short((short)m_StringTable.size());
            m_StringTable.put(aString, key);
            m_OutStream.writeByte(ITrace.STRING_DATA);
            m_OutStream.writeShort(key.shortValue());
            m_OutStream.writeUTF(aString);
            return key.shortValue();
        }
    }


    /**
     * Combines the caller's ids with the host, application and PID ids set up in open.
     */
    protected final void writeTrace(short aCompId, short aCategId,
                                     int aDate, int aTime,
                                     long aTimeStamp, short aThreadId,
                                     int aType, short aSourceFileId,
                                     int aLineNo, String aMessage,
                                     String aCallStack) throws Exception
    {
        TraceEvent traceEvent =
        new TraceEvent(m_Host, m_App, aCompId, aCategId, aDate,
                        aTime, aTimeStamp, TICS_PER_SEC, m_PID,
                        aThreadId, (short)aType, aSourceFileId, aLineNo, aMessage, aCallStack, null);

        traceEvent.write(m_OutStream);
        m_OutStream.flush();

        // Check for wrap around
        if ((m_MaxFileSize != 0) && ( m_File.length() > m_MaxFileSize ))
        {
            // A zero limit disables this check. close clears the string table and open rotates the
            // full file to .001, so the new file repeats its string definitions.
            close();
            open();
        }
    }


    /**
     * Each key is read up to the next ';' or the end of the string, and a missing or non-numeric
     * value keeps the default. For example "maxfiles=5;maxsize=20" gives five backups and a 20 MB
     * limit.
     */
    public FileSink(String aName, String anOptions)
    {
        super(aName, anOptions);
        try
        {
            int startIdx = anOptions.indexOf("flush=");
            if (startIdx != -1)
            {
                int endIdx = anOptions.indexOf(';', startIdx + 1);
                String value = anOptions.substring(startIdx + 6, (endIdx != -1) ? endIdx : anOptions.length());
                int numVal = Integer.parseInt(value);
                m_ForceFlush = (numVal == 0) ? false : true;
            }
        }
        catch (Exception e)
        {
            // Assume default value if any error happens
        }

        m_LogFiles = 10;
        try
        {
            int startIdx = anOptions.indexOf("maxfiles=");
            if (startIdx != -1)
            {
                int endIdx = anOptions.indexOf(';', startIdx + 1);
                String value = anOptions.substring(startIdx + 9, (endIdx != -1) ? endIdx : anOptions.length());
                m_LogFiles = Integer.parseInt(value);
            }
        }
        catch (Exception e)
        {
            // Assume default value if any error happens
        }

        m_MaxFileSize = 100;  // In MegaBytes
        try
        {
            int startIdx = anOptions.indexOf("maxsize=");
            if (startIdx != -1)
            {
                int endIdx = anOptions.indexOf(';', startIdx + 1);
                String value = anOptions.substring(startIdx + 8, (endIdx != -1) ? endIdx : anOptions.length());
                m_MaxFileSize = Integer.parseInt(value);
            }
        }
        catch (Exception e)
        {
            // Assume default value
        }

        // Converted once to bytes so it can be compared with the file length: 100 becomes
        // 104857600.
        m_MaxFileSize = m_MaxFileSize * 1024 * 1024;
    }


    /**
     * With m_LogFiles 3 and name t.trc, t.trc.003 is deleted, .002 becomes .003, .001 becomes
     * .002, and t.trc becomes .001. Suffixes are padded to three digits below 100. With m_LogFiles
     * 0 nothing is rotated.
     */
    public final void open()
    {
        // Rotate the files: drop the oldest, shift the others up by one
        if (m_LogFiles != 0)
        {
            File curToRot = null;
            File nextToRot = null;

            StringBuffer sb = new StringBuffer();
            sb.append(getName());
            sb.append('.');                
            if (m_LogFiles < 10)
            {
                sb.append("00");
                sb.append(m_LogFiles);
            }
            else if(m_LogFiles < 100)
            {
                sb.append("0");
                sb.append(m_LogFiles);
            }
            else
            {
                sb.append(m_LogFiles);
            }                
            nextToRot = new File(sb.toString());
            if (nextToRot.exists() == true)
            {
                try{nextToRot.delete();}catch(Exception e){}
            }
            
            // Counts down so each rename targets the name freed one step earlier.
            for(int i=m_LogFiles-1; i>0; i--)
            {
                curToRot = nextToRot;                    
                
                sb = new StringBuffer();
                sb.append(getName());
                sb.append('.');                    
                if (i < 10)
                {
                    sb.append("00");
                    sb.append(i);
                }
                else if(i < 100)
                {
                    sb.append("0");
                    sb.append(i);
                }
                else
                {
                    sb.append(i);
                }
                nextToRot = new File(sb.toString());
                if (nextToRot.exists() == true)
                {
                    try{nextToRot.renameTo(curToRot);}catch(Exception e){}
                } 
            }
            
            curToRot = nextToRot;
            nextToRot = new File(getName());
            if (nextToRot.exists() == true) 
            {
               try{nextToRot.renameTo(curToRot);}catch(Exception e){}
            }
        }


        // close sets m_File to null, so a reopen after rotation creates a new file here.
        if (m_File == null)
        {
            try
            {
                m_File = new File(getName());
                if (m_File.exists() == true)
                    m_File.delete();

                m_OutStream = new DataOutputStream(new FileOutputStream(m_File));
                // writeBytes keeps the low byte of each char, giving an ASCII header ended by a
                // zero byte. The string table is empty here, so the host, application and PID
                // strings take the lowest ids.
                m_OutStream.writeBytes("TRC Version 3.1\0");

                // Lookup the static entries
                m_Host = stringToIndex(TraceCfg.getHostName());
                m_App = stringToIndex(TraceCfg.getAppName());

                String pidOwner = TraceCfg.getPidName();
                if (pidOwner.length() != 0)
                    m_PID = stringToIndex("0(" + pidOwner + ")");
                else
                    m_PID = stringToIndex("0");
            }
            catch(Exception e)
            {
                // Close the file
                close();
            }
        }

        // If file creation failed, the catch already ran close, so m_File is null and the sink is
        // not made active.
        if (m_File != null)
        {
            makeActive();
        }
    }


    /**
     * Ids are defined only inside the file that wrote them, so the table is cleared and the next
     * file defines them again.
     */
    public final synchronized void close()
    {
        if (m_OutStream != null)
            try
            {
                m_OutStream.close();
            }
            catch(Exception e)
            {
            }
        m_File = null;
        m_StringTable.clear();

        super.close();
    }


    public final byte getType()
    {
        return ITraceSink.TS_FILE;
    }


    private HashMap<String, Short> m_StringTable = new HashMap<String, Short>();
    private short m_Host;
    private short m_App;
    private short m_PID;
    private File  m_File;
    private DataOutputStream  m_OutStream;
    private boolean   m_ForceFlush = false;
    private int       m_LogFiles;
    /**
     * Holds bytes after the constructor; zero disables size-based rotation.
     */
    private int       m_MaxFileSize;
}
