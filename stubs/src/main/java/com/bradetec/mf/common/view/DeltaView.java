// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.impl.AttributeSet;

/** The whole new state of a view (see View for its form). */
public class DeltaView implements IDeltaView
{
    private final AttributeSet m_state;

    public DeltaView(AttributeSet state)
    {
        m_state = state;
    }

    public AttributeSet getState()
    {
        return m_state;
    }
}
