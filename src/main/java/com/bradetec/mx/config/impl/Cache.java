/*
 * Keeps a HashMap from CacheKey to CacheRef, and registers every stored CacheRef with m_refQueue.
 * lookup, add and remove each drain the queue first, so entries whose objects were collected are
 * removed before the map is read or changed. size does not drain, so its count can include such
 * entries.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigServiceException;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Registry of objects by (name, version) held through weak references. Entries whose objects were
 * collected are dropped lazily by scavange.
 */
public class Cache 
{
    private HashMap m_map = new HashMap();

	private ReferenceQueue m_refQueue = new ReferenceQueue();

    /**
     * Returns null both when no entry exists and when the entry's object has already been
     * collected.
     */
    public Object lookup (String name, String version)
    {
		scavange();
		
        CacheKey key = new CacheKey(name, version);
		
		Object ref = m_map.get(key);

		if (ref != null)
		{
			return ((CacheRef)ref).get();
		}

		return (null);
    }
	
	public void add (String name, String version, Object handle)
		throws ConfigServiceException
	{
		scavange();
		
        CacheKey key = new CacheKey(name, version);
		
        // put replaces any existing entry, so the old entry is put back before throwing. A
        // duplicate add therefore leaves the first registration in place.
        Object ref = m_map.put(key, new CacheRef(key, handle, m_refQueue));
		
		if (ref != null)
		{
			// restore the entry that was already there
			m_map.put(key, ref);
			
			throw new ConfigServiceException("Named instance of config objects already exists");
		}
	}
    public void remove (String name, String version)
    {
 		scavange();
	
        CacheKey key = new CacheKey(name, version);
		
		m_map.remove(key);
	}
    public int	size ()
    {
		return (m_map.size());
	}

// private 
	private void scavange ()
	{
		Reference r = null;
			
		while ((r = m_refQueue.poll()) != null)
		{
			// The two-argument remove drops the entry only if it still maps to this exact
			// reference, so a newer entry added under the same key survives.
			m_map.remove(((CacheRef)r).getKey(), r);
		}
	}
	
	static class CacheKey 
	{
		String m_name=null;
		String m_version=null;

		public CacheKey (String name, String version)
		{
			// A null name or version is stored as an empty string, so (null, v) and ("", v) name
			// the same entry.
			m_name = (name == null) ? "" : name;
			m_version = (version == null) ? "" : version;
		}
		public String getName()
		{
			return (m_name);
		}
		public String getVersion()
		{
			return (m_version);
		}
		public boolean equals (Object o)
	    {
	        if (o instanceof CacheKey)
	        {
	            CacheKey ck = (CacheKey)o;
	
	            return m_name.equals(ck.m_name) &&
					m_version.equals(ck.m_version);
	        }
	
	        return false;
	    }
	    public int hashCode ()
	    {
	        // Hashes on the name alone, which stays consistent with equals; keys that differ only
	        // in version share a bucket.
	        return m_name.hashCode();
	    }    
	}
	
	/**
	 * Carries its key so that scavange can find and remove the map entry once the reference is
	 * enqueued.
	 */
	static class CacheRef extends WeakReference 
	{
		CacheKey m_key=null;

		public CacheRef (CacheKey key, Object handle)
		{
			super (handle);
			m_key = key;
		}
		public CacheRef (CacheKey key, Object handle, ReferenceQueue refQueue)
		{
			super (handle, refQueue);
			m_key = key;
		}
		public CacheKey getKey()
		{
			return (m_key);
		}
	}
}
