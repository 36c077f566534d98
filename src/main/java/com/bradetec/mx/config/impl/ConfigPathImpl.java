package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.IConfigPath;

import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A concrete implementation of {@link IConfigPath}.
 * It has a list of {@link String} objects where each {@link String} represents a portion of an {@link IConfigPath}.
 */

public class ConfigPathImpl extends Vector implements IConfigPath
{
    /**
     * The default separator character.
     */
    public static final char DEFAULT_SEPARATOR = '.';
    
    
    /**
     * This is the placeholder component that substitute() replaces. It contains no '.', so split
     * keeps it as one component.
     */
    private static final String SUBSTITUTE = "%SUB%";
    
    private static final String ILL_ARG = 
        "Component of an IConfigPath must be a String.";
   
    protected String[] m_path;
        
    protected char m_separator;
    
    private String m_buffer;

    /**
     * Constructs a new instance with an empty path.
     */
    public ConfigPathImpl() {
        super();
    }

    /**
     * Constructs a new instance, copying the specified IConfigPath. 
     * @param config The specified source IConfigPath.
     */
    public ConfigPathImpl(IConfigPath config) {
        super((Collection)config);
    }

    /**
     * Constructs a new instance for the specified String[] array.
     * @param elements The specified String[] array.
     */
    public ConfigPathImpl(String[] elements) {
        // A null array throws NullPointerException.
        for (int i = 0; i < elements.length; i++) {
            super.add(elements[i]);
        }
    }
    
    /**
     * Constructs a new instance for the specified String.
     * @param path The specified String.
     */
    public ConfigPathImpl(String path) {
        // A null path is treated as "", which gives an empty path.
        this(split(path == null ? "" : path));
    }
        
    /**
     * Constructs a new instance for the specified Collection.
     */
    protected ConfigPathImpl(Collection c) {
        super(c);
    }
    
    
    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // Vector.clone copies the element array. The components are immutable Strings, so the copy
        // is independent of this path.
        return super.clone();
    }
    
    /**
     * Appends the specified String[] array to the ConfigPathImpl.
     * @param newElements The specified String[] array.
     */
    public IConfigPath append(String[] newElements) { 
        for (int i = 0; i < newElements.length; i++) {
            super.add(newElements[i]);
        }
        return this;
    }
    
    /**
     * Appends the specified String to the ConfigPathImpl.
     * @param path The specified String
     */
    public IConfigPath append(String path) { 
        return append(split(path));
    }

    /**
     * Appends the specified IConfigPath to the ConfigPathImpl.
     * @param config The specified IConfigPath.
     */
    public IConfigPath append(IConfigPath config) {
        addAll((Collection)config);
        return this;
    }
    
    /**
     * Appends a place holder object to the ConfigPathImpl.
     */
    public IConfigPath appendPlaceholder() {
        return append(SUBSTITUTE);
    }
    
    /**
     * Inserts the specified String into the ConfigPathImpl at the specified index.
     * @param index The specified index.
     * @param child The specified String.
     */
    public IConfigPath insert(int index, String child) {
        return insert(index, split(child));
    }
    
    /**
     * Inserts the specified String[] object into the ConfigPathImpl at the specified index.
     * @param index The specified index.
     * @param children The specified String[] object.
     */
    public IConfigPath insert(int index, String[] children) {
        // index is incremented after each insert so the children keep their order. For example,
        // inserting ["x","y"] at 1 into [a,b] gives [a,x,y,b].
        for (int i=0; i < children.length; i++) {
            super.add(index++, children[i]);
        }
        return this;
    }

    /**
     * Inserts the specified IConfigPath into the ConfigPathImpl at the specified index.
     * @param index The specified index.
     * @param children The specified IConfigPath.
     */
    public IConfigPath insert(int index, IConfigPath children) {
        addAll(index, (Collection)children);
        return this;
    }

    /**
     * Returns the first element of the ConfigPathImpl.
     * @return The first element.
     */
    public String getFirstComponent() {
        // firstElement throws NoSuchElementException on an empty path, and lastElement does the
        // same.
        return (String)(firstElement());
    }
    
    /**
     * Returns the element at the specified index.
     * @param idx The specified index.
     * @return The element.
     */
    public String getComponent(int idx) {
        return (String)(this.get(idx));
    }

    /**
     * Sets the element at the specified index.
     * @param idx The specified index.
     * @param value The element.
     */
    public void setComponent(int idx, String value) {
        setElementAt(value, idx);
    }

    /**
     * Inserts the specified element at the specified index in the path.
     * @param idx The specified index.
     * @param value The element.
     */
    public void insertComponent(int idx, String value) {
        super.insertElementAt(value, idx);
    }
    
    /**
     * Removes the element at the specified index from the path.
     * @param idx The specified index.
     */
    public void removeComponent(int idx) {
        super.removeElementAt(idx);
    }
    
    /**
     * Returns the last element of the ConfigPathImpl.
     * @return The last element.
     */
    public String getLastComponent() {
        return (String)(lastElement());
    }
    
    /**
     * Substitutes the specified String for substitutable components in the ConfigPathImpl.
     * @param subPath The specified String.
     * @return The substituted ConfigPathImpl
     */
    public IConfigPath substitute(String subPath) {
        return substitute(split(subPath));
    }
       
    /**
     * Substitutes the specified String[] array for substitutable components in the ConfigPathImpl.
     * @param subs The specified String[] array.
     * @return The substituted ConfigPathImpl
     */
    public IConfigPath substitute(String[] subs) {
        ConfigPathImpl rval = null;
        try {
            // The work is done on a clone, so this path keeps its placeholders.
            rval = (ConfigPathImpl)clone();
            // Placeholders are filled from left to right. Placeholders beyond the supplied values
            // stay, and extra values are ignored. For example, "a.%SUB%.b.%SUB%" with ["x"] gives
            // "a.x.b.%SUB%".
            for (int p = 0, s = 0; p < rval.size() && s < subs.length; ++p) {
                if (rval.getComponent(p).equals(SUBSTITUTE))
                    rval.setComponent(p, subs[s++]);
            }
        } catch (Exception e) {e.printStackTrace();}
        return rval;
    }
    
    
    /**
     * Returns a new ConfigPathImpl based on rest of subpath for this path after the specified index.
     * @param startIdx The specified index.
     * @return The sub path.
     */
    public IConfigPath subPath(int startIdx) {
        // subList is a view of this path. Copying it into a new instance detaches the result from
        // later changes to this path.
        return new ConfigPathImpl(subList(startIdx, this.size()));
    }

    /**
     * Returns a new ConfigPathImpl based on subpath for this path between the specified indices.
     * @param startIdx The specified starting index.
     * @param endIdx The specified ending index.
     * @return The sub path.
     */
    public IConfigPath subPath(int startIdx, int endIdx) {
        return new ConfigPathImpl(subList(startIdx, endIdx));
    }
   
    /**
     * Returns an identifying String representation of the ConfigPathImpl.
     * @return The String representation.
     */
    public String toString() {
        // An empty path gives "". split(toString()) returns the same components only when none is
        // empty, contains '.', or has surrounding spaces.
        StringBuffer sBuf = new StringBuffer();
        Iterator iter = iterator();
        if (iter.hasNext()) {
           sBuf.append((String) iter.next());
        }
    
        while (iter.hasNext()) {
            sBuf.append(DEFAULT_SEPARATOR);
            sBuf.append((String) iter.next());
        }
        
        return sBuf.toString();   
    }

    /**
     * Adds the specified object as an element at the specified index, shifting up the remaining elements.
     * @param index The specified index.
     * @param element The element to be added.
     * @exception IllegalArgumentException If the object is not a type of <code>java.lang.String</code>.
     */
    public void add(int index, Object element) {
        super.add(index, validate(element));
    }

    /**
     * Adds the specified object as an element.
     * @param element The element to be added.
     * @return True (as a specification by {@link Collection}).
     * @exception IllegalArgumentException If the object is not a type of <code>java.lang.String</code>.
     */
    public synchronized boolean add(Object element) {
        return super.add(validate(element));
    }
    
    /**
     * Adds the specified objects as elements.
     * @param c The collection of objects to be added.
     * @return True (as a specification by {@link Collection}).
     * @exception IllegalArgumentException If any object is not a type of <code>java.lang.String</code>.
     */
    public synchronized boolean addAll(Collection c) {
        // Each element is validated as it is added, so a non-String throws after the earlier
        // elements are already in the path.
        for (Iterator iter = c.iterator(); iter.hasNext(); ) {
            super.add(validate(iter.next()));
        }
        return true;
    }

    /**
     * Adds the specified objects as elements at the specified index, shifting up the remaining elements
     * @param index The specified index.
     * @param c The collection of objects to be added.
     * @return True (as a specification by {@link Collection}).
     * @exception IllegalArgumentException If any object is not a type of <code>java.lang.String</code>.
     */
    public synchronized boolean addAll(int index, Collection c) {
        for (Iterator iter = c.iterator(); iter.hasNext(); ) {
            super.add(index++, validate(iter.next()));
        }
        return true;
    }

    /**
     * Appends the specified object as an element.
     * @param element The element to be appended.
     * @exception IllegalArgumentException If the element is not a type of <code>java.lang.String</code>.
     */
    public synchronized void addElement(Object element) {
        super.addElement(validate(element));
    }
 
    /**
     * Inserts the specified object as an element at the specified index, shifting up the remaining elements
     * @param element The element to be inserted.
     * @param index The specified index.
     * @exception IllegalArgumentException If the object is not a type of <code>java.lang.String</code>.
     */
    public synchronized void insertElementAt(Object element, int index) {
        super.insertElementAt(validate(element), index);
    }
 
    /**
     * Replaces the element at the specified index.
     * @param index The specified index.
     * @param element The element to be used.
     * @return The element previously contained in this location.
     * @exception IllegalArgumentException If the object is not a type of <code>java.lang.String</code>.
     */
    public synchronized Object set(int index, Object element) {
        return super.set(index, validate(element));
    }
 
    /**
     * Sets the specified object as the element at the specified index.
     * @param element The element to be used.
     * @param index The specified index.
     * @exception IllegalArgumentException If the object is not a type of <code>java.lang.String</code>.
     */
    public synchronized void setElementAt(Object element, int index) {
        super.setElementAt(validate(element), index);
    }
 
    /**
     * Splits the value of a ConfigPathImpl String into components.
     * @param path The specified ConfigPathImpl String
     */
    public static final String[] split(String path) {
        // StringTokenizer skips runs of separators and the ends are trimmed. For example, " a .
        // b..c " gives ["a","b","c"].
        StringTokenizer st = new StringTokenizer(path, (new String(new char[]{DEFAULT_SEPARATOR})));

        String[] ret = new String[st.countTokens()];
        int idx = 0;

        while (st.hasMoreTokens()) {

            ret[idx++] = st.nextToken().trim();

        }
                
        return ret;

    }

    // ensures that the type being used is a String
    private Object validate(Object o) {
        if (o instanceof String) return o;
        throw new IllegalArgumentException(ILL_ARG);
    }

}
