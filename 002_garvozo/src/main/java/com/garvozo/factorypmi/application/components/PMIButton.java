/*
 * A push button with "Button" text. initialize sets the designer default colors. setDefaultBtn
 * registers or clears the button as its root pane's default button, and swaps the foreground when
 * the colors are still the defaults. paintComponent chooses between full painting and a simple
 * background. doClick is annotated for scripting.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.vision.api.client.components.model.AbstractVisionButton;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Drops the opaque, antialias and background3D properties and maps enabled to componentEnabled.
 */
@PropertyAmendments(
        renames = {
                @PropRenamed(oldName = "enabled", newName = "componentEnabled")},
        removals = {
                @PropRemoved("opaque"),
                @PropRemoved("antialias"),
                @PropRemoved("background3D")}
)
public class PMIButton extends AbstractVisionButton implements DesignerInitializable {

    private boolean defaultButton = false;

    public PMIButton() {
        super("Button");
        setPreferredSize(new Dimension(71, 27));
    }

    @Override
    public void initialize() {
        setContentAreaFilled(true);
        setBackground(DEFAULT_BACKGROUND_COLOR);
        setForeground(DEFAULT_FOREGROUND_COLOR);
    }

    public String toString() {
        return "PMIButton: " + getText();
    }

    public boolean isDefaultBtn() {
        return defaultButton;
    }

    public void setDefaultBtn(boolean setDefault) {
        this.defaultButton = setDefault;
        // getRootPane returns null before the button is placed in a window hierarchy; in that case
        // only the flag and colors change.
        JRootPane rp = SwingUtilities.getRootPane(this);
        if (rp != null) {
            if (setDefault) {
                rp.setDefaultButton(this);
            } else {
                // Passing false clears the root pane's default button, whichever button it was.
                rp.setDefaultButton(null);
            }
        }

        // Need some logic to reset the foreground and background if this is being changed. However, this only
        // needs to change if this button has the default colors:
        if (setDefault) {
            // Only a button with both default colors gets the Base000 foreground. For example, a
            // button with a custom background keeps its foreground.
            if (getForeground().equals(DEFAULT_FOREGROUND_COLOR) && getBackground().equals(DEFAULT_BACKGROUND_COLOR)) {
                setForeground(IgnitionLookAndFeel.Colors.Base000);
            }
        } else {
            // Undo what we did: set the foreground to the default if we had changed it
            if (getForeground().equals(IgnitionLookAndFeel.Colors.Base000) && getBackground().equals(IgnitionLookAndFeel.Colors.Primary)) {
                setForeground(DEFAULT_FOREGROUND_COLOR);
            }
        }
    }


    @Override
    public void setBackground(Color backgroundColor) {
        super.setBackground(backgroundColor);
        // The alpha is adjusted with DEFAULT_BACKGROUND_COLOR as the reference color.
        IgnitionLookAndFeel.setAdjustedAlpha(this, DEFAULT_BACKGROUND_COLOR);
    }

    @Override
    public void setBorderPainted(boolean borderPainted) {
        super.setBorderPainted(borderPainted);
        IgnitionLookAndFeel.setAdjustedAlpha(this, DEFAULT_BACKGROUND_COLOR);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A non-default background with no border and a filled content area only gets the simple background;
        // everything else is painted normally.
        if (getBackground().equals(DEFAULT_BACKGROUND_COLOR) || isBorderPainted() || !isContentAreaFilled()) {
            super.paintComponent(g);
        } else {
            super.paintSimpleBackground(g);
        }
    }

    // The body only delegates to the superclass; the override exists to carry the @ScriptFunction
    // annotation.
    @ScriptFunction
    @Override
    public void doClick() {
        super.doClick();
    }
}
