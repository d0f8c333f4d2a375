/*
 * Checks that an OVTrace.sec beside the .tcf turns tracing off when its first line is anything but
 * "enabled". With tracing off, neither trace nor doTrace writes, the settings read off, and the
 * sink file is never created.
 */
package com.hp.ov.xpl.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.hp.ov.xpl.trace.TraceObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An OVTrace.sec whose first line is not "enabled" turns tracing off.
 */
class TracingDisabledTest
{
    @TempDir
    File m_Dir;

    @Test
    void anOvTraceSecNotEnabledTurnsTracingOff() throws Exception
    {
        File conf = new File(m_Dir, "conf/OvXplTrc");
        File traceFile = new File(m_Dir, "off.trc");
        TraceFiles.writeCfg(new File(conf, "OVTrace.tcf"),
            "TCF Version 3.2",
            "APP: Disabled",
            "SINK: File " + traceFile + " maxfiles=1;",
            "TRACE: * * Info");
        // The "enabled" on the second line must not count, so only the first line decides.
        Files.write(new File(conf, "OVTrace.sec").toPath(), "disabled\nenabled\n".getBytes());
        System.setProperty("OvDataDir", m_Dir.getPath());
        TraceObject.setApp("Disabled");

        TraceObject off = new TraceObject("Any", "Thing");
        off.trace(TraceObject.TA_INFO, "not written");
        // With tracing on, doTrace skips the settings check and writes anyway; here even it must
        // write nothing.
        off.doTrace(TraceObject.TA_INFO, "not written either");

        assertEquals(TraceObject.TA_OFF, off.getSettings());
        assertFalse(traceFile.exists());
    }
}
