package com.hp.ov.xpl.trace;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Objects;

/**
 * <code>TraceAppCfg</code> is the trace configuration of an application.<p/>
 * The application is referenced by the name specified in the constructor.<p/>
 * If no application name is specified in the constructor, the name is
 * derived from the current stack trace.
 *
 * @see ITraceCfg
 * @see TraceCfg
 */
public class TraceAppCfg extends TraceCfg
{
    /**
     * Creates a new <code>TraceAppCfg</code> entry referenced by the name
     * parsed from the current stack.<br>
     * In case of exception, the name of the application will be set to "<unknown>"
     */
    public TraceAppCfg()
    {
        // Application traces use "localhost" as host; only the name differs between constructors.
        super("localhost", divineAppName());
    }


    /**
     * Creates a new <code>TraceAppCfg</code> entry referenced by the name
     * passed in parameter list
     *
     * @param aName the name of the application generating trace and debug
     */
    public TraceAppCfg(String aName)
    {
        super("localhost", aName);
    }

    /**
     * The sink is rebuilt when the configured type, name or options differ from the current
     * sink's. This runs under the lock, so only one thread creates and opens a replacement.
     */
    public final ITraceSink getSink()
    {
        ITraceSink theSink;
        synchronized (this)
        {
            theSink = super.getSink();
            if (theSink == null || theSink.getType() != getSinkType() || !Objects.equals(theSink.getName(), getSinkName()) || !Objects.equals(theSink.getOptions(), getSinkOptions()))
            {
                setSink(TraceSink.create(getSinkType(), getSinkName(), getSinkOptions()));
                theSink = super.getSink();
                theSink.open();
            }
        }
        return theSink;
    }


    /**
     * Parses the class name out of the last stack trace line, for example
     * "<code>at com.example.App.main(App.java:44)</code>"
     */
    private static final String divineAppName()
    {
        String name = "<unknown>";
        try
        {
            Throwable thr = new Throwable();
            thr.fillInStackTrace();
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            thr.printStackTrace(new PrintStream(outstr));
            ByteArrayInputStream instr = new ByteArrayInputStream(outstr.toByteArray());
            BufferedReader rdr = new BufferedReader(new InputStreamReader(instr));

            String line;
            String before;	// Last line of the stack trace

            // Skip first three lines
            rdr.readLine();
            // Skips the "java.lang.Throwable" header and the frames of this method and the
            // constructor that calls it.
            rdr.readLine();
            rdr.readLine();
            before = null;

            // Find last line
            while (rdr.ready())
            {
                line = rdr.readLine();
                if (line != null)
                     before = line;
            }

            // A stack with nothing below those frames yields "<unknown>".
            if (before == null)
                return name;

            // Extract application name
            int idx;
            idx = before.indexOf("at ");
            if (idx != -1)
            {
                // Get next paren
                int start = before.indexOf('(', idx + "at ".length());
                if (start != -1)
                {
                    name = before.substring(idx + "at ".length(), start);
                    int appIdx = name.lastIndexOf('.');
                    // A frame with no '.' before '(' yields "<unknown>".
                    if (appIdx != -1)
                        name = name.substring(0, appIdx);
                    else
                        name = "<unknown>";
                }
            }
        }
        catch(Exception e)
        {
            name = "<unknown>";
        }

        return name;
    }
}
