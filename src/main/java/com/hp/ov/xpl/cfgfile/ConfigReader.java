package com.hp.ov.xpl.cfgfile;

import com.hp.ov.xpl.config.ConfigGroup;
import com.hp.ov.xpl.config.Configuration;
import com.hp.ov.xpl.config.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;

/**
 * <code>ConfigReader</code> is the class reader for <code>Configuration</code>
 * objects.
 *
 * It reads configuration properties from any stream
 * and stores it in a <code>ConfigGroup</code> object.
 *
 * <p>A <code>ConfigGroup</code> contains <code>Configuration</code> objects.
 * Each configuration object is represented in the
 * <code>ConfigGroup</code> by its namespace.
 * <p>Example of the syntax supported by the Ascii configuration reader:
 * <p><code>
 *     ; Comment line<br>
 *     <br>
 *     [com.hp.ov.xpl.trace]<br>
 *     Name=Value<br>
 * </code></p>
 *
 * @see Configuration
 * @see ConfigGroup
 */
public class ConfigReader
{
    /**
     * Static utility: all entry points are static, so the class is never instantiated.
     */
    private ConfigReader()
    {
    }

    static final String SECTION_START = "[";
    static final String SECTION_END = "]";
    static final String COMMENT_LINE = ";";
    static final String NAME_VALUE_SEPARATOR = "=";


    /**
     * Stores the properties read from the specified
     * stream in the {@link ConfigGroup#getGlobalConfigGroup()
     * global configuration group}
     *
     * @param aStream the stream to load the properties from
     *
     * @return the global configuration group
     *
     * @exception IOException in case of an IO error
     * @exception UnsupportedEncodingException if the encoding is
     *            not supported
     * @exception SyntaxException if the configuration file contains
     *            syntax errors
     */
    public static ConfigGroup load(InputStream aStream)
      throws IOException, UnsupportedEncodingException, SyntaxException
    {
        // Fills the process-wide group, so every caller of this overload shares the attributes it
        // loads.
        return load(aStream, ConfigGroup.getGlobalConfigGroup());
    }


    /**
     * Stores the properties read from the specified
     * stream in the specified configuration group
     *
     * @param aStream the stream to load the properties from
     * @param aGroup the configuration group to store the properties in
     *
     * @return the configuration group
     *
     * @exception IOException in case of an IO error
     * @exception UnsupportedEncodingException if the encoding is
     *            not supported
     * @exception SyntaxException if the configuration file contains
     *            syntax errors
     */
    public static ConfigGroup load(InputStream aStream, ConfigGroup aGroup)
            throws IOException, UnsupportedEncodingException, SyntaxException
    {
        // Lines before the first section header go to the configuration with the empty namespace.
        Configuration cfg = aGroup.getConfiguration("");
        // Always decoded as UTF-8, whatever the platform default. The reader is not closed here,
        // so the caller keeps ownership of the stream.
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(aStream, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null)
        {
            // Tested first, so a line such as "; a=b" is skipped and never parsed as an attribute.
            if (isCommentOrEmpty(line))
                continue;
            else
            {
                String nameSpace;
                NameValuePair nvp;
                // A namespace seen again reopens the same Configuration, and a repeated name
                // overwrites the earlier value.
                if ((nameSpace = isNewSection(line)) != null)
                    cfg = aGroup.getConfiguration(nameSpace);
                else if ((nvp = isNameValuePair(line)) != null)
                    cfg.setAttrValue(nvp.getName(), nvp.getValue());
                else
                    throw new SyntaxException("><ConfigReader.Load() " +
                          "syntax error in line " + reader.getLineNumber() +
                          ": '" + line + "'");
            }
        }
        return aGroup;
    }


    /**
     * Returns the trimmed text between the brackets, or null. Example: "  [ com.hp.ov.xpl.trace ]
     * " gives "com.hp.ov.xpl.trace", while "[]" gives null.
     */
    private static String isNewSection(final String aLine)
    {
        String t = aLine.trim();
        if (t.startsWith(SECTION_START) && t.endsWith(SECTION_END))
        {
            String name = t.substring(1, t.length()-1).trim();
            if (isValidSectionName(name))
                return name;
        }
        return null;
    }

    /**
     * Section names may hold ASCII letters, digits, '_', '.' and ':'.
     */
    private static boolean isValidSectionName(final String aName)
    {
        if (aName.length() == 0)
            return false;  // name cannot be empty
        for (int i = 0; i < aName.length(); i++)
        {
            char c = aName.charAt(i);
            if (!isAsciiLetterOrDigit(c) &&
                c != '_' && c != '.' && c != ':')
            {
                return false;  // not allowed character
            }
        }
        return true;
    }

    private static boolean isCommentOrEmpty(final String aLine)
    {
        String t = aLine.trim();
        if (t.startsWith(COMMENT_LINE))
            return true;
        else
        if (t.length() == 0)
            return true;
        else
            return false;
    }

    /**
     * Splits at the first '=', so the value may contain '='. Example: "Level = a=b" gives "Level"
     * and "a=b", and "Name=" gives an empty value. A line that starts with '=' is rejected.
     */
    private static NameValuePair isNameValuePair(final String aLine)
    {
        String t = aLine.trim();
        int i = t.indexOf(NAME_VALUE_SEPARATOR);
        if (i > 0 && i < t.length())
        {
            String n = t.substring(0, i).trim();
            String v = t.substring(i+1).trim();
            if (isValidAttributeName(n))
                return new NameValuePair(n, v);
        }
        return null;
    }

    /**
     * Narrower than section names: only ASCII letters, digits and '_', so a dotted name is a
     * syntax error.
     */
    private static boolean isValidAttributeName(final String aName)
    {
        if (aName.length() == 0)
            return false;  // name cannot be empty
        for (int i = 0; i < aName.length(); i++)
        {
            char c = aName.charAt(i);
            if (!isAsciiLetterOrDigit(c) && c != '_')
            {
                return false;  // not allowed character
            }
        }
        return true;
    }

    /**
     * Only the ASCII ranges count; non-ASCII letters are rejected, unlike with
     * Character.isLetterOrDigit.
     */
    private static boolean isAsciiLetterOrDigit(char aChar)
    {
        if ((aChar >= 'a' && aChar <= 'z') ||
             (aChar >= 'A' && aChar <= 'Z') ||
              (aChar >= '0' && aChar <= '9'))
        {
            return true;
        }
        else
            return false;
    }
}
