/*
 * Holds the description of one customizer: its class, plus the name, command string, mnemonic,
 * short description, accelerator keystroke text and optional icon used to present it. The shorter
 * constructors chain into the seven-argument one, filling in the DEFAULT_ constants and a null
 * icon. CommonBeanInfo's deprecated constructor wraps a bare customizer class this way. The fields
 * are private and have no setters, so a descriptor never changes after construction.
 */
package com.garvozo.vision.api.designer.beans;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

public class CustomizerDescriptor {

    public static final String DEFAULT_NAME = "Component Customizer";
    public static final String DEFAULT_COMMAND = "customizer-command";
    /**
     * Boxed key code of the C key, taken from KeyEvent.
     */
    public static final Integer DEFAULT_MNEMONIC = new Integer(KeyEvent.VK_C);
    public static final String DEFAULT_DESCRIPTION = "Shows the default component customizer for selected components";
    /**
     * Kept as text rather than a KeyStroke object, in Swing's KeyStroke string syntax.
     */
    public static final String DEFAULT_KEYSTROKE = "ctrl pressed U";

    private Class valueClass;
    private String valueName;
    private String valueCommand;
    private Integer valueMnemonic;
    private String valueShortDescription;
    private String valueAccelKeystroke;
    private Icon valueIcon;

    // uses the default values for everything but the class
    public CustomizerDescriptor(Class cls) {
        // The icon also ends up null, through the six-argument constructor.
        this(cls, DEFAULT_NAME, DEFAULT_COMMAND, DEFAULT_MNEMONIC, DEFAULT_DESCRIPTION, DEFAULT_KEYSTROKE);
    }

    public CustomizerDescriptor(Class valueClass, String valueName, String valueCommand, Integer valueMnemonic, String valueShortDescription, String valueAccelKeystroke) {
        this(valueClass, valueName, valueCommand, valueMnemonic, valueShortDescription, valueAccelKeystroke, null);
    }

    /**
     * Arguments are stored as given, with no null checks; equals dereferences valueClass, so the
     * class must be non-null for comparisons.
     */
    public CustomizerDescriptor(Class valueClass, String valueName, String valueCommand, Integer valueMnemonic, String valueShortDescription, String valueAccelKeystroke, Icon icon) {
        this.valueClass = valueClass;
        this.valueName = valueName;
        this.valueCommand = valueCommand;
        this.valueMnemonic = valueMnemonic;
        this.valueShortDescription = valueShortDescription;
        this.valueAccelKeystroke = valueAccelKeystroke;
        this.valueIcon = icon;
    }

    /**
     * Only the customizer class is compared, so descriptors with different names, keystrokes or
     * icons are still equal; a null or non-descriptor argument gives false.
     */
    public boolean equals(Object obj) {
        if (obj instanceof CustomizerDescriptor) {
            return this.valueClass.equals( ((CustomizerDescriptor)obj).getValueClass() );
        }
        return false;
    }

    public String getValueAccelKeystroke() {
        return valueAccelKeystroke;
    }

    public Class getValueClass() {
        return valueClass;
    }

    public String getValueCommand() {
        return valueCommand;
    }

    /**
     * Null whenever either shorter constructor was used.
     */
    public Icon getIcon() {
        return valueIcon;
    }

    public Integer getValueMnemonic() {
        return valueMnemonic;
    }

    public String getValueName() {
        return valueName;
    }

    public String getValueShortDescription() {
        return valueShortDescription;
    }
}
