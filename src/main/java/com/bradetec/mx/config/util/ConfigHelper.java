package com.bradetec.mx.config.util;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;

import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utility class to perform common config tasks
 */
public class ConfigHelper
{
    /**
     * Utility method that will create and return a child in
     * the IAttributeMap for this IConfigPath. It will also set the child in the parent.
     *
     * @param map the full attribute map which contains this child and the this child's parent.
     * @param childPath the IConfigPath of the child of the attributeMap attribute to create.
     *
     * @return in instance of the type of the child whose location is the specified childPath.
     */
    public static Object createChild(IAttributeMap map, IConfigPath childPath) {

        // Only map and list children are created. Any other described type, or a
        // ConfigServiceException, yields null. The parent must already exist in map.
        IAttributeDescription attrDesc = null;

        Object child = null;

        try {
            // The description is looked up from the root map by the full child path, not from the
            // parent.
            attrDesc = map.getAttributeDescription().getAttributeDescription(childPath);

            //get its parents path
            IConfigPath parentPath = ConfigFactory.createConfigPath(childPath);

            //remove child name from end of path to get parents path.
            parentPath.removeComponent(childPath.size() - 1);

            //get the parent
            IAttributeMap parent;

            // An empty parent path means the child sits directly in map.
            if (parentPath.size() == 0) {
                parent = map;
            }
            else {
                parent = (IAttributeMap)map.getAttribute(parentPath);
            }


            if (attrDesc.getType().equals(IAttributeMap.class)) {
                //create the child
                child = parent.createAttributeMap(childPath.getLastComponent());
            }
            else if (attrDesc.getType().equals(IAttributeList.class)) {
                child = parent.createAttributeList(childPath.getLastComponent());
            }

            // set the child in the parent and return the one the parent now holds
            if (child != null) {
                parent.setAttribute(childPath.getLastComponent(), child);
                child = parent.getAttribute(childPath.getLastComponent());
            }

        }
        catch (ConfigServiceException e) {
            e.printStackTrace();
        }

        return child;
    }

    /**
     * This always throws. An existing ConfigServiceException is rethrown as is, so it is never
     * wrapped twice, and msg is dropped in that case.
     */
    public static void throwConfigServiceException(String msg, Exception e) throws ConfigServiceException{

        if (e instanceof ConfigServiceException) {
           throw (ConfigServiceException)e;
        }
        else {
           throw new ConfigServiceException(msg, e);
        }
    }

    /**
     * A mixed-case name only gets its first letter upper-cased, e.g. "fooBar" gives "FooBar". An
     * all-upper name is split on '_' and camel-cased, e.g. "MAX_SIZE" gives "MaxSize". The
     * tokenizer skips runs of '_', so "A__B" gives "AB". An empty string comes back unchanged, and
     * old must not be null.
     */
    public static String generateName(String old) {

        if ( !old.equals(old.toUpperCase())) {
            //not all uppercase: just uppercase the first letter
            StringBuffer name = new StringBuffer(old);
            name.setCharAt(0, Character.toUpperCase(name.charAt(0)));
            return name.toString();
        }
        else {
            //drop all '_' and uppercase the first letter of each lowercased part
            StringBuffer name = new StringBuffer();
            StringTokenizer f = new StringTokenizer(old, "_");
            while(f.hasMoreTokens()) {

               StringBuffer part = new StringBuffer(f.nextToken().toLowerCase());
               part.setCharAt(0, Character.toUpperCase(part.charAt(0)));

               name.append(part);
            }
            return name.toString();
        }
    }

    /**
     * Only map1's keys are checked, so an extra key in map2 does not make the maps unequal. Keys
     * starting with "_MF" are ignored.
     */
    public static boolean isEqual(IAttributeMap map1, IAttributeMap map2) {

        for (String key : (Set<String>) map1.keySet()) {

            if (key.startsWith("_MF")) { continue; }

            Object attr1 = null;
            Object attr2 = null;

            try {
                attr1 = map1.get(key);
            } catch (ConfigServiceRuntimeException e) {
            } // Treat an unreadable attribute as null

            try {
                attr2 = map2.get(key);
            } catch (ConfigServiceRuntimeException e) {
            } // Treat an unreadable attribute as null

            if (!doIsEqual(attr1, attr2)) { return false; }
        }

        return true;
    }

    public static boolean isEqual(IAttributeList list1, IAttributeList list2) {

        // Only list1's length is walked, so extra items at the end of list2 are never compared.
        for (int ii = 0; ii < list1.size(); ii++) {
            Object attr1 = null;
            Object attr2 = null;

            try {
                attr1 = list1.get(ii);
            } catch (ConfigServiceRuntimeException e) {
            } // Treat an unreadable attribute as null

            try {
                attr2 = list2.get(ii);
            } catch (ConfigServiceRuntimeException e) {
            } // Treat an unreadable attribute as null

            if (!doIsEqual(attr1, attr2)) { return false; }
        }

        return true;
    }

    protected static boolean doIsEqual(Object attr1, Object attr2) {

        // Two nulls are equal; exactly one null is not.
        if (attr1 == null && attr2 == null) {
            return true;
        }
        else if (attr1 != null && attr2 != null) {

            // Two config elements, or two prototypes, count as the same kind even if their classes
            // differ. Any other pair needs exactly the same class.
            if (!((attr1 instanceof IConfigElement && attr2 instanceof IConfigElement) ||
                    (attr1 instanceof IConfigPrototype && attr2 instanceof IConfigPrototype) ||
                    attr1.getClass().equals(attr2.getClass()))) {
                return false;
            }

            // Nested maps and lists are compared recursively; everything else uses equals.
            if (attr1 instanceof IAttributeMap) {
                if (!isEqual((IAttributeMap)attr1, (IAttributeMap)attr2)) {
                    return false;
                }
            }
            else if (attr1 instanceof IAttributeList) {
                if (!isEqual((IAttributeList)attr1, (IAttributeList)attr2)) {
                    return false;
                }
            }
            else if (!attr1.equals(attr2)) { return false; }

        }
        else { return false; }

        return true;

    }
}
