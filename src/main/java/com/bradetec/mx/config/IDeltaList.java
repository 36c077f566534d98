package com.bradetec.mx.config;

import java.util.HashMap;
import java.util.Set;

/**
 * Represents a configuration delta of a list.
 */
public interface IDeltaList
{
    /**
     * Gets the modified items of this delta list. The method returns a Hash Map with the changed items value
     * and number list.
     * 
     * @return Hash Map of new values (key: number in list, value: new object)
     */
    public HashMap getModifiedItems();

    /**
     * Gets the deleted items of this delta list. The method returns a int array of the deleted items
     * number list.
     * 
     * @return list of deleted Items number list.
     */
    public int[] getDeletedItemNumbers();

    /**
     * Gets the new items added into this delta list. The method return a Set of new items (Values).
     * 
     * @return new items set.
     */
    public Set getNewItems();

}
