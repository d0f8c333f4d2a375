package com.hp.ov.xpl.trace;

import java.applet.Applet;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Objects;

/**
 * <code>TraceAppletCfg</code> is the trace configuration of an applet.
 */
class TraceAppletCfg extends TraceCfg
{

    /**
     * Creates a new <code>TraceAppletCfg</code> entry for the specified
     * <i>applet</i>
     *
     * @param anApplet the applet, which is referencing the trace applet
     * @param aName the name of the application generating trace and debug
     */

    public TraceAppletCfg(Applet anApplet, String aName)
    {
        // The host is the web server of the applet's code base, or "localhost" for a file URL.
        super(getWebServerName(anApplet), aName);
        m_TheApplet = anApplet;
    }


	public final ITraceSink getSink() {
		ITraceSink theSink;
		synchronized (this) {
			theSink = super.getSink();
	        // Compares with the configured name and options saved below, not the sink's own. A
	        // redirected sink never matches the configuration, so comparing with it would rebuild
	        // the sink on every call.
	        if (theSink == null || theSink.getType() != getSinkType() || !Objects.equals(m_CfgSinkName, getSinkName()) ||
				!Objects.equals(m_CfgSinkOptions, getSinkOptions()))
	        {
	            byte sinkType = getSinkType();
	            String sinkName = getSinkName();
	            String sinkOptions = getSinkOptions();
	            // Saved before any redirection, for the comparison above.
	            m_CfgSinkName = sinkName;
	            m_CfgSinkOptions = sinkOptions;
	            if (sinkType == ITraceSink.TS_SOCKET)
	            {
	                // A sink on "localhost" is redirected to the web server of the applet
	                try
	                {
	                    // Only socket sinks aimed at localhost are redirected: to the applet's web
	                    // server, addressed by its IP through "node=". If resolution fails, the
	                    // configured name is kept.
	                    if (InetAddress.getByName(sinkName).equals(InetAddress.getByName("localhost")))
	                    {
	                        sinkName = getWebServerName(m_TheApplet);
	                        sinkOptions = "node=" + InetAddress.getByName(sinkName).getHostAddress() + ";";
	                    }
	                }
	                catch (UnknownHostException e)
	                {
	                }
	            }
 		        	setSink(TraceSink.create(sinkType, sinkName, sinkOptions));
		        	theSink = super.getSink();
	    	    	theSink.open();
	        }
		}
		return theSink;
	}

	/**
	 * Returns the host of the code base, or "localhost" when the applet was loaded from a file.
	 */
	private static final String getWebServerName(Applet anApplet) {
        URL url = anApplet.getCodeBase();
        if ("file".equals(url.getProtocol()))
            return "localhost";
        else
            return url.getHost();
	}


	private Applet m_TheApplet;
	// the configured sink name and options that the current sink was made from
	private String m_CfgSinkName;
	private String m_CfgSinkOptions;
}
