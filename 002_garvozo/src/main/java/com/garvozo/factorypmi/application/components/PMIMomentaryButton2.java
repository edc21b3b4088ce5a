/*
 * Implements a Swing momentary push button whose press writes onValue to the controlValue property
 * and whose release writes offValue, but only once a minimum on time has passed. Releases that
 * come too early are held by a one-shot Swing timer, and an optional maximum on time forces the
 * button off even while it is still held. A mouse adapter and programmatic clicks both feed the
 * same press and release logic in the inner handler, which also turns the button off if its
 * enclosing window closes. Separately, a painted ring around the button shows active whenever the
 * externally written indicatorValue equals onValue.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.event.VisionWindowEvent;
import com.garvozo.factorypmi.application.components.event.VisionWindowListener;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.AbstractVisionButton;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.ButtonModel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

@PropertyAmendments(removals = {@PropRemoved("background3D")},
                    renames = {@PropRenamed(oldName = "enabled", newName = "componentEnabled")})
public class PMIMomentaryButton2 extends AbstractVisionButton
    implements LocaleListener, DesignerInitializable {

    // Output value; it is onValue while the button is on and offValue after it goes off.
    private int controlValue = 0;

    // Feedback input; it is compared against onValue to derive active, which drives the ring
    // color.
    private int indicatorValue = 0;
    private int onValue = 1;
    private int offValue = 0;
    // Minimum time in milliseconds the output stays on; 0 lets a release turn it off at once.
    private int onTime = 1000;
    // Upper limit in milliseconds on how long the output stays on; 0 means no limit.
    private int maxOnTime = 0;
    private int indicatorWidth = 3;

    private Color onColor = Color.RED;
    // Fully transparent by default, so an inactive ring shows nothing.
    private Color offColor = new Color(0, 0, 0, 0);
    private boolean active = false;

    private final Handler handler = new Handler();

    LoggerEx log = VisionModule.getLogger("Components.MomentaryButton");

    // Installing the inner border here wraps it in the indicator ring, which getInnerBorder relies
    // on when it casts the current border to a CompoundBorder.
    public PMIMomentaryButton2() {
        super("Momentary Button");

        setPreferredSize(new Dimension(117, 33));
        addMouseListener(handler);

        setInnerBorder(new LineBorder(Color.DARK_GRAY));
    }


    // Replaces the constructor defaults with a thinner ring, a look-and-feel color for the active
    // state and a wider preferred size.
    public void initialize() {
        indicatorWidth = 1;

        onColor = IgnitionLookAndFeel.Colors.IconNegative;

        setPreferredSize(new Dimension(142, 33));
        setBackground(DEFAULT_BACKGROUND_COLOR);
        setForeground(DEFAULT_FOREGROUND_COLOR);
    }

    // Holds the press state that the mouse events and doClick share: the press time, both hold
    // timers and the window listener.
    private class Handler extends MouseAdapter {
        private final VisionWindowListener visionWindowListener = new VisionWindowListener() {
            public void visionWindowOpened(VisionWindowEvent e) {
                // don't care
            }

            public void visionWindowClosed(VisionWindowEvent e) {
                setOff();
            }
        };

        private FPMIWindow window;
        private boolean isListenerSet;

        /**
         * Looks up the enclosing window only until one is found and caches it; isListenerSet keeps
         * repeated presses from registering the listener twice.
         */
        private synchronized void setupWindowListener() {
            if (window == null) {
                window = (FPMIWindow) IgnitionSwingUtilities.getAncestorOfClass(FPMIWindow.class, PMIMomentaryButton2.this);
            }
            if (window != null && !isListenerSet) {
                window.addVisionWindowListener(visionWindowListener);
                isListenerSet = true;
            }
        }

        /**
         * The cached window is kept, so the next press can re-register without another lookup.
         */
        private synchronized void removeWindowListener() {
            if (window != null) {
                window.removeVisionWindowListener(visionWindowListener);
                isListenerSet = false;
            }
        }

        /**
         * Set by setOn and read by doRelease to measure how long the button has been held.
         */
        long pressedTime = 0;

        MomentaryTimer minHoldTimer = new MomentaryTimer() {
            protected void onTimerExpired() {
                setOff();
            }
        };

        private MomentaryTimer maxHoldTimer = new MomentaryTimer() {
            protected void onTimerExpired() {
                setOff();
            }
        };

        @Override
        public void mousePressed(MouseEvent e) {
            doPress();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            doRelease();
        }

        /**
         * Stopping the minimum-hold timer first stops a pending release from a previous press from
         * turning this new press off.
         */
        void setOn() {
            setupWindowListener();
            minHoldTimer.stop();

            if (maxOnTime > 0) {
                maxHoldTimer.start(maxOnTime);
            }

            log.debugf("Setting control value to: %s", onValue);

            pressedTime = System.currentTimeMillis();
            setControlValue(onValue);
        }

        void setOff() {
            log.debugf("Setting control value to: %s", offValue);
            // Forcing the field to onValue first means that, on the event thread, the fired change
            // always goes from onValue to offValue.
            controlValue = onValue;
            setControlValue(offValue);
            minHoldTimer.stop();
            maxHoldTimer.stop();
            removeWindowListener();
        }

        void doPress() {
            if (!isEnabled()) {
                return;
            }

            setOn();
        }

        /**
         * Example with onTime 1000: a release 300 ms after the press gives timeLeft 700, so
         * minHoldTimer calls setOff 700 ms later; a release after 1200 ms gives -200, so setOff
         * runs at once.
         */
        void doRelease() {
            if (!isEnabled()) {
                return;
            }

            long now = System.currentTimeMillis();
            int timeLeft = (int) (onTime - (now - pressedTime));

            if (onTime == 0 || timeLeft <= 0) {
                setOff();
            } else {
                minHoldTimer.start(timeLeft);
            }
        }

        /**
         * Wraps a non-repeating Swing timer; its callback runs on the event thread and calls the
         * subclass's onTimerExpired.
         */
        private abstract class MomentaryTimer {
            private javax.swing.Timer timer;
            private final ActionListener callback = e -> onTimerExpired();

            protected abstract void onTimerExpired();

            public void stop() {
                if (timer != null && timer.isRunning()) {
                    timer.stop();
                    timer = null;
                }
            }

            /**
             * Stopping first means that restarting replaces any pending expiry instead of adding a
             * second one.
             */
            public void start(int time) {
                stop();
                timer = new javax.swing.Timer(time, callback);
                timer.setRepeats(false);
                timer.start();
            }
        }
    }

    // Drives the button model so it looks pressed, runs the same press logic as the mouse, and
    // paints at once so the pressed state is visible before the release is scheduled with
    // pressTime as its delay.
    @Override
    public void doClick(int pressTime) {
        model.setArmed(true);
        model.setPressed(true);

        handler.doPress();
        paintImmediately(new Rectangle(0, 0, getWidth(), getHeight()));

        EDTUtil.invokeLater(new PhysicalButtonReleaseEmulation(handler, model), pressTime);
    }

    // Undoes the model state set by doClick and then runs the normal release, so the minimum and
    // maximum on times apply just as for a mouse release.
    protected class PhysicalButtonReleaseEmulation implements Runnable {
        final Handler handler;
        final ButtonModel model;

        public PhysicalButtonReleaseEmulation(Handler handler, ButtonModel model) {
            this.model = model;
            this.handler = handler;
        }

        @Override
        public void run() {
            model.setArmed(false);
            model.setPressed(false);
            handler.doRelease();
        }
    }


    @Override
    public String toString() {
        return "MomentaryButton: " + getText();
    }

    public int getOnTime() {
        return onTime;
    }

    // Negative values are clamped to 0; the old value is read after clamping the argument but
    // before the field is overwritten, so the event carries both values correctly.
    public void setOnTime(int onTime) {
        onTime = Math.max(onTime, 0);
        int old = this.onTime;
        this.onTime = onTime;
        firePropertyChange("onTime", old, onTime);
    }

    public int getMaxOnTime() {
        return maxOnTime;
    }

    public void setMaxOnTime(int maxOnTime) {
        maxOnTime = Math.max(maxOnTime, 0);
        int old = this.maxOnTime;
        this.maxOnTime = maxOnTime;
        firePropertyChange("maxOnTime", old, maxOnTime);
    }

    public int getOnValue() {
        return onValue;
    }

    // Changing onValue can flip active without indicatorValue changing, so active is re-derived
    // here; offValue plays no part in it.
    public void setOnValue(int onValue) {
        this.onValue = onValue;
        evaluateActive();
    }

    public int getOffValue() {
        return offValue;
    }

    public void setOffValue(int offValue) {
        this.offValue = offValue;
    }

    public int getControlValue() {
        return controlValue;
    }

    // Calls from other threads are re-posted to the event queue, so the field update and the
    // property change always happen on the event thread, and getControlValue returns the old value
    // until the posted call runs.
    public void setControlValue(int value) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(() -> setControlValue(value));
        } else {
            int oldValue = controlValue;
            controlValue = value;
            log.tracef("MomentaryButton.setControlValue(%s)", controlValue);
            firePropertyChange("controlValue", oldValue, value);
        }
    }

    public int getIndicatorValue() {
        return indicatorValue;
    }

    public void setIndicatorValue(int indicatorValue) {
        int old = this.indicatorValue;
        this.indicatorValue = indicatorValue;
        firePropertyChange("indicatorValue", old, indicatorValue);
        evaluateActive();
    }

    // Fires only when the derived value flips, so !newValue is the correct old value.
    private void evaluateActive() {
        boolean newValue = indicatorValue == onValue;
        if (active != newValue) {
            active = newValue;
            firePropertyChange("active", !newValue, newValue);
            repaint();
        }
    }

    public boolean isActive() {
        return active;
    }


    public void setActive(boolean active) {
        // ignored; active is derived from indicatorValue and onValue
    }

    public int getIndicatorWidth() {
        return indicatorWidth;
    }

    // Negative widths are clamped to 0, which hides the ring and gives it zero insets.
    public void setIndicatorWidth(int padding) {
        indicatorWidth = Math.max(0, padding);
        repaint();
    }

    // Only a TranslatableTitledBorder used as the inner border is told about the new locale; any
    // other border is left as it is.
    public void localeChanged(Locale newLocale) {
        Border border = getBorder();
        if (border instanceof CompoundBorder) {
            CompoundBorder compoundBorder = (CompoundBorder) border;
            Border innerBorder = compoundBorder.getInsideBorder();
            if (innerBorder instanceof TranslatableTitledBorder) {
                TranslatableTitledBorder translatableTitledBorder = (TranslatableTitledBorder) innerBorder;
                translatableTitledBorder.localeChanged(newLocale);
            }
        }
    }

    // Draws the ring as four strips, each indicatorWidth thick, along the top, right, bottom and
    // left edges; with equal insets on every side the content sits inside the ring.
    private class MomentaryButtonBorder implements Border {
        public Insets getBorderInsets(Component c) {
            return new Insets(indicatorWidth, indicatorWidth, indicatorWidth, indicatorWidth);
        }

        public boolean isBorderOpaque() {
            return false;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.setColor(isActive() ? onColor : offColor);

            g.fillRect(x, y, width, indicatorWidth);
            // Example with width 100 and indicatorWidth 3: the right strip starts at x + 97 and is
            // 3 wide, and it overlaps the top and bottom strips at the corners.
            g.fillRect(x + width - indicatorWidth, y, indicatorWidth, height);
            g.fillRect(x, y + height - indicatorWidth, width, indicatorWidth);
            g.fillRect(x, y, indicatorWidth, height);
        }
    }

    // Requires the border to still be the CompoundBorder built by setInnerBorder; any other border
    // fails this cast.
    public Border getInnerBorder() {
        CompoundBorder compoundBorder = (CompoundBorder) getBorder();
        return compoundBorder.getInsideBorder();
    }

    // The ring is always the outer part, so the inner border's title and insets sit inside the
    // indicator.
    public void setInnerBorder(Border innerBorder) {
        setBorder(new CompoundBorder(new MomentaryButtonBorder(), innerBorder));
    }

    public Color getOnColor() {
        return onColor;
    }

    public void setOnColor(Color onColor) {
        this.onColor = onColor;
        repaint();
    }

    public Color getOffColor() {
        return offColor;
    }

    public void setOffColor(Color offColor) {
        this.offColor = offColor;
        repaint();
    }

    @Override
    public void setBackground(Color backgroundColor) {
        // After the superclass sets the color, the look-and-feel helper is given this component
        // and the default background color.
        super.setBackground(backgroundColor);
        IgnitionLookAndFeel.setAdjustedAlpha(this, DEFAULT_BACKGROUND_COLOR);
    }

}
