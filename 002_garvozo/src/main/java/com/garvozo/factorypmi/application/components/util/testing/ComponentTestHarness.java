/*
 * Test window that places one component in a null-layout panel and lets four spinners set its x,
 * y, width and height. Each spinner change sets the component's bounds again and repaints the
 * holder. Extra tester controls passed to test are added to the control bar. PropertyCheckBox and
 * PropertySpinner are such testers: each binds a bean property of a component through reflection
 * on its is/get and set methods. initPlaf can be called before building to set up the JIDE look
 * and feel extensions.
 */
package com.garvozo.factorypmi.application.components.util.testing;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.TypeUtilities;
import com.jidesoft.plaf.LookAndFeelFactory;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class ComponentTestHarness extends JFrame implements ChangeListener {

    /**
     * x and y start at 10, range 0 to 3000, step 10.
     */
    JSpinner x = new JSpinner(new SpinnerNumberModel(10, 0, 3000, 10));
    JSpinner y = new JSpinner(new SpinnerNumberModel(10, 0, 3000, 10));
    JSpinner w;
    JSpinner h;
    JComponent comp;
    JPanel compHolder;

    public static void initPlaf() {
        JDialog.setDefaultLookAndFeelDecorated(false);
        LookAndFeelFactory.installJideExtension(1);
    }

    /**
     * Entry point for a test: the JVM exits when the window closes.
     */
    public static void test(JComponent comp, JComponent... testers) {
        ComponentTestHarness harness = new ComponentTestHarness(comp, testers);
        harness.setDefaultCloseOperation(EXIT_ON_CLOSE);
        harness.setSize(800, 800);
        harness.setVisible(true);
    }

    public ComponentTestHarness(JComponent comp, JComponent[] testers) {
        // Width and height start at the preferred size, which must lie within 0 to 3000, or the
        // SpinnerNumberModel constructor throws IllegalArgumentException.
        w = new JSpinner(new SpinnerNumberModel(comp.getPreferredSize().width, 0, 3000, 10));
        h = new JSpinner(new SpinnerNumberModel(comp.getPreferredSize().height, 0, 3000, 10));
        x.setToolTipText("X");
        y.setToolTipText("Y");
        w.setToolTipText("W");
        h.setToolTipText("H");
        x.addChangeListener(this);
        y.addChangeListener(this);
        w.addChangeListener(this);
        h.addChangeListener(this);

        JPanel main = new JPanel(new BorderLayout());

        JPanel controls = new JPanel(new MigLayout());
        controls.add(new HeaderLabel("X"));
        controls.add(x);
        controls.add(new HeaderLabel("Y"), "gapleft 4mm");
        controls.add(y, "wrap");
        controls.add(new HeaderLabel("W"));
        controls.add(w);
        controls.add(new HeaderLabel("H"), "gapleft 4mm");
        controls.add(h);

        // Callers may pass an explicit null array instead of no testers.
        if (testers != null) {
            for (JComponent jc : testers) {
                controls.add(jc);
            }
        }

        controls.setBorder(BorderFactory.createRaisedBevelBorder());

        // A null layout keeps the setBounds values; a layout manager would replace them.
        compHolder = new JPanel(null);
        compHolder.add(comp);
        this.comp = comp;
        // Needed here because stateChanged runs only after a spinner changes.
        comp.setBounds(spinnerInt(x), spinnerInt(y), spinnerInt(w), spinnerInt(h));

        main.add(controls, BorderLayout.NORTH);
        main.add(compHolder, BorderLayout.CENTER);
        setContentPane(main);
        setTitle(comp.getClass().getSimpleName());
    }


    private static int spinnerInt(JSpinner spinner) {
        // Spinner values are Numbers; intValue drops any fraction.
        return ((Number) spinner.getValue()).intValue();
    }


    /**
     * Shared by all four spinners, so any one change applies all four current values.
     */
    public void stateChanged(ChangeEvent e) {
        comp.setBounds(spinnerInt(x), spinnerInt(y), spinnerInt(w), spinnerInt(h));
        comp.revalidate();
        compHolder.repaint();
    }


    /**
     * Checkbox labelled with the property name; for "opaque" it looks up isOpaque() and
     * setOpaque(boolean), starts ticked if the getter returns true, and calls the setter on each
     * toggle.
     */
    public static class PropertyCheckBox extends JCheckBox {

        JComponent comp;

        Method getter;
        Method setter;

        public PropertyCheckBox(JComponent component, String property) {
            super(property);
            this.comp = component;

            // The property must be non-empty, or substring(0, 1) throws
            // StringIndexOutOfBoundsException.
            String getterName = "is" + property.substring(0, 1).toUpperCase() + property.substring(1);
            String setterName = "set" + property.substring(0, 1).toUpperCase() + property.substring(1);

            try {
                getter = comp.getClass().getMethod(getterName);
                setter = comp.getClass().getMethod(setterName, boolean.class);
                boolean init = ((Boolean) getter.invoke(comp)).booleanValue();
                setSelected(init);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    try {
                        setter.invoke(comp, (e.getStateChange() == ItemEvent.SELECTED));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Spinner bound to a numeric get/set property; the getter's return type decides which setter
     * is found and which type each new value is converted to.
     */
    public static class PropertySpinner extends JSpinner {

        JComponent comp;

        Method getter;
        Method setter;

        Class type;

        public PropertySpinner(JComponent comp, String property) {
            // Uses a step of 1.
            this(comp, property, 1);
        }

        public PropertySpinner(JComponent component, String property, double step) {
            this.comp = component;

            double value = 0;

            String getterName = "get" + property.substring(0, 1).toUpperCase() + property.substring(1);
            String setterName = "set" + property.substring(0, 1).toUpperCase() + property.substring(1);

            try {
                getter = comp.getClass().getMethod(getterName);
                type = getter.getReturnType();
                // The setter must take exactly the getter's return type, e.g. an int getter needs
                // set...(int).
                setter = comp.getClass().getMethod(setterName, type);
                // If any step fails, value stays 0 and the spinner starts at 0.
                value = TypeUtilities.toDouble(getter.invoke(comp));
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Unbounded in both directions, so any value reaches the setter.
            setModel(new SpinnerNumberModel(value, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, step));

            addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // The spinner holds a Double; it is converted to the getter's type before
                    // invoke.
                    Object val = TypeUtilities.coerce(getValue(), type);
                    try {
                        setter.invoke(comp, val);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
        }
    }
}
