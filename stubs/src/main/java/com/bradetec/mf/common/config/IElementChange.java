// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

import java.io.Serializable;

public interface IElementChange extends Serializable
{
    int ELEMENT_ADDED = 0;
    int ELEMENT_UPDATED = 1;
    int ELEMENT_DELETED = 2;

    /** Added: the element; updated: its IDeltaElement; deleted: the element as it was. */
    IBasicElement getElement();

    int getChangeType();
}
