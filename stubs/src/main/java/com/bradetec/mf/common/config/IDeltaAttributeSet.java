// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

import java.io.Serializable;

public interface IDeltaAttributeSet extends Serializable
{
    String[] getModifiedAttributesNames();

    String[] getNewAttributesNames();

    String[] getDeletedAttributesNames();

    /** The new value of a new or modified attribute: a plain value, a complete set or list, or the delta of a modified set or list. */
    Object getNewValue(String attributeName) throws ConfigException;
}
