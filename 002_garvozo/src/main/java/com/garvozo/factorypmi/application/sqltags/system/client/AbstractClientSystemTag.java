/*
 * Read-only client tags whose values change only from inside this class family. Every public
 * mutator for value, attribute, access rights, enabled state, name, diff and clone throws
 * UnsupportedOperationException. Subclasses publish new values through _setValue and attributes
 * through _setAttribute. _setValue lifts access to read-write only around the inherited value
 * setter and restores read-only afterwards, so the tag reads as read-only between updates.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.factorypmi.application.sqltags.AbstractClientTag;
import com.garvozo.factorypmi.application.sqltags.ClientTag;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;

public abstract class AbstractClientSystemTag extends AbstractClientTag {
	/**
	 * Subclasses pass the initial value here; it is stored through _setValue before the access
	 * rights are pinned to read-only.
	 */
	protected AbstractClientSystemTag(String name, DataType dataType, Object value) {
		super(name, null, null);
		this.type = dataType;
		_setValue(value);
		this.accessRights = AccessRightsType.Read_Only;
	}
	
	public TagType getType() {
		return TagType.FPMIClient; 
	}
	
	public void applyDiff(TagDiff diff) {
		throw new UnsupportedOperationException("Cannot edit this tag. System tags are read only.");
	}
	
	/**
	 * Calls the superclass setter directly, bypassing this class's throwing override; the finally
	 * block puts access back to read-only even if that setter throws.
	 */
	protected void _setValue(Object value) {
		this.accessRights = AccessRightsType.Read_Write;
		try {
			super.setCurrentValue(new BasicQualifiedValue(value));
		}
		finally {
			this.accessRights = AccessRightsType.Read_Only;
		}
	}
	
	/**
	 * ClientSytemTags cannot be written to.
	 */
	@Override
	public void setCurrentValue(QualifiedValue value) {
		throw new UnsupportedOperationException("Cannot write to this tag. System tags are read only.");
	}
	
    /**
     * ClientSytemTags cannot have their attributes written from outside.
     */
    @Override
	public void setAttribute(Property<?> prop, QualifiedValue value) throws ClassCastException {
		throw new UnsupportedOperationException("Cannot write to this tag. System tags are read only.");
	}
	
	
	/**
	 * ClientSytemTags cannot have their accessRights set.
	 */
	@Override
	public void setAccessRights(AccessRightsType accessRights) {
		throw new UnsupportedOperationException("Cannot write to this tag. System tags are read only.");
	}
	
	/**
	 * Interface for ClientSystemTags to set their own attributes, if necessary.
	 */
	public void _setAttribute(TagProp prop, QualifiedValue value) throws ClassCastException {
		super.setAttribute(prop, value);
	}
	
	
	/**
	 * ClientSytemTags cannot be disabled.
	 */
	@Override
	public void setEnabled(boolean en) {
		throw new UnsupportedOperationException("Cannot write to this tag. System tags are read only.");
	}
	
	/**
	 * Can't rename these kinds of tags.
	 */
	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("Cannot rename client system tags.");
	}	
    
	/**
	 * Cloning a SystemTag is not supported.
	 */
	@Override
	public ClientTag clone() {
		throw new UnsupportedOperationException("System tags cannot be cloned.");
	}
}
