package com.garvozo.factorypmi.designer.property;

import com.garvozo.factorypmi.application.components.statuschart.PMIStatusChart;
import com.garvozo.factorypmi.application.components.tabstrip.PMITabStrip;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.property.customizers.statuschart.SeriesPropertiesCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.tabstrip.TabStripCustomizer;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The customizer dialog takes the size its customizer's table layouts ask for. */
class CustomizerDialogTest {

    @Test
    void statusChartAndTabStripCustomizersOpenAtAUsableSize() throws Exception {
        DesignerHarness designer = DesignerHarness.start();
        try {
            assertUsable(designer, new SeriesPropertiesCustomizer(), new PMIStatusChart());
            assertUsable(designer, new TabStripCustomizer(), new PMITabStrip());
        } finally {
            designer.stop();
        }
    }

    private static void assertUsable(DesignerHarness designer, Component customizer, Object bean) throws Exception {
        Dimension size = onEdt(() -> {
            CustomizerDialog dialog = new CustomizerDialog(designer.context, customizer, List.of(bean),
                designer.hook.getWorkspace().getPropertyTablePanel());
            dialog.dispose();
            return dialog.getSize();
        });
        assertTrue(size.width > 500 && size.height > 300, customizer.getClass().getSimpleName() + " opens at " + size);
    }
}
