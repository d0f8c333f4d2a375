package com.hp.ov.xpl.trace;

/**
 * Placeholder for the constants used by the objects
 * that talk to the trace service.
 * This interface is marked as 'package', which excludes it
 * from being implemented or referenced by classes outside
 * their package. The members are implicitly 'public',
 * 'static' and 'final'.
 */
interface ITrace
{
    /**
     * The first byte sent from the client
     * to the trace service when connecting.
     */
    static final byte VERSION_CHECK         = (byte)1;

    /**
     * Sent by the trace service as the first byte
     * in a reply.
     */
    static final byte OK_RESPONSE           = (byte)0;

    /**
     * Sent by the trace service if an error occurred.
     */
    static final byte FAIL                  = (byte)-1;

    /**
     * A trace string must be written to the trace file.
	 * The string is followed by two bytes containing its
     * id followed by a byte array: <code>[length][string]</code>
     */
    static final byte STRING_DATA           = (byte)10;

    /**
	 * Trace data must be written to the trace file.
     */
    static final byte TRACE_DATA            = (byte)11;

    /**
	 * A trace event must be written to the trace file.
     */
    static final byte TRACE_EVENT           = (byte)12;

    /**
     * A string must be looked up.
     */
    static final byte STRING_LOOKUP         = (byte)13;

    /**
     * Register a monitor to receive trace messages via callback.
     */
    static final byte REGISTER_MONITOR      = (byte)14;

    /**
     * Registers the traced application with the trace service.
     */
    static final byte SET_TRACEAPP          = (byte)15;

    /**
     * A configuration application must be specified.
     */
    static final byte SET_CFGAPP            = (byte)20;

    /**
     * Get the current trace states for an applications.
     */
    static final byte GET_APPSTATES         = (byte)21;

    /**
     * Get the offset to use when reading the tracefile.
     */
    static final byte GET_OFFSET            = (byte)22;

    /**
     * Get the list of the applications.
     */
    static final byte GET_APPLIST           = (byte)23;

    /**
     * Get the tree of an application.
     */
    static final byte GET_APPTREE           = (byte)24;

    /**
     * Remove an application from the TraceService.
     */
    static final byte REMOVE_APP            = (byte)27;

    /**
     * Remove a component from the TraceService.
     */
    static final byte REMOVE_COMP           = (byte)28;

    /**
     * Remove a category from the TraceService.
     */
    static final byte REMOVE_CATEG          = (byte)29;

    /**
     * Update all trace states in an application.
     */
    static final byte UPDATE_APPSTATES      = (byte)30;
}
