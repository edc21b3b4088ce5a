package com.garvozo.factorypmi.application.components.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A label that behaves like a button.  Typically has no inset and some sort of
 * hyperlink type appearence.
 *
 */
public abstract class LabelButton extends JLabel implements MouseListener {
	/**
	 * Used as the foreground color while button 1 is held down.
	 */
	Color downColor = Color.blue;
	Color oldForeground = Color.black;

	public LabelButton(String text, Icon icon, int horizontalAlignment){
		super(text, icon, horizontalAlignment);
		init();
	}
	
	public LabelButton(String text){
		super(text);
		init();
	}
	
	protected void init() {
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(this);
	}

	public abstract void doAction();
	
	/**
	 * Only fires on button1 click.
	 */
	public void mouseClicked(MouseEvent e) {
		// Double clicks and other buttons are ignored, and nothing happens while disabled.
		if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
			if(isEnabled()) doAction();
		}
	}
	
	public void mousePressed(MouseEvent e) {
		if(e.getButton() == MouseEvent.BUTTON1) {
			// Saves the color on press so the release can restore it.
			oldForeground = getForeground();
			setForeground(downColor);
		}
	}

	public void mouseReleased(MouseEvent e) {
		if(e.getButton() == MouseEvent.BUTTON1) {
			setForeground(oldForeground);
		}
	}

	public void mouseEntered(MouseEvent e) {}
	
	public void mouseExited(MouseEvent e) {}	

	/**
	 * Gets the color the foreground changes to when the componend is pressed.
	 * 
	 * @return the color the foreground changes to when the componend is pressed.
	 */
	public Color getDownColor() {
		return downColor;
	}

	/**
	 * Sets the color the foreground changes to when the componend is pressed.
	 * 
	 * @param downColor the color the foreground changes to when the componend is pressed.
	 */
	public void setDownColor(Color downColor) {
		this.downColor = downColor;
	}
}
