// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.IAttributeSet;

/** A named link in a folder to an element of the directory. */
public interface ILink extends IViewElement
{
    IAttributeSet getAttributes();
}
