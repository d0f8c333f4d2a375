package com.hp.ov.xpl.trace;

import java.applet.Applet;

/**
 * The class, which handles trace.
 * There are mnemonics to use in instances of this class.\n
 * examples of use:\n
 * TraceObject TC_X = new TraceObject( "Component Name", "Category Name" );  // Defines category TC_X\n
 * TC_X.getSettings() & TA_DEV_WARN                    // Checks if developer warnings for TC_X are enabled.\n
 * \n
 * always trace check:\n
 * if ( TC_X.getSettings() )  // assuming at least support level tracing\n
 *   TC_X.doTrace( TA_WARN, "message" );\n
 * if ( TC_X.getSettings() & TA_DEVELOPER )  // developer level tracing is on\n
 *   TC_X.doTrace( TA_DEV_WARN, "message" );\n
 * if ( TC_X.getSettings() & TA_VERBOSE_ERROR )  // verbose tracing is on\n
 *   TC_X.doTrace( TA_VERBOSE_ERROR, "message" );\n
 * \n
 * selective tracing without inline doTrace() call\n
 * TC_X.trace( TA_WARN, "message" );  // does same as above\n
 *
 */
public class TraceObject
{
	// constants for the trace settings
	// or'd with indicate particular tracing and may be anded with
	// a type setting to determine if a trace operation takes place

	/** Info severity.*/
	public static final short TA_INFO           = 0x0001;
	/** Warning severity.*/
    public static final short TA_WARN           = 0x0002;
	/** Error severity.*/
    public static final short TA_ERROR          = 0x0004;

    /** Maks developer level tracing.
	  * A trace event of this type is always traced if
	  * developer mode tracing is enabled.*/
	public static final short TA_DEVELOPER      = 0x0008;
	/** Maks verbose tracing.
	  * A trace event of this type is always traced if
	  * verbose mode tracing is enabled.*/
    public static final short TA_VERBOSE        = 0x0010;

    /** TA_INFO + TA_VERBOSE.*/
    public static final short TA_VERBOSE_INFO   = TA_VERBOSE | TA_INFO;
	/** TA_WARN + TA_VERBOSE.*/
    public static final short TA_VERBOSE_WARN   = TA_VERBOSE | TA_WARN;
	/** TA_ERROR + TA_VERBOSE.*/
    public static final short TA_VERBOSE_ERROR  = TA_VERBOSE | TA_ERROR;

	/** Developer info - TA_INFO + TA_DEVELOPER.*/
    public static final short TA_DEV_INFO       = TA_DEVELOPER | TA_INFO;
	/** Developer warning - TA_WARN + TA_DEVELOPER.*/
    public static final short TA_DEV_WARN       = TA_DEVELOPER | TA_WARN;
	/** Developer error - TA_ERROR + TA_DEVELOPER.*/
    public static final short TA_DEV_ERROR      = TA_DEVELOPER | TA_ERROR;

	/** verbose and developer info - TA_INFO + TA_DEVELOPER + TA_VERBOSE.*/
    public static final short TA_VERBOSE_DEV_INFO = TA_VERBOSE | TA_DEVELOPER | TA_INFO;
	/** verbose and developer warning - TA_WARN + TA_DEVELOPER + TA_VERBOSE.*/
    public static final short TA_VERBOSE_DEV_WARN = TA_VERBOSE | TA_DEVELOPER | TA_WARN;
	/** verbose and developer error - TA_ERROR + TA_DEVELOPER + TA_VERBOSE.*/
    public static final short TA_VERBOSE_DEV_ERROR= TA_VERBOSE | TA_DEVELOPER | TA_ERROR;

	//
	// constants used for doTrace

	// if no bits set, category is off
	/** Shuts off particular tracing (or everything if globally oriented).*/
    public static final short TA_OFF  = 0;

	// these are orred with severity when passed into DoTrace to indicate
	// additional arguments are passed.

	/** Marks that the source location will be recorded.*/
    public static final short TA_INC_LOCN		= 0x0100;
	/** Maks a call stack will be recorded.\n
	  * In some languages this may need further programming after tracing is called.\n
	  * (Refer to these instructions in those languages C/C++).*/
    public static final short TA_INC_STACK	= 0x0200;

	/** Masks only the severity value in a type bunch.*/
    public static final short TA_SEVERITY_MASK  = 0x0007;

	// this is used to "and" with a type before passing as
	// a setting.  it will yield TA_OFF if the severity
	// is not enabled for this trace category.
	/** Indicates support level tracing enabled (severity trace only).*/
    public static final short TA_SUPPORT_STD    = TA_INFO | TA_WARN |
												 TA_ERROR;

    /** Indicates developer level tracing (severity trace only).*/
    public static final short TA_DEVELOPER_STD  = TA_DEV_INFO | TA_DEV_WARN
	                                             | TA_DEV_ERROR;

    /** Max value for a type - not used.*/
    public static final short TA_MAX	        = 0x031F;

	// some pre-defined tracing categories

	/** Default category.*/
    public static final String TC_UNCATEGORIZED  = "<unknown>";
	/** Default trace category.*/
    public static final String TC_TRACE          = "Trace";
	/** Default procedure category.*/
    public static final String TC_PROCEDURE      = "Proc";
	/** Default Security category.*/
    public static final String TC_SECURITY       = "Security";
	/** Default Init category.*/
    public static final String TC_INIT           = "Init";
	/** Default Cleanup category.*/
    public static final String TC_CLEANUP        = "Cleanup";
	/** Default Operation category.*/
    public static final String TC_OPERATION      = "Operation";
	/** Default Event category.*/
    public static final String TC_EVENT          = "Event";
	/** Default Resource Mgmt category.*/
    public static final String TC_RESOURCE_MGMT  = "ResMgmt";
	/** Default Parms category.*/
    public static final String TC_PARMS          = "Parms";
	/** Default Results category.*/
    public static final String TC_RESULTS        = "Results";

	/** Placeholder for a file name.
	  * Refer to language specific macros and follow instructions to use.*/
    public static final String __FILE__          = "";
	/** Placeholder for a line number.
	  * Refer to language specific macros and follow instructions to use.*/
    public static final int __LINE__             = 0;

    // holds the configuration
    private static ITraceCfg m_Cfg = null;

	/**
	 * This is the native half of initJniTracing. It can only be called after the OvXpl library is
	 * loaded.
	 */
	private static native void initJniTracing(String appName);

	/**
	  * Will initialize JNI tracing.
	  * Will need to be called for native code to be traced.
	  */
	public static final void initJniTracing()
	{
		// The library must be loaded before the native call below, otherwise that call throws
		// UnsatisfiedLinkError.
		System.loadLibrary("OvXpl");
		TraceCfg.getCfg();
		initJniTracing(TraceCfg.getAppName());
	}

	/**
	  * Methods in TraceCfg to initialize for an apllet.
	  * Method in TraceCfg to set applet.
	  * @param theApplet [in]  the applet object.
	  * @param theAppName [in] the applet name to set.
	  */
	public static final void setApplet(Applet theApplet, String theAppName)
    {
        TraceCfg.initApplet(theApplet, theAppName);
    }

    // Initializers

	/** Initialize application settings.*/
    public static final void setApp()
    {
        TraceCfg.initAppCfg();
    }

	/**
	 * Initialize application settings.
	 * @param theAppName the name of the application
	 */
    public static final void setApp(String theAppName)
    {
        TraceCfg.initAppCfg(theAppName);
    }

	/**
	 * A null m_Id means no configuration was available at construction time, and getSettings then
	 * always reports TA_OFF.
	 */
	private String m_Component;
	private String m_Category;
    private Integer m_Id;

	/**
	  * Constructor.
	  * @param theComponent [in] the component name.
	  * @param theCategory [in] the category name.
	  */
	public TraceObject(
			String theComponent,
			String theCategory
			)
	{
		m_Component = theComponent;
    	m_Category = theCategory;
    	// m_Cfg is static and shared by every instance. The first construction that obtains a
    	// configuration caches it for all. This check is not synchronized, so concurrent first
    	// calls may each call getCfg.
    	if (m_Cfg == null)
    		m_Cfg = TraceCfg.getCfg();
        if (m_Cfg == null)
        {
            m_Id = null;
        }
        else
        {
            // The id is resolved only here. An instance built before any configuration existed
            // keeps a null id, and stays off even after m_Cfg is later set.
            m_Id = m_Cfg.getId(m_Component, m_Category);
        } // else
    } // TraceObject(String TheComponent, String TheCategory);

	/**
	  * Checks to see if tracing is active.
	  * @param theType [in] the trace type.
	  * @return true if tracing is active, false otherwise.
	  */
	public final boolean isActive(
			int theType
			)
	{
        boolean retval = true;
        try
        {
            // Every bit of theType must be enabled. For example, TA_DEV_WARN (0x000A) needs both
            // 0x0008 and 0x0002 in the settings. A type of 0 always passes, even when the category
            // is off.
            retval = (getSettings() & theType) == theType;
        }
        catch(Throwable t)
        {
            // Any failure while reading settings counts as inactive, so callers never see an
            // exception from this check.
            retval = false;
        } // catch
        return retval;
    } // boolean IsActive(int theType);

	/**
	  * Does the trace in a static manner.
	  * @param theComponent [in] the component name.
	  * @param theCategory [in] the category name.
	  * @param theType [in] the trace type.
	  * @param theSettings [in] the trace settings tha determine what tracing is allowed.
	  * @param theFileName [in] the file name.
	  * @param theLineNumber [in] the line number in the code.
	  * @param theMsg [in] the string to record.
	  * @return true unless an error occurred, false otherwise.
	  */
	public static final boolean doTrace(
			String theComponent,
			String theCategory,
			int theType,
			int theSettings,
			String theFileName,
			int theLineNumber,
			String theMsg
			)
	{
		// need to enforce protected without throws
		// - so just translate here
		if (m_Cfg == null)
    		m_Cfg = TraceCfg.getCfg();
		// This lazily fetches the shared configuration, unlike the instance doTrace, which only
		// uses whatever is already cached.
		try
		{
			if (m_Cfg != null)
			{
            	ITraceSink traceSink = m_Cfg.getSink();
            	if (traceSink != null)
        	    {
                	traceSink.writeTrace(
                			theComponent,
                			theCategory,
                			theType,
                			theSettings,
                			theFileName,
                			theLineNumber,
                			theMsg
                			);
				} // if (TraceSink != null)
			} // if (m_Cfg)
        	// True means only that nothing threw. With no configuration or no sink, nothing is
        	// written and true is still returned.
        	return true;
		} // try( inner)
		catch( Throwable t)
		{
            // Any Throwable, including Errors, is turned into false rather than propagated.
            return false;
		} // catch
    } // boolean static doTrace( ... theMsg);

	/**
	  * Does the trace in a non-static manner.
	  * Will route the tracing to the correct sink.
	  * @param theType [in] the trace type.
	  * @param theFileName [in] the file name.
	  * @param theLineNumber [in] the line number in the code.
	  * @param theMsg [in] the string to record.
	  */
	public final void doTrace(
        int theType,
		String theFileName,
		int theLineNumber,
        String theMsg
        )
    {
		// need to enforce protected without throws
    	// - so just translate here
		try
		{
			// There is no isActive check here, so the message goes to the sink whatever the
			// category settings are. If no configuration has been cached yet, nothing is written.
			if (m_Cfg != null)
		    {
            	ITraceSink traceSink = m_Cfg.getSink();
            	if (traceSink != null)
            	{
            		traceSink.writeTrace(
            				getComponent(),
            				getCategory(),
            				theType,
            				getSettings(),
            				theFileName,
                            theLineNumber,
							theMsg
							);
        	    } // if (m_Sink)
        	} // if (m_Cfg)
    	} // try
    	catch(Throwable t)
    	{
    	} // catch
	} // void doTrace(int theType, ... theMsg);

	/**
	  * overloaded to add [String][StringBuffer]buffer variants.
	  * @param theType [in] the trace type.
	  * @param theFileName [in] the file name.
	  * @param theLineNum [in] the line number in the code.
	  * @param theBuffer [in] the StringBuffer to print.
	  */
	public final void doTrace(
        int theType,
		String theFileName,
		int theLineNum,
		StringBuffer theBuffer
        )
    {
        // A null buffer throws NullPointerException here, before the guarded call, so it reaches
        // the caller.
        doTrace(theType, theFileName, theLineNum, theBuffer.toString());
    }

	/**
	  * Overloaded, calls the file/line variant of doTrace without a source location.
	  * @param theType [in] the trace type.
	  * @param theMsg [in] the string to print.
	  */
	public final void doTrace(
			int theType,
			String theMsg
			)
	{
		// __FILE__ is empty, so when TA_INC_LOCN is enabled the sink finds the location from the
		// stack instead.
		doTrace(theType, __FILE__, __LINE__, theMsg);
	}

	/**
	  * Overloaded, converts the StringBuffer and calls String variant of doTrace.
	  * @param theType [in] the trace type.
	  * @param theBuffer [in] the StringBuffer to print.
	  */
	public final void doTrace(
			int theType,
			StringBuffer theBuffer
			)
	{
    	doTrace(theType, theBuffer.toString());
	}

	/**
	  * Does tracing provided by the current category IF that particular trace type is active.
	  * @param theType [in] the trace type to check if active.
	  * @param theFileName [in] the file name or __FILE__.
	  * @param theLineNum [in] the line number in the code.
	  * @param theMsg [in] the string to print.
	  */
	public final void trace(
        int theType,
		String theFileName,
        int theLineNum,
        String theMsg
        )
    {
        // An inactive type writes nothing and reaches no sink at all.
        if (isActive(theType))
        	doTrace(theType, theFileName, theLineNum, theMsg);
    } // void trace(int theType, ... theMsg);

	/**
	  * Does tracing provided by the current category IF that particular trace type is active.
	  * @param theType [in] the trace type to check if active.
	  * @param theFileName [in] the file name or __FILE__.
	  * @param theLineNum [in] the line number in the code.
	  * @param theBuffer [in] the StringBuffer to print.
	  */
	public final void trace(
        int theType,
		String theFileName,
        int theLineNum,
        StringBuffer theBuffer
        )
    {
		// toString runs only when the type is active, so a null buffer throws only then.
		if (isActive(theType))
        	doTrace(theType, theFileName, theLineNum, theBuffer.toString());
    } // void trace(int theType, ... theBuffer);

	/**
	  * Does tracing provided by the current category IF that particular trace type is active.
	  * @param theType [in] the trace type to check if active.
	  * @param theMsg [in] the string to print.
	  */
	public final void trace(
			int theType,
			String theMsg
        )
    {
		if (isActive(theType))
			doTrace(theType, __FILE__, __LINE__, theMsg);
    } // void trace(int theType, theMsg);

	/**
	  * Overloaded, converts the StringBuffer and traces it if the type is active.
	  * @param theType [in] the trace type to check if active.
	  * @param theBuffer [in] the StringBuffer to print.
	  */
	public final void trace(
        int theType, StringBuffer theBuffer
        )
    {
		if (isActive(theType))
        	doTrace(theType, __FILE__, __LINE__, theBuffer.toString());
    } // void trace(int theType, theBuffer);

	/**
	  * Gets the trace settings from the trace settings table.
	  * @return the current trace settings.
	  */
    public final int getSettings()
    {
		int retval = TA_OFF;
		try
		{
			// A null id means no configuration was found at construction, so the category is
			// treated as off.
			if (m_Id == null)
				retval = TA_OFF;
			else
	            retval = m_Cfg.getSettings(m_Id);
		}
		catch (Throwable theThrowable)
		{
            // A failed lookup also reads as TA_OFF, so tracing silently stops instead of throwing.
            retval = TA_OFF;
        }
        return retval;
    } // final int getSettings();

	/**
	  * Gets the component name.
	  * @return the component name.
	  */
    public final String getComponent()
    {
        String retval = "";
        try
        {
            // This returns the constructor argument unchanged, which may be null.
            retval = m_Component;
        } // try
        catch (Throwable theThrowable)
        {
           retval = "";
        } // catch
        return retval;
    }

	/**
	  * Gets the category name.
	  * @return the category name.
	  */
    public final String getCategory()
    {
        String retval = "";
        try
        {
            retval = m_Category;
        } // try
        catch (Throwable theThrowable)
        {
            retval = "";
        } // catch
        return retval;
    }
} // class TraceObject
