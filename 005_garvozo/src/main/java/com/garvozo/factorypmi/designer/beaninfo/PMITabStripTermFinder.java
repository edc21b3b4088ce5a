/*
 * Collects translatable terms for a tab strip. After the inherited property terms, it walks every
 * row of the tab data and offers that tab's display name and mouseover text to addAttribute.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.tabstrip.PMITabStrip;
import com.garvozo.factorypmi.application.components.tabstrip.TabAttribute;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.Dataset;

import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class PMITabStripTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        super.getTermsFor(component, results);
        if (component instanceof PMITabStrip) {
            PMITabStrip ts = (PMITabStrip) component;
            Dataset ds = ts.getTabData();
            for (int i = 0; i < ds.getRowCount(); i++) {
                addAttribute(TabAttribute.DISPLAY_NAME, i, ds, results);
                addAttribute(TabAttribute.MOUSEOVER_TEXT, i, ds, results);
            }
        }

    }

    /**
     * Skips blank values; otherwise the key is the row's NAME value, a dot, then the attribute's
     * name, so a row named "Home" yields a key starting "Home.".
     */
    protected void addAttribute(TabAttribute attr, int row, Dataset ds, List<TermDescriptor> terms) {
        String v = attr.getString(row, ds);
        if (!StringUtils.isBlank(v)) {
            terms.add(new TermDescriptor(String.format("%s.%s", TabAttribute.NAME.getString(row, ds), attr.getName()), v));
        }
    }

}
