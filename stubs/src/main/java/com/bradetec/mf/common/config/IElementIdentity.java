// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

import java.io.Serializable;

public interface IElementIdentity extends Serializable
{
    String getName();

    String getType();

    String getReleaseVersion();

    /** Goes up by one each time the directory service stores a change of the element. */
    long getVersion();
}
