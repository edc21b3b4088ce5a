/*
 * Builds the designer form that edits one chart pen, with a General section, a Style section with
 * a live preview, and a Data section chosen by the pen's type (database, tag or calculated). The
 * constructor loads every control from the Pen, then registers listeners, then lays out the panel.
 * Style controls write into the same Pen as soon as they change, through Handler. The general
 * fields and the data sub-panel's fields are copied in only when getPen() is called. The database
 * sub-panel also asks the gateway for table and column lists and runs a diagnostic check against
 * them.
 */
package com.garvozo.factorypmi.designer.property.customizers.easychart;

import com.garvozo.factorypmi.application.components.chart.easychart.CalcFunction;
import com.garvozo.factorypmi.application.components.chart.easychart.Pen;
import com.garvozo.factorypmi.application.components.chart.easychart.PenAttribute;
import com.garvozo.factorypmi.designer.property.customizers.EasyChartCustomizer;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.MigFormPanel;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedEnumListCellRenderer;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.chart.AbstractShapeRenderer;
import com.garvozo.ignition.common.gui.chart.RenderStyle;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.AbstractDiagnosticAction;
import com.garvozo.ignition.designer.gui.DatasourceComboBox;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.dialog.InsertHistoricalTagAction;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;
import com.jidesoft.swing.JideButton;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Shape;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jfree.chart.plot.DefaultDrawingSupplier;

public class PenEditPanel extends JPanel {
    /**
     * Numeric JDBC type codes that the database pen test accepts for the value column; BIT and
     * BOOLEAN are included, so boolean columns pass as numeric.
     */
    public static Set<Integer> NUMERIC_SQL_TYPES = new HashSet<Integer>();
    /**
     * JDBC type codes (DATE, TIME, TIMESTAMP) that the database pen test accepts for the time
     * column; filled by the second static block.
     */
    public static Set<Integer> DATE_SQL_TYPES;

    static {
        NUMERIC_SQL_TYPES.add(Types.BIT);
        NUMERIC_SQL_TYPES.add(Types.TINYINT);
        NUMERIC_SQL_TYPES.add(Types.BOOLEAN);
        NUMERIC_SQL_TYPES.add(Types.DECIMAL);
        NUMERIC_SQL_TYPES.add(Types.DOUBLE);
        NUMERIC_SQL_TYPES.add(Types.FLOAT);
        NUMERIC_SQL_TYPES.add(Types.INTEGER);
        NUMERIC_SQL_TYPES.add(Types.NUMERIC);
        NUMERIC_SQL_TYPES.add(Types.REAL);
        NUMERIC_SQL_TYPES.add(Types.BIGINT);
        NUMERIC_SQL_TYPES.add(Types.SMALLINT);
    }

    static {
        DATE_SQL_TYPES = new HashSet<Integer>();
        DATE_SQL_TYPES.add(Types.DATE);
        DATE_SQL_TYPES.add(Types.TIME);
        DATE_SQL_TYPES.add(Types.TIMESTAMP);
    }

    JTextField name;
    JComboBox groupName;
    JComboBox axis;
    JSpinner subplot;
    JCheckBox enabled;
    JCheckBox hidden;
    JCheckBox selectable;
    JCheckBox digital;

    ColorEditor color;
    JComboBox renderStyle;
    JTextField dashPattern;
    JSpinner lineWeight;
    JComboBox shape;
    JCheckBox fillShape;

    JCheckBox labels;

    /**
     * Sample drawing of the current style; Handler.updateStyle hands it the edited pen after each
     * style change.
     */
    PenStyleRenderer preview;

    /**
     * Model behind the lineWeight spinner, kept as a field so updateStyleEnabled can change its
     * step size when the render style changes.
     */
    SpinnerNumberModel spinnerNumberModel;

    /**
     * Step sizes for the line weight spinner: 0.25 when the style draws lines, 1.0 for dot styles.
     */
    static final double lineStepSize = 0.25;
    static final double dotStepSize = 1.0;

    /**
     * The pen being edited; style changes mutate this object directly, and getPen() writes the
     * remaining fields into it and returns it.
     */
    Pen pen;

    EasyChartCustomizer customizer;
    Dialog owner;
    Handler handler;

    /**
     * Created in initComponents from the pen's type; initLayout and getPen both rely on it being
     * set.
     */
    AbstractPenEditSubPanel dataPanel;


    /**
     * Order matters: initComponents loads the pen into the controls before initEvents adds the
     * Handler, so loading does not write values back into the pen, and initLayout needs dataPanel,
     * which initComponents creates.
     */
    public PenEditPanel(Dialog owner, EasyChartCustomizer customizer, Pen pen) {
        this.customizer = customizer;
        this.pen = pen;
        this.owner = owner;

        // Starts at weight 1.0, allows 0 to 100, and steps by the line step until
        // updateStyleEnabled picks a step for the loaded style.
        spinnerNumberModel = new SpinnerNumberModel(1.0d, 0.0d, 100.0d, lineStepSize);

        handler = new Handler();
        initComponents();
        initEvents();
        initLayout();
    }

    /**
     * Finishes editing by copying the general fields and then the data sub-panel into the pen.
     * Style attributes are not copied here because Handler already stored them. Throws
     * LocalizedMessageException when the name is blank, and passes on whatever the sub-panel's
     * applyChanges throws. In that case the pen may already hold some of the new values.
     */
    public Pen getPen() throws Exception {
        // A name made only of spaces counts as missing, but a name that passes is stored
        // untrimmed.
        if (name.getText().trim().equals("")) {
            throw new LocalizedMessageException("fpmi.Customizers.EasyChart.PenNameMissing");
        }

        pen.set(PenAttribute.NAME,          name.getText());
        pen.set(PenAttribute.GROUP_NAME,    groupName.getSelectedItem());
        pen.set(PenAttribute.AXIS,          axis.getSelectedItem());

        // The subplot spinner uses an integer model, so its value is read as a Number and narrowed
        // to int.
        int sp = ((Number) subplot.getValue()).intValue();

        pen.set(PenAttribute.SUBPLOT,       sp);
        pen.set(PenAttribute.ENABLED,       enabled.isSelected());
        pen.set(PenAttribute.HIDDEN,        hidden.isSelected());
        pen.set(PenAttribute.USER_SELECTABLE, selectable.isSelected());
        pen.set(PenAttribute.DIGITAL,       digital.isSelected());

        // Type-specific fields go last; a validation failure here leaves the general fields above
        // already written.
        dataPanel.applyChanges(pen);

        return pen;
    }

    // -----------------------------------------------------------------------//
//----------------------------  PRIVATE METHODS  -----------------------//
    // -----------------------------------------------------------------------//

    private class Handler implements ChangeListener, ItemListener, DocumentListener {
        /**
         * Color and line weight come from change events. Each writes its attribute into the pen
         * and refreshes the enabled states and the preview.
         */
        public void stateChanged(ChangeEvent e) {
            if (e.getSource() == color) {
                pen.set(PenAttribute.COLOR, color.getSelectedColor());
                updateStyle();
            } else if (e.getSource() == lineWeight) {
                pen.set(PenAttribute.LINE_WEIGHT,
                        ((Number) lineWeight.getValue()).floatValue());
                updateStyle();
            }
        }

        /**
         * Combo boxes fire a DESELECTED event for the old item and a SELECTED event for the new
         * one, so the combo branches act only on SELECTED. The check boxes store both states.
         */
        public void itemStateChanged(ItemEvent e) {
            if (e.getSource() == renderStyle && e.getStateChange() == ItemEvent.SELECTED) {
                RenderStyle style = (RenderStyle) renderStyle.getSelectedItem();
                pen.set(PenAttribute.RENDER_STYLE, style.getCode());
                updateStyle();
            } else if (e.getSource() == fillShape) {
                pen.set(PenAttribute.FILL_SHAPE, e.getStateChange() == ItemEvent.SELECTED);
                updateStyle();
            } else if (e.getSource() == labels) {
                pen.set(PenAttribute.LABELS, e.getStateChange() == ItemEvent.SELECTED);
                updateStyle();
            } else if (e.getSource() == shape && e.getStateChange() == ItemEvent.SELECTED) {
                int idx = shape.getSelectedIndex();
                pen.set(PenAttribute.SHAPE, idx);
                updateStyle();
            } else if (e.getSource() == digital && e.getStateChange() == ItemEvent.SELECTED) {
                // Checking Digital Offset selects the style at index 4 of the common styles. That
                // fires renderStyle's own item event, which stores RENDER_STYLE and refreshes the
                // preview. Unchecking it leaves the style as it is.
                renderStyle.setSelectedIndex(4);
            }
        }

        /**
         * Enables only the controls the current style uses. A pen counts as a line when the style
         * is a line, or a shape style with Fill Shape unchecked. For example, an unfilled shape
         * style enables shape, fill, line weight and dash pattern, and sets the step to 0.25. A
         * bar style disables line weight and dash pattern, enables labels, and leaves the step as
         * it was.
         */
        void updateStyleEnabled() {
            RenderStyle style = (RenderStyle) renderStyle.getSelectedItem();
            boolean line = style.isLine() || (style.isShape() && !fillShape.isSelected());

            shape.setEnabled(style.isShape());
            fillShape.setEnabled(style.isShape());
            labels.setEnabled(style.isBar());
            lineWeight.setEnabled(line || style.isDot());

            // Dot styles step the weight by whole units; when the style is neither line nor dot
            // the step is not changed.
            if (line) {
                spinnerNumberModel.setStepSize(lineStepSize);
            } else if (style.isDot()) {
                spinnerNumberModel.setStepSize(dotStepSize);
            }

            dashPattern.setEnabled(line);
        }

        /**
         * Common tail of every style change: recompute enabled states, then give the preview the
         * mutated pen and call its superRepaint.
         */
        void updateStyle() {
            updateStyleEnabled();
            preview.setPenObject(pen);
            preview.superRepaint();
        }

        /**
         * Stores the raw dash text on every keystroke, so the pen holds partial text such as "5,"
         * while the user is still typing.
         */
        void textChange() {
            pen.set(PenAttribute.DASH_PATTERN, dashPattern.getText());
            updateStyle();
        }

        public void changedUpdate(DocumentEvent e) {
            textChange();
        }

        public void insertUpdate(DocumentEvent e) {
            textChange();
        }

        public void removeUpdate(DocumentEvent e) {
            textChange();
        }
    }

    // -----------------------------------------------------------------------//
//------------------------------- Initialization  -----------------------//
    // -----------------------------------------------------------------------//

    protected void initComponents() {
        // Axis and group choices come from the customizer; both combos are editable, so names not
        // in these lists can still be entered.
        String[] axesArr = customizer.getAxesNames();
        String[] groupsArr = customizer.getGroupNames();

        RenderStyle[] styles = RenderStyle.getCommonStyles();
        // The shape combo's item order is JFreeChart's standard series shapes, and the pen's SHAPE
        // attribute stores the index into this order.
        Shape[] shapes = DefaultDrawingSupplier.createStandardSeriesShapes();

        // common attributes
        name = new JTextField();
        name.setToolTipText("The name of the pen is what the user will see in the legend and the pen panel");
        name.addFocusListener(new SelectAllOnFocusListener());

        groupName = new JComboBox(groupsArr);
        groupName.setEditable(true);
        groupName.setToolTipText("The group name is used for logical grouping in the pen panel and for advanced " +
                "dynamic grouping.");
        axis = new JComboBox(axesArr);
        axis.setEditable(true);
        axis.setToolTipText("Choose the Y axis that this pen will use.");
        // Subplots are numbered from 1 up to 100.
        subplot = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
        subplot.setToolTipText("Putting pens on separate subplots can increase chart clarity.");
        enabled = createCheckBox("If false, this pen won't show up on the chart and the data will not be generated. The user " +
                                 "will be able to enable it via the pen control panel.");
        digital = createCheckBox("If true, a small gap will be placed between this and other digital pens so they don't " +
                                 "overlap each other.");
        hidden = createCheckBox("If true, the pen will not show up on the chart or the pen control panel. The data will " +
                                "be generated.");
        selectable = createCheckBox("If false, the pen will show up on the chart but not the pen control panel.");

        // style attributes
        color = new ColorEditor();
        renderStyle = new JComboBox(styles);
        renderStyle.setToolTipText("The style of the pen determines how it looks in the chart.");
        dashPattern = new JTextField();
        dashPattern.setToolTipText("Use a dash pattern like \"5,5\" to specify 5 pixels on, 5 pixels off.");
        lineWeight = new JSpinner(spinnerNumberModel);
        lineWeight.setToolTipText("The thickness of the pen's line.");
        shape = new JComboBox(shapes);
        shape.setToolTipText("If the render style uses shapes, this will be the shape for each point.");
        // Draws each shape in the currently chosen color, or in gray while the combo is disabled
        // because the style uses no shapes.
        shape.setRenderer(new AbstractShapeRenderer() {
            protected Color getShapeColor() {
                return isEnabled() ? color.getSelectedColor() : Color.GRAY;
            }
        });

        fillShape = createCheckBox("If true, the shape will be filled in, rather than an outline.");
        labels = createCheckBox("If true, shows a label of the value above each bar.");
        preview = new PenStyleRenderer(customizer.getChart(), 15);
        // The preview gets the pen before any listener exists, so it shows the stored style from
        // the start.
        preview.setPenObject(pen);

        name.setText(pen.getString(PenAttribute.NAME));
        groupName.setSelectedItem(pen.getString(PenAttribute.GROUP_NAME));
        axis.setSelectedItem(pen.getString(PenAttribute.AXIS));
        // Stored values below 1 (for example 0 from an unset pen) are raised to 1, the spinner's
        // minimum.
        subplot.setValue(Math.max(1, pen.getInt(PenAttribute.SUBPLOT)));
        enabled.setSelected(pen.getBoolean(PenAttribute.ENABLED));
        hidden.setSelected(pen.getBoolean(PenAttribute.HIDDEN));
        selectable.setSelected(pen.getBoolean(PenAttribute.USER_SELECTABLE));
        digital.setSelected(pen.getBoolean(PenAttribute.DIGITAL));

        color.setSelectedColor(pen.getColor(PenAttribute.COLOR));
        // The stored RENDER_STYLE integer is used as an index into the common styles list.
        renderStyle.setSelectedIndex(pen.getInt(PenAttribute.RENDER_STYLE));
        dashPattern.setText(pen.getString(PenAttribute.DASH_PATTERN));
        lineWeight.setValue(pen.getFloat(PenAttribute.LINE_WEIGHT));
        shape.setSelectedIndex(pen.getInt(PenAttribute.SHAPE));
        fillShape.setSelected(pen.getBoolean(PenAttribute.FILL_SHAPE));
        labels.setSelected(pen.getBoolean(PenAttribute.LABELS));
        // Listeners are not registered yet, so the enabled states for the loaded style must be set
        // once explicitly.
        handler.updateStyleEnabled();

        // Picks the data editor for the pen's source; any other pen type fails construction with
        // IllegalArgumentException carrying the type name.
        switch(pen.getType()) {
            case DB:
                dataPanel = new DBPenEditSubPanel(owner, pen);
                break;
            case Tag:
                dataPanel = new TagPenEditSubPanel(owner, customizer.getContext(), pen);
                break;
            case Calculated:
                dataPanel = new CalcPenEditSubPanel(owner, customizer, pen);
                break;
            default:
                throw new IllegalArgumentException(pen.getType().toString());
        }
    }

    /**
     * Only style controls get the Handler; name, axis, subplot, group and the other general check
     * boxes are read later by getPen. Digital is the one general control that also has a listener,
     * because checking it switches the style.
     */
    protected void initEvents() {
        color.addChangeListener(handler);
        lineWeight.addChangeListener(handler);
        renderStyle.addItemListener(handler);
        fillShape.addItemListener(handler);
        dashPattern.getDocument().addDocumentListener(handler);
        shape.addItemListener(handler);
        labels.addItemListener(handler);
        digital.addItemListener(handler);
    }

    /**
     * General and Style sit side by side and share extra space; the data panel takes the full
     * width of both columns below them.
     */
    protected void initLayout() {
        MigFormPanel generalPanel = new MigFormPanel();
        generalPanel.append("Name", name);
        generalPanel.append("Enabled", enabled);
        generalPanel.append("Hidden", hidden);
        generalPanel.append("User Selectable", selectable);
        generalPanel.append("Axis", axis);
        generalPanel.append("Subplot", subplot);
        generalPanel.append("Group Name", groupName);
        generalPanel.append("Digital Offset", digital);

        MigFormPanel stylePanel = new MigFormPanel();
        stylePanel.append("Color", color);
        stylePanel.append("Style", renderStyle);
        stylePanel.append("Dash Pattern", dashPattern);
        stylePanel.append("Line Weight", lineWeight);
        stylePanel.append("Shape", shape);
        stylePanel.append("Fill Shape?", fillShape);
        stylePanel.append("Labels", labels);
        stylePanel.append("Preview", preview, "hmin 22px");

        generalPanel.setBorder(createTitledBorder("fpmi.Customizers.EasyChart.PenEdit.General"));
        stylePanel.setBorder(createTitledBorder("fpmi.Customizers.EasyChart.PenEdit.Style"));
        dataPanel.setBorder(createTitledBorder("fpmi.Customizers.EasyChart.PenEdit.Data"));


        setLayout(new MigLayout("ins 0, fill"));
        add(generalPanel, "push, grow");
        add(stylePanel, "push, grow, wrap");
        add(dataPanel, "pushx, growx, spanx 2");
    }

    /**
     * Wraps a section title border around a 6-pixel left inset so the fields sit indented under
     * the heading.
     */
    private Border createTitledBorder(String x) {
        return BorderFactory.createCompoundBorder(new CategorySectionBorder(x), new EmptyBorder(0, 6, 0, 0));
    }

    /**
     * Static so the static DBPenEditSubPanel can use it; the combo is editable, so typed values
     * are kept even when they are not in its list.
     */
    static JComboBox createCombo(String tooltip) {
        JComboBox combo = new JComboBox();
        combo.setToolTipText(tooltip);
        combo.setEditable(true);
        return combo;
    }

    /**
     * Every check box starts unchecked; initComponents sets the real state from the pen.
     */
    private JCheckBox createCheckBox(String tooltip) {
        SelfDescribingCheckBox box = new SelfDescribingCheckBox(false);
        box.setToolTipText(tooltip);
        return box;
    }

    // -----------------------------------------------------------------------//
//----------------------------  SUBPANEL DEFINITIONS -------------------//
    // -----------------------------------------------------------------------//

    public static abstract class AbstractPenEditSubPanel extends JPanel {
        /**
         * Parent dialog, passed to gateway calls and used by subclasses that need a window owner.
         */
        protected Dialog owner;

        protected AbstractPenEditSubPanel(Dialog owner) {
            this.owner = owner;
        }

        /**
         * Copies this panel's fields into the pen when getPen is called; may throw to reject
         * invalid input.
         */
        abstract void applyChanges(Pen pen) throws Exception;

        /**
         * Creates a label whose text is looked up from the given bundle key.
         */
        protected JLabel newLabel(String key) {
            return new LocalizedLabel(key);
        }
    }

    /**
     * Data editor for tag pens: a tag path field with a browse button, plus an aggregation mode
     * choice.
     */
    public static class TagPenEditSubPanel extends AbstractPenEditSubPanel {
        JTextField tagPath;
        InsertHistoricalTagAction insertAction;
        JComboBox aggregationMode;

        public TagPenEditSubPanel(Dialog owner, DesignerContext context, Pen pen) {
            super(owner);
            tagPath = new JTextField(pen.getString(PenAttribute.TAG_PATH));
            tagPath.setToolTipText(BundleUtil.i18n("fpmi.Customizers.EasyChart.TagPenPanel.TagPath.Desc"));
            tagPath.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

            // The insert action is bound to the tagPath field, and both of its delimiters are set
            // to empty strings.
            insertAction = new InsertHistoricalTagAction(context, tagPath);
            insertAction.setOpenDelim("");
            insertAction.setCloseDelim("");

            aggregationMode = new JComboBox(AggregationMode.values());
            aggregationMode.setToolTipText(BundleUtil.i18n("fpmi.Customizers.EasyChart.TagPenPanel.AggregationMode.Desc"));
            aggregationMode.setRenderer(new LocalizedEnumListCellRenderer("history.enums.AggregationMode"));
            // Falls back to MinMax when the stored mode is missing or does not match a constant;
            // valueOf throws on null or unknown names, and the catch keeps the default.
            AggregationMode mode = AggregationMode.MinMax;
            try {
                mode = AggregationMode.valueOf(pen.getString(PenAttribute.AGGREGATION_MODE));
            } catch (Exception e) {
                // nothing to do
            }

            aggregationMode.setSelectedItem(mode);


            // The button takes its behavior from the action, and its text is cleared.
            JideButton btn = new JideButton(insertAction);
            btn.setText("");

            setLayout(new MigLayout("ins 0", "[][grow][]"));

            add(newLabel("SQLTag.Object.TagPath"));
            add(tagPath, "grow");
            add(btn, "wrap");
            add(newLabel("fpmi.Customizers.EasyChart.TagPenPanel.AggregationMode"));
            add(aggregationMode);
        }

        /**
         * Mode is saved by its enum name, the same form the constructor parses back with valueOf.
         */
        void applyChanges(Pen pen) {
            pen.set(PenAttribute.TAG_PATH, tagPath.getText());
            pen.set(PenAttribute.AGGREGATION_MODE, ((AggregationMode) aggregationMode.getSelectedItem()).name());
        }
    }

    /**
     * Data editor for calculated pens. The selected function decides which extra input is shown: a
     * numeric spinner, a text field for the Multiply factor, or a second pen chooser. The panel
     * listens to its own function combo to switch between these, and applyChanges reads back
     * whichever input is in use.
     */
    public static class CalcPenEditSubPanel extends AbstractPenEditSubPanel implements ItemListener {
        JComboBox function;
        JComboBox drivingPen;
        JComboBox secondaryPenComboBox;
        JLabel paramLabel;
        JSpinner funcParamSpinner;
        JTextField funcParamTextField;
        JPanel inputPanelCards;
        JPanel spinnerInputCard;
        JPanel penSelectionInputCard;
        JPanel textInput;

        /**
         * Kept so the enable*UI methods can read the stored FUNCTION_PARAM when a function is
         * selected.
         */
        Pen pen;

        public CalcPenEditSubPanel(Dialog owner, EasyChartCustomizer customizer, Pen pen) {
            super(owner);
            this.pen = pen;

            // Candidate input pens: tag pens first, then database pens, each as its group-and-name
            // string.
            List<String> pens = new ArrayList<String>();
            addPenNames(pens, customizer.getTagPens());
            addPenNames(pens, customizer.getDbPens());

            function = new JComboBox(CalcFunction.values());
            function.setToolTipText(BundleUtil.i18n("fpmi.Customizers.EasyChart.CalcPenPanel.Function.Desc"));

            // The driving pen and secondary pen combos are built from separate arrays with the
            // same contents.
            drivingPen = new JComboBox(pens.toArray());
            drivingPen.setToolTipText(BundleUtil.i18n("fpmi.Customizers.EasyChart.CalcPenPanel.DrivingPen.Desc"));

            secondaryPenComboBox = new JComboBox(pens.toArray());
            secondaryPenComboBox.setToolTipText(
                    BundleUtil.i18n("fpmi.Customizers.EasyChart.CalcPenPanel.SecondaryPen.Desc"));

            funcParamSpinner = new JSpinner();
            funcParamTextField = new JTextField();
            paramLabel = newLabel("fpmi.Customizers.EasyChart.CalcPenPanel.Param");
            spinnerInputCard = new JPanel(new MigLayout("fill, ins 0"));
            spinnerInputCard.add(funcParamSpinner, "grow, push");
            textInput = new JPanel(new MigLayout("fill, ins 0"));
            textInput.add(funcParamTextField, "grow, push");
            penSelectionInputCard = new JPanel(new MigLayout("fill, ins 0"));
            penSelectionInputCard.add(secondaryPenComboBox, "grow, push");

            // A CardLayout holds the three parameter inputs in one cell; the card names here must
            // match those returned by getCardName.
            inputPanelCards = new JPanel(new CardLayout());
            inputPanelCards.add(spinnerInputCard, "funcParamSpinnerCard");
            inputPanelCards.add(textInput, "funcParamTextField");
            inputPanelCards.add(penSelectionInputCard, "secondPenComboBoxCard");

            // The combo is cleared and the inputs disabled before the listener is attached, so
            // this reset does not run itemStateChanged.
            function.setSelectedIndex(-1);
            drivingPen.setEnabled(false);
            funcParamSpinner.setEnabled(false);
            funcParamTextField.setEnabled(false);
            funcParamTextField.setVisible(false);
            secondaryPenComboBox.setVisible(false);
            secondaryPenComboBox.setEnabled(false);

            // From here on, selecting a function runs itemStateChanged, which sets up the input
            // card for it.
            function.addItemListener(this);

            String funcName = pen.getString(PenAttribute.FUNCTION);

            // Selecting the stored function fires itemStateChanged and sets up its input. An
            // unknown name makes valueOf throw IllegalArgumentException, and the combo stays
            // empty.
            try {
                function.setSelectedItem(CalcFunction.valueOf(funcName));
            } catch (IllegalArgumentException ex) {
                function.setSelectedIndex(-1);
            }

            // Sum and Difference keep the second pen's name in FUNCTION_PARAM; this repeats the
            // selection enableSecondPenUI already made through the listener.
            if (funcName.equals(CalcFunction.Difference.name()) || funcName.equals(CalcFunction.Sum.name())) {
                String secondPen = pen.getString(PenAttribute.FUNCTION_PARAM);
                secondaryPenComboBox.setSelectedItem(secondPen);
            }

            drivingPen.setSelectedItem(pen.getString(PenAttribute.DRIVING_PEN));

            // Four columns: function label and combo, a 10-pixel gap, then the driving pen label
            // and a growing combo. Row 1 puts the parameter label and the card panel under the
            // driving pen.
            setLayout(new MigLayout("", "[][]10px[][grow,fill]"));

            add(newLabel("fpmi.Customizers.EasyChart.CalcPenPanel.Function"), "cell 0 0");
            add(function, "cell 1 0");

            add(newLabel("fpmi.Customizers.EasyChart.CalcPenPanel.DrivingPen"), "cell 2 0");
            add(drivingPen, "cell 3 0");

            add(paramLabel, "cell 2 1");
            add(inputPanelCards, "cell 3 1");
        }

        /**
         * Reacts to a newly selected function. It first resets the label and hides and disables
         * the spinner and text field. It then uses needsPen, needsNumericParam and
         * needsSecondaryPen to enable the right inputs and show the matching card, and a
         * per-function step sets the label, tooltip and starting value.
         */
        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                CalcFunction func = (CalcFunction) function.getSelectedItem();

                paramLabel.setText("fpmi.Customizers.EasyChart.CalcPenPanel.Param");
                funcParamSpinner.setToolTipText(null);
                funcParamSpinner.setEnabled(false);

                // regardless of the function we should hide everything
                funcParamSpinner.setVisible(false);
                funcParamTextField.setVisible(false);
                funcParamTextField.setEnabled(false);
                CardLayout cl = (CardLayout) (inputPanelCards.getLayout());

                if( func == null ) {
                    // this stuff should all be disabled if there is no function selected,
                    // which happens after "setSelectedIndex(-1)" leaves the combo box empty.
                    inputPanelCards.setEnabled(false);
                    drivingPen.setEnabled(false);
                } else {
                    // Spinner versus text: Constant and MovingAvg need a number shown in the
                    // spinner, while Multiply needs a number typed into the text field. So for
                    // Multiply needParam is true and needSpinner false, and the spinner stays
                    // hidden.
                    boolean needParam = needsNumericParam(func);
                    boolean needSpinner = !CalcFunction.Multiply.equals(func);
                    // The parameter label shows for numeric functions and for Sum and Difference;
                    // for example Sum gives needParam false but needsSecondaryPen true, so the
                    // label stays visible.
                    paramLabel.setVisible(needParam || needsSecondaryPen(func));

                    drivingPen.setEnabled(needsPen(func));
                    funcParamSpinner.setEnabled(needParam && needSpinner);
                    funcParamSpinner.setVisible(needParam && needSpinner);

                    secondaryPenComboBox.setVisible(needsSecondaryPen(func));
                    secondaryPenComboBox.setEnabled(needsSecondaryPen(func));
                    // Card chosen by getCardName; functions not named there land on the spinner
                    // card, which stays hidden when they need no number.
                    cl.show(inputPanelCards, getCardName(func));

                    switch (func) {
                        case Constant:
                            enableConstantFuncUI();
                            break;
                        case MovingAvg:
                            enableMovingAvgUI();
                            break;
                        case Multiply:
                            enableMultiplyUI(func, cl);
                            break;
                        case RunningSum:
                            // RunningSum takes no parameter, so its label is hidden even though
                            // its default card is the spinner card.
                            paramLabel.setVisible(false);
                            break;
                        case Sum:
                        case Difference:
                            enableSecondPenUI(cl, func);
                            break;
                    }
                }
            }
        }

        /**
         * Sets up the text input for the Multiply factor. The stored parameter is parsed, falling
         * back to 0 when it is missing or not a number, and shown in the locale's number format.
         */
        private void enableMultiplyUI(CalcFunction func, CardLayout cl) {
            paramLabel.setText("fpmi.Customizers.EasyChart.CalcPenPanel.Multiply");
            funcParamTextField.setEnabled(true);
            funcParamTextField.setVisible(true);
            double value = 0d;
            try {
                value = Double.parseDouble(pen.getString(PenAttribute.FUNCTION_PARAM));
            } catch (Exception ex) {}
            funcParamTextField.setText(TypeUtilities.toStringLocalized(value));
            funcParamTextField.setToolTipText(
                    BundleUtil.get().getString("fpmi.Customizers.EasyChart.CalcPenPanel.Multiply.Tip"));
        }

        /**
         * Sets up the spinner for the moving average window. The value is limited to 0..1 in steps
         * of 0.05, and a stored value outside that range is replaced by 0.1. For example, a stored
         * "5" shows as 0.1, while an unparsable value shows as 0.
         */
        private void enableMovingAvgUI() {
            paramLabel.setText("fpmi.Customizers.EasyChart.CalcPenPanel.WindowSize");
            funcParamSpinner.setToolTipText(
                    BundleUtil.get().getString("fpmi.Customizers.EasyChart.CalcPenPanel.WindowSize.Tip"));

            double value = 0d;
            try {
                value = Double.parseDouble(pen.getString(PenAttribute.FUNCTION_PARAM));
            } catch (Exception ex) {}

            if( value < 0d || value > 1d ) {
                value = 0.1d;
            }
            funcParamSpinner.setModel(new SpinnerNumberModel(value, 0.0d, 1.0d, 0.05d));
        }

        /**
         * Sets up the spinner for a constant. It has no bounds and steps by 15, starting from the
         * stored value, or 0 when that does not parse.
         */
        private void enableConstantFuncUI() {
            paramLabel.setText("fpmi.Customizers.EasyChart.CalcPenPanel.Constant");
            funcParamSpinner.setToolTipText(
                    BundleUtil.get().getString("fpmi.Customizers.EasyChart.CalcPenPanel.Constant.Tip"));

            double value = 0d;
            try {
                value = Double.parseDouble(pen.getString(PenAttribute.FUNCTION_PARAM));
            } catch (Exception ex) {}

            funcParamSpinner
                    .setModel(new SpinnerNumberModel(value, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 15.0d));
        }

        /**
         * Only Sum and Difference combine two pens; their second pen name is stored in
         * FUNCTION_PARAM instead of a number.
         */
        boolean needsSecondaryPen(CalcFunction f) {
            switch(f) {
                case Sum:
                case Difference:
                    return true;

                default: return false;
            }
        }

        /**
         * Restores the stored second pen name into the combo and shows the pen selection card. Any
         * exception from reading or selecting it is ignored, leaving the combo's current
         * selection.
         */
        private void enableSecondPenUI(CardLayout cl, CalcFunction func) {
            paramLabel.setText("fpmi.Customizers.EasyChart.CalcPenPanel.SecondaryPen");
            try {
                secondaryPenComboBox.setSelectedItem(pen.getString(PenAttribute.FUNCTION_PARAM));
            } catch (Exception e) {  /* no op on failure */ }
            cl.show(inputPanelCards, getCardName(func));
        }

        /**
         * Maps a function to one of the three card names registered in the constructor.
         */
        private String getCardName(CalcFunction func) {
            switch (func) {
                case Multiply:
                    return "funcParamTextField";
                case Sum:
                case Difference:
                    return "secondPenComboBoxCard";
                default:
                    return "funcParamSpinnerCard";
            }
        }

        private void addPenNames(List<String> names, List<Pen> pens) {
            for (Pen p : pens) {
                names.add(p.getGroupAndName());
            }
        }

        /**
         * Validates and stores the calculation: a function is required, and a driving pen is
         * required for every function except Constant. The parameter is written as a number or an
         * empty string. Sum and Difference then overwrite it with the second pen's name. Each
         * failed check throws LocalizedMessageException, possibly after FUNCTION has already been
         * written.
         */
        void applyChanges(Pen pen) throws Exception {
            CalcFunction func = (CalcFunction) function.getSelectedItem();
            if( func == null ) {
                throw new LocalizedMessageException("fpmi.Customizers.EasyChart.CalcPenPanel.NoFunction");
            }

            // Stored by enum name, which the constructor reads back with CalcFunction.valueOf.
            pen.set(PenAttribute.FUNCTION, func.name());
            if (needsPen(func)) {
                String drivingPen = (String) this.drivingPen.getSelectedItem();
                if (TypeUtilities.isNullOrEmpty(drivingPen)) {
                    throw new LocalizedMessageException("fpmi.Customizers.EasyChart.CalcPenPanel.NoPen");
                }
                pen.set(PenAttribute.DRIVING_PEN, drivingPen);
            } else {
                pen.set(PenAttribute.DRIVING_PEN, "");
            }

            // Spinner visibility tells which numeric input is active: it is visible for Constant
            // and MovingAvg and hidden for Multiply, as set in itemStateChanged.
            if (needsNumericParam(func)) {
                if(funcParamSpinner.isVisible()) {
                    double param = ((Number) funcParamSpinner.getValue()).doubleValue();
                    // Double.toString always stores a decimal form, so a spinner value of 3
                    // becomes "3.0".
                    pen.set(PenAttribute.FUNCTION_PARAM, Double.toString(param));
                } else {
                    String input = funcParamTextField.getText();
                    if (TypeUtilities.isNullOrEmpty(input)) {
                        throw new LocalizedMessageException("fpmi.Customizers.EasyChart.CalcPenPanel.Multiply" +
                                ".InvalidFactor");
                    }
                    try {
                        double d = TypeUtilities.toDouble(input);
                        pen.set(PenAttribute.FUNCTION_PARAM, Double.toString(d));
                    } catch (ClassCastException nfe) {
                        throw new LocalizedMessageException("fpmi.Customizers.EasyChart.CalcPenPanel.Multiply" +
                                ".InvalidFactor");
                    }
                }
            } else {
                pen.set(PenAttribute.FUNCTION_PARAM, "");
            }

            // Runs after the else branch above has stored an empty parameter, so for Sum and
            // Difference the second pen name replaces it.
            if ( needsSecondaryPen(func) && secondaryPenComboBox != null && secondaryPenComboBox.isVisible() ) {
                String secondaryPen = secondaryPenComboBox.getSelectedItem().toString();
                pen.set(PenAttribute.FUNCTION_PARAM, secondaryPen);
            }
        }

        /**
         * Every function except Constant reads from a driving pen.
         */
        boolean needsPen(CalcFunction f) {
            switch (f) {
                case Constant:
                    return false;

                default:
                    return true;
            }
        }

        /**
         * Constant, MovingAvg and Multiply need a number: the constant value, the window size and
         * the factor respectively.
         */
        boolean needsNumericParam(CalcFunction f) {
            switch (f) {
                case Constant:
                case MovingAvg:
                case Multiply:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Data editor for database pens. It holds editable combos for the value column, time column
     * and table, a datasource chooser and a where clause. Table and column lists are fetched
     * through the gateway, and a test button checks the configuration against the database's
     * metadata.
     */
    public static class DBPenEditSubPanel extends AbstractPenEditSubPanel {
        JComboBox yColumn;
        JComboBox xColumn;
        JComboBox tableName;
        DatasourceComboBox datasource;
        JTextField whereClause;

        JButton testButton;

        /**
         * Stored values are selected before any list is loaded; since the combos are editable the
         * values are kept even when they are not in the lists. The two update calls then fill the
         * lists and restore those selections. Listeners are added last so this initial load does
         * not trigger reloads.
         */
        public DBPenEditSubPanel(Dialog owner, Pen pen) {
            super(owner);
            initComponents();

            yColumn.setSelectedItem(pen.getString(PenAttribute.COL_NAME));
            xColumn.setSelectedItem(pen.getString(PenAttribute.XVAL_COL_NAME));
            tableName.setSelectedItem(pen.getString(PenAttribute.TABLE_NAME));
            datasource.setSelectedDatasource(pen.getString(PenAttribute.DATASOURCE));
            whereClause.setText(pen.getString(PenAttribute.WHERE_CLAUSE));

            updateTableList(datasource.getSelectedDatasource());
            updateColumnList(datasource.getSelectedDatasource(), (String) tableName.getSelectedItem());

            // Reloads both column lists whenever a different table becomes selected.
            final ItemListener tableListener = new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        updateColumnList(datasource.getSelectedDatasource(), (String) tableName.getSelectedItem());
                    }
                }
            };

            // On a datasource change the table listener is removed while the table model is
            // replaced, so the rebuild does not also trigger a column reload, and is then
            // re-attached.
            datasource.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        // suspend the table listener while the table list is rebuilt
                        tableName.removeItemListener(tableListener);
                        updateTableList(datasource.getSelectedDatasource());
                        tableName.addItemListener(tableListener);
                    }
                }
            });

            tableName.addItemListener(tableListener);
        }

        void initComponents() {
            yColumn = createCombo("The name of the column for the pen's value (Y value)");
            xColumn = createCombo("The name of the column for the pen's timestamp (X value)");
            tableName = createCombo("The name of the table where this pen will be found");

            datasource = new DatasourceComboBox();
            datasource.setToolTipText("The name of the datasource to use for this pen");

            whereClause = new JTextField();
            whereClause.setToolTipText("<HTML>You can optionally specify a snippet of WHERE clause here, like " +
                    "<b>TankNum = 16</b>");

            // testButtonAction is declared at the end of the class, but field initializers run
            // before the constructor body, so it already exists when initComponents is called.
            testButton = new JButton(testButtonAction);
            testButton.setToolTipText("Test this pen's data configuration for validity.");

            // we want to give the combo boxes and text fields as much
            // space as possible so that the text can be full size.
            setLayout(new MigLayout("ins 0", "[][grow,fill]10px[][grow,fill]"));
            add(new JLabel("Value Column"));
            add(yColumn);

            add(new JLabel("Table Name"));
            add(tableName, "wrap");

            add(new JLabel("Time Column"));
            add(xColumn);

            add(new JLabel("Datasource"));
            add(datasource, "wrap");

            add(new JLabel("Where Clause"));
            add(whereClause, "spanx 4, wrap");

            add(testButton, "spanx 4,alignx 50%");
        }

        /**
         * Combos may hold typed text as well as list items, and the selected object is stored as
         * is.
         */
        void applyChanges(Pen pen) {
            pen.set(PenAttribute.COL_NAME, yColumn.getSelectedItem());
            pen.set(PenAttribute.XVAL_COL_NAME, xColumn.getSelectedItem());
            pen.set(PenAttribute.TABLE_NAME, tableName.getSelectedItem());
            pen.set(PenAttribute.DATASOURCE, datasource.getSelectedDatasource());
            pen.set(PenAttribute.WHERE_CLAUSE, whereClause.getText());
        }

        /**
         * Replaces the table list with the datasource's tables sorted by name. A gateway failure
         * shows an error dialog and leaves an empty list. The previous selection is put back even
         * if the new list does not contain it.
         */
        void updateTableList(String dsn) {
            String[] tables;
            try {
                tables = DTGatewayInterface.getInstance().getTableList(owner, dsn);
            } catch (GatewayException ex) {
                ErrorUtil.showError("Error listing tables for database connection \"" + dsn + "\"", ex);
                tables = new String[0];
            }

            Arrays.sort(tables);
            Object selItem = tableName.getSelectedItem();

            tableName.setModel(new DefaultComboBoxModel(tables));
            tableName.setSelectedItem(selItem);
        }

        /**
         * Loads the table's column names (first column of the returned dataset), sorted, into both
         * the value and time combos. The current selections are kept, so a column typed by the
         * user stays in place.
         */
        void updateColumnList(String dsn, String table) {
            String[] colsArr;
            // With no table chosen there is nothing to query, so the lists are emptied without a
            // gateway call.
            if (table != null && table.length() > 0) {
                try {
                    Dataset cols = DTGatewayInterface.getInstance().getColumnList(owner, dsn, table);

                    colsArr = new String[cols.getRowCount()];
                    for (int r = 0; r < cols.getRowCount(); r++) {
                        colsArr[r] = cols.getValueAt(r, 0).toString();
                    }
                } catch (GatewayException ex) {
                    ErrorUtil.showError("Error listing columns for \"" + dsn + "." + table + "\".", ex);
                    colsArr = new String[0];
                }

                Arrays.sort(colsArr);
            } else {
                colsArr = new String[0];
            }
            Object selY = yColumn.getSelectedItem();
            Object selX = xColumn.getSelectedItem();

            // Each combo gets its own model, so changing one selection does not change the other.
            yColumn.setModel(new DefaultComboBoxModel(colsArr));
            xColumn.setModel(new DefaultComboBoxModel(colsArr));

            yColumn.setSelectedItem(selY);
            xColumn.setSelectedItem(selX);
        }

        /**
         * Diagnostic checks run in order: the table must exist, both column names must be given
         * and differ, then each column is looked up for existence, type and, for the time column,
         * an index. Each outcome is reported as good, warning or error, and every path ends with
         * callback.finished().
         */
        private final AbstractAction testButtonAction = new AbstractDiagnosticAction(this) {
            protected void runDiagnostics(Callback callback) {

                String ds = datasource.getSelectedDatasource();
                String table = (String) tableName.getSelectedItem();
                String yCol = (String) yColumn.getSelectedItem();
                String xCol = (String) xColumn.getSelectedItem();

                // tables stays null when the gateway call fails; the failure is logged and
                // reported as an error that ends the test.
                String[] tables = null;
                try {
                    tables = DTGatewayInterface.getInstance().getTableList(DBPenEditSubPanel.this.owner, ds);
                } catch (GatewayException e) {
                    Logger.getLogger(PenEditPanel.class).error("Error listing tables.", e);
                }
                if (tables == null) {
                    callback.error(String.format("Unable to list tables for datasource '%s'", ds));
                    callback.finished();
                    return;
                } else {
                    boolean tableFound = false;
                    for (String t : tables) {
                        // Table names are compared without regard to case.
                        if (t.equalsIgnoreCase(table)) {
                            tableFound = true;
                            break;
                        }
                    }

                    if (tableFound) {
                        callback.good("Table '" + table + "' exists.");

                        // Collects every missing or equal column problem before stopping, so all
                        // of them are reported at once.
                        boolean continu = true;

                        if (yCol.length() < 1) {
                            callback.error("Value column is not defined.");
                            continu = false;
                        }
                        if (xCol.length() < 1) {
                            callback.error("Time column is not defined.");
                            continu = false;
                        }
                        // This check uses exact, case-sensitive equality, while the column lookup
                        // below ignores case.
                        if (continu && xCol.equals(yCol)) {
                            callback.error("Value column and Time column are equal.");
                            continu = false;
                        }

                        if (!continu) {
                            callback.finished();
                            return;
                        }

                        Dataset cols = null;
                        try {
                            cols = DTGatewayInterface.getInstance().getColumnList(DBPenEditSubPanel.this.owner, ds, table);
                        } catch (GatewayException e) {
                            Logger.getLogger(PenEditPanel.class).error("Error listing columns.", e);
                        }

                        if (cols == null) {
                            callback.error(String.format("Unable to list columns for table '%s'", table));

                        } else {

                            boolean yFound = false;
                            boolean xFound = false;
                            boolean xIndexed = false;
                            int yType = Types.OTHER;
                            int xType = Types.OTHER;

                            // look through the columns for what we want, etc.
                            for (int r = 0; r < cols.getRowCount(); r++) {
                                // Reads metadata columns by name: column_name, data_type as a JDBC
                                // Types code, and indexed as a Boolean.
                                String colName = (String) cols.getValueAt(r, "column_name");
                                if (colName.equalsIgnoreCase(yCol)) {
                                    yFound = true;
                                    // Types start as Types.OTHER, which is in neither accepted
                                    // set, so an unmatched column would also fail the type checks.
                                    yType = (Integer) cols.getValueAt(r, "data_type");
                                } else if (colName.equalsIgnoreCase(xCol)) {
                                    xFound = true;
                                    xType = (Integer) cols.getValueAt(r, "data_type");
                                    xIndexed = (Boolean) cols.getValueAt(r, "indexed");
                                }
                            }

                            if (xFound) {
                                callback.good("Time column '" + xCol + "' exists.");
                                // A time column that exists but has a non-date type is an error. A
                                // missing index is only a warning, because the column can still be
                                // used.
                                if (!DATE_SQL_TYPES.contains(xType)) {
                                    callback.error("The type of time column '" + xCol + "' is not a date.");
                                } else {
                                    callback.good("Time column '" + xCol + "' is the correct type.");
                                }

                                if (!xIndexed) {
                                    callback.warning("Time column '" + xCol + "' is not indexed.");
                                } else {
                                    callback.good("Time column '" + xCol + "' is indexed.");
                                }
                            } else {
                                callback.error("Time column '" + xCol + "' doesn't exist.");
                            }
                            if (yFound) {
                                callback.good("Value column '" + yCol + "' exists.");
                                if (!NUMERIC_SQL_TYPES.contains(yType)) {
                                    callback.error("The type of value column '" + yCol + "' is not a number.");
                                } else {
                                    callback.good("Value column '" + yCol + "' is the correct type.");
                                }
                            } else {
                                callback.error("Value column '" + yCol + "' doesn't exist.");
                            }
                        }
                    } else {
                        callback.error("Table '" + table + "' doesn't exist in the selected datasource.");
                    }
                    // Reached after both the missing-table branch and the full column checks, so
                    // the callback is always told the test is done.
                    callback.finished();
                }
            }
        };
    }
}
