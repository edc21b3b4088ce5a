/*
 * An abstract Swing formatted text field that adds a protected edit mode, editable and
 * non-editable background colours, permission-aware enabling, translated tooltips, data-quality
 * overlays and a startup/shutdown lifecycle. Subclasses supply the formatter factory, which is
 * rebuilt whenever the locale changes. A single ProtectionListener shares its primed flag and the
 * lastKeyCode field with isEditing. That lets setValue drop external updates while the user is
 * typing. In protected mode the field stays read-only until Enter or a double-click primes it, and
 * it locks again on Escape, focus loss or a committed value.
 */
package com.garvozo.vision.api.client.components.model;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.SimpleBoundTagAdapter;
import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.binding.StyleProvider;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.text.ParseException;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

@PropertyAmendments(
    removals = {
        @PropRemoved("opaque"),
        @PropRemoved("antialias")
    },
    renames = {}
)
public abstract class BaseFormattedTextField extends JFormattedTextField
    implements MutableDynamicPropertyProvider, VisionComponent, StyleProvider,
    TouchscreenMouseListener.TouchscreenEnabledComponent, EnabledEx, LocaleListener {
    // A one-pixel, square-cornered line border in a fixed colour.
    public static class SafeFocusHighlightBorder extends LineBorder {
        public SafeFocusHighlightBorder() {
            super(new Color(243, 182, 70), 1, false);
        }
    }


    // Assigned by startupComponent and cleared by shutdownComponent, so it is null outside that
    // window.
    protected VisionClientContext context;

    protected boolean protectedMode = false;
    protected boolean commitOnFocusLost = true;
    protected boolean rejectUpdatesDuringEdit = true;

    protected Color editableBackground = Color.white;

    protected Color nonEditableBackground = new Color(241, 241, 241);

    protected int touchscreenMode = 1;

    // The key code of the most recent key press, reset to 0 on focus gain and when protected
    // editing is primed; isEditing treats VK_ENTER here as "edit finished".
    private int lastKeyCode = 0;

    protected boolean antialias = false;

    private Border nonFocusedBorder;

    // One ProtectionListener instance is registered for key, mouse, focus and "value" events so
    // they all share its primed flag. The default preferred size is 64x22.
    public BaseFormattedTextField() {
        styleListener = new StyleListener(this);
        addPropertyChangeListener(styleListener);

        setPreferredSize(new Dimension(64, 22));
        super.setBackground(editableBackground);

        ProtectionListener protListener = new ProtectionListener();

        addKeyListener(protListener);
        addMouseListener(protListener);
        addFocusListener(protListener);
        addPropertyChangeListener("value", protListener);

        addMouseListener(new TouchscreenMouseListener(this));
    }

    protected abstract AbstractFormatterFactory newFormatterFactory();

    protected int cursorCode = Cursor.TEXT_CURSOR;

    public int getCursorCode() {
        return cursorCode;
    }

    // Values outside Cursor.DEFAULT_CURSOR..Cursor.MOVE_CURSOR (0..13) are silently ignored, e.g.
    // 14 leaves the cursor unchanged and fires no event.
    public void setCursorCode(int cursorCode) {
        if (cursorCode < Cursor.DEFAULT_CURSOR || cursorCode > Cursor.MOVE_CURSOR) {
            return;
        }

        int old = this.cursorCode;
        this.cursorCode = cursorCode;
        setCursor(Cursor.getPredefinedCursor(cursorCode));
        firePropertyChange("cursorCode", old, cursorCode);
    }

    private boolean componentEnabled = true;

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    // The effective enabled state requires both the designer flag and the absence of a TRUE
    // DISABLED_BY_PERMISSIONS client property. A missing property counts as not disabled.
    public void evaluateEnabled() {
        setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty(EnabledEx.DISABLED_BY_PERMISSIONS)));
    }

    // When the parent is a VisionContainer it may veto the rename; a PropertyVetoException leaves
    // the old name in place. Any other parent, or no parent, renames unconditionally.
    public void setName(String newName) {
        String oldName = getName();

        if (getParent() != null && getParent() instanceof VisionContainer) {
            VisionContainer parent = (VisionContainer) getParent();

            try {
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
            }
            catch (PropertyVetoException vetoed) {
                return;
            }

            super.setName(newName);
        }
        else {
            super.setName(newName);
        }
    }

    @Override
    public String getToolTipText() {
        return TranslationUtils.translate(this, super.getToolTipText());
    }

    @ScriptFunction
    @Override
    public String getSelectedText() {
        return super.getSelectedText();
    }

    public boolean isAntialias() {
        return true;
    }

    /**
     * This property doesn't do anything.
     */
    public void setAntialias(boolean ignored) {}

    @Override
    public void setValue(Object obj) {
        // External values apply unless the user is mid-edit with rejection on; a forced bound-tag
        // write always wins. E.g. focused, typing, rejection true, not forced: the update is
        // dropped.
        if (!isEditing() || !rejectUpdatesDuringEdit || SimpleBoundTagAdapter.isWriteForced()) {
            setValueDirect(obj);
        }
    }

    /**
     * Sets the value directly, bypassing the <code>rejectUpdatesDuringEdit</code> check.
     *
     * @param obj the object to set as value
     */
    protected void setValueDirect(Object obj) {
        super.setValue(obj);
    }

    // Editing means focused and the last key was not Enter, so pressing Enter ends the edit
    // window. Protected mode additionally requires the field to be editable, i.e. primed.
    protected boolean isEditing() {
        if (!protectedMode) {
            return isFocusOwner() && lastKeyCode != KeyEvent.VK_ENTER;
        }
        else {
            return isFocusOwner() && isEditable() && lastKeyCode != KeyEvent.VK_ENTER;
        }
    }

    public boolean isRejectUpdatesDuringEdit() {
        return rejectUpdatesDuringEdit;
    }

    public void setRejectUpdatesDuringEdit(boolean rejectUpdatesDuringEdit) {
        this.rejectUpdatesDuringEdit = rejectUpdatesDuringEdit;
    }

    public boolean isProtectedMode() {
        return protectedMode;
    }

    // Turning protected mode on makes the field read-only with the non-editable background.
    // Turning it off restores editing.
    public void setProtectedMode(boolean protectedMode) {
        this.protectedMode = protectedMode;
        _setEditable(!protectedMode);
    }

    public boolean isCommitOnFocusLost() {
        return commitOnFocusLost;
    }

    // Maps the flag onto JFormattedTextField focus-lost behaviour: COMMIT_OR_REVERT when true,
    // REVERT when false, so uncommitted text is discarded on focus loss.
    public void setCommitOnFocusLost(boolean commitOnFocusLost) {
        this.commitOnFocusLost = commitOnFocusLost;

        if (commitOnFocusLost) {
            setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
        }
        else {
            setFocusLostBehavior(JFormattedTextField.REVERT);
        }
    }

    // Bypasses the protected-mode guard in setEditable and keeps the background colour in step
    // with the editable state.
    protected void _setEditable(boolean b) {
        super.setEditable(b);
        super.setBackground(b ? editableBackground : nonEditableBackground);
    }

    @Override
    public void setEditable(boolean b) {
        // In protected mode, external editable changes are ignored; only the ProtectionListener
        // and setProtectedMode change editability there.
        if (!isProtectedMode()) {
            _setEditable(b);
        }
    }

    @Override
    public int getTouchscreenMode() {
        return touchscreenMode;
    }

    public void setTouchscreenMode(int touchscreenMode) {
        this.touchscreenMode = touchscreenMode;
    }

    @Override
    public com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle getTouchscreenStyle() {
        return com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle.Auto;
    }

    @Override
    public boolean isTouchscreenEditAllowed() {
        return isEnabled() && isEditable();
    }

    public Color getNonEditableBackground() {
        return nonEditableBackground;
    }

    // The new colour is shown immediately only if the field is currently non-editable; otherwise
    // it takes effect on the next switch.
    public void setNonEditableBackground(Color nonEditableBackground) {
        this.nonEditableBackground = nonEditableBackground;
        if (!isEditable()) super.setBackground(nonEditableBackground);
    }

    public Color getEditableBackground() {
        return editableBackground;
    }

    public void setEditableBackground(Color editableBackground) {
        this.editableBackground = editableBackground;
        if (isEditable()) super.setBackground(editableBackground);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    @Override
    public void setVisible(boolean visible) {
        // The old value is read before the change; JComponent suppresses the event when old and
        // new are equal.
        boolean oldValue = isVisible();
        super.setVisible(visible);
        firePropertyChange("visible", oldValue, visible);
    }

    //////////////////////////////////////////////////////////////////////////
    // Locale Changes ////////////////////////////////////////////////////////

    @Override
    public void localeChanged(Locale newLocale) {
        Border b = this.getBorder();

        if (b instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder) b).localeChanged(newLocale);
        }

        // The subclass builds a factory for the new locale, then the current value is re-applied
        // directly, so the text is reformatted even if an edit is in progress.
        setFormatterFactory(newFormatterFactory());
        setValueDirect(getValue());
    }

    //////////////////////////////////////////////////////////////////////////
    // Dynamic Properties ////////////////////////////////////////////////////

    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;

    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }

    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> map) {
        dynamicProps = map;
    }

    public void setPropertyValue(String name, Object value) throws ClassCastException {
        DynamicPropertyUtil.setPropertyValue(this, name, value);
    }

    public Object getPropertyValue(String name) {
        return DynamicPropertyUtil.getPropertyValue(this, name);
    }

    public DynamicPropertyDescriptor[] getProperties() {
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    public boolean isPropertyDefined(String name) {
        return DynamicPropertyUtil.isPropertyDefined(this, name);
    }

    //////////////////////////////////////////////////////////////////////////
    // Dataquality ///////////////////////////////////////////////////////////

    private QualityCode quality = null;

    public QualityCode getQuality() {
        return quality;
    }

    // Converts the stored QualityCode to its legacy DataQuality integer.
    public int getDataQuality() {
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    public void setDataQuality(int value) {
        // Intentionally a no-op
    }

    // Fires under the name "dataQuality" with QualityCode objects and repaints so the overlay
    // reflects the new quality.
    public void setQuality(QualityCode value) {
        QualityCode oldQuality = this.quality;
        this.quality = value;
        firePropertyChange("dataQuality", oldQuality, value);
        repaint();
    }

    public void updateQuality(String propName, QualityCode quality) {
        OverlayUtility.updateQuality(this, propName, quality);
    }

    //////////////////////////////////////////////////////////////////////////
    // OVERLAYS AND PAINTING /////////////////////////////////////////////////

    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        // Drawn after the children so the quality overlay sits on top of the text.
        OverlayUtility.paintOverlay(this, g);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // Antialiasing is always requested here, independent of the antialias field.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        super.paintComponent(g);
    }

    //////////////////////////////////////////////////////////////////////////
    // STYLES ////////////////////////////////////////////////////////////////

    private StyleListener styleListener = null;

    private Dataset styles = null;

    public Dataset getStyles() {
        return styles;
    }

    public void setStyles(Dataset styleDS) {
        Dataset oldDS = this.styles;
        this.styles = styleDS;

        // Fired as "styleDataSet", which is the property name style listeners observe.
        firePropertyChange("styleDataSet", oldDS, this.styles);
    }

    //////////////////////////////////////////////////////////////////////////
    // STARTUP AND SHUTDOWN //////////////////////////////////////////////////

    @Override
    public final void startupComponent(VisionClientContext context) {
        // The context is stored before onStartup so the hook can use it. A failing hook is logged,
        // and the running event still fires.
        this.context = context;
        try {
            onStartup();
        }
        catch (Exception ex) {
            Logger.getLogger(getClass()).error("Error startup up \"" + getName() + "\"", ex);
        }

        firePropertyChange(ComponentLifecycle.COMPONENT_RUNNING, false, true);
    }

    @Override
    public final void shutdownComponent() {
        // onShutdown runs before the context is cleared, so the hook and the running=false
        // listeners can still reach it.
        try {
            onShutdown();
        }
        catch (Exception ex) {
            Logger.getLogger(getClass()).error("Error shutting down \"" + getName() + "\"", ex);
        }

        firePropertyChange(ComponentLifecycle.COMPONENT_RUNNING, true, false);
        context = null;
    }

    @Override
    public VisionClientContext getAppContext() {
        return context;
    }

    protected void onStartup() {
    }

    protected void onShutdown() {

    }

    @Override
    public void setToolTipText(String text) {
        // Null or empty text becomes null, which removes the tooltip entirely instead of showing
        // an empty one.
        if (TypeUtilities.isNullOrEmpty(text)) {
            super.setToolTipText(null);
        }
        else {
            super.setToolTipText(text);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // PROTECTION PRIVATE CLASS

    private class ProtectionListener extends MouseAdapter implements KeyListener, FocusListener, PropertyChangeListener {

        // true while editing has been enabled in protected mode
        boolean primed = false;

        /**
         * Primes protected editing: the field becomes editable and its text is selected so typing
         * replaces it.
         */
        private void enableEditing() {
            _setEditable(true);
            primed = true;
            runSelectAll();
        }

        /**
         * Locks the field again and hides the caret so the read-only state is visible.
         */
        private void disableEditing() {
            _setEditable(false);
            primed = false;
            getCaret().setVisible(false);
        }

        private void runSelectAll() {
            // Deferred to the event queue so the selection runs after the current focus or mouse
            // event finishes processing.
            SwingUtilities.invokeLater(() -> {
                selectAll();
                getCaret().setVisible(true);
            });
        }

        public void keyTyped(KeyEvent e) {
        }

        public void keyPressed(KeyEvent e) {
            // The first Enter in protected mode primes editing. lastKeyCode is reset to 0 rather
            // than VK_ENTER so isEditing reports true. A second Enter is recorded normally and
            // ends the edit.
            if (isProtectedMode() && !primed && e.getKeyCode() == KeyEvent.VK_ENTER) {
                enableEditing();
                lastKeyCode = 0;
                return;
            }
            else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                if (isProtectedMode()) {
                    disableEditing();
                }
                else {
                    try {
                        // Outside protected mode, Escape discards typed text by re-rendering the
                        // committed value; a formatter failure is only logged.
                        BaseFormattedTextField.super.setText(getFormatter().valueToString(getValue()));
                    }
                    catch (ParseException e1) {
                        Logger.getLogger(getClass()).error("Error parsing input on \"" + getName() + "\"", e1);
                    }
                }
            }

            lastKeyCode = e.getKeyCode();
        }

        public void keyReleased(KeyEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
            if (isProtectedMode()) {
                // Only a double-click primes editing, and only in protected mode.
                if (e.getClickCount() == 2) {
                    enableEditing();
                }
            }
        }

        public void focusGained(FocusEvent e) {
            lastKeyCode = 0;
            if (!isProtectedMode()) {
                // Non-protected fields select all their text on focus so the user can overwrite
                // it.
                runSelectAll();
            }
        }

        public void focusLost(FocusEvent e) {
            if (isProtectedMode() && primed) {
                disableEditing();
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Registered only for "value", so a committed value locks a primed protected field.
            if (isProtectedMode() && primed) {
                disableEditing();
            }
        }
    }

}
