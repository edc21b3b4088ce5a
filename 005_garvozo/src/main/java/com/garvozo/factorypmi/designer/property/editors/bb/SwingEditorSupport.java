package com.garvozo.factorypmi.designer.property.editors.bb;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.beans.FeatureDescriptor;
import java.beans.PropertyEditorSupport;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.table.TableModel;

/**
 * Base class of the Swing property editors shown in the property table. The editor's component is
 * a panel built by the subclass; the table hands in the designer, the property's descriptor, the
 * bean being edited and the table cell the editor sits in before each use.
 */
public class SwingEditorSupport extends PropertyEditorSupport {

    /** Smallest size an editor's parts may shrink to inside a narrow column. */
    public static final Dimension TINY_DIMENSION = new Dimension(10, 20);
    public static final Dimension SMALL_DIMENSION = new Dimension(60, 20);
    public static final Dimension MEDIUM_DIMENSION = new Dimension(120, 20);
    public static final Dimension LARGE_DIMENSION = new Dimension(150, 20);

    /** Margin of the small buttons placed beside an editor's field. */
    public static final Insets BUTTON_MARGIN = new Insets(0, 0, 0, 0);

    /**
     * The editor's component; subclasses build it (ConfiguratorEditorSupport in its constructor,
     * others in their own constructor or in init). Null means the editor has no custom component.
     */
    protected JPanel panel;

    /**
     * Set by init for each use; row and column stay -1 until the editor is pointed at a cell.
     */
    protected VisionDesignerImpl fpmi;
    protected FeatureDescriptor descriptor;
    protected Object bean;
    protected TableModel tableModel;
    protected int modelRow = -1;
    protected int modelColumn = -1;

    /**
     * Points the editor at one cell of the property table. The editor instances are shared
     * between rows, so this is called again before every use.
     */
    public void init(VisionDesignerImpl fpmi, FeatureDescriptor descriptor, Object bean, TableModel tableModel,
                     int row, int column) {
        // Every field is replaced, a null bean included, so nothing of the previous row is kept.
        this.fpmi = fpmi;
        this.descriptor = descriptor;
        this.bean = bean;
        this.tableModel = tableModel;
        this.modelRow = row;
        this.modelColumn = column;
        // The descriptor hook runs only when there is a descriptor.
        if (descriptor != null) {
            init(descriptor);
        }
    }

    /**
     * Called with the property's descriptor each time the editor is pointed at a property.
     * Subclasses read the descriptor's attributes here (enumeration values, not-bindable ...).
     */
    protected void init(FeatureDescriptor descriptor) {
    }

    public VisionDesignerImpl getFPMIContext() {
        return fpmi;
    }

    public FeatureDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * The name of the edited property, or null before the editor is pointed at one.
     */
    public String getPropertyName() {
        return descriptor == null ? null : descriptor.getName();
    }

    /**
     * The bean whose property is edited, or null when several beans are edited at once.
     */
    public Object getBean() {
        return bean;
    }

    /**
     * Centers a part of the editor on both axes, so parts of different heights line up in the
     * editor's row.
     */
    protected void setAlignment(JComponent c) {
        c.setAlignmentX(Component.CENTER_ALIGNMENT);
        c.setAlignmentY(Component.CENTER_ALIGNMENT);
    }

    /**
     * Names the editor's components after the property, so UI automation can find them.
     */
    public void applyAutomationName(String prop) {
        // Subclasses call this first and then name their own parts.
        if (panel != null) {
            panel.setName(prop + "-editor");
        }
    }

    @Override
    public boolean supportsCustomEditor() {
        // Without a panel the property table draws and edits the value as text.
        return panel != null;
    }

    @Override
    public Component getCustomEditor() {
        return panel;
    }
}
