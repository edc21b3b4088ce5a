/*
 * Client tag that stands for one indexed element of an array-valued client tag. create reads the
 * parent's current value, pulls the element out through the index and picks a data type, returning
 * null when the parent is null. Writes go back through the parent: setCurrentValue clones the
 * parent's value and lets the index write the new element into the clone. Only when the index
 * reports good quality does it store the clone on the parent and the new value on this tag.
 */
package com.garvozo.factorypmi.application.sqltags.project;

import com.garvozo.factorypmi.application.sqltags.AbstractClientTag;
import com.garvozo.factorypmi.application.sqltags.ClientTag;
import com.garvozo.ignition.common.ArrayIndex;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.util.CloneUtil;

import javax.annotation.Nullable;

public class ArrayIndexTag extends AbstractClientTag {

    private final ClientTag tag;
    private final SubIndex index;

    private ArrayIndexTag(ClientTag tag, SubIndex index, DataType dataType, QualifiedValue value) {
        super(tag.getName(), dataType, value);
        this.tag = tag;
        this.index = index;
    }

    @Override
    public TagType getType() {
        return TagType.Client;
    }

    @Override
    public void setCurrentValue(QualifiedValue newValue) throws ClassCastException  {
        if( tag == null) {
            super.setCurrentValue(newValue);
        }
        
        if (tag == null) {
            return;
        }

        // Works on a copy so the parent's value stays untouched if the index update fails.
        QualifiedValue object = CloneUtil.cloneQualifiedValue(tag.getCurrentValue());
        QualityCode result = index.updateValue(object, newValue);
        // On a bad quality code nothing changes, neither the parent nor this tag.
        if (result.isGood()) {
            tag.setCurrentValue(object);

            // After updating the original tag, update our own value
            super.setCurrentValue(newValue);
        }
    }

    @Nullable
    public static ArrayIndexTag create(@Nullable ClientTag tag, ArrayIndex index) {
        if (tag == null){
            return null;
        }
        
        // Only array-typed parents are accepted; others fail fast.
        if (!tag.getDataType().isArray()) {
            throw new IllegalArgumentException("Cannot create ArrayIndexTag from non-array ClientTag");
        }

        QualifiedValue tagValue = tag.getCurrentValue();

        QualifiedValue indexValue = tagValue;
        // A null array value skips extraction, and the parent's whole value is used as this tag's
        // value.
        if (tagValue.getValue()!=null){
            indexValue = index.extractValue(tagValue);
        }

        // If we know the type the index returns, use that. Otherwise, use the
        // parent tag's type.
        DataType dataType = tag.getDataType();

        // A null class from the index keeps the parent's array data type.
        Class<?> clazz = index.getClass(tagValue);
        if (clazz != null) {
            dataType = DataType.getTypeForClass(clazz);
        }

        ArrayIndexTag indexedTag = new ArrayIndexTag(tag, index, dataType, indexValue);
        return indexedTag;
    }

}
