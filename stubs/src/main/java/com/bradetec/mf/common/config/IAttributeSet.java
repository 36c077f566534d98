// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * Named attributes. Values are String, Boolean, Integer, Long, BigDecimal, Date, byte[], Reference,
 * IAttributeSet or IAttributeList. Sets of a stored (not writable) element are read-only.
 */
public interface IAttributeSet extends Serializable
{
    /** A new map of name to value (inherited template values included). */
    HashMap getAttributes();

    Object getAttribute(String name);

    IAttributeMetaData getAttributeMetaData(String name);

    IAttributeSet createAttributeSet(String name) throws ReadOnlyException;

    IAttributeList createAttributeList(String name) throws ReadOnlyException;

    void setStringAttribute(String name, String value) throws ReadOnlyException;

    void setIntegerAttribute(String name, Integer value) throws ReadOnlyException;

    void setLongAttribute(String name, Long value) throws ReadOnlyException;

    void setDecimalAttribute(String name, BigDecimal value) throws ReadOnlyException;

    void setDateAttribute(String name, Date value) throws ReadOnlyException;

    void setBooleanAttribute(String name, Boolean value) throws ReadOnlyException;

    void setReferenceAttribute(String name, Reference value) throws ReadOnlyException;

    void setBytesAttribute(String name, byte[] value) throws ReadOnlyException;

    /** Sets a string value (used on link attributes). */
    void setAttribute(String name, String value) throws ReadOnlyException;

    void deleteAttribute(String name) throws ReadOnlyException;
}
