/*
 * Extends JIDE's PropertyTableModel over BeanProperty rows to filter rows by a saved view level
 * and to style cells. The constructor builds the style table, then reads the saved filter from the
 * designer preferences, using BASIC when none can be read. filterProperty decides per row whether
 * it is dropped under the current filter, and setFilter changes the filter and saves it under the
 * "propFilter" key. getCellStyleAt picks a CellStyle for the first column by BeanProperty.getFlags
 * and paints alternating row backgrounds.
 */
package com.garvozo.factorypmi.designer.property.propertytable;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.StyleModel;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingConstants;

public class PropertyTableModel extends com.jidesoft.grid.PropertyTableModel<BeanProperty> implements StyleModel {
    /**
     * ALL shows every non-hidden row, BASIC only preferred ones, EXPERT only expert ones and
     * STANDARD only non-expert ones; bound rows show in every mode unless hidden.
     */
    public static enum Filter {
        ALL, STANDARD, EXPERT, BASIC
    }

    protected Filter filter = Filter.BASIC;
    protected static final Color BACKGROUND0 = new Color(255, 255, 255);
    protected static final Color BACKGROUND1 = new Color(253, 253, 244);
    /**
     * Keyed by the bit mask from BeanProperty.getFlags; initStyles fills all eight combinations of
     * the three flag bits.
     */
    Map<Integer, CellStyle> styles;

    /**
     * Each flag is a distinct bit, so any combination ORs into a unique key for the styles map.
     */
    final static int DYNAMIC_FLAG = 1;
    final static int PROP_BINDING_FLAG = 2;
    final static int STYLES_FLAG = 4;

    public static final String PROP_FILTER = "propFilter";
    DesignerContext designerContext;

    public PropertyTableModel(List<BeanProperty> list, DesignerContext designerContext) {
        super(list);
        this.designerContext = designerContext;
        initStyles();
        filter = getPersistedFilter();
        // getPersistedFilter returns null when the designer has no preferences; BASIC is then used
        // in memory but not saved.
        if (filter == null) {
            filter = Filter.BASIC;
        }

    }


    protected void initStyles() {

        styles = new HashMap<Integer, CellStyle>();
        CellStyle style;

        // default style
        //------------------
        style = new CellStyle();
        style.setForeground(Color.BLACK);
        style.setFontStyle(Font.PLAIN);
        style.setIcon(null);
        styles.put(0, style);

        // bound, not dynamic style
        //------------------
        style = new CellStyle();
        style.setFontStyle(Font.BOLD);
        style.setForeground(Color.BLACK);
        style.setIcon(IconUtil.scaleIcon("link", 12, 0.9F));
        // LEFT places the label text to the left of the icon, so the icon trails the property
        // name.
        style.setHorizontalTextPosition(SwingConstants.LEFT);
        styles.put(PROP_BINDING_FLAG, style);

        // style-bound, but not dynamic
        //------------------
        style = new CellStyle();
        style.setFontStyle(Font.BOLD);
        style.setForeground(Color.BLACK);
        style.setIcon(IconUtil.scaleIcon("colors", 12, 0.9F));
        style.setHorizontalTextPosition(SwingConstants.LEFT);
        styles.put(STYLES_FLAG, style);

        // dynamic, but not bound
        //------------------
        style = new CellStyle();
        style.setForeground(Color.BLUE);
        style.setFontStyle(Font.PLAIN);
        style.setIcon(null);
        styles.put(DYNAMIC_FLAG, style);

        // dynamic and binding
        //------------------
        style = new CellStyle();
        style.setFontStyle(Font.BOLD);
        style.setForeground(Color.BLUE);
        style.setIcon(IconUtil.scaleIcon("link", 12, 0.9F));
        style.setHorizontalTextPosition(SwingConstants.LEFT);
        styles.put(DYNAMIC_FLAG | PROP_BINDING_FLAG, style);

        // dynamic and style driven
        //------------------
        style = new CellStyle();
        style.setFontStyle(Font.BOLD);
        style.setForeground(Color.BLUE);
        style.setIcon(IconUtil.scaleIcon("colors", 12, 0.9F));
        style.setHorizontalTextPosition(SwingConstants.LEFT);
        styles.put(DYNAMIC_FLAG | STYLES_FLAG, style);

        // bound and style driven at the same time
        //------------------
        style = new CellStyle();
        style.setFontStyle(Font.BOLD);
        style.setForeground(Color.RED);
        style.setIcon(IconUtil.scaleIcon("warning", 12, 0.9F));
        style.setHorizontalTextPosition(SwingConstants.LEFT);
        // Bound plus style-driven; adding dynamic reuses the same warning style.
        styles.put(PROP_BINDING_FLAG | STYLES_FLAG, style);
        styles.put(PROP_BINDING_FLAG | STYLES_FLAG | DYNAMIC_FLAG, style);



    }


    protected Filter getPersistedFilter() {
        PersistentProperties props = designerContext.getDesignerPrefs();
        if (props == null) {
            showError(BundleUtil.get().getString("PropertyTableModel.NoPrefsError"));
            return null;
        }

        String filterName = props.getProperty(PROP_FILTER, Filter.BASIC.toString());
        // The stored name must match a constant exactly, including case; any other string makes
        // Enum.valueOf throw IllegalArgumentException.
        Filter filter = Enum.valueOf(Filter.class, filterName);
        return filter;
    }

    protected void showError(String message) {
        ErrorUtil.showError(message);
    }

    @Override
    protected boolean filterProperty(BeanProperty prop) {
        // Returning true drops the row; with a null filter nothing is dropped, not even a hidden
        // property.
        if (filter == null) return false;
        if (prop.isHidden()) return true;
        // Bound properties are kept under every filter, checked after hidden so a hidden bound
        // property is still dropped.
        if (prop.isBound()) return false;
        switch (filter) {
            case BASIC:
                return !prop.isPreferred();
            case EXPERT:
                return !prop.isExpert();
            case STANDARD:
                return prop.isExpert();
            default:
                return false;
        }
    }

    protected Filter getFilter() {
        return filter;
    }

    protected void setFilter(Filter filter) {
        // The new filter applies in memory even without preferences; only the saving is skipped,
        // and an error is shown instead.
        this.filter = filter;
        PersistentProperties props = designerContext.getDesignerPrefs();
        if (props != null) {
            props.setProperty(PROP_FILTER, filter.toString());
        } else {
            showError(BundleUtil.get().getString("PropertyTableModel.NoPrefsError"));
        }
    }

    public void notifyRowUpdated(int row) {
        fireTableRowsUpdated(row, row);
    }

    public CellStyle getCellStyleAt(int row, int col) {
        // The CellStyle returned is the instance stored in the map, so the background set below is
        // written onto that shared object on every call.
        CellStyle style = styles.get(0);

        Property p = getPropertyAt(row);
        if (p != null) {
            // Only the first column gets the flag-based style; other columns keep the default
            // style apart from the row background.
            if (p instanceof BeanProperty && col == 0) {

                BeanProperty bp = (BeanProperty) p;
                int flags = bp.getFlags();
                if (styles.containsKey(flags)) {
                    style = styles.get(flags);
                }
            }
        }
        // Even rows get BACKGROUND0 and odd rows BACKGROUND1; for row 3, 3 % 2 = 1 selects
        // BACKGROUND1.
        if (row % 2 == 0) {
            style.setBackground(BACKGROUND0);
        } else {
            style.setBackground(BACKGROUND1);
        }

        return style;
    }


    /**
     * Always true, so JIDE asks getCellStyleAt for every cell.
     */
    public boolean isCellStyleOn() {
        return true;
    }
}
