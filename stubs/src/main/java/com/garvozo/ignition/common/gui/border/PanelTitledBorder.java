// Stand-in for the host platform: a titled border drawn as a panel: the title on a coloured bar
// across the top, a drop shadow at the right and bottom, the inside in the background colour.
package com.garvozo.ignition.common.gui.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

public class PanelTitledBorder extends TitledBorder {
    /** Gradient directions of the title bar (south-north, west-east, ...) and a plain bar. */
    public static final int STYLE_SN = 0;
    public static final int STYLE_WE = 1;
    public static final int STYLE_NS = 2;
    public static final int STYLE_EW = 3;
    public static final int STYLE_PLAIN = 4;

    private int vGap = 2;
    private int hGap = 4;
    private int shadowSize = 3;
    private Color mainColor;
    private Color gradientColor;
    private Color background;
    private final JLabel label;
    private final Insets insets;
    private int style = STYLE_SN;
    private Color[] shadowColors;

    public PanelTitledBorder() {
        this(new Color(114, 125, 130), new Color(238, 236, 232), "Title");
    }

    public PanelTitledBorder(Color mainColor, Color background, String title) {
        super(title);
        this.background = background;
        setTitleColor(Color.WHITE);
        Font f = getTitleFont();
        if (f != null) {
            setTitleFont(f.deriveFont(Font.BOLD));
        }
        label = new JLabel(title);
        label.setFont(getTitleFont());
        label.setForeground(getTitleColor());
        setMainColor(mainColor);
        insets = new Insets(label.getPreferredSize().height + vGap * 2, 1, shadowSize + 1, shadowSize + 1);
        updateShadowColors();
    }

    private void updateShadowColors() {
        shadowColors = new Color[shadowSize];
        for (int i = 0; i < shadowSize; i++) {
            shadowColors[i] = new Color(0, 0, 0, Math.max(0, 60 - i * 20));
        }
    }

    public void setMainColor(Color mainColor) {
        this.mainColor = mainColor;
        this.gradientColor = mainColor == null ? null : mainColor.brighter();
    }

    public Color getMainColor() {
        return mainColor;
    }

    public Color getGradientColor() {
        return gradientColor;
    }

    public Color getBackground() {
        return background;
    }

    public int getVGap() {
        return vGap;
    }

    public int getHGap() {
        return hGap;
    }

    public int getShadowSize() {
        return shadowSize;
    }

    public void setShadowSize(int shadowSize) {
        this.shadowSize = shadowSize;
        insets.bottom = shadowSize + 1;
        insets.right = shadowSize + 1;
        updateShadowColors();
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public JLabel getLabel() {
        return label;
    }

    public Insets getInsets() {
        return (Insets) insets.clone();
    }

    public Color[] getShadowColors() {
        return shadowColors.clone();
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        if (label != null) {
            label.setText(title);
        }
    }

    @Override
    public Insets getBorderInsets(Component c, Insets i) {
        i.set(insets.top, insets.left, insets.bottom, insets.right);
        return i;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            int w = width - shadowSize;
            int h = height - shadowSize;
            for (int i = 0; i < shadowSize; i++) {
                g2.setColor(shadowColors[i]);
                g2.drawLine(x + w + i, y + shadowSize, x + w + i, y + h + i);
                g2.drawLine(x + shadowSize, y + h + i, x + w + i, y + h + i);
            }
            if (style == STYLE_PLAIN || gradientColor == null) {
                g2.setColor(mainColor);
            } else {
                boolean vertical = style == STYLE_SN || style == STYLE_NS;
                boolean reverse = style == STYLE_NS || style == STYLE_EW;
                Color a = reverse ? gradientColor : mainColor;
                Color b = reverse ? mainColor : gradientColor;
                g2.setPaint(vertical ? new GradientPaint(x, y + insets.top, a, x, y, b)
                        : new GradientPaint(x, y, a, x + w, y, b));
            }
            g2.fillRect(x, y, w, insets.top);
            g2.setColor(mainColor);
            g2.drawRect(x, y, w - 1, h - 1);
            g2.setFont(label.getFont());
            g2.setColor(getTitleColor());
            g2.drawString(getTitle() == null ? "" : getTitle(), x + hGap, y + vGap + g2.getFontMetrics().getAscent());
        } finally {
            g2.dispose();
        }
    }
}
