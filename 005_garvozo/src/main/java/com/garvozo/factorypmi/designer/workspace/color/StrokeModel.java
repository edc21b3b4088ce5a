package com.garvozo.factorypmi.designer.workspace.color;

import java.awt.Stroke;

import javax.swing.event.ChangeListener;

/**
 * Data model interface for the stroke ui widgets.
 */
public interface StrokeModel {
  /**
   * Receives an event whenever the stroke or the enabled state changes.
   */
  void addChangeListener(ChangeListener listener);

  void removeChangeListener(ChangeListener listener);

  boolean isEnabled();

  Stroke getStroke();

  /**
   * Also fires the change listeners.
   */
  void setStroke(Stroke stroke);
}
