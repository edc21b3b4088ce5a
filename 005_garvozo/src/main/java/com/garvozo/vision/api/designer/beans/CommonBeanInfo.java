package com.garvozo.vision.api.designer.beans;

import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.editors.RotationEditor;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.QualityMonitor;
import com.garvozo.vision.api.client.components.model.security.ComponentPermissions;
import com.garvozo.vision.api.client.components.model.security.ComponentRestriction;

import java.awt.Component;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A common base class for the rest of the bean info's in vision.
 */
public class CommonBeanInfo extends DefaultBeanInfo {
    /**
     * An entry in the beanDescriptor where you can put a TagDropHandler object directly.
     */
    public static final String TAG_DROP_HANDLER_KEY = "tagDropHandler";
    /**
     * Bean descriptor key for a double-click customizer.
     */
    public static final String DOUBLE_CLICK_CUSTOMIZER_KEY = "dbl-click-customizer";

    /**
     * An entry in the beanDescriptor where you can put a DblClickHandler object directly.
     */
    public static final String DOUBLE_CLICK_HANDLER = "dbl-click-handler";

    /**
     * An entry in the beanDescriptor where you can put a EditDoubleClickHandler object directly.
     */
    public static final String EDIT_CLICK_HANDLER = "edit-click-handler";

    /**
     * An entry in the beanDescriptor where you can put a RightClickHandler object directly.
     */
    public static final String RIGHT_CLICK_HANDLER = "right-click-handler";

    /**
     * An entry in the beanDescriptor where you can put a list of {@link ComponentRestriction} objects.
     */
    public final static String SECURITY_RESTRICTIONS = "security-restrictions";

    /**
     * An entry in the beanDescriptor where you can put a TermFinder class.
     */
    public final static String TERM_FINDER_CLASS = "term-finder-class";


    /**
     * Property category names; the property editor groups properties under these.
     */
    public static final String CAT_COMMON = "Common";
    public static final String CAT_APPEARANCE = "Appearance";
    public static final String CAT_POSITION = "Position";
    public static final String CAT_BEHAVIOR = "Behavior";
    public static final String CAT_DATA = "Data";
    public static final String CAT_LAYOUT = "Layout";
    public static final String CAT_DEPRECATED = "Deprecated";

    /// CONSTRUCTORS ///

    public CommonBeanInfo(Class c) {
        // With a null descriptor array the bean gets no customizer.
        this(c, (CustomizerDescriptor[]) null);
    }

    @Deprecated
    public CommonBeanInfo(Class c, Class customizer) {
        // A null customizer class gives no descriptors; otherwise it is wrapped with all default
        // names and keystrokes.
        this(c, customizer == null ? null : new CustomizerDescriptor[]{new CustomizerDescriptor(customizer)});
    }

    /**
     * Order matters: the superclass builds the bean descriptor first, then the tag drop handler
     * and the security restrictions are stored in it.
     */
    public CommonBeanInfo(Class c, CustomizerDescriptor... custDesc) {
        super(c, custDesc);
        installTagDropHandler();

        // The list is filled by the overridable hook and then stored under SECURITY_RESTRICTIONS,
        // so subclasses add to it and do not replace it.
        List<ComponentRestriction> restrictions = new ArrayList<>();
        initComponentRestrictions(restrictions);
        getBeanDescriptor().setValue(SECURITY_RESTRICTIONS, restrictions);
    }

    protected void installTagDropHandler() {
        // A subclass may return null here, and then no handler is stored under
        // TAG_DROP_HANDLER_KEY.
        TagDropHandler handler = createTagDropHandler();
        if (null != handler) {
            // Only the default implementation gets the tooltip binding; any other handler is
            // stored as it is.
            if (handler instanceof DefaultTagDropHandler) {
                configureTagDropHandler((DefaultTagDropHandler) handler);
            }
            getBeanDescriptor().setValue(TAG_DROP_HANDLER_KEY, handler);
        }
    }

    /**
     * @return a new TagDropHandler to be installed into this bean descriptor. May return null.
     */
    protected TagDropHandler createTagDropHandler() {
        // The default handler is built with this bean info.
        return new DefaultTagDropHandler(this);
    }

    /**
     * Invoked on TagDropHandler instances created by createTagDropHandler(), when that
     * implementation is a DefaultTagDropHandler. The default implementation installs
     * a binding for the tooltip. Does nothing for non-default implementations.
     */
    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        // A dropped tag's Tooltip property is bound to the component's toolTipText.
        handler.addBinding(WellKnownTagProps.Tooltip, "toolTipText");
    }


    /**
     * Every component can have its scripts disabled; hide, disable and the access-denied overlay
     * are added only when the bean supports them.
     */
    protected void initComponentRestrictions(List<ComponentRestriction> componentRestrictions) {
        componentRestrictions.add(ComponentPermissions.DISABLE_SCRIPTS);

        // Hiding is offered only if a "visible" property has been registered, so this depends on
        // properties being set up before this runs.
        if (findProperty("visible") != null) {
            componentRestrictions.add(ComponentPermissions.HIDE);
        }

        // Disabling needs the EnabledEx contract; a plain setEnabled is not enough.
        if (EnabledEx.class.isAssignableFrom(beanClass)) {
            componentRestrictions.add(ComponentPermissions.DISABLE);
        }

        if (QualityMonitor.class.isAssignableFrom(beanClass)) {
            componentRestrictions.add(ComponentPermissions.ACCESS_DENIED_OVERLAY);
        }
    }

    /**
     * Initializes properties we want every component to have.
     * This can be safely overridden to do more, just be sure to call super.initProperties().
     */
    protected void initProperties() throws IntrospectionException {
        // The trailing numbers are flags passed on to addProp.
        addProp("preferredSize", "Size", "", CAT_LAYOUT, 8);
        addProp("bounds", "Bounds", "The bounds of the component", CAT_LAYOUT, 8);
        addProp("name", "Name", "The name of this component.", CAT_COMMON, 49);
        // componentEnabled is registered only for EnabledEx beans, the same condition that adds
        // the DISABLE restriction.
        if (EnabledEx.class.isAssignableFrom(beanClass)) {
            addProp("componentEnabled", "Enabled", "If disabled, a component cannot be used.", CAT_COMMON);
        }

        // If the bean overrides setVisible instead of inheriting JComponent's, visible is added
        // with flag 1; otherwise it gets no flags.
        try {
            if (!beanClass.getMethod("setVisible", boolean.class).getDeclaringClass().equals(JComponent.class))
                addProp("visible", "Visible", "If disabled, the component will be hidden.", CAT_COMMON, 1);
            else
                addProp("visible", "Visible", "If disabled, the component will be hidden.", CAT_COMMON);
        } catch (NoSuchMethodException | SecurityException ignored) {
        }

        addProp("border", "Border", "The border surrounding this component. NOTE that the border is unaffected by rotation.", CAT_COMMON);
        addProp("toolTipText", "Mouseover Text", "The text that is displayed in the tooltip which pops up on mouseover of this component.", CAT_COMMON);

        addProp("font", "Font", "Font of text on this component.", CAT_APPEARANCE);
        addProp("foreground", "Foreground Color", "The foreground color of the component.", CAT_APPEARANCE);
        addProp("background", "Background Color", "The background color of the component.", CAT_APPEARANCE);
        addProp("opaque", "Opaque", "If false, backgrounds are not drawn. If true, backgrounds are drawn.", CAT_COMMON);

        // Tells the bean info which properties hold the foreground and background colors.
        setForegroundProperty("foreground");
        setBackgroundProperty("background");

        // Only extensible components get the extensionFunctions property, registered without a
        // category.
        if (ExtensibleComponent.class.isAssignableFrom(beanClass))
            addProp("extensionFunctions", "Extension Functions", "", 8);
    }

    /**
     * Adds a default cursorCode property. By default, will use the "Common" category.
     */
    protected void addCursorCode() throws IntrospectionException {
        // Flags of 0 mean no extra flags on the property.
        addCursorCode(0);
    }

    /**
     * Adds a default cursorCode property, using the provided flags.
     */
    protected void addCursorCode(int flags) throws IntrospectionException {
        // The codes and labels are matched by position, so both arrays must stay the same length
        // and in the same order; 12 and 13 come after 3 so that Hand and Move follow Wait in the
        // list.
        addEnumProp(
                "cursorCode",
                "Cursor", "The mouse cursor to use when hovering over this component.",
                CAT_COMMON,
                new int[]{0, 1, 2, 3, 12, 13, 4, 5, 6, 7, 8, 9, 10, 11},
                new String[]{"Default", "Crosshair", "Text", "Wait", "Hand", "Move", "SW Resize", "SE Resize",
                        "NW Resize", "NE Resize", "N Resize", "S Resize", "W Resize", "E Resize"}, flags);
    }

    /**
     * Adds quality code properties named dataQuality and quality.
     */
    protected void addDataQuality() throws IntrospectionException {
        // Both are transient, so their values are not saved; dataQuality is kept under Deprecated
        // next to quality.
        addTransientProp("dataQuality", "Data Quality", "The data quality code for any tag bindings on this component.", CAT_DEPRECATED, 5);
        addTransientProp("quality", "Quality", "The data quality code for any bindings on this component.", CAT_DATA, 5);
    }

    protected void addRotation() throws IntrospectionException, SecurityException {
        // Rotation gets its own editor, so it is built as a descriptor and not passed to addProp
        // by name.
        PropertyDescriptor rotateProp = createProp("rotation", "Rotation", "The angle of rotation in degrees.", CAT_APPEARANCE);
        rotateProp.setPropertyEditorClass(RotationEditor.class);
        addProp(rotateProp);
    }

    /**
     * Hook for the visual properties; by default it only adds rotation.
     */
    protected void addVisualProps() throws IntrospectionException, SecurityException {
        addRotation();
    }


    protected void initEventSets() throws IntrospectionException {
        // Every component gets property-change, mouse and mouse-motion events; focus and key
        // events need addInputEventSets.
        addJComponentEventSets(this);
    }

    public static void addJComponentEventSets(DefaultBeanInfo info) throws IntrospectionException {
        info.addEventSet(JComponent.class, "propertyChange", PropertyChangeListener.class, "propertyChange");
        info.addEventSet(Component.class, "mouse", MouseListener.class,
                new String[]{"mouseClicked", "mouseEntered", "mouseExited",
                        "mousePressed", "mouseReleased"});
        // Mouse-motion names the event class explicitly, unlike the mouse set just before it.
        info.addEventSet(Component.class, "mouseMotion", MouseMotionListener.class, MouseEvent.class,
                new String[]{"mouseDragged", "mouseMoved"});

    }

    /**
     * Adds listeners that can possibly receive focus and keyboard events. This should
     * ONLY be called for components that can actually receive focus. This should NOT
     * be called for container components, like tabbed panes or wells.
     * <p>
     * This method must be called explicitly by a sub-class of CommonBeanInfo.
     */
    public static void addInputEventSets(DefaultBeanInfo info) throws IntrospectionException {
        addFocusEvents(info);
        addKeyEvents(info);
    }

    protected static void addFocusEvents(DefaultBeanInfo info) throws IntrospectionException {
        info.addEventSet(Component.class, "focus", FocusListener.class, new String[]{"focusGained", "focusLost"});
    }

    protected static void addKeyEvents(DefaultBeanInfo info) throws IntrospectionException {
        info.addEventSet(Component.class, "key", KeyListener.class, new String[]{"keyPressed", "keyReleased", "keyTyped"});

    }
}
