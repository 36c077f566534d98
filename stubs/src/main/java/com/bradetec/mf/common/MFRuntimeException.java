// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common;

public class MFRuntimeException extends RuntimeException
{
    public MFRuntimeException(String message)
    {
        super(message);
    }
}
