/*
 * Checks the rules a CommonBeanInfo subclass relies on, using a small Gauge component and its
 * GaugeBeanInfo. GaugeBeanInfo's initProperties keeps the inherited properties, drops "font", adds
 * "value", adds "mode" as an enumeration backed by Mode, and then asks for "needle", which Gauge
 * lacks. The tests read the resulting descriptors: which properties exist after that failure,
 * whether event sets are still built, the display-order numbers, and the enumeration data on
 * "mode".
 */
package com.garvozo.vision.api.designer.beans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

/**
 * The rules the component bean infos are built on: each init step fails on its own, removed
 * properties leave no gap in the display order, and enumerated properties pair names and values.
 */
class DefaultBeanInfoTest {

    /**
     * A Swing component with three read/write bean properties (value, mode, units) and no "needle"
     * accessors, so addProp("needle", ...) has nothing to bind to.
     */
    public static class Gauge extends JComponent {
        private int value;
        private int mode;
        private String units;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public String getUnits() {
            return units;
        }

        public void setUnits(String units) {
            this.units = units;
        }
    }

    /**
     * Its constants give "mode" its names and values, in declaration order.
     */
    public enum Mode { Fast, Slow }

    static class GaugeBeanInfo extends CommonBeanInfo {
        GaugeBeanInfo() {
            super(Gauge.class);
        }

        @Override
        protected void initProperties() throws IntrospectionException {
            super.initProperties();
            removeProp("font");
            addProp("value", "Value", "The value.", CAT_DATA);
            // Values are taken from Mode, so the descriptor is expected to hold Fast with 0 and
            // Slow with 1.
            addEnumProp("mode", "Mode", "The mode.", CAT_BEHAVIOR, Mode.class);
            // The gauge has no such property: the step ends here, "units" is never added.
            addProp("needle", "Needle", "", CAT_APPEARANCE);
            addProp("units", "Units", "", CAT_DATA);
        }

        /**
         * Exposes the protected findProperty so the tests can look up a descriptor by name; null
         * means the property was never added.
         */
        PropertyDescriptor find(String name) {
            return findProperty(name);
        }

        /**
         * Passes two values but only one name, so the call is expected to throw
         * IllegalArgumentException.
         */
        void addMismatchedEnum() throws IntrospectionException {
            addEnumProp("units", "Units", "", CAT_DATA, new int[]{0, 1}, new String[]{"A"});
        }
    }

    @Test
    void aFailedStepKeepsWhatItAddedAndTheLaterStepsStillRun() {
        GaugeBeanInfo info = new GaugeBeanInfo();

        assertNotNull(info.find("value"));
        assertNull(info.find("units"));
        List<String> events = new ArrayList<>();
        for (EventSetDescriptor esd : info.getEventSetDescriptors()) {
            events.add(esd.getName());
        }
        // Event sets are expected in this order even though the property step above failed, so
        // that failure must not stop the later init steps.
        assertEquals(List.of("propertyChange", "mouse", "mouseMotion"), events);
    }

    @Test
    void removedPropertiesLeaveNoGapInTheDisplayOrder() {
        PropertyDescriptor[] props = new GaugeBeanInfo().getPropertyDescriptors();

        for (int i = 0; i < props.length; i++) {
            // The display order of each descriptor must equal its array index (0, 1, 2, ...), so
            // the removed font leaves no skipped number; the property name is the failure message.
            assertEquals(i, props[i].getValue(DefaultBeanInfo.DISPLAY_ORDER_KEY), props[i].getName());
            assertNotEquals("font", props[i].getName());
        }
    }

    @Test
    void enumeratedPropertiesPairEachNameWithItsValue() {
        GaugeBeanInfo info = new GaugeBeanInfo();

        // The enumeration data is one flat array read in groups of three: name, value, and a third
        // slot this test doesn't check.
        Object[] values = (Object[]) info.find("mode").getValue("enumerationValues");

        // Indices 0 and 1 are Fast with 0, and indices 3 and 4 are Slow with 1.
        assertArrayEquals(new Object[]{"Fast", 0, "Slow", 1},
                new Object[]{values[0], values[1], values[3], values[4]});
        assertThrows(IllegalArgumentException.class, info::addMismatchedEnum);
        // The rejected call must not leave a half-added "units" property behind.
        assertNull(info.find("units"));
    }
}
