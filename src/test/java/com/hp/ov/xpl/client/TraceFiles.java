package com.hp.ov.xpl.client;

import com.hp.ov.xpl.example.TraceExample;
import com.hp.ov.xpl.trace.TraceObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * What the trace tests share: writing a .tcf file and reading a trace file back.
 */
final class TraceFiles
{
    private TraceFiles()
    {
    }

    /** Writes the lines, the first being TCF Version 3.2, to the file. */
    static File writeCfg(File theFile, String... theLines) throws IOException
    {
        // theFile must have a parent folder; every caller passes new File(folder, name).
        theFile.getParentFile().mkdirs();
        // Each line is written in UTF-8 with a line separator.
        Files.write(theFile.toPath(), Arrays.asList(theLines));
        return theFile;
    }

    /** The events of a trace file, as TraceEvent.display prints them. */
    static String events(File theFile) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TraceExample.display(theFile.getPath(), new PrintStream(out, true, "UTF-8"));
        return out.toString("UTF-8");
    }

    /** Waits up to ten seconds for a pushed configuration to turn the type on. */
    static void awaitActive(TraceObject theObject, int theType) throws InterruptedException
    {
        // This returns after ten seconds even if the type is still off, and the caller's own check
        // then fails.
        long end = System.currentTimeMillis() + 10000;
        while (!theObject.isActive(theType) && System.currentTimeMillis() < end)
            Thread.sleep(50);
    }

    /** How often the text holds the part. */
    static int count(String theText, String thePart)
    {
        // A limit of -1 keeps trailing empty strings, so a part at the very end counts: "a\n"
        // split on "\n" gives two pieces, count 1.
        return theText.split(Pattern.quote(thePart), -1).length - 1;
    }
}
