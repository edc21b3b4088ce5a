/*
 * Drives the style customizer of a label and of a multi-state indicator the way a user would, then
 * checks the styles dataset each commit leaves on the component. Each test builds a customizer
 * with setObjects, changes its table model or check boxes, calls tryCommit and reads the
 * component's styles back. Two tests then open a second customizer on the written styles and
 * commit it unchanged, asserting the dataset comes back equal. The client start and the bean-info
 * search path are set once for the class, before any customizer is made.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMIMultiStateIndicator;
import com.garvozo.factorypmi.designer.property.TestDesignerContext;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.beans.BeanInfoFactory;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.BorderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The style customizer writes the styles it describes to the component as its styles dataset:
 * the driving property's column, then one column per styled property.
 */
class StyleCustomizerTest {

    @BeforeAll
    static void beanInfos() {
        // Both calls are static and run once for the whole class, before the first test creates a
        // customizer.
        TestDesignerContext.startClient();
        BeanInfoFactory.addSearchPath("com.garvozo.factorypmi.designer.beaninfo");
    }

    /**
     * Opens a customizer on the one label, picks its text property as the driving property and
     * ticks background as the only styled property. The model then starts with text at column 0
     * and background at column 1.
     */
    private static StyleCustomizer customizerFor(PMILabel label) {
        StyleCustomizer customizer = new StyleCustomizer();
        customizer.setObjects(Collections.singletonList(label));
        customizer.drivingCombo.setSelectedItem(customizer.properties.get("text"));
        customizer.styledChecks.get("background").doClick();
        return customizer;
    }

    @Test
    void writesTheStylesToTheComponent() {
        PMILabel label = new PMILabel();
        StyleCustomizer customizer = customizerFor(label);
        // One row: "Alarm" in column 0 (text) and red in column 1 (background).
        customizer.model.addRow();
        customizer.model.setValueAt("Alarm", 0, 0);
        customizer.model.setValueAt(Color.RED, 0, 1);

        customizer.tryCommit();

        Dataset styles = label.getStyles();
        // The written column order follows the customizer: the driving property first, then each
        // styled property.
        assertEquals(Arrays.asList("text", "background"), styles.getColumnNames());
        assertEquals(1, styles.getRowCount());
        assertEquals("Alarm", styles.getValueAt(0, 0));
        assertEquals(Color.RED, styles.getValueAt(0, 1));

        // Styles without animation columns open again as they were written.
        StyleCustomizer again = new StyleCustomizer();
        again.setObjects(Collections.singletonList(label));
        again.tryCommit();
        // An unchanged second customizer must reproduce an equal dataset, so reading the styles in
        // and writing them out are inverse for this shape.
        assertEquals(styles, label.getStyles());
    }

    @Test
    void animatedRowsOfOneValueAreNumberedAndRowsWithoutAValueAreLeftOut() {
        PMILabel label = new PMILabel();
        StyleCustomizer customizer = customizerFor(label);
        // With animation on, the dataset gains index and duration columns after the styled ones.
        customizer.animatedCheck.doClick();
        // Three rows with text values Alarm, Alarm and null; no background is set on any of them.
        for (String value : new String[]{"Alarm", "Alarm", null}) {
            customizer.model.addRow();
            customizer.model.setValueAt(value, customizer.model.getRowCount() - 1, 0);
        }

        customizer.tryCommit();

        Dataset styles = label.getStyles();
        assertEquals(Arrays.asList("text", "background", StyleListener.ANIMATION_INDEX, StyleListener.ANIMATION_DURATION),
                styles.getColumnNames());
        // Worked case: the null row is dropped, leaving two rows. Both share the value Alarm, so
        // they get animation indices 0 and 1 in row order.
        assertEquals(2, styles.getRowCount());
        assertEquals(0, styles.getValueAt(0, 2));
        assertEquals(1, styles.getValueAt(1, 2));

        // Opening the customizer again shows the styles as they were written.
        StyleCustomizer again = new StyleCustomizer();
        again.setObjects(Collections.singletonList(label));
        again.tryCommit();
        assertEquals(styles, label.getStyles());
    }

    @Test
    void withoutStyledPropertiesTheComponentHasNoStyles() {
        PMILabel label = new PMILabel();
        StyleCustomizer customizer = customizerFor(label);
        // A second click unticks background, leaving no styled property; the row added next has
        // only a driving value.
        customizer.styledChecks.get("background").doClick();
        customizer.model.addRow();

        customizer.tryCommit();

        // No styled column means no styles dataset at all, not an empty one.
        assertNull(label.getStyles());
    }

    @Test
    void theIndicatorsTextBordersAreEditedAsBordersAndKeptAsText() {
        PMIMultiStateIndicator indicator = new PMIMultiStateIndicator();
        // initialize gives the indicator its starting styles, which the customizer shows as rows 0
        // and 1.
        indicator.initialize();
        StyleCustomizer customizer = new StyleCustomizer();
        customizer.setObjects(Collections.singletonList(indicator));
        // The border column is looked up in the model's column list, because its position depends
        // on the indicator's styled properties.
        int col = customizer.model.columns.indexOf("border");

        // Opens an edit in row 0 and sets a 3-pixel red line border through the cell's value
        // editor, as choosing one in the border editor would.
        customizer.table.editCellAt(0, col);
        ((StyleCustomizer.ValueEditor) customizer.table.getCellEditor()).editor.setValue(BorderFactory.createLineBorder(Color.RED, 3));
        customizer.tryCommit();

        Dataset styles = indicator.getStyles();
        // Borders are kept as strings in the dataset. The edited row holds the text for the red
        // 3-pixel line, and row 1, never edited, keeps its black 1-pixel line as text.
        assertEquals(String.class, styles.getColumnType(styles.getColumnIndex("border")));
        assertEquals("border(line;color(255,0,0,255);3)", styles.getValueAt(0, "border"));
        assertEquals("border(line;color(0,0,0,255);1)", styles.getValueAt(1, "border"));
    }
}
