// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElementIdentity;

/** A snapshot of an element's identity. */
public class ElementIdentity implements IElementIdentity
{
    private final String m_name;
    private final String m_type;
    private final String m_releaseVersion;
    private final long m_version;

    public ElementIdentity(String name, String type, String releaseVersion, long version)
    {
        m_name = name;
        m_type = type;
        m_releaseVersion = releaseVersion;
        m_version = version;
    }

    public String getName()
    {
        return m_name;
    }

    public String getType()
    {
        return m_type;
    }

    public String getReleaseVersion()
    {
        return m_releaseVersion;
    }

    public long getVersion()
    {
        return m_version;
    }

    public String toString()
    {
        return m_name + " (" + m_type + " " + m_releaseVersion + ", version " + m_version + ")";
    }
}
