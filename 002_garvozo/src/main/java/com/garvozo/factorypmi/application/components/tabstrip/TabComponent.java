package com.garvozo.factorypmi.application.components.tabstrip;

import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.images.PathIcon;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * One tab of a tab strip: the row of the tab data that describes it. Its renderer paints the tab
 * shape for the strip's orientation; a label on top shows the display name and icon in the
 * selected or unselected colors and font.
 */
public class TabComponent extends JComponent {

    /**
     * Icons are created at 16 by 16.
     */
    private static final int ICON_SIZE = 16;

    /**
     * This is the row index in the full tab data, including hidden rows. It is not this tab's
     * position among the visible tabs.
     */
    private final int row;
    /**
     * When this is already a BasicDataset, setTabAttribute writes into it in place, so every tab
     * sharing it sees the change. Otherwise this tab switches to its own copy.
     */
    private Dataset tabData;
    private AbstractTabRenderer tabRenderer = new SimpleTabRenderer();
    private boolean selected = false;
    private boolean mouseHovering = false;

    private final JLabel label = new JLabel();
    private String iconPath = null;
    /**
     * -1 means the default position, not a SwingConstants value.
     */
    private int horizontalLabelAlignment = -1;
    private int verticalLabelAlignment = -1;

    public TabComponent(int row, Dataset tabData) {
        this.row = row;
        this.tabData = tabData;
        setLayout(new BorderLayout());
        setOpaque(false);
        label.setOpaque(false);
        add(label, BorderLayout.CENTER);
        // This first update runs before the tab has a parent, so the text is untranslated and
        // centered. rebuildTabs updates it again after adding the tab.
        updateLabel();
    }

    public int getRow() {
        return row;
    }

    public Dataset getTabData() {
        return tabData;
    }

    public AbstractTabRenderer getTabRenderer() {
        return tabRenderer;
    }

    public void setTabRenderer(AbstractTabRenderer tabRenderer) {
        this.tabRenderer = tabRenderer;
        repaint();
    }

    /**
     * This tab's value of the attribute, or the attribute's default when the data lacks it.
     */
    public Object getTabAttribute(TabAttribute attribute) {
        return attribute.getObject(row, tabData);
    }

    /**
     * Writes the value into this tab's row of the tab data; a column the data lacks is added,
     * holding the attribute's default in the other rows.
     */
    public void setTabAttribute(TabAttribute attribute, Object value) {
        // Columns are found by the attribute's toString name.
        int col = columnIndex(attribute.toString());
        if (col < 0) {
            tabData = withColumn(tabData, attribute);
            col = columnIndex(attribute.toString());
        } else if (!(tabData instanceof BasicDataset)) {
            // Any other dataset is copied so it can be written. Both branches leave a
            // BasicDataset, which the cast below relies on.
            tabData = new BasicDataset(tabData);
        }
        ((BasicDataset) tabData).setValueAt(row, col, value);
        updateLabel();
        repaint();
    }

    private int columnIndex(String name) {
        List<String> names = tabData.getColumnNames();
        return names == null ? -1 : names.indexOf(name);
    }

    private static Dataset withColumn(Dataset ds, TabAttribute attribute) {
        List<String> names = new ArrayList<>(ds.getColumnNames());
        List<Class<?>> types = new ArrayList<>(ds.getColumnTypes());
        names.add(attribute.toString());
        types.add(attribute.getType());
        // The array is indexed column first. For example, 3 rows with 2 columns become data[3][3],
        // and the new last column holds the default in every row.
        Object[][] data = new Object[names.size()][ds.getRowCount()];
        for (int c = 0; c < names.size(); c++) {
            for (int r = 0; r < ds.getRowCount(); r++) {
                data[c][r] = c < ds.getColumnCount() ? ds.getValueAt(r, c) : attribute.getDefault();
            }
        }
        return new BasicDataset(names, types, data);
    }

    public String getTabName() {
        return TabAttribute.NAME.getString(row, tabData);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        updateLabel();
        repaint();
    }

    public boolean isMouseHovering() {
        return mouseHovering;
    }

    public void setMouseHovering(boolean mouseHovering) {
        this.mouseHovering = mouseHovering;
        repaint();
    }

    /**
     * Disabled when its Enabled attribute is false or its holder is disabled.
     */
    @Override
    public boolean isEnabled() {
        // A tab without a parent counts its holder as enabled.
        boolean holderEnabled = getParent() == null || getParent().isEnabled();
        return super.isEnabled() && holderEnabled && TabAttribute.ENABLED.getBoolean(row, tabData);
    }

    public String getIconPath() {
        return iconPath;
    }

    /**
     * Overrides the image path of the current state until the tab's state changes.
     */
    public void setIconPath(String iconPath) {
        // updateLabel replaces this override with the current state's image path.
        this.iconPath = iconPath;
        label.setIcon(createIcon(iconPath));
        revalidate();
        repaint();
    }

    /**
     * Where the text sits beside the icon: a SwingConstants horizontal position, or -1 for the
     * default (text right of the icon).
     */
    public void setHorizontalLabelAlignment(int alignment) {
        this.horizontalLabelAlignment = alignment;
        // -1 maps to RIGHT, so the text sits right of the icon.
        label.setHorizontalTextPosition(alignment < 0 ? SwingConstants.RIGHT : alignment);
    }

    public int getHorizontalLabelAlignment() {
        return horizontalLabelAlignment;
    }

    /**
     * Where the text sits above or below the icon: a SwingConstants vertical position, or -1 for
     * the default (centered beside it).
     */
    public void setVerticalLabelAlignment(int alignment) {
        this.verticalLabelAlignment = alignment;
        label.setVerticalTextPosition(alignment < 0 ? SwingConstants.CENTER : alignment);
    }

    public int getVerticalLabelAlignment() {
        return verticalLabelAlignment;
    }

    private PMITabStrip getTabStrip() {
        // The strip is the grandparent: each tab sits in a TabHolderPanel, which sits in the
        // strip.
        if (getParent() != null && getParent().getParent() instanceof PMITabStrip) {
            return (PMITabStrip) getParent().getParent();
        }
        return null;
    }

    private Icon createIcon(String path) {
        // A null or blank path gives no icon.
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        return new PathIcon(this, path, ICON_SIZE, ICON_SIZE);
    }

    private Font tabFont(boolean sel) {
        Object f = getTabAttribute(sel ? TabAttribute.SELECTED_FONT : TabAttribute.UNSELECTED_FONT);
        Font font = (Font) TypeUtilities.coerce(f, Font.class);
        // Dialog, plain, 12 is used when the attribute can't be coerced to a Font.
        return font != null ? font : new Font("Dialog", Font.PLAIN, 12);
    }

    /**
     * The display name, translated through the strip when it is on one.
     */
    public String getDisplayName() {
        String text = TabAttribute.DISPLAY_NAME.getString(row, tabData);
        PMITabStrip strip = getTabStrip();
        // Off a strip, for example during construction, the raw text is returned.
        return strip != null ? TranslationUtils.translate(strip, text) : text;
    }

    /**
     * Refreshes the label from the tab data for the current state: text, font, color, icon,
     * icon position and tooltip.
     */
    public void updateLabel() {
        label.setText(getDisplayName());
        label.setFont(tabFont(selected));
        Color fg = (Color) getTabAttribute(selected ? TabAttribute.SELECTED_FOREGROUND_COLOR : TabAttribute.UNSELECTED_FOREGROUND_COLOR);
        if (!isEnabled()) {
            // A disabled tab keeps its color but drops to alpha 110 of 255. Because isEnabled
            // reads the holder, this must be rerun when the holder's enabled state changes.
            fg = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 110);
        }
        label.setForeground(fg);
        String path = (String) getTabAttribute(selected ? TabAttribute.SELECTED_IMAGE_PATH : TabAttribute.UNSELECTED_IMAGE_PATH);
        // This drops any path set through setIconPath.
        this.iconPath = path;
        label.setIcon(createIcon(path));
        setHorizontalLabelAlignment((Integer) getTabAttribute(selected ? TabAttribute.SELECTED_IMAGE_HORIZONTAL_ALIGNMENT : TabAttribute.UNSELECTED_IMAGE_HORIZONTAL_ALIGNMENT));
        setVerticalLabelAlignment((Integer) getTabAttribute(selected ? TabAttribute.SELECTED_IMAGE_VERTICAL_ALIGNMENT : TabAttribute.UNSELECTED_IMAGE_VERTICAL_ALIGNMENT));
        String tip = TabAttribute.MOUSEOVER_TEXT.getString(row, tabData);
        // An empty mouse-over text clears the tooltip instead of showing an empty one.
        setToolTipText(tip == null || tip.isEmpty() ? null : tip);

        PMITabStrip strip = getTabStrip();
        if (strip != null) {
            // The offset pads only the aligned side. Centered text ignores the offset and clears
            // the border.
            int offset = strip.getTextOffset();
            switch (strip.getTextAlignment()) {
                case PMITabStrip.TEXTALIGN_LEFT:
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                    label.setBorder(BorderFactory.createEmptyBorder(0, offset, 0, 0));
                    break;
                case PMITabStrip.TEXTALIGN_RIGHT:
                    label.setHorizontalAlignment(SwingConstants.RIGHT);
                    label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, offset));
                    break;
                default:
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                    label.setBorder(null);
                    break;
            }
        } else {
            // Off a strip, any border set earlier is left as it is.
            label.setHorizontalAlignment(SwingConstants.CENTER);
        }
    }

    /**
     * Width of the widest of the selected and unselected text, plus the icon and its gap, so a
     * tab keeps its size when selected.
     */
    public int getStringWidth() {
        String text = getDisplayName();
        int width = 0;
        // Both fonts are measured so selecting a tab does not change its width. For example, a
        // selected width of 60 and an unselected width of 52 give 60.
        for (boolean sel : new boolean[]{true, false}) {
            FontMetrics fm = getFontMetrics(tabFont(sel));
            width = Math.max(width, fm.stringWidth(text == null ? "" : text));
        }
        // Only the icon of the current state is counted.
        if (label.getIcon() != null) {
            width += label.getIcon().getIconWidth() + label.getIconTextGap();
        }
        return width;
    }

    /**
     * Height of one line of the larger of the two fonts, or of the icon if taller.
     */
    public int getStringHeight() {
        int height = Math.max(getFontMetrics(tabFont(true)).getHeight(), getFontMetrics(tabFont(false)).getHeight());
        if (label.getIcon() != null) {
            height = Math.max(height, label.getIcon().getIconHeight());
        }
        return height;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The tab shape is drawn only on a strip; off one, only the label child paints.
        if (getTabStrip() != null) {
            // The renderer draws on a copy, so any color, stroke or transform it sets does not
            // carry over to the label.
            Graphics g2 = g.create();
            tabRenderer.draw(g2, this);
            g2.dispose();
        }
    }
}
