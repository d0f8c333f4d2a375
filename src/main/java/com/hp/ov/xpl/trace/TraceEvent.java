/*
 * Holds one trace record and moves it between in-memory fields, a binary stream and a printed
 * line. The first constructor stamps a process-wide sequence id and scales a tick count to
 * picoseconds. The second rebuilds an event from known values. The stream constructor and read()
 * decode the layout that write() emits. display() turns the packed date, time and type bits and
 * the short table keys back into readable text.
 */
package com.hp.ov.xpl.trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.HashMap;

public class TraceEvent
{
    /**
     * Next id handed out by the first constructor; it is read and incremented only while holding
     * m_SyncObj, so concurrent constructions get distinct ids.
     */
    private static int m_Counter = 0;
    /**
     * Zero-length array used only as the lock object for m_Counter.
     */
    private static byte m_SyncObj[] = new byte[0];

    public int m_Id;
    /**
     * Host, app, component, category, PID, TID and file name hold short keys that display() looks
     * up in its tables map, not the names themselves.
     */
    public short m_Host;
    public short m_App;
    public short m_Component;
    public short m_Category;
    /**
     * Packed as year<<11 | month<<6 | day, the layout display() decodes.
     */
    public int m_Date;
    /**
     * Packed as hour<<25 | minute<<18 | second<<11 | millisecond.
     */
    public int m_Time;
    /**
     * In picoseconds when built by the first constructor; the other constructors store the value
     * unchanged.
     */
    public long m_Timer;
    public short m_PID;
    public short m_TID;
    public short m_Type;
    public short m_FileName;
    public int m_LineNumber;
    public String m_Message;
    public String m_CallStack;

    /**
     * Only the first constructor sets this; the other constructors and read() leave it null.
     */
    public DataOutputStream m_ReplyStream;

    private static final long picoSecsPerSec = 1000000000000L;

    public TraceEvent(
        short host,
        short app,
        short component,
        short category,
        int date,
        int time,
        long timer,
        long ticksPerSec,
        short processId,
        short threadId,
        short type,
        short fileName,
        int lineNumber,
        String message,
        String callStack,
        DataOutputStream replyStream
        )
    {
        synchronized (m_SyncObj)
        {
            m_Id = m_Counter++;
        }
        // Integer division: a ticksPerSec of 1000 gives 1,000,000,000 picoseconds per tick, a rate
        // that does not divide 10^12 drops the remainder, and zero throws ArithmeticException.
        long picoSecsPerTick = picoSecsPerSec / ticksPerSec;
        m_Host = host;
        m_App = app;
        m_Component = component;
        m_Category = category;
        m_Date = date;
        m_Time = time;
        // Example: timer 5 at 1000 ticks per second becomes 5,000,000,000 picoseconds.
        m_Timer = timer * picoSecsPerTick;
        m_PID = processId;
        m_TID = threadId;
        m_Type = type;
        m_FileName = fileName;
        m_LineNumber = lineNumber;
        m_Message = message;
        m_CallStack = callStack;
        m_ReplyStream = replyStream;
    }

    /**
     * Uses the given id and timer as they are, without touching m_Counter or scaling the timer.
     */
    public TraceEvent(
        int id,
        short host,
        short app,
        short component,
        short category,
        int date,
        int time,
        long timer,
        short processId,
        short threadId,
        short type,
        short fileName,
        int lineNumber,
        String message,
        String callStack
        )
    {
        m_Id = id;
        m_Host = host;
        m_App = app;
        m_Component = component;
        m_Category = category;
        m_Date = date;
        m_Time = time;
        m_Timer = timer;
        m_PID = processId;
        m_TID = threadId;
        m_Type = type;
        m_FileName = fileName;
        m_LineNumber = lineNumber;
        m_Message = message;
        m_CallStack = callStack;
        m_ReplyStream = null;
    }

    public TraceEvent(
        DataInputStream inputStream
        )
    throws
        IOException
    {
        // Every field comes straight from the stream, so it must be positioned just after the
        // record's tag byte.
        read(inputStream);
    }

    public final void write(
        DataOutputStream outputStream
        )
    throws
        IOException
    {
        // record type tag of a trace event
        outputStream.writeByte(ITrace.TRACE_DATA);
        // Field order here must match read() exactly; read() does not consume the tag byte written
        // above, so whoever reads this output must take that byte first.
        outputStream.writeInt(m_Id);
        outputStream.writeShort(m_Host);
        outputStream.writeShort(m_App);
        outputStream.writeShort(m_Component);
        outputStream.writeShort(m_Category);
        outputStream.writeInt(m_Date);
        outputStream.writeInt(m_Time);
        outputStream.writeLong(m_Timer);
        outputStream.writeShort(m_PID);
        outputStream.writeShort(m_TID);
        outputStream.writeShort(m_Type);
        outputStream.writeShort(m_FileName);
        outputStream.writeInt(m_LineNumber);
        // writeUTF throws NullPointerException for a null message or call stack, and
        // UTFDataFormatException if either encodes to more than 65535 bytes.
        outputStream.writeUTF(m_Message);
        outputStream.writeUTF(m_CallStack);
    }

    public final void read(
        DataInputStream inputStream
        )
    throws
        IOException
    {
        m_Id = inputStream.readInt();
        m_Host = inputStream.readShort();
        m_App = inputStream.readShort();
        m_Component = inputStream.readShort();
        m_Category = inputStream.readShort();
        m_Date = inputStream.readInt();
        m_Time = inputStream.readInt();
        m_Timer = inputStream.readLong();
        m_PID = inputStream.readShort();
        m_TID = inputStream.readShort();
        m_Type = inputStream.readShort();
        m_FileName = inputStream.readShort();
        m_LineNumber = inputStream.readInt();
        m_Message = inputStream.readUTF();
        m_CallStack = inputStream.readUTF();
        // The reply stream is not part of the stream layout, so a decoded event has none.
        m_ReplyStream = null;
    }

    public final void display(
        PrintStream printStream,
        HashMap tables
        )
    {
        // Pads with leading zeros: two digits for date and clock parts, three for milliseconds, so
        // 7 prints as 07 and 42 as 042.
        NumberFormat twoDigitFormat = NumberFormat.getNumberInstance();
        twoDigitFormat.setMinimumIntegerDigits(2);
        NumberFormat threeDigitFormat = NumberFormat.getNumberInstance();
        threeDigitFormat.setMinimumIntegerDigits(3);
        String severityString;
        // Only the low three bits select severity; a mix such as 0x0003 matches none of the cases
        // and prints in hex as 3.
        switch (m_Type & TraceObject.TA_SEVERITY_MASK)
        {
            case TraceObject.TA_INFO:
                severityString = "Info";
                break;

            case TraceObject.TA_WARN:
                severityString = "Warn";
                break;

            case TraceObject.TA_ERROR:
                severityString = "Error";
                break;

            default:
                severityString = Integer.toHexString(m_Type & TraceObject.TA_SEVERITY_MASK);
                break;
        }
        String audienceString;
        // Audience and intensity come from separate bits, so a TA_VERBOSE_DEV_WARN event prints
        // Warn, Developer and Verbose.
        if ((m_Type & TraceObject.TA_DEVELOPER) != 0)
            audienceString = "Developer";
        else
            audienceString = "Support";
        String intensityString;
        if ((m_Type & TraceObject.TA_VERBOSE) != 0)
            intensityString = "Verbose";
        else
            intensityString = "Std";
        // Keys missing from tables print as null. Example: month 3 and day 15 pack to year*2048 +
        // 207 and print as year.03.15.
        printStream.println(
            "ID: " + m_Id
            + ", Host: " + tables.get(new Short(m_Host))
            + ", App: " + tables.get(new Short(m_App))
            + ", Component: " + tables.get(new Short(m_Component))
            + ", Category: " + tables.get(new Short(m_Category))
            + ", Date: "
                + ((m_Date >> 11) & 0x1ffff) + '.'
                + twoDigitFormat.format((m_Date >> 6) & 0x1f) + '.'
                + twoDigitFormat.format(m_Date & 0x3f)
            + ", Time: "
                + twoDigitFormat.format((m_Time >> 25) & 0x3f) + ':'
                + twoDigitFormat.format((m_Time >> 18) & 0x7f) + ':'
                + twoDigitFormat.format((m_Time >> 11) & 0x7f) + '.'
                + threeDigitFormat.format(m_Time & 0x7ff)
            + ", Timer: " + m_Timer
            + ", PID: " + tables.get(new Short(m_PID))
            + ", TID: " + tables.get(new Short(m_TID))
            + ", Severity: " + severityString
            + ", Audience: " + audienceString
            + ", Intensity: " + intensityString
            + ", File: " + tables.get(new Short(m_FileName)) + ':' + m_LineNumber
            + ", CallStack: " + m_CallStack
            + ", Message: " + m_Message
            );
    }
}
