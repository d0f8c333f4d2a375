package com.hp.ov.xpl.client;

import com.hp.ov.xpl.trace.TraceObject;

import org.junit.jupiter.api.Test;

/**
 * initJniTracing loads the native OvXpl library and hands it the application name.
 */
class JniTracingTest
{
    @Test
    void initJniTracingLinksTheNativeLibrary()
    {
        TraceObject.setApp("JniApp");
        // The test passes when the call returns; it asserts nothing else.
        TraceObject.initJniTracing();
    }
}
