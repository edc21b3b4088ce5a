/*
 * A notification bar that the client panel's north pane adds and removes, and which slides into
 * view when shown. A 200 ms Animator drives the slide fraction from 0 to 1, or back, through
 * setSlide, and paintComponent uses that fraction to shift the painted background up out of view.
 * The state field moves HIDDEN to SLIDE_IN to SHOWING when shown, and SLIDE_OUT back to HIDDEN
 * when slid away. setMessage and setAction change the text and start the slide only from HIDDEN.
 * hideBar removes the bar at once, while slideOut animates first. When an action is set, pressing
 * the label fires it.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.factorypmi.application.components.util.CloseButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.PropertySetter;

@SuppressWarnings("serial")
public class InfoBar extends JPanel implements ActionListener {

    protected enum State {
        HIDDEN, SLIDE_IN, SLIDE_OUT, SHOWING
    }

    /**
     * Visible fraction of the bar, from 0 (hidden) to 1 (fully shown). The animator writes it
     * through setSlide.
     */
    protected float slide = 0f;
    protected State state = State.HIDDEN;

    protected JLabel message;
    protected Action action;

    protected JComponent exit;

    protected Animator animator;

    protected ClientPanel clientPanel;
    protected ClientContextImpl context;

    protected Color bgColor;
    protected Color leftGradient;
    protected Color rightGradient;

    @SuppressWarnings("unused")
    protected long bgColorEdit;

    protected InfoBar(ClientPanel clientPanel, ClientContextImpl clientContext) {
        super(new BorderLayout());
        setOpaque(true);
        setBorder(new MatteBorder(0, 0, 1, 0, Color.GRAY));

        this.clientPanel = clientPanel;
        this.context = clientContext;

        // PropertySetter finds setSlide by the property name "slide", so renaming that method
        // stops the animation.
        animator = PropertySetter.createAnimator(200, this, "slide", 0f, 1f);
        message = newMessageLabel();

        // The close button hides the bar at once, with no slide-out animation.
        exit = new CloseButton() {
            @Override
            protected void doClose() {
                InfoBar.this.hideBar();
            }
        };

        JPanel buttonContainer = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        buttonContainer.setOpaque(false);
        buttonContainer.add(exit);

        add(message, BorderLayout.CENTER);
        add(buttonContainer, BorderLayout.EAST);

        // Fires the current action with this bar as the source and the action's command string.
        // When a plain message is shown, action is null and a press does nothing.
        message.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (action != null) {
                    action.actionPerformed(new ActionEvent(InfoBar.this, ActionEvent.ACTION_PERFORMED,
                            (String) action.getValue(Action.ACTION_COMMAND_KEY)));
                }
            }
        });
    }

    public JLabel getLabel() {
        return message;
    }

    protected JLabel newMessageLabel() {
        JLabel messageLabel = new JLabel(" ", SwingConstants.CENTER);
        messageLabel.setIconTextGap(6);
        messageLabel.setBorder(new EmptyBorder(2, 6, 2, 0));
        messageLabel.setFont(new Font("Dialog", Font.BOLD, 11));
        messageLabel.setForeground(Color.WHITE);
        return messageLabel;
    }

    /**
     * Reads the background color from the client UI properties once and caches it. If that read
     * returns null, it is tried again on each paint.
     */
    protected Color getBGColor() {
        if (bgColor != null) {
            return bgColor;
        }
        bgColor = context.getUiProps().getBackgroundColor();
        return bgColor;
    }

    protected void setBgGradient(Color left, Color right) {
        leftGradient = left;
        rightGradient = right;
    }

    /**
     * The action must be non-null because its NAME value becomes the label text. The hand cursor
     * marks the label as clickable, and closable decides whether the close button shows.
     */
    public void setAction(Action action, boolean closable) {
        this.action = action;
        message.setText((String) action.getValue(Action.NAME));
        message.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        exit.setVisible(closable);

        showInfoBar();
    }

    /**
     * A plain message clears any previous action, so presses do nothing, and it can always be
     * closed.
     */
    public void setMessage(String message) {
        this.message.setText(message);
        this.message.setCursor(Cursor.getDefaultCursor());
        exit.setVisible(true);
        this.action = null;

        showInfoBar();
    }

    /**
     * Adds the bar and starts the forward slide only from HIDDEN. If the bar is already sliding or
     * showing, the caller's new text just replaces the old text in place.
     */
    private void showInfoBar() {
        if (state == State.HIDDEN) {
            clientPanel.getNorthPane().addInfoBar(this);
            state = State.SLIDE_IN;
            animator.setStartDirection(Animator.Direction.FORWARD);
            animator.setStartFraction(0);
            animator.start();
        }
    }

    // Paint background
    @Override
    public void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics;
        final AffineTransform tx = g.getTransform();

        // Paint background if we're slide < 1
        if (slide < 1f) {
            g.setColor(getBGColor());
            g.fillRect(getX(), getY(), getWidth(), getHeight());
            g.translate(0, Math.round((1.0f - slide) * -getHeight()));
        }

        // Perhaps paint a gradient over the top
        if (rightGradient != null && leftGradient != null) {
            // Left color at the left edge blends to the right color at full width. It is drawn
            // only when both gradient colors are set.
            g.setPaint(new GradientPaint(getX(), getY(), leftGradient, getWidth(), getY(), rightGradient));
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        // Restores the transform so the border and child components are not painted with the
        // shift.
        g.setTransform(tx);
    }

    /**
     * A running animation is stopped first, so a later setSlide callback cannot change the state
     * after the bar is gone.
     */
    public void hideBar() {
        if (state == State.HIDDEN) {
            return;
        } else if (state == State.SLIDE_IN || state == State.SLIDE_OUT) {
            animator.stop();
        }
        slide = 0f;
        state = State.HIDDEN;
        clientPanel.getNorthPane().removeInfoBar(this);
    }

    /**
     * Reverses the animation from fraction 1 to 0. When slide reaches 0, setSlide calls hideBar. A
     * slide-in in progress is stopped, and slide jumps to 1 before reversing.
     */
    public void slideOut() {
        if (state == State.HIDDEN) {
            return;
        } else if (state == State.SLIDE_IN) {
            animator.stop();
        }
        state = State.SLIDE_OUT;
        slide = 1f;
        animator.setStartDirection(Animator.Direction.BACKWARD);
        animator.setStartFraction(1);
        animator.start();
    }

    /**
     * State changes only at the exact end values: 1 during SLIDE_IN marks SHOWING, and 0 during
     * SLIDE_OUT removes the bar.
     */
    public void setSlide(float slide) {
        this.slide = slide;
        repaint();

        if (slide == 1f && state == State.SLIDE_IN) {
            state = State.SHOWING;
        }

        if (slide == 0f && state == State.SLIDE_OUT) {
            hideBar();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        hideBar();
    }
}
