/*
 * Contract PaintEditor works through: a readable and settable paint, an enabled flag, and change
 * listener registration.
 */
package com.garvozo.factorypmi.designer.workspace.color;

import java.awt.Paint;

import javax.swing.event.ChangeListener;

public interface PaintModel {
    public void addChangeListener(ChangeListener l);

    public void removeChangeListener(ChangeListener l);

    public boolean isEnabled();

    public Paint getPaint();

    public void setPaint(Paint newPaint);
}
