/*
 * Adds the item labels of an equipment schedule to the terms found for a component, on top of
 * those that the base property term finder collects. getTermsFor first delegates to
 * ComponentPropertyTermFinder. Then, for an EquipmentScheduleView with a non-null items dataset,
 * it reads each row's Label column and appends a TermDescriptor to the caller's list.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.EquipmentScheduleView;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class EquipmentScheduleViewTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        super.getTermsFor(component, results);

        if (component instanceof EquipmentScheduleView) {
            EquipmentScheduleView equipmentScheduleView = (EquipmentScheduleView) component;

            Dataset items = equipmentScheduleView.getItems();
            if (items != null) {
                // Keys are one-based: a label in row 0 becomes Label.1. Non-string and blank
                // labels are skipped. An ArrayIndexOutOfBoundsException from the lookup is logged
                // as a missing Label column, once per row, since the catch sits inside the loop.
                for (int i = 0; i < items.getRowCount(); i++) {
                    try {
                        Object labelName = items.getValueAt(i, "Label");

                        if (labelName instanceof String) {
                            String label = (String) labelName;
                            if (!StringUtils.isBlank(label)) {
                                results.add(new TermDescriptor(
                                        String.format("Label.%d", i + 1), label));
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        LoggerEx log = LogUtil.getLogger(getClass().getSimpleName());
                        log.info("No column named \"Label\" found in Equipment Schedule View dataset.");
                    }
                }
            }
        }
    }
}
