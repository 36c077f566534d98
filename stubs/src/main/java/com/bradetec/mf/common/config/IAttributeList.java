// Stand-in for the directory-service framework (not the real product): a small working replacement.
package com.bradetec.mf.common.config;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/** An ordered list of values of the kinds IAttributeSet holds. */
public interface IAttributeList extends Serializable
{
    int getCount();

    Object getItem(int index);

    IAttributeMetaData getItemMetaData(int index);

    IAttributeSet addNewAttributeSetItem() throws ReadOnlyException;

    IAttributeList addNewAttributeListItem() throws ReadOnlyException;

    void addStringItem(String value) throws ReadOnlyException;

    void addBooleanItem(Boolean value) throws ReadOnlyException;

    void addDateItem(Date value) throws ReadOnlyException;

    void addIntegerItem(Integer value) throws ReadOnlyException;

    void addLongItem(Long value) throws ReadOnlyException;

    void addDecimalItem(BigDecimal value) throws ReadOnlyException;

    void addReferenceItem(Reference value) throws ReadOnlyException;

    void addBytesItem(byte[] value) throws ReadOnlyException;

    IAttributeSet insertAttributeSetItem(int index) throws ReadOnlyException;

    IAttributeList insertAttributeListItem(int index) throws ReadOnlyException;

    void insertStringItem(int index, String value) throws ReadOnlyException;

    void insertBooleanItem(int index, Boolean value) throws ReadOnlyException;

    void insertDateItem(int index, Date value) throws ReadOnlyException;

    void insertIntegerItem(int index, Integer value) throws ReadOnlyException;

    void insertLongItem(int index, Long value) throws ReadOnlyException;

    void insertDecimalItem(int index, BigDecimal value) throws ReadOnlyException;

    void insertReferenceItem(int index, Reference value) throws ReadOnlyException;

    void insertBytesItem(int index, byte[] value) throws ReadOnlyException;

    IAttributeSet setNewAttributeSetItem(int index) throws ReadOnlyException;

    IAttributeList setNewAttributeListItem(int index) throws ReadOnlyException;

    void setNewStringItem(int index, String value) throws ReadOnlyException;

    void setNewBooleanItem(int index, Boolean value) throws ReadOnlyException;

    void setNewDateItem(int index, Date value) throws ReadOnlyException;

    void setNewIntegerItem(int index, Integer value) throws ReadOnlyException;

    void setNewLongItem(int index, Long value) throws ReadOnlyException;

    void setNewDecimalItem(int index, BigDecimal value) throws ReadOnlyException;

    void setNewReferenceItem(int index, Reference value) throws ReadOnlyException;

    void setNewBytesItem(int index, byte[] value) throws ReadOnlyException;

    void deleteAttributeItem(int index) throws ReadOnlyException;
}
