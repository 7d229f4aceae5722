/*
 * Parses one small document with XmlElement. It checks the element name and an attribute,
 * entity-decoded text, child count and order, parent links, and lookups that find nothing.
 */
package com.sydavia.asimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XmlElement parses a string into a tree of elements. */
@RunWith(RobolectricTestRunner.class)
public class XmlElementTest {

    @Test
    public void parsesAttributesTextAndNestedChildren() {
        XmlElement root = new XmlElement("<?xml version=\"1.0\"?>\n<page id=\"home\">\n"
                + "  <title type=\"Sydavia.Text\">Fish &amp; chips</title>\n"
                + "  <section type=\"Sydavia.Section\"><item>one</item><item>two</item></section>\n"
                + "</page>");

        assertEquals("page", root.getName());
        assertEquals("home", root.getAttribute("id"));
        assertEquals(2, root.numOfChildren());
        // The tag is lowercase but is looked up as "TITLE", so name lookup must ignore case; &amp;
        // must decode to &.
        assertEquals("Fish & chips", root.getTextFromChild("TITLE"));

        // Must return the very object that getChild(1) returns, not a copy.
        XmlElement section = root.getChildByType("section");
        assertSame(root.getChild(1), section);
        assertSame(root, section.getParent());
        assertEquals(2, section.numOfChildren());
        assertEquals("two", section.getChild(1).getText());
        assertNull(root.getChildByName("footer"));
        // A child with no type attribute must give null rather than throw.
        assertNull(new XmlElement("<page><note/></page>").getChildByType("section"));
    }
}
