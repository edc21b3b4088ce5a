// Stand-in for the host platform: a page of the project properties editor for one project resource
// (a properties object). The editor hands the page the resource's object (initProps, null when
// there is none), and takes the edited object back (commit) to store it; the page reports edits
// through its listener ("dirty" property), which listenTo attaches to its controls.
package com.garvozo.ignition.designer.propertyeditor;

import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public abstract class AbstractPropertyEditorPanel extends JPanel {
    private boolean dirty;
    // One listener for property changes and change events alike, so every kind of control can
    // report to it (a colour editor takes change listeners, most others property change ones).
    private final com.garvozo.ignition.client.util.gui.CatchAllListener listener =
            new com.garvozo.ignition.client.util.gui.CatchAllListener() {
                @Override
                protected void onChange() {
                    setDirty(true);
                }
            };
    private final ChangeListener changeListener = e -> setDirty(true);
    private final ItemListener itemListener = e -> setDirty(true);
    private final ActionListener actionListener = e -> setDirty(true);
    private final DocumentListener documentListener = new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
            setDirty(true);
        }

        public void removeUpdate(DocumentEvent e) {
            setDirty(true);
        }

        public void changedUpdate(DocumentEvent e) {
            setDirty(true);
        }
    };

    protected AbstractPropertyEditorPanel() {
    }

    protected AbstractPropertyEditorPanel(LayoutManager layout) {
        super(layout);
    }

    /** Shows the object (null when the project has none of this resource). */
    public abstract void initProps(Object props);

    /** The edited object, to be stored in the resource. */
    public abstract Object commit();

    /** Whether commit would succeed (the entered values are valid); pages that check nothing say yes. */
    public boolean dryCommit() {
        return true;
    }

    public abstract String getCategory();

    public abstract String getTitleKey();

    /** The page's icon in the editor's tree; none by default. */
    public Icon getIcon() {
        return null;
    }

    public abstract ResourceType getResourceType();

    /** Where the resource is used: a bit mask of gateway 1, designer 2, client 4 (all by default). */
    public int getResourceScope() {
        return 7;
    }

    /**
     * The other resources the page shows values of; the editor calls notifyUpstreamResourceChanged
     * when one of them changes. None by default.
     */
    public ResourceFilter getUpstreamResourceFilter() {
        return null;
    }

    public void notifyUpstreamResourceChanged() {
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        boolean old = this.dirty;
        this.dirty = dirty;
        firePropertyChange("dirty", old, dirty);
    }

    /** A listener that marks the page edited. */
    protected com.garvozo.ignition.client.util.gui.CatchAllListener getListener() {
        return listener;
    }

    protected void listenTo(JSpinner... spinners) {
        for (JSpinner s : spinners) {
            s.addChangeListener(changeListener);
        }
    }

    protected void listenTo(AbstractButton... buttons) {
        for (AbstractButton b : buttons) {
            b.addItemListener(itemListener);
        }
    }

    protected void listenTo(JTextComponent... fields) {
        for (JTextComponent f : fields) {
            f.getDocument().addDocumentListener(documentListener);
        }
    }

    protected void listenTo(JComboBox<?>[] combos) {
        for (JComboBox<?> c : combos) {
            c.addActionListener(actionListener);
        }
    }

    protected static int intValueOf(JSpinner spinner) {
        return ((Number) spinner.getValue()).intValue();
    }
}
