package com.garvozo.factorypmi.application.binding;

import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.QualityMonitor;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;

import java.awt.Component;
import java.awt.EventQueue;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JComponent;

/**
 * An abstract class representing a "Binding" between a source value and a target property. Although called a property adapter the majority of this class
 * goes towards storing and maintaining the value to be set on the property as well as tracking the source of that value.
 */
public abstract class AbstractPropertyAdapter implements PropertyAdapter, Adapter.ValueHolder {

    /**
     * The component this property adapter will be allowing a binding onto
     */
    protected Component target;

    /**
     * The name of the property that will be bound to
     */
    protected String targetPropertyName;

    /**
     * A container for the qualified value (value + quality) that may represent a final value for the target property. Depending on other properties in the
     * class the final value may or may not be assigned to the target property.
     */
    protected QualifiedValue value;

    /**
     * The class that the value to be assigned must adhere to
     */
    protected Class valueClass;

    /**
     * True when the target property is dynamic.
     */
    protected boolean isTargetPropertyDynamic = false;

    /**
     * Allow a user to opt out of having the component's overlay colors affected by that of the binding.
     */
    protected boolean overlayOptOut = false;

    /**
     * Holds a value received before the value class is known
     */
    private QualifiedValue tempValue;

    /**
     * The client context this binding is suppoed to run under
     */
    protected VisionClientContext appContext;

    /**
     * A cached setter so it is only looked up once
     */
    private Method setterMethod;

    /** The logger this binding writes out to */
    protected LoggerEx log = initLogger();

    /**
     * Decides whether incoming data should be applied to the target. Every value is currently used, so this always returns true.
     */
    public static boolean isDataUsed(QualifiedValue qv, Class<?> valueClass) {
        return true;
    }

    protected AbstractPropertyAdapter() {

    }

    protected boolean isDataUsed(QualifiedValue qv) {
        return isDataUsed(qv, getValueClass());
    }

    /**
     * Creates the logger for this binding, named after the concrete class.
     *
     * @return the logger
     */
    protected LoggerEx initLogger() {
        return VisionModule.getLogger("Binding."+getClass().getSimpleName());
    }

    @Override
    public void startup() {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void disconnect() {
        // Disconnects every source that can push updates to this binding.
        InteractionDescriptor[] idArray = getInteractions();
        for (int i = 0; i < idArray.length; i++) {
            idArray[i].disconnect();
        }
    }

    @Override
    public void connect(VisionClientContext appContext) {
        // The context is stored before the sources connect, because startupQuery reads the update
        // base from it.
        this.appContext = appContext;
        InteractionDescriptor[] idArray = getInteractions();
        for (int i = 0; i < idArray.length; i++) {
            idArray[i].connect();
        }
    }

    protected String getTargetDesc() {
        return target.getName() + "." + targetPropertyName;
    }

    @Override
    public boolean isValid() {
        // A binding is valid only while its target is still in a component tree, or is itself a
        // top-level container.
        return target != null && (target.getParent() != null || target instanceof TopLevelContainer);
    }

    /**
     * The descriptor of this component's path, starting at the binding root
     *
     * @return A string that looks like "window.Panel_101.Label_101.textProperty"
     */
    public String getTargetFullPath() {
        Component comp = getTarget();
        // Without a BindingRoot ancestor the path cannot be built, and a placeholder text is
        // returned.
        BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, comp);
        if (root != null) {
            return ((JComponent)root).getName() + "." + root.getPathForComponent(comp) + "." + getTargetPropertyName();
        } else {
            return "Unknown property path";
        }
    }

    /**
     * Get the target of the binding.
     *
     * @return the target of the binding
     */
    public Component getTarget() {
        return target;
    }

    /**
     * Set the target of the binding.
     *
     * @param component the target of the binding.
     */
    public void setTarget(Component component) {
        target = component;
    }

    /**
     * Get the target property of the binding.
     *
     * @return the target property of the binding.
     */
    public String getTargetPropertyName() {
        return targetPropertyName;
    }

    /**
     * Set the target property of the binding.
     *
     * @param name the target property of the binding.
     */
    public void setTargetPropertyName(String name) {
        targetPropertyName = name;
    }

    /** Ignored; the setter is looked up from the target's property descriptor. */
    @Deprecated
    public void setSetterMethodName(final String setterMethodName) {
    }

    /**
     * Get the value.
     *
     * @return the value.
     */
    public QualifiedValue getQValue() {
        return value;
    }

    /**
     * Set the value.
     *
     * @param value the value.
     */
    @Deprecated
    public void setValue(Object value) {
        this.setQValue(new BasicQualifiedValue(value));
    }

    /**
     * Set the Qualified value. Do a simple type check, attempting to assign the value we've been given in the
     * target class if there is a discrepancy
     */
    public void setQValue(QualifiedValue qualifiedValue) {
        // Until a value class is known, a null value is held back and set once setValueClass is
        // called. The first non-null value instead fixes the class from its own type.
        if(valueClass == null) {
            if(qualifiedValue == null || qualifiedValue.getValue() == null) {
                tempValue = qualifiedValue;
                return;
            } else {
                valueClass = qualifiedValue.getValue().getClass();
            }
        }

        try {
            if(qualifiedValue == null) {
                // A missing value becomes a null with Uncertain quality, so later code always has
                // a quality to read.
                qualifiedValue = new BasicQualifiedValue(null, QualityCode.Uncertain);
            }

            // additional conversion check
            if(qualifiedValue.getValue() != null
                    && qualifiedValue.getValue().getClass() != getValueClass()) {

                Object newVal = qualifiedValue.getValue();
                if(newVal != null) {
                    // A value of -1 with Uncertain quality is replaced by the value class's
                    // initial value before conversion.
                    if(newVal.equals(-1)
                            && QualityCode.Level.Uncertain == qualifiedValue.getQuality().getLevel()) {
                        // -1 with uncertain quality becomes the initial value of the value class
                        newVal = TypeUtilities.getInitValueForClass(getValueClass());
                    }

                    // String targets get the localized text form. Other targets are coerced, and a
                    // failure there can end in ClassCastException.
                    if(getValueClass() == String.class) {
                        newVal = TypeUtilities.toStringLocalized(newVal);
                    } else {
                        newVal = TypeUtilities.coerce(newVal,getValueClass());
                    }
                }

                qualifiedValue = new BasicQualifiedValue(newVal, qualifiedValue.getQuality(),
                                                         qualifiedValue.getTimestamp());
            }
            this.value = qualifiedValue;
        } catch (ClassCastException ex) {
            handleError(ex, QualityCode.Error_TypeConversion);
        }
    }

    /**
     * Change the quality of the target's property.
     */
    protected void updateQuality(QualityCode quality) {
        if (useQuality()) {
            ((QualityMonitor) target).updateQuality(targetPropertyName, quality);
        }
    }

    /**
     * Determine if we should enable the quality overlays on this property adapter: only when not opted out and the target is a QualityMonitor.
     */
    protected boolean useQuality() {
        return !isOverlayOptOut() && target instanceof QualityMonitor;
    }

    /**
     * Use the component's set value method to update the binding's target component.
     *
     * @param qv the QualifiedValue to update the component with
     */
    protected void updateValue(QualifiedValue qv) {
        // Target updates must run on the event dispatch thread. Calls from other threads are
        // posted there, and the value is applied later.
        if (EventQueue.isDispatchThread()) {
            updateQuality(qv.getQuality());
            setQValue(qv);
            // Sets quality before the value so the overlay matches even when the target is not
            // updated.
            if (isDataUsed(qv) && canUpdate()) {
                updateTarget();
            }
        } else {
            EventQueue.invokeLater(new EdtUpdateValue(qv));
        }
    }

    /**
     * Determine if this binding should even be attempting to update the target component; false when a null value would go to a primitive.
     */
    protected boolean canUpdate() {
        // Returns false when a null value would go to a primitive property, which the setter
        // cannot accept.
        return value != null && (value.getValue() != null || !isValueClassPrimitive());
    }

    /**
     * Runs updateValue on the event dispatch thread.
     */
    protected class EdtUpdateValue implements Runnable {
        QualifiedValue qv;

        EdtUpdateValue(QualifiedValue qv) {
            this.qv = qv;
        }

        public void run() {
            updateValue(qv);
        }
    }

    /**
     * Use the target component to determine what the set method is and use it to set the value. Handles dynamic properties and nulls for primitives.
     */
    protected void updateTarget() {
        Object value = this.value.getValue();
        if (target != null) {
            if (isTargetPropertyDynamic) {
                try {
                    DynamicPropertyProvider dpp = (DynamicPropertyProvider) target;
                    dpp.setPropertyValue(targetPropertyName, value);
                } catch (Exception ex) {
                    handleError(new Exception("Error assigning value '" + value + "' to dynamic property for binding\n" + getTargetFullPath(), ex), QualityCode.Error_Configuration);

                }
            } else if(value == null && isValueClassPrimitive()) {
                handleNullToPrimitive();
            } else {
                // The setter is looked up once and cached. If the lookup fails it stays null and
                // is tried again on the next update.
                if (setterMethod == null) {
                    try {
                        PropertyNode node = BindUtilities.getPropertyNode(target, targetPropertyName, false);
                        setterMethod = ((PropertyDescriptor)node.getProperty()).getWriteMethod();
                    } catch(RuntimeException ex) {
                        handleError(new Exception("Error finding property setter method for binding on\n"+getTargetFullPath(), ex), QualityCode.Error_Configuration);
                    }
                }

                if (setterMethod != null) {
                    try {
                        setterMethod.invoke(target, value);
                    } catch (Exception ex) {
                        // throw the target exception so the error gets reported correctly.
                        Throwable actualEx = ex;
                        if (ex instanceof InvocationTargetException) {
                            // Reports the exception the setter itself threw, not the reflection
                            // wrapper.
                            actualEx = ((InvocationTargetException)ex).getTargetException();
                        }
                        handleError(new Exception("Error setting property to '" + value + "' for binding on\n"+getTargetFullPath(), actualEx), QualityCode.Error_Configuration);
                    }
                }
            }
        }
    }

    /** The value class is primitive and the value was null. */
    protected void handleNullToPrimitive() {
        log.debugf("Cannot set primitive value to null on: %s", getTargetFullPath());
        updateQuality(QualityCode.Error_TypeConversion);
    }

    /**
     * Handle an generic exception that may have occurred or that was detected during binding. Outside the runtime it is shown in an
     * error dialog, in the runtime it is logged.
     *
     * @param ex the exception that occurred during binding
     * @param quality the quality to set on the target property
     */
    protected void handleError(Exception ex, QualityCode quality) {
        if (FPMISystem.getMode() != FPMISystem.Mode.RUNTIME) {
            ErrorUtil.showError(ex);
        } else {
            log.warn(ex.getMessage(), ex);
        }
        updateQuality(quality);
    }

    protected boolean isValueClassPrimitive() {
        // An unknown value class is treated as primitive, so a null is never passed to the setter.
        return valueClass == null || valueClass.isPrimitive();
    }

    /**
     * The class the value is converted to before it is set on the target.
     *
     * @return the value class
     */
    public Class getValueClass() {
        return valueClass;
    }

    /**
     * Set the value class
     *
     * @param newValueClass the class we're to require from now on
     */
    public void setValueClass(Class newValueClass) {
        // Replays any value that was held back while the class was unknown, now converted to the
        // new class.
        this.valueClass = newValueClass;

        if(tempValue != null) {
            setQValue(tempValue);
            tempValue = null;
        }
    }

    /**
     * True when we're sending our value to a dynamic property
     *
     * @return dynamic property setting used?
     */
    public boolean isTargetPropertyDynamic() {
        return isTargetPropertyDynamic;
    }

    /**
     * Specific instances can decide if they're binding to dynamic properties.
     */
    public void setTargetPropertyDynamic(boolean dynamic) {
        this.isTargetPropertyDynamic = dynamic;
    }

    /**
     * Describes the binding as its source names followed by the target name.
     */
    public String toString() {
        InteractionDescriptor[] idArray = getInteractions();
        StringBuilder sb = new StringBuilder();
        // Several sources are wrapped in brackets, for example "[a, b] ---> Label".
        if (idArray.length > 1) {
            sb.append("[");
        }
        for (int i = 0; i < idArray.length; i++) {
            sb.append(idArray[i].getSource().getName());
            if (i + 1 < idArray.length) {
                sb.append(", ");
            }
        }
        if (idArray.length > 1) {
            sb.append("]");
        }
        String name = "null";
        if (this.getTarget() != null) {
            name = this.getTarget().getName();
        }
        sb.append(" ---> ").append(name);
        return sb.toString();
    }

    public boolean isOverlayOptOut() {
        return overlayOptOut;
    }

    public void setOverlayOptOut(boolean overlayOptOut) {
        this.overlayOptOut = overlayOptOut;
    }
}
