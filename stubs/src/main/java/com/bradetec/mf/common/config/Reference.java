// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

import java.io.Serializable;

/** A value naming another element of the directory. */
public class Reference implements Serializable
{
    private String m_elementName;

    public Reference(String elementName)
    {
        m_elementName = elementName;
    }

    public String getElementName()
    {
        return m_elementName;
    }

    public String toString()
    {
        return m_elementName;
    }
}
