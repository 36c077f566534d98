// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

import java.io.Serializable;
import java.util.HashMap;

public interface IDeltaAttributeList extends Serializable
{
    /** Integer item number to new value (a plain value, a complete set or list, or a delta of a set or list). */
    HashMap getModifiedItems();

    int[] getDeletedItemNumbers();

    Object[] getNewItems();
}
