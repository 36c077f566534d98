// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.INextVersionToken;
import java.util.HashMap;

/** The versions the directory service gave the elements it stored in one call. */
public class NextVersionToken implements INextVersionToken
{
    private final HashMap m_versions = new HashMap();

    public void put(String elementName, long version)
    {
        m_versions.put(elementName, Long.valueOf(version));
    }

    /** The stored version of the element, or -1 when the call did not store it. */
    public long getVersion(String elementName)
    {
        Long version = (Long)m_versions.get(elementName);
        return version == null ? -1 : version.longValue();
    }
}
