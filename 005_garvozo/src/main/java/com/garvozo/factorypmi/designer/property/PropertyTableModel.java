package com.garvozo.factorypmi.designer.property;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.beans.DescriptorComparator;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of a plain two column property sheet: the property's display name (column 0) and its
 * value (column 1), one row per property of the edited bean that passes the view filter. Used with
 * {@link PropertyColumnModel}, whose cells take their property editors from this model.
 */
public class PropertyTableModel extends AbstractTableModel {

    public static final int COL_NAME = 0;
    public static final int COL_VALUE = 1;

    /** View filters: which properties get a row. Hidden properties never do. */
    public static final int VIEW_ALL = 0;
    public static final int VIEW_STANDARD = 1;
    public static final int VIEW_EXPERT = 2;
    public static final int VIEW_PREFERRED = 3;

    /** Row orders. */
    public static final int SORT_DISPLAY_ORDER = 0;
    public static final int SORT_NAME = 1;

    protected VisionDesignerImpl fpmi;

    /** The edited bean; the first one when several are edited. */
    protected Object bean;
    /** All edited beans when several are edited at once, else null. */
    protected List<?> beans;
    protected boolean multiObject;

    protected BeanInfo info;
    protected BeanDescriptor beanDescriptor;
    /** The properties shown, one per row, after filtering and sorting. */
    protected FeatureDescriptor[] descriptors;

    private int filter = VIEW_STANDARD;
    private int sortOrder = SORT_DISPLAY_ORDER;

    public PropertyTableModel(VisionDesignerImpl fpmi) {
        this.fpmi = fpmi;
    }

    /**
     * The designer, handed to the property editors the table uses.
     */
    public VisionDesignerImpl getObjectHolder() {
        return fpmi;
    }

    public Object getObject() {
        return bean;
    }

    /**
     * Shows the properties of a bean, or of every bean of a List (the properties they share, with
     * the values of the first one).
     */
    public void setObject(Object newBean) {
        if (newBean instanceof List && !((List<?>) newBean).isEmpty()) {
            beans = (List<?>) newBean;
            multiObject = beans.size() > 1;
            bean = beans.get(0);
            info = new MultiBeanInfo(beans);
        } else if (newBean != null && !(newBean instanceof List)) {
            beans = null;
            multiObject = false;
            bean = newBean;
            info = new MultiBeanInfo(newBean);
        } else {
            bean = null;
            beans = null;
            multiObject = false;
            info = null;
        }
        beanDescriptor = info == null ? null : info.getBeanDescriptor();
        if (info == null) {
            descriptors = null;
            fireTableDataChanged();
        } else {
            filterTable(filter);
        }
    }

    public int getFilter() {
        return filter;
    }

    /**
     * Rebuilds the rows from the bean info with the given view filter, then sorts them.
     */
    public void filterTable(int view) {
        this.filter = view;
        if (info == null) {
            descriptors = null;
            fireTableDataChanged();
            return;
        }

        FeatureDescriptor[] all = info instanceof MultiBeanInfo
                ? ((MultiBeanInfo) info).getFeatureDescriptors()
                : info.getPropertyDescriptors();
        List<FeatureDescriptor> shown = new ArrayList<>();
        if (all != null) {
            for (FeatureDescriptor fd : all) {
                if (fd != null && accept(fd, view)) {
                    shown.add(fd);
                }
            }
        }
        descriptors = shown.toArray(new FeatureDescriptor[0]);
        sortTable(sortOrder);
    }

    private static boolean accept(FeatureDescriptor fd, int view) {
        if (fd.isHidden()) {
            return false;
        }
        switch (view) {
            case VIEW_STANDARD:
                return !fd.isExpert();
            case VIEW_EXPERT:
                return fd.isExpert();
            case VIEW_PREFERRED:
                return fd.isPreferred();
            default:
                return true;
        }
    }

    /**
     * Orders the rows: by the order the bean info declares them, or by display name.
     */
    public void sortTable(int sort) {
        this.sortOrder = sort;
        if (descriptors != null) {
            Comparator<FeatureDescriptor> cmp;
            if (sort == SORT_NAME) {
                cmp = Comparator.comparing(FeatureDescriptor::getDisplayName, String.CASE_INSENSITIVE_ORDER);
            } else {
                DescriptorComparator delegate = new DescriptorComparator();
                cmp = delegate::compare;
            }
            Arrays.sort(descriptors, cmp);
        }
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return descriptors == null ? 0 : descriptors.length;
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        return column == COL_NAME ? "Property" : "Value";
    }

    public FeatureDescriptor getPropertyDescriptor(int row) {
        return descriptors[row];
    }

    public Class getPropertyType(int row) {
        return BindUtilities.getPropertyType(descriptors[row]);
    }

    @Override
    public Object getValueAt(int row, int column) {
        FeatureDescriptor fd = descriptors[row];
        if (column == COL_NAME) {
            return fd.getDisplayName();
        }
        return MultiBeanInfo.getBeanValue(bean, fd);
    }

    /**
     * A value is written to every edited bean.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column != COL_VALUE || bean == null) {
            return;
        }
        FeatureDescriptor fd = descriptors[row];
        if (multiObject) {
            for (Object b : beans) {
                MultiBeanInfo.setBeanValue(b, value, fd, true);
            }
        } else {
            MultiBeanInfo.setBeanValue(bean, value, fd, true);
        }
        fireTableRowsUpdated(row, row);
    }

    /**
     * Only the value column of a writable property can be edited.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        if (column != COL_VALUE) {
            return false;
        }
        FeatureDescriptor fd = descriptors[row];
        if (fd instanceof PropertyDescriptor) {
            return ((PropertyDescriptor) fd).getWriteMethod() != null;
        }
        return fd instanceof DynamicPropertyDescriptor;
    }

    /**
     * True when the row's descriptor names its own editor class.
     */
    public boolean isRowCustomEditor(int row) {
        return getCustomEditorClass(row) != null;
    }

    public Class getCustomEditorClass(int row) {
        FeatureDescriptor fd = descriptors[row];
        if (fd instanceof PropertyDescriptor) {
            return ((PropertyDescriptor) fd).getPropertyEditorClass();
        }
        return null;
    }

    /**
     * A new editor for the row: an instance of its custom editor class, or the editor registered
     * for its type. Null when the type has none. The renderer and the cell editor each keep the
     * editors they get, so one editor is never shared between drawing and editing.
     */
    public PropertyEditor getPropertyEditor(int row) {
        if (isRowCustomEditor(row)) {
            try {
                return (PropertyEditor) getCustomEditorClass(row).getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
                ErrorUtil.showError("Unable to create the editor for property '"
                        + descriptors[row].getDisplayName() + "'", ex);
                return null;
            }
        }
        Class<?> type = getPropertyType(row);
        return type == null ? null : PropertyEditorManager.findEditor(type);
    }
}
