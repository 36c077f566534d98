// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

import java.io.Serializable;

public interface IAttributeMetaData extends Serializable
{
    /** True when the value is inherited from the template of a subclassed element and not overridden. */
    boolean isFromTemplate();
}
