package com.hp.ov.xpl.config;

/**
 * A <code>NameValuePair</code> is an attributes,
 * that belongs to a <code>Configuration</code>.
 * An attribute is identified by its name and
 * consists of a string value.
 *
 * @see Configuration
 */
public class NameValuePair
{
    /**
     * Creates a new <code>NameValuePair</code> object for the
     * specified attribute name and containing the specified
     * string value.
     *
     * @param aName the name of the new attributes
     * @param aValue the value to set for the attribute
     */
    public NameValuePair(String aName, String aValue)
    {
        // The name is fixed at construction; only the value can change afterwards.
        m_Name = aName;
        m_Value = aValue;
    }

    /**
     * Returns the name of this attribute
     *
     * @return String the name of this attribute
     */
    public synchronized String getName()
    {
        return m_Name;
    }

    /**
     * Returns the current value of this attribute
     *
     * @return String the current value of this attribute
     */
    public synchronized String getValue()
    {
        // Accessors are synchronized, so a value set on one thread is seen by readers on others.
        return m_Value;
    }

    /**
     * Sets the value of this attribute
     *
     * @param aValue the value to set
     */
    public synchronized void setValue(String aValue)
    {
        m_Value = aValue;
    }

    private String m_Name;
    private String m_Value;
}
