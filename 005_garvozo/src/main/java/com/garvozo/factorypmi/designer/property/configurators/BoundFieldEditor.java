/*
 * Small editor row that accepts either a binding, written as a property path inside braces, or,
 * when literals are enabled, a positive integer. The constructor creates the validating wrapper
 * around the shared text field before adding it, then adds an icon-only button running
 * InsertPropertyAction. That action writes a chosen path into the field and rejects properties
 * whose type does not fit bindingType. setPLD and getPLD convert between a
 * PropertyListenerDescriptor and the braced text, resolving paths against the workspace's selected
 * container.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.PropertyListenerDescriptor;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.swing.JideButton;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class BoundFieldEditor<T> extends JPanel {
    
    JTextField textField = new JTextField();
    ValidatedTextField bindingPath;
    JButton btn;
    Class<T> bindingType;
    InsertPropertyAction insertedAction;
    VisionDesignerImpl vdi;
    /**
     * Read on every validation, so changing it after construction changes what the field accepts.
     */
    boolean supportsLiterals = false;
    
    private static final int MINIMUM_LITERAL_VALUE = 0;
    
    public BoundFieldEditor(VisionDesignerImpl vdi, final Class<T> type) {
        super(new MigLayout("ins 0","[grow,fill]rel[]","sg r"));
        
        this.vdi = vdi;
        this.bindingType = type;
        
        validateBinding();
        insertedAction = new InsertPropertyAction(vdi, TextlikeComponent.of(textField)) {
                @Override
                protected boolean validateSelection(PropertyNode pn) {
                    
                    Class<?> pnType = BindUtilities.getPropertyType(pn.getProperty());

                    // Primitive property types are boxed first so that, for example, an int
                    // property passes when bindingType is Integer.
                    if (pnType.isPrimitive()) {
                        pnType = TypeUtilities.getWrapperType(pnType);
                    }
                    
                    // Assignability runs from bindingType to the property type, so a bindingType
                    // of Number accepts Integer and Double properties.
                    if (!bindingType.isAssignableFrom(pnType)) {
                        ErrorUtil.showError("Selected property is not a "+bindingType.getSimpleName());
                        return false;
                    }
                    return true;
                }
            };
        btn = new JideButton(insertedAction);
        btn.setText("");
        
        add(bindingPath);
        add(btn);
    }
    
    protected void validateBinding() {
        
        bindingPath = new ValidatedTextField(textField) {
            @Override
            protected String validate(String text) {
                
                if (isSupportsLiterals()) {
                    try {
                        // Braced text counts as a binding even in literal mode and skips the
                        // number check.
                        if (text.startsWith("{") && text.endsWith("}")) {
                            return null;
                        }
                        
                        // Only positive integers pass: "5" is accepted, "0" and "-3" are rejected,
                        // and text such as "abc" lands in the NumberFormatException branch.
                        if (Integer.parseInt(text)<=0)
                        {
                            return "Enter a valid numeric value.";
                        }
                        return null;
                    }
                    catch (NumberFormatException nfe) {
                        return "Enter an valid numeric value.";
                    }
                }
                else {
                    // Without literal support, only non-empty text both starting with "{" and
                    // ending with "}" is accepted.
                    if (text==null || "".equals(text)||!text.startsWith("{")||!text.endsWith("}"))
                    {
                        return "Enter a valid binding.";
                    }
                    
                    return null;
                }
            }
        };
    }
    
    public void init() {
        // Points the insert action back at the same text field, resetting its state for a new
        // editing session.
        insertedAction.reset(TextlikeComponent.of(textField));
    }
    
    public void setPLD(PropertyListenerDescriptor pld) {
        
        if (pld==null) {
            textField.setText("");
        }
        else {
            // The source component's path is taken from its own BindingRoot, giving text such as
            // "{Root Container.Label.text}".
            BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, pld.getSource());
            String path = root.getPathForComponent(pld.getSource());
            textField.setText("{"+path+"."+pld.getSourceProperty()+"}");
        }
    }
    
    public PropertyListenerDescriptor getPLD() throws Exception {
        // Drops the first and last characters to remove the braces, so the field is expected to
        // hold bound text as isBound checks.
        return BindUtilities.getPLDForPath(vdi.getWorkspace().getSelectedContainer(), textField.getText().substring(1, textField.getText().length()-1));
    }
    
    public String getText() {
        return textField.getText();
    }
    
    public boolean isBound() {
        // Only checks the surrounding braces, not whether the path resolves.
        return textField.getText().startsWith("{") && textField.getText().endsWith("}");
    }
    
    public boolean isEmpty() {
        return textField.getText().equals("");
    }
    
    public void setLiteralValue(T value) {
        textField.setText(TypeUtilities.toString(value));
    }
    
    public T getLiteralValue() {
        // Converts the raw text to bindingType with TypeUtilities; the cast to T is unchecked.
        return (T)TypeUtilities.coerce(textField.getText(), bindingType);
    }
    
    protected String toString(T value) {
        return TypeUtilities.toString(value);
    }

    public boolean isSupportsLiterals() {
        return supportsLiterals;
    }

    public void setSupportsLiterals(boolean supportsLiterals) {
        this.supportsLiterals = supportsLiterals;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Propagates the enabled state to the field, the button and the action so that none of
        // them stays usable while the panel is disabled.
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        btn.setEnabled(enabled);
        insertedAction.setEnabled(enabled);
    } 
}
