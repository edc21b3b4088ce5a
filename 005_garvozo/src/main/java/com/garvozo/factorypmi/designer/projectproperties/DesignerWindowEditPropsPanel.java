/*
 * Builds a Swing form for the designer's window-editing preferences: commit behaviour on close,
 * template auto-commit, bounds constraint, nudge distances, default layout constraints and a
 * default color mapping. initProps copies a WindowEditProps into the widgets, and commit reads the
 * widgets back into a new WindowEditProps. The constructor has to call initComponents before it
 * attaches listeners, because every widget field is assigned there. Edits to the spinners,
 * buttons, color table and layout panel all reach the single listener returned by getListener.
 */
package com.garvozo.factorypmi.designer.projectproperties;

import com.garvozo.factorypmi.designer.model.WindowEditProps;
import com.garvozo.factorypmi.designer.property.configurators.ColorStateConfig;
import com.garvozo.factorypmi.designer.util.gui.LayoutConstraintsPanel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * The ProjectPropsPanel that is used for Window Editing preferences. This
 * panel is displayed via the project properties.
 */
public class DesignerWindowEditPropsPanel extends AbstractPropertyEditorPanel {
    /**
     * Each spinner's model is set in initComponents with a minimum of 1, a step of 1 and no upper
     * bound, so it can only hold positive integers.
     */
    private JSpinner nudgeDistance;
    private JSlider handleOpacity;
    private JSpinner altNudgeDistance;
    private JCheckBox constrainBounds;
    /**
     * Each radio pair is in its own ButtonGroup, so after initProps has run exactly one button of
     * each pair is selected.
     */
    private JRadioButton onClosePrompt, onCloseCommit;
    private JRadioButton templateAutoCommitOn, templateAutoCommitOff;
    private ColorStateConfig defaultColorMapping;
    private LayoutConstraintsPanel defaultLayout;
    private ColorEditor selectionHighlight;

    /**
     * Shows the panel alone in a 500x500 frame that ends the JVM when closed; initProps is not
     * called, so the widgets keep their initComponents defaults and no radio button is selected.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(new DesignerWindowEditPropsPanel());
        frame.setSize(500, 500);
        frame.setVisible(true);
    }


    public DesignerWindowEditPropsPanel() {
        super();
        initComponents();
        // Spinners and buttons are registered through the inherited listenTo helpers, grouped by
        // widget type.
        listenTo(new JSpinner[]{nudgeDistance, altNudgeDistance});
        listenTo(new AbstractButton[]{onClosePrompt, onCloseCommit, constrainBounds});

        listenTo(new AbstractButton[]{templateAutoCommitOn, templateAutoCommitOff});

        // The color config and layout panel are neither spinners nor buttons, so they are hooked
        // by property name; only "colorStateTable" and "constraints" events reach the shared
        // listener.
        defaultColorMapping.addPropertyChangeListener("colorStateTable", getListener());
        defaultLayout.addPropertyChangeListener("constraints", getListener());
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        // Three columns: a fixed 2px gutter, a label column and a growing column. Headers span all
        // three, and the "skip" on each label leaves the gutter empty, which indents the rows
        // beneath a header.
        setLayout(new MigLayout("", "[2px!][][grow]"));

        JLabel lblWindowCommitting = new HeaderLabel("Window & Template Committing");
        add(lblWindowCommitting, "spanx 3, wrap r");

        JLabel lblCommitOnClose = new JLabel("Commit on Close");
        add(lblCommitOnClose, "skip");

        ButtonGroup bg = new ButtonGroup();
        onClosePrompt = new JRadioButton("Prompt");
        onClosePrompt.setName("prop-designer-windowedit-commitcloseprompt-radio");
        bg.add(onClosePrompt);
        onClosePrompt.setToolTipText("When a window or template is closed, ask if it should be committed");
        // "split" shares this cell with the next component, so Prompt and Always sit side by side
        // and "wrap r" ends the row.
        add(onClosePrompt, "split");

        onCloseCommit = new JRadioButton("Always");
        onCloseCommit.setName("prop-designer-windowedit-commitclosealways-radio");
        bg.add(onCloseCommit);
        onCloseCommit.setToolTipText("Always commit windows and templates when closed");
        add(onCloseCommit, "wrap r");


        // Template Auto-Commit
        JLabel lblTemplateAutoCommit = new JLabel("Template Auto-Commit");
        add(lblTemplateAutoCommit, "skip");

        // A fresh group keeps the template pair mutually exclusive without affecting the
        // commit-on-close pair.
        bg = new ButtonGroup();
        templateAutoCommitOn = new JRadioButton("On");
        templateAutoCommitOn.setName("prop-designer-windowedit-templateauto-on-radio");
        bg.add(templateAutoCommitOn);
        templateAutoCommitOn.setToolTipText("Automatically commit template masters when switching to another window or template.");
        add(templateAutoCommitOn, "split");

        templateAutoCommitOff = new JRadioButton("Off");
        templateAutoCommitOff.setName("prop-designer-windowedit-templateauto-off-radio");
        bg.add(templateAutoCommitOff);
        templateAutoCommitOff.setToolTipText("Commit templates manually.");
        add(templateAutoCommitOff, "wrap u");


        JLabel lblDragHandles = new HeaderLabel("Component Manipulation");
        add(lblDragHandles, "spanx 3, wrap r");

        constrainBounds = new JCheckBox("Constrain to Parent Container Bounds");
        constrainBounds.setName("prop-designer-windowedit-constrain-parent-radio");
        constrainBounds.setToolTipText("Constrain a component's size to the bounds of its parent container.");
        // This preselection only shows until initProps overwrites it from the props.
        constrainBounds.setSelected(true);
        add(constrainBounds, "skip, spanx 2, wrap r");


        JLabel lblNudgeDistance = new JLabel("Nudge Distance");
        add(lblNudgeDistance, "skip");
        nudgeDistance = new JSpinner();
        nudgeDistance.setName("prop-designer-windowedit-nudge-spinner");
        nudgeDistance.setToolTipText("The distance (in pixels) that a nudge moves or resizes a component");
        // Starts at 1, minimum 1, no maximum, step 1; a distance of 0 or less cannot be entered.
        nudgeDistance.setModel(new SpinnerNumberModel(new Integer(1), new Integer(1), null, new Integer(1)));
        add(nudgeDistance, "wmin 85,wrap r");

        JLabel lblAltnudgeDistance = new JLabel("Alt-Nudge Distance");
        add(lblAltnudgeDistance, "skip");
        altNudgeDistance = new JSpinner();
        altNudgeDistance.setName("prop-designer-windowedit-altnudge-spinner");
        altNudgeDistance.setToolTipText("The distance (in pixels) that an alt-nudge moves or resizes a component");
        // Same bounds as the nudge spinner but starting at 10.
        altNudgeDistance.setModel(new SpinnerNumberModel(new Integer(10), new Integer(1), null, new Integer(1)));
        add(altNudgeDistance, "wmin 85, wrap p");

        JLabel lblDefaultComponentLayout = new HeaderLabel("Default Component Layout");
        add(lblDefaultComponentLayout, "spanx 3, wrap r");
        defaultLayout = new LayoutConstraintsPanel(22, 1);
        add(defaultLayout, "skip,spanx 2,wrap u");


        JLabel lblDefaultColorMapping =  new HeaderLabel("Default Color Mapping");
        add(lblDefaultColorMapping, "spanx 3, wrap r");

        defaultColorMapping = new ColorStateConfig(null);
        defaultColorMapping.setName("prop-designer-windowedit-default-color-mapping");
        defaultColorMapping.setShowDefault(false);
        add(defaultColorMapping, "skip,spanx 2,growx");
    }

    /**
     * A null argument loads the values of a default-constructed WindowEditProps. Any other object
     * is cast, so a non-WindowEditProps argument throws ClassCastException.
     */
    public void initProps(Object obj) {
        WindowEditProps props = null;
        if (obj == null) {
            props = new WindowEditProps();
        } else {
            props = (WindowEditProps) obj;
        }

        nudgeDistance.setValue(props.getNudgeDistance());
        altNudgeDistance.setValue(props.getAltNudgeDistance());
        constrainBounds.setSelected(props.isConstrainBounds());

        defaultColorMapping.setColorStateTable(props.getDefaultColorMapping());

        defaultLayout.setFlags(props.getDefaultLayoutFlags());
        defaultLayout.setScaleFont(props.isDefaultScaleFonts());


        // Selecting one radio button deselects its partner through the ButtonGroup, so a single
        // call per pair is enough. autoCommit true selects Always, false selects Prompt.
        if (props.isAutoCommit())
            onCloseCommit.setSelected(true);
        else
            onClosePrompt.setSelected(true);

        if (props.isAutoCommitTemplates())
            templateAutoCommitOn.setSelected(true);
        else
            templateAutoCommitOff.setSelected(true);
    }


    /**
     * Builds a new WindowEditProps and leaves the object given to initProps untouched. Every field
     * is read from a widget; for example, an alt-nudge spinner at 25 gives an altNudgeDistance of
     * 25.
     */
    public Object commit() {
        WindowEditProps props = new WindowEditProps();

        props.setNudgeDistance(intValueOf(nudgeDistance));
        props.setAltNudgeDistance(intValueOf(altNudgeDistance));

        props.setConstrainBounds(constrainBounds.isSelected());
        props.setDefaultColorMapping(defaultColorMapping.getColorStateTable());

        props.setDefaultLayoutFlags(defaultLayout.getFlags());
        props.setDefaultScaleFonts(defaultLayout.isScaleFont());

        // Only the Always and On buttons are read, so the partner buttons imply false. If neither
        // button of a pair was ever selected, false is stored.
        props.setAutoCommit(onCloseCommit.isSelected());
        props.setAutoCommitTemplates(templateAutoCommitOn.isSelected());

        return props;
    }

    /**
     * Starts with the "vision" key that VisionCategory returns from its own getCategory.
     */
    public String getCategory() {
        return "vision.design";
    }


    public ResourceType getResourceType() {
        return WindowEditProps.RESOURCE_TYPE;
    }

    public String getTitleKey() {
        return "fpmi.ProjectProps.WindowEdit.Title";
    }

    public int getResourceScope() {
        return 2;
    }


}
