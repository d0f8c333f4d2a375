/*
 * Contract for trace outputs: open and close bracket writeTrace calls, and getType tells file
 * sinks from socket sinks.
 */
package com.hp.ov.xpl.trace;

public interface ITraceSink
{
    void writeTrace(String aGroup, String aCategory, int aType, int aSettings, String aSrcFileName, int aLineNo, String aMessage);

    void open();

    void close();

    // TS_FILE or TS_SOCKET
    byte getType();

    String getName();

    String getOptions();

    static final byte TS_FILE   = 0;
    static final byte TS_SOCKET = 1;
};
