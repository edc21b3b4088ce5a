/*
 * Shows and edits a client's general project settings in one Swing form: a timezone list, publish
 * mode radios, touchscreen options with a scrollbar width, and a tag history cache switch.
 * initProps copies a GeneralProps object into the controls and keeps it. commit writes the
 * controls back into that same object and returns it, so initProps must run before commit. Two
 * listeners are attached only at the end of initProps. They reveal a relaunch notice docked at the
 * bottom when the touchscreen setting or the scrollbar width changes, and commit hides it again.
 */
package com.garvozo.factorypmi.designer.projectproperties;

import com.garvozo.factorypmi.application.model.properties.GeneralProps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;
import com.garvozo.ignition.designer.sqltags.editor.editors.IntField;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.TimeZone;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

public class ClientGeneralPropsPanel extends AbstractPropertyEditorPanel {
    /**
     * Starting value of the width field, and the width that turning touchscreen mode off is
     * compared against before the relaunch notice is shown.
     */
    public static final int DEFAULT_SCROLLBAR_WIDTH = 15;

    private JComboBox timezoneDropdown;
    private JRadioButton publishNotifyMode;
    private JRadioButton publishPushMode;
    private JCheckBox touchScreenMode;
    private JCheckBox touchScreenModeDefault;
    private JCheckBox disableTagCache;
    private IntField scrollbarWidth;
    private JLabel scrollbarLabel;
    private final ButtonGroup publishModeBG = new ButtonGroup();
    private GeneralProps props;
    private JLabel relaunchNoticeLabel;

    public ClientGeneralPropsPanel() {
        super(new MigLayout("fill"));

        initComponents();

        // initComponents creates the controls, so it must run before they are handed to the base
        // class's listenTo. Only the notify radio is passed, but both radios share publishModeBG,
        // so picking push also deselects notify and its state changes either way.
        listenTo(new AbstractButton[]{touchScreenMode, touchScreenModeDefault});
        listenTo(new JTextComponent[]{scrollbarWidth});
        listenTo(new JComboBox[]{timezoneDropdown});
        listenTo(new AbstractButton[]{publishNotifyMode});
        listenTo(new AbstractButton[]{disableTagCache});

    }

    private void initComponents() {
        // Builds the timezone list with two fixed entries in front. The N platform zone IDs are
        // copied to indices 2 through N+1, leaving slots 0 and 1 for the gateway and client
        // choices. With 600 IDs the array holds 602 items, and the first platform ID sits at index
        // 2.
        String[] ids = TimeZone.getAvailableIDs();
        String[] timezoneIds = new String[ids.length + 2];
        System.arraycopy(ids, 0, timezoneIds, 2, ids.length);
        timezoneIds[0] = "Gateway Timezone";
        timezoneIds[1] = "Client Timezone";
        JLabel lblTimezone = new JLabel(BundleUtil.i18n("fpmi.ProjectProps.General.Timezone"));
        lblTimezone.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.General.Timezone.Tooltip"));
        lblTimezone.setFont(new Font("Dialog", Font.BOLD, 11));
        add(lblTimezone, "gaptop 8lp, pushx, growx, wrap 1");
        timezoneDropdown = new JComboBox(timezoneIds);
        timezoneDropdown.setName("prop-client-general-timezone-dropdown");
        timezoneDropdown.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.General.Timezone.Tooltip"));
        add(timezoneDropdown, "gapleft 4lp, pushx, growx, wrap");
        publishNotifyMode = new JRadioButton(BundleUtil.i18n("fpmi.ProjectProps.General.Notify"));
        publishNotifyMode.setName("prop-client-general-notify-radio");
        publishModeBG.add(publishNotifyMode);
        publishNotifyMode.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.General.Notify.Tooltip"));
        add(publishNotifyMode, "gapleft 4lp, split 2");
        publishPushMode = new JRadioButton(BundleUtil.i18n("fpmi.ProjectProps.General.Push"));
        publishPushMode.setName("prop-client-general-push-radio");
        publishModeBG.add(publishPushMode);
        publishPushMode.setToolTipText(BundleUtil.i18n("fpmi.ProjectProps.General.Push.Tooltip"));
        add(publishPushMode, "pushx, growx, wrap 1");

        JLabel lblTouchScreen = new JLabel(BundleUtil.i18n("fpmi.ProjectProps.General.Touchscreen"));
        lblTouchScreen.setFont(new Font("Dialog", Font.BOLD, 11));
        add(lblTouchScreen, "wrap");
        touchScreenMode = new JCheckBox(BundleUtil.i18n("fpmi.ProjectProps.General.TouchscreenCB"));
        touchScreenMode.setName("prop-client-general-touchmode-chk");
        add(touchScreenMode, "gapleft 4lp, wrap 1");

        scrollbarWidth = new IntField(DEFAULT_SCROLLBAR_WIDTH);
        scrollbarLabel = new JLabel(BundleUtil.i18n("fpmi.ProjectProps.General.ScrollbarWidth"));
        // The width field is indented deeper than the checkbox above it and shares its row with
        // its label through split 2.
        add(scrollbarWidth, "gapleft 32lp, wmin 30lp, split 2");
        add(scrollbarLabel, "pushx, growx, wrap 1");

        touchScreenModeDefault = new JCheckBox(BundleUtil.i18n("fpmi.ProjectProps.General.TouchscreenDefaultCB"));
        touchScreenModeDefault.setName("prop-client-general-touchactive-chk");
        add(touchScreenModeDefault, "gapleft 4lp, wrap");

        JLabel lblData = new JLabel(BundleUtil.i18n("fpmi.ProjectProps.General.Data"));
        lblData.setFont(new Font("Dialog", Font.BOLD, 11));
        add(lblData, "wrap 1");
        disableTagCache = new JCheckBox(BundleUtil.i18n("fpmi.ProjectProps.General.DisableHistoryCache"));
        disableTagCache.setName("prop-client-general-disable-cache-chk");
        add(disableTagCache, "gapleft 4lp, push, grow, wrap");

        relaunchNoticeLabel = new JLabel(BundleUtil.i18n("fpmi.ProjectProps.General.ReloadNotify"), IconUtil.getRootIcon("material/warning_18px.png"), SwingConstants.CENTER );
        relaunchNoticeLabel.setVisible(false);
        add(relaunchNoticeLabel, "dock south");
    }

    /**
     * Runs on touchscreen checkbox changes once initProps attaches it. It enables the width field
     * only when the box is checked and greys the label otherwise. Turning the box off with a width
     * other than 15 shows the relaunch notice, while turning it on never does. For example, width
     * 20 and unchecking warns, but width 15 and unchecking does not.
     */
    ItemListener touchEnabledListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            scrollbarWidth.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
            Color labelForeground = scrollbarWidth.isEnabled() ? Color.BLACK : Color.LIGHT_GRAY;
            scrollbarLabel.setForeground(labelForeground);
            if (scrollbarWidth.getIntValue() != DEFAULT_SCROLLBAR_WIDTH && e.getStateChange() == ItemEvent.DESELECTED) {
                ClientGeneralPropsPanel.this.warn();
            }
        }
    };

    /**
     * Every edit to the width field's text, including each keystroke or deletion, shows the
     * relaunch notice. The listener is attached only after initProps has loaded the stored width.
     */
    DocumentListener scrollWidthValueChange = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            ClientGeneralPropsPanel.this.warn();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            ClientGeneralPropsPanel.this.warn();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            ClientGeneralPropsPanel.this.warn();
        }
    };

    /**
     * The null check covers a call made before initComponents has created the label. Revalidate
     * and repaint let the layout make room for the label once it becomes visible.
     */
    void warn() {
        if (relaunchNoticeLabel != null) {
            relaunchNoticeLabel.setVisible(true);
            this.revalidate();
            this.repaint();
        }
    }

    @Override
    public void initProps(Object p) {
        // Both listeners are detached while the controls are loaded, so setting the checkbox and
        // the width from code does not fire warn. They are reattached at the end, once the loaded
        // values are in place. Removing a listener that was never added, as on the first call,
        // does nothing.
        touchScreenMode.removeItemListener(touchEnabledListener);
        scrollbarWidth.getDocument().removeDocumentListener(scrollWidthValueChange);

        // A null argument starts from a new GeneralProps, so commit still has an object to fill.
        if (p == null) {
            props = new GeneralProps();
        } else {
            props = (GeneralProps) p;
        }

        touchScreenMode.setSelected(props.isTouchscreenEnabled());
        touchScreenModeDefault.setSelected(props.isTouchscreenDefault());

        // Any publish mode other than exactly push, including null, selects notify.
        if ("push".equals(props.getPublishMode())) {
            publishPushMode.setSelected(true);
        } else {
            publishNotifyMode.setSelected(true);
        }

        // The dropdown is not editable, so a stored timezone that is missing from the list leaves
        // the current selection unchanged.
        timezoneDropdown.setSelectedItem(props.getTimezone());
        disableTagCache.setSelected(props.isTagHistoryCacheDisabled());

        scrollbarWidth.setIntValue(props.getScrollbarWidth());

        // The width field's enabled state follows the loaded touchscreen value here, because the
        // item listener is not attached yet to do it.
        scrollbarWidth.setEnabled(touchScreenMode.isSelected());
        scrollbarLabel.setForeground(touchScreenMode.isSelected() ? Color.BLACK : Color.DARK_GRAY);

        scrollbarWidth.getDocument().addDocumentListener(scrollWidthValueChange);

        touchScreenMode.addItemListener(touchEnabledListener);
    }

    @Override
    public Object commit() {

        // Writes every control back into the object kept by initProps, mapping the radios to push
        // or notify.
        props.setPublishMode(publishPushMode.isSelected() ? "push" : "notify");
        props.setTimezone((String) timezoneDropdown.getSelectedItem());
        props.setTouchscreenEnabled(touchScreenMode.isSelected());
        props.setTouchscreenDefault(touchScreenModeDefault.isSelected());
        props.setTagHistoryCacheDisabled(disableTagCache.isSelected());

        props.setScrollbarWidth(scrollbarWidth.getIntValue());

        // The edits are now in the returned object, so the relaunch notice is cleared.
        relaunchNoticeLabel.setVisible(false);
        return props;
    }

    @Override
    public String getCategory() {
        return "vision.general";
    }

    @Override
    public String getTitleKey() {
        return "fpmi.ProjectProps.Client.General.Title";
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public boolean dryCommit() {
        return true;
    }

    @Override
    public ResourceType getResourceType() {
        return GeneralProps.RESOURCE_TYPE;
    }

    @Override
    public int getResourceScope() {
        return 5;
    }


}
