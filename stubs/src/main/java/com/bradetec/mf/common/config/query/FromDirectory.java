// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config.query;

import java.io.Serializable;

/** The from-clause of a query: the elements of one directory. */
public class FromDirectory implements Serializable
{
    private String m_directory;

    public FromDirectory(String directory)
    {
        m_directory = directory;
    }

    public String getDirectory()
    {
        return m_directory;
    }
}
