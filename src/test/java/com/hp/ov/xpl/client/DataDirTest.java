/*
 * Checks that the configuration is found through the OvDataDir property. A .tcf and an OVTrace.sec
 * saying enabled are written under conf/OvXplTrc. The no-argument setApp must choose the
 * application that the .tcf names, the bottom class on the current stack. Both tests read back the
 * shared data.trc.
 */
package com.hp.ov.xpl.client;

import static com.hp.ov.xpl.client.TraceFiles.events;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.xpl.trace.TraceObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With no TRACE_CFG_FILE and no ./OVTrace.tcf, the configuration is found
 * under OvDataDir; an OVTrace.sec that says enabled leaves tracing on.
 * The application is named by setApp() from the main class on the stack.
 */
class DataDirTest
{
    @TempDir
    static File m_Dir;

    private static String m_MainClass;

    @BeforeAll
    static void configure() throws Exception
    {
        // The last stack frame is the outermost caller, so the .tcf names the application by the
        // same class that setApp() is expected to take.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        m_MainClass = stack[stack.length - 1].getClassName();
        File conf = new File(m_Dir, "conf/OvXplTrc");
        TraceFiles.writeCfg(new File(conf, "OVTrace.tcf"),
            "TCF Version 3.2",
            "APP: " + m_MainClass,
            "SINK: File " + new File(m_Dir, "data.trc") + " maxfiles=1;",
            "TRACE: Data Dir Info");
        Files.write(new File(conf, "OVTrace.sec").toPath(), "enabled\n".getBytes());
        // The property has to be set before setApp(), which is expected to locate the
        // configuration through it.
        System.setProperty("OvDataDir", m_Dir.getPath());
        TraceObject.setApp();
    }

    @Test
    void theConfigurationIsFoundUnderOvDataDir() throws Exception
    {
        new TraceObject("Data", "Dir").trace(TraceObject.TA_INFO, "found");
        // Both tests append to the same file, so each looks for its own message rather than
        // counting events.
        String events = events(new File(m_Dir, "data.trc"));
        assertTrue(events.contains("Message: found\n"), events);
    }

    @Test
    void setAppTakesTheMainClassFromTheStack() throws Exception
    {
        new TraceObject("Data", "Dir").trace(TraceObject.TA_INFO, "named");
        String events = events(new File(m_Dir, "data.trc"));
        assertTrue(events.contains(", App: " + m_MainClass + ", Component: Data"), events);
    }
}
