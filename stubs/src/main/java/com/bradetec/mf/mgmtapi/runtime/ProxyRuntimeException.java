// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.mgmtapi.runtime;

/** A call made through a proxy failed; the target is the exception the remote side (or the connection) gave. */
public class ProxyRuntimeException extends RuntimeException
{
    private Throwable m_target;

    public ProxyRuntimeException(Throwable target)
    {
        super(target.getMessage(), target);
        m_target = target;
    }

    public Throwable getTargetException()
    {
        return m_target;
    }
}
