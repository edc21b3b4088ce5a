/*
 * Provides a picker for a pattern fill: a dropdown of stock patterns, foreground and background
 * colour editors, and a preview of the resulting PatternPaint. Choosing a pattern or changing
 * either colour runs update(), which combines the chosen pattern's bits with the two colours into
 * a new paint and stores it through setSelectedPaint, firing a 'selectedPaint' property change.
 * The stock patterns are parsed from a text resource. The create link swaps the picker for a
 * PatternCreationPanel whose OK button feeds the drawn pattern back into the chooser.
 */
package com.garvozo.factorypmi.designer.workspace.color;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.client.util.gui.paints.PatternPaint;
import com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.border.ButtonBorder;
import com.garvozo.ignition.common.gui.border.PartialEtchedBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.IOUtils;

public class PatternEditor extends JPanel {
    /**
     * Size of one swatch in the dropdown list; the chooser itself is 16px wider to leave room for
     * its arrow.
     */
    private static final Dimension SWATCH_SIZE = new Dimension(100, 50);
    private PatternChooser patternChooser;
    private ColorEditor foreground, background;
    private PreviewPanel preview;
    /**
     * Last paint built by update or set from outside; null until then, in which case the preview
     * shows the background colour instead.
     */
    private PatternPaint selectedPaint = null;
    /**
     * pickerPanel is the normal view; createPanel holds the pattern-drawing view only while it
     * replaces pickerPanel and is null otherwise.
     */
    private JPanel pickerPanel, createPanel;

    public PatternEditor() {
        super(new BorderLayout());

        Action createAction = new BaseAction("fpmi.FillAndStroke.Pattern.CreateNew") {
            @Override
            public void actionPerformed(ActionEvent e) {
                doCreate();
            }
        };

        patternChooser = new PatternChooser();
        foreground = new ColorEditor();
        background = new ColorEditor();
        preview = new PreviewPanel();

        foreground.setSelectedColor(Color.BLACK);
        background.setSelectedColor(Color.WHITE);

        // The column constraints give a fixed 2px indent column, and 'skip' puts each control in
        // the second column under its header.
        JPanel left = new JPanel(new MigLayout("ins 0 0 0 10", "[2px!][]"));
        left.add(new HeaderLabel("Pattern"), "spanx 2, wrap r");
        left.add(patternChooser, "skip,wrap r");
        left.add(new LinkButton(createAction), "skip, ax 100%, wrap u");
        left.add(new HeaderLabel("Foreground"), "spanx 2, wrap r");
        left.add(foreground, "growx, height 30px, skip, wrap u");
        left.add(new HeaderLabel("Background"), "spanx 2,wrap, wrap r");
        left.add(background, "growx, height 30px,skip");

        JPanel right = new JPanel(new MigLayout("ins 0 10 0 0", "[2px!][]"));
        right.add(new HeaderLabel("Preview"), "spanx 2, wrap r");
        right.add(preview, "skip, push, grow");
        right.setBorder(new PartialEtchedBorder(false, true, false, false));

        pickerPanel = new JPanel(new BorderLayout());
        pickerPanel.add(left, "West");
        pickerPanel.add(right, "Center");
        add(pickerPanel, "Center");

        setBorder(new EmptyBorder(5, 5, 5, 5));

        // Both the pattern choice and colour edits route through update, which rebuilds
        // selectedPaint.
        patternChooser.addPropertyChangeListener("selectedPattern", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                update();
            }
        });

        ChangeListener colorListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                update();
            }
        };

        foreground.addChangeListener(colorListener);
        background.addChangeListener(colorListener);
    }

    /**
     * Seeds the drawing panel with the current paint's bits and size, or an empty 10x10 grid when
     * nothing is selected yet.
     */
    private void doCreate() {
        final PatternCreationPanel panel;
        if (selectedPaint != null) {
            panel = new PatternCreationPanel(selectedPaint);
        } else {
            panel = new PatternCreationPanel();
        }

        JButton ok = new JButton(new BaseAction("Actions.OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser normalises the drawn pattern to white and black and fires
                // 'selectedPattern', which reaches update and reapplies the editor's own colours.
                patternChooser.setSelectedPattern(panel.getPaint());
                switchBackToPicker();
            }
        });

        JButton cancel = new JButton(new BaseAction("Actions.Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                switchBackToPicker();
            }
        });


        JPanel parent = new JPanel(new MigLayout("fill, ins 0"));
        JScrollPane scroller = new JScrollPane(panel);
        scroller.setBorder(null);
        parent.add(scroller, "grow, push, wrap");
        parent.add(ok, "split, ax 100%");
        parent.add(cancel);
        switchToCreate(parent);
    }

    /**
     * Reverses switchToCreate, so it expects createPanel to be the view currently shown.
     */
    private void switchBackToPicker() {
        remove(createPanel);
        add(pickerPanel, "Center");
        revalidate();
        repaint();
        createPanel = null;
    }

    private void switchToCreate(JPanel createPanel) {
        this.createPanel = createPanel;
        remove(pickerPanel);
        add(createPanel, "Center");
        revalidate();
        repaint();
    }


    /**
     * Set while setSelectedPaint pushes values into the colour editors and chooser, so any
     * update() those pushes trigger returns at once instead of rebuilding the paint again.
     */
    private boolean lockout = false;

    public PatternPaint getSelectedPaint() {
        return selectedPaint;
    }

    /**
     * selectedPaint is assigned before the controls change, so anything reading it during the
     * pushes sees the new value; listeners are told only after the controls and preview are
     * updated.
     */
    public void setSelectedPaint(PatternPaint newPaint) {
        lockout = true;
        PatternPaint oldPaint = selectedPaint;
        selectedPaint = newPaint;
        background.setSelectedColor(newPaint.getBackground());
        foreground.setSelectedColor(newPaint.getForeground());
        patternChooser.setSelectedPattern(newPaint);
        preview.repaint();
        firePropertyChange("selectedPaint", oldPaint, newPaint);
        lockout = false;
    }

    private void update() {
        if (lockout) {
            return;
        }

        // The new paint keeps the chosen pattern's bits and size but takes bg and fg from the
        // editors. With no pattern chosen yet nothing is built, so colour changes alone leave
        // selectedPaint unchanged.
        PatternPaint pattern = patternChooser.getSelectedPattern();
        Color bg = background.getSelectedColor();
        Color fg = foreground.getSelectedColor();
        if (pattern != null) {
            PatternPaint newPaint = new PatternPaint(pattern.getPattern(),
                    pattern.getWidth(),
                    pattern.getHeight(),
                    bg,
                    fg);
            setSelectedPaint(newPaint);
        }
    }

    /**
     * Fills the full inner area with selectedPaint, read once into a local so the whole fill uses
     * a single value.
     */
    public class PreviewPanel extends JComponent {

        Rectangle rect;

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            rect = SwingUtilities.calculateInnerArea(this, rect);

            PatternPaint paint = selectedPaint;
            Graphics2D g = (Graphics2D) graphics;
            g.setPaint(paint == null ? background.getSelectedColor() : paint);
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
        }
    }

    /**
     * Combo-box-like control that shows the chosen pattern as a swatch with a drop-down arrow and
     * holds a popup list of stock patterns.
     */
    public class PatternChooser extends JComponent {

        JPopupMenu popup;
        SwatchModel model;
        JList swatchList;
        Rectangle rect;
        Shape arrow;
        boolean hover = false;
        PatternPaint selectedPattern = null;

        public PatternChooser() {
            // The extra 16px on the right is the arrow area.
            setPreferredSize(new Dimension(SWATCH_SIZE.width + 16, SWATCH_SIZE.height));

            // Small downward triangle centred on the origin, 10px wide and 5px tall;
            // paintComponent translates it into place.
            GeneralPath arrowPath = new GeneralPath();
            arrowPath.moveTo(-5, -3);
            arrowPath.lineTo(5, -3);
            arrowPath.lineTo(0, 2);
            arrowPath.closePath();

            arrow = arrowPath;

            model = new SwatchModel();
            swatchList = new JList(model);
            swatchList.setCellRenderer(new Renderer());

            popup = new JPopupMenu();
            popup.setLayout(new BorderLayout());
            popup.add(new JScrollPane(swatchList), BorderLayout.CENTER);

            JPopupMenuHelper.bind(this, popup);

            addMouseListener(new HoverListener());
            setBorder(new ButtonBorder());

            swatchList.addListSelectionListener(listener);
        }

        private ListSelectionListener listener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                PatternPaint selected = (PatternPaint) swatchList.getSelectedValue();
                // the list can be deselected by the user, leaving nothing to apply
                if (selected != null) {
                    setSelectedPattern(selected);
                }
            }
        };

        /**
         * Stores a copy with the colours reset to white and black, so the chooser tracks only bits
         * and size while the user's colours live in the editors.
         */
        public void setSelectedPattern(PatternPaint paint) {
            PatternPaint newPattern = new PatternPaint(paint.getPattern(),
                    paint.getWidth(),
                    paint.getHeight(),
                    Color.WHITE,
                    Color.BLACK);
            // Nothing happens when the normalised copy equals the current one, which avoids
            // repeated property changes and popup closes for the same pattern.
            if (!newPattern.equals(selectedPattern)) {
                // The list listener is detached while the selection is moved in code, so that
                // change is not fed back into this method.
                swatchList.removeListSelectionListener(listener);
                // Highlights and scrolls to the matching swatch when the given paint is one of the
                // stock entries; otherwise, as for a pattern drawn by the user, the list shows no
                // selection.
                if (model.paints.contains(paint)) {
                    swatchList.setSelectedValue(paint, true);
                } else {
                    swatchList.clearSelection();
                }
                swatchList.addListSelectionListener(listener);
                PatternPaint oldPattern = selectedPattern;
                selectedPattern = newPattern;
                firePropertyChange("selectedPattern", oldPattern, newPattern);
                repaint();
                // Hides the popup once a new pattern is applied, whether it came from the list or
                // from outside.
                popup.setVisible(false);
            }
        }

        public PatternPaint getSelectedPattern() {
            return selectedPattern;
        }


        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);

            rect = SwingUtilities.calculateInnerArea(this, rect);

            PatternPaint paint = getSelectedPattern();
            Graphics2D g = (Graphics2D) graphics;
            g.setPaint(paint == null ? Color.WHITE : paint);
            // The swatch leaves a 2px margin and 22px on the right for the arrow; an inner area
            // 116 wide and 50 high at (0,0) gives a 94x46 fill at (2,2).
            g.fillRect(rect.x + 2, rect.y + 2, rect.width - 22, rect.height - 4);
            // The arrow centre sits 10px in from the right edge at mid-height; the translate is
            // undone afterwards so the hover outline uses normal coordinates.
            int dx = rect.x + rect.width - 10;
            int dy = rect.y + (rect.height / 2);
            g.translate(dx, dy);
            g.setColor(UIManager.getColor("ComboBox.buttonDarkShadow"));
            g.fill(arrow);
            g.translate(-dx, -dy);

            // hover is toggled by HoverListener on mouse enter and exit.
            if (hover) {
                g.setColor(UIManager.getColor("Button.rolloverIndicator"));
                g.drawRect(rect.x + 0, rect.y + 0, rect.width - 1, rect.height - 1);
            }
        }

        private class HoverListener extends MouseAdapter {
            @Override
            public void mouseEntered(MouseEvent e) {
                hover = true;
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hover = false;
                repaint();
            }
        }


        /**
         * Loads the stock patterns once per chooser, when the model is created.
         */
        private class SwatchModel extends AbstractListModel {
            List<PatternPaint> paints = getDefaultPatterns();

            SwatchModel() {
            }

            public int getSize() {
                return paints.size();
            }

            public Object getElementAt(int index) {
                return paints.get(index);
            }
        }

        /**
         * Draws each list entry as a pattern swatch with no text.
         */
        private class Renderer extends DefaultListCellRenderer {
            PatternPaint paint;
            Rectangle rect;

            Renderer() {
                setPreferredSize(SWATCH_SIZE);
            }

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // A value that is not a PatternPaint keeps whatever paint this renderer drew
                // before.
                if (value instanceof PatternPaint) {
                    paint = (PatternPaint) value;
                }
                // Text is cleared so the swatch fill is not overlaid by the value's string form.
                setText("");
                return this;
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                rect = SwingUtilities.calculateInnerArea(this, rect);
                Graphics2D g = (Graphics2D) graphics;
                g.setPaint(paint == null ? Color.WHITE : paint);
                g.fillRect(rect.x + 2, rect.y + 1, rect.width - 4, rect.height - 2);
            }
        }
    }


    /**
     * Parses patterns.txt from this class's package. Lines starting with // are skipped, ':WxH'
     * starts a pattern, each following line is one row where '.' is clear and any other character
     * set, and a line starting with - ends the pattern and adds it in white and black. Example:
     * ':3x2', 'X.X', '.X.', '-' gives a 3x2 pattern with bits 0, 2 and 4 set.
     */
    private static List<PatternPaint> getDefaultPatterns() {
        List<PatternPaint> ret = new ArrayList<PatternPaint>();

        InputStream input = PatternEditor.class.getResourceAsStream("patterns.txt");
        try {
            @SuppressWarnings("unchecked") List<String> lines = IOUtils.readLines(input);
            Pattern sizePattern = Pattern.compile(":(\\d+)x(\\d+)");

            BitSet current = null;
            int width = -1;
            int height = 0;
            int row = 0;
            for (String line : lines) {
                if (line.startsWith("//")) {
                    continue;
                } else if (line.startsWith("-")) {
                    // A pattern is added only if a size header with positive width and height came
                    // before; a dash with no header adds nothing.
                    if (current != null && width > 0 && height > 0) {
                        ret.add(new PatternPaint(current,
                                width,
                                height,
                                Color.WHITE,
                                Color.BLACK));
                    }
                    current = null;
                    width = -1;
                    // After a dash, rows are ignored until the next size header, because width is
                    // no longer positive.
                    height = -1;
                    row = 0;
                } else {
                    Matcher regex = sizePattern.matcher(line);
                    if (regex.matches()) {
                        width = Integer.parseInt(regex.group(1));
                        height = Integer.parseInt(regex.group(2));
                        row = 0;
                        current = new BitSet();
                    } else {
                        if (current != null && width > 0 && height > 0) {
                            for (int c = 0; c < line.length(); c++) {
                                // Row-major index, the same layout PatternCreationPanel uses, so a
                                // stock pattern opens in the drawing panel with its cells in
                                // place.
                                int index = (row * width) + c;
                                current.set(index, line.charAt(c) != '.');
                            }
                            row++;
                        }
                    }
                }
            }

        } catch (IOException e) {
            // All lines are read before parsing starts, so a read failure leaves the list empty
            // and the chooser simply has no stock swatches.
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Standalone launcher; bundles are registered before the editor is built so its action and
     * label text can be looked up.
     */
    public static void main(String[] args) {

        IgnitionLookAndFeel.init();
        BundleUtil.get().addCommonBundle("runtime");
        BundleUtil.get().addBundle("fpmi", VisionDesignerImpl.class, "fpmi_designer");
        JFrame f = new JFrame();
        f.setSize(500, 500);
        f.setContentPane(new PatternEditor());
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);
    }
}
