// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ReadOnlyException;

/**
 * A directory element: an identity and an attribute set. An element loaded from (or stored to) the
 * directory service is read-only; its writable clone takes edits, which MergeUtil merges back.
 */
public interface IDirElement extends IBasicElement
{
    IAttributeSet getAttributes();

    /** A writable IDirElement with the same identity and values. */
    Object createWritableClone();

    /** The name of the template this element is subclassed from, or null. */
    String getSuperElementName();

    /** True for a template (made with ElementFactory.createElement(..., true)), from which elements are subclassed. */
    boolean isTemplate();

    /** For a template: the names of the elements subclassed from it (never null). */
    String[] getSubclassedList();

    boolean isDirty();

    void setName(String name) throws ReadOnlyException;

    /**
     * Ends an update: the element itself when it has never been stored, else an IDeltaElement of the
     * changes since it was loaded. The element is clean afterwards.
     */
    IBasicElement doneUpdate() throws ConfigException;

    /**
     * Like doneUpdate, for a template that is about to be subclassed (also one loaded from the
     * directory service); afterwards the element counts as stored with the next version.
     */
    IBasicElement doneUpdateForSubclassing() throws ReadOnlyException;

    /** This element as stored with the version the token carries, clean. */
    IDirElement getNextVersion(INextVersionToken token);
}
