/*
 * Checks that ConfigReader.load turns text of "[section]" headers and "name=value" pairs into a
 * ConfigGroup. It loads into the global group by default, or into a group passed in, which reset()
 * then empties. Each malformed line must raise a SyntaxException whose message names that line.
 * Every test builds its input in memory with stream().
 */
package com.hp.ov.xpl.cfgfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ov.xpl.config.ConfigGroup;
import com.hp.ov.xpl.config.Configuration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class ConfigReaderTest
{
    /**
     * Encodes as UTF-8 so the bytes the reader sees match the literal text, whatever the
     * platform's default charset is.
     */
    private static InputStream stream(String theText)
    {
        return new ByteArrayInputStream(theText.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void loadReadsSectionsIntoTheGlobalGroup() throws Exception
    {
        // The text mixes a comment, a blank line, a pair before any section, and padded section
        // and pair lines. The assertions expect the early pair under the section named "", blanks
        // trimmed from names and values, and "Name=" kept as an empty string rather than null.
        ConfigGroup group = ConfigReader.load(stream(
            "; comment\n\nglobal=1\n  [com.hp.ov.xpl.trace]  \n  Name = some value \n[other:x_1]\nName=\n"));

        assertSame(ConfigGroup.getGlobalConfigGroup(), group);
        assertEquals("1", group.getConfiguration("").getAttrValue("global"));
        assertEquals("some value", group.getConfiguration("com.hp.ov.xpl.trace").getAttrValue("Name"));
        assertEquals("", group.getConfiguration("other:x_1").getAttrValue("Name"));
        assertEquals(null, group.getConfiguration("").getAttrValue("Name"));
    }

    @Test
    void loadIntoAGivenGroupAndResetIt() throws Exception
    {
        ConfigGroup group = new ConfigGroup();
        // With x given twice, the later value 3 wins and the attribute is listed once. Loading
        // into a fresh group must leave the global group without x under "a".
        assertSame(group, ConfigReader.load(stream("[a]\nx=1\ny=2\nx=3\n"), group));

        Configuration a = group.getConfiguration("a");
        assertEquals("3", a.getAttrValue("x"));
        Set<String> names = new TreeSet<String>();
        Collections.list(a.getAttributes()).forEach(nvp -> names.add(nvp.getName()));
        assertEquals(Set.of("x", "y"), names);
        assertEquals(null, ConfigGroup.getGlobalConfigGroup().getConfiguration("a").getAttrValue("x"));

        // reset is expected to keep the group's two configurations but clear their attributes. The
        // Configuration a fetched earlier is checked too, so reset must empty it in place.
        group.reset();
        assertEquals(2, Collections.list(group.getConfigurations()).size());
        assertFalse(a.getAttributes().hasMoreElements());
        assertEquals(null, a.getAttrValue("x"));
    }

    @Test
    void aBadLineThrowsSyntaxExceptionNamingItsLine()
    {
        String[] badTexts = {
            "[ok]\n[bad name]\n",     // blank in a section name
            "[ok]\n[]\n",             // empty section name
            "x=1\n=value\n",          // no attribute name
            "; c\nna-me=1\n",         // '-' in an attribute name
            "x=1\nno pair\n",         // neither section nor pair
        };
        for (String text : badTexts)
        {
            // A new group per case keeps a partial load of one text out of the next and out of the
            // global group.
            SyntaxException e = assertThrows(SyntaxException.class,
                () -> ConfigReader.load(stream(text), new ConfigGroup()), text);
            assertTrue(e.getMessage().contains("line 2"), e.getMessage());
        }
    }
}
