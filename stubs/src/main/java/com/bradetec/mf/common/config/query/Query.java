// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config.query;

import java.io.Serializable;

/** A query of the directory service; only its from-clause (a FromDirectory) is evaluated. */
public class Query implements Serializable
{
    private FromDirectory m_from;

    public Query()
    {
    }

    public void setFrom(FromDirectory from)
    {
        m_from = from;
    }

    public FromDirectory getFrom()
    {
        return m_from;
    }
}
