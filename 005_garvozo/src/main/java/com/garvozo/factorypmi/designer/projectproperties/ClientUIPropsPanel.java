/*
 * Edits the client window's interface settings (minimum size, background colour, menu font and
 * visibility, touch-screen keyboard width and docking behaviour) in a Swing panel backed by
 * UIProps. The constructor builds and lays out the widgets, then wires each one to the inherited
 * change listening; both steps are protected methods, so a subclass can alter either. initProps
 * copies a UIProps, or the defaults of a new one when given null, into the widgets without keeping
 * it, and commit builds a fresh UIProps from the current widget state, so the two calls share no
 * object.
 */
package com.garvozo.factorypmi.designer.projectproperties;

import com.garvozo.factorypmi.application.DockingDesktopManager;
import com.garvozo.factorypmi.application.model.properties.UIProps;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.gui.FontChooserButton;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;

import java.text.NumberFormat;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.JTextComponent;
import javax.swing.text.NumberFormatter;

import net.miginfocom.swing.MigLayout;

public class ClientUIPropsPanel extends AbstractPropertyEditorPanel {

    protected JSpinner minWidth;
    protected JComboBox axisPrecedence;
    protected JSpinner minHeight;

    protected ColorEditor backgroundColor;

    protected FontChooserButton menuFont;
    protected JCheckBox hideWindowsMenu;
    protected JCheckBox hideMenuBar;

    /**
     * Holds the touch-screen keyboard width as a fraction that the field displays as a percentage.
     */
    protected JFormattedTextField widthPct;
    protected JCheckBox restrictFloatingFrames;
    protected JCheckBox infiniteDesktop;

    public ClientUIPropsPanel() {
        initComponents();
        initListening();
    }

    /**
     * Widget types report edits differently: spinners, buttons, text components and combo boxes go
     * through the inherited listenTo overloads, while the colour editor is hooked by a change
     * listener and the font button by its selectedFont property change, both reporting to the
     * listener from getListener().
     */
    protected void initListening() {
        listenTo(new JSpinner[]{minWidth, minHeight});
        backgroundColor.addChangeListener(getListener());
        menuFont.addPropertyChangeListener("selectedFont", getListener());
        listenTo(new AbstractButton[]{hideWindowsMenu, hideMenuBar});
        listenTo(new JTextComponent[]{widthPct});
        listenTo(new JComboBox[]{axisPrecedence});
        listenTo(new AbstractButton[]{restrictFloatingFrames, infiniteDesktop});
    }

    protected void initComponents() {

        minWidth = new JSpinner();
        minWidth.setName("prop-client-ui-width-spinner");
        minWidth.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.MinWidth"));
        // Default size is 800 by 600, with the height set below; each dimension is limited to 0 to
        // 99999 in steps of 100.
        minWidth.setModel(new SpinnerNumberModel(800, 0, 99999, 100));

        minHeight = new JSpinner();
        minHeight.setName("prop-client-ui-height-spinner");
        minHeight.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.MinHeight"));
        minHeight.setModel(new SpinnerNumberModel(600, 0, 99999, 100));

        backgroundColor = new ColorEditor();
        backgroundColor.setName("prop-client-ui-color-editor");
        backgroundColor.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.BackgroundColor.Tooltip"));

        menuFont = new FontChooserButton();
        menuFont.setName("prop-client-ui-fontchooser-button");
        menuFont.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.MenuFont"));

        hideMenuBar = new JCheckBox(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.HideMenuBar"));
        hideMenuBar.setName("prop-client-ui-hide-menubar-chk");
        hideMenuBar.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.HideMenuBar.Tooltip"));

        hideWindowsMenu = new JCheckBox(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.HideWindowsMenu"));
        hideWindowsMenu.setName("prop-client-ui-hide-windowsmenu-chk");
        hideWindowsMenu.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.HideWindowsMenu.Tooltip"));

        // The percent formatter displays and parses fractions: a stored 0.5 shows as 50%, and
        // typing 75% gives back 0.75, which commit turns into a float.
        widthPct = new JFormattedTextField(
                new DefaultFormatterFactory(new NumberFormatter(NumberFormat.getPercentInstance())));
        widthPct.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.TouchScreenKeyBoardWidth.Tooltip"));
        widthPct.setHorizontalAlignment(JTextField.TRAILING);

        // Only these two precedences are offered, so they are the only values a user can pick.
        DockingDesktopManager.AxisPrecedence[] tstPrecedences = new DockingDesktopManager.AxisPrecedence[] {
                DockingDesktopManager.AxisPrecedence.EastWest,
                DockingDesktopManager.AxisPrecedence.NorthSouth };

        axisPrecedence = new JComboBox(tstPrecedences);
        axisPrecedence.setName("prop-client-ui-axisprecedence-dropdown");
        axisPrecedence.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.DockingAxisPrecedence.Tooltip"));

        restrictFloatingFrames = new JCheckBox(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.DockingFloatRestriction"));
        restrictFloatingFrames.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.DockingFloatRestriction.Tooltip"));

        infiniteDesktop = new JCheckBox(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.InfiniteDesktop"));
        infiniteDesktop.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.InfiniteDesktop.Tooltip"));

        // No insets; instead of a gutter column, inputs are indented with gapleft 2px, and headers
        // and full-width rows span the two columns used by the width and height label pairs.
        setLayout(new MigLayout("ins 0"));

        // wrap 1 leaves a one-pixel gap under each header, and wrap u leaves an unrelated gap that
        // separates one section from the next.
        add(HeaderLabel.forKey("fpmi.ProjectProps.ClientUI.MinimumSize"), "spanx 2, wrap 1");
        add(new JLabel(BundleUtil.i18n("words.width")), "gapleft 2px");
        add(minWidth, "wrap 1");
        add(new JLabel(BundleUtil.i18n("words.height")), "gapleft 2px");
        add(minHeight, "wrap u");

        add(HeaderLabel.forKey("fpmi.ProjectProps.ClientUI.BackgroundColor"), "spanx 2, wrap 1");
        add(backgroundColor, "gapleft 2px, spanx 2, wrap u");

        add(HeaderLabel.forKey("fpmi.ProjectProps.ClientUI.ClientMenu"), "spanx 2, wrap 1");
        add(menuFont, "gapleft 2px, spanx 2, wrap 1");
        add(hideMenuBar, "gapleft 2px, spanx 2, wrap 1");
        add(hideWindowsMenu, "gapleft 2px, spanx 2, wrap u");

        add(HeaderLabel.forKey("fpmi.ProjectProps.ClientUI.TouchScreenKeyBoardWidth"), "spanx 2, wrap 1");
        add(widthPct, "gapleft 2px, wmin 85px, spanx 2, wrap u");

        add(HeaderLabel.forKey("fpmi.ProjectProps.ClientUI.Docking"), "spanx 2, wrap 1");
        // split keeps the label and the combo box on a single row.
        add(new JLabel(BundleUtil.i18n("fpmi.ProjectProps.ClientUI.DockingAxisPrecedence")), "gapleft 2px, spanx 2, split");
        add(axisPrecedence, "wrap 1");
        add(restrictFloatingFrames, "gapleft 2px, spanx 2, wrap 1");
        add(infiniteDesktop, "gapleft 2px, spanx 2");
    }

    public void initProps(Object uiprops) {
        // A null argument falls back to a new UIProps, so the widgets show its default values.
        UIProps props = (uiprops == null ? new UIProps() : (UIProps)uiprops);
        backgroundColor.setSelectedColor(props.getBackgroundColor());
        hideMenuBar.setSelected(props.isHideMenuBar());
        hideWindowsMenu.setSelected(props.isHideWindowsMenu());
        menuFont.setSelectedFont(props.getMenuFont());
        minHeight.setValue(props.getMinHeight());
        minWidth.setValue(props.getMinWidth());
        widthPct.setValue(props.getTouchScreenKeyBoardWidth());
        // For this uneditable combo box, a value that is not one of the two offered constants
        // leaves the current selection unchanged.
        axisPrecedence.setSelectedItem(props.getAxisPrecedence());
        restrictFloatingFrames.setSelected(props.isRestrictFloatingFrames());
        infiniteDesktop.setSelected(props.isInfiniteDesktop());
    }

    public Object commit() {
        // Built from scratch rather than updating the object given to initProps; each setting
        // written below is read from a widget.
        UIProps p = new UIProps();
        p.setBackgroundColor(backgroundColor.getSelectedColor());
        p.setHideMenuBar(hideMenuBar.isSelected());
        p.setHideWindowsMenu(hideWindowsMenu.isSelected());
        p.setMenuFont(menuFont.getSelectedFont());
        p.setMinHeight(intValueOf(minHeight));
        p.setMinWidth(intValueOf(minWidth));
        // The formatted field holds a Number, for example 0.5 for 50%, which is narrowed to float
        // for the setter.
        p.setTouchScreenKeyBoardWidth(((Number)widthPct.getValue()).floatValue());
        p.setAxisPrecedence((DockingDesktopManager.AxisPrecedence)axisPrecedence.getSelectedItem());
        p.setRestrictFloatingFrames(restrictFloatingFrames.isSelected());
        p.setInfiniteDesktop(infiniteDesktop.isSelected());
        return p;
    }

    public boolean dryCommit() {
        return true;
    }

    public String getCategory() {
        return "vision.ui";
    }

    public Icon getIcon() {
        return null;
    }

    public ResourceType getResourceType() {
        return UIProps.RESOURCE_TYPE;
    }

    public int getResourceScope() {
        return 4;
    }

    public String getTitleKey() {
        return "fpmi.ProjectProps.Client.UI.Title";
    }

    /**
     * Returns the selected docking precedence as its toString text, or null when nothing is
     * selected.
     */
    public String getAxisPrecedence() {
        // the combo box holds AxisPrecedence values, not strings
        Object selected = axisPrecedence.getSelectedItem();
        return selected == null ? null : selected.toString();
    }
}
