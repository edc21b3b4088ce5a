/*
 * Edits a Paint-valued property through a row with a text label naming the kind of paint, a swatch
 * preview and a pencil button that pops up a PaintEditor. The popup editor and the preview share
 * one PropertyEditorPaintModel. setValue pushes the incoming value into that model, and the popup
 * editor writes the user's choices into it. Each real change updates the label, notifies
 * listeners, writes the paint back into the table cell and repaints the swatch. getValue reads the
 * same model, where a null paint stands for "None".
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.factorypmi.designer.workspace.color.PaintEditor;
import com.garvozo.factorypmi.designer.workspace.color.PaintModel;
import com.garvozo.ignition.client.util.gui.color.picker.ColorSlider;
import com.garvozo.ignition.client.util.gui.paints.PatternPaint;
import com.garvozo.ignition.client.util.gui.paints.RelativeLinearGradientPaint;
import com.garvozo.ignition.client.util.gui.paints.RelativePaint;
import com.garvozo.ignition.client.util.gui.paints.RelativeRadialGradientPaint;
import com.garvozo.ignition.client.util.gui.popup.PopupHelper;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Paint property editor that displays a panel allowing the user to choose a Paint type. When in a "none" mode, the Paint
 * property returned will be null. For Paint, this is usually handled by a null check at runtime.
 */
public class PaintPropertyEditor extends ConfiguratorEditorSupport {

    private PaintModel model;
    private JLabel paintLabel;
    private PaintPreview preview;

    private PaintEditor editor;


    private class PropertyEditorPaintModel extends AbstractChangeable implements PaintModel {


        
        Paint paint;


        public boolean isEnabled() {
            return true;
        }

        public Paint getPaint() {
            return paint;
        }

        public void setPaint(Paint paint) {
            // All side effects are skipped when the new paint equals the current one by
            // TypeUtilities.equals, so setting the value already shown neither rewrites the table
            // cell nor refires listeners.
            if (!TypeUtilities.equals(this.paint, paint)) {

                String paintDesc = paintToString(paint);
                paintLabel.setText(paintDesc);

                // The preview reads getPaint when it paints, so the field has to hold the new
                // paint before the repaint is requested.
                this.paint = paint;
                fireStateChanged();

                tableModel.setValueAt(paint, modelRow, modelColumn);

                preview.repaint();
            }
        }


        protected String paintToString(final Paint paint) {

            // Any Paint not matched below, such as a plain java.awt.GradientPaint, is labelled
            // "unk"; null is labelled "None".
            String paintDesc = "unk";
            if (paint == null) {
                paintDesc = "None";
            }
            else if (paint instanceof Color) {
                paintDesc = "Solid Color";
            }
            else if (paint instanceof RelativeLinearGradientPaint) {
                paintDesc = "Linear Gradient";
            }
            else if (paint instanceof RelativeRadialGradientPaint) {
                paintDesc = "Radial Gradient";
            }
            else if (paint instanceof PatternPaint) {
                paintDesc = "Pattern";
            }

            return paintDesc;
        }
    }



    @Override
    protected void initComponents() {

        // The model has to exist before the PaintEditor that is built on it, and before setValue
        // can be called.
        model = new PropertyEditorPaintModel();

        editor = new PaintEditor(model);
        editor.setPreferredSize(new Dimension(235,344));

        paintLabel = new JLabel();
        paintLabel.setPreferredSize(new Dimension(100,15));
        preview = new PaintPreview();
            
        JButton editButton = new EditorButton(IconUtil.getIcon("pencil"));
        editButton.setMargin(new Insets(0,0,0,0));
        PopupHelper helper = new PopupHelper(editButton, editor, true, new Insets(0,0,0,0));
        helper.setAcceptInputFocus(true);
        helper.bind();

        JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setMinimumSize(TINY_DIMENSION);
        panel.add(paintLabel);
        panel.add(preview);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(editButton);



        addGlue = false;

        // The local panel shadows the inherited field, so this.panel is the outer container that
        // takes the glue and then the editor row.
        this.panel.add(Box.createHorizontalGlue());
        this.panel.add(panel);
    }


    @Override
    public void setValue(Object value) {
        // A non-Paint value fails the cast with a ClassCastException; null is accepted and shows
        // as "None".
        model.setPaint((Paint)value);
    }


    @Override
    public Object getValue() {
        return model.getPaint();
    }


    private class PaintPreview extends JComponent {

        /**
         * This rectangle is reused on every paint and refilled with the area inside the border, so
         * nothing is allocated per repaint.
         */
        Rectangle rect = new Rectangle();
        Paint bg = ColorSlider.createCheckeredPaint();

        PaintPreview() {
            setPreferredSize(new Dimension(45, 18));
            setBorder(new LineBorder(Color.DARK_GRAY));
        }

        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D)graphics;
            SwingUtilities.calculateInnerArea(this, rect);

            //draw a checkered background so alpha paints look right
            g.setPaint(bg);
            g.fill(rect);

            Paint paint = model.getPaint();
            if (paint != null) {
                // Relative paints receive the swatch's inner rectangle through beforePaint before
                // they fill it; other paints are used as they are.
                if (paint instanceof RelativePaint) {
                    ((RelativePaint) paint).beforePaint(rect);
                }

                g.setPaint(paint);
                g.fill(rect);
            }
        }
    }
}
