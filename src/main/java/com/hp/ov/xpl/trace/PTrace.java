package com.hp.ov.xpl.trace;

/**
 * <code>PTrace</code> is an object used
 * to generate pair trace methods, where one method is called at
 * the function entrance and another one is called at function's exit.
 * <p>
 * This object generates the same message with a different prefix <code>Begin</code>
 * and <code>End</code>. By using this object you are sure the same category and message
 * is used at the same time.
 */
public class PTrace
{
    /**
     * Initializes a newly created trace object given the
     * trace object to which the trace messages should be logged
     *
     * @param aTraceObject the trace object to use for trace messages
     * generation
     */
    public PTrace(TraceObject aTraceObject)
    {
        m_TraceObj = aTraceObject;
    }


    /**
     * Generates the <b>Begin</b> trace message for the specified method
     * name using the default configuration.
     *
     * @param aName the name of the method to generate pair traces at the the function
     * start and end
     */
    public final void enter(String aName)
    {
        // Defaults: TA_DEV_INFO config, empty message and object number 0.
        enter(aName, TraceObject.TA_DEV_INFO,  "", 0);
    }

    /**
     * Generates the <b>Begin</b> trace message for the specified method
     * name using the specified configuration.
     *
     * @param aName the name of the method to generate pair traces at the the function
     * start and end
     * @param aCfg the config of the method to generate pair traces at the the function
     * @see ITraceCfg
     */
    public final void enter(String aName, int aCfg)
    {
        enter(aName, aCfg, "", 0);
    }


    /**
     * Generates the <b>Begin</b> trace message for the specified method
     * name using the default configuration.
     *
     * @param aName the name of the method to generate pair traces at the the function
     * start and end
     * @param aMessage the message that will be visible in the trace application
     * @param anObj an object number passed along with the trace message
     */
    public final void enter(String aName, String aMessage, int anObj)
    {
        enter(aName, TraceObject.TA_DEV_INFO, aMessage, anObj);
    }


	/**
	 * Generates the <b>Begin</b> trace message for the specified method
	 * name if the specified configuration is active.
	 *
	 * @param aName the name of the method to generate pair traces at the the function
	 * start and end
	 * @param aCfg the config of the method to generate pair traces at the the function
	 * @param aMessage the message that will be visible in the trace application
	 * @param anObj an object number passed along with the trace message
	 * @see ITraceCfg
	 */
	public final void enter(String aName, int aCfg, String aMessage, int anObj)
	{
		// Throwable is swallowed so tracing never raises an error inside the traced method.
		try
		{
			if (!m_TraceObj.isActive(aCfg))
			{
				// An inactive config clears the flag, so the matching exit writes nothing and
				// Begin and End stay paired.
				m_Active = false;
			}
			else
			{
				m_Active = true;
				m_MethodName = aName;
				// Saved for exit, so the End message uses the same config as Begin.
				m_Type = (short)aCfg;
				String traceMsg = "Begin: " + m_MethodName;
				m_TraceObj.doTrace(m_Type, aMessage, anObj, traceMsg);
			}
		}
		catch(Throwable e)
		{
		}
	}


	/**
	 * Generates the <b>End</b> trace message for the method
	 * passed to the last active <code>enter</code> call.
	 */
	public final void exit()
	{
		exit("", 0);
	}


	/**
	 * Generates the <b>End</b> trace message for the method
	 * passed to the last active <code>enter</code> call.
	 *
	 * @param aMessage the message that will be visible in the trace application
	 * @param anObj an object number passed along with the trace message
	 */
	public final void exit(String aMessage, int anObj)
	{
		try
		{
			if (m_Active) {
				// "End:   " is padded to the seven characters of "Begin: ", so method names line
				// up.
				String traceMsg = "End:   " + m_MethodName;
				m_TraceObj.doTrace(m_Type, aMessage, anObj, traceMsg);
				// Cleared so a second exit without a new enter writes nothing. Only one pending
				// enter is tracked, and a nested enter replaces it.
				m_Active = false;
			}
		}
		catch(Throwable e)
		{
		}
	}


	private String m_MethodName;
	private boolean m_Active;
	private int m_Type;
	private TraceObject m_TraceObj;
}
