/*
 * Checks file rotation with maxfiles=2 and maxsize=1. Once the file passes one MiB, the sink moves
 * it aside as x.trc.001 and starts x.trc afresh. The last option has no trailing ';'.
 */
package com.hp.ov.xpl.client;

import static com.hp.ov.xpl.client.TraceFiles.count;
import static com.hp.ov.xpl.client.TraceFiles.events;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.xpl.trace.TraceObject;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A file sink with maxfiles and maxsize moves the full file aside; its last
 * option may go without a ';'.
 */
class RotationTest
{
    @TempDir
    File m_Dir;

    @Test
    void aFullFileMovesToName001AndTheNewFileReadsBackWhole() throws Exception
    {
        File traceFile = new File(m_Dir, "x.trc");
        System.setProperty("TRACE_CFG_FILE", TraceFiles.writeCfg(new File(m_Dir, "rotate.tcf"),
            "TCF Version 3.2",
            "APP: Rotation",
            "SINK: File " + traceFile + " maxfiles=2;maxsize=1",
            "TRACE: Rot Big Info").getPath());
        TraceObject.setApp("Rotation");

        char[] kilobyte = new char[1000];
        Arrays.fill(kilobyte, 'k');
        TraceObject big = new TraceObject("Rot", "Big");
        // 1100 events of a little over 1000 bytes each pass 1 MiB once but not twice, so there is
        // exactly one move and no .002.
        for (int i = 0; i < 1100; i++)
            big.trace(TraceObject.TA_INFO, i + " " + new String(kilobyte));

        File full = new File(m_Dir, "x.trc.001");
        // The moved file must be just over 1 MiB, within about two events, so the move is expected
        // right after a write passes the limit.
        assertTrue(full.length() > 1024 * 1024 && full.length() < 1024 * 1024 + 2000, "" + full.length());
        assertFalse(new File(m_Dir, "x.trc.002").exists());
        String events = events(traceFile);
        // The new file must read back from its header with whole events only. Every line is one
        // event of this pair, and no field shows "null" in place of a string.
        assertTrue(events.startsWith("ID: "), events);
        assertFalse(events.contains("null"), events);
        assertEquals(count(events, "\n"), count(events, "App: Rotation, Component: Rot, Category: Big, "), events);
        // The events split between the two files must add up to all 1100, so none is lost across
        // the move.
        assertEquals(1100, count(events(full), "Component: Rot") + count(events, "Component: Rot"));
    }
}
