// Stand-in for JIDE Grids (commercial, not served): how a table cell is drawn: colours, font
// style, icon and text position. Unset values (null, -1) leave the renderer's own.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.border.Border;

public class CellStyle {
    private Color foreground;
    private Color background;
    private Font font;
    private int fontStyle = -1;
    private Icon icon;
    private int horizontalAlignment = -1;
    private int horizontalTextPosition = -1;
    private Color selectionForeground;
    private Color selectionBackground;
    private Border border;
    private Border overlayBorder;
    private boolean ignoreSelection;

    public CellStyle() {
    }

    /** A copy of another style. */
    public CellStyle(CellStyle other) {
        copyFrom(other);
    }

    /** Takes every value of the other style. */
    public void copyFrom(CellStyle other) {
        foreground = other.foreground;
        background = other.background;
        font = other.font;
        fontStyle = other.fontStyle;
        icon = other.icon;
        horizontalAlignment = other.horizontalAlignment;
        horizontalTextPosition = other.horizontalTextPosition;
        selectionForeground = other.selectionForeground;
        selectionBackground = other.selectionBackground;
        border = other.border;
        overlayBorder = other.overlayBorder;
        ignoreSelection = other.ignoreSelection;
    }

    /** Gives the target each value it leaves unset (null, -1) from the source. */
    public static void mergeCellStyle(CellStyle target, CellStyle source) {
        if (target == null || source == null) {
            return;
        }
        if (target.foreground == null) target.foreground = source.foreground;
        if (target.background == null) target.background = source.background;
        if (target.font == null) target.font = source.font;
        if (target.fontStyle < 0) target.fontStyle = source.fontStyle;
        if (target.icon == null) target.icon = source.icon;
        if (target.horizontalAlignment < 0) target.horizontalAlignment = source.horizontalAlignment;
        if (target.horizontalTextPosition < 0) target.horizontalTextPosition = source.horizontalTextPosition;
        if (target.selectionForeground == null) target.selectionForeground = source.selectionForeground;
        if (target.selectionBackground == null) target.selectionBackground = source.selectionBackground;
        if (target.border == null) target.border = source.border;
        if (target.overlayBorder == null) target.overlayBorder = source.overlayBorder;
    }

    public Color getSelectionForeground() {
        return selectionForeground;
    }

    public void setSelectionForeground(Color selectionForeground) {
        this.selectionForeground = selectionForeground;
    }

    public Color getSelectionBackground() {
        return selectionBackground;
    }

    public void setSelectionBackground(Color selectionBackground) {
        this.selectionBackground = selectionBackground;
    }

    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    /** A border drawn over the cell after it is painted. */
    public Border getOverlayBorder() {
        return overlayBorder;
    }

    public void setOverlayBorder(Border overlayBorder) {
        this.overlayBorder = overlayBorder;
    }

    /** Whether the style's colours apply to selected cells too. */
    public boolean isIgnoreSelection() {
        return ignoreSelection;
    }

    public void setIgnoreSelection(boolean ignoreSelection) {
        this.ignoreSelection = ignoreSelection;
    }

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(int horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public int getHorizontalTextPosition() {
        return horizontalTextPosition;
    }

    public void setHorizontalTextPosition(int horizontalTextPosition) {
        this.horizontalTextPosition = horizontalTextPosition;
    }
}
