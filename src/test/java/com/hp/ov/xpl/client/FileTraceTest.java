/*
 * Checks how a .tcf with blocks for two applications is applied. Only this application's block
 * counts; it is named "fileTraceTest" in the file and "FileTraceTest" in setApp, so the match
 * ignores case. An exact pair overrides wildcards, and only enabled types are written. Setup runs
 * once, and all tests append to one trace file and pick out their events by pattern.
 */
package com.hp.ov.xpl.client;

import static com.hp.ov.xpl.client.TraceFiles.count;
import static com.hp.ov.xpl.client.TraceFiles.events;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.xpl.trace.PTrace;
import com.hp.ov.xpl.trace.TraceAppCfg;
import com.hp.ov.xpl.trace.TraceObject;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tracing into a file sink, configured by the .tcf file that TRACE_CFG_FILE names.
 */
class FileTraceTest
{
    @TempDir
    static File m_Dir;

    private static File m_TraceFile;

    @BeforeAll
    static void configure() throws Exception
    {
        m_TraceFile = new File(m_Dir, "trace.trc");
        // The first block belongs to another application with everything on. If its settings or
        // sink were used, Any/Other would not be off and other.trc would exist.
        File cfg = TraceFiles.writeCfg(new File(m_Dir, "test.tcf"),
            "TCF Version 3.2",
            "APP: OtherApp",
            "SINK: File " + new File(m_Dir, "other.trc") + " maxfiles=1;",
            "TRACE: * * Info Warn Error Developer Verbose",
            "APP: fileTraceTest",
            "SINK: File " + m_TraceFile + " maxfiles=1;",
            "TRACE: Comp Cat Warn Error",
            "TRACE: Comp * Info",
            "TRACE: * Cat2 Error",
            "TRACE: Pair Proc Info Developer",
            "TRACE: Where Loc Info Location",
            "TRACE: Where Stk Info Stack");
        // TRACE_CFG_FILE must be set before setApp so the configuration is read from this file.
        System.setProperty("TRACE_CFG_FILE", cfg.getPath());
        // File events are expected to show this name as "PID: 0(worker)".
        TraceAppCfg.setPidName("worker");
        TraceObject.setApp("FileTraceTest");
    }

    @Test
    void settingsComeFromThisApplicationsBlockAndItsWildcards()
    {
        // Comp/Cat matches its exact line and gets Warn|Error. Comp/Other falls to "Comp *" and
        // gets Info, and Any/Cat2 falls to "* Cat2" and gets Error. Any/Other matches nothing and
        // is off. DEV_ERROR is off because Developer is not listed for Comp/Cat.
        assertEquals(TraceObject.TA_WARN | TraceObject.TA_ERROR, new TraceObject("Comp", "Cat").getSettings());
        assertEquals(TraceObject.TA_INFO, new TraceObject("Comp", "Other").getSettings());
        assertEquals(TraceObject.TA_ERROR, new TraceObject("Any", "Cat2").getSettings());
        assertEquals(TraceObject.TA_OFF, new TraceObject("Any", "Other").getSettings());
        assertTrue(new TraceObject("Comp", "Cat").isActive(TraceObject.TA_ERROR));
        assertFalse(new TraceObject("Comp", "Cat").isActive(TraceObject.TA_DEV_ERROR));
    }

    @Test
    void traceWritesTheEnabledTypesToTheFile() throws Exception
    {
        TraceObject comp = new TraceObject("Comp", "Cat");
        comp.trace(TraceObject.TA_WARN, "warned");
        comp.trace(TraceObject.TA_INFO, "info is off");
        // doTrace writes although Info is off for Comp/Cat, so only trace() checks the settings.
        comp.doTrace(TraceObject.TA_INFO, new StringBuffer("done anyway"));
        // The static doTrace names its own component and category. Static/Call has no TRACE line,
        // yet its event is expected in the file.
        TraceObject.doTrace("Static", "Call", TraceObject.TA_ERROR, 0, "", 0, "static");

        String events = events(m_TraceFile);
        // With neither Location nor Stack on, the file field reads ":0" and the call stack is
        // empty.
        assertTrue(Pattern.compile("App: FileTraceTest, Component: Comp, Category: Cat, .*PID: 0\\(worker\\), "
            + ".*Severity: Warn, Audience: Support, Intensity: Std, File: :0, CallStack: , Message: warned\n")
            .matcher(events).find(), events);
        assertFalse(events.contains("info is off"), events);
        assertTrue(Pattern.compile("Category: Cat, .*Severity: Info, .*Message: done anyway\n").matcher(events).find(), events);
        assertTrue(Pattern.compile("Component: Static, Category: Call, .*Severity: Error, .*Message: static\n")
            .matcher(events).find(), events);
        assertFalse(new File(m_Dir, "other.trc").exists());
    }

    @Test
    void pTraceWritesBeginAndEndOnlyWhenItsLevelIsOn() throws Exception
    {
        PTrace pair = new PTrace(new TraceObject("Pair", "Proc"));
        // Developer is on for Pair/Proc, so the default enter writes Begin and exit writes End,
        // both with Audience Developer. The verbose enter is off, so neither its Begin nor its End
        // appears, which leaves exactly one End line.
        pair.enter("work");
        pair.exit();
        pair.enter("verbose work", TraceObject.TA_VERBOSE_INFO);
        pair.exit();

        String events = events(m_TraceFile);
        assertTrue(Pattern.compile("Category: Proc, .*Severity: Info, Audience: Developer, .*Message: Begin: work\n")
            .matcher(events).find(), events);
        assertEquals(1, count(events, "Message: End:   work\n"), events);
        assertFalse(events.contains("verbose work"), events);
    }

    @Test
    void locationAndStackNameTheCaller() throws Exception
    {
        // This statement's line plus one is the line of the Loc trace call, and plus two that of
        // the Stk call.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        new TraceObject("Where", "Loc").trace(TraceObject.TA_INFO, "located");
        new TraceObject("Where", "Stk").trace(TraceObject.TA_INFO, "stacked");

        String events = events(m_TraceFile);
        // With Location on, the caller's file and line are recorded and CallStack stays empty.
        // With Stack on it is the reverse: the stack starts at this test method and runs on into
        // the runner's reflective invoke.
        assertTrue(events.contains("File: FileTraceTest.java:" + line + ", CallStack: , Message: located\n"), events);
        assertTrue(Pattern.compile("File: :0, CallStack: com\\.hp\\.ov\\.xpl\\.client\\.FileTraceTest"
            + "\\.locationAndStackNameTheCaller\\(FileTraceTest\\.java:" + (line + 1) + "\\)\n.*\\.invoke")
            .matcher(events).find(), events);
    }
}
