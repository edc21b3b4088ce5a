/*
 * Shows a bean customizer component in a modal dialog owned by the designer frame and returns
 * control when the dialog is closed. A VisionCustomizer gets OK and Cancel, and OK closes only if
 * its commit succeeds. A plain java.beans.Customizer gets only OK. Any property change from the
 * customizer makes the property table reload its bean. Bounds are kept per customizer class in a
 * static map and reused the next time that class is shown; otherwise the dialog is packed, capped
 * to the screen height and centred on the designer frame.
 */
package com.garvozo.factorypmi.designer.property;

import com.garvozo.factorypmi.designer.property.propertytable.PropertyTablePanel;
import com.garvozo.ignition.common.gui.border.PartialEtchedBorder;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Customizer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class CustomizerDialog extends JDialog implements ActionListener {

    private static final String OK_ACTION_COMMAND = "__ok";
    private static final String CANCEL_ACTION_COMMAND = "__cancel";
    // Last dialog bounds, remembered per customizer class
    private static Map<Class, Rectangle> savedLocations = new HashMap<Class, Rectangle>();

    /**
     * Null when the component is a plain Customizer; actionPerformed, setVisible and doCancel all
     * check for null before using it.
     */
    VisionCustomizer cust;
    Class custClass;

    public CustomizerDialog(DesignerContext context, Component comp, List beans, final PropertyTablePanel tableModel) {
        super(context.getFrame(), "Customizer Dialog", true);
        // The key for the remembered bounds is the component's runtime class, so every instance of
        // one customizer class shares the same bounds.
        custClass = comp.getClass();

        JPanel okPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        boolean scroll = true;
        if (comp instanceof VisionCustomizer) {
            cust = (VisionCustomizer) comp;
            cust.setOwner(this);
            cust.setContext(context);
            cust.setObjects(beans);
            // The VisionCustomizer decides whether the dialog wraps it in a scroll pane; plain
            // customizers are always wrapped.
            scroll = cust.externalScroll();

            okPanel.add(CommonUI.createButton(CommonUI.BUTTONTEXT_OK, this, CommonUI.MNEMONIC_OK, OK_ACTION_COMMAND));
            okPanel.add(CommonUI.createButton(CommonUI.BUTTONTEXT_CANCEL, this, CommonUI.MNEMONIC_CANCEL, CANCEL_ACTION_COMMAND));

        } else {
            // The component must implement Customizer, or this cast throws ClassCastException.
            // Only the first bean is passed, so the list must not be empty.
            Customizer customizer = (Customizer) comp;
            customizer.setObject(beans.get(0));
            // Plain customizers get only an OK button, which simply closes the dialog.
            okPanel.add(CommonUI.createButton(CommonUI.BUTTONTEXT_OK, this, CommonUI.MNEMONIC_OK, OK_ACTION_COMMAND));
        }

        ((Customizer) comp).addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Every property change reloads the table, whatever the property name.
                tableModel.reloadBean();
            }
        });

        okPanel.setBorder(new PartialEtchedBorder(true, false, false, false));


        if (scroll) {
            JScrollPane scroller = new JScrollPane(comp);
            // The scroll pane, its viewport and its border are all made invisible, so the
            // customizer looks the same as in the unscrolled branch.
            scroller.setOpaque(false);
            scroller.getViewport().setOpaque(false);
            scroller.setBorder(null);
            getContentPane().add(scroller, BorderLayout.CENTER);
        } else {
            getContentPane().add(comp, BorderLayout.CENTER);
        }

        getContentPane().add(okPanel, BorderLayout.SOUTH);
        ((JComponent) getContentPane()).setBorder(new EmptyBorder(5, 0, 0, 0));


        Rectangle r = savedLocations.get(custClass);
        if (r != null) {
            setLocation(r.getLocation());
            setSize(r.getSize());
        }
        else {

            pack();
            Rectangle bounds = getBounds();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Leaves 50px of screen height free. Example: on a 1080px screen the limit is 1030, so
            // a packed height of 1200 becomes max(1030, frame height); with a 900px frame that
            // gives 1030.
            screenSize.height -= 50;
            if (bounds.height > screenSize.height) {
                bounds.height = Math.max(screenSize.height, IgnitionDesigner.getFrame().getHeight());
                setBounds(bounds);
            }

            CommonUI.centerComponent(this, IgnitionDesigner.getFrame());
        }

        // The title-bar close button is routed to windowClosing, so closing the window runs
        // doCancel and the customizer's cancel.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                doCancel();
            }
        });
}

    public void setTitle(String title) {
        super.setTitle(title);
    }

    public void setHeaderIcon(Icon i) {
    }

    public void actionPerformed(ActionEvent evt) {
        if (evt.getActionCommand().equals(OK_ACTION_COMMAND)) {
            // OK with a plain customizer closes at once. With a VisionCustomizer the dialog stays
            // open unless tryCommit returns true.
            if (cust == null || cust.tryCommit())
                doClose();
        } else if (evt.getActionCommand().equals(CANCEL_ACTION_COMMAND)) {
            doCancel();
        }
    }


    public void setVisible(boolean b) {
        // notifyDisplayed is queued on the event thread. Because the dialog is modal,
        // super.setVisible(true) blocks until the dialog is hidden, and the dialog's own event
        // loop runs the queued call while the dialog is showing.
        if (b && cust != null && cust instanceof VisionCustomizer.DisplayListener)
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    ((VisionCustomizer.DisplayListener) cust).notifyDisplayed();
                }
            });
        super.setVisible(b);

    }

    /**
     * A plain customizer has nothing to cancel, so cancelling it just closes the dialog.
     */
    protected void doCancel() {
        if (cust != null) {
            cust.cancel();
        }
        doClose();
    }

    protected void doClose() {
        // The bounds are recorded before the dialog is hidden, because getLocationOnScreen throws
        // IllegalComponentStateException once the dialog is no longer showing. The map is static,
        // so the bounds persist for later dialogs in the same JVM.
        Rectangle r = new Rectangle(getLocationOnScreen(), getSize());
        savedLocations.put(custClass, r);
        setVisible(false);
        dispose();
    }
}
