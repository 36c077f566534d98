// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.view;

public interface IFolder extends IViewElement
{
    /** Removes the link or folder of that name; throws ViewException when there is none. */
    void unlink(String name) throws ViewException;

    /** The folder or link of that name; throws ViewException when there is none. */
    IViewElement getViewElement(String name) throws ViewException;

    IFolder createFolder(String name) throws ViewException;

    ILink link(String linkName, String elementName) throws ViewException;
}
