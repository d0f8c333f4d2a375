package com.hp.ov.xpl.trace;

/**
 * <code>ITraceCfg</code> is the interface for a trace
 * configurator.
 */
interface ITraceCfg
{
    /**
     * Returns the group/category identifier for the specified
     * group name and category name
     *
     * @param aGroupName the name of the group to get the identifier for
     * @param aCategoryName the name of the category to get the identifier for
     *
     * @return the identifier for the specified group and category
     */
    Integer getId(String aGroupName, String aCategoryName);

    /**
     * Returns the settings for the specified configuration
     *
     * @param aCfg the cfg to get the settings for
     * @return the settings
     */
    int getSettings(int aCfg);

    /**
     * returns the sink types set in the configuration file
     *
     * @see ITraceSink#TS_FILE
     * @see ITraceSink#TS_SOCKET
     */
    byte getSinkType();

    /**
     * @return the sink name set in the configuration file
     */
    String getSinkName();

    /**
     * @return the sink options set in the configuration file
     */
    String getSinkOptions();

    /**
     * @return the sink created by this config
     */
    ITraceSink getSink();

    /**
     * Set the sink created by this config
     */
    void setSink(ITraceSink aSink);
};
