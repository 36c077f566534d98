package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.INameSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Loosely based upon java.util.HashSet.
 * Use only where order within a set is NOT needed.
 */
public class NameSetImpl extends HashSet implements INameSet {

    public Object clone() {
        return super.clone();
    }
    
    /**
     * Non-String names make validateAttributeName throw ClassCastException, which this catch does
     * not wrap and which reaches the caller unchanged.
     */
    public boolean add(Object o) throws ConfigServiceRuntimeException {
        try {
            return super.add(Util.validateAttributeName(o));
        }
        catch (ConfigServiceException exp) {
            throw new ConfigServiceRuntimeException(exp);
        }
    }

    /**
     * Returns true if the set changed. If a name is rejected, the names before it stay in the set.
     */
    public boolean addAll(Collection c) throws ConfigServiceRuntimeException {
        try {
            boolean changed = false;
            for (Iterator i = c.iterator(); i.hasNext(); ) {
                changed |= super.add(Util.validateAttributeName(i.next()));
            }
            return changed;
        }
        catch (ConfigServiceException exp) {
            throw new ConfigServiceRuntimeException(exp);
        }
    }
    
}
