/*
 * Paints a floppy-disk glyph whose parts are all scaled from the width and height given at
 * construction; the Icon getters report the same size to Swing for layout.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Displays a floppy disk icon.
 */
public class SaveIcon implements Icon {

	int width;
	int height;

	public SaveIcon(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getIconHeight() {
		return height;
	}

	public int getIconWidth() {
		return width;
	}

	public void paintIcon(Component c, Graphics graphics, int x, int y) {
		Graphics2D g = (Graphics2D) graphics;
		g.setColor(Color.gray);
		// Width and height minus one keep the outline inside the icon's bounds, since drawRect
		// covers one pixel more than its size.
		g.fillRect(x, y, width - 1, height - 1);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(x, y, width - 1, height - 1);

		/* label area at the top */
		int gap = width / 8;
		int h = height / 2;
		g.setColor(Color.white);
		g.fillRect(x + gap, y, width - 1 - gap * 2, h);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(x + gap, y + 0, width - 1 - gap * 2, h);

		/* shutter at the bottom */
		gap += width / 8;
		h = height / 4;
		g.setColor(Color.lightGray);
		g.fillRect(x + gap, y + height - 1 - h, width - 1 - gap * 2, h);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(x + gap, y + height - 1 - h, width - 1 - gap * 2, h);
		g.setColor(Color.white);
		// The slot is an eighth of the width, set against the shutter's right inset; at 16x16 the
		// gap is 4 and w is 2, so the slot covers x+9 to x+10.
		int w = width / 8;
		g.fillRect(x + width - 1 - gap - w, y + height - h, w, h - 1);
		g.setColor(Color.GRAY);
		g.drawLine(x + width - 2 - gap - w, y + height - h, x + width - 2 - gap
				- w, y + height - 2);
	}
}
