/*
 * Hands all painting to the PaintListeners kept in an EventListenerList, sharing one PaintEvent
 * that carries the graphics and the inner area's size; in design time it draws a grey placeholder
 * instead. The property, colour and font setters each call repaint so listeners redraw with the
 * new values. When bindings are installed and nothing targets the canvas yet, installBindings
 * loads a bundled script and registers it as an action on the paint event, so a bare canvas still
 * paints something.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.factorypmi.application.components.event.PaintEvent;
import com.garvozo.factorypmi.application.components.event.PaintListener;
import com.garvozo.vision.api.client.components.model.AbstractVisionComponent;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.model.SelfBinder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.beans.Beans;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * A rectangular component whose painting is delegated to its registered
 * paint listeners.
 */
@PropertyAmendments(
    removals = {@PropRemoved("enabled")},
    renames = {})
public class PMIPaintableCanvas extends AbstractVisionComponent implements SelfBinder {
    protected EventListenerList listenerList = new EventListenerList();
    // Reused on every paint to hold the region inside the border, so no new Rectangle is made per
    // repaint.
    private Rectangle area = new Rectangle();
    private ImageIcon designerImage = new ImageIcon(getClass().getResource("images/scroll_run.png"));

    public PMIPaintableCanvas() {
        super();
        setPreferredSize(new Dimension(100, 100));
    }

    public void addPaintListener(PaintListener listener) {
        listenerList.add(PaintListener.class, listener);
    }

    public void removePaintListener(PaintListener listener) {
        listenerList.remove(PaintListener.class, listener);
    }

    // Returning false makes Swing paint the parent underneath, so any pixels the listeners leave
    // untouched show through.
    public boolean isOpaque() {
        return false;
    }

    @Override
    public void setPropertyValue(String name, Object value) throws ClassCastException {
        super.setPropertyValue(name, value);
        repaint();
    }

    public void setBackground(Color bg) {
        super.setBackground(bg);
        repaint();
    }

    public void setFont(Font font) {
        super.setFont(font);
        repaint();
    }

    public void setForeground(Color fg) {
        super.setForeground(fg);
        repaint();
    }

    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        if (Beans.isDesignTime()) {
            SwingUtilities.calculateInnerArea(this, area);
            g.translate(area.x, area.y);

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.GRAY);
            g.drawLine(0, 0, area.width - 1, area.height - 1);
            g.drawLine(area.width - 1, 0, 0, area.height - 1);
            g.drawOval(0, 0, area.width - 1, area.height - 1);

            // Offsets the image 12 pixels up and left of the centre, e.g. a 100x100 inner area
            // puts its top-left corner at (38, 38).
            g.drawImage(designerImage.getImage(), Math.round(area.width / 2f - 12), Math.round(area.height / 2f - 12), this);
            g.translate(-area.x, -area.y);
        } else {
            // The array holds pairs: the listener class at each even index and the listener itself
            // right after it.
            Object[] listeners = listenerList.getListenerList();

            // Saved so transform, paint and stroke changes made by listeners do not leak into the
            // rest of the component's painting.
            AffineTransform origTx = g.getTransform();
            Paint origPaint = g.getPaint();
            Stroke origStroke = g.getStroke();

            PaintEvent event = null;

            // Walks the pairs from the end, so the most recently added listener is called first;
            // with three listeners (length 6) i takes 4, 2, 0.
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == PaintListener.class) {
                    // Built lazily, so the translate and antialiasing happen only if at least one
                    // PaintListener exists, and every listener then gets the same event and
                    // graphics.
                    if (event == null) {
                        SwingUtilities.calculateInnerArea(this, area);
                        if (area.x > 0 || area.y > 0)
                            g.translate(area.x, area.y);
                        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                        event = new PaintEvent(this, g, area.width, area.height);
                    }

                    ((PaintListener) listeners[i + 1]).repaint(event);
                }
            }

            // Only needed when a listener ran, because otherwise the graphics were never changed.
            if (event != null) {
                g.setTransform(origTx);
                g.setPaint(origPaint);
                g.setStroke(origStroke);
            }
        }
    }

    public void installBindings(InteractionController controller) {
        Adapter[] adapters = controller.getAllAdaptersForTarget(this);
        // Adds the default script only when no adapter targets the canvas, so user-defined
        // bindings are never replaced.
        if (adapters.length == 0) {
            InputStream inputStream = getClass().getResourceAsStream("canvas_demo_script.txt");
            if (inputStream != null) {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringWriter writer = new StringWriter();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                        writer.write("\n");
                    }
                    reader.close();

                    ActionAdapter adapter = new ActionAdapter();
                    adapter.setTarget(PMIPaintableCanvas.this);
                    adapter.setJythonCode(writer.toString());
                    adapter.setBuilderMode(0);
                    adapter.setBuilderInfo(null);
                    // Ties the script to the paint event set and its repaint method, so it runs
                    // for each PaintEvent sent out from paintComponent.
                    adapter.setEventSet(new EventSetDescriptor(PMIPaintableCanvas.class, "paint", PaintListener.class, "repaint"));
                    adapter.setMethodDescriptor(new MethodDescriptor(PaintListener.class.getMethod("repaint", PaintEvent.class)));
                    controller.addAdapter(this, adapter);

                } catch (Exception ex) {
                    // Any read or reflection failure is printed and the canvas is simply left
                    // without a default adapter.
                    ex.printStackTrace();
                }
            }
        }
    }
}
