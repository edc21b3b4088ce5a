/*
 * Translatable titled border that paints a filled header bar under the title, an outline and a
 * fading drop shadow on the bottom and right edges. A private JLabel draws the title text. Each
 * title setter, and each locale change, pushes text, font, color and alignment into that label and
 * recomputes the insets from its preferred height. The header fill is a gradient from the main
 * color to a 40%-alpha copy of it, with its direction set by the style constant. Shadow colors are
 * rebuilt whenever the main color or the shadow size changes.
 */
package com.garvozo.factorypmi.application.components.border;

import com.garvozo.ignition.common.gui.border.PanelTitledBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.UIManager;

public class TranslatablePanelTitledBorder extends TranslatableTitledBorder {

	/**
	 * The letters name the gradient direction, from the main color toward the translucent one: SN
	 * runs from the bottom of the header up to its top.
	 */
	public static final int STYLE_SN = 0;
	public static final int STYLE_WE = 1;
	public static final int STYLE_NS = 2;
	public static final int STYLE_EW = 3;

	/**
	 * Any style other than 0 to 3 (PLAIN included) matches no case in paintBorder and fills the
	 * header with the flat main color.
	 */
	public static final int STYLE_PLAIN = 4;

	private int vGap = 2;
	private int hGap = 4;
	private int shadowSize = 3;
	private Color mainColor;
	private Color gradientColor;
	private Color background;
	private JLabel label;
	private Insets insets;
	private int style = STYLE_SN;
	private Color[] shadowColors;

	public TranslatablePanelTitledBorder() {
		this(new Color(114, 125, 130), new Color(238, 236, 232), "Title");
	}

	public TranslatablePanelTitledBorder(Color mainColor, Color background,
			String text) {
		super(text);
		this.background = background;

		// The setters here run before the label exists, so updateLabel does nothing; the label is
		// built afterwards from the same values.
		setTitleColor(Color.white);

		Font titleFont = getTitleFont();
		if (titleFont != null) {
			setTitleFont(titleFont.deriveFont(Font.BOLD));
		}

		label = new JLabel(text);
		label.setFont(getTitleFont());
		label.setForeground(getTitleColor());
		label.setHorizontalAlignment(getLabelifiedJustification());

		setMainColor(mainColor);

		// The 25 is overwritten on the next line with the label height plus twice the vertical
		// gap; bottom and right reserve the shadow plus one pixel.
		insets = new Insets(25, 1, shadowSize + 1, shadowSize + 1);
		insets.top = label.getPreferredSize().height + vGap * 2;
		updateShadowColors();
	}

	/**
	 * Takes the label, insets and shadow colors from the given border through its getters instead
	 * of building new ones. The title setters run while label is still null, so they do not touch
	 * it.
	 */
	public TranslatablePanelTitledBorder(PanelTitledBorder panelTitledBorder) {
		super(panelTitledBorder.getTitle());
		setTitleJustification(panelTitledBorder.getTitleJustification());
		setTitlePosition(panelTitledBorder.getTitlePosition());
		setTitleColor(panelTitledBorder.getTitleColor());
		setTitleFont(panelTitledBorder.getTitleFont());
		
		vGap = panelTitledBorder.getVGap();
		hGap = panelTitledBorder.getHGap();
		shadowSize = panelTitledBorder.getShadowSize();
		mainColor = panelTitledBorder.getMainColor();
		gradientColor = panelTitledBorder.getGradientColor();
		background = panelTitledBorder.getBackground();
		label = panelTitledBorder.getLabel();
		insets = panelTitledBorder.getInsets();
		style = panelTitledBorder.getStyle();
		shadowColors = panelTitledBorder.getShadowColors();
	}

	static Color alpha(Color c, int alpha) {
		// Replaces the top byte of the packed ARGB value; for example, alpha(c, 102) keeps c's RGB
		// at 102/255, which is 40% opacity.
		return new Color((alpha << 24) | (c.getRGB() & 0x00FFFFFF), true);
	}

	@Override
	public boolean isBorderOpaque() {
		// Reports opaque only when the background color has full alpha.
		return background.getAlpha() == 255;
	}

	private int getLabelifiedJustification() {
		// TitledBorder's DEFAULT and LEADING justifications both fall to the default branch and
		// become LEADING.
		switch (getTitleJustification()) {
		case LEFT:
			return JLabel.LEFT;
		case RIGHT:
			return JLabel.RIGHT;
		case CENTER:
			return JLabel.CENTER;
		case TRAILING:
			return JLabel.TRAILING;
		default:
			return JLabel.LEADING;
		}
	}
	
	public String toString() {
		return "PanelTitledBorder";
	}
	
	public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        // updateTitle in the parent sets the text through TitledBorder.setTitle, which does not
        // reach this class's override, so the label has to be refreshed here.
        updateLabel();
    }

	public void setTitle(String title) {
		super.setTitle(title);
		updateLabel();
	}

	public void setTitleColor(Color titleColor) {
		super.setTitleColor(titleColor);
		updateLabel();
	}

	public void setTitleFont(Font titleFont) {
		super.setTitleFont(titleFont);
		updateLabel();
	}

	public void setTitleJustification(int titleJustification) {
		super.setTitleJustification(titleJustification);
		updateLabel();
	}

	public Insets getBorderInsets(Component c) {
		// Returns the border's own Insets object, not a copy; the two-argument form below copies
		// the values into the caller's instance.
		return insets;
	}

	public Insets getBorderInsets(Component c, Insets insets) {

		insets.bottom = this.insets.bottom;
		insets.left = this.insets.left;
		insets.right = this.insets.right;
		insets.top = this.insets.top;
		return insets;
	}

	public void paintBorder(Component c, Graphics graphics, int x, int y,
			int width, int height) {
		// Paint order matters. The header is filled with the background first so that a
		// translucent gradient blends over it, the outline and header rule are drawn in the
		// background color and then again in the main color, and the shadow band is cleared before
		// the fading lines are drawn.
		Graphics2D g = (Graphics2D) graphics;

		Point2D n = new Point2D.Float(x, y);
		Point2D s = new Point2D.Float(x, y + insets.top - 1);
		Point2D w = n;
		Point2D e = new Point2D.Float(x + width - shadowSize - 1, y);

		Paint paint = null;
		switch (style) {
		case STYLE_SN:
			// n is the top-left corner, s is the header's bottom edge and e is the right edge
			// inside the shadow, so the gradient spans only the header.
			paint = new GradientPaint(s, mainColor, n, gradientColor);
			break;
		case STYLE_WE:
			paint = new GradientPaint(w, mainColor, e, gradientColor);
			break;
		case STYLE_NS:
			paint = new GradientPaint(n, mainColor, s, gradientColor);
			break;
		case STYLE_EW:
			paint = new GradientPaint(e, mainColor, w, gradientColor);
			break;
		}
		if (paint == null) {
			paint = mainColor;
		}

		g.setPaint(background);
		g.fillRect(x, y, width - 1 - shadowSize, insets.top);
		g.setPaint(paint);
		g.fillRect(x, y, width - 1 - shadowSize, insets.top);
		g.setColor(background);
		g.drawRect(x, y, width - 1 - shadowSize, height - 1 - shadowSize);
		g.drawLine(x, y + insets.top - 1, x + width - 1 - shadowSize, y
				+ insets.top - 1);
		g.setColor(mainColor);
		g.drawRect(x, y, width - 1 - shadowSize, height - 1 - shadowSize);
		g.drawLine(x, y + insets.top - 1, x + width - 1 - shadowSize, y
				+ insets.top - 1);

		g.setColor(background);
		g.fillRect(x, y + height - shadowSize, width - 1, shadowSize);
		g.fillRect(x + width - shadowSize, y, shadowSize, height - 1);

		// Line i is offset i pixels down and right and uses shadowColors[i], so the band fades
		// from the most opaque line next to the panel outward.
		for (int i = 0; i < shadowColors.length; i++) {
			g.setColor(shadowColors[i]);
			g.drawLine(x + i + 1, y + height - shadowSize + i, x + width
					- shadowSize + i, y + height - shadowSize + i);
			g.drawLine(x + width - shadowSize + i, y + i + 1, x + width
					- shadowSize + i, y + height - shadowSize + i - 1);

		}

		// The label is painted in a translated coordinate space and the translation is reversed
		// afterwards, so later painting on g keeps the caller's origin.
		g.translate(x + hGap, y + vGap);
		label.setBounds(0, 0, width - hGap * 2 - shadowSize, insets.top - vGap
				* 2);
		label.paint(g);
		g.translate(-(hGap + x), -(vGap + y));
	}

	private void updateLabel() {

		if (label != null) {
			label.setText(getTitle());
			label.setFont(getTitleFont());
			label.setForeground(getTitleColor());
			label.setHorizontalAlignment(getLabelifiedJustification());
			updateInsets();
		}
	}

	private void updateInsets() {
		insets.left = 1;
		insets.bottom = shadowSize + 1;
		insets.right = shadowSize + 1;
		insets.top = label.getPreferredSize().height + vGap * 2;
	}

	/**
	 * Example with shadowSize 3: total is 4, giving pct 0.75, 0.5 and 0.25, which round to alpha
	 * 191, 128 and 64.
	 */
	private void updateShadowColors() {
		shadowColors = new Color[shadowSize];
		float total = shadowSize + 1;
		for (int i = 0; i < shadowSize; i++) {
			float pct = (float) (shadowSize - i) / total;
			shadowColors[i] = alpha(mainColor, Math.round(pct * 255f));
		}
	}

	public Font getTitleFont() {
		// Reads TitledBorder's protected titleFont field directly and falls back to the
		// look-and-feel TitledBorder.font when it is unset.
		Font f = titleFont;
		if (f == null) {
			f = UIManager.getFont("TitledBorder.font");
		}
		return f;
	}

	public int getHGap() {
		return hGap;
	}

	public void setHGap(int gap) {
		hGap = gap;
	}

	public Color getMainColor() {
		return mainColor;
	}

	public void setMainColor(Color mainColor) {
		this.mainColor = mainColor;
		// Both the gradient end color and the shadow colors derive from the main color, so they
		// are rebuilt here.
		gradientColor = alpha(mainColor, 102);
		updateShadowColors();
	}

	public int getShadowSize() {
		return shadowSize;
	}

	public void setShadowSize(int shadowSize) {
		this.shadowSize = shadowSize;
		updateShadowColors();
	}

	public int getVGap() {
		return vGap;
	}

	public void setVGap(int gap) {
		vGap = gap;
		// Insets are recomputed because the header height includes twice the vertical gap.
		updateInsets();
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public Color getBackground() {
		return background;
	}

	public void setBackground(Color background) {
		this.background = background;
	}
}
