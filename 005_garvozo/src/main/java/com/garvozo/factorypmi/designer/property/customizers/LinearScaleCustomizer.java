/*
 * Edits the list of indicators drawn on one or more linear scales. setObjects keeps only the
 * LinearScale beans and turns each row of the first scale's indicator dataset into an Indicator
 * object held by a list model. The JList shows these objects with a drawn preview. Selecting a row
 * hands that same object to the edit panel, whose field listeners write straight into it and ask
 * the list to repaint. The scales themselves change only when tryCommit rebuilds a dataset from
 * the edited objects and sets it on every selected scale.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.components.LinearScale;
import com.garvozo.factorypmi.application.components.LinearScale.Indicator;
import com.garvozo.factorypmi.application.components.LinearScale.IndicatorField;
import com.garvozo.factorypmi.application.components.LinearScale.IndicatorStyle;
import com.garvozo.ignition.client.util.gui.BalloonTipLabel;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.sqltags.editor.editors.DoubleField;
import com.garvozo.vision.api.designer.beans.AbstractPanelCustomizer;
import com.garvozo.vision.api.designer.beans.AbstractTabbedCustomizer;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class LinearScaleCustomizer extends AbstractPanelCustomizer {

    /**
     * Descriptor through which this customizer is offered, carrying its title, id and description
     * text.
     */
    public static final CustomizerDescriptor VALUE_DESCRIPTOR = new CustomizerDescriptor(LinearScaleCustomizer.class,
            "Scale Indicators",
            "edit-linear-scale-indicators", null, "Edit the indicators displayed on the linear scale.", null);

    /**
     * Every scale from the last setObjects call. All of them receive the committed indicators,
     * though only the first one is read.
     */
    List<LinearScale> scales;
    /**
     * Rebuilt on each setScales call. Its list is the working copy that the editor mutates in
     * place and that tryCommit reads back.
     */
    IndicatorModel model;
    JList list;
    IndicatorEditPanel editor;
    JButton newButton;
    JButton deleteButton;

    /**
     * The three steps run in this order because the event wiring and the layout both use the
     * components that initComponents creates.
     */
    public LinearScaleCustomizer() {
        super(new BorderLayout());
        initComponents();
        initEvents();
        initLayout();
    }

    protected void initComponents() {
        list = new JList();
        list.setCellRenderer(new IndicatorRenderer());

        editor = new IndicatorEditPanel();

        newButton = AbstractTabbedCustomizer.newToolbarButton("words.add", IconUtil.getIcon("add2"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doNew();
            }
        });

        deleteButton = AbstractTabbedCustomizer.newToolbarButton("words.delete", IconUtil.getIcon("delete2"), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doDelete();
            }
        });
    }

    protected void initEvents() {
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // A selection of -1 means nothing is selected, including the moment doDelete
                // clears it, so the editor is emptied. Otherwise the editor gets the very
                // Indicator held in the model, so its edits change the model's object directly.
                int sel = list.getSelectedIndex();
                if (sel == -1) {
                    editor.setIndicator(null);
                } else {
                    editor.setIndicator((Indicator)model.getIndicators().get(sel));
                }
            }
        });

        // The editor changes the indicator in place without going through the model, so no list
        // event fires. A repaint is needed to refresh the row's text and preview icon.
        editor.addPropertyChangeListener("indicator", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                list.repaint();
            }
        });
    }

    protected void initLayout() {
        JToolBar tbar = AbstractTabbedCustomizer.newToolbar();
        tbar.add(newButton);
        tbar.add(deleteButton);

        JPanel p = new JPanel(new BorderLayout());
        p.add(new JScrollPane(list), BorderLayout.CENTER);
        p.add(tbar, BorderLayout.EAST);

        // The list and its add/delete toolbar sit on the left, and the editor for the selected
        // indicator sits on the right.
        JideSplitPane split = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        split.add(p);
        split.add(editor);

        add(split, BorderLayout.CENTER);
    }

    /**
     * Appending and then selecting the last index makes the selection listener load the new
     * default Indicator into the editor straight away.
     */
    protected void doNew() {
        model.doAdd();
        list.setSelectedIndex(model.getSize() - 1);
    }

    protected void doDelete() {
        // With nothing selected, the delete button does nothing.
        int sel = list.getSelectedIndex();
        if (sel != -1) {
            // Clearing first makes the editor drop the indicator before it leaves the model. It
            // also makes the later setSelectedIndex a real change, so the listener fires and loads
            // whichever indicator now sits at that position.
            list.clearSelection();
            model.doDelete(sel);
            // With three rows, deleting row 2 leaves size 2, so 2 >= 2 and row 1 is selected.
            // Deleting row 0 of three reselects index 0, which is now the former row 1.
            if (sel >= model.getSize()) {
                list.setSelectedIndex(model.getSize() - 1);
            } else {
                list.setSelectedIndex(sel);
            }
        }
    }

    @Override
    protected String getTitleKey() {
        return "fpmi.Customizers.LinearScale.Title";
    }

    /**
     * There is nothing to undo here. Edits only touch Indicator objects built from the dataset,
     * and the scales change only in tryCommit.
     */
    public void cancel() {
    }

    @Override
    public void setObjects(List beans) {
        List<LinearScale> scales = new ArrayList<LinearScale>();
        if (beans != null) {
            for (Object o : beans) {
                if (o instanceof LinearScale) {
                    scales.add((LinearScale) o);
                }
            }
        }
        setScales(scales);
    }

    private void setScales(List<LinearScale> scales){
        this.scales = scales;

        List<Indicator> indicators = new ArrayList<Indicator>();
        // With no scales, the error is shown and the model starts out empty.
        if(scales.isEmpty()){
            ErrorUtil.showError("No scales selected");
        } else {
            // Only the first scale's indicators are loaded, even when several scales are selected.
            LinearScale scale = scales.get(0);
            Dataset ds = scale.getIndicators();
            if(ds != null){
                for(int r = 0; r < ds.getRowCount(); r++){
                    try{
                        // A row whose cells fail the casts in the Indicator constructor is
                        // reported and skipped. Later rows still load, and the skipped row will be
                        // absent from the next committed dataset.
                        indicators.add(new Indicator(ds, r));
                    } catch(ClassCastException ex){
                        ErrorUtil.showError("Error parsing indicator at datas row #" + r, ex);
                    }
                }
            }
        }
        // A fresh model replaces the old one, which drops any uncommitted edits and the current
        // selection.
        model = new IndicatorModel(indicators);
        list.setModel(model);
    }

    /**
     * Builds a dataset from the edited indicators and puts it on every selected scale, then
     * returns true. The values array is indexed as [column][row], so with three indicators each
     * column array has three cells.
     */
    public boolean tryCommit() {
        List<Indicator> indicators = model.getIndicators();

        String[] columns = new String[IndicatorField.values().length];
        Class[] types = new Class[IndicatorField.values().length];
        Object[][] values = new Object[IndicatorField.values().length][indicators.size()];

        int c = 0;
        // Columns are filled in values() order, and that is the same ordinal order used to index
        // the values below. This keeps names, types and cells aligned.
        for(IndicatorField f: IndicatorField.values()){
            columns[c] = f.name();
            types[c++] = f.getType();
        }

        for (int r = 0; r < indicators.size(); r++) {
            Indicator i = indicators.get(r);

            // The style is stored by its enum name rather than as the enum constant itself.
            values[IndicatorField.Style.ordinal()][r] = i.getStyle().name();
            values[IndicatorField.Value.ordinal()][r] = i.getValue();
            values[IndicatorField.Extent.ordinal()][r] = i.getExtent();
            values[IndicatorField.Length.ordinal()][r] = i.getLength();
            values[IndicatorField.Width.ordinal()][r] = i.getWidth();
            values[IndicatorField.Color.ordinal()][r] = i.getColor();
            values[IndicatorField.Label.ordinal()][r] = i.getLabel();
            values[IndicatorField.LabelColor.ordinal()][r] = i.getLabelColor();
            values[IndicatorField.LabelAngle.ordinal()][r] = i.getLabelAngle();
        }

        for(LinearScale s: scales){
            // A new BasicDataset is built for each scale. When the scale list is empty, no scale
            // is touched.
            s.setIndicators(new BasicDataset(columns, types, values));
        }

        return true;
    }

    /**
     * Form that edits one Indicator in place. Each field change is copied into the loaded
     * indicator and announced as an "indicator" property change.
     */
    private static class IndicatorEditPanel extends JPanel {

        Indicator indicator;

        JRadioButtonChoice<IndicatorStyle> styleChoice;
        DoubleField valueField;
        DoubleField extentField;
        DoubleField lengthField;
        DoubleField widthField;
        DoubleField labelAngleField;
        JTextField labelField;
        ColorEditor colorField;
        ColorEditor labelColorField;

        /**
         * True while setIndicator pushes values into the fields. During that time the change
         * events fired by the setters must not reach updateIndicator, or half-loaded values would
         * be written back into the indicator.
         */
        boolean initializing = false;

        IndicatorEditPanel() {
            // Four columns: a 2px indent, a growing field column, a 12px gap, then the same pair
            // again. Headers span a pair, and fields use skip so they sit in the growing column
            // under their header.
            super(new MigLayout("", "[2px!][fill,grow]12px[2px!][fill,grow]"));

            styleChoice = JRadioButtonChoice.forEnum(IndicatorStyle.class, 0);
            valueField = new DoubleField();
            extentField = new DoubleField();
            lengthField = new DoubleField();
            widthField = new DoubleField();
            labelAngleField = new DoubleField();
            labelField = new JTextField();
            colorField = new ColorEditor();
            labelColorField = new ColorEditor();


            // Hint shown above the form, spanning all four columns and centred.
            add(new BalloonTipLabel(CommonUI.getTooltipPrefix(200) +
                    "To make an indicator value dynamic, use a <i>Cell Update</i> binding " +
                    "on the Linear Scale's <tt>Indicators</tt> property.", 0),
                    "spanx 4, ax 50%, wrap u, hidemode 3");
            add(new HeaderLabel("Indicator Style"), "spanx 4, wrap r");
            add(styleChoice, "skip, spanx 3, grow 0, wrap u");

            add(new HeaderLabel("Value"), "spanx 2");
            add(new HeaderLabel("Extent"), "spanx 2, wrap r");
            add(valueField, "skip");
            add(extentField, "skip, wrap u");

            add(new HeaderLabel("Length"), "spanx 2");
            add(new HeaderLabel("Width"), "spanx 2, wrap r");
            add(lengthField, "skip");
            add(widthField, "skip, wrap u");

            add(new HeaderLabel("Label"), "spanx 4, wrap r");
            add(labelField, "skip, spanx 3, wrap u");

            add(new HeaderLabel("Label Angle"), "spanx 4, wrap r");
            add(labelAngleField, "skip");
            // An empty label fills the right-hand pair, so this row has the same shape as the
            // two-field rows.
            HeaderLabel placeHolder = new HeaderLabel("");
            add(placeHolder, "skip, wrap u");

            add(new HeaderLabel("Color"), "spanx 2");
            add(new HeaderLabel("Label Color"), "spanx 2, wrap r");
            add(colorField, "skip");
            add(labelColorField, "skip");

            initEvents();

            // Starts with no indicator loaded, which disables the fields that updateEnabled
            // controls.
            setIndicator(null);
        }

        private void initEvents() {
            // One listener serves every field. Any single change copies all the fields into the
            // indicator, not only the one that changed.
            CatchAllListener listener = new CatchAllListener() {
                protected void onChange() {
                    updateIndicator();
                }
            };

            styleChoice.addPropertyChangeListener("selectedChoice", listener);
            valueField.addPropertyChangeListener("doubleValue", listener);
            extentField.addPropertyChangeListener("doubleValue", listener);
            lengthField.addPropertyChangeListener("doubleValue", listener);
            widthField.addPropertyChangeListener("doubleValue", listener);
            labelField.getDocument().addDocumentListener(listener);
            labelAngleField.addPropertyChangeListener("doubleValue", listener);
            colorField.addChangeListener(listener);
            labelColorField.addChangeListener(listener);
        }

        public Indicator getIndicator() {
            return indicator;
        }

        /**
         * Loads an indicator into the form, or with null only updates the enabled state and leaves
         * the field contents as they were.
         */
        public void setIndicator(Indicator indicator) {
            this.indicator = indicator;
            updateEnabled();

            // The finally block resets the flag even if a setter throws, so later user edits are
            // not silently dropped.
            try {
                initializing = true;
                if (indicator != null) {
                    styleChoice.setSelectedChoice(indicator.getStyle());
                    valueField.setDoubleValue(indicator.getValue());
                    extentField.setDoubleValue(indicator.getExtent());
                    lengthField.setDoubleValue(indicator.getLength());
                    widthField.setDoubleValue(indicator.getWidth());
                    labelField.setText(indicator.getLabel());
                    colorField.setSelectedColor(indicator.getColor());
                    labelColorField.setSelectedColor(indicator.getLabelColor());
                    labelAngleField.setDoubleValue(indicator.getLabelAngle());
                }
            } finally {
                initializing = false;
            }
        }

        void updateIndicator() {
            // Skips the change events caused by setIndicator itself.
            if (initializing) return;

            if (indicator != null) {
                indicator.setStyle((IndicatorStyle) styleChoice.getSelectedChoice());
                indicator.setValue(valueField.getDoubleValue());
                indicator.setExtent(extentField.getDoubleValue());
                indicator.setLength(lengthField.getDoubleValue());
                indicator.setWidth(widthField.getDoubleValue());
                indicator.setLabel(labelField.getText());
                indicator.setColor(colorField.getSelectedColor());
                indicator.setLabelColor(labelColorField.getSelectedColor());
                indicator.setLabelAngle(labelAngleField.getDoubleValue());

                // The old value is null, so the event always fires even though the same object is
                // passed every time. The customizer repaints the list when it does.
                firePropertyChange("indicator", null, indicator);
            }
            // Runs after the write, so a style change immediately toggles the extent and width
            // fields.
            updateEnabled();
        }

        /**
         * Extent is disabled for Line indicators, and width is disabled for Range and Wedge ones.
         * Every field set here is disabled when no indicator is loaded.
         */
        private void updateEnabled() {
            styleChoice.setEnabled(indicator != null);
            valueField.setEnabled(indicator != null);
            extentField.setEnabled(indicator != null && indicator.getStyle() != IndicatorStyle.Line);
            lengthField.setEnabled(indicator != null);
            widthField.setEnabled(indicator != null && indicator.getStyle() != IndicatorStyle.Range &&
                    indicator.getStyle() != IndicatorStyle.Wedge);
            labelAngleField.setEnabled(indicator != null);
        }
    }

    /**
     * List model over the list it is given rather than a copy. getIndicators therefore hands out
     * the live list that the selection listener and tryCommit use.
     */
    private class IndicatorModel extends AbstractListModel {

        List<Indicator> indicators;

        IndicatorModel(List<Indicator> indicators) {
            this.indicators = indicators;
        }

        public Object getElementAt(int index) {
            return indicators.get(index);
        }

        public int getSize() {
            return indicators.size();
        }

        public List<Indicator> getIndicators() {
            return indicators;
        }

        public void doAdd() {
            indicators.add(new Indicator());
            // The interval events tell the JList exactly which row was added or removed, so it can
            // update its size and selection.
            fireIntervalAdded(this, indicators.size() - 1, indicators.size() - 1);
        }

        public void doDelete(int index) {
            indicators.remove(index);
            fireIntervalRemoved(this, index, index);
        }
    }

    /**
     * A single renderer instance serves every row. Each call stores that row's indicator in a
     * field, and the shared preview icon reads it when the cell is painted right after.
     */
    private class IndicatorRenderer extends DefaultListCellRenderer {

        Indicator indicator;

        IndicatorRenderer() {
            // Leaves 15px between the preview icon and the row text.
            setIconTextGap(15);
        }

        /**
         * Draws the current indicator into a 70x26 box using the indicator's own paint method.
         */
        Icon previewIcon = new Icon() {

            Font font = new Font("Dialog", Font.PLAIN, 10);

            public int getIconHeight() {
                return 26;
            }

            public int getIconWidth() {
                return 70;
            }

            public void paintIcon(Component c, Graphics graphics, int x, int y) {
                Graphics2D g = (Graphics2D) graphics;
                AffineTransform origTx = g.getTransform();
                Font origFont = g.getFont();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                if (indicator != null) {
                    g.translate(x, y);
                    Rectangle area = new Rectangle(0, 0, getIconWidth(), getIconHeight());
                    double extent2D = getIconHeight();
                    double valueY;
                    // Range indicators get the bottom edge (26) as their value position. Other
                    // styles sit on the middle line at 13.0. The extent is the full height, 26, in
                    // both cases.
                    if (indicator.getStyle() == IndicatorStyle.Range) {
                        valueY = getIconHeight();
                    } else {
                        valueY = getIconHeight() / 2.0;
                    }
                    indicator.paint(g, area, false, false, valueY, extent2D, font);
                }
                // Restores the transform and font so the translate and the indicator's own drawing
                // don't leak into the rest of the cell.
                g.setTransform(origTx);
                g.setFont(origFont);
            }
        };

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            Indicator i = (Indicator) value;
            indicator = i;
            // The row text is the style, then " @ ", then the indicator's value.
            setText(i.getStyle() + " @ " + i.getValue());
            setIcon(previewIcon);
            return this;
        }
    }
}
