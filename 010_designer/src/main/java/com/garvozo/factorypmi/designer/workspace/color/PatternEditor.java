/*
 * Provides a Swing editor for a two-color pattern fill. The user picks a bit pattern from a popup
 * list of built-in swatches or builds one in a creation view, picks foreground and background
 * colors, and sees a preview. Pattern changes from the chooser ("selectedPattern") and changes
 * from either color editor all lead to update, which joins the chooser's pattern with the current
 * colors into a new PatternPaint. update stores that paint through setSelectedPaint, which fires
 * "selectedPaint" for outside listeners and uses a lockout flag so its own syncing does not
 * re-enter update. The built-in swatches are parsed from a text resource, and the panel's center
 * is swapped between the picker and the creation view.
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
import com.garvozo.ignition.common.util.LoggerEx;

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
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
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

    private static final Dimension SWATCH_SIZE = new Dimension(100,50);
    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(PatternEditor.class);
    private PatternChooser patternChooser;
    private final ColorEditor foregroundColorEditor;
    private final ColorEditor backgroundColorEditor;
    private PreviewPanel preview;
    /**
     * Null until a pattern is first chosen or set; while it is null the preview shows only the
     * background color.
     */
    private PatternPaint selectedPaint = null;
    private JPanel pickerPanel;
    /**
     * Non-null only while the creation view is shown; switchBackToPicker needs it to remove that
     * view again.
     */
    private JPanel createPanel;
    /**
     * Passed only to the background color editor in the constructor; the foreground editor is
     * built without it.
     */
    private boolean nullColorEnabled = true;

    public PatternEditor() {
        super(new BorderLayout());
        Action createAction = new BaseAction("fpmi.FillAndStroke.Pattern.CreateNew") {
            @Override
            public void actionPerformed(ActionEvent e) {
                doCreate();
            }
        };

        patternChooser = new PatternChooser();
        foregroundColorEditor = new ColorEditor();
        backgroundColorEditor = new ColorEditor(nullColorEnabled);

        preview = new PreviewPanel();

        // These colors are set before the change listeners are attached below, so they do not
        // trigger update; they match the white background and black foreground used by the default
        // patterns and the chooser.
        foregroundColorEditor.setSelectedColor(Color.BLACK);
        backgroundColorEditor.setSelectedColor(Color.WHITE);

        // The fixed 2 px first column is skipped by every non-header component, so the controls
        // sit slightly indented under their headers.
        JPanel left = new JPanel(new MigLayout("ins 0 0 0 10", "[2px!][]"));
        left.add(new HeaderLabel("Pattern"), "spanx 2, wrap r");
        left.add(patternChooser, "skip,wrap r");
        left.add(new LinkButton(createAction), "skip, ax 100%, wrap u");
        left.add(new HeaderLabel("Foreground"), "spanx 2, wrap r");
        left.add(foregroundColorEditor, "growx, height 30px, skip, wrap u");
        left.add(new HeaderLabel("Background"), "spanx 2,wrap, wrap r");
        left.add(backgroundColorEditor, "growx, height 30px,skip");

        JPanel right = new JPanel(new MigLayout("ins 0 10 0 0", "[2px!][]"));
        right.add(new HeaderLabel("Preview"), "spanx 2, wrap r");
        right.add(preview, "skip, push, grow");
        right.setBorder(new PartialEtchedBorder(false, true, false, false));

        pickerPanel = new JPanel(new BorderLayout());
        pickerPanel.add(left, BorderLayout.WEST);
        pickerPanel.add(right, BorderLayout.CENTER);
        add(pickerPanel, BorderLayout.CENTER);
        setBorder(new EmptyBorder(5, 5, 5, 5));


        patternChooser.addPropertyChangeListener("selectedPattern", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                update();
            }
        });

        // Shared by both color editors; a color change only produces a new paint once the chooser
        // holds a pattern, because update does nothing while that pattern is null.
        ChangeListener colorListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                update();
            }
        };

        foregroundColorEditor.addChangeListener(colorListener);
        backgroundColorEditor.addChangeListener(colorListener);
    }

    /**
     * Swap out the UI for a UI to create a new pattern
     */
    private void doCreate() {
        // The creation panel starts from the current paint when there is one, otherwise from its
        // own defaults.
        PatternCreationPanel panel;

        if (selectedPaint != null) {
            panel = new PatternCreationPanel(selectedPaint);
        } else {
            panel = new PatternCreationPanel();
        }

        JButton ok = new JButton(new BaseAction("Actions.OK") {
            public void actionPerformed(ActionEvent e) {
                // Passing the new paint through the chooser fires "selectedPattern", so update
                // rebuilds the paint with the current colors; if the chooser finds the normalized
                // pattern equal to the one it holds, nothing fires and the paint stays as it was.
                patternChooser.setSelectedPattern(panel.getPaint());
                switchBackToPicker();
            }
        });

        JButton cancel = new JButton(new BaseAction("Actions.Cancel") {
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
     * Reverses switchToCreate; revalidate and repaint are needed because the center component is
     * swapped on a panel that may already be on screen.
     */
    private void switchBackToPicker() {
        remove(createPanel);
        add(pickerPanel, BorderLayout.CENTER);
        revalidate();
        repaint();
        createPanel = null;

    }

    private void switchToCreate(JPanel createPanel) {
        this.createPanel = createPanel;
        remove(pickerPanel);
        add(createPanel, BorderLayout.CENTER);
        revalidate();
        repaint();
    }


    /**
     * Set for the whole of setSelectedPaint: setting the color editors and the chooser there can
     * fire change events, and without this flag each would call update, which would build another
     * paint and call setSelectedPaint again.
     */
    private boolean lockout = false;

    public PatternPaint getSelectedPaint() {
        return selectedPaint;
    }

    /**
     * newPaint must not be null, because its colors are read at once; the editors and chooser are
     * synced before the preview repaints and the property event fires with the old and new paint.
     */
    public void setSelectedPaint(PatternPaint newPaint) {
        lockout = true;
        PatternPaint oldPaint = selectedPaint;
        selectedPaint = newPaint;

        backgroundColorEditor.setSelectedColor(newPaint.getBackground());
        foregroundColorEditor.setSelectedColor(newPaint.getForeground());
        patternChooser.setSelectedPattern(newPaint);

        preview.repaint();
        firePropertyChange("selectedPaint", oldPaint, newPaint);
        lockout = false;
    }


    private void update() {
        if (lockout)
            return;

        // The chooser's pattern supplies only the bits and size; the colors always come from the
        // editors. For example, an 8x8 pattern with a red background and blue foreground becomes
        // PatternPaint(bits, 8, 8, red, blue).
        PatternPaint pattern = patternChooser.getSelectedPattern();
        Color bg = backgroundColorEditor.getSelectedColor();
        Color fg = foregroundColorEditor.getSelectedColor();
        if (pattern != null) {
            PatternPaint newPaint = new PatternPaint(pattern.getPattern(), pattern.getWidth(), pattern.getHeight(),
                    bg, fg);

            setSelectedPaint(newPaint);
        }
    }


    /**
     * Reads selectedPaint at paint time, so a repaint after each change is enough to keep it
     * current.
     */
    public class PreviewPanel extends JComponent {
        Rectangle rect;
        @Override
        protected void paintComponent(java.awt.Graphics graphics) {
            super.paintComponent(graphics);
            // Reuses rect instead of allocating each paint, and covers only the area inside the
            // border.
            rect = SwingUtilities.calculateInnerArea(this, rect);

            PatternPaint paint = selectedPaint;

            Graphics2D g = (Graphics2D) graphics;
            g.setPaint(paint == null ? backgroundColorEditor.getSelectedColor() : paint);
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
        }
    }

    /**
     * A combo-box-like control showing the chosen swatch and a drop arrow, with the built-in
     * patterns in a popup list; the pattern it holds is always stored with a white background and
     * black foreground.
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
            // 100+16 by 50, i.e. 116x50, leaving room to the right of the swatch for the arrow.
            setPreferredSize(new Dimension(SWATCH_SIZE.width + 16, SWATCH_SIZE.height));

            // Downward triangle 10 px wide and 5 px tall around the origin; paintComponent
            // translates it onto the right edge.
            GeneralPath arrowPath = new GeneralPath();
            arrowPath.moveTo(-5f, -3f);
            arrowPath.lineTo(5f, -3f);
            arrowPath.lineTo(0f, 2f);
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
            // listener is declared below, but field initializers run before the constructor body,
            // so it is already set here.
            swatchList.addListSelectionListener(listener);
        }

        private ListSelectionListener listener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                setSelectedPattern((PatternPaint) swatchList.getSelectedValue());
            }
        };

        public void setSelectedPattern(PatternPaint paint) {
            // Fixing the colors to white and black keeps the chooser independent of the color
            // editors; the check below skips selection syncing, the event and popup hiding when
            // the normalized pattern equals the current one.
            PatternPaint newPattern = new PatternPaint(paint.getPattern(), paint.getWidth(), paint.getHeight(), Color.WHITE, Color.BLACK);
            if (!newPattern.equals(selectedPattern)) {
                // Detaching the listener while the list is synced stops the programmatic select or
                // clear from calling back into this method.
                swatchList.removeListSelectionListener(listener);
                if (model.paints.contains(paint)) {
                    swatchList.setSelectedValue(paint, true);
                } else {
                    swatchList.clearSelection();
                }

                swatchList.addListSelectionListener(listener);

                PatternPaint oldPattern = selectedPattern;
                selectedPattern = newPattern;
                // PatternEditor listens for this event to run update.
                firePropertyChange("selectedPattern", oldPattern, newPattern);
                repaint();
                popup.setVisible(false);
            }
        }

        public PatternPaint getSelectedPattern() {
            return selectedPattern;
        }

        @Override
        protected void paintComponent(java.awt.Graphics graphics) {
            super.paintComponent(graphics);
            rect = SwingUtilities.calculateInnerArea(this, rect);

            PatternPaint paint = getSelectedPattern();
            Graphics2D g = (Graphics2D) graphics;

            g.setPaint(paint == null ? Color.WHITE : paint);
            // Leaves a 2 px inset and 20 px on the right for the arrow; with an inner area of
            // 116x50 the swatch is 94x46 and the arrow is centered at x+106, y+25.
            g.fillRect(rect.x + 2, rect.y + 2, rect.width - 22, rect.height - 4);

            int dx = rect.x + rect.width - 10;
            int dy = rect.y + rect.height / 2;

            // The translation is undone right after so later drawing uses the component's own
            // coordinates.
            g.translate(dx, dy);
            g.setColor(UIManager.getColor("ComboBox.buttonDarkShadow"));
            g.fill(arrow);
            g.translate(-dx, -dy);

            if (hover) {
                g.setColor(UIManager.getColor("Button.rolloverIndicator"));
                g.drawRect(rect.x + 0, rect.y + 0, rect.width - 1, rect.height - 1);
            }

        }

        private class HoverListener extends MouseAdapter {
            public void mouseEntered(MouseEvent e) {
                hover = true;
                repaint();
            }

            public void mouseExited(MouseEvent e) {
                hover = false;
                repaint();
            }
        }


        private class SwatchModel extends AbstractListModel {

            /**
             * Loaded once when the model is built; the list never changes afterwards, so the model
             * fires no change events.
             */
            List<PatternPaint> paints = getDefaultPatterns();

            public int getSize() {
                return paints.size();
            }

            public Object getElementAt(int index) {
                return paints.get(index);
            }
        }

        /**
         * One renderer instance serves every cell; it keeps the cell's paint in a field for
         * paintComponent to use.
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
                // A value that is not a PatternPaint leaves the previously stored paint in place.
                if (value instanceof PatternPaint) {
                    paint = (PatternPaint) value;
                }
                // Clears the text the superclass set from the value, so only the swatch is drawn;
                // the opaque selection background stays visible in the small margin around it.
                setText("");
                return this;
            }

            @Override
            protected void paintComponent(Graphics graphics) {
                super.paintComponent(graphics);
                rect = SwingUtilities.calculateInnerArea(this, rect);

                Graphics2D g = (Graphics2D) graphics;
                g.setPaint(paint == null ? Color.WHITE : paint);
                // For a 100x50 cell this fills 96x48, inset 2 px left and right and 1 px top and
                // bottom.
                g.fillRect(rect.x + 2, rect.y + 1, rect.width - 4, rect.height - 2);
            }
        }
    }

    /**
     * Reads "patterns.txt" beside this class: "//" lines are skipped, a ":WxH" line starts a
     * pattern, the following lines are its rows, and a "-" line ends it; on a read failure the
     * method logs a warning and returns whatever was parsed so far.
     */
    private static List<PatternPaint> getDefaultPatterns() {
        List<PatternPaint> result = new ArrayList<PatternPaint>();
        try (InputStream input = PatternEditor.class.getResourceAsStream("patterns.txt")) {
            List<String> lines = IOUtils.readLines(input, Charset.defaultCharset());
            // matches() needs the whole line to fit, e.g. ":8x4", so a line with anything around
            // the header is read as a row instead.
            Pattern pattern = Pattern.compile(":(\\d+)x(\\d+)");
            BitSet current = null;
            int width = -1;
            // Before any header, width is -1, so rows that come before the first header are
            // ignored.
            int height = 0;
            int row = 0;

            for (String line : lines) {
                if (line.startsWith("//")) {
                    continue;
                }

                // A block is only added when a "-" line follows it and its header was valid; a
                // final block without a closing "-" is dropped.
                if (line.startsWith("-")) {
                    if (current != null && width > 0 && height > 0) {
                        result.add(new PatternPaint(current, width, height, Color.WHITE, Color.BLACK));
                    }
                    current = null;
                    width = -1;
                    height = -1;
                    row = 0;
                } else {
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.matches()) {
                        // The Regular expression matches, so new pattern
                        width = Integer.parseInt(matcher.group(1));
                        height = Integer.parseInt(matcher.group(2));
                        row = 0;
                        current = new BitSet();
                    } else {
                        if (current != null && width > 0 && height > 0) {
                            for (int c = 0; c < line.length(); c++) {
                                // Row-major bit index; with ":3x2", row "#.#" sets bits 0 and 2
                                // and the next row ".#." sets bit 4. Any character other than '.'
                                // sets its bit.
                                int index = (row * width) + c;
                                current.set(index, line.charAt(c) == '.' ? false : true);
                            }
                            row++;
                        }
                    }
                }
            }
        } catch (IOException | UncheckedIOException e) {
            LOGGER.warnf("Error getting default patterns", e);
        }

        return result;
    }

    /**
     * Standalone window for trying the editor; the bundles are registered before the editor is
     * constructed, since its constructor creates actions from bundle key strings.
     */
    public static void main(String[] args) {
        IgnitionLookAndFeel.init();
        BundleUtil.get().addCommonBundle("runtime");
        BundleUtil.get().addBundle("fpmi", VisionDesignerImpl.class, "fpmi_designer");

        JFrame frame = new JFrame();
        frame.setSize(500, 500);
        frame.setContentPane(new PatternEditor());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }
}
