// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

public interface IElementChangeHandler
{
    void handleElementChange(IElementChange elementChange);
}
