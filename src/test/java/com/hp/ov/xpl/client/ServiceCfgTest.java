/*
 * Checks configuration served by the trace service when no .tcf is found locally. The service
 * reads service.tcf, and the program asks it for settings. Rewriting the file pushes new settings
 * and possibly a new sink. The tests share one service and one application and run in a fixed
 * order, since each relies on the file and sink left by the one before.
 */
package com.hp.ov.xpl.client;

import static com.hp.ov.xpl.client.TraceFiles.events;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.xpl.trace.TraceObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import ovtrace.TraceService;

/**
 * With no .tcf file, the configuration comes from the trace service.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceCfgTest
{
    @TempDir
    static File m_Dir;

    private static File m_Cfg;
    private static TraceService m_Service;

    /**
     * Every version of the file keeps the Comp/Cat line and a sink in the temp directory; only the
     * sink file and the last TRACE line vary.
     */
    private static void writeCfg(String theSink, String theLastLine) throws Exception
    {
        TraceFiles.writeCfg(m_Cfg,
            "TCF Version 3.2",
            "APP: ServiceCfg",
            "SINK: File " + new File(m_Dir, theSink) + " maxfiles=1;",
            "TRACE: Comp Cat Warn Error",
            theLastLine);
    }

    @BeforeAll
    static void startService() throws Exception
    {
        m_Cfg = new File(m_Dir, "service.tcf");
        writeCfg("a.trc", "TRACE: Wild * Info");
        // Socket events are discarded, since these tests use file sinks only.
        m_Service = new TraceService(5051, m_Cfg, new PrintStream(new ByteArrayOutputStream()));
        m_Service.start();
        // The name differs in case from "APP: ServiceCfg". The service lowercases application
        // names, so the lookup still matches.
        TraceObject.setApp("serviceCFG");
    }

    @Test
    @Order(1)
    void settingsComeFromTheServicesTree() throws Exception
    {
        TraceObject comp = new TraceObject("Comp", "Cat");
        assertEquals(TraceObject.TA_WARN | TraceObject.TA_ERROR, comp.getSettings());
        assertEquals(TraceObject.TA_INFO, new TraceObject("Wild", "Any").getSettings());
        // A pair absent from the file is expected to be off; the service adds it to its tree with
        // setting 0.
        assertEquals(TraceObject.TA_OFF, new TraceObject("Unnamed", "Pair").getSettings());

        comp.trace(TraceObject.TA_WARN, "configured by the service");
        assertTrue(events(new File(m_Dir, "a.trc")).contains("App: serviceCFG, Component: Comp, Category: Cat, "));
    }

    @Test
    @Order(2)
    void aPushOfOtherSettingsKeepsTheTraceFile() throws Exception
    {
        TraceObject kept = new TraceObject("Kept", "Pair");
        // Only the TRACE line changes and the sink stays a.trc, so events from before and after
        // the push must share one file.
        writeCfg("a.trc", "TRACE: Kept Pair Info");
        TraceFiles.awaitActive(kept, TraceObject.TA_INFO);

        kept.trace(TraceObject.TA_INFO, "same sink");
        String events = events(new File(m_Dir, "a.trc"));
        assertTrue(events.contains("configured by the service") && events.contains("same sink"), events);
    }

    @Test
    @Order(3)
    void aChangedFileIsPushedToTheRunningProgram() throws Exception
    {
        TraceObject fresh = new TraceObject("Fresh", "Pair");
        // Asking first gives Fresh/Pair an offset at the service. The reread file keeps that
        // offset, so the push updates this pair.
        assertEquals(TraceObject.TA_OFF, fresh.getSettings());

        writeCfg("b.trc", "TRACE: Fresh Pair Info Developer");
        TraceFiles.awaitActive(fresh, TraceObject.TA_DEV_INFO);

        // Settings the change does not touch must survive the push.
        assertEquals(TraceObject.TA_WARN | TraceObject.TA_ERROR, new TraceObject("Comp", "Cat").getSettings());
        fresh.trace(TraceObject.TA_DEV_INFO, "after the push");
        assertTrue(events(new File(m_Dir, "b.trc")).contains("Component: Fresh, Category: Pair, "));
        // The pushed sink b.trc takes the new event, and the old file must not.
        assertFalse(events(new File(m_Dir, "a.trc")).contains("after the push"));
    }

    @Test
    @Order(4)
    void whenTheServiceGoesAwayTracingShutsDown() throws Exception
    {
        // Once the service closes, a new pair must report off within five seconds instead of
        // waiting on it. The one-second sleep gives the program time to see the socket close.
        m_Service.close();
        Thread.sleep(1000);
        assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> assertEquals(TraceObject.TA_OFF, new TraceObject("After", "Close").getSettings()));
    }
}
