/*
 * Paints a list of layers in order over one rectangle, each layer over the last. When layers are
 * animated, a Swing timer steps a shared phase and repaints every registered component. Each tick
 * advances timerValue modulo timerSteps, and paint hands timerValue / timerSteps to every layer,
 * so the phase runs 0, 1/steps, and so on, staying below 1.
 */
package com.garvozo.factorypmi.application.components.overlay;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

public class LayeredOverlay extends AbstractAnimatedOverlay implements ActionListener {

    protected List<OverlayLayer> layers = null;

    /**
     * Only ever switches on: adding or setting non-animated layers never clears it.
     */
    boolean animated = false;
    Timer timer = null;

    /**
     * With the defaults of 2 steps and 1000 ms, the phase alternates between 0 and 0.5 once a
     * second.
     */
    int timerSteps = 2;
    int timerValue = 0;
    int delay = 1000;

    public static LayeredOverlay create(OverlayLayer... layers) {
        LayeredOverlay ol = new LayeredOverlay();
        ol.setLayers(Arrays.asList(layers));
        return ol;
    }

    public void addOverlay(OverlayLayer layer) {
        if (layers == null) {
            layers = new ArrayList<OverlayLayer>();
        }

        layers.add(layer);

        animated |= layer.isAnimated();
    }

    public List<OverlayLayer> getLayers() {
        return layers;
    }

    public void setLayers(List<OverlayLayer> layers) {
        this.layers = layers;

        for (OverlayLayer layer : layers) {
            animated |= layer.isAnimated();
        }
    }

    public boolean isAnimated() {
        return animated;
    }

    public void paintOverlay(JComponent comp, Graphics2D g, Rectangle rect) {
        // For example, timerValue 1 with 2 steps gives 0.5.
        float animValue = (float) timerValue / timerSteps;

        for (Iterator<OverlayLayer> iter = layers.iterator(); iter.hasNext();) {
            OverlayLayer layer = iter.next();
            layer.paintOverlay(comp, g, rect, animValue);
        }
    }

    protected void startAnimation() {
        if (timer == null) {
            // The delay is read only when the timer is created, so setDelay affects only calls
            // made before the first start.
            timer = new Timer(delay, this);
        }

        timer.start();
    }

    protected void stopAnimation() {
        timer.stop();
    }

    public void actionPerformed(ActionEvent e) {
        // A Swing Timer fires on the event dispatch thread, so the repaint requests below run
        // there.
        timerValue = (timerValue + 1) % timerSteps;

        repaintAllComponents();
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setTimerSteps(int timerSteps) {
        // Read on every tick and every paint, so a change applies from the next tick.
        this.timerSteps = timerSteps;
    }



}
