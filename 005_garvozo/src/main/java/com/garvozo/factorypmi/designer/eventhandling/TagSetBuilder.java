/*
 * Builds the Swing panel that configures an event action which writes a value to a tag, and turns
 * its settings into a Jython script. updateDisplay copies the method node's state into the widgets
 * while the panel's own listeners are detached. After that, every edit calls generateScript:
 * toggling the radio, typing in either field, or a "change" property from the qualifier panel.
 * generateScript writes builder info under "tagset." keys, builder mode 4 and the generated code
 * back to the node, then fires a node update. The static generateScriptFromInfo does the
 * info-to-script conversion, so it can also run without a panel instance.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.ComponentBorderedPanel;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.sqltags.dialog.InsertTagAction;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel that allows setting a value to a tag.
 *
 */
public class TagSetBuilder extends JythonBuilder implements ItemListener, DocumentListener,
                                                            PropertyChangeListener {

    /**
     * Selecting offRadio means no action: generateScript then stores mode -1 and null info on the
     * node.
     */
    JRadioButton offRadio;
    JRadioButton onRadio;

    JTextField valueField;    //text with the value to set to the component
    JTextField destField;     //the placement of the item to set the value to

    JButton destBtn;
    JButton valueBtn;

    ActionQualPanel qualPanel;
    InsertTagAction insertAction;

    /**
     * initComponents runs here, so every widget exists before updateDisplay or any listener can be
     * called.
     */
    public TagSetBuilder(ComponentScriptEditor parent) {
        super(new BorderLayout(), parent);

        setName("EventHandler-SetTagValue-Panel");

        initComponents();
    }

    protected void initComponents() {
        JPanel browserOptionPanel;
        Box main = Box.createVerticalBox();

        // Both radios share one ButtonGroup, so exactly one is selected; offRadio starts selected,
        // which matches the disabled editors set up below.
        onRadio = new JRadioButton(
                BundleUtil.get().getStringLenient("fpmi.TagSetBuilder.Fields.SetTagValue"));
        offRadio = new JRadioButton(BundleUtil.get().getStringLenient("Actions.NoAction"), true);

        // Wrap offRadio in a panel to force it to the left side.
        JPanel offRadioPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        offRadioPanel.add(offRadio);

        ButtonGroup bg = new ButtonGroup();
        bg.add(onRadio);
        bg.add(offRadio);

        browserOptionPanel = new ComponentBorderedPanel(onRadio, new BorderLayout());

        destField = new JTextField();
        // Document listeners are added here, but the qualifier panel's "change" listener is added
        // only through addListeners, the first time updateDisplay runs.
        destField.getDocument().addDocumentListener(this);
        destField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));

        // The tag browser writes its result into destField through the TextlikeComponent wrapper,
        // and destBtn is the button it creates.
        insertAction = new InsertTagAction(fpmi.getDesignerContext(),
                TextlikeComponent.of(destField));

        destBtn = insertAction.createButton();
        destBtn.setToolTipText("Browse for a tag property to set.");

        valueField = new JTextField();
        valueField.getDocument().addDocumentListener(this);
        valueField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));

        valueBtn = new JideButton(
                new AbstractAction("", VectorIcons.get("property")) {

                    // Opens the property dialog seeded with the current value text; the last
                    // argument is false only when the bean is an FPMIWindow. A null result leaves
                    // the field unchanged.
                    public void actionPerformed(final ActionEvent e) {
                        String path =
                                propertyDialog().getPropertyPath(getBean(), valueField.getText(),
                                        !(getBean() instanceof FPMIWindow));
                        if (path != null) {
                            valueField.setText(path);
                        }
                    }
                });
        valueBtn.setToolTipText(BundleUtil.get().getStringLenient(
                "fpmi.PropertySetBuilder.Actions.BrowseForSetToProperty.Tooltip"));

        valueBtn.setMargin(new Insets(2, 2, 2, 2));

        qualPanel = new ActionQualPanel(fpmi);

        // The first array gives column widths and the second row heights; the 5 and 3 entries are
        // gaps. Constraints such as "3,1" are column,row, and "1,6,5,6" spans columns 1 to 5 of
        // row 6.
        double[][] layout = {{5, -2, 3, -1, 3, -2, 5}, {5, -2, 5, -2, 5, -1, -2, 5}};
        JPanel p = new JPanel(new TableLayout(layout));
        p.add(new LocalizedLabel("fpmi.TagSetBuilder.Fields.SetTag"), "1,1");
        p.add(destField, "3,1");
        p.add(destBtn, "5,1");

        p.add(new LocalizedLabel("fpmi.TagSetBuilder.Fields.ToValue"), "1,3");
        p.add(valueField, "3,3");

        p.add(valueBtn, "5,3");

        p.add(qualPanel, "1,6,5,6");
        browserOptionPanel.add(p, BorderLayout.CENTER);

        main.add(offRadioPanel);
        main.add(browserOptionPanel);
        add(main, BorderLayout.CENTER);

        // Editors start disabled to match the initially selected offRadio; the EnablerItemListener
        // then toggles all five together as onRadio changes.
        destField.setEnabled(false);
        valueField.setEnabled(false);

        destBtn.setEnabled(false);
        valueBtn.setEnabled(false);

        qualPanel.setEnabled(false);

        onRadio.addItemListener(new EnablerItemListener(
                new JComponent[]{destField, destBtn, valueField, valueBtn, qualPanel}, false));

        onRadio.addItemListener(this);

    } // initComponents()

    /**
     * Must be paired with addListeners around programmatic updates. Without it,
     * offRadio.setSelected(true) in updateDisplay would fire itemStateChanged. generateScript
     * would then store mode -1 and null info, erasing the saved tagset data before it is read
     * back.
     */
    private void removeListeners() {
        onRadio.removeItemListener(this);
        valueField.getDocument().removeDocumentListener(this);
        destField.getDocument().removeDocumentListener(this);

        qualPanel.removePropertyChangeListener("change", this);
    }

    /**
     * Because removeListeners runs first, each listener stays registered once. The first removal
     * of the qualifier listener finds nothing to remove and does nothing.
     */
    private void addListeners() {
        onRadio.addItemListener(this);
        valueField.getDocument().addDocumentListener(this);
        destField.getDocument().addDocumentListener(this);
        qualPanel.addPropertyChangeListener("change", this);
    }

    public void updateDisplay() {
        removeListeners();

        // Without a method node both radios are disabled and the panel shows an empty "no action"
        // state.
        boolean enabled = getMethodNode() != null;

        offRadio.setSelected(true);
        onRadio.setEnabled(enabled);
        offRadio.setEnabled(enabled);

        destField.setEnabled(false);
        valueField.setEnabled(false);

        destBtn.setEnabled(false);
        valueBtn.setEnabled(false);

        qualPanel.setEnabled(false);

        // Clears the qualifier panel first, so a node in another mode does not show the previous
        // node's confirm or role settings.
        qualPanel.setConfirm(null);
        qualPanel.setRoles(null);
        qualPanel.reload();

        valueField.setText("");
        destField.setText("");

        // Mode 4 marks nodes owned by this builder, the same test handles uses. A missing
        // "tagset.dest" or "tagset.value" key leaves that field empty.
        if (getMethodNode() != null && getMethodNode().getBuilderMode() == 4) {
            onRadio.setSelected(true);

            destField.setEnabled(true);
            valueField.setEnabled(true);

            destBtn.setEnabled(true);
            valueBtn.setEnabled(true);

            qualPanel.setEnabled(true);

            Map<String, Object> info = getMethodNode().getBuilderInfo();
            String dest = (String) info.get("tagset.dest");
            String value = (String) info.get("tagset.value");

            if (value != null) {
                valueField.setText(value);
            }
            if (dest != null) {
                destField.setText(dest);
            }

            // Loads with the same "tagset" prefix that generateScript uses when saving.
            qualPanel.load(info, "tagset");
        }
        addListeners();
    }

    /**
     * Null info, stored when "no action" is chosen, yields an empty script. Otherwise a warning
     * header is followed by either the write logic or a single error comment line.
     */
    public static String generateScriptFromInfo(Map<String, Object> info, JComponent bean, BindingRoot root) {
        if (info == null) {
            return "";
        }

        StringBuilder script = new StringBuilder();

        String dest = (String) info.get("tagset.dest");
        String value = (String) info.get("tagset.value");
        PropertyNode valueNode = null;

        appendWarning(script, "tag set");

        // If dest is null or fails isTagPath, the script is only the "# -- error -- no destination
        // path" comment.
        if (dest != null && isTagPath(dest)) {
            if (value != null && isPath(value)) {
                // A value that looks like a path is resolved to a property node. A
                // RuntimeException leaves valueNode null, so the value is then written as a
                // literal.
                try {
                    valueNode = getPropertyNode(bean, root, value);
                } catch (RuntimeException ex) {
                }
            }
            // The returned prefix indents every body line, and genScriptTail is called with the
            // same info and prefix after the body.
            String tab = ActionQualPanel.genScriptHead(script, info, "tagset");

            if (valueNode == null) {
                // Example: value "42" produces "value = 42", while "abc" produces "value = u'abc'"
                // after quote escaping.
                if (isStringNumber(value)) { //do numerics
                    script.append(tab + "value = " + value + "\n");
                } else {
                    // escape so the text stays inside the string literal
                    String quoted = quote(String.valueOf(value));
                    script.append(tab + "value = u'" + quoted + "'\n");
                }
            } else {
                // Emits code that reads the referenced property into the script variable "value".
                buildPropertyReference(script, value, valueNode, null, "value", null, tab);
            }

            // Escapes quotes so the path stays inside the single-quoted literal; for example a'b
            // becomes a\'b.
            dest = dest.replace("'", "\\'");
            dest = dest.replace("\"", "\\\"");     // also quote double quotes

            script.append(tab).append("system.tag.write('").append(dest).append("', value)\n");

            ActionQualPanel.genScriptTail(script, info, "tagset");
        } else {
            script.append("# -- " + BundleUtil.get().getStringLenient("words.error") + " -- ").append(
                    BundleUtil.get().getStringLenient("fpmi.TagSetBuilder.Errors.NoDestinationPath")).append(
                    "\n");
        }

        return script.toString();
    }


    /**
     * Builder info and mode are set before the code, which is generated from that same info, and
     * listeners are notified only after all three are stored.
     */
    protected void generateScript() {
        if (getMethodNode() != null) {
            int mode = 4;

            HashMap<String, Object> info = new HashMap<String, Object>();

            if (onRadio.isSelected()) {
                String dest = destField.getText();
                String value = valueField.getText();
                // The qualifier keys and the dest and value entries go into one map, which
                // updateDisplay later reads back with the same prefix.
                qualPanel.save(info, "tagset");
                info.put("tagset.dest", dest);
                info.put("tagset.value", value);
            } else {
                mode = -1;
                info = null;
            }

            getMethodNode().setBuilderInfo(info);
            getMethodNode().setBuilderMode(mode);
            getMethodNode().setJythonCode(generateScriptFromInfo(info, getBean(), getBindingRoot()));
            fireNodeUpdated();
        }
    }

    /**
     * Claims exactly the nodes whose builder mode is 4, the mode that generateScript stores when
     * onRadio is selected.
     */
    public boolean handles(MethodDescriptorNode method) {
        return method.getBuilderMode() == 4;
    }

    public String getDisplayName() {
        return BundleUtil.i18n("fpmi.TagSetBuilder.Title");
    }

    public Icon getIcon() {
        return IconUtil.getRootIcon("sqltags/tag_edit_16.png");
    }


    /**
     * Fires on both selection and deselection of onRadio, so either change stores the matching
     * mode.
     */
    public void itemStateChanged(ItemEvent e) {
        generateScript();
    }

    /**
     * Attribute-only changes leave the text unchanged, so no regeneration is needed.
     */
    public void changedUpdate(DocumentEvent e) {
    }

    public void insertUpdate(DocumentEvent e) {
        generateScript();
    }

    public void removeUpdate(DocumentEvent e) {
        generateScript();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        generateScript();
    }


}
