/*
 * Checks a socket sink whose node option gives the service's address and port, with no trailing
 * ';'. The service reads this file itself, serves the sink to SocketApp and prints every event it
 * receives. Events carry the pid name and, with Location on, the caller's file and line.
 */
package com.hp.ov.xpl.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.xpl.trace.TraceAppCfg;
import com.hp.ov.xpl.trace.TraceObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ovtrace.TraceService;

/**
 * A socket sink sends every event to the trace service, named by its
 * node option, which may end the options without a ';'.
 */
class SocketSinkTest
{
    @TempDir
    File m_Dir;

    @Test
    void eventsArriveAtTheTraceService() throws Exception
    {
        File cfg = TraceFiles.writeCfg(new File(m_Dir, "service.tcf"),
            "TCF Version 3.2",
            "APP: SocketApp",
            "SINK: Socket localhost node=127.0.0.1:5051",
            "TRACE: Net Send Info Location");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        TraceService service = new TraceService(5051, cfg, new PrintStream(printed, true, "UTF-8"));
        service.start();
        TraceAppCfg.setPidName("worker");
        TraceObject.setApp("SocketApp");

        TraceObject send = new TraceObject("Net", "Send");
        // The number of the next line, the first trace call, is the line its event must show.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        send.trace(TraceObject.TA_INFO, "over the wire");
        send.trace(TraceObject.TA_INFO, "and again");
        // The service prints each event before it acknowledges it, so both are expected in printed
        // by the time it is closed.
        service.close();

        String events = printed.toString("UTF-8");
        // Over a socket the PID field shows the pid name alone, unlike the "0(worker)" of a file
        // sink.
        assertTrue(Pattern.compile("App: SocketApp, Component: Net, Category: Send, .*PID: worker, .*Severity: Info, "
            + ".*File: SocketSinkTest.java:" + line + ", CallStack: , Message: over the wire\n").matcher(events).find(), events);
        assertTrue(Pattern.compile("App: SocketApp, Component: Net, Category: Send, .*Message: and again\n")
            .matcher(events).find(), events);
    }
}
