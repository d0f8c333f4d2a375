package com.hp.ov.xpl.cfgfile;

/**
 * Is thrown if a configuration file to read
 * properties from contains syntax errors.
 *
 * @see ConfigReader
 * @see ConfigReader#load
 */
public class SyntaxException extends RuntimeException
{
    /**
     * Creates a new exception with <code>null</code>
     * as its detail message.
     */
    public SyntaxException()
    {
        // Unchecked because it extends RuntimeException, so the throws clauses in ConfigReader do
        // not force callers to handle it.
        super();
    }

    /**
     * Constructs a new exception with the specified detail message.
     *
     * @param aMessage the detail message
     */
    public SyntaxException(String aMessage)
    {
        super(aMessage);
    }
}
