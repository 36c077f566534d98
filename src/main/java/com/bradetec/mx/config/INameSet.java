package com.bradetec.mx.config;

import java.util.Set;

/**
 * INameSet is a standard set of Strings for the purpose of
 * naming items in a set.
 */
public interface INameSet extends Set {
}
