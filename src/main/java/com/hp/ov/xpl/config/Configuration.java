package com.hp.ov.xpl.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A <code>Configuration</code> is a collection of
 * zero or more named attributes values that belong
 * together. The attributes are identified by their name.
 * Configurations are accessed by their namespace.
 * <p>
 * A configuration is stored in and retrieved from a <code>ConfigGroup</code>
 * by its namespace.
 *
 * @see ConfigGroup
 */
public class Configuration
{
    /**
     * Creates an empty <code>Configuration</code> object for the
     * default namespace.
     *
     * @see #Configuration(String)
     */
    public Configuration()
    {
        // The empty namespace is the one ConfigReader fills with lines that come before any
        // section header.
        this("");
    }

    /**
     * Creates an empty <code>Configuration</code> object for the
     * specified namespace.
     *
     * @param aNameSpace the namespace of this configuration
     * @see #getNameSpace()
     */
    public Configuration(String aNameSpace)
    {
        m_NameSpace = aNameSpace;
    }

    /**
     * Returns the namespace associated with this configuration
     *
     * @return String the namespace associated with this configuration
     * @see #Configuration(String)
     */
    public String getNameSpace()
    {
        return m_NameSpace;
    }

    /**
     * Returns the current value for the specified attributes
     *
     * @param aName the name of the attributes to get the value for
     * @return String the current value for the specified attributes
     */
    public synchronized String getAttrValue(String aName)
    {
        // Returns null for an unknown name.
        NameValuePair nvp = m_Attrs.get(aName);
        return (nvp == null ? null : nvp.getValue());
    }

    /**
     * Returns an <code>Enumeration</code> containing all the attributes
     * for this configuration group.
     * @return an <code>Enumeration</code> containing all the attributes
     *         for this configuration group.
     */
    public synchronized Enumeration<NameValuePair> getAttributes()
    {
    	// Hands out copies made under the lock, so changing a returned pair does not alter this
    	// configuration.
    	Vector<NameValuePair> values = new Vector<NameValuePair>(m_Attrs.size());
        Enumeration<NameValuePair> all = m_Attrs.elements();

        while(all.hasMoreElements())
        {
        	NameValuePair nvp = all.nextElement();
            values.add(new NameValuePair(nvp.getName(), nvp.getValue()));
        }
        return values.elements();
    }

    /**
     * Sets the specified attribute to the specified value.
     *
     * @param aName the name of the attribute to set
     * @param aValue the value to set
     */
    public synchronized void setAttrValue(String aName, String aValue)
    {
        // A null value is accepted, because the table stores the pair rather than the value.
        // getAttrValue then returns null, just as it does for a missing name.
        NameValuePair nvp = m_Attrs.get(aName);
        if (nvp == null)
        {
            nvp = new NameValuePair(aName, aValue);
            m_Attrs.put(aName, nvp);
        }
        else
            nvp.setValue(aValue);
    }

    /**
     * For internal use only. Clears this <code>Configuration</code>
     * object, leaving it with namespace but without any attributes.
     *
     * @see ConfigGroup#reset()
     */
    public synchronized void reset()
    {
        // The namespace is kept; only attributes are dropped.
        m_Attrs.clear();
    }



    private String m_NameSpace;
    private Hashtable<String, NameValuePair> m_Attrs = new Hashtable<String, NameValuePair>();
}
