// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

public interface IAttributeChangeHandler
{
    void itemDeleted();

    void itemModified(Object attribute);
}
