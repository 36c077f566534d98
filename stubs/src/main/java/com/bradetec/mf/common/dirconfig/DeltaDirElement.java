// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.DeltaAttributeSet;

/** The changes made to a stored element; its identity carries the version they were made against. */
public class DeltaDirElement implements IDeltaElement
{
    private final IElementIdentity m_identity;
    private final DeltaAttributeSet m_delta;

    public DeltaDirElement(IElementIdentity identity, DeltaAttributeSet delta)
    {
        m_identity = identity;
        m_delta = delta;
    }

    public IElementIdentity getIdentity()
    {
        return m_identity;
    }

    public Object getDeltaAttributes()
    {
        return m_delta;
    }

    public DeltaAttributeSet getDeltaAttributeSet()
    {
        return m_delta;
    }

    public String toString()
    {
        return "delta of " + m_identity + ": " + m_delta;
    }
}
