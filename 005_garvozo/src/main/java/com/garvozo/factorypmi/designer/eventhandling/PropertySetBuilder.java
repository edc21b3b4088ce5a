/*
 * Provides the event-handler panel that sets one component property to a value, either a literal
 * or another property's value. The panel's fields become a builder-info map with
 * "propset."-prefixed keys, and also Jython code, both stored on the current method node.
 * updateDisplay reloads the widgets from the node while its own listeners are detached, then
 * reattaches them. After that, any edit to the radio, the two text fields or the qualifier panel
 * runs generateScript, which stores the info, mode 3 (or -1 when off) and the code that the static
 * generateScriptFromInfo builds. ActionQualPanel adds its own settings and wraps the body in a
 * script head and tail.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.ComponentBorderedPanel;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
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

import net.miginfocom.swing.MigLayout;

public class PropertySetBuilder extends JythonBuilder implements ItemListener, DocumentListener, PropertyChangeListener {


    /**
     * offRadio means "no action" and starts selected; both radios share one ButtonGroup, so only
     * one can be selected at a time.
     */
    JRadioButton offRadio;
    JRadioButton onRadio;
    /**
     * valueField holds either a property path or a literal; destField holds the path of the
     * property being set.
     */
    JTextField valueField;
    JTextField destField;
    JButton destBtn;
    JButton valueBtn;
    /**
     * Saves and loads its own entries under the "propset" prefix and emits the script head and
     * tail around the body.
     */
    ActionQualPanel qualPanel;

    public PropertySetBuilder(ComponentScriptEditor parent) {
        super(new BorderLayout(), parent);
        setName("EventHandler-SetProperty-Panel");
        initComponents();
    }

    /**
     * Builds the layout with every editing control disabled, matching the initially selected
     * offRadio.
     */
    protected void initComponents() {
        Box main = Box.createVerticalBox();

        onRadio = new JRadioButton(BundleUtil.get().getStringLenient("fpmi.PropertySetBuilder.Fields.SetComponentProperty"));
        offRadio = new JRadioButton(BundleUtil.get().getStringLenient("Actions.NoAction"), true);


        JPanel offRadioPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        offRadioPanel.add(offRadio);




        ButtonGroup bg = new ButtonGroup();
        bg.add(onRadio);
        bg.add(offRadio);

        ComponentBorderedPanel browserOptionPanel = new ComponentBorderedPanel(onRadio, new BorderLayout());


        destField = new JTextField();
        destField.getDocument().addDocumentListener(this);
        destField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));

        destBtn = new JideButton(new AbstractAction("", VectorIcons.get("property")) {
   
            public void actionPerformed(ActionEvent e) {
                // The browse dialog starts from the field's current text; the third argument is
                // true unless the bean is an FPMIWindow.
                String path = propertyDialog().getPropertyPath(getBean(), destField.getText(), !(getBean() instanceof FPMIWindow));
                // A null result leaves the field unchanged.
                if (path != null) {
                    destField.setText(path);
                }
            }
        });
        destBtn.setToolTipText(BundleUtil.get().getStringLenient("fpmi.PropertySetBuilder.Actions.BrowseForPropery.Tooltip"));
        destBtn.setMargin(new Insets(2,2,2,2));


        valueField = new JTextField();
        valueField.getDocument().addDocumentListener(this);
        valueField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));

        valueBtn = new JideButton(new AbstractAction("", VectorIcons.get("property")) {
   
            public void actionPerformed(ActionEvent e) {
                String path = propertyDialog().getPropertyPath(getBean(), valueField.getText(), !(getBean() instanceof FPMIWindow));
                if (path != null) {
                    valueField.setText(path);
                }
            }
        });
        valueBtn.setToolTipText(BundleUtil.get().getStringLenient("fpmi.PropertySetBuilder.Actions.BrowseForSetToProperty.Tooltip"));
        valueBtn.setMargin(new Insets(2,2,2,2));

        qualPanel = new ActionQualPanel(fpmi);

        JPanel p = new JPanel(new MigLayout("fill"));
        p.add(new LocalizedLabel("fpmi.PropertySetBuilder.Fields.SetProperty"));
        p.add(destField, "pushx, growx");
        p.add(destBtn, "wrap");
        p.add(new LocalizedLabel("fpmi.PropertySetBuilder.Fields.SetPropertyValue"));
        p.add(valueField, "pushx, growx");
        p.add(valueBtn, "wrap");
        p.add(qualPanel, "pushy, growx, ay 100%, spanx 3");

        browserOptionPanel.add(p, BorderLayout.CENTER);


        main.add(offRadioPanel);
        main.add(browserOptionPanel);

        add(main, BorderLayout.CENTER);


        destField.setEnabled(false);
        valueField.setEnabled(false);
        destBtn.setEnabled(false);
        valueBtn.setEnabled(false);
        qualPanel.setEnabled(false);

        // EnablerItemListener toggles the five editing controls along with onRadio; the second
        // listener regenerates the script on each toggle.
        onRadio.addItemListener(new EnablerItemListener(new JComponent[] { destField, destBtn, valueField, valueBtn, qualPanel}, false));
        onRadio.addItemListener(this);
    }


    /**
     * Detaches every listener that calls generateScript; updateDisplay pairs this with
     * addListeners so reloads do not write back into the node.
     */
    private void removeListeners() {
        onRadio.removeItemListener(this);
        valueField.getDocument().removeDocumentListener(this);
        destField.getDocument().removeDocumentListener(this);
        qualPanel.removePropertyChangeListener("change", this);
    }


    /**
     * The qualifier panel's "change" listener is only attached here, so its edits regenerate the
     * script only after updateDisplay has run.
     */
    private void addListeners() {
        onRadio.addItemListener(this);
        valueField.getDocument().addDocumentListener(this);
        destField.getDocument().addDocumentListener(this);
        qualPanel.addPropertyChangeListener("change", this);
    }


    public void updateDisplay() {
        removeListeners();//Keeps generateScript from running while the display is reloaded

        // With no method node, both radios are disabled and the panel stays inert.
        boolean enabled = getMethodNode() != null;

        // Everything is reset to the "no action" state first, so a node in any mode other than 3
        // shows an empty, disabled form.
        offRadio.setSelected(true);
        onRadio.setEnabled(enabled);
        offRadio.setEnabled(enabled);

        destField.setEnabled(false);
        valueField.setEnabled(false);
        destBtn.setEnabled(false);
        valueBtn.setEnabled(false);
        qualPanel.setEnabled(false);
        qualPanel.setConfirm(null);
        qualPanel.setRoles(null);
        qualPanel.reload();

        valueField.setText("");
        destField.setText("");

        // builder mode 3 is the property-set builder
        if(getMethodNode() != null  && getMethodNode().getBuilderMode() == 3){
            onRadio.setSelected(true);
            destField.setEnabled(true);
            valueField.setEnabled(true);
            destBtn.setEnabled(true);
            valueBtn.setEnabled(true);
            qualPanel.setEnabled(true);

            // These keys must match the ones generateScript and generateScriptFromInfo use.
            Map<String, Object> info = getMethodNode().getBuilderInfo();
            String dest = (String)info.get("propset.dest");
            String value = (String)info.get("propset.value");

            // A missing key leaves its field empty.
            if(value != null)
                valueField.setText(value);
            if(dest != null)
                destField.setText(dest);

            qualPanel.load(info, "propset");
        }

        addListeners();
    }


    /**
     * Static, so a script can be regenerated from stored info without a panel. Null info, which is
     * what generateScript passes when off, yields an empty script. Otherwise it emits a warning
     * header, checks the destination, then writes a value assignment and the destination
     * reference.
     */
    public static String generateScriptFromInfo(Map<String, Object> info, JComponent bean, BindingRoot root){
        if (info == null)
            return "";

        StringBuilder script = new StringBuilder();

        String dest = (String)info.get("propset.dest");
        String value = (String)info.get("propset.value");

        boolean valid = true;
        PropertyNode destNode  = null, valueNode = null;
        appendWarning(script, "property set");

        // A destination that isPath rejects produces only the warning and an error comment line,
        // with valid set to false.
        if (!isPath(dest)) {
            script
                .append("# -- " + BundleUtil.i18n("words.error") + " -- ")
                .append(BundleUtil.i18n("fpmi.PropertySetBuilder.Errors.NoDestinationPath"))
                .append("\n");
            valid = false;
        } else {
            try{
                destNode = getPropertyNode(bean, root, dest);
            } catch (RuntimeException ex) {
                script
                        .append("# -- " + BundleUtil.i18n("words.error") + " -- ")
                        .append(BundleUtil.i18n("fpmi.PropertySetBuilder.Errors.InvalidDestinationPath"))
                        .append("\n");
                valid = false;
            }
        } 

        // When the destination is invalid, no head, assignment or tail is written, so the script
        // holds only comment lines.
        if(valid){ 
            if(isPath(value)){
                try{
                    valueNode = getPropertyNode(bean, root, value);
                } catch (RuntimeException ex){
                    //Not a property reference; the value is used as a literal
                }
            }

            // The returned string is prepended to each body line written below.
            String tab = ActionQualPanel.genScriptHead(script, info, "propset");

            if(valueNode != null) {//Build the property reference

                buildPropertyReference(script, value, valueNode, null,"value", null, tab);

            } else if(isStringNumber(value)){ //JUST THE VALUE
                // A numeric string is emitted unquoted, e.g. value "42" gives "value = 42".
                script.append(tab +  "value = " + value + '\n');
            } else {	
                // Any other text becomes a quoted unicode literal, e.g. abc gives value = u'abc'.
                script.append(tab + "value = " + "u'" + quote(String.valueOf(value)) + "'\n");
            }

            // The destination reference receives "value" in a different argument slot than the
            // call above, tying it to the variable just assigned.
            buildPropertyReference(script, dest, destNode, null, null,"value", tab);

            //Script tail, if necessary
            ActionQualPanel.genScriptTail(script, info, "propset");
        }

        return script.toString();
    }


    /**
     * Runs on every listened edit: selected mode writes mode 3 with the fields and qualifier
     * settings; "no action" writes mode -1 with null info and therefore an empty script. It then
     * notifies listeners through fireNodeUpdated.
     */
    protected void generateScript() {

        // Without a node there is nothing to update, so edits are ignored.
        if(getMethodNode() != null) {
            int mode = 3;

            HashMap<String, Object> info = new HashMap<String, Object>();

            if(onRadio.isSelected()) {
                String dest = destField.getText();
                String value = valueField.getText();

                info.put("propset.dest", dest);
                info.put("propset.value", value);

                qualPanel.save(info, "propset");
            } else {

                // no builder
                mode = -1;

                info = null;
            }

            getMethodNode().setBuilderInfo(info);
            getMethodNode().setBuilderMode(mode);

            String script = generateScriptFromInfo(info, getBean(), getBindingRoot());
            getMethodNode().setJythonCode(script);

            fireNodeUpdated();
        }

    }

    /**
     * Claims only nodes this builder saved, i.e. mode 3.
     */
    public boolean handles(MethodDescriptorNode node) {
        return node.getBuilderMode() == 3;
    }


    public String getDisplayName() {
        return BundleUtil.i18n("fpmi.PropertySetBuilder.Title");
    }

    public Icon getIcon() {
        return VectorIcons.get("property");
    }


    public void itemStateChanged(ItemEvent e) {
        generateScript();
    }

    /**
     * Attribute changes do not alter the text, so only inserts and removals regenerate.
     */
    public void changedUpdate(DocumentEvent documentEvent) {	}

    public void insertUpdate(DocumentEvent documentEvent) {
        generateScript();
    }

    public void removeUpdate(DocumentEvent documentEvent) {
        generateScript();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        generateScript();
    }
}
