/*
 * A small arrow button that fires ActionEvents to its listeners: while held, a Swing Timer fires
 * repeated events after an initial delay, and releasing it fires one more. The overridden setPress
 * starts and stops the timer and switches the icon between mainColor and pressColor. Repeated
 * events carry IN_PROGRESS_MASK in their modifiers and the release event carries zero, so
 * listeners can tell them apart. The arrow is an inner Icon that fills a triangle path in its
 * current color.
 */
package com.garvozo.factorypmi.application.components.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * A button that fires an action when it gets pushed, and if it is held down it
 * will repeatedly fire actions. This is very useful for arrows that increment
 * or decrement closed ranges of numbers (such as spinners and fans in sliders).
 *
 */
public class HoldDownArrowButton extends ClickableIconButton implements ActionListener {
	/**
	 * Set as the ActionEvent modifiers of timer-driven events; listeners test (getModifiers() &
	 * IN_PROGRESS_MASK) != 0 to see that the button is still held.
	 */
	public static final int IN_PROGRESS_MASK = 1 << 25;
	
	public static enum ArrowDirection {
		LEFT, RIGHT, UP, DOWN
		}
	
	ArrowIcon icon;
	Color mainColor = Color.DARK_GRAY;
	Color pressColor = Color.GRAY;
	Timer timer;
	/**
	 * Counts timer events since the last press; reset to zero on each press.
	 */
	int eventsFromTimer;	/* while button is depressed */

	public HoldDownArrowButton(int height, boolean right) {
		icon = new ArrowIcon(height, mainColor, right);
		setIcon(icon);
		setShiftIconOnClick(false);
		// Repeats every 100 ms after a 750 ms hold; the direction constructor below repeats every
		// 50 ms.
		timer = new Timer(100, this);
		timer.setInitialDelay(750);
		// The preferred size is a square 4 pixels larger than the arrow height, e.g. 14 x 14 for
		// height 10.
		setPreferredSize(new Dimension(height + 4, height + 4));
	}
	
	public HoldDownArrowButton(int height, ArrowDirection direction){
		icon = new ArrowIcon(height, mainColor, direction);
		setIcon(icon);
		setShiftIconOnClick(false);
		timer = new Timer(50, this);
		timer.setInitialDelay(750);
		setPreferredSize(new Dimension(height + 4, height + 4));
	}
	
	@Override
	protected void setPress(boolean press) {
		// Example: holding for about one second with the 50 ms timer fires timer events near 750,
		// 800, ..., 1000 ms (six) and one more on release; a quick click fires only the release
		// event.
		if(press){
			icon.setColor(pressColor);
			timer.start();
			eventsFromTimer = 0;
		} else {
			icon.setColor(mainColor);
			timer.stop();
			// The release event is fired every time, whether or not the timer fired.
			fireActionEvent(true);
		}
		this.press = press;
		repaint();
	}
	
	public void actionPerformed(ActionEvent e) {
		// Action from timer, if we're pressed fire an action.
		eventsFromTimer++;
		fireActionEvent(false);
	}
	
	@Override
	public void addActionListener(ActionListener l) {
		// Listeners go into the inherited listenerList, which fireActionEvent reads.
		listenerList.add(ActionListener.class, l);
	}
	
	@Override
	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}
	
	@Override
	public ActionListener[] getActionListeners() {
		return listenerList.getListeners(ActionListener.class);
	}
	
	protected void fireActionEvent(boolean clickBased) {
		Object[] listeners = listenerList.getListenerList();
		ActionEvent e = null;
		// The list holds class/listener pairs, so the loop steps by two from the end, notifying
		// the last-added listener first; one event is built lazily and shared by all listeners.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				if(e == null) {
					e = new ActionEvent(this,
						ActionEvent.ACTION_PERFORMED, actionCommand,
						(clickBased ? 0 : IN_PROGRESS_MASK));
				}
				((ActionListener) listeners[i + 1]).actionPerformed(e);
			}
		}
	}
	
	public Color getMainColor() {
		return mainColor;
	}

	public void setMainColor(Color mainColor) {
		this.mainColor = mainColor;
		// While pressed the icon keeps pressColor; the new main color is applied on release by
		// setPress(false).
		if (!press) {
			icon.setColor(mainColor);
			repaint();
		}
	}

	public Color getPressColor() {
		return pressColor;
	}

	public void setPressColor(Color pressColor) {
		// Takes effect on the next press.
		this.pressColor = pressColor;
	}

	private static class ArrowIcon implements Icon {

		private int height, width;
		private Color color;
		Shape shape;
		
		public ArrowIcon(int height, Color color, boolean right) {
			this.height = height;
			// Width is half the height with integer division; for height 10 the right arrow runs
			// (0,0), (5,5), (0,10).
			this.width = height / 2;
			this.color = color;
			
			GeneralPath path = new GeneralPath();
			if(right) {
				path.moveTo(0, 0);
				path.lineTo(width, height / 2f);
				path.lineTo(0, height);
				path.closePath();
			} else {
				path.moveTo(width, 0);
				path.lineTo(0, height / 2f);
				path.lineTo(width, height);
				path.closePath();
			}
			
			shape = path;
		}
		
		public ArrowIcon(int height, Color color, ArrowDirection direction) {
			GeneralPath path = new GeneralPath();
			switch(direction){
			case LEFT:
				this.height = height;
				this.width = height / 2;
				this.color = color;
				path.moveTo(width, 0);
				path.lineTo(0, height / 2f);
				path.lineTo(width, height);
				path.closePath();
				break;
			case RIGHT:
				this.height = height;
				this.width = height / 2;
				this.color = color;
				path.moveTo(0, 0);
				path.lineTo(width, height / 2f);
				path.lineTo(0, height);
				path.closePath();
				break;
			case UP:
				// Up and down arrows swap the proportions: height 10 gives an icon 10 wide and 5
				// high, the up arrow running (0,5), (5,0), (10,5); this.height is used because the
				// parameter keeps the full height.
				this.height = height / 2;
				this.width = height;
				this.color = color;
				path.moveTo(0, this.height);
				path.lineTo(width / 2, 0);
				path.lineTo(width, this.height);
				path.closePath();
				break;
			case DOWN:
				this.height = height / 2;
				this.width = height;
				this.color = color;
				path.moveTo(width / 2, this.height);
				path.lineTo(0, 0);
				path.lineTo(width, 0);
				path.closePath();
				break;
			default:
				throw new IllegalArgumentException("Unknown direction: " + direction);
			}
			shape = path;
		}
		
		public int getIconHeight() {
			return height;
		}

		public int getIconWidth() {
			return width;
		}

		public void setColor(Color color) {
			this.color = color;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g;
			
			g2.setColor(color);
			
			// Translating back afterwards leaves the caller's Graphics transform as it was.
			g2.translate(x, y);
			g2.fill(shape);
			g2.translate(-x, -y);
		}
	}
}
