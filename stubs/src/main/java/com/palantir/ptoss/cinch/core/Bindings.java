// Stand-in for cinch (com.palantir.ptoss.cinch, not served): wires the annotated component fields of an object
// (@Bound, @BoundSelection, @EnabledIf, @VisibleIf) to the models it holds, and sets each component
// from its model right away.
package com.palantir.ptoss.cinch.core;

import com.palantir.ptoss.cinch.swing.Bound;
import com.palantir.ptoss.cinch.swing.BoundSelection;
import com.palantir.ptoss.cinch.swing.EnabledIf;
import com.palantir.ptoss.cinch.swing.VisibleIf;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.IntrospectionException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import com.jidesoft.swing.CheckBoxList;

public class Bindings {
    /** bound object -> (model, binding) pairs made for it */
    private final Map<Object, List<Object[]>> made = new IdentityHashMap<>();

    public static Bindings standard() {
        return new Bindings();
    }

    /** Wires the object's annotated fields; returns the bindings made. */
    public List<Binding> bind(Object object) {
        BindingContext ctx = new BindingContext(object);
        List<Binding> ret = new ArrayList<>();
        try {
            for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Only these four annotations are wired; other cinch annotations, such as
                    // @Action, are skipped here, though cinch's standard bindings wire them too.
                    if (Modifier.isStatic(f.getModifiers())
                        || (f.getAnnotation(Bound.class) == null && f.getAnnotation(BoundSelection.class) == null
                            && f.getAnnotation(EnabledIf.class) == null && f.getAnnotation(VisibleIf.class) == null)) {
                        continue;
                    }
                    f.setAccessible(true);
                    Object comp = f.get(object);
                    if (comp == null) {
                        continue;
                    }
                    Bound bound = f.getAnnotation(Bound.class);
                    if (bound != null) {
                        ret.addAll(wireBound(object, ctx, bound, f, comp));
                    }
                    BoundSelection sel = f.getAnnotation(BoundSelection.class);
                    if (sel != null) {
                        ret.addAll(wireSelection(object, ctx, sel, comp));
                    }
                    EnabledIf en = f.getAnnotation(EnabledIf.class);
                    if (en != null && comp instanceof Component) {
                        boolean inverted = en.type() == EnabledIf.Type.INVERTED;
                        ret.addAll(wireCondition(object, ctx, en.to(),
                            v -> ((Component) comp).setEnabled(v != inverted)));
                    }
                    VisibleIf vis = f.getAnnotation(VisibleIf.class);
                    if (vis != null && comp instanceof Component) {
                        boolean inverted = vis.type() == VisibleIf.Type.INVERTED;
                        ret.addAll(wireCondition(object, ctx, vis.to(),
                            v -> ((Component) comp).setVisible(v != inverted)));
                    }
                }
            }
        } catch (IllegalAccessException | IntrospectionException e) {
            throw new IllegalArgumentException("could not bind " + object, e);
        }
        return ret;
    }

    /** Removes the bindings this made for the object (or on the model) from their models. */
    public void release(Object objectOrModel) {
        for (Map.Entry<Object, List<Object[]>> e : made.entrySet()) {
            for (Object[] pair : new ArrayList<>(e.getValue())) {
                if (e.getKey() == objectOrModel || pair[0] == objectOrModel) {
                    ((BindableModel) pair[0]).unbind((Binding) pair[1]);
                    e.getValue().remove(pair);
                }
            }
        }
    }

    private void register(Object object, BindableModel model, Binding binding) {
        model.bind(binding);
        made.computeIfAbsent(object, k -> new ArrayList<>()).add(new Object[]{model, binding});
    }

    private interface BoolSink {
        void set(boolean value);
    }

    private List<Binding> wireCondition(Object object, BindingContext ctx, String expr, BoolSink sink)
        throws IllegalAccessException {
        Binding b = new Binding() {
            @Override
            public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                sink.set(ctx.evaluate(expr));
            }
        };
        for (BindableModel m : ctx.modelsFor(expr)) {
            register(object, m, b);
        }
        b.update();
        return List.of(b);
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        if ((type == int.class || type == Integer.class) && value instanceof Number) {
            return ((Number) value).intValue();
        }
        if ((type == long.class || type == Long.class) && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if ((type == double.class || type == Double.class) && value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (type == boolean.class && value instanceof Boolean) {
            return value;
        }
        return value;
    }

    private static void write(BindingContext ctx, ObjectFieldMethod setter, Object value) {
        if (setter == null) {
            return;
        }
        try {
            Class<?> type = setter.getMethod().getParameterTypes()[0];
            setter.getMethod().invoke(ctx.modelOf(setter), convert(value, type));
        } catch (Exception e) {
            Bound.Wiring.logger.error("exception writing bound property " + setter.getMethod().getName(), e);
        }
    }

    private List<Binding> wireBound(Object object, BindingContext ctx, Bound bound, Field field, Object comp)
        throws IllegalAccessException, IntrospectionException {
        com.palantir.ptoss.cinch.core.WiringHarness<Bound, Field> harness = Bound.Wiring.getWiringHarness(comp.getClass());
        if (harness != null) {
            return new ArrayList<>(harness.wire(bound, ctx, field));
        }
        ObjectFieldMethod getter = ctx.findGetter(bound.to());
        ObjectFieldMethod setter = ctx.findSetter(bound.to());
        if (getter == null) {
            throw new IllegalArgumentException("could not find getter for " + bound.to());
        }
        BindableModel model = ctx.modelOf(getter);
        String[] on = bound.on();
        Binding b;
        if (comp instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) comp;
            List<String> events = Arrays.asList(bound.events());
            boolean[] pushing = {false};
            if (events.isEmpty()) {
                text.getDocument().addDocumentListener(new DocumentListener() {
                    void changed() {
                        if (!pushing[0]) {
                            write(ctx, setter, text.getText());
                        }
                    }

                    public void insertUpdate(DocumentEvent e) {
                        changed();
                    }

                    public void removeUpdate(DocumentEvent e) {
                        changed();
                    }

                    public void changedUpdate(DocumentEvent e) {
                        changed();
                    }
                });
            } else {
                if (events.contains("focusLost")) {
                    text.addFocusListener(new FocusAdapter() {
                        @Override
                        public void focusLost(FocusEvent e) {
                            write(ctx, setter, text.getText());
                        }
                    });
                }
                if (events.contains("actionPerformed") && text instanceof javax.swing.JTextField) {
                    ((javax.swing.JTextField) text).addActionListener(e -> write(ctx, setter, text.getText()));
                }
            }
            b = new Binding() {
                @Override
                public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                    if (!BindingContext.isOn(on, changed)) {
                        return;
                    }
                    Object v = ctx.read(getter);
                    String s = v == null ? "" : v.toString();
                    if (!s.equals(text.getText())) {
                        pushing[0] = true;
                        try {
                            text.setText(s);
                        } finally {
                            pushing[0] = false;
                        }
                    }
                }
            };
        } else if (comp instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) comp;
            button.addItemListener(e -> write(ctx, setter, button.isSelected()));
            b = new Binding() {
                @Override
                public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                    if (BindingContext.isOn(on, changed)) {
                        boolean v = Boolean.TRUE.equals(ctx.read(getter));
                        if (button.isSelected() != v) {
                            button.setSelected(v);
                        }
                    }
                }
            };
        } else if (comp instanceof JSpinner) {
            JSpinner spinner = (JSpinner) comp;
            spinner.addChangeListener(e -> write(ctx, setter, spinner.getValue()));
            b = new Binding() {
                @Override
                public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                    Object v = ctx.read(getter);
                    if (BindingContext.isOn(on, changed) && v != null && !Objects.equals(v, spinner.getValue())) {
                        spinner.setValue(v);
                    }
                }
            };
        } else if (comp instanceof JLabel) {
            JLabel label = (JLabel) comp;
            b = new Binding() {
                @Override
                public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                    if (BindingContext.isOn(on, changed)) {
                        Object v = ctx.read(getter);
                        label.setText(v == null ? "" : v.toString());
                    }
                }
            };
        } else if (comp instanceof JList) {
            @SuppressWarnings("unchecked")
            JList<Object> list = (JList<Object>) comp;
            b = new Binding() {
                @Override
                public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                    if (BindingContext.isOn(on, changed)) {
                        Object v = ctx.read(getter);
                        DefaultListModel<Object> lm = new DefaultListModel<>();
                        if (v instanceof Collection) {
                            for (Object o : (Collection<?>) v) {
                                lm.addElement(o);
                            }
                        }
                        list.setModel(lm);
                    }
                }
            };
        } else {
            throw new IllegalArgumentException("@Bound does not support " + comp.getClass().getName());
        }
        register(object, model, b);
        b.update();
        return List.of(b);
    }

    private List<Binding> wireSelection(Object object, BindingContext ctx, BoundSelection sel, Object comp)
        throws IllegalAccessException {
        ObjectFieldMethod getter = ctx.findGetter(sel.to());
        ObjectFieldMethod setter = ctx.findSetter(sel.to());
        if (getter == null) {
            throw new IllegalArgumentException("could not find getter for " + sel.to());
        }
        BindableModel model = ctx.modelOf(getter);
        String[] on = sel.on();
        boolean[] pushing = {false};
        Binding b;
        if (comp instanceof JComboBox) {
            JComboBox<?> box = (JComboBox<?>) comp;
            box.addActionListener(e -> {
                if (!pushing[0]) {
                    write(ctx, setter, box.getSelectedItem());
                }
            });
            b = new Binding() {
                @Override
                public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                    Object v = ctx.read(getter);
                    if (BindingContext.isOn(on, changed) && !Objects.equals(v, box.getSelectedItem())) {
                        pushing[0] = true;
                        try {
                            box.setSelectedItem(v);
                        } finally {
                            pushing[0] = false;
                        }
                    }
                }
            };
        } else if (comp instanceof com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown) {
            // the platform's option drop-down: a panel around a combo box, selecting items once they are loaded
            com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown drop =
                (com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown) comp;
            drop.getDropdown().addActionListener(e -> {
                if (!pushing[0] && !drop.isLoading()) {
                    write(ctx, setter, drop.getSelectedItem());
                }
            });
            b = new Binding() {
                @Override
                public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                    Object v = ctx.read(getter);
                    if (BindingContext.isOn(on, changed) && !Objects.equals(v, drop.getSelectedItem())) {
                        pushing[0] = true;
                        try {
                            drop.setSelectedItem(v);
                        } finally {
                            pushing[0] = false;
                        }
                    }
                }
            };
        } else if (comp instanceof CheckBoxList) {
            CheckBoxList list = (CheckBoxList) comp;
            list.getCheckBoxListSelectionModel().addListSelectionListener(e -> {
                if (!pushing[0] && !e.getValueIsAdjusting()) {
                    write(ctx, setter, new ArrayList<>(Arrays.asList(list.getCheckBoxListSelectedValues())));
                }
            });
            b = new Binding() {
                @Override
                public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                    if (BindingContext.isOn(on, changed)) {
                        Object v = ctx.read(getter);
                        pushing[0] = true;
                        try {
                            list.setSelectedObjects(v instanceof Collection ? ((Collection<?>) v).toArray() : new Object[0]);
                        } finally {
                            pushing[0] = false;
                        }
                    }
                }
            };
        } else if (comp instanceof JList) {
            JList<?> list = (JList<?>) comp;
            list.addListSelectionListener(e -> {
                if (!pushing[0] && !e.getValueIsAdjusting()) {
                    write(ctx, setter, sel.multi() ? new ArrayList<>(list.getSelectedValuesList()) : list.getSelectedValue());
                }
            });
            b = new Binding() {
                @Override
                public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                    if (!BindingContext.isOn(on, changed)) {
                        return;
                    }
                    Object v = ctx.read(getter);
                    pushing[0] = true;
                    try {
                        list.clearSelection();
                        Collection<?> wanted = v instanceof Collection ? (Collection<?>) v : v == null ? List.of() : List.of(v);
                        for (int i = 0; i < list.getModel().getSize(); i++) {
                            if (wanted.contains(list.getModel().getElementAt(i))) {
                                list.addSelectionInterval(i, i);
                            }
                        }
                    } finally {
                        pushing[0] = false;
                    }
                }
            };
        } else {
            throw new IllegalArgumentException("@BoundSelection does not support " + comp.getClass().getName());
        }
        register(object, model, b);
        b.update();
        return List.of(b);
    }
}
