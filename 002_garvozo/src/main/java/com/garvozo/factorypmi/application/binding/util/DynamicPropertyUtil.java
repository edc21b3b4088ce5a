package com.garvozo.factorypmi.application.binding.util;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.DynamicPropertyProvider;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.InteractionDescriptor;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.PropertyInteractionDescriptor;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;

import java.awt.Component;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.InvalidNameException;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * A set of static utilities for dynamic property providers.
 */
public class DynamicPropertyUtil {

	/**
	 * Shared empty array returned for a null map, so callers never receive null.
	 */
	private static final DynamicPropertyDescriptor[] noDynamicProps = new DynamicPropertyDescriptor[0];

	/**
	 * Gets a fast array of the dynamic properties contained in the parameter map.
	 *
	 * @param dynamicProps a tree map of dynamic properties.
	 *
	 * @return an array of the map contents.
	 */
	public static DynamicPropertyDescriptor[] getProperties(TreeMap<String, DynamicPropertyDescriptor> dynamicProps) {
		if (dynamicProps == null) return noDynamicProps;
		Collection<DynamicPropertyDescriptor> c = dynamicProps.values();
		return c.toArray(new DynamicPropertyDescriptor[c.size()]);
	}

	/**
	 * Checks whether or not a given property can be removed or renamed.
	 *
	 * @param thiz The DynamicPropertyProvider holding the property.
	 * @param name The name of the property to remove.
	 * @param ignoreSiblingsList Names of sibling properties whose bindings should be ignored.
	 * @throws IllegalArgumentException if one or more bindings depend on the property.
	 */
	public static void checkRemovalLegality(DynamicPropertyProvider thiz, String name, Collection<String> ignoreSiblingsList)
			throws IllegalArgumentException
	{
		// Throws an HTML-formatted message, meant for display in a Swing dialog, listing each
		// dependent target as name.property.
		Set<PropertyAdapter> dependencies = getDependencies(thiz, name, ignoreSiblingsList);

		if (!dependencies.isEmpty()) {
			throw new IllegalArgumentException("<HTML>Cannot remove dynamic property:<B>&nbsp;" +
											   name + "</B><BR>The following bindings are dependent on it:" +
											   listToHTML(dependencies));
		}
	}

	/**
	 * Collects PropertyAdapters whose source property is the given name. Bindings whose target is
	 * the same provider and whose target property is in ignoreSiblingsList are skipped. A null
	 * ignore list means nothing is skipped; when there is no controller the result is an empty
	 * set.
	 */
	public static Set<PropertyAdapter> getDependencies(DynamicPropertyProvider thiz, String name,
														Collection<String> ignoreSiblingsList) {
		if (ignoreSiblingsList == null) {
			ignoreSiblingsList = Collections.emptySet();
		}

		Component thizComponent = (Component) thiz;
		Set<PropertyAdapter> dependencies = new HashSet<PropertyAdapter>();
		InteractionController ic = getInteractionController(thizComponent);

		if (ic != null) {
			InteractionDescriptor[] descriptors = ic.getInteractionDescriptorsWithSource(thizComponent);
			for (int i = 0; i < descriptors.length; i++) {
				if (descriptors[i] instanceof PropertyInteractionDescriptor) {
					if (((PropertyInteractionDescriptor) descriptors[i]).getSourceProperty().equals(name)) {
						if (!(descriptors[i].getAdapter() instanceof PropertyAdapter)) {
							continue;
						}

						PropertyAdapter adapter = (PropertyAdapter) descriptors[i].getAdapter();
						// Identity check: only bindings that target this same provider count as
						// siblings.
						if (adapter.getTarget() == thiz) {
							// if it is a sibling property and is in the ignore list ignore the adapter
							if (ignoreSiblingsList.contains(adapter.getTargetPropertyName())) {
								continue;
							}
						}

						dependencies.add(adapter);
					}
				}
			}
		}

		return dependencies;
	}

	/**
	 * Unlike getDependencies, this counts every property interaction on the source, whatever its
	 * adapter type, and applies no sibling filter.
	 */
	public static int countDependencies(Component component, String propertyName) {
		InteractionController ic = getInteractionController(component);
		int count = 0;
		if ( ic != null ) {
			InteractionDescriptor[] descs = ic.getInteractionDescriptorsWithSource(component);
			if ( descs != null ) {
				for ( InteractionDescriptor id : descs ) {
					if ( id instanceof PropertyInteractionDescriptor &&
							((PropertyInteractionDescriptor)id).getSourceProperty().equals(propertyName) )
						count++;
				}
			}
		}

		return count;
	}

	/**
	 * Finds the InteractionController from a component.
	 *
	 * @param comp The component to start at.
	 * @return The InteractionController that manages this component, or null if one was not found.
	 */
	public static InteractionController getInteractionController(Component comp) {
		BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, comp);
		return root == null ? null : root.getInteractionController();
	}

	/**
	 * Converts a collection of property adapters to an HTML list of their target properties.
	 */
	public static String listToHTML(Collection<PropertyAdapter> list) {
		StringBuilder sb = new StringBuilder();
		sb.append("<ul>");
		for (PropertyAdapter s : list) {
			sb.append("<li>");
			sb.append(s.getTarget().getName()).append(".").append(s.getTargetPropertyName());
			sb.append("</li>");
		}
		sb.append("</ul>");

		return sb.toString();
	}

	/**
	 * Equivalent to {@code removeProperty(thiz, name, null)}.
	 */
	@Deprecated
	public static void removeProperty(MutableDynamicPropertyProvider thiz, String name) throws IllegalArgumentException {
		removeProperty(thiz, name, null);
	}

	/**
	 * Removes a property from an object implementing the DynamicPropertyProvider
	 * interface. Removal is refused if bindings depend on the property, and
	 * the property adapter bound to the property is removed.
	 *
	 * @param thiz The DynamicPropertyProvider holding the property.
	 * @param name The name of the property to remove.
	 * @param ignoreSiblingsList Names of sibling properties whose bindings should be ignored.
	 * @throws IllegalArgumentException if one or more bindings depend on the property.
	 */
	public static void removeProperty(MutableDynamicPropertyProvider thiz, String name, Collection<String> ignoreSiblingsList)
			throws IllegalArgumentException
	{
		Component thizComponent = (Component) thiz;
		// Legality is checked before anything is changed, so a refused removal leaves both the
		// bindings and the map untouched.
		checkRemovalLegality(thiz, name, ignoreSiblingsList);

		InteractionController ic = getInteractionController(thizComponent);
		if (ic != null) {
			ic.removePropertyAdapter(thizComponent, name);
		}

		// Fails with a NullPointerException if the provider has no dynamic map yet.
		thiz.getDynamicProps().remove(name);

		// When the last property is removed the map is set back to null, keeping the lazy-map
		// convention that addProperty relies on.
		if (thiz.getDynamicProps().size() == 0) {
			thiz.setDynamicProps(null);
		}
	}

	/**
	 * Adds a dynamic property to an object that supports the DynamicPropertyProvider
	 * interface.
	 *
	 * @param thiz The object to add the property to.
	 * @param prop The DynamicPropertyDescriptor defining the property.
	 * @throws InvalidNameException if the object already has a property with the given name.
	 */
	@Deprecated
	public static void addProperty(MutableDynamicPropertyProvider thiz, DynamicPropertyDescriptor prop)
			throws InvalidNameException {

		// A name is refused when it matches a bean property of the class (ignoring case) or an
		// existing dynamic property.
		if (isPropertyNameUnique(thiz, prop)) {
			if (thiz.getDynamicProps() == null) {
				// the lazy map was not created yet
				thiz.setDynamicProps(new TreeMap<String, DynamicPropertyDescriptor>());
			}

			thiz.getDynamicProps().put(prop.getName(), prop);
			// The change event uses null as the old value, since the property did not exist
			// before.
			firePropertyChange((JComponent) thiz, prop.getName(), null, prop.getValue());
		} else {
			throw new InvalidNameException("A property with the name '" + prop.getName() + "' already exists.");
		}
	}

	/**
	 * Gets the value of a dynamic property.
	 *
	 * @param thiz The object to inspect.
	 * @param name The name of the property.
	 * @return The property value, or {@code null} if the property is not found.
	 *         Note: A property can be defined to have the value null.
	 */
	public static Object getPropertyValue(MutableDynamicPropertyProvider thiz, String name) {
		TreeMap<String, DynamicPropertyDescriptor> map = thiz.getDynamicProps();
		if (map == null) return null;

		DynamicPropertyDescriptor dpd = map.get(name);
		return dpd == null ? null : dpd.getValue();
	}

	/**
	 * Retrieves the type of a dynamic property.
	 *
	 * @param thiz The object to inspect.
	 * @param name The name of the property.
	 * @return The property type, or {@code null} if the property is not found.
	 */
	public static Class getPropertyType(MutableDynamicPropertyProvider thiz, String name) {
		TreeMap<String, DynamicPropertyDescriptor> map = thiz.getDynamicProps();
		if (map == null) return null;

		DynamicPropertyDescriptor dpd = map.get(name);
		return dpd == null ? null : dpd.getPropertyType();
	}

	/**
	 * Definitions count as equal when both are null, or when both have the same number of members
	 * and the same member paths; member types are not compared.
	 */
	protected static boolean typesEqual(UdtDefinitionInfo a, UdtDefinitionInfo b) {
		if ((a == null) != (b == null)) {
			return false;
		}
		if (a == null) return true;

		return a.getMemberMap().size() == b.getMemberMap().size() && b.getMemberMap().keySet().containsAll(a.getMemberMap().keySet());
	}

	/**
	 * Sets the value of a dynamic property. A UDT property value is copied into
	 * the existing UDT property instead of replacing it.
	 *
	 * @param thiz The object to set the dynamic property on.
	 * @param name The name of the dynamic property.
	 * @param value The property value.
	 * @throws ClassCastException if the types are mismatched.
	 */
	public static void setPropertyValue(MutableDynamicPropertyProvider thiz, String name, Object value) throws ClassCastException {
		// The name must already exist; a missing name or a null map throws a NullPointerException.
		DynamicPropertyDescriptor dpd = thiz.getDynamicProps().get(name);
		Object oldValue = dpd.getValue();

		if (value instanceof UDTProperty) {
			// We need to transfer the data from the incoming UDT property to the old one, since udts can actually change from type to type
			UDTProperty udt = (UDTProperty) value;
			// Assumes the current value is also a UDTProperty; otherwise this throws
			// ClassCastException.
			UDTProperty target = (UDTProperty) oldValue;

			if (!DynamicPropertyUtil.typesEqual(udt.getDefinition(), target.getDefinition())) {
				target.updateDefinition(udt.getDefinition(), false);  // get rid of existing data
			}

			// Set all the properties from the udt
			if (target.getDefinition() != null) {
				UdtDefinitionInfo def = target.getDefinition();
				for (TagPath memberPath : def.getMemberMap().keySet()) {
					// Copies only the members in the target definition, so sub-properties outside
					// it are dropped.
					target.setValue(memberPath, udt.getValue(memberPath));
				}
			} else {
				for (TagPath subProp : udt.getSubProperties()) {
					target.setValue(subProp, udt.getValue(subProp));
				}
			}

			// Reset the bits on the udt
			target.setDrivingTagPath(udt.getDrivingTagPath());

			// The event uses null as the old value, because the old and new values are the same
			// target object and listeners could otherwise treat the change as no change.
			firePropertyChange((JComponent) thiz, name, null, target);
		} else {
			// normally set the value *except* if it is a UDTProperty
			dpd.setValue(value);
			// Re-read after setting, because the descriptor may store a different object than the
			// one passed in; the event carries the stored value.
			value = dpd.getValue();

			firePropertyChange((JComponent) thiz, name, oldValue, value);
		}
	}

	/**
	 * Fires a property change event using the protected firePropertyChange method
	 * of Component, which has to be called through reflection.
	 * @param parent the component.
	 * @param name the property name.
	 * @param oldValue the old value.
	 * @param newValue the new value.
	 */
	public static void firePropertyChange(JComponent parent, String name, Object oldValue, Object newValue) {

		if (parent != null) {
			Method fire = getFireMethod();

			if (fire != null) {

				try {
					fire.invoke(parent, name, oldValue, newValue);
				} catch (Exception e) {
					throw new RuntimeException("Cannot call Component.firePropertyChange.", e);
				}
			} else {
				throw new RuntimeException("Cannot access Component.firePropertyChange method.");
			}
		} else {
			throw new NullPointerException("Cannot fire a change on a null component.");
		}
	}

	/**
	 * Cached reflective handle, filled on first use. The unsynchronized lazy init can run more
	 * than once concurrently, which only repeats the same lookup.
	 */
	private static Method __fire = null;

	/**
	 * Hack to get the method we need to fire a generic property change event to
	 * component listeners.
	 * @return the method, or null if it cannot be accessed.
	 */
	private static Method getFireMethod() {

		if (__fire == null) {

			try {
				__fire = Component.class.getDeclaredMethod(
						"firePropertyChange",
						String.class, Object.class, Object.class);
				// firePropertyChange is protected on Component, so it is opened up to be invoked
				// from outside the component.
				__fire.setAccessible(true);
			} catch (Exception e) {
				Logger.getLogger(UDTProperty.class).error(
						"Cannot access component.firePropertyChange(String, Object, Object)", e);
			}
		}

		return __fire;
	}

	/**
	 * Checks whether the name of a dynamic property is unique within a DynamicPropertyProvider.
	 *
	 * @param thiz the object.
	 * @param prop the property to check the name for.
	 * @return true if the name is unique, false otherwise.
	 */
	public static boolean isPropertyNameUnique(DynamicPropertyProvider thiz, DynamicPropertyDescriptor prop) {

		// first check to make sure we aren't overwriting a hard coded property

		if (classHasProperty(thiz.getClass(), prop.getName()))
			return false;        // always return false if we are overwriting a concrete property

		// now check to make sure we aren't overwriting a dynamic property
		DynamicPropertyDescriptor[] props = thiz.getProperties();

		for (DynamicPropertyDescriptor dpd : props) {

			if (dpd.getName().equals(prop.getName())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Tests a class for a named property to see if it has been exposed as a bean
	 * property.
	 * @param clz the class to test.
	 * @param name the name of the property to test for.
	 * @return true if the named property is defined for the class.
	 */
	public static boolean classHasProperty(Class clz, String name) {

		try {
			// Ignores any BeanInfo for the class itself and introspects it directly, but
			// superclass BeanInfo still applies.
			BeanInfo info = Introspector.getBeanInfo(clz, Introspector.IGNORE_IMMEDIATE_BEANINFO);
			PropertyDescriptor[] pds = info.getPropertyDescriptors();

			for (PropertyDescriptor pd : pds) {

				// The name is matched ignoring case, so "Text" clashes with a bean property
				// "text".
				if (pd.getName().equalsIgnoreCase(name))
					return true;
			}
		} catch (IntrospectionException e) {
			// An introspection failure counts as no clash, so the name is allowed.
			return false;
		}

		return false;
	}

	/**
	 * Determines if a property is defined for an object.
	 *
	 * @param thiz The object to inspect.
	 * @param name The name of the property to check the existence of.
	 * @return True if the property is defined. Note that a null value is valid.
	 */
	public static boolean isPropertyDefined(MutableDynamicPropertyProvider thiz, String name) {
		// A property stored with a null value still counts as defined.
		return thiz.getDynamicProps() != null && thiz.getDynamicProps().containsKey(name);
	}

}
