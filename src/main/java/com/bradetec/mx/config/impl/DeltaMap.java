/*
 * Wraps a directory attribute-set delta; the name arrays are passed through as they are, and
 * getNewValue converts nested sets, lists and deltas into framework wrappers.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mx.config.IDeltaMap;

public class DeltaMap
implements IDeltaMap 
{

IDeltaAttributeSet m_delta = null;

public DeltaMap(IDeltaAttributeSet delta)
{
 m_delta = delta;
}

public String[] getModifiedAttributesNames()
{
    return m_delta.getModifiedAttributesNames();
}
 
public String[] getNewAttributesNames()
{
    return m_delta.getNewAttributesNames();
}
public String[] getDeletedAttributesNames()
{
    return m_delta.getDeletedAttributesNames();
}

public Object getNewValue(String attributeName) 
{
    Object ret   = null;
    Object value = null;
    
    // Any exception from the delta gives null, so a null result may mean a failure or a null
    // value.
    try      {value = m_delta.getNewValue(attributeName);}
    catch (Exception ce) {return null;}
    
    // Full sets and lists are checked before deltas; other values are returned unchanged.
    if( value instanceof IAttributeSet)
    	ret = new AttributeMapImpl((IAttributeSet)value, null);
    else if( value instanceof IAttributeList)
    	ret = new AttributeListImpl((IAttributeList)value,null);
    else if( value instanceof IDeltaAttributeSet)
    	ret = new DeltaMap((IDeltaAttributeSet)value);
    else if( value instanceof IDeltaAttributeList )
    	ret = new DeltaList((IDeltaAttributeList)value);
    else 
    	ret = value;
    	    return ret;
}
}
