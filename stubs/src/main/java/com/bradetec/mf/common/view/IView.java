// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ReadOnlyException;
import java.io.Serializable;

/** A tree of folders holding links to elements, stored by the directory service at /_MFSchema/view. */
public interface IView extends Serializable
{
    /** The view paths ("/folder/link") of every link to the element. */
    String[] lookupLink(String elementName);

    IFolder getRootFolder() throws ViewException;

    /** The folder or link at a path such as "/A/B/link"; throws ViewException when there is none. */
    IViewElement getElement(String path) throws ViewException;

    /** The changes made since the view was loaded; the view stays usable. */
    IDeltaView doneUpdate() throws ReadOnlyException;

    /** This view with its changes, as stored with the version the token carries. */
    IView getNextVersion(INextVersionToken token) throws ViewException;
}
