/*
 * Provides a designer dialog for editing the template instances a TemplateCanvas shows, which the
 * canvas stores as a dataset with name, template, layout, x, y, width, height and parameters
 * columns. setObjects reads that dataset into a working list of SimpleSpec objects, and the dialog
 * edits only that list until tryCommit writes a new dataset back to the canvas. Add builds a spec
 * from the form, selecting an instance loads it into the form, and Apply copies the form back into
 * it. Every change goes through update, which rebuilds the list model and a DummyCanvas preview
 * that places one thumbnail per spec using the spec's MiG constraint. The field selected is shared
 * state: it decides whether the form is in add or edit mode, which preview block is highlighted
 * and whose parameter JSON the ParamsPanel shows.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.components.TemplateCanvas;
import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.model.TemplateInfo;
import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.model.TemplateNotFoundException;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.factorypmi.designer.property.editors.AbstractNumberEditor;
import com.garvozo.factorypmi.designer.property.editors.TemplatePathComboBox;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.client.util.gui.SimpleFormatterFactory;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;
import com.garvozo.vision.api.designer.beans.AbstractPanelCustomizer;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.jidesoft.swing.JideButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateCanvasCustomizer extends AbstractPanelCustomizer {

    /**
     * Identifies this customizer class with a display name, an id and a description; the two null
     * arguments are passed as they are.
     */
    public static final CustomizerDescriptor VALUE_DESCRIPTOR = new CustomizerDescriptor(
            TemplateCanvasCustomizer.class,
            "Template Canvas Customizer",
            "template-canvas-customizer",
            null,
            "Helps configure the layout of the template canvas component.",
            null
    );

    /**
     * Handed to each TemplateCanvas.LoadSpec that setObjects builds.
     */
    LoggerEx log = VisionModule.getLogger("TemplateCanvasCustomizer");

    /**
     * Both are set by setObjects and read by the caches, the actions and tryCommit, so setObjects
     * must run before any of those.
     */
    TemplateManager manager;
    TemplateCanvas canvas;

    /**
     * Maps a template path to the preferred size of its preview block. A path the manager can't
     * resolve gets a 50 by 50 box; otherwise the template is instantiated and its layout bounds
     * are rounded to a Dimension. Exceptions from instantiation reach callers wrapped in
     * ExecutionException. No size or expiry limit is set, so entries last as long as this
     * customizer.
     */
    LoadingCache<String, Dimension> sizes = CacheBuilder.newBuilder().build(
            new CacheLoader<String, Dimension>() {
                @Override
                public Dimension load(String key) throws Exception {
                    ResourcePath id = manager.getId(key);
                    if (id == null) {
                        return new Dimension(50, 50);
                    } else {
                        VisionTemplate template = manager.getTemplateInstance(id.getFolderPath());
                        Rectangle2D prefBounds2d = FPMILayout.getBounds(template);
                        return DrawingUtilities.roundSize(prefBounds2d);
                    }
                }
            }
    );

    /**
     * Maps a template path to its stored window thumbnail. An unknown path or a template with no
     * thumbnail makes load throw; Guava does not cache a failed load, so each later get tries
     * again, and DummyTemplate then draws no image.
     */
    LoadingCache<String, BufferedImage> images = CacheBuilder.newBuilder().build(
            new CacheLoader<String, BufferedImage>() {
                @Override
                public BufferedImage load(String key) throws Exception {
                    ResourcePath id = manager.getId(key);
                    if (id == null) throw new Exception();
                    TemplateInfo info = manager.getTemplateInfo(id.getFolderPath());
                    BufferedImage image = info.getWindowThumbnail();
                    if (image == null) throw new Exception();
                    return image;
                }
            }
    );

    /**
     * Created in initComponents; its validate method reads specs and selected each time it checks.
     */
    ValidatedTextField nameValidator;
    JTextField name = new JTextField();
    /**
     * Must stay declared above paramPanel: field initializers run in textual order and the
     * ParamsPanel constructor registers a listener on this combo box, which would still be null
     * otherwise.
     */
    TemplatePathComboBox templatePath = new TemplatePathComboBox();

    ParamsPanel paramPanel = new ParamsPanel();

    /**
     * Grouped in initComponents so only one is selected; absoluteChoice means the x, y, width and
     * height fields apply, layoutChoice means the free-text layout field holds a MiG constraint.
     */
    JRadioButton absoluteChoice = new JRadioButton(BundleUtil.i18n("fpmi.Customizers.TemplateCanvas.Absolute"));
    JRadioButton layoutChoice = new JRadioButton(BundleUtil.i18n("fpmi.Customizers.TemplateCanvas.Layout"));
    JTextField layout = new JTextField();
    JFormattedTextField xField, yField, wField, hField;
    JButton add, apply, cancel;

    /**
     * Shows the message of the last constraint DummyCanvas failed to apply; hidden again at the
     * start of each rebuild.
     */
    JLabel layoutError = new JLabel();
    /**
     * Viewport for the preview; update swaps in a new DummyCanvas each time.
     */
    JScrollPane scroller = new JScrollPane();
    JList list = new JList<>();

    /**
     * Working copy of the canvas's instances in dataset row order; edited in place and only
     * written back by tryCommit.
     */
    List<SimpleSpec> specs;
    /**
     * The spec loaded in the form, or null when the form is for adding a new one. Apply writes
     * into this object directly rather than replacing it in specs.
     */
    SimpleSpec selected;

    @Override
    protected String getTitleKey() {
        return "fpmi.Customizers.TemplateCanvas.Title";
    }

    /**
     * Only the first bean is edited. Rows whose LoadSpec reports itself invalid are dropped, so
     * they are also absent from the dataset tryCommit writes. The list is built in a local and
     * assigned before initComponents, whose validator and list model read the field.
     */
    @Override
    public void setObjects(List beans) {
        canvas = (TemplateCanvas) beans.get(0);
        manager = canvas.getAppContext().getTemplateManager();

        Dataset ds = canvas.getTemplates();
        List<SimpleSpec> specs = new ArrayList<>();
        if (ds != null) {
            for (int i = 0; i < ds.getRowCount(); i++) {
                TemplateCanvas.LoadSpec spec = new TemplateCanvas.LoadSpec(ds, i, manager, log);
                if (spec.isValid())
                    specs.add(new SimpleSpec(spec));
            }
        }
        this.specs = specs;

        initComponents();

        // The model reads specs directly; update is then queued to build the first preview.
        list.setModel(new InstanceListModel());
        update();
    }

    /**
     * Reads the live specs list but fires no change events, so update installs a new instance
     * whenever the list changes to make the JList re-read it.
     */
    private class InstanceListModel extends AbstractListModel {
        @Override
        public int getSize() {
            return specs.size();
        }

        @Override
        public SimpleSpec getElementAt(int index) {
            return specs.get(index);
        }
    }

    /**
     * Builds the form and wires its listeners; setObjects calls it after specs is assigned.
     */
    private void initComponents() {
        templatePath.init(context);

        // Name
        nameValidator = new ValidatedTextField(name) {
            // Returns an error message, or null when the name is acceptable. Blank names are
            // rejected, and a name equal to any other spec's name is a conflict; the selected spec
            // is skipped so applying its unchanged name passes. equals is case-sensitive, so
            // "Pump" and "pump" can coexist.
            protected String validate(String textValue) {
                if (StringUtils.isBlank(textValue)) {
                    return BundleUtil.i18n("fpmi.Customizers.TemplateCanvas.NameMissing");
                }
                for (SimpleSpec spec : specs) {
                    if (spec == selected) continue;
                    if (textValue.equals(spec.name)) {
                        return BundleUtil.i18n("fpmi.Customizers.TemplateCanvas.NameConflict");
                    }
                }
                return null;
            }
        };

        // Fields
        xField = newNumberEditor();
        yField = newNumberEditor();
        wField = newNumberEditor();
        hField = newNumberEditor();

        // Buttons
        add = new JButton(addAction);
        // Apply and Cancel only act while a spec is selected; select toggles these three buttons,
        // and Add starts out visible.
        apply = new JButton(applyAction);
        cancel = new JButton(cancelAction);
        apply.setVisible(false);
        cancel.setVisible(false);

        // Layout error label, shown when a layout constraint can't be parsed
        layoutError.setIcon(new ImageIcon(getClass().getResource("/images/sign_warning.png")));
        layoutError.setHorizontalAlignment(SwingConstants.CENTER);
        layoutError.setVisible(false);

        // Radio buttons
        absoluteChoice.setFont(HeaderLabel.FONT);
        layoutChoice.setFont(HeaderLabel.FONT);
        ButtonGroup bg = new ButtonGroup();
        bg.add(absoluteChoice);
        bg.add(layoutChoice);
        // Absolute starts selected, the same mode select(null) resets the form to.
        absoluteChoice.setSelected(true);

        // Panel containing list (of instances) and the delete button
        JPanel listPanel = new JPanel(new MigLayout("fill"));
        // Acts on the list's selection, not on selected; the empty text leaves only the trash
        // icon.
        JideButton deleteButton = new JideButton(deleteAction);
        deleteButton.setIcon(IconUtil.getRootIcon("small/trash.png"));
        deleteButton.setText("");
        deleteButton.setFocusable(false);
        listPanel.setBorder(new CategorySectionBorder("fpmi.Customizers.TemplateCanvas.Instances"));
        listPanel.add(new JScrollPane(list), "push, grow");
        listPanel.add(deleteButton, "ay 0%");

        // The panel containing the name / template path / etc. components
        JPanel editPanel = new JPanel(new MigLayout("fill, hidemode 3"));
        // hidemode 3 keeps hidden components out of the layout, so whichever of Add or
        // Apply/Cancel is hidden leaves no gap.
        editPanel.setBorder(new CategorySectionBorder("fpmi.Customizers.TemplateCanvas.EditTemplate"));
        editPanel.add(HeaderLabel.forKey("words.name"), "wrap");
        editPanel.add(nameValidator, "gapleft 2px, w 240px, pushx, growx, wrap");
        editPanel.add(HeaderLabel.forKey("fpmi.Template.Noun"), "wrap");
        editPanel.add(templatePath, "gapleft 2px, pushx, growx, wrap");
        editPanel.add(absoluteChoice, "wrap");
        editPanel.add(xField, "gapleft 2px, split, w 40px");
        editPanel.add(yField, "w 40px");
        editPanel.add(wField, "w 40px");
        editPanel.add(hField, "w 40px, wrap");
        editPanel.add(layoutChoice, "wrap");
        editPanel.add(layout, "pushx, growx, wrap");
        editPanel.add(paramPanel, "growx");
        editPanel.add(add, "newline, spanx 2, ax 50%");
        editPanel.add(apply, "newline, spanx 2, split, ax 50%");
        editPanel.add(cancel);

        // Assemble the main panel.
        JPanel left = new JPanel(new MigLayout("ins 0"));
        left.add(listPanel, "pushx, growx, wrap 5mm");
        left.add(editPanel, "push, growx, ay 0%");

        // The preview scroller takes the remaining space starting at 600 by 450; the error label
        // sits beneath it, skipping the first column.
        setLayout(new MigLayout("ins 0, fill"));
        add(left, "ay 0%");
        add(scroller, "push, grow, w 600px, h 450px");
        add(layoutError, "newline, skip, growx, hidemode 3");

        // Selecting in the list loads the spec into the form, and the preview is repainted so the
        // yellow frame moves. setModel in update clears the selection, which fires this listener
        // with null.
        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                select((SimpleSpec) list.getSelectedValue());
                scroller.getViewport().getView().repaint();
            }
        });
    }

    private Action deleteAction = new AbstractAction("delete") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Deletes the spec highlighted in the list; update will not reselect it because it is
            // no longer in specs.
            SimpleSpec spec = (SimpleSpec) list.getSelectedValue();
            if (spec != null) {
                specs.remove(spec);
                update();
            }
        }
    };

    /**
     * A path counts as valid only when one is selected and the manager resolves it to a resource
     * id.
     */
    private boolean isTemplatePathValid() {
        String path = templatePath.getSelectedPath();
        return path != null && manager.getId(path) != null;
    }

    private Action applyAction = new AbstractAction(BundleUtil.i18n("words.apply")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The checks match addAction: name first, then path, each showing a warning and
            // leaving the spec unchanged. On success every form value is copied into selected in
            // place, and the JList and preview pick it up when update rebuilds them.
            if (selected == null) return;
            if (!nameValidator.isDataValid()) {
                showWarning(nameValidator.getErrorMessage());
            } else if (!isTemplatePathValid()) {
                showWarning(BundleUtil.i18n("fpmi.Customizers.TemplateCanvas.BadPath"));
            } else {
                selected.name = name.getText();
                selected.template = templatePath.getSelectedPath();
                selected.layout = layout.getText();
                if (layoutChoice.isSelected()) {
                    selected.mode = LayoutMode.Layout;
                } else {
                    selected.mode = LayoutMode.Absolute;
                }
                // An empty field gives null here; tryCommit writes a null x or y as 0.
                selected.x = get(xField);
                selected.y = get(yField);
                selected.w = get(wField);
                selected.h = get(hField);
                // generateJSON reads the editors built for the template path now chosen, so
                // changing the path before Apply replaces the parameter set.
                selected.json = paramPanel.generateJSON();
                update();
            }
        }
    };

    /**
     * Returns the field's committed value as an Integer, or null when it holds none; intValue
     * drops any fraction.
     */
    private Integer get(JFormattedTextField f) {
        Number n = (Number) f.getValue();
        return n == null ? null : n.intValue();
    }

    private Action cancelAction = new AbstractAction(BundleUtil.i18n("words.cancel")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Clears the form and returns it to add mode without touching specs.
            select(null);
        }
    };

    /**
     * Modal warning dialog positioned relative to this customizer.
     */
    private void showWarning(String message) {
        JOptionPane.showMessageDialog(this,
                message,
                ClientLocalizationManager.get().getString("Warning"),
                JOptionPane.WARNING_MESSAGE, UIManager.getIcon("OptionPane.warningIcon"));
    }

    private Action addAction = new AbstractAction(BundleUtil.i18n("words.add")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (!nameValidator.isDataValid()) {
                showWarning(nameValidator.getErrorMessage());
            } else if (!isTemplatePathValid()) {
                showWarning(BundleUtil.i18n("fpmi.Customizers.TemplateCanvas.BadPath"));
            } else {
                // The new spec copies the current form through SimpleSpec's no-argument
                // constructor. select runs right away so the buttons switch to edit mode; the
                // queued update then rebuilds the list and preview and reselects it, since it is
                // already in specs.
                SimpleSpec newSpec = new SimpleSpec();
                specs.add(newSpec);
                update();
                select(newSpec);
            }
        }
    };

    /**
     * Integer-format text field with right-aligned text; get treats an empty value as null.
     */
    private JFormattedTextField newNumberEditor() {
        JFormattedTextField tf = new JFormattedTextField(new SimpleFormatterFactory(
                new AbstractNumberEditor.NullAcceptableNumberFormatter(NumberFormat.getIntegerInstance())));
        tf.setHorizontalAlignment(SwingConstants.TRAILING);
        return tf;
    }

    /**
     * Hands the update runnable to EDTUtil.coalescingInvokeLater instead of running it inline, so
     * the list and preview need not reflect a change when this returns.
     */
    private void update() {
        EDTUtil.coalescingInvokeLater(update, 50);
    }

    private Runnable update = new Runnable() {
        @Override
        public void run() {
            // The selection is captured first because JList.setModel clears the list selection,
            // whose listener then calls select(null) and resets selected. It is restored only if
            // the spec is still in specs, which a deleted spec is not.
            SimpleSpec previouslySelected = selected;
            list.setModel(new InstanceListModel());
            // A fresh DummyCanvas is built from the whole list each time; nothing from the old
            // preview is reused.
            scroller.setViewportView(new DummyCanvas(specs));
            if (previouslySelected != null && specs.contains(previouslySelected))
                select(previouslySelected);
        }
    };

    /**
     * selected is assigned before anything else because paramPanel.reInit reads its JSON, and
     * reInit runs after the path is set so the parameter editors match the spec's template. A null
     * spec resets the form to add mode with position 0, 0 and no size.
     */
    private void select(SimpleSpec spec) {
        selected = spec;

        if (spec != null) {
            name.setText(spec.name);
            templatePath.setSelectedItem(spec.template);
            layout.setText(spec.layout);
            xField.setValue(spec.x);
            yField.setValue(spec.y);
            wField.setValue(spec.w);
            hField.setValue(spec.h);
            if (spec.mode == LayoutMode.Layout)
                layoutChoice.setSelected(true);
            else
                absoluteChoice.setSelected(true);
            // Keeps the JList in step when the selection comes from a click in the preview; the
            // true argument scrolls the list to it.
            list.setSelectedValue(spec, true);
        } else {
            name.setText("");
            templatePath.setSelectedItem(null);
            absoluteChoice.setSelected(true);
            xField.setValue(0);
            yField.setValue(0);
            wField.setValue(null);
            hField.setValue(null);
            layout.setText("");
        }

        // Rebuilt on every selection so the editors show the new spec's parameter values, or blank
        // ones in add mode.
        paramPanel.reInit();
        add.setVisible(selected == null);
        apply.setVisible(selected != null);
        cancel.setVisible(selected != null);
    }

    /**
     * Layout uses the free-text MiG constraint; Absolute uses x, y and an optional width and
     * height.
     */
    enum LayoutMode {
        Layout, Absolute
    }

    /**
     * One template instance as edited here, mirroring one dataset row. Nulls in x, y, w and h come
     * from empty number fields; w and h stay null when no size is given.
     */
    private class SimpleSpec {
        String template;
        String name;
        String json = "";
        LayoutMode mode = LayoutMode.Layout;
        String layout = "";
        Integer x = 0;
        Integer y = 0;
        Integer w = null;
        Integer h = null;

        /**
         * Snapshot of the form when Add is pressed; the field initializers above run first and are
         * then all overwritten.
         */
        public SimpleSpec() {
            name = TemplateCanvasCustomizer.this.name.getText();
            template = TemplateCanvasCustomizer.this.templatePath.getSelectedPath();
            mode = absoluteChoice.isSelected() ? LayoutMode.Absolute : LayoutMode.Layout;
            layout = TemplateCanvasCustomizer.this.layout.getText();
            x = get(xField);
            y = get(yField);
            w = get(wField);
            h = get(hField);
            json = paramPanel.generateJSON();
        }

        /**
         * Reads one dataset row. A missing layout column or the value "n/a" selects Absolute mode
         * and leaves layout empty; any other layout value selects Layout mode. tryCommit writes
         * "n/a" for Absolute rows, so a commit followed by a reload keeps the mode.
         */
        public SimpleSpec(TemplateCanvas.LoadSpec spec) {
            template = spec.getTemplatePath();
            name = spec.getName();

            if (spec.hasColumn("layout"))
                layout = spec.getString("layout");

            if (!spec.hasColumn("layout") || "n/a".equals(layout)) {
                mode = LayoutMode.Absolute;
                if ("n/a".equals(layout)) layout = "";
            } else {
                mode = LayoutMode.Layout;
            }

            // With all four position columns the size is read too; with only x and y, w and h stay
            // null. A ClassCastException stops the copying where it occurs: if y fails after x
            // succeeded, x keeps the row's value while y, w and h keep 0, null and null.
            if (spec.hasColumn("x") && spec.hasColumn("y") && spec.hasColumn("width") && spec.hasColumn("height")) {
                try {
                    x = spec.getInt("x");
                    y = spec.getInt("y");
                    w = spec.getInt("width");
                    h = spec.getInt("height");
                } catch (ClassCastException ignore) {
                }
            } else if (spec.hasColumn("x") && spec.hasColumn("y")) {
                try {
                    x = spec.getInt("x");
                    y = spec.getInt("y");
                    w = null;
                    h = null;
                } catch (ClassCastException ignore) {
                }
            }


            // The parameter JSON is kept as the raw string; ParamsPanel parses it when this spec
            // is selected.
            if (spec.hasColumn("parameters"))
                json = spec.getString("parameters");
        }

        /**
         * Builds the MiG constraint for the preview. Layout mode returns the typed text unchanged.
         * Absolute mode with a size uses end coordinates: x 10, y 20, w 100, h 50 gives "pos 10 20
         * 110 70", with a null x or y counted as 0. Without both sizes it formats only x and y.
         */
        public String getMig() {
            if (mode == LayoutMode.Layout) {
                return layout;
            } else if (w != null && h != null) {
                int px = x == null ? 0 : x, py = y == null ? 0 : y;
                return String.format("pos %d %d %d %d", px, py, px + w, py + h);
            } else {
                return String.format("pos %d %d", x, y);
            }
        }

        /**
         * The JList shows each spec by its name.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Preview panel that places a block per spec using the MiG constraints from getMig. It copies
     * the canvas's scroll behaviour so the preview tracks the viewport width and height the same
     * way the component does.
     */
    private class DummyCanvas extends ScrollablePanel {
        public DummyCanvas(List<SimpleSpec> specs) {
            setOpaque(true);
            setScrollableTracksViewportWidth(canvas.getScrollBehaviorEnum().tracksWidth());
            setScrollableTracksViewportHeight(canvas.getScrollBehaviorEnum().tracksHeight());
            create(specs);
        }

        /**
         * Each rebuild hides the error label first; a spec whose constraint is rejected with
         * IllegalArgumentException is left out and its message shown, so with several bad specs
         * only the last message remains.
         */
        public void create(List<SimpleSpec> specs) {
            removeAll();
            layoutError.setVisible(false);
            setLayout(new MigLayout(""));
            for (SimpleSpec spec : specs) {
                try {
                    add(new DummyTemplate(spec), spec.getMig());
                } catch (IllegalArgumentException ex) {
                    layoutError.setText(ex.getMessage());
                    layoutError.setVisible(true);
                }
            }
            revalidate();
            repaint();
        }
    }

    private class DummyTemplate extends JComponent {

        SimpleSpec spec;

        DummyTemplate(SimpleSpec spec) {
            this.spec = spec;
            try {
                // If the size load fails, the component keeps its default preferred size.
                setPreferredSize(sizes.get(spec.template));
            } catch (ExecutionException ignore) {
            }

            setBackground(Color.LIGHT_GRAY);
            setOpaque(true);
            addMouseListener(mouseListener);
        }

        private MouseListener mouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Repaints the whole preview, not just this block, so the previously selected
                // block loses its frame.
                select(spec);
                getParent().repaint();
            }
        };

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            // The thumbnail is stretched to the block's current size; when none loads, no image is
            // drawn.
            try {
                BufferedImage img = images.get(spec.template);
                g2.drawImage(img, 0, 0, getWidth(), getHeight(), null);
            } catch (ExecutionException ignore) {
            }

            // The selected block gets a 4-pixel yellow frame: the full rectangle minus one inset
            // by 4 on each side. For a 100 by 60 block the hole is 92 by 52 at (4, 4).
            if (spec == selected) {
                Area area = new Area();
                area.add(new Area(new Rectangle(0, 0, getWidth(), getHeight())));
                area.subtract(new Area(new Rectangle(4, 4, getWidth() - 8, getHeight() - 8)));
                g2.setColor(Color.YELLOW);
                g2.fill(area);
            }
        }
    }

    /**
     * Editor for the chosen template's public parameters, one text field each. It rebuilds
     * whenever the template path changes or select runs, and generateJSON turns the fields back
     * into the string kept in SimpleSpec.json.
     */
    private class ParamsPanel extends JPanel {
        /**
         * Maps a template path to its public dynamic property names, sorted, each paired with its
         * declared type. An unresolved path, a template that fails to load or one without dynamic
         * properties gives an empty list.
         */
        LoadingCache<String, List<Pair<String, Class>>> params = CacheBuilder.newBuilder().build(
                new CacheLoader<String, List<Pair<String, Class>>>() {
                    @Override
                    public List<Pair<String, Class>> load(String key) throws Exception {
                        ResourcePath id = manager.getId(key);
                        if (id == null) return Collections.emptyList();

                        VisionTemplate template;
                        try {
                            template = manager.getTemplateInstance(id.getFolderPath());
                        } catch (TemplateNotFoundException | SerializationException ex) {
                            return Collections.emptyList();
                        }

                        TreeMap<String, DynamicPropertyDescriptor> props = template.getDynamicProps();
                        if (props != null) {
                            List<String> names = new ArrayList<>(props.keySet());
                            Collections.sort(names);
                            names.removeIf(s -> !template.isPropertyDefinedAndPublic(s));

                            List<Pair<String, Class>> pairs = new ArrayList<>(names.size());
                            for (String name : names) {
                                pairs.add(Pair.of(name, props.get(name).getPropertyType()));
                            }
                            return pairs;
                        } else {
                            return Collections.emptyList();
                        }
                    }
                }
        );

        /**
         * Parallel lists: the editor at index i belongs to the parameter at index i, which
         * generateJSON relies on.
         */
        private List<Pair<String, Class>> paramList = Collections.emptyList();
        private List<JTextField> editorList = Collections.emptyList();

        /**
         * Field initializers, including pathChangeListener, run before this body, so the listener
         * registered here is already set.
         */
        public ParamsPanel() {
            super(new MigLayout("ins 0, fill"));
            templatePath.addActionListener(pathChangeListener);
        }

        /**
         * Existing values come from selected's JSON; an empty or malformed string throws
         * JSONException and leaves every field blank. Values are turned into text and matched to
         * parameters by name, so keys the template lacks are dropped and parameters missing from
         * the JSON get empty fields. A null path is looked up as the empty string.
         */
        public void reInit() {
            removeAll();

            Map<String, String> valueMap = new HashMap<>();
            if (selected != null) {
                try {
                    JSONObject json = new JSONObject(selected.json);
                    Iterator keys = json.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        valueMap.put(key, TypeUtilities.toString(json.get(key)));
                    }
                } catch (JSONException ignore) {
                }
            }

            String path = templatePath.getSelectedPath();
            paramList = params.getUnchecked(StringUtils.defaultString(path, ""));
            editorList = new ArrayList<>(paramList.size());

            // The header and rows are added only when the template has parameters; otherwise the
            // panel stays empty.
            if (paramList.size() > 0) {
                add(HeaderLabel.forKey("fpmi.Customizers.TemplateCanvas.Parameters"), "spanx 2, wrap");
                for (Pair<String, Class> param : paramList) {
                    add(new JLabel(param.getLeft()), "gapleft 2px");
                    JTextField field = new JTextField();
                    if (valueMap.containsKey(param.getLeft())) {
                        field.setText(valueMap.get(param.getLeft()));
                    }
                    add(field, "pushx, growx, wrap");
                    editorList.add(field);
                }
            }

            revalidate();
            repaint();
        }

        /**
         * An empty parameter list yields "" rather than "{}". Number-typed parameters are coerced
         * from their text and left out when blank or when coercion throws ClassCastException;
         * other types are stored as the raw text. For an Integer parameter speed with text "12"
         * the result is {"speed":12}; with blank text speed is omitted.
         */
        public String generateJSON() {
            if (paramList.isEmpty()) {
                return "";

            } else {
                JSONObject json = new JSONObject();

                for (int i = 0; i < paramList.size(); i++) {
                    Pair<String, Class> param = paramList.get(i);
                    String text = editorList.get(i).getText();

                    try {
                        if (TypeUtilities.isNumber(param.getRight())) {
                            if (StringUtils.isNotBlank(text)) {
                                try {
                                    Object number = TypeUtilities.coerce(text, param.getRight());
                                    json.put(param.getLeft(), number);
                                } catch (ClassCastException ignore) {
                                }
                            }
                        } else {
                            json.put(param.getLeft(), text);
                        }
                    } catch (JSONException ignore) {
                    }
                }

                return json.toString();
            }
        }

        /**
         * Keeps the editors in step with the template combo box; reInit keeps values from
         * selected's JSON whose names match the new template's parameters.
         */
        private ActionListener pathChangeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                reInit();
            }
        };
    }

    /**
     * Writes the working list back as a new dataset, one row per spec in list order, replacing the
     * canvas's templates. Layout rows carry their constraint with x and y 0 and a null size;
     * Absolute rows carry their position and the "n/a" layout marker that the SimpleSpec row
     * constructor reads back as Absolute. Always returns true.
     */
    @Override
    public boolean tryCommit() {
        DatasetBuilder builder = DatasetBuilder.newBuilder().colNames(
                "name",
                "template",
                "layout",
                "x",
                "y",
                "width",
                "height",
                "parameters"
        ).colTypes(
                String.class,
                String.class,
                String.class,
                Integer.class,
                Integer.class,
                Integer.class,
                Integer.class,
                String.class
        );

        for (SimpleSpec spec : specs) {
            int x = 0, y = 0;
            Integer w = null, h = null;
            String layout = spec.layout;
            String params = spec.json;

            if (spec.mode == LayoutMode.Absolute) {
                // An Absolute spec whose x or y is null (an empty field when applied) is written
                // with 0 there. Width and height may be null and are written as null.
                x = spec.x == null ? 0 : spec.x;
                y = spec.y == null ? 0 : spec.y;
                w = spec.w;
                h = spec.h;
                layout = "n/a";
            }
            builder.addRow(spec.name, spec.template, layout, x, y, w, h, params);
        }

        Dataset ds = builder.build();
        canvas.setTemplates(ds);

        return true;
    }

    /**
     * Nothing to undo: the canvas only changes in tryCommit, so dropping the working list is
     * enough.
     */
    @Override
    public void cancel() {
    }
}
