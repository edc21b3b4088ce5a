/*
 * Edits a Stroke property value with an inline preview line and an edit button that opens a popup
 * holding a StrokeEditor. The inner Model holds the current stroke and is shared by the preview,
 * which repaints on each change, and by the StrokeEditor. Setting a different stroke, whether
 * through setValue or from the popup, notifies listeners and writes the stroke to tableModel at
 * modelRow, modelColumn.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.factorypmi.designer.workspace.color.StrokeEditor;
import com.garvozo.factorypmi.designer.workspace.color.StrokeModel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.AbstractChangeable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StrokePropertyEditor extends ConfiguratorEditorSupport {
	StrokePreview strokePreview;
	StrokeModel model;
	StrokeEditor editor;
	JPopupMenu popup;

	@Override
	protected void initComponents() {
		// The model must exist before the preview is built, because the StrokePreview constructor
		// registers a listener on it.
		model = new Model();
		strokePreview = new StrokePreview();
		editor = new StrokeEditor(model);
		
		popup = new JPopupMenu();
		popup.setLayout(new BorderLayout());
		popup.add(editor, BorderLayout.CENTER);
		
		JButton editButton = new EditorButton(VectorIcons.get("edit"));
		editButton.setMargin(new Insets(0, 0, 0, 0));
		// Clicking the edit button is tied to the popup containing the StrokeEditor, which edits
		// the same model the preview listens to.
		JPopupMenuHelper.bind(editButton, popup);

		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setMinimumSize(TINY_DIMENSION);
		panel.add(strokePreview);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(editButton);
		addGlue = false;

		// The assembled row goes into the inherited panel field, not the local panel that shadows
		// it above.
		this.panel.add(panel);
	}

	@Override
	public void setValue(Object value) {
		model.setStroke((Stroke) value);
	}

	@Override
	public Object getValue() {
		return model.getStroke();
	}

	/**
	 * A quick preview of the currently selected stroke.
	 */
	private class StrokePreview extends JComponent {
		/**
		 * Reused on every paint, so painting allocates no new shapes.
		 */
		Rectangle rect = new Rectangle();
		Line2D line = new Line2D.Float();

		StrokePreview() {
			setPreferredSize(new Dimension(100, 15));
			model.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					repaint();
				}
			});
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);

			// Model.isEnabled always returns true, so here only a null stroke leaves the preview
			// blank.
			if (model.isEnabled() && model.getStroke() != null) {
				Graphics2D g = (Graphics2D) graphics;
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				SwingUtilities.calculateInnerArea(this, rect);

				// Draws one horizontal line across the inner area, which excludes the border
				// insets, at its vertical center; with no insets and the preferred 100 by 15 size
				// the line runs from (0, 7.5) to (100, 7.5).
				line.setLine(rect.x, rect.getCenterY(), rect.x + rect.width, rect.getCenterY());

				g.setStroke(model.getStroke());
				g.setColor(Color.BLACK);
				g.draw(line);
			}

		}
	}
	
	private class Model extends AbstractChangeable implements StrokeModel {
		Stroke stroke;
		
		public boolean isEnabled() {
			return true;
		}

		public Stroke getStroke() {
			return stroke;
		}

		public void setStroke(Stroke stroke) {
			// Only a stroke unequal by TypeUtilities.equals is stored, so setting the same stroke
			// again neither repaints nor writes to the table.
			if (!TypeUtilities.equals(this.stroke, stroke)) {
				this.stroke = stroke;
				fireStateChanged();

				tableModel.setValueAt(stroke, modelRow, modelColumn);
			}
		}
	}
	
	@Override
	public void applyAutomationName(String prop) {
		super.applyAutomationName(prop);
		// Names follow the property name, so prop "stroke" yields "stroke-preview",
		// "stroke-editor" and "stroke-popup".
		strokePreview.setName(prop + "-preview");
		editor.setName(prop + "-editor");
		popup.setName(prop + "-popup");
	}
}
