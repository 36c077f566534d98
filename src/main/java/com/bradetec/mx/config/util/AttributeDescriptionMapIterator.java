package com.bradetec.mx.config.util;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeDescriptionMap;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.INameSet;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Iterates over all attribute descriptions in an attribute description map
 */
public class AttributeDescriptionMapIterator implements Iterator
{

    // The list of paths iterated over
    private ArrayList pathList = new ArrayList();

    // The index into the list of paths of the next path to return
    private int nextIndex = 0;


    /**
     * Create an Iterator over the attribute description map
     *
     * @param iamap The attribute description map to iterate over
     */
    public AttributeDescriptionMapIterator
        ( final IAttributeDescriptionMap iamap )
    {
        // The whole path list is built here, in depth-first order. Each path's child names are
        // inserted right after it, so a parent always comes before its descendants. Changes made
        // to the map afterwards are not seen.
        IConfigPath path;
        IAttributeDescription desc;
        int size;

        // Create the path list for attribute descriptions
        if ( iamap != null )
        {
            // A null map leaves the list empty, so the loop below never dereferences it.
            addNameSet( null, iamap.getAttributeDescriptionNames(), 0 );
        }
        size = 0;
        // The list grows while it is walked, so its size is re-read each pass. Example: top names
        // a, b give [b, a]; visiting b inserts b.x and b.y at index 1, giving [b, b.y, b.x, a].
        while ( size < this.pathList.size() )
        {
            path = ( IConfigPath )this.pathList.get( size++ );

            // Get the description for the path
            desc = iamap.getAttributeDescription( path );
            // A path with no description is kept as a leaf and not expanded.
            if ( desc == null )
            {
                continue;
            }

            // Get the map of descriptions
            IAttributeDescriptionMap map = desc.getAttributeDescriptions();
            if ( map == null )
            {
                continue;
            }

            // Add the names in the map
            addNameSet( path, map.getAttributeDescriptionNames(), size );
        }

    } // end of AttributeDescriptionMapIterator( IAttributeDescriptionMap )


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
        // The name set must not be null here. Every name is inserted at the same index, so names
        // end up in reverse of the set's iteration order.
        Iterator nameIter = nameSet.iterator();

        String key = null;
        IConfigPath path = null;

        while ( nameIter.hasNext() )
        {
            key = ( String )nameIter.next();

            // Ignore the config type name
            if ( key.equals( "mx.config.configTypeName" ) )
            {
                // The type name is neither returned nor descended into.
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
        return this.pathList.get( this.nextIndex++ );
    }


    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
        // Not supported
    }

} // end of class AttributeDescriptionMapIterator
