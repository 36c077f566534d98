// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

import java.io.Serializable;

/** An element, or the delta of an element, as the directory service stores and notifies it. */
public interface IBasicElement extends Serializable
{
    IElementIdentity getIdentity();
}
