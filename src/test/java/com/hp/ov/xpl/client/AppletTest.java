/*
 * Checks that tracing bound to an applet takes its configuration from the trace service, and that
 * a socket sink named localhost delivers events there. Rewriting the service's file then switches
 * the sink to a file, and the pushed configuration must be applied. The stub gives the temp
 * directory's file URL as both code base and document base.
 */
package com.hp.ov.xpl.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.xpl.trace.TraceObject;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ovtrace.TraceService;

/**
 * An applet is configured by its web server, and its socket sink on
 * localhost is redirected there; a file sink is written as configured.
 */
@SuppressWarnings("removal")
class AppletTest
{
    @TempDir
    File m_Dir;

    @Test
    void anAppletTracesToTheServiceOfItsWebServer() throws Exception
    {
        // The service reads this file at startup and serves AppletApp a socket sink named
        // localhost, with only Info on for Applet/Paint.
        File cfg = TraceFiles.writeCfg(new File(m_Dir, "service.tcf"),
            "TCF Version 3.2",
            "APP: AppletApp",
            "SINK: Socket localhost options;",
            "TRACE: Applet Paint Info");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // An autoflushing PrintStream over a byte buffer collects every event the service receives
        // on port 5051.
        TraceService service = new TraceService(5051, cfg, new PrintStream(printed, true, "UTF-8"));
        service.start();

        final URL codeBase = m_Dir.toURI().toURL();
        Applet applet = new Applet();
        // Only the code base and document base carry data; the other stub methods return neutral
        // values.
        applet.setStub(new AppletStub()
        {
            public boolean isActive()
            {
                return true;
            }

            public URL getDocumentBase()
            {
                return codeBase;
            }

            public URL getCodeBase()
            {
                return codeBase;
            }

            public String getParameter(String theName)
            {
                return null;
            }

            public AppletContext getAppletContext()
            {
                return null;
            }

            public void appletResize(int theWidth, int theHeight)
            {
            }
        });
        TraceObject.setApplet(applet, "AppletApp");

        TraceObject paint = new TraceObject("Applet", "Paint");
        paint.trace(TraceObject.TA_INFO, "painted");

        File trc = new File(m_Dir, "applet.trc");
        // Rewriting the file makes the service's watcher push the new sink and settings.
        // awaitActive polls until Warn is on, so the push has arrived before the second trace.
        TraceFiles.writeCfg(cfg, "TCF Version 3.2", "APP: AppletApp", "SINK: File " + trc, "TRACE: Applet Paint Info Warn");
        TraceFiles.awaitActive(paint, TraceObject.TA_WARN);
        paint.trace(TraceObject.TA_WARN, "painted into a file");
        service.close();

        String events = printed.toString("UTF-8");
        // The socket event must be printed with its app, component and category. The file event
        // must be readable from applet.trc, so the push changed the sink as well as the settings.
        assertTrue(Pattern.compile("App: AppletApp, Component: Applet, Category: Paint, .*Message: painted\n")
            .matcher(events).find(), events);
        String inFile = TraceFiles.events(trc);
        assertTrue(inFile.contains("Component: Applet, Category: Paint, ") && inFile.contains("into a file"), inFile);
    }
}
