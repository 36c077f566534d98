/*
 * Wraps a directory delta element and converts its attributes on each call: a full set becomes an
 * AttributeMapImpl, a delta set becomes a DeltaMap, and anything else gives null.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mx.config.IDeltaConfigElement;

public class DeltaConfigElement 
implements IDeltaConfigElement
{
IDeltaElement m_delta = null;

public DeltaConfigElement(IDeltaElement delta)
{
 m_delta = delta;
}

public Object getDeltaAttributes()
{
    Object ret = null;
    Object attrs = m_delta.getDeltaAttributes();
    if (attrs instanceof IAttributeSet)
    	ret = new AttributeMapImpl((IAttributeSet)attrs, null);
    else if (attrs instanceof IDeltaAttributeSet)
    	ret = new DeltaMap((IDeltaAttributeSet)attrs);
    return ret;
}
}
