/*
 * Builds a white panel with subclass-supplied content in the center, a centered logo label at the
 * bottom and a right-aligned row holding an exit button at the top, and paints optional horizontal
 * gradients behind the header and footer. The header and footer sizes come from the top panel and
 * bottom label that initComponents creates, so paintComponent needs initComponents to have run
 * first.
 */
package com.garvozo.factorypmi.application.runtime;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public abstract class AbstractFinalPanel extends JPanel {
	private JLabel bottom;
	private JPanel top;

	/**
	 * Null in either field of a left/right pair turns off that gradient.
	 */
	private Color headerBackgroundLeft;
	private Color headerBackgroundRight;
	private Color footerBackgroundLeft;
	private Color footerBackgroundRight;

	// / Constructors /////////////////////////////////////////////////////////

	public AbstractFinalPanel() {
		this(false);
	}

	public AbstractFinalPanel(boolean deferInit) {
		super(new BorderLayout());
		setOpaque(true);
		setBackground(Color.WHITE);

		// Passing true leaves top and bottom null until the subclass calls initComponents itself,
		// which lets createContent use subclass fields that are not yet assigned while this super
		// constructor runs.
		if (!deferInit)
			initComponents();
	}

	// / Initialization ///////////////////////////////////////////////////////

	protected void initComponents() {
		// createContent is called once for each initComponents call.
		add(createContent(), BorderLayout.CENTER);

		// Add a 'bottom' label showing the logo over the footer background.
		bottom = new JLabel(new ImageIcon(getClass().getResource("/images/login_screen_logo.png")));
		bottom.setHorizontalAlignment(SwingConstants.CENTER);
		bottom.setBorder(new EmptyBorder(10, 19, 19, 19));
		bottom.setOpaque(false);
		add(bottom, BorderLayout.SOUTH);

		// Add a 'top' panel. Similar to the 'bottom' label, this shows the
		// header background.
		top = new JPanel(new FlowLayout(FlowLayout.RIGHT, 19, 19));
		top.setOpaque(false);

		// Add the "Exit" button to the panel.
		top.add(new ClientPanel.ExitButton(false));

		add(top, BorderLayout.NORTH);
	}

	/**
	 * Override this method to return a proper JComponent representing the
	 * "content" of this AbstractFinalPanel.
	 * 
	 * @return A JComponent of some kind.
	 */
	protected abstract JComponent createContent();

	// / Subclass Overrides ///////////////////////////////////////////////////

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		int width = getWidth(), height = getHeight();
		// Heights come from the layout, so before the first layout they are zero and the fills
		// cover no area.
		int head = top.getHeight();
		int footer = bottom.getHeight();

		if (headerBackgroundLeft != null && headerBackgroundRight != null) {
			// The gradient runs from x=0 to x=width. On a 400-pixel-wide panel the left color sits
			// at the left edge and the right color at x=400, and the header fill spans rows 0 to
			// head.
			GradientPaint headerGradient = new GradientPaint(0, 0, headerBackgroundLeft, width, 0,
					headerBackgroundRight);
			Graphics2D g2d = (Graphics2D) g;
			g2d.setPaint(headerGradient);
			g2d.fillRect(0, 0, width, head);
		}

		if (footerBackgroundLeft != null && footerBackgroundRight != null) {
			GradientPaint footerGradient = new GradientPaint(0, 0, footerBackgroundLeft, width, 0,
					footerBackgroundRight);
			Graphics2D g2d = (Graphics2D) g;
			g2d.setPaint(footerGradient);
			g2d.fillRect(0, height - head - footer, width, height - head);
		}
	}

	// / Methods //////////////////////////////////////////////////////////////

	public void setGradient(Color left, Color right) {
		// The same color pair goes to both header and footer.
		setHeaderBackground(left, right);
		setFooterBackground(left, right);
	}

	public void setHeaderBackground(Color left, Color right) {
		headerBackgroundLeft = left;
		headerBackgroundRight = right;
	}

	public void setFooterBackground(Color left, Color right) {
		footerBackgroundLeft = left;
		footerBackgroundRight = right;
	}
}
