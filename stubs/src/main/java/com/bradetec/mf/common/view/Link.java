// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.impl.AttributeSet;

public class Link implements ILink
{
    private final String m_name;
    private final String m_elementName;
    private final AttributeSet m_attributes;

    Link(String name, String elementName, AttributeSet attributes)
    {
        m_name = name;
        m_elementName = elementName;
        m_attributes = attributes;
    }

    public String getName()
    {
        return m_name;
    }

    /** The name of the element linked to. */
    public String getElementName()
    {
        return m_elementName;
    }

    /** Writable link attributes. */
    public IAttributeSet getAttributes()
    {
        return m_attributes;
    }

    AttributeSet getAttributeSet()
    {
        return m_attributes;
    }
}
