package com.hp.ov.xpl.example;

import com.hp.ov.xpl.trace.PTrace;
import com.hp.ov.xpl.trace.TraceEvent;
import com.hp.ov.xpl.trace.TraceObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

/**
 * Traces a few lines into the sink that its trace configuration names,
 * for instance the file sink of <code>example/OVTrace.tcf</code>
 * (<code>-DTRACE_CFG_FILE=example/OVTrace.tcf</code>), then reads the trace
 * file named by its argument back and prints each of its events.
 */
public class TraceExample
{
    /**
     * Traces into the configured sink and prints the trace file, if one is named.
     *
     * @param theArgs the trace file to print, if any
     * @throws IOException if the trace file cannot be read
     */
    public static void main(String[] theArgs) throws IOException
    {
        // The application name is set before the first TraceObject is made, since it selects which
        // block of the configuration applies.
        TraceObject.setApp("TraceExample");

        TraceObject init = new TraceObject("Example", TraceObject.TC_INIT);
        init.trace(TraceObject.TA_INFO, "starting");
        init.trace(TraceObject.TA_WARN, "a warning");
        init.trace(TraceObject.TA_DEV_INFO, "not written: Developer is not enabled for Init");

        // PTrace writes a Begin event at enter and the matching End event at exit, and each only
        // when its level is on for the pair.
        PTrace pair = new PTrace(new TraceObject("Example", TraceObject.TC_PROCEDURE));
        pair.enter("main");
        init.trace(TraceObject.TA_ERROR, "an error inside main");
        pair.exit();

        if (theArgs.length > 0)
            display(theArgs[0], System.out);
    }

    /**
     * Reads a binary trace file and prints each of its events, with
     * the strings of its string records in place of their ids.
     *
     * @param theFileName the trace file to read
     * @param theOut the stream to print the events on
     * @throws IOException if the file cannot be read or is no trace file
     */
    public static void display(String theFileName, PrintStream theOut) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(theFileName)));
        try
        {
            // The 16-byte header is the version text with a trailing NUL. Any other header is
            // refused before a record is read.
            byte[] header = new byte[16];
            in.readFully(header);
            if (!"TRC Version 3.1\0".equals(new String(header, "US-ASCII")))
                throw new IOException(theFileName + " is no trace file");

            // String records (tag 10) map a short id to a string. An event is printed with the
            // strings read so far, so each string record must come before the events that use it.
            HashMap<Short, String> tables = new HashMap<Short, String>();
            int tag;
            // read() gives -1 only at the end of the file between records. A file that stops
            // inside a record ends in an EOFException instead.
            while ((tag = in.read()) != -1)
            {
                if (tag == 10)
                    tables.put(in.readShort(), in.readUTF());
                else if (tag == 11)
                    new TraceEvent(in).display(theOut, tables);
                else
                    throw new IOException("Unknown record " + tag + " in " + theFileName);
            }
        }
        finally
        {
            // The stream is closed on every path, including a refused header or an unknown record.
            in.close();
        }
    }
}
