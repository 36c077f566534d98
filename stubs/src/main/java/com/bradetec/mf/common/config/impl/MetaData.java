// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeMetaData;

/** Where a value comes from: the element itself or its template. */
public class MetaData implements IAttributeMetaData
{
    public static final MetaData OWN = new MetaData(false);

    public static final MetaData FROM_TEMPLATE = new MetaData(true);

    private final boolean m_fromTemplate;

    private MetaData(boolean fromTemplate)
    {
        m_fromTemplate = fromTemplate;
    }

    public boolean isFromTemplate()
    {
        return m_fromTemplate;
    }

    private Object readResolve()
    {
        return m_fromTemplate ? FROM_TEMPLATE : OWN;
    }
}
