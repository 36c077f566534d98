// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementChange;

public class ElementChange implements IElementChange
{
    private final int m_changeType;
    private final IBasicElement m_element;

    public ElementChange(int changeType, IBasicElement element)
    {
        m_changeType = changeType;
        m_element = element;
    }

    public IBasicElement getElement()
    {
        return m_element;
    }

    public int getChangeType()
    {
        return m_changeType;
    }
}
