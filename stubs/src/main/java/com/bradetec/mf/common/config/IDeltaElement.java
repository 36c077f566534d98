// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

/** The changes made to an element; its identity version is the version the changes were made against. */
public interface IDeltaElement extends IBasicElement
{
    /** An IDeltaAttributeSet, or the complete IAttributeSet when the element was replaced whole. */
    Object getDeltaAttributes();
}
