package com.hp.ov.xpl.config;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <code>ConfigGroup</code> is a container
 * class for <code>Configuration</code> objects.
 *
 * @see Configuration
 * @see Configuration#Configuration(String)
 * @see Configuration#getNameSpace()
 */
public class ConfigGroup
{
    /**
     * Keyed by namespace. Hashtable rejects null keys, so getConfiguration(null) throws
     * NullPointerException.
     */
    private Hashtable<String, Configuration> m_Configurations = new Hashtable<String, Configuration>();

    /**
     * Returns the configuration for the specified namespace.
     * If the configuration doesn't exist yet, it is created.
     *
     * @param aNameSpace the namespace to get the configuration for
     * @return the configuration for the specified namespace
     * @see Configuration#getNameSpace()
     */
    public synchronized Configuration getConfiguration(String aNameSpace)
    {
        // Get-or-create runs under the group lock, so concurrent callers asking for one namespace
        // get the same instance.
        Configuration cfg = m_Configurations.get(aNameSpace);
        if (cfg == null)
        {
            cfg = new Configuration(aNameSpace);
            m_Configurations.put(aNameSpace, cfg);
        }
        return cfg;
    }

    /**
     * Returns an enumeration containing all the configurations
     * that are currently in the group.
     *
     * @return an enumeration containing all the configurations
     *         that are currently in the group
     */
    public synchronized Enumeration<Configuration> getConfigurations()
    {
        // Not a copy: the enumeration walks the table itself after the lock is released.
        return m_Configurations.elements();
    }

    /**
     * Resets every configuration in the group, leaving each
     * of them without any attributes.
     *
     * @see Configuration#reset()
     */
    public synchronized void reset()
    {
        // Only attributes are cleared. The Configuration objects stay registered, so references
        // held by callers stay valid.
        Enumeration<Configuration> configurations = m_Configurations.elements();
        while (configurations.hasMoreElements())
        {
            Configuration cfg = configurations.nextElement();
            cfg.reset();
        }
    }
    
    static public ConfigGroup getGlobalConfigGroup()
    {
        return m_GlobalConfigGroup;
    }
    
    /**
     * One shared group per loaded class, created when the class initializes.
     */
    static private ConfigGroup m_GlobalConfigGroup = new ConfigGroup();
}
