/*
 * Walks a binding configuration by reflection when the cursor is built and collects one editable
 * search object for each String, Integer, map value, list element or string-array slot reachable
 * through fields marked Searchable. Nested objects, maps and lists are searched recursively.
 * next() then hands these objects out one at a time. Each search object reads and writes the live
 * object, map, list or array it came from, so an edit changes the configuration directly. setText
 * writes the new value and then asks the designer to reconfigure the binding with the whole
 * config, and it puts the old value back if the designer refuses. Names form a slash-separated
 * path that starts with the localized binding type.
 */
package com.garvozo.factorypmi.designer.search;

import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.Searchable;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchObjectCursor;
import com.garvozo.vision.api.designer.NotBindableException;

import java.awt.Component;
import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * A cursor for searching through the inner fields of a binding configuration
 * that have the {@link Searchable} annotation.  Only searchable sub-objects, or
 * sub-objects that are within a searchable sub-object are searched.
 */
class SearchablePropertyAdapterCursor extends SearchObjectCursor {

	/**
	 * Supplies the window and component paths used for names, and is used to locate the component
	 * and to reconfigure its binding.
	 */
	CachedComponent comp;
	/**
	 * The root object that is walked, passed whole to configureBinding on every edit.
	 */
	BindingConfiguration config;
	String targetProperty;
	/**
	 * Index of the last object returned. It starts at -1 so that the first next() returns element
	 * 0.
	 */
	int pointer = -1;

	/**
	 * Filled only by the constructor; next() only reads it.
	 */
	List<SearchObject> searchObjects = new ArrayList<SearchObject>();
	
	public SearchablePropertyAdapterCursor(CachedComponent comp, BindingConfiguration config, String targetProperty) {
		
		this.comp = comp;
		this.config = config;
		this.targetProperty = targetProperty;
		
		try {
			// Every name path starts as the localized binding type followed by " / ", for example
			// "T / ".
			String namePath = BundleUtil.get().getStringLenient(
					"fpmi.Bindings."+config.getBindingType()) + " / ";
			reflect(config, namePath);
		}
		catch(Exception e) {
			ErrorUtil.showError("Unable to search through binding config on " + 
					comp.getComponentPath() + "." + targetProperty);
		}
	}

	/**
	 * Only fields declared directly on the runtime class are visited, and any field without
	 * Searchable is skipped together with everything nested inside it.
	 */
	@SuppressWarnings("unchecked")
	protected void reflect(Object object, String namePath) throws Exception {

		// Null sub-objects contribute nothing, including unset fields, null map values and null
		// list elements.
		if(object == null) {
			return;
		}
		Class type = object.getClass();
		for(Field field : type.getDeclaredFields()) {
			if(field.getAnnotation(Searchable.class) != null) {
				// Types are compared exactly, so only String and boxed Integer fields become
				// direct field search objects.
				if(field.getType() == String.class) {
					searchObjects.add(new StringFieldSearchObject(namePath, object, field));
				}
				else if(field.getType() == Integer.class) {
					searchObjects.add(new IntegerFieldSearchObject(namePath, object, field));
				}
				else if(Map.class.isAssignableFrom(field.getType())) {
					// A String value becomes an editable entry under its key. Any other value is
					// walked with the path extended, for example key "a" of field "params" gives
					// "... / Params[a] / ".
					Map<Object,Object> map = (Map<Object, Object>) field.get(object);
					if(map != null) {
						for(Object entry : map.entrySet()) {
							Object key = ((Map.Entry<?,?>) entry).getKey();
							Object value = ((Map.Entry<?,?>) entry).getValue();
							if(value instanceof String) {
								searchObjects.add(new MapEntrySearchObject(namePath, field, map, key));
							}
							else {
								reflect(value, String.format("%s%s[%s] / ", 
										namePath, nameOf(field), key));
							}
						}
					}
				}
				else if(List.class.isAssignableFrom(field.getType())) {
					List<Object> list = (List<Object>) field.get(object);
					if(list != null) {
						// Nested paths use one-based positions, so index 0 of field "items" gives
						// "Items[1] / ".
						for(int index = 0; index < list.size(); index++) {
							Object obj = list.get(index);
							if(obj instanceof String) {
								searchObjects.add(new ListEntrySearchObject(namePath, field, list, index));
							}
							else {
								reflect(obj, String.format("%s%s[%d] / ", 
										namePath, nameOf(field), index+1));
							}
						}
					}
				}
				else if(field.getType() == String[].class) {
					String[] array = (String[]) field.get(object);
					if(array != null) {
						// Every slot gets its own search object, including null slots.
						for(int i = 0; i < array.length; i++) {
							searchObjects.add(new StringArraySearchObject(namePath, field, array, i));
						}
					}
				}
				else {
					// Any other annotated field is treated as a nested object, and its capitalized
					// name is appended to the path.
					reflect(field.get(object), String.format("%s%s / ", namePath, nameOf(field)));
				}
			}
		}
	}
	
	/**
	 * Capitalizes only the first character, so "tagPath" becomes "TagPath".
	 */
	private String nameOf(Field f) {
		return f.getName().substring(0,1).toUpperCase() + f.getName().substring(1);
	}
	
	/**
	 * The pointer is pre-incremented on each call. Once the list is used up, every further call
	 * returns null.
	 */
	public Object next() {
		if(++pointer < searchObjects.size()) return searchObjects.get(pointer);
		
		return null;
	}

	/**
	 * Shared behavior for every entry kind. Subclasses only supply the field label, the current
	 * text and the raw write.
	 */
	public abstract class AbstractBindingConfigSearchObject implements SearchObject {
		
		public String namePath;
		
		protected AbstractBindingConfigSearchObject(String namePath) {
			this.namePath = namePath;
		}

		public Icon getIcon() {
			return VectorIcons.get("property");
		}

		public String getOwnerName() {
			return comp.getWindowPath() + " - " + comp.getComponentPath() + "." + targetProperty;
		}

		/**
		 * The component is located first. Opening the binding dialog is queued on the event
		 * thread, so it runs after events already waiting there.
		 */
		public void locate() {
			comp.locate();
			EventQueue.invokeLater(new Runnable(){
			public void run() {
					try {
						comp.getDesigner().openBindingDialog(comp.component(), targetProperty);
					}
					catch(NotBindableException e) {
						ErrorUtil.showWarning(e.getMessage());
					}
					catch(WindowLockedException e) {}
				}
			});
		}	
		
		public String getName() {
			
			// For example, a path of "T / " and a field label of "Query" give "T / Query".
			return namePath + getFieldName();
		}

		protected abstract String getFieldName();

		/**
		 * Nothing changes when the component cannot be obtained, for example when its window is
		 * locked.
		 */
		public void setText(String value) throws IllegalArgumentException {
			
			Component component = null;
			try {
				component = comp.component();
			}
			catch(WindowLockedException e) {}
			
			if(component != null) { 
				// The old value is captured before the write so that it can be restored if
				// configureBinding returns false.
				String oldValue = getText();
				updateField(value);
				try {
					if(!comp.getDesigner().configureBinding(component, targetProperty, config)) {
						updateField(oldValue);
					}
					else {
						// The component is marked as changed only after the designer accepts the
						// new configuration.
						comp.changed();
					}
				} catch(Exception e) {
					throw new IllegalArgumentException("Unable to re-configure binding.", e);
				}
			}
		}

		protected abstract void updateField(String value);
	}
	
	public class StringFieldSearchObject extends AbstractBindingConfigSearchObject {
		/**
		 * The object that owns the field, which may be a nested object rather than the root
		 * config.
		 */
		private Object target;
		private Field field;
		
		public StringFieldSearchObject(String namePath, Object target, Field field) {
			super(namePath);
			this.target = target;
			this.field = field;
		}

		@Override
		protected String getFieldName() {
			return nameOf(field);
		}

		/**
		 * A failed reflective read is printed and reported as null text.
		 */
		public String getText() {
			try {
				return (String) field.get(target);
			} 
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			} 
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return null;
		}

		public void updateField(String value) throws IllegalArgumentException {
			
			try {
				field.set(target, value);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
	
	public class IntegerFieldSearchObject extends AbstractBindingConfigSearchObject {
		private Object target;
		private Field field;
		
		public IntegerFieldSearchObject(String namePath, Object target, Field field) {
			super(namePath);
			this.target = target;
			this.field = field;
		}

		@Override
		protected String getFieldName() {
			return nameOf(field);
		}

		public String getText() {
			try {
				Integer value = (Integer) field.get(target);
				// A null Integer gives null text.
				if(value != null) {
					return value.toString();
				}
			} 
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			} 
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return null;
		}

		public void updateField(String value) throws IllegalArgumentException {
			
			try {
				// "12" sets 12. Text such as "abc", " 12" or null fails with "Invalid integer:
				// ...".
				Integer val = Integer.parseInt(value);
				field.set(target, val);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException(e);
			}
			catch(NumberFormatException e) {
				throw new IllegalArgumentException("Invalid integer: "+value);
			}
		}
	}
	
	
	/**
	 * Stores the map and key rather than the value, so getText always reads the map's current
	 * contents. The field is used only for the label.
	 */
	public class MapEntrySearchObject extends AbstractBindingConfigSearchObject {
		
		private Field field;
		private Map map;
		private Object key;

		public MapEntrySearchObject(String namePath, Field field, Map map, Object key) {
			super(namePath);
			this.field = field;
			this.map = map;
			this.key = key;
		}

		@SuppressWarnings("unchecked")
		public String getText() {
			return (String) map.get(key);
		}

		protected String getFieldName() {
			// For example, field "params" and key "a" give "Params[a]".
			return nameOf(field) + "[" + key + "]"; 
		}

		@SuppressWarnings("unchecked")
		protected void updateField(String value) {
			// Replaces the value under the same key.
			map.put(key, value);
		}
	}

	/**
	 * The index is fixed when the object is built, so it assumes the list keeps its length.
	 */
	public class ListEntrySearchObject extends AbstractBindingConfigSearchObject {
		
		private Field field;
		private List list;
		private int index;

		public ListEntrySearchObject(String namePath, Field field, List list, int index) {
			super(namePath);
			this.field = field;
			this.list = list;
			this.index = index;
		}

		@SuppressWarnings("unchecked")
		public String getText() {
			return (String) list.get(index);
		}

		protected String getFieldName() {
			// Index 0 is shown as "[1]" to match the one-based path labels.
			return nameOf(field) + "[" + (index+1) + "]"; 
		}

		@SuppressWarnings("unchecked")
		protected void updateField(String value) {
			list.set(index, value);
		}
	}
	
	
	public class StringArraySearchObject extends AbstractBindingConfigSearchObject {
		
		private Field field;
		private String[] array;
		private int index;

		public StringArraySearchObject(String namePath, Field field, String[] array, int index) {
			super(namePath);
			this.field = field;
			this.array = array;
			this.index = index;
		}

		public String getText() {
			return array[index];
		}

		protected String getFieldName() {
			return nameOf(field) + "[" + (index+1) + "]"; 
		}

		protected void updateField(String value) {
			// Writes straight into the array held by the configuration field.
			array[index] = value;
		}
	}

}
