// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;

/**
 * A directory service: directories and elements by slash path ("/a/b/element"), a view, change
 * notification. Every failure (no such directory or element, an element that exists already...) is
 * a ConfigException with a message that says what went wrong.
 */
public interface IDirectoryService
{
    void createDirectory(String dirName) throws ConfigException;

    /** Deletes an empty directory. */
    void deleteDirectory(String dirName) throws ConfigException;

    /** The full paths of the sub-directories of a directory. */
    String[] listDirectories(String dirName) throws ConfigException;

    /** The full names of the elements of a directory. */
    String[] listElements(String dirName) throws ConfigException;

    /** A copy of the stored element (read-only), or null when there is none. */
    IDirElement getElement(String name) throws ConfigException;

    /** The elements the query selects (its FromDirectory: the elements of that directory). */
    IDirElement[] getElements(Query query) throws ConfigException;

    /** Stores one new element or one element delta, with an optional view delta. */
    INextVersionToken setElement(IBasicElement element, IDeltaView view) throws ConfigException;

    /**
     * In one step: deletes the elements named in deleteNames (those that exist), then stores each
     * new element (refused when one of that name exists) or applies each element delta, then applies
     * the view delta when not null. Each change is notified to the handlers.
     */
    INextVersionToken setElements(IBasicElement[] elements, String[] deleteNames, IDeltaView view)
        throws ConfigException;

    void deleteElement(String name, IDeltaView view) throws ConfigException;

    void deleteElements(String[] names) throws ConfigException;

    /**
     * Stores the template (a new element or a delta, from doneUpdateForSubclassing) and a new element
     * subclassed from it under newName; returns the new element.
     */
    IDirElement subclassElement(IBasicElement template, String newName) throws ConfigException;

    /** Makes a subclassed element standalone, with the inherited values as its own; returns it. */
    IDirElement unsubclassElement(String name) throws ConfigException;

    /** The directory, its sub-directories and elements, in the XML form ElementFactory reads. */
    String exportDirectoryToXML(String dirName) throws ConfigException;

    String exportElementToXML(String name) throws ConfigException;

    /** Adds (or replaces) the directories and elements of an export. */
    void importFromXML(String xml) throws ConfigException;

    /** A copy of the view kept at /_MFSchema/view. */
    IView getView() throws ConfigException;

    /** The handler hears changes of elements whose names start with filter (null: all). */
    void subscribe(String filter, IElementChangeHandler handler) throws ConfigException;

    void unsubscribe(String filter, IElementChangeHandler handler) throws ConfigException;

    void close() throws ConfigException;
}
