package com.bradetec.mx.config;

/**
 * Encapsulates a configuration change event.
 * 
 * Clients are notified when an IConfigElement resource
 * is added, removed, or modified.
 */
public interface IConfigurationChange 
{
    /** Indicates that an IConfigElement was added to the resource. */
    public static final short ITEM_ADDED = 0;    
    /** Indicates that an IConfigElement was updated in the resource. */
    public static final short ITEM_UPDATED = 1;
    /** Indicates that an IConfigElement was removed from the resource. */
    public static final short ITEM_DELETED = 2;
    
    /**
     * Gets the type of change that this instance is notifying clients of.
     * @return short containing one of the 3 type codes ITEM_ADDED, ITEM_UPDATED, ITEM_DELETED
     */
    public short getChangeType();
}
