package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.ignition.common.TypeUtilities;

/**
 * A proxy class that holds one or two DynamicPropertyDescriptors, depending on if the binding
 * underlying it was changed. In general, if your binding had a descriptor A, and you changed it
 * into B, then the proxy holding the binding will have original=A, modified=B. If, however, the
 * binding was created new, then you'll see original=null, modified=A. 
 *
 */
class DPDProxy {
	DPDCreator creator;
	DynamicPropertyDescriptor original;
	DynamicPropertyDescriptor modified;
	
	
	/**
	 * Construct a new proxy from an existing descriptor.
	 */
	public DPDProxy(DPDCreator creator,DynamicPropertyDescriptor original) {
		this.creator = creator;
		this.original = original;
	}

	/**
	 * Construct a new binding that has no original descriptor.
	 */
	public DPDProxy(DPDCreator creator, String name, String desc, Class<?> type, Object value, boolean dropTarget) {
		this.creator = creator;
		this.original = null;
		this.modified = creator.create(name,desc,type,value,dropTarget);
	}
	
	/**
	 * Copy constructor. A new proxy is created with the same creator, original and
	 * modified descriptors as the given one.
	 */
	public DPDProxy(DPDProxy copy) {
		this.creator = copy.creator;
		this.original = copy.original;
		this.modified = copy.modified;
	}
	
	/**
	 * "New" means that this binding has no original state.
	 */
	public boolean isNew() { return original == null; }
	
	/**
	 * Has anything been written to this binding?
	 */
	public boolean isModified() { return modified != null; }
	
	/**
	 * "Renamed" means that the name of an existing, modified binding differs from its original name.
	 */
	public boolean isRenamed() {
		// New bindings never count as renamed, as they have no original name.
		return isModified() && !isNew() && !original.getName().equals(modified.getName());
	}
	
	/**
	 * Reads use the modified descriptor when one exists, otherwise the original.
	 */
	public String getName() { return read().getName(); }
	public String getShortDescription() { return read().getShortDescription(); }
	public Class<?> getPropertyType() { return read().getPropertyType(); }
	public Object getValue() { return read().getValue(); }
	public void setName(String name) { write().setName(name); }
	public void setShortDescription(String desc) { write().setShortDescription(desc); }
	
	
	public void setPropertyType(UDTProperty prop) {
		DynamicPropertyDescriptor d = write();
		// A UDT property stores the UDTProperty itself as the value.
		d.setPropertyType(UDTProperty.class);
		d.setValue(prop);
	}
	
	public void setPropertyType(Class<?> type) {
		DynamicPropertyDescriptor d = write();
		Object val = d.getValue();
		// A new binding switched to String starts empty rather than with a coerced value.
		if(type == String.class && isNew()) {
			val = "";
		} else {
			try {
				// Only tests whether the value fits the new type; the coerced result is not kept.
				TypeUtilities.coerce(val, type);
			} catch (ClassCastException cce) {
				// the current value doesn't fit the new type, so use its initial value
				val = TypeUtilities.getInitValueForClass(type);
			}
		}
		d.setPropertyType(type);
		d.setValue(val);
	}
	
	public boolean isDropTarget() { return read().isDropTarget(); }
	public void setDropTarget(boolean value) { write().setDropTarget(value); }

	/**
	 * Set the "original" state of this binding descriptor.
	 */
	public void setOriginal(DynamicPropertyDescriptor original) {
		this.original = original;
	}
	
	/**
	 * Returns the modified descriptor, creating it as a copy of the original on first use.
	 */
	public DynamicPropertyDescriptor write() {
		if(modified == null) {
			modified = creator.create(original.getName(),original.getShortDescription(),original.getPropertyType(),original.getValue(),original.isDropTarget());
		}
		return modified;
	}
	
	public DynamicPropertyDescriptor read() {
		return modified != null ? modified : original;
	}
}
