/*
 * Builds a Swing panel where the user picks a relative or anchored layout mode, and converts its
 * controls to and from an int bit mask through setFlags and getFlags. The constructor lays out the
 * components before wiring listeners, because initEvents registers on the anchor buttons that
 * initComponents creates. A shared eventsEnabled flag silences the change listeners while setFlags
 * loads a mask, so loading fires no "constraints" property change. The anchor toggle listener
 * keeps each axis consistent: picking a center clears that axis's edges, and switching off the
 * last choice on an axis turns it back on.
 */
package com.garvozo.factorypmi.designer.util.gui;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.EnablerItemListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Line2D;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * <p>A panel for editing relative or anchored layout constraints.</p>
 */

public class LayoutConstraintsPanel extends JPanel {

    /**
     * Side length of each anchor toggle's preferred size, which AnchorIcon also reads to size its
     * drawing.
     */
    final int btnSize;
    /**
     * Gap between anchor toggles, fed into the anchor panel's MigLayout.
     */
    final int btnSpacing;

    JLabel anchoredSubLabel;
    JLabel relativeSubLabel;

    JPanel anchoredOptions;
    JPanel relativeOptions;

    JRadioButton modeRelative;
    JRadioButton modeAnchored;
    JRadioButton modeNone;

    JCheckBox scaleFont;

    JCheckBox aspectRatioMaintain;
    JRadioButton arAlignCenter;
    JRadioButton arAlignLeading;
    JRadioButton arAlignTrailing;

    JToggleButton btnNorth;
    JToggleButton btnSouth;
    JToggleButton btnEast;
    JToggleButton btnWest;
    JToggleButton btnVCenter;
    JToggleButton btnHCenter;


    /**
     * Constant names are stored as each toggle's action command and parsed back with valueOf in
     * anchorButtonListener.
     */
    enum AnchorType {North, East, West, South, VCenter, HCenter}

    /**
     * False only while setFlags runs, so programmatic changes don't fire "constraints".
     */
    private boolean eventsEnabled = true;

    public LayoutConstraintsPanel() {
        // Defaults to 25px anchor buttons with 2px spacing.
        this(25, 2);
    }

    public LayoutConstraintsPanel(int btnSize, int btnSpacing) {
        // "hidemode 3" makes hidden components take no space, so hiding one mode's options
        // collapses its rows; the fixed 2px first column is the indent that the "skip" constraints
        // step over.
        super(new MigLayout("hidemode 3", "[2px!][]"));
        this.btnSize = btnSize;
        this.btnSpacing = btnSpacing;
        // Must run before initEvents, which dereferences the buttons and labels created here.
        initComponents();
        initEvents();
    }

    protected void initComponents() {

        modeRelative = new JRadioButton(string("Relative"), true);
        modeRelative.setName("layout-relative-radio");
        modeRelative.setMnemonic('R');

        modeAnchored = new JRadioButton(string("Anchored"), false);
        modeAnchored.setName("layout-anchored-radio");
        modeAnchored.setMnemonic('A');

        // Never added to the panel; setFlags selects it for a zero mask, which leaves both visible
        // mode radios unselected and, through the visibility listener, hides both option sets.
        modeNone = new JRadioButton();
        modeNone.setName("layout-none-radio");

        CommonUI.initButtonGroup(new JRadioButton[]{modeRelative, modeAnchored, modeNone});

        // Headers span both columns, while "skip" puts the radios and option panels in the second
        // column after the indent.
        add(new HeaderLabel(string("ModeLabel")), "spanx 2, wrap r");
        add(modeRelative, "skip, split");
        add(modeAnchored, "wrap u");


        scaleFont = new JCheckBox(string("ScaleFonts"));
        scaleFont.setSelected(true);

        aspectRatioMaintain = new JCheckBox(string("AspectRatio"), true);
        aspectRatioMaintain.setName("layout-maintain-aspect-chk");

        arAlignCenter = new JRadioButton(string("ARCenter"), true);
        arAlignCenter.setName("layout-center-radio");
        arAlignLeading = new JRadioButton(string("ARLeading"));
        arAlignLeading.setName("layout-leading-radio");
        arAlignTrailing = new JRadioButton(string("ARTrailing"));
        arAlignTrailing.setName("layout-trailing-radio");
        CommonUI.initButtonGroup(new JRadioButton[]{arAlignCenter, arAlignLeading, arAlignTrailing});

        // The 12px first column indents the alignment radios under the aspect ratio checkbox.
        relativeOptions = new JPanel(new MigLayout("ins 0", "[12px!][]"));
        relativeOptions.add(aspectRatioMaintain, "spanx 2, wrap 0px");
        relativeOptions.add(arAlignCenter, "skip, split");
        relativeOptions.add(arAlignLeading);
        relativeOptions.add(arAlignTrailing, "wrap r");
        relativeOptions.add(scaleFont, "spanx 2");
        add((relativeSubLabel = new HeaderLabel(string("Relative.Options"))), "spanx 2, wrap r");
        add(relativeOptions, "skip, wrap u");

        anchoredOptions = createAnchorOptionsPanel();
        add((anchoredSubLabel = new HeaderLabel(string("Anchored.Options"))), "spanx 2, wrap r");
        add(anchoredOptions, "skip");

        // Hidden up front to match the default relative selection, because the visibility listener
        // only reacts to later changes and isn't attached yet.
        anchoredSubLabel.setVisible(false);
        anchoredOptions.setVisible(false);

        // The HTML paragraph with a width style makes Swing wrap long tooltip text at about 300px.
        modeRelative.setToolTipText("<html><p style=\"width:300px;\">" + string("Relative.Tooltip"));
        modeAnchored.setToolTipText("<html><p style=\"width:300px;\">" + string("Anchored.Tooltip"));

        scaleFont.setToolTipText("<html><p style=\"width:300px;\">" + string("ScaleFonts.Tooltip"));
        aspectRatioMaintain.setToolTipText("<html><p style=\"width:300px;\">" + string("AspectRatio.Tooltip"));
        arAlignCenter.setToolTipText("<html><p style=\"width:300px;\">" + string("ARCenter.Tooltip"));
        arAlignLeading.setToolTipText("<html><p style=\"width:300px;\">" + string("ARLeading.Tooltip"));
        arAlignTrailing.setToolTipText("<html><p style=\"width:300px;\">" + string("ARTrailing.Tooltip"));
    }

    private String string(String key) {
        // Prefixes every key, so "Relative" is looked up as "fpmi.LayoutConstraints.Relative" in
        // the bundle that main registers under "fpmi".
        return BundleUtil.get().getString("fpmi.LayoutConstraints." + key);
    }

    private void initEvents() {

        ItemListener propChangeListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (!eventsEnabled) return;
                // A group change sends DESELECTED to the old radio and SELECTED to the new one, so
                // radios fire only on SELECTED to avoid a double event; checkboxes fire on both
                // states.
                if (e.getSource() instanceof JRadioButton) {
                    if (e.getStateChange() == ItemEvent.SELECTED)
                        firePropertyChange("constraints", false, true);
                } else {
                    firePropertyChange("constraints", false, true);
                }
            }
        };

        modeAnchored.addItemListener(propChangeListener);
        modeRelative.addItemListener(propChangeListener);
        scaleFont.addItemListener(propChangeListener);
        aspectRatioMaintain.addItemListener(propChangeListener);
        arAlignCenter.addItemListener(propChangeListener);
        arAlignLeading.addItemListener(propChangeListener);
        arAlignTrailing.addItemListener(propChangeListener);

        aspectRatioMaintain.addItemListener(new EnablerItemListener(false,
                new JComponent[]{arAlignCenter, arAlignLeading, arAlignTrailing}));

        // Not gated by eventsEnabled, so setFlags still switches which option set is shown.
        ItemListener visibilityListiner = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // show only the options belonging to the selected mode
                boolean anchored = modeAnchored.isSelected();
                boolean relative = modeRelative.isSelected();
                anchoredSubLabel.setVisible(anchored);
                anchoredOptions.setVisible(anchored);
                relativeSubLabel.setVisible(relative);
                relativeOptions.setVisible(relative);
            }
        };

        modeAnchored.addItemListener(visibilityListiner);
        modeRelative.addItemListener(visibilityListiner);
        modeNone.addItemListener(visibilityListiner);

        // anchorButtonListener is a field initializer, which runs before the constructor body, so
        // it is already set here.
        btnNorth.addItemListener(anchorButtonListener);
        btnSouth.addItemListener(anchorButtonListener);
        btnEast.addItemListener(anchorButtonListener);
        btnWest.addItemListener(anchorButtonListener);
        btnVCenter.addItemListener(anchorButtonListener);
        btnHCenter.addItemListener(anchorButtonListener);

    }

    /**
     * Lays the toggles out as a cross: North alone above the second column, then West, VCenter,
     * HCenter and East in one row, and South below the second column. Assigning the btn fields
     * here is what initEvents later relies on.
     */
    private JPanel createAnchorOptionsPanel() {
        JPanel anchoredOptions = new JPanel(new MigLayout("ins 0, gap " + btnSpacing));
        anchoredOptions.add((btnNorth = createButton(AnchorType.North, string("AnchorNorth"))), "skip, wrap");
        anchoredOptions.add(btnWest = createButton(AnchorType.West, string("AnchorWest")));
        anchoredOptions.add((btnVCenter = createButton(AnchorType.VCenter, string("CenterVert"))));
        anchoredOptions.add(btnHCenter = createButton(AnchorType.HCenter, string("CenterHoriz")));
        anchoredOptions.add(btnEast = createButton(AnchorType.East, string("AnchorEast")), "wrap");
        anchoredOptions.add(btnSouth = createButton(AnchorType.South, string("AnchorSouth")), "skip");
        return anchoredOptions;
    }

    protected JToggleButton createButton(AnchorType type, String tooltip) {
        JToggleButton btn = new JToggleButton("");
        btn.setPreferredSize(new Dimension(30, 30));
        // The enum name lets the shared listener tell which toggle changed.
        btn.setActionCommand(type.toString());
        btn.setMargin(new Insets(0, 0, 0, 0));
        btn.setToolTipText(tooltip);
        btn.setIcon(new AnchorIcon(btn, type));
        // This btnSize square replaces the 30x30 set above; with the default 25 and AnchorIcon's
        // padding of 5, icons are 15px.
        btn.setPreferredSize(new Dimension(btnSize, btnSize));
        btn.setIconTextGap(0);
        btn.setHorizontalAlignment(SwingConstants.CENTER);
        btn.setHorizontalTextPosition(SwingConstants.CENTER);
        return btn;
    }

    /*
     * Flag bits: 0x1 north, 0x2 south, 0x4 east, 0x8 west, 0x10 relative,
     * 0x20 horizontal center, 0x40 vertical center, 0x80 aspect ratio leading,
     * 0x100 aspect ratio trailing, 0x200 aspect ratio not maintained.
     */
    public void setFlags(int flags) {
        // Cleared before any setSelected call so none of the changes below fire "constraints".
        eventsEnabled = false;
        // Bit 0x10 selects relative mode regardless of the anchor bits.
        if ((flags & 0x10) == 0x10) {
            modeRelative.setSelected(true);
            // 0x200 takes precedence over the alignment bits, so 0x290 still unchecks aspect ratio
            // and resets alignment to center.
            if ((flags & 0x200) == 0x200) {
                aspectRatioMaintain.setSelected(false);
                arAlignCenter.setSelected(true);
            } else {
                aspectRatioMaintain.setSelected(true);
                // Leading wins when both 0x80 and 0x100 are set; for example, 0x90 selects
                // leading.
                if ((flags & 0x80) == 0x80) {
                    arAlignLeading.setSelected(true);
                } else if ((flags & 0x100) == 0x100) {
                    arAlignTrailing.setSelected(true);
                } else {
                    arAlignCenter.setSelected(true);
                }
            }

            // Anchor toggles are reset to North and West, so switching to anchored mode later
            // starts from an edge on both axes.
            btnNorth.setSelected(true);
            btnSouth.setSelected(false);
            btnWest.setSelected(true);
            btnEast.setSelected(false);

        } else {
            // Only an exact 0 selects modeNone; any other mask without 0x10, such as 0x9, selects
            // anchored with North and West on.
            if (flags == 0) modeNone.setSelected(true);
            else modeAnchored.setSelected(true);

            // Each toggle mirrors its bit directly. With the listener off, a mask can turn on both
            // a center and an edge of the same axis, or leave an axis with nothing selected.
            btnHCenter.setSelected((flags & 0x20) == 0x20);
            btnEast.setSelected((flags & 0x4) == 0x4);
            btnWest.setSelected((flags & 0x8) == 0x8);
            btnNorth.setSelected((flags & 0x1) == 0x1);
            btnSouth.setSelected((flags & 0x2) == 0x2);
            btnVCenter.setSelected((flags & 0x40) == 0x40);
            aspectRatioMaintain.setSelected(true);
            arAlignCenter.setSelected(true);
        }

        // Re-enabled without firing, so loading a mask produces no "constraints" change.
        eventsEnabled = true;
    }


    /** @throws IllegalStateException if the anchor flags are invalid */
    public int getFlags() throws IllegalStateException {
        if (modeNone.isSelected()) {
            // No mode gives the same 0x10 as relative with centered, maintained aspect ratio, so a
            // 0 passed to setFlags reads back as 0x10.
            return 0x10;
        } else if (modeRelative.isSelected()) {
            // Centered alignment adds no bit: trailing gives 0x110, and an unchecked aspect ratio
            // gives 0x210 whatever alignment is chosen.
            int flags = 0x10;
            if (aspectRatioMaintain.isSelected()) {
                if (arAlignLeading.isSelected()) {
                    flags |= 0x80;
                } else if (arAlignTrailing.isSelected()) {
                    flags |= 0x100;
                }
            } else flags |= 0x200;
            return flags;
        }

        // Anchored mode builds the vertical and horizontal bits separately; a selected center
        // replaces that axis's edge bits.
        int vFlags = 0;
        int hFlags = 0;

        // For example, North and South on with West on gives 0x3 | 0x8 = 0xB.
        if (btnVCenter.isSelected()) {
            vFlags |= 0x40;
        } else {
            if (btnNorth.isSelected()) vFlags |= 0x1;
            if (btnSouth.isSelected()) vFlags |= 0x2;
        }

        // Clicking can't empty an axis, because the listener reselects it, but a mask loaded with
        // setFlags can; for example, 0x1 alone fails the horizontal check below.
        if (vFlags == 0) {
            throw new IllegalStateException("Invalid anchor constraints: No vertical constraints specified.");
        }

        if (btnHCenter.isSelected()) {
            hFlags |= 0x20;
        } else {
            if (btnEast.isSelected()) hFlags |= 0x4;
            if (btnWest.isSelected()) hFlags |= 0x8;
        }

        if (hFlags == 0) {
            throw new IllegalStateException("Invalid anchor constraints: No horizontal constraints specified.");
        }

        return vFlags | hFlags;
    }

    /**
     * Not gated by eventsEnabled, so a real change fires "constraints" through the checkbox
     * listener; scale font is kept outside the flag mask.
     */
    public void setScaleFont(boolean b) {
        scaleFont.setSelected(b);
    }

    public boolean isScaleFont() {
        return scaleFont.isSelected();
    }

    private ItemListener anchorButtonListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            if (!eventsEnabled) return;
            // Recovers the anchor type from the action command set in createButton.
            String cmd = ((AbstractButton) e.getItem()).getActionCommand();
            AnchorType type = AnchorType.valueOf(cmd);

            // On selection, an edge clears its axis's center and a center clears both edges of its
            // axis. Those nested deselections re-enter this listener but change nothing, since the
            // newly selected button already covers the axis.
            if (e.getStateChange() == ItemEvent.SELECTED) {

                switch (type) {
                    case North:
                        btnVCenter.setSelected(false);
                        break;
                    case South:
                        btnVCenter.setSelected(false);
                        break;
                    case East:
                        btnHCenter.setSelected(false);
                        break;
                    case West:
                        btnHCenter.setSelected(false);
                        break;
                    case VCenter:
                        btnNorth.setSelected(false);
                        btnSouth.setSelected(false);
                        break;
                    case HCenter:
                        btnWest.setSelected(false);
                        btnEast.setSelected(false);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown anchor type: " + type);
                }
            } else {

                // On deselection, the button is turned back on if nothing else on its axis is
                // selected; for example, switching off North while South and VCenter are off
                // reselects North, which fires a nested SELECTED event.
                switch (type) {
                    case North:
                        if (!(btnVCenter.isSelected() || btnSouth.isSelected())) btnNorth.setSelected(true);
                        break;
                    case South:
                        if (!(btnVCenter.isSelected() || btnNorth.isSelected())) btnSouth.setSelected(true);
                        break;
                    case East:
                        if (!(btnHCenter.isSelected() || btnWest.isSelected())) btnEast.setSelected(true);
                        break;
                    case West:
                        if (!(btnHCenter.isSelected() || btnEast.isSelected())) btnWest.setSelected(true);
                        break;
                    case VCenter:
                        if (!(btnNorth.isSelected() || btnSouth.isSelected())) btnVCenter.setSelected(true);
                        break;
                    case HCenter:
                        if (!(btnEast.isSelected() || btnWest.isSelected())) btnHCenter.setSelected(true);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown anchor type: " + type);
                }
            }
            // Fires for every enabled event, including nested ones, so a single click can produce
            // several "constraints" events.
            firePropertyChange("constraints", false, true);
        }
    };

    public static void main(String[] args) {
        // Standalone harness: the bundle must be registered before the panel is built, or string()
        // has no "fpmi" texts to look up.
        IgnitionLookAndFeel.init();

        BundleUtil.get().addBundle("fpmi", VisionDesignerImpl.class, "fpmi_designer");

        JFrame f = new JFrame("test");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setContentPane(new LayoutConstraintsPanel());
        f.pack();
        f.setVisible(true);;
    }

    /**
     * Draws a dashed axis line plus a red marker, which is a filled triangle for edges and a
     * stroked perpendicular bar for centers, sized from its button's preferred size.
     */
    private static class AnchorIcon implements Icon {

        static final Color anchorColor = Color.red;
        static final Color vAxisColor = Color.green.darker().darker();
        static final Color hAxisColor = Color.BLUE.darker();
        static final Color disabledColor = Color.GRAY;

        /**
         * Two-pixel-wide dashes alternating 2 on and 2 off.
         */
        static final Stroke axisStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {2,2}, 0);
        static final Stroke anchorStroke = new BasicStroke(2);

        JComponent master;
        AnchorType type;


        /**
         * Inset on each side, subtracted twice from the button's shorter side.
         */
        int padding = 5;

        public AnchorIcon(JComponent master, AnchorType type) {
            this.master = master;
            this.type = type;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Dimension d = master.getPreferredSize();
            // With a 25x25 button, len = 25 - 10 = 15.
            int len = Math.min(d.width, d.height);
            len -= 2 * padding;

            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Shape axisLine;
            Shape anchorLine;

            switch (type) {
                case North:
                    // Vertical axis through the middle, with a triangle whose base is on the top
                    // edge and whose apex points down to len/3; with len 15 the points are (x,y),
                    // (x+15,y) and (x+7,y+5).
                    axisLine = new Line2D.Float(x + len/2, y, x + len/2, y + len);
                    anchorLine = new Polygon(new int[] { x,     x+len,  x+len/2},
                                             new int[] { y,     y,      y+len/3}, 3);
                    break;
                case South:
                    // Same axis as North, but the base is on the bottom edge and the apex rises to
                    // 2*len/3, which is y+10 for len 15.
                    axisLine = new Line2D.Float(x + len/2, y, x + len/2, y + len);
                    anchorLine = new Polygon(new int[] { x,     x+len,  x+len/2},
                            new int[] { y+len, y+len,  y+2*len/3}, 3);
                    break;
                case East:
                    // Horizontal axis, with a triangle based on the right edge whose apex points
                    // left to 2*len/3.
                    axisLine = new Line2D.Float(x, y + len/2, x + len, y + len/2);
                    anchorLine = new Polygon(new int[] { x+len, x+len,  x+2*len/3},
                                             new int[] { y,     y+len,  y+len/2}, 3);
                    break;
                case West:
                    // Horizontal axis, with a triangle based on the left edge whose apex points
                    // right to len/3.
                    axisLine = new Line2D.Float(x, y + len/2, x + len, y + len/2);
                    anchorLine = new Polygon(new int[] { x,    x,      x+len/3},
                                             new int[] { y,    y+len,  y+len/2}, 3);
                    break;
                case VCenter:
                    // Vertical axis crossed by a horizontal bar at mid-height.
                    axisLine = new Line2D.Float(x + len/2, y, x + len/2, y + len);
                    anchorLine = new Line2D.Float(x, y+len/2, x+len, y+len/2);
                    break;
                case HCenter:
                    // Horizontal axis crossed by a vertical bar at mid-width.
                    axisLine = new Line2D.Float(x, y + len/2, x + len, y + len/2);
                    anchorLine = new Line2D.Float(x+len/2, y, x+len/2, y+len);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown anchor type: " + type);
            }


            // draw axis
            if (c.isEnabled()) {
                // North, VCenter and South use the green vertical color and the rest use blue; a
                // disabled component uses gray for everything.
                if (type == AnchorType.North || type == AnchorType.VCenter || type == AnchorType.South)
                    g2.setColor(vAxisColor);
                else
                    g2.setColor(hAxisColor);
            } else {
                g2.setColor(disabledColor);
            }

            g2.setStroke(axisStroke);
            g2.draw(axisLine);

            // draw anchor
            if (c.isEnabled()) g2.setColor(anchorColor);
            else g2.setColor(disabledColor);

            // Center markers are lines with no area to fill, so they are stroked, while triangles
            // are filled.
            if (type == AnchorType.VCenter || type == AnchorType.HCenter) {
                g2.setStroke(anchorStroke);
                g2.draw(anchorLine);
            } else {
                g2.fill(anchorLine);
            }
        }

        public int getIconWidth() {
            Dimension d = master.getPreferredSize();
            // Width and height are equal, the shorter preferred side minus both paddings, giving
            // 15 for a 25px button.
            return Math.min(d.width, d.height) - (2 * padding);
        }

        public int getIconHeight() {
            Dimension d = master.getPreferredSize();
            return Math.min(d.width, d.height) - (2 * padding);
        }
    }
}
