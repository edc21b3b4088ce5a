/*
 * A one-shot Swing button whose "writing" state is simply value being equal to setValue. A press,
 * after an optional confirmation dialog from the context's GUI utilities, stores setValue into
 * value. setValue(int) then swaps the caption to the pending text, re-runs evaluateEnabled and
 * fires a "value" change. When value is later set to anything else, the normal caption and enabled
 * state come back. The text setters refresh the caption only for the state currently shown.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.vision.api.client.components.model.AbstractVisionButton;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.border.Border;

/**
 * A button that keeps track of its writing state and changes both its enabled state and text to
 * reflect it. Pressing it sets the value that it controls to the configured set value (by default
 * "1"), optionally after asking for confirmation.
 */
@PropertyAmendments(
    removals = {
        @PropRemoved("background3D")
    },
    renames = {
        @PropRenamed(oldName = "enabled", newName = "componentEnabled")
    }
)
public class PMIControlButton extends AbstractVisionButton implements ActionListener, LocaleListener, DesignerInitializable {

    // Controlled value: with the defaults value 0 and setValue 1, a press makes value 1, so the
    // button shows "Writing..." and disables itself; once value is set back to 0, the normal text
    // and enabled state return.
    int value = 0;
    int setValue = 1;
    boolean disableWhileWriting = true;
    String normalText = "One-Shot Button";
    String writePendingText= "Writing...";

    boolean confirm = false;
    String confirmText = "Are you sure?";
    
    // The button registers itself as its own action listener, so every press reaches
    // actionPerformed.
    public PMIControlButton() {
        super("One-Shot Button");
        setFont(new Font("Dialog",Font.BOLD,12));
        setPreferredSize(new Dimension(110,27));
        addActionListener(this);
    }

    @Override
    public void initialize() {
        // Replaces the constructor's 110-pixel preferred width with 142 and applies the default
        // colours.
        setPreferredSize(new Dimension(142, 27));
        
        setBackground(DEFAULT_BACKGROUND_COLOR);
        setForeground(DEFAULT_FOREGROUND_COLOR);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        WindowUtilities gui = context.getGuiUtil();
        // Short-circuit: with confirm false no dialog is shown; otherwise only an answer equal to
        // Boolean.TRUE writes, so false or null leaves value unchanged.
        if (!confirm || Boolean.TRUE.equals(gui.confirm(getConfirmText(), TranslationUtils._t(this, "words.confirm")))) {
            setValue(getSetValue());
        }
    }

    @Override
    public void evaluateEnabled() {
        // Enabled only when all three hold: the component-enabled property is set, the
        // "vision-disabled-permissions" client property is not TRUE, and the button is not writing
        // while disableWhileWriting is on.
        boolean en = isComponentEnabled();
        en &= !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions"));
        en &= !disableWhileWriting || !writing();
        setEnabled(en);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        int old = this.value;
        this.value = value;
        // The caption is chosen and the enabled state refreshed before the change event, so
        // listeners see a consistent button.
        setText(writing() ? writePendingText : normalText);
        evaluateEnabled();
        firePropertyChange("value", old, value);
    }
    
    // True whenever value equals setValue, however value got there, including a value that was
    // written from outside.
    private boolean writing() {
        return (value == setValue);
    }
    
    public int getSetValue() {
        return setValue;
    }

    // Caption and enabled state are not refreshed here; they follow the new setValue at the next
    // setValue(int) call.
    public void setSetValue(int setValue) {
        int old = this.setValue;
        this.setValue = setValue;
        firePropertyChange("setValue", old, setValue);
    }

    public boolean isDisableWhileWriting() {
        return disableWhileWriting;
    }

    public void setDisableWhileWriting(boolean disableWhileWriting) {
        this.disableWhileWriting = disableWhileWriting;
        evaluateEnabled();
    }
    
    public String getNormalText() {
        return TranslationUtils.t(this, normalText);
    }

    public void setNormalText(String normalText) {
        String old = this.normalText;
        this.normalText = normalText;
        firePropertyChange("normalText", old, normalText);
        // The caption changes only when not writing, so a pending-write caption stays visible.
        if (!writing()) setText(normalText);
    }

    public String getWritePendingText() {
        return TranslationUtils.t(this, writePendingText);
    }

    public void setWritePendingText(String writePendingText) {
        String old = this.writePendingText;
        this.writePendingText = writePendingText;
        firePropertyChange("writePendingText", old, writePendingText);
        if (writing()) setText(writePendingText);
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public String getConfirmText() {
        return TranslationUtils.t(this, confirmText);
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    @Override
    public void localeChanged(Locale newLocale) {
        // This is the static default for option panes created afterwards, not only for this
        // button.
        JOptionPane.setDefaultLocale(newLocale);
        Border border = getBorder();
        if (border instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder)border).localeChanged(newLocale);
        }
        repaint();
    }

    @Override
    public void setBackground(Color backgroundColor) {
        super.setBackground(backgroundColor);
        // Called from both setBackground and setBorderPainted, so the look-and-feel adjustment is
        // repeated whenever either property changes.
        IgnitionLookAndFeel.setAdjustedAlpha(this, DEFAULT_BACKGROUND_COLOR);
    }
    
    @Override
    public void setBorderPainted(boolean borderPainted) {
        super.setBorderPainted(borderPainted);
        IgnitionLookAndFeel.setAdjustedAlpha(this, DEFAULT_BACKGROUND_COLOR);
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        // A non-default background with no border and a filled content area gets the simple
        // background; every other case uses the normal button painting.
        if (!getBackground().equals(DEFAULT_BACKGROUND_COLOR) && !isBorderPainted() && isContentAreaFilled()) {
            super.paintSimpleBackground(g);
        }
        else {
            super.paintComponent(g);
        }
    }
    
}
