/*
 * Exercises attribute maps, lists and property maps that have no type description. Nested values
 * must keep the element as their owner and their container as their parent, even after copies are
 * made, and a list that already has an owner refuses another. Undescribed maps must print as XML,
 * remove entries through their value iterator and return only the properties that exist.
 */
package com.bradetec.mx.config.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;

import java.util.Iterator;

import org.junit.Test;

/**
 * Attribute maps and lists in memory, without descriptions.
 */
public class AttributeModelTest
{
    @Test
    public void nestedValuesKeepTheirOwnerAndParent() throws Exception
    {
        ConfigServer cs = new ConfigServer();
        IConfigElement element = cs.createConfigElement("/e");
        AttributeListImpl list = new AttributeListImpl(cs);
        // The map goes into the list before the list is set on the element, yet the element is
        // expected to become its owner through the list.
        list.add(new AttributeMapImpl(cs));
        element.setAttribute("sub", new AttributeMapImpl(cs));
        element.setAttribute("list", list);
        // Values are read back from the element so that the assertions check what it holds.
        AttributeMapImpl sub = (AttributeMapImpl)element.getAttribute("sub");
        list = (AttributeListImpl)element.getAttribute("list");
        AttributeMapImpl item = (AttributeMapImpl)list.get(0);

        // copies leave the originals' children where they are
        element.clone();
        list.clone();
        assertSame(element, sub.getParent());
        assertSame(element, sub.getOwner());
        assertSame(list, item.getParent());
        assertSame(element, item.getOwner());

        try
        {
            // A list's owner can be set only once. A second owner throws ConfigServiceException.
            list.setOwner(cs.createConfigElement("/other"));
            fail("the list already has an owner");
        }
        catch (ConfigServiceException expected)
        {
        }
    }

    @Test
    public void undescribedMapsAndListsPrintIterateAndSearch() throws Exception
    {
        // A null server is enough for maps that only print and iterate.
        AttributeMapImpl map = new AttributeMapImpl((ConfigServer)null);
        map.put("a", "1");
        // Each entry prints as an element named by its key, followed by CRLF.
        assertEquals("<a>1</a>\r\n", map.toXML());
        map.put("b", "2");
        // Removing through the values iterator must remove the entries from the map itself.
        for (Iterator values = map.values().iterator(); values.hasNext(); )
        {
            values.next();
            values.remove();
        }
        assertTrue(map.isEmpty());

        PropertyMapImpl properties = new PropertyMapImpl((ConfigServer)null);
        properties.setProperty("a", "1");
        NameSetImpl names = new NameSetImpl();
        names.add("a");
        names.add("absent");
        // Only names present in the map are returned, and "absent" is skipped. Each line holds the
        // name, two spaces, the value's type in brackets and the value.
        assertEquals("a  [String] = 1\n", properties.getProperties(names).toString());

        // an unresolvable reference is skipped by the search
        AttributeListImpl list = new AttributeListImpl(new ConfigServer());
        list.add(new Reference("/missing"));
        // remove searches the list by value. The reference to /missing cannot be resolved, must
        // not make the search fail, and remove just reports false.
        assertFalse(list.remove("x"));
    }
}
