/*
 * Builds JavaBeans metadata for a bean class. The constructor creates a VisionBeanDescriptor, then
 * runs four init hooks in order: descriptor, properties, methods and event sets. An exception in
 * one hook is logged and the later hooks still run. Subclasses fill the hooks through the add and
 * create helpers, which collect descriptors in lists, and an int bit mask is turned by setFlags
 * into standard descriptor settings plus named attribute values. The first getter call that finds
 * a list non-empty caches it as an array and drops the list, so all adding must happen before the
 * descriptors are read.
 */
package com.garvozo.vision.api.designer.beans;

import com.garvozo.factorypmi.designer.property.editors.bb.SwingEditorSupport;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.awt.Image;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Captures the behavior of the most common BeanInfo. This class allows one to define the properties, methods, and
 * event sets of a bean in a more convenient form.<br><br>
 *
 * To create a BeanInfo class for a Bean, extend this class, and override the initDesc(), initProperties(), and
 * initMethods() methods as necessary. Be sure to import all required descriptor classes.
 */
public class DefaultBeanInfo extends SimpleBeanInfo {

    /**
     * Attribute names written with setValue: the transient, not-bindable and not-translatable keys
     * come from flag bits in setFlags, addProp writes the display order and createProp writes the
     * category.
     */
    public static final String TRANSIENT_KEY = "isTransient";
    public static final String NOT_BINDABLE_KEY = "not-bindable";
    public static final String NOT_TRANSLATABLE_KEY = "not-translatable";
    public static final String DISPLAY_ORDER_KEY = "displayOrder";
    public static final String CATEGORY_KEY = "prop.category";

    /**
     * Bit flags combined with | and decoded by setFlags. The five low bits map to standard
     * PropertyDescriptor settings and the others become attribute values, e.g. BOUND_MASK |
     * HIDDEN_MASK = 9 gives a bound, hidden property.
     */
    public static final int NO_MASK = 0;
    public static final int BOUND_MASK = 1;
    public static final int CONSTRAINED_MASK = 2;
    public static final int EXPERT_MASK = 4;
    public static final int HIDDEN_MASK = 8;
    public static final int PREFERRED_MASK = 16;
    @Deprecated
    public static final int PREFFERED_MASK = PREFERRED_MASK;
    public static final int NOT_TRANSLATABLE_MASK = 32;
    /**
     * These are separate bits from all the lower masks, so any combination of flags decodes each
     * bit independently.
     */
    public static final int TRANSIENT_MASK = 1048576;
    public static final int NOT_BINDABLE_MASK = 2097152;

    // Short names of the icon kinds, used by the bean infos' getIcon switches.
    public static final int ICON_COLOR_16 = ICON_COLOR_16x16, ICON_COLOR_32 = ICON_COLOR_32x32;
    public static final int ICON_MONO_16 = ICON_MONO_16x16, ICON_MONO_32 = ICON_MONO_32x32;

    /**
     * Every property and method name is resolved against this class by createProp and addMethod.
     */
    protected Class beanClass;
    private VisionBeanDescriptor desc;
    /**
     * Lists filled by the init hooks; each is set to null once its getter caches it, after which
     * further adds throw NullPointerException.
     */
    private ArrayList<PropertyDescriptor> properties;
    private ArrayList<MethodDescriptor> methods;
    private ArrayList<EventSetDescriptor> eventSets;
    /**
     * Stay null until the matching getter runs while its list holds at least one entry.
     */
    private EventSetDescriptor[] evtcache = null;
    private PropertyDescriptor[] propCache = null;
    private MethodDescriptor[] methCache = null;
    protected LoggerEx log;

    public DefaultBeanInfo(Class c, CustomizerDescriptor... customizerDescriptor) {
        this.log = LogUtil.getLogger("beaninfo." + getClass().getSimpleName());
        this.beanClass = c;
        this.desc = new VisionBeanDescriptor(this.beanClass);
        // A call with no customizers passes an empty array, which is still stored; only an
        // explicit null is skipped.
        if (customizerDescriptor != null) {
            this.desc.setValue("customizerDescriptorArray", customizerDescriptor);
        }

        // The lists must exist before the hooks run, since every add helper appends to them.
        this.properties = new ArrayList<>();
        this.methods = new ArrayList<>();
        this.eventSets = new ArrayList<>();

        // Each hook has its own try, so a failure is logged and the next hook still runs; entries
        // added before a hook threw are kept.
        try {
            this.initDesc();
        } catch (Exception ex) {
            this.log.error("Error in initDesc()", ex);
        }

        try {
            this.initProperties();
        } catch (Exception ex) {
            this.log.error("Error in initProperties()", ex);
        }

        try {
            this.initMethods();
        } catch (Exception ex) {
            this.log.error("Error in initMethods()", ex);
        }

        try {
            this.initEventSets();
        } catch (Exception ex) {
            this.log.error("Error in initEventSets()", ex);
        }
    }

    protected void addMethod(String name, Class arg, String displayName) throws SecurityException, NoSuchMethodException {
        this.addMethod(name, new Class[]{arg}, displayName);
    }

    /**
     * getMethod finds only public methods, inherited ones included, with exactly these parameter
     * types; a missing one throws NoSuchMethodException, which the constructor logs as an
     * initMethods error.
     */
    protected void addMethod(String name, Class[] args, String displayName) throws SecurityException, NoSuchMethodException {
        MethodDescriptor method = new MethodDescriptor(this.beanClass.getMethod(name, args));
        method.setDisplayName(displayName);
        this.methods.add(method);
    }

    protected void addMethod(MethodDescriptor method) {
        this.methods.add(method);
    }

    protected PropertyDescriptor createProp(String name, String display, String desc, String category) throws IntrospectionException {
        return this.createProp(name, display, desc, category, NO_MASK);
    }

    /**
     * PropertyDescriptor needs readable and writable accessors on beanClass named by the get/is
     * and set convention, or it throws IntrospectionException; the category attribute is set only
     * when non-null.
     */
    protected PropertyDescriptor createProp(String name, String display, String desc, String category,
                                            int flags) throws IntrospectionException {
        PropertyDescriptor prop = new PropertyDescriptor(name, this.beanClass);
        prop.setDisplayName(display);
        prop.setShortDescription(desc);
        if (category != null) {
            prop.setValue(CATEGORY_KEY,category);
        }

        setFlags(prop, flags);
        return prop;
    }


    /**
     * Same steps as the overload above, with the custom editor class set before the category and
     * flags.
     */
    protected PropertyDescriptor createProp(String name, String display, String desc, String category,
                                            int flags, Class<? extends SwingEditorSupport> customEditor) throws IntrospectionException {
        PropertyDescriptor prop = new PropertyDescriptor(name, this.beanClass);
        prop.setDisplayName(display);
        prop.setShortDescription(desc);
        prop.setPropertyEditorClass(customEditor);
        if (category != null) {
            prop.setValue(CATEGORY_KEY,category);
        }

        setFlags(prop, flags);

        return prop;
    }

    /**
     * Works only on a property already added, found by name through findProperty; an unknown name
     * throws IllegalArgumentException.
     */
    protected void setFlags(String propName, int flags) {
        PropertyDescriptor prop = findProperty(propName);
        if (prop == null) {
            throw new IllegalArgumentException("Property " + propName + " doesn't exist.");
        } else {
            setFlags(prop, flags);
        }
    }

    /**
     * All five standard flags are set from the mask, turning off those whose bit is clear, but the
     * three attribute values are only ever added. A later call without TRANSIENT_MASK leaves an
     * earlier isTransient value in place; flags 1048577 give a bound property with isTransient
     * true.
     */
    protected void setFlags(PropertyDescriptor prop, int flags) {
        prop.setBound((flags & BOUND_MASK) == BOUND_MASK);
        prop.setConstrained((flags & CONSTRAINED_MASK) == CONSTRAINED_MASK);
        prop.setExpert((flags & EXPERT_MASK) == EXPERT_MASK);
        prop.setHidden((flags & HIDDEN_MASK) == HIDDEN_MASK);
        prop.setPreferred((flags & PREFERRED_MASK) == PREFERRED_MASK);
        if ((flags & TRANSIENT_MASK) == TRANSIENT_MASK) {
            prop.setValue(TRANSIENT_KEY, Boolean.valueOf(true));
        }

        if ((flags & NOT_BINDABLE_MASK) == NOT_BINDABLE_MASK) {
            prop.setValue(NOT_BINDABLE_KEY, Boolean.valueOf(true));
        }

        if ((flags & NOT_TRANSLATABLE_MASK) == NOT_TRANSLATABLE_MASK) {
            prop.setValue(NOT_TRANSLATABLE_KEY, Boolean.valueOf(true));
        }
    }

    protected void addBoundProp(String name, String display, String desc, String category) throws IntrospectionException {
        this.addProp(this.createProp(name, display, desc, category, BOUND_MASK));
    }

    protected void addBoundProp(String name, String display, String desc, String category, int flags) throws IntrospectionException {
        // BOUND_MASK is ORed in, so callers pass only the extra flags.
        this.addProp(this.createProp(name, display, desc, category, BOUND_MASK | flags));
    }

    protected void addProp(String name, String display, String desc, String category, int flags, Class<? extends SwingEditorSupport> customEditor) throws IntrospectionException {
        this.addProp(this.createProp(name, display, desc, category, flags, customEditor));
    }

    protected void addProp(String name, String display, String desc, String category) throws IntrospectionException {
        this.addProp(name, display, desc, category, NO_MASK);
    }

    protected void addProp(String name, String display, String desc, int flags) throws IntrospectionException {
        // A null category means no category attribute is stored.
        this.addProp(name, display, desc, null, flags);
    }

    protected void addProp(String name, String display, String desc, String category, int flags) throws IntrospectionException {
        this.addProp(this.createProp(name, display, desc, category, flags));
    }

    protected void addTransientProp(String name, String display, String desc, int flags) throws IntrospectionException {
        this.addTransientProp(name, display, desc, null, flags);
    }

    protected void addTransientProp(String name, String display, String desc, String category, int flags) throws IntrospectionException {
        // TRANSIENT_MASK is ORed in, so the property always gets isTransient true whatever flags
        // are passed.
        PropertyDescriptor pd = this.createProp(name, display, desc, category,
                flags | TRANSIENT_MASK);
        this.addProp(pd);
    }

    protected void addTransientProp(String name, String display, String desc, String category,
                                    int flags, Class<? extends SwingEditorSupport> editor) throws IntrospectionException {
        PropertyDescriptor pd = this.createProp(name, display, desc, category,
                flags | TRANSIENT_MASK, editor);
        this.addProp(pd);
    }

    /**
     * Every add path ends here. The display order is the list size before the add, so properties
     * are numbered 0, 1, 2 in the order added.
     */
    protected void addProp(PropertyDescriptor prop) {
        prop.setValue(DISPLAY_ORDER_KEY, properties.size());
        this.properties.add(prop);
    }

    // used for subclasses that removed another bean's property.
    protected void removeProp(String name) {
        // Only the first property with that name is removed; an unknown name removes nothing but
        // the list is still renumbered.
        for (int i = 0; i < properties.size(); i++) {
            PropertyDescriptor prop = properties.get(i);
            if (prop.getName().equals(name)) {
                properties.remove(i);
                break;
            }
        }

        // Renumber 'displayOrder' to close the gap.
        for (int i = 0; i < properties.size(); i++) {
            PropertyDescriptor prop = properties.get(i);
            // This literal is the same key as DISPLAY_ORDER_KEY, so orders stay 0 to size-1 with
            // no gap.
            prop.setValue("displayOrder", i);
        }
    }

    protected PropertyDescriptor findProperty(String name) {
        // Searches the list while it exists and the cached array after getPropertyDescriptors has
        // dropped the list; returns null when no name matches.
        List<PropertyDescriptor> props = this.properties != null ? properties : Arrays.asList(this.propCache);

        for (PropertyDescriptor prop : props) {
            if (prop.getName().equals(name)) {
                return prop;
            }
        }

        return null;
    }

    protected void setForegroundProperty(String propName) {
        PropertyDescriptor prop = findProperty(propName);
        if (prop == null) {
            throw new IllegalArgumentException("Property " + propName + " doesn't exist.");
        } else {
            this.setForegroundProperty(prop);
        }
    }

    protected void setForegroundProperty(PropertyDescriptor prop) {
        // Stores the descriptor itself, not its name, on the bean descriptor.
        this.getBeanDescriptor().setValue("foregroundColorProperty", prop);
    }

    protected void setBackgroundProperty(String propName) {
        PropertyDescriptor prop = findProperty(propName);
        if (prop == null) {
            throw new IllegalArgumentException("Property " + propName + " doesn't exist.");
        } else {
            this.setBackgroundProperty(prop);
        }
    }

    protected void setBackgroundProperty(PropertyDescriptor prop) {
        this.getBeanDescriptor().setValue("backgroundColorProperty", prop);
    }

    protected void addEnumProp(String name, String display, String desc, String category, int[] values,
                               String[] names) throws IntrospectionException {
        this.addEnumProp(name, display, desc, category, values, names, NO_MASK);
    }

    protected void addEnumProp(String name, String display, String desc, String category, int[] values,
                               String[] names, int flags) throws IntrospectionException {
        // The property is created before the length check, so a bad name fails with
        // IntrospectionException before any length mismatch is reported.
        PropertyDescriptor prop = this.createProp(name, display, desc, category, flags);
        if (values.length != names.length) {
            throw new IllegalArgumentException("Bad input to add enumerated property.");
        } else {
            Object dummy = new Object();
            // Each entry takes three slots: display name, Integer value, then one Object shared by
            // all entries. E.g. values {0,1} and names {"Off","On"} give {"Off",0,x,"On",1,x}.
            Object[] enumValues = new Object[values.length * 3];

            for (int i = 0; i < values.length; ++i) {
                enumValues[i * 3] = names[i];
                enumValues[i * 3 + 1] = Integer.valueOf(values[i]);
                enumValues[i * 3 + 2] = dummy;
            }

            prop.setValue("enumerationValues", enumValues);
            this.addProp(prop);
        }
    }

    protected void addEnumProp(String name, String display, String desc, String category,
                               Class<? extends Enum> enumClass) throws IntrospectionException {
        addEnumProp(name, display, desc, category, enumClass, NO_MASK);
    }

    protected void addEnumProp(String name, String display, String desc, String category,
                               Class<? extends Enum> enumClass, int flags) throws IntrospectionException {
        // Constants are taken in declaration order, each with its integer from
        // TypeUtilities.toInteger and its label from toString, then the int-array overload builds
        // the property.
        Enum[] values = enumClass.getEnumConstants();

        int[] intValues = new int[values.length];
        String[] names = new String[values.length];

        for (int i = 0; i < values.length; i++) {
            intValues[i] = TypeUtilities.toInteger(values[i]);
            names[i] = values[i].toString();
        }

        addEnumProp(name, display, desc, category, intValues, names, flags);
    }

    protected void addEventSet(Class sourceClass, String eventSetName, Class listenerType,
                               String listenerMethodName) throws IntrospectionException {
        // The standard constructor derives the event class and the add and remove method names
        // from the set name by the JavaBeans convention.
        this.eventSets.add(new EventSetDescriptor(sourceClass, eventSetName, listenerType, listenerMethodName));
    }

    /**
     * Derives names from the capitalized set name and the listener's package: set "value" with
     * listener a.b.ValueListener looks up a.b.ValueEvent and addValueListener, removeValueListener
     * and getValueListeners.
     */
    protected void addEventSet(Class sourceClass, String eventSetName, Class listenerType,
                               String[] listenerMethodNames) throws IntrospectionException {
        char[] chars = eventSetName.toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        String capped = new String(chars);
        String packageName = listenerType.getName();
        if (!packageName.contains(".")) {
            packageName = "";
        } else {
            packageName = packageName.substring(0, packageName.lastIndexOf('.'));
        }

        Class eventObject;
        try {
            // A missing event class is reported through ErrorUtil.showError and the method returns
            // without adding a set and without throwing.
            eventObject = Class.forName(packageName + "." + capped + "Event");
        } catch (ClassNotFoundException e) {
            ErrorUtil.showError("Could not find appropriately named event object.", e);
            return;
        }

        this.addEventSet(sourceClass, eventSetName, listenerType, eventObject, listenerMethodNames,
            "add" + capped + "Listener",
            "remove" + capped + "Listener",
            "get" + capped + "Listeners");
    }

    protected void addEventSet(Class sourceClass, String eventSetName, Class listenerType, Class eventObjectType,
                               String[] listenerMethodNames) throws IntrospectionException {
        char[] chars = eventSetName.toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);
        String capped = new String(chars);
        this.addEventSet(sourceClass, eventSetName, listenerType, eventObjectType, listenerMethodNames,
            "add" + capped + "Listener",
            "remove" + capped + "Listener",
            "get" + capped + "Listeners");
    }

    /**
     * The add and remove methods must take exactly the listener type and the getter no arguments,
     * and each listener method must take exactly eventObjectType. Any failed lookup is reported
     * through ErrorUtil and the whole set is skipped.
     */
    protected void addEventSet(Class sourceClass, String eventSetName, Class listenerType,
                               Class eventObjectType, String[] listenerMethodNames,
                               String addListenerMethodName, String removeListenerMethodName,
                               String getListenerMethodName) throws IntrospectionException {
        Method add;
        Method rem;
        Method get;
        try {
            add = sourceClass.getMethod(addListenerMethodName, listenerType);
            rem = sourceClass.getMethod(removeListenerMethodName, listenerType);
            get = sourceClass.getMethod(getListenerMethodName);
        } catch (SecurityException se) {
            ErrorUtil.showError(se);
            return;
        } catch (NoSuchMethodException e) {
            ErrorUtil.showError("Could not find appropriately named listener control method.", e);
            return;
        }

        Method[] listenerMethods = new Method[listenerMethodNames.length];

        for (int i = 0; i < listenerMethodNames.length; ++i) {
            try {
                listenerMethods[i] = listenerType.getMethod(listenerMethodNames[i], eventObjectType);
            } catch (SecurityException se) {
                ErrorUtil.showError(se);
                return;
            } catch (NoSuchMethodException e) {
                ErrorUtil.showError("Could not find appropriately named listener method.", e);
                return;
            }
        }

        EventSetDescriptor descriptor = new EventSetDescriptor(eventSetName, listenerType, listenerMethods, add, rem, get);
        this.eventSets.add(descriptor);
    }

    /**
     * The hooks do nothing by default. They run from this class's constructor, so subclass fields
     * set in the subclass constructor are not yet assigned when they run.
     */
    protected void initProperties() throws IntrospectionException{}

    protected void initMethods() throws SecurityException, NoSuchMethodException {}

    protected void initEventSets() throws IntrospectionException {}

    protected void initDesc() {
        // These texts stay visible only when a subclass does not override initDesc.
        this.desc.setDisplayName("Display Name Not Set");
        this.desc.setShortDescription("Short Description Not Set");
    }

    @Override
    public final VisionBeanDescriptor getBeanDescriptor() {
        return desc;
    }

    @Override
    public final MethodDescriptor[] getMethodDescriptors() {
        // With no methods added this returns null, not an empty array, which the JavaBeans
        // Introspector takes as a request to use low-level reflection.
        if (this.methCache == null && this.methods.size() > 0) {
            this.methCache = this.methods.toArray(new MethodDescriptor[0]);
            this.methods = null;
        }

        return this.methCache;
    }

    @Override
    public final PropertyDescriptor[] getPropertyDescriptors() {
        // After caching, findProperty searches the array, so setFlags and the color helpers still
        // find properties by name.
        if (this.propCache == null && this.properties.size() > 0) {
            this.propCache = this.properties.toArray(new PropertyDescriptor[0]);
            this.properties = null;
        }

        return this.propCache;
    }

    @Override
    public EventSetDescriptor[] getEventSetDescriptors() {
        if (this.evtcache == null && this.eventSets.size() > 0) {
            this.evtcache = this.eventSets.toArray(new EventSetDescriptor[0]);
            this.eventSets = null;
        }

        return this.evtcache;
    }

    @Override
    public Image getIcon(int kind) {
        // SimpleBeanInfo.loadImage resolves the name against this class, and the leading slash of
        // the default path makes it start from the classpath root.
        return this.getIconResource(kind) == null ? null : this.loadImage(this.getIconResource(kind));
    }

    protected String getIconResource(int kind) {
        // E.g. path /images/components/ and prefix Button give
        // /images/components/ButtonColor16.gif for the 16x16 color kind; the default null prefix
        // returns null for every kind.
        String prefix = this.getIconPath() + this.getIconPrefix();
        if (this.getIconPrefix() == null) {
            return null;
        } else {
            switch (kind) {
                case ICON_COLOR_16x16:
                    return prefix + "Color16.gif";
                case ICON_COLOR_32x32:
                    return prefix + "Color32.gif";
                case ICON_MONO_16x16:
                    return prefix + "Mono16.gif";
                case ICON_MONO_32x32:
                    return prefix + "Mono32.gif";
                default:
                    return null;
            }
        }
    }

    protected String getIconPath() {
        return "/images/components/";
    }

    /**
     * Subclasses return a non-null prefix to get icons; unknown kinds still give null.
     */
    protected String getIconPrefix() {
        return null;
    }

    @Override
    public String toString() {
        return getBeanDescriptor().getName();
    }
}
