package com.bradetec.mx.config;

/**
 * The interface represent a configuration delta of a map. It helps to get the list of modified/new/deleted
 * attributes, and for each special attribute name, the new value.
 */

public interface IDeltaMap
{
    /**
     * Gets the names of the modified attributes of this element from the configuration delta.
     */
    public String[] getModifiedAttributesNames();

    /**
     * Gets the names of the new attributes of this element from the configuration delta.
     */
    public String[] getNewAttributesNames();

    /**
     * Gets the names of the deleted attributes of this element from the configuration delta.
     */
    public String[] getDeletedAttributesNames();

    /**
     * Gets the value of the new modified and the new attribute by name from the configuration delta.
     */
    public Object getNewValue(String name);
}
