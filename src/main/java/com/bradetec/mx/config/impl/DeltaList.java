/*
 * Wraps a directory list delta and reports its modified, deleted and new items, turning nested
 * directory sets and lists into framework map and list wrappers and, for modified items, nested
 * deltas into DeltaMap or DeltaList.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mx.config.IDeltaList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DeltaList
  implements IDeltaList 
{
	IDeltaAttributeList m_delta = null;

	public DeltaList(IDeltaAttributeList delta)
	{
		m_delta = delta;
	}

  /**
   * A new map is built on every call, with the delta's keys and converted values.
   */
  public HashMap getModifiedItems()
	{
    HashMap hm = m_delta.getModifiedItems();
    HashMap result = new HashMap(hm.size());
    Iterator iter = hm.keySet().iterator();

    while( iter.hasNext() )
    {
      Object  key = iter.next();
      Object  value = hm.get(key);

      // Full sets and lists are checked before deltas; values of any other type are passed through
      // unchanged.
      if( value instanceof IAttributeSet)
    	value = new AttributeMapImpl((IAttributeSet)value, null);
      else if( value instanceof IAttributeList)
    	value = new AttributeListImpl((IAttributeList)value,null);
    	else if( value instanceof IDeltaAttributeSet)
    	value = new DeltaMap((IDeltaAttributeSet)value);
      else if( value instanceof IDeltaAttributeList )
    	value = new DeltaList((IDeltaAttributeList)value);

      result.put(key, value);
    }

    return result;
	}
	
	public int[] getDeletedItemNumbers()
	{
        return m_delta.getDeletedItemNumbers();
	}

	/**
	 * New items are collected into a HashSet, so equal items collapse into one and the delta's
	 * order is lost; only full sets and lists are wrapped here.
	 */
	public Set getNewItems()
	{
    Object[] objs = m_delta.getNewItems();
    HashSet result= new HashSet(objs.length);

    for(int i =0; i < objs.length; i++) {
      Object value = null;
      if( objs[i] instanceof IAttributeSet)
    	value = new AttributeMapImpl((IAttributeSet)objs[i], null);
      else if( objs[i] instanceof IAttributeList)
    	value = new AttributeListImpl((IAttributeList)objs[i],null);
    	else
    	value = objs[i];
    	  result.add(value);

    }
		  return result;
	}
 

}
