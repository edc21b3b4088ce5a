package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Rectangle2D;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * The purpose of SignalGenerator is to allow users to generate a number
 * of different signals to test their configurations.  SignalGenerator can
 * also be used for simulation and demostration.
 */
public class PMISignalGenerator extends JComponent
                                implements ActionListener, ComponentLifecycle {

    public static final int SIGNAL_SINE = 0;
    public static final int SIGNAL_RAMP = 1;
    public static final int SIGNAL_TRIANGLE = 2;
    public static final int SIGNAL_SQUARE = 3;
    public static final int SIGNAL_RANDOM = 4;

    int signalType = SIGNAL_SINE;
    int period = 2000;
    double upper = 100.0;
    double lower = 0.0;
    int valuesPerPeriod = 15;
    double value = 0.0;

    private javax.swing.Timer timer;
    boolean running = false;
    /** The currect position within the current period **/
    private int position = 0;

    static Random rand = new Random();
    private Dimension size = new Dimension(50, 32);

    private boolean threadingEnabled = false;

    private VisionClientContext context;

    /**
     * Constructor to build the component and initialize defaults.
     */
    public PMISignalGenerator() {
        //Turn off font scaling
        putClientProperty("FPMILayout.disableFontScale", true);
        // Tick delay is the period split across the samples, using integer division: 2000 / 15
        // gives a 133 ms tick, so a full cycle takes about 1995 ms rather than exactly 2000.
        timer = new javax.swing.Timer(period / valuesPerPeriod, this);
    }

    /**
     * While disabled the timer stays stopped whatever the running flag says; re-enabling restores
     * the timer from the stored running flag.
     */
    private void setThreadedProcessEnabled(boolean enabled) {
        threadingEnabled = enabled;
        if (!threadingEnabled)
            timer.stop();
        else
            setRunning(running);
    }

    //ComponentLifecycle impl
    @Override
    public void startupComponent(VisionClientContext context) {
        this.context = context;
        // The timer only ticks between startup and shutdown, so in the designer nothing is
        // generated even if running is true.
        setThreadedProcessEnabled(true);
        firePropertyChange("componentRunning", false, true);
    }

    @Override
    public void shutdownComponent() {
        setThreadedProcessEnabled(false);
        firePropertyChange("componentRunning", true, false);
        context = null;
    }

    @Override
    public VisionClientContext getAppContext() {
        return context;
    }

    /**
     * Adds a Listener for new signal values.
     * @param l
     */
    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    /**
     * Remove the Listener for new signal values.
     * @param l
     */
    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * Returns all the ActionListeners registered with this signal.
     */
    public ActionListener[] getActionListeners() {
        return listenerList.getListeners(ActionListener .class);
    }

    /**
     * Fire a new signal value event.
     */
    protected void fireActionEvent() {
        // The value is computed, and its "value" property change fired, before any action listener
        // runs, so listeners read the new value through getValue().
        nextValue();
        Object[] listeners = listenerList.getListenerList();
        ActionEvent e=null;
        // Listeners are walked from last to first in (class, listener) pairs, and one event object
        // is shared among all of them.
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ActionListener.class) {
                if (e == null)
                    e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "signal");
                ((ActionListener)listeners[i+1]).actionPerformed(e);
            }
        }
    }

    /**
     * Determines the next signal value based on the configuration.
     */
    private void nextValue() {
        // Position runs from 0 to valuesPerPeriod - 1, so percentage lies in [0, 1) and never
        // reaches 1.0; with 15 samples the last one is 14/15.
        double percentage = (double)position / (double)valuesPerPeriod;
        switch(signalType) {
            case SIGNAL_SINE:
                // The sine wave is centred on the midpoint of the range and swings half the span:
                // lower 0 and upper 100 give base 50, amplitude 50, and values from 0 to 100.
                double base = (upper + lower) / 2.0;
                double amplitude = Math.abs(upper - base);
                double raw = Math.sin(percentage * 2.0 * Math.PI);
                this.setValue(raw * amplitude + base);
                break;
            case SIGNAL_RAMP:
                // The ramp starts at lower and climbs toward upper but never emits upper itself,
                // because percentage stays below 1.
                this.setValue(lower + (percentage * (upper - lower)));
                break;
            case SIGNAL_TRIANGLE:
                // The triangle rises over the first half and falls over the second; it reaches
                // upper only when a sample lands exactly on percentage 0.5.
                if (percentage < 0.5)
                    this.setValue(lower + percentage * 2.0 * (upper - lower));
                else
                    this.setValue(lower + (1.0 - percentage) * 2.0 * (upper - lower));
                break;
            case SIGNAL_SQUARE:
                // The square wave holds lower for the first half of each period and upper for the
                // second.
                if (percentage < 0.5)
                    this.setValue(lower);
                else
                    this.setValue(upper);
                break;
            case SIGNAL_RANDOM:
                double spread = upper - lower;
                this.setValue(lower + rand.nextDouble() * spread);
                break;
            default:
                // An unknown type leaves the value unchanged, but the position still advances and
                // listeners are still notified.
                LogUtil.getLogger("vision.SignalGenerator").warnf("Invalid signal type (%s)", signalType);
                break;
        }
        // Wrapping the position keeps every waveform in phase from one period to the next.
        position = (position + 1) % valuesPerPeriod;
    }

    /**
     * Implement the actionPerformed method required by the interface.  This allows
     * us to respond to timer events.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        fireActionEvent();
    }

    /**
     * Returns the desired size of the signal generator.
     */
    @Override
    public Dimension getPreferredSize() {
        return size;
    }

    /** Overridden to automatically return false since this component is
     * not always opaque depending on whether or not its being used
     * in the designer or client.
     */
    @Override
    public boolean isOpaque() {
        return false;
    }

    /** Overridden to force firing of property change events.
      */
    @Override
    public void setVisible(boolean visible) {
        boolean oldValue = this.isVisible();
        super.setVisible(visible);
        firePropertyChange("visible", oldValue, visible);
    }

    /**
     * Returns wheter or not the SignalGenerator is running or not.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Set the running property.
     */
    public void setRunning(boolean run) {
        boolean old = isRunning();
        running = run;
        // Running is a stored wish, while the timer also depends on threadingEnabled; the flag is
        // kept even when the timer cannot start.
        if (run && threadingEnabled && !timer.isRunning())
            timer.start();
        else if ((!run || !threadingEnabled) && timer.isRunning())
            timer.stop();
        firePropertyChange("running", old, run);
    }

    /**
     * Return the current value of the SignalGenerator.
     */
    public double getValue() {
        return value;
    }

    /**
     * Set the value property.
     */
    public void setValue(double newValue) {
        double oldValue = value;
        value = newValue;
        firePropertyChange("value", oldValue, value);
    }


    /**
     * Paints a default representation of what the signal generator is if
     * inside the designer, or nothing if inside the client.
     */
    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        // The drawing exists only in the designer; at runtime the component paints nothing, which
        // fits isOpaque returning false.
        if (Beans.isDesignTime()) {
            Color black = new Color(0, 0, 0, 180);
            Color white = new Color(255, 255, 255, 180);
            Color back = new Color(100, 100, 100, 75);
            int w = getWidth() - 1;
            int h = getHeight() - 3;

            Graphics2D g = (Graphics2D)graphics;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            //////////////////////////////////////////////////
            //       Background                             //
            //////////////////////////////////////////////////
            g.setColor(back);
            g.fillRect(0, 0, w, h);
            g.setColor(black);
            g.drawRect(0, 0, w, h);

            g.fillRect(4, h, 6, 3);
            g.fillRect(w - 9, h, 6, 3);

            //flash
            g.fillRect(44, 5, 3, 3);
            g.fillRect(44, 10, 3, 3);
            g.fillRect(44, 15, 3, 3);
            g.fillRect(44, 20, 3, 3);

            //knobs
            g.setColor(white);
            g.fillOval(34, 7, 6, 6);
            g.fillOval(34, 16, 6, 6);
            g.setColor(black);
            g.drawOval(34, 7, 6, 6);
            g.drawOval(34, 16, 6, 6);
            g.drawLine(37, 6, 37, 9);
            g.drawLine(37, 19, 40, 16);

            //screen
            Rectangle2D screen = new Rectangle2D.Float(4.0f, 4.0f, 27.0f, 20.0f);
            g.setColor(white);
            g.fill( screen );
            g.setColor(black);
            g.draw( screen );

            //signal
            g.draw(new CubicCurve2D.Float(4.0f, 14.0f, 17.0f, 0.0f, 18.0f, 30.0f, 31.0f, 14.0f));
        }
    }

    /**
     * Return the lower limit for the range.
     */
    public double getLower() {
        return lower;
    }

    /**
     * Set the lower limit for the range.
     */
    public void setLower(double lower) {
        this.lower = lower;
    }

    /**
     * Return the timer period for the signal.
     */
    public int getPeriod() {
        return period;
    }

    /**
     * Set the timer period for the signal.  Setting this while the signal
     * is running will automatically set it where it left off.
     */
    public void setPeriod(int period) {
        // Periods under 20 ms are ignored silently and the old period is kept.
        if (period >= 20) {
            this.period = period;
            // The new delay applies without resetting position, so the waveform carries on from
            // its current sample.
            timer.setDelay(period / valuesPerPeriod);
        }
    }

    /**
     * Return the type of signal that is being passed out.
     */
    public int getSignalType() {
        return signalType;
    }

    /**
     * Set the type of signal that is passed out.  This can be used to
     * change it mid-run.
     */
    public void setSignalType(int signalType) {
        this.signalType = signalType;
    }

    /**
     * Return the upper limit for the range.
     */
    public double getUpper() {
        return upper;
    }

    /**
     * Set the upper limit for the range.
     */
    public void setUpper(double upper) {
        this.upper = upper;
    }

    /**
     * Return the number of values in each period.
     */
    public int getValuesPerPeriod() {
        return valuesPerPeriod;
    }

    /**
     * Set the number of values in each period.
     */
    public void setValuesPerPeriod(int valuesPerPeriod) {
        // Zero or negative counts are rejected, which also rules out division by zero here and in
        // nextValue.
        if (valuesPerPeriod >= 1) {
            this.valuesPerPeriod = valuesPerPeriod;
            // The position resets so it can never fall outside the new, possibly smaller, sample
            // count.
            position = 0;
            timer.setDelay(period / valuesPerPeriod);
        }
    }

    @Override
    public void setName(String newName) {
        String oldName = this.getName();

        // Inside a Vision container the rename is first offered to the parent, and a veto leaves
        // the old name in place.
        if(this.getParent() != null && this.getParent() instanceof VisionContainer) {
            VisionContainer parent = (VisionContainer) this.getParent();

            try {
                parent.vetoableChange(new PropertyChangeEvent(this,
                                                                    "name",
                                                                    oldName,
                                                                    newName));
            } catch (PropertyVetoException vetoed) {
                return;
            }

            super.setName(newName);
        } else {
            super.setName(newName);
        }
    }
}//end PMISignalGenerator.java
