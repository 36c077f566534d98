package com.bradetec.mx.config.util;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.INameSet;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Iterates over all attributes in an attribute map
 */
public class AttributeMapIterator implements Iterator
{

    // The list of paths iterated over
    private ArrayList pathList = new ArrayList();

    // The index into the list of paths of the next path to return
    private int nextIndex = 0;


    /**
     * Create an Iterator over the attribute map
     *
     * @param amap The attribute map to iterate over
     */
    public AttributeMapIterator
        ( final IAttributeMap amap )
    {
        // This does the same depth-first expansion as the description iterator, driven by
        // attribute values instead. Maps add their names, and lists add one path per index, each
        // inserted right after the parent path. amap must not be null.
        IConfigPath path;
        int size;

        // Create the path list for attributes
        addNameSet( null, amap.getAttributeNames(), 0 );
        size = 0;
        // Inserted paths are visited in turn and can expand further, so the size is re-read each
        // pass.
        while ( size < this.pathList.size() )
        {
            path = ( IConfigPath )this.pathList.get( size++ );

            // Get the attribute and see if it is a map whose names should be added
            Object attr = amap.getAttribute( path );
            // Attributes that are neither maps nor lists stay as leaves.
            if ( attr instanceof IAttributeMap )
            {
                addNameSet( path, ((IAttributeMap)attr).getAttributeNames(), size );
            }
            else if ( attr instanceof IAttributeList )
            {
                IAttributeList list = ( IAttributeList )attr;
                // Each index is inserted at the same position, so a three-item list at p yields
                // p.2, p.1, p.0 right after p.
                for ( int i = 0 ; i < list.size() ; i++ )
                {
                    IConfigPath itemPath = null;
                    if ( path == null )
                    {
                        itemPath = ConfigFactory.createConfigPath( Integer.toString( i ) );
                    }
                    else
                    {
                        itemPath = ConfigFactory.createConfigPath( path ).append( Integer.toString( i ) );
                    }
                    if ( itemPath != null )
                    {
                        this.pathList.add( size, itemPath );
                    }
                }
            }
        }

    } // end of AttributeMapIterator( IAttributeMap )


    /**
     * Add all the names from a set
     *
     * @param basePath The path of the base map from which the name set creates
     * @param nameSet The set to add to this iterator
     * @param location The index in the path list to start adding names
     */
    private void addNameSet
        ( final IConfigPath basePath, final INameSet nameSet, final int location )
    {
        // If the set is null or empty then do nothing
        if ( nameSet == null || nameSet.isEmpty() )
        {
            return;
        }

        // Names end up in reverse of the set's order because each one is inserted at location.
        Iterator nameIter = nameSet.iterator();

        String key = null;
        IConfigPath path = null;

        while ( nameIter.hasNext() )
        {
            key = ( String )nameIter.next();

            // Ignore the config type name
            if ( key.equals( "mx.config.configTypeName" ) )
            {
                continue;
            }

            // Create the path for this set
            if ( basePath == null )
            {
                path = ConfigFactory.createConfigPath( key );
            }
            else
            {
                path = ConfigFactory.createConfigPath( basePath ).append( key );
            }
            if ( path != null )
            {
                // Add this to the list of paths
                this.pathList.add( location, path );
            }
        }

    } // end of addNameSet( IConfigPath, INameSet, int )


    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
        return ( this.nextIndex < this.pathList.size() );
    }


    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    public Object next()
    {
        // Calling this past the end throws the list's IndexOutOfBoundsException. remove() does
        // nothing, so every path stays in the list.
        return this.pathList.get( this.nextIndex++ );
    }


    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
        // Not supported
    }

} // end of class AttributeMapIterator
