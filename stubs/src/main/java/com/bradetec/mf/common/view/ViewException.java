// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.view;

public class ViewException extends Exception
{
    public ViewException(String message)
    {
        super(message);
    }
}
