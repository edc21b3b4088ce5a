/*
 * Walks one cached component, and through ChildCursor each of its descendants, as a tree of
 * cursors for the designer's find/replace search. The constructor picks inner cursors from the
 * requested search categories and the component's type, and next hands them out one at a time.
 * Each inner cursor in turn yields search objects or further cursors, such as DatasetCursor, the
 * script-builder cursors, or a new ComponentCursor per child. All inner classes read the enclosing
 * comp, and ChildCursor passes the same categories down so the whole subtree is filtered alike.
 * Each cursor returns null once it has nothing left.
 */
package com.garvozo.factorypmi.designer.search;

import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.DynamicPropertyProvider;
import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.designer.eventhandling.DBBrowserBuilder;
import com.garvozo.factorypmi.designer.eventhandling.NavigationBuilder;
import com.garvozo.factorypmi.designer.eventhandling.PropertySetBuilder;
import com.garvozo.factorypmi.designer.eventhandling.TagSetBuilder;
import com.garvozo.factorypmi.designer.search.searchobjects.CustomFunctionSearchObject;
import com.garvozo.factorypmi.designer.search.searchobjects.DatasetPropertySearchObject;
import com.garvozo.factorypmi.designer.search.searchobjects.DynamicPropertyNameSearchObject;
import com.garvozo.factorypmi.designer.search.searchobjects.DynamicPropertyValueSearchObject;
import com.garvozo.factorypmi.designer.search.searchobjects.ExtensionFunctionSearchObject;
import com.garvozo.factorypmi.designer.search.searchobjects.ScriptBuilderStringArraySearchObject;
import com.garvozo.factorypmi.designer.search.searchobjects.ScriptBuilderStringListSearchObject;
import com.garvozo.factorypmi.designer.search.searchobjects.ScriptBuilderStringSearchObject;
import com.garvozo.factorypmi.designer.search.searchobjects.ScriptSearchObject;
import com.garvozo.factorypmi.designer.search.searchobjects.StandardPropertySearchObject;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchObjectCursor;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.components.model.CustomFunction;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.client.components.model.security.ComponentPermissions;

import java.awt.Component;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

public class ComponentCursor extends SearchObjectCursor {
	private CachedComponent comp;
	private Collection<? extends Enum<?>> categories;

	/**
	 * Filled once in the constructor, in the order the category checks run, and next returns them
	 * in that same order.
	 */
	private List<SearchObjectCursor> cursors;
	/**
	 * Starts at -1 because next pre-increments, so the first call returns element 0.
	 */
	int index = -1;

	public ComponentCursor(CachedComponent comp, Collection<? extends Enum<?>> categories) {
		this.comp = comp;
		this.categories = categories;

		cursors = new ArrayList<>(4);

		// If comp.component() throws WindowLockedException partway, the cursors added before it
		// stay and the rest are skipped, so a locked window gives a partial or empty cursor rather
		// than an error.
		try {
			if (categories.contains(VisionSearchCategories.ComponentProperties)) {
				cursors.add(new PropertyIterator());

				// Dynamic properties are searched as component properties, but only for components
				// that implement DynamicPropertyProvider, because the iterator casts to that type.
				if (comp.component() instanceof DynamicPropertyProvider) {
					cursors.add(new DynamicPropertyIterator());
				}
			}

			if (categories.contains(VisionSearchCategories.CustomMethods)) {
				cursors.add(new CustomFunctionIterator());
			}

			if (categories.contains(VisionSearchCategories.Scripts)) {
				cursors.add(new EventIterator());
				if (comp.component() instanceof ExtensibleComponent) {
					cursors.add(new ExtensionFunctionIterator());
				}
			}

			if (categories.contains(VisionSearchCategories.PropertyBindings)) {
				cursors.add(new BindingIterator());
			}

			if (categories.contains(VisionSearchCategories.Security)) {
				cursors.add(new SecuritySettingsIterator());
			}

			// Added regardless of categories, so the search always descends into a container's
			// children; it comes last, so a component's own entries precede its children's.
			if (comp.component() instanceof VisionContainer) {
				cursors.add(new ChildCursor());
			}
		} catch (WindowLockedException ignored) {}
	}

	/**
	 * Once all inner cursors are handed out, index keeps growing past the end, so this and every
	 * later call return null.
	 */
	public Object next() {
		if (++index < cursors.size()) {
			return cursors.get(index);
		}
		return null;

	}

	/**
	 * Yields a new ComponentCursor for each child of a VisionContainer, carrying the same
	 * categories down.
	 */
	private class ChildCursor extends SearchObjectCursor {
		int childCount;
		int index = -1;

		/**
		 * childCount is read once here, so children added or removed afterwards are not seen by
		 * this cursor.
		 */
		ChildCursor() throws WindowLockedException {
			childCount = container().getComponentCount();
		}

		private VisionContainer container() throws WindowLockedException {
			return (VisionContainer) comp.component();
		}

		public Object next() {
			if (++index < childCount) {
				try {
					// A WindowLockedException here falls through to return null, the same value
					// returned when the children are exhausted.
					return new ComponentCursor(comp.getChild(index), categories);
				} catch (WindowLockedException ex) {}
			}
			return null;
		}
	}

	private class BindingIterator extends SearchObjectCursor {
		List<SearchablePropertyAdapter> adapters;

		int pointer = -1;

		/**
		 * Keeps only the adapters targeting this component that are SearchablePropertyAdapter
		 * instances; other adapter kinds, such as actions, are handled by EventIterator.
		 */
		public BindingIterator() throws WindowLockedException {
			adapters = new ArrayList<>();
			for (Adapter a : comp.window().getInteractionController().getAllAdaptersForTarget(comp.component())) {
				if (a instanceof SearchablePropertyAdapter) {
					adapters.add((SearchablePropertyAdapter) a);
				}
			}
		}

		public Object next() {
			if (++pointer < adapters.size()) {
				SearchablePropertyAdapter adapter = adapters.get(pointer);
				BindingConfiguration bc = adapter.getBindingConfiguration();
				// Each binding becomes its own sub-cursor over the binding configuration, labelled
				// with the property it targets.
				return new SearchablePropertyAdapterCursor(comp, bc, adapter.getTargetPropertyName());
			} else {
				return null;
			}
		}
	}

	private class CustomFunctionIterator extends SearchObjectCursor {
		List<CustomFunction> functions;

		int pointer = -1;

		/**
		 * Rebuilds a CustomFunction from each script string in the map stored on the component;
		 * the map's keys are not used.
		 */
		public CustomFunctionIterator() throws WindowLockedException {
			functions = new ArrayList<>();
			for (String script : CustomFunction.get(comp.component()).values()) {
				functions.add(new CustomFunction(script));
			}
		}

		public Object next() {
			if (++pointer < functions.size()) {
				CustomFunction function = functions.get(pointer);
				return new CustomFunctionSearchObject(comp, function);
			} else {
				return null;
			}
		}
	}

	private class ExtensionFunctionIterator extends SearchObjectCursor {
		List<SearchObject> functions = new ArrayList<>();

		int pointer = -1;

		/**
		 * A null map leaves the list empty; otherwise one search object per name/function pair is
		 * built up front, in the map's iteration order.
		 */
		public ExtensionFunctionIterator() throws WindowLockedException {
			Map<String, ExtensionFunction> map = ((ExtensibleComponent) comp.component()).getExtensionFunctions();
			if (map != null) {
				map.forEach((name, function) -> functions.add(
					new ExtensionFunctionSearchObject(comp, name, function)));
			}
		}

		public Object next() {
			// Returns null once pointer passes the last prebuilt search object.
			return ++pointer < functions.size() ? functions.get(pointer) : null;
		}
	}

	private class EventIterator extends SearchObjectCursor {
		List<ActionAdapter> adapters;

		int pointer = -1;

		public EventIterator() throws WindowLockedException {
			adapters = new ArrayList<>();
			for (Adapter a : comp.window().getInteractionController().getAllAdaptersForTarget(comp.component())) {
				if (a instanceof ActionAdapter) {
					adapters.add((ActionAdapter) a);
				}
			}
		}

		public Object next() {
			if (++pointer < adapters.size()) {
				ActionAdapter adapter = adapters.get(pointer);
				// Mode 0 is a raw script searched directly; modes 1 to 4 are SQL update,
				// navigation, set property and set tag builders, each opened as a cursor over its
				// fields. Any other mode throws IllegalArgumentException naming the adapter class.
				switch (adapter.getBuilderMode()) {
					case 0:
						return new ScriptSearchObject(comp, adapter);
					case 1:
						return new SQLUpdateCursor(adapter);
					case 2:
						return new NavCursor(adapter);
					case 3:
						return new PropSetCursor(adapter);
					case 4:
						return new TagSetCursor(adapter);
					default:
						throw new IllegalArgumentException("Unknown adapter type: " + adapter.getClass().getName());
				}
			} else {
				return null;
			}
		}
	}

	private class SecuritySettingsIterator extends SearchObjectCursor {
		int index = -1;
		String[] roles;

		/**
		 * Roles are searched only when the component sets its own permissions; with inherited
		 * permissions roles stays null and next returns null at once.
		 */
		public SecuritySettingsIterator() throws WindowLockedException {
			ComponentPermissions permissions = ComponentPermissions.get(comp.component());

			if (!permissions.isInheritPermissions()) {
				roles = permissions.getRequiredRoles();
			}
		}

		public Object next() {
			if (roles != null) {
				if (++index < roles.length) {
					return new RequiredRoleSearchObject(comp, index);
				}
			}

			return null;
		}
	}

	/**
	 * Refers to a role by its index rather than its text, so getText and setText read the
	 * component's required roles again on each call.
	 */
	private class RequiredRoleSearchObject implements SearchObject {
		CachedComponent comp;
		int index;

		RequiredRoleSearchObject(CachedComponent comp, int index) {
			this.comp = comp;
			this.index = index;
		}

		public Icon getIcon() {
			return IconUtil.getIcon("businesspeople");
		}

		public String getOwnerName() {
			return comp.getWindowPath() + " - " + comp.getComponentPath();
		}

		public String getName() {
			return "Required Role";
		}

		/**
		 * Any failure, such as a locked window or an index no longer in range, yields an empty
		 * string instead of an exception.
		 */
		public String getText() {
			try {
				JComponent component = comp.component();
				if (component == null) {
					return "";
				} else {
					return ComponentPermissions.get(component).getRequiredRoles()[index];
				}
			} catch (Exception ignored) {
				return "";
			}
		}

		/**
		 * A locked window or missing component makes this a silent no-op; otherwise it writes into
		 * the slot of the array getRequiredRoles returns and then calls comp.changed().
		 */
		public void setText(String value) throws IllegalArgumentException {
			JComponent component = null;
			try {
				component = comp.component();
			} catch (WindowLockedException ignored) {}

			if (component == null) {
				return;
			}
			ComponentPermissions.get(component).getRequiredRoles()[index] = value;
			comp.changed();
		}

		public void locate() {
			comp.locate();
		}
	}

	/**
	 * Flattens one builder-based action into a fixed list of search objects, all built in the
	 * constructor.
	 */
	private abstract class ScriptBuilderCursor extends SearchObjectCursor {
		int pointer = -1;
		List<SearchObject> objects = new ArrayList<SearchObject>();

		/**
		 * Builder info keys are the prefix plus a suffix: for prefix "nav" with two required roles
		 * this adds "Nav - Req. Role#1" and "Nav - Req. Role#2" for nav.reqrole indexes 0 and 1,
		 * then "Nav - Confirm Msg" for nav.confirmmsg.
		 */
		public ScriptBuilderCursor(ActionAdapter adapter, Class builderClass, String prefix, String builderName) {
			// the 'required role(s)' are common to all builders
			String[] roles = (String[]) adapter.getBuilderInfo().get(prefix + ".reqrole");
			if (roles != null) {
				for (int i = 0; i < roles.length; i++) {
					String name = builderName + " - Req. Role#" + (i + 1);
					objects.add(new ScriptBuilderStringArraySearchObject(comp, adapter, builderClass, name, prefix + ".reqrole", i));
				}
			}

			objects.add(new ScriptBuilderStringSearchObject(comp, adapter, builderClass, (builderName + " - Confirm Msg"), (prefix + ".confirmmsg")));

			// addAll runs from this superclass constructor, before any subclass field
			// initializers, so the subclasses rely only on comp, the adapter and the objects list
			// passed in.
			addAll(objects, adapter);
		}

		abstract void addAll(List<SearchObject> list, ActionAdapter adapter);

		public Object next() {
			if (++pointer < objects.size()) {
				return objects.get(pointer);
			}
			return null;
		}
	}

	private class NavCursor extends ScriptBuilderCursor {
		public NavCursor(ActionAdapter adapter) {
			super(adapter, NavigationBuilder.class, "nav", "Nav");
		}

		void addAll(List<SearchObject> list, ActionAdapter adapter) {
			Class nav = NavigationBuilder.class;

			list.add(new ScriptBuilderStringSearchObject(comp, adapter, nav, "Nav - Window", "nav.window"));

			List<String> names = (List<String>) adapter.getBuilderInfo().get("nav.param.names");
			List<String> vals = (List<String>) adapter.getBuilderInfo().get("nav.param.values");

			// Parameters are listed only when both lists exist, are non-empty and have the same
			// size; two parameters give Param#1.Name, Param#1.Value, Param#2.Name, Param#2.Value
			// in that order.
			if (names != null && vals != null && names.size() > 0 && vals.size() == names.size()) {
				int paramCount = names.size();
				for (int i = 0; i < paramCount; i++) {
					list.add(new ScriptBuilderStringListSearchObject(comp, adapter, nav, ("Nav - Param#" + (i + 1) + ".Name"), "nav.param.names", i));
					list.add(new ScriptBuilderStringListSearchObject(comp, adapter, nav, ("Nav - Param#" + (i + 1) + ".Value"), "nav.param.values", i));
				}
			}
		}
	}

	private class TagSetCursor extends ScriptBuilderCursor {
		public TagSetCursor(ActionAdapter adapter) {
			super(adapter, TagSetBuilder.class, "tagset", "Set Tag");
		}

		/**
		 * Adds path then value after the roles and confirm message already added by the
		 * superclass.
		 */
		void addAll(List<SearchObject> list, ActionAdapter adapter) {
			list.add(new ScriptBuilderStringSearchObject(comp, adapter, TagSetBuilder.class, "Set Tag - Path", "tagset.dest"));
			list.add(new ScriptBuilderStringSearchObject(comp, adapter, TagSetBuilder.class, "Set Tag - Value", "tagset.value"));
		}
	}

	private class SQLUpdateCursor extends ScriptBuilderCursor {
		public SQLUpdateCursor(ActionAdapter adapter) {
			super(adapter, DBBrowserBuilder.class, "db", "SQL Update");
		}

		void addAll(List<SearchObject> list, ActionAdapter adapter) {
			Class db = DBBrowserBuilder.class;

			list.add(new ScriptBuilderStringSearchObject(comp, adapter, db, "SQL Update - Database", "db.dsn"));
			list.add(new ScriptBuilderStringSearchObject(comp, adapter, db, "SQL Update - Table", "db.table"));
			list.add(new ScriptBuilderStringSearchObject(comp, adapter, db, "SQL Update - Query", "db.query"));
			list.add(new ScriptBuilderStringSearchObject(comp, adapter, db, "SQL Update - Value", "db.value"));

			// Now, the trickier parts, the two lists.

			String[] selectedCols = (String[]) adapter.getBuilderInfo().get("db.selectedCols");
			// objects is the same list passed in as list, so each selected column and then each
			// key column gets an entry indexed into its array and labelled from 1.
			if (selectedCols != null) {
				for (int i = 0; i < selectedCols.length; i++) {
					objects.add(new ScriptBuilderStringArraySearchObject(comp, adapter, db, "SQL Update - Selected Col#" + (i + 1), "db.selectedCols", i));
				}
			}

			String[] keyCols = (String[]) adapter.getBuilderInfo().get("db.keyCols");
			if (keyCols != null) {
				for (int i = 0; i < keyCols.length; i++) {
					objects.add(new ScriptBuilderStringArraySearchObject(comp, adapter, db, "SQL Update - Key Col#" + (i + 1), "db.keyCols", i));
				}
			}
		}
	}

	private class PropSetCursor extends ScriptBuilderCursor {
		public PropSetCursor(ActionAdapter adapter) {
			super(adapter, PropertySetBuilder.class, "propset", "Set Property");
		}

		void addAll(List<SearchObject> list, ActionAdapter adapter) {
			// Adds path then value after the roles and confirm message from the superclass.
			list.add(new ScriptBuilderStringSearchObject(comp, adapter, PropertySetBuilder.class, "Set Property - Path", "propset.dest"));
			list.add(new ScriptBuilderStringSearchObject(comp, adapter, PropertySetBuilder.class, "Set Property - Value", "propset.value"));
		}
	}

	/**
	 * Iterates over each property of a single component, returning a search object for string and
	 * number properties and a cursor for dataset properties.
	 */
	private class PropertyIterator extends SearchObjectCursor {
		PropertyDescriptor[] properties;
		int pointer = -1;

		/**
		 * Descriptors come from BeanInfoFactory for the component's runtime class; a null array is
		 * replaced by an empty one so next can rely on length.
		 */
		public PropertyIterator() throws WindowLockedException {
			BeanInfo bi = BeanInfoFactory.getBeanInfo(comp.component().getClass());
			properties = bi.getPropertyDescriptors();
			if (properties == null) {
				properties = new PropertyDescriptor[0];
			}
		}

		/**
		 * An unsupported property is skipped by calling next again, so one call can advance
		 * pointer several steps, adding a stack frame per skipped property until a supported one
		 * or the end.
		 */
		public Object next() {
			if (++pointer < properties.length) {
				PropertyDescriptor pd = properties[pointer];

				if (isValid(pd)) {
					return new StandardPropertySearchObject(comp, pd);
				} else if (isDataset(pd)) {
					return new DatasetCursor(pd);
				} else {
					return next();
				}
			}

			return null;
		}

		private boolean isValid(PropertyDescriptor pd) {
			Class type = pd.getPropertyType();
			// Only numeric and String types get a direct search object; a null property type is
			// rejected.
			boolean validType = type != null && (TypeUtilities.isNumber(type) || type == String.class);
			return validType;
		}

		private boolean isDataset(PropertyDescriptor pd) {
			Class type = pd.getPropertyType();
			boolean validType = type != null && Dataset.class.isAssignableFrom(type);
			return validType;
		}
	}

	/**
	 * Visits every cell of one dataset property in row-major order, one search object per cell.
	 */
	private class DatasetCursor extends SearchObjectCursor {
		PropertyDescriptor datasetProperty;
		List<String> cols;
		/**
		 * total is rows times columns; count is the flat cell position, starting at -1 for the
		 * pre-increment.
		 */
		int total = 0, count = -1;

		public DatasetCursor(PropertyDescriptor datasetProperty) {
			this.datasetProperty = datasetProperty;

			// The dataset is read once through the property's read method; a null dataset or any
			// exception leaves total at 0, so next returns null at once and cols is never touched.
			try {
				Component c = comp.component();

				Dataset ds = (Dataset) datasetProperty.getReadMethod().invoke(c);

				if (ds != null) {
					cols = ds.getColumnNames();
					total = ds.getRowCount() * cols.size();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public Object next() {
			if (++count < total) {
				// With 2 columns, count 5 gives row 5 / 2 = 2 and column 5 % 2 = 1.
				int r = count / cols.size();
				int c = count % cols.size();
				return new DatasetPropertySearchObject(comp, datasetProperty, r, cols.get(c));
			} else {
				return null;
			}
		}
	}

	/**
	 * A cursor that iterates over the DynamicProperties of some VisionComponent.
	 * This component must implement DynamicPropertyProvider.
	 */
	private class DynamicPropertyIterator extends SearchObjectCursor {
		boolean mutable;
		DynamicPropertyDescriptor[] props;
		int length;
		int index = -1;

		DynamicPropertyIterator() throws WindowLockedException {
			Component component = comp.component();

			// Mutable providers expose a name entry as well as a value entry for each property, so
			// their length is doubled.
			mutable = component instanceof MutableDynamicPropertyProvider;
			DynamicPropertyProvider provider = (DynamicPropertyProvider) component;
			props = provider.getProperties();
			length = props == null ? 0 : props.length;
			if (mutable) {
				length *= 2;
			}
		}

		public Object next() {
			int idx = ++index;
			if (idx < length) {
				if (mutable) {
					// Even slots are names and odd slots values of the same property: with 3
					// properties length is 6, slot 4 is the name of props[2] and slot 5 its value.
					if (idx % 2 == 0) { // name
						return new DynamicPropertyNameSearchObject(comp, props[idx / 2]);
					} else {
						return new DynamicPropertyValueSearchObject(comp, props[(idx - 1) / 2]);
					}
				} else {
					// Immutable providers have only value entries, one slot per property.
					return new DynamicPropertyValueSearchObject(comp, props[idx]);
				}
			} else {
				return null;
			}
		}
	}
}
