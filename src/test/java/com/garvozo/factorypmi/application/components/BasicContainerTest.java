/*
 * Tests how BasicContainer holds its children: children are scaled when their group or root is
 * resized, each child gets a unique name and refused renames are kept out, radio buttons are
 * exclusive only within their own container, and a nested default button reaches the window. The
 * `@BeforeAll` step sets up localization, turns off error dialogs and turns relative layout on
 * before any test builds a container.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.ignition.client.util.gui.ErrorUtil;

import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A Vision container holding its children: their layout, names, radio groups and default button. */
class BasicContainerTest {

    /**
     * Runs once for the class. The localization manager is created only if none exists yet, so
     * other test classes in the same JVM share it.
     */
    @BeforeAll
    static void client() {
        ClientFixture.localization();
        System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, "true"); // a refused rename is reported
        // a client scales with relative layout on; a designer workspace made earlier in this JVM turns it off for all
        FPMILayout.setRelativeEnabled(true);
    }

    /**
     * Sets the bounds and the preferred bounds to the same rectangle, so each component starts at
     * its design size. The expected numbers in the scaling test are then just these values times
     * the resize factor. Returns the component so a declaration can name, place and keep it in one
     * line.
     */
    private static <T extends JComponent> T at(T c, String name, double x, double y, double w, double h) {
        c.setName(name);
        Rectangle2D r = new Rectangle2D.Double(x, y, w, h);
        FPMILayout.setBounds(c, r);
        FPMILayout.setPreferredBounds(c, r);
        return c;
    }

    @Test
    void aGroupHoldsItsChildrenAndScalesThemWithTheContainerItIsIn() {
        BasicContainer root = at(new BasicContainer(), "Root Container", 0, 0, 200, 100);
        BasicContainer group = at(new BasicContainer(), "Group", 20, 10, 100, 50);
        group.setGroup(true);
        PMILabel a = at(new PMILabel(), "A", 0, 0, 50, 25);
        PMILabel b = at(new PMILabel(), "B", 50, 25, 50, 25);
        group.addComponent(a);
        group.addComponent(b);
        root.addComponent(group);

        // The root goes from its preferred 200x100 to 400x200, a factor of 2 on both axes, so the
        // group at (20,10,100,50) becomes (40,20,200,100).
        root.setSize(400, 200);
        root.doLayout();
        // The group is laid out after the root because the root's layout is what changes the
        // group's size. The children are then scaled from 100x50 to 200x100: A (0,0,50,25) becomes
        // (0,0,100,50) and B (50,25,50,25) becomes (100,50,100,50).
        group.doLayout();
        assertEquals(new Rectangle(40, 20, 200, 100), group.getBounds());
        assertEquals(new Rectangle(0, 0, 100, 50), a.getBounds());
        assertEquals(new Rectangle(100, 50, 100, 50), b.getBounds());
        // Children are found by the name they were given.
        assertSame(b, group.getComponent("B"));
        assertEquals(0, group.getPosition(b)); // the newest child is in front
    }

    @Test
    void childrenGetUniqueNamesAndARenameMustStayUniqueAndValid() {
        BasicContainer c = new BasicContainer("Root Container");
        List<String> names = new ArrayList<>();
        for (String name : new String[]{"Label", "Label", "Label", "Tank 3", "Tank 3"}) {
            PMILabel l = new PMILabel();
            l.setName(name);
            c.addComponent(l);
            names.add(l.getName());
        }
        // A repeated plain name gets a counter appended: the second "Label" becomes "Label 1" and
        // the third "Label 2". A repeated name that already ends in a number has that number
        // raised instead, so the second "Tank 3" becomes "Tank 4".
        assertEquals(List.of("Label", "Label 1", "Label 2", "Tank 3", "Tank 4"), names);

        PMILabel l = (PMILabel) c.getComponent("Label 1");
        // Each of these renames is refused and the name stays "Label 1": a name a sibling already
        // has, one with a dot, one starting "_root", and an empty one.
        for (String refused : new String[]{"Label", "a.b", "_root", ""}) {
            l.setName(refused);
            assertEquals("Label 1", l.getName());
        }
        l.setName("Pump (2)");
        assertEquals("Pump (2)", l.getName());
        // sanitizeName replaces a dot with an underscore and appends "X" to "_parent", unlike the
        // rename above, which refuses such names.
        assertEquals("a_b", BasicContainer.sanitizeName("a.b"));
        assertEquals("_parentX", BasicContainer.sanitizeName("_parent"));

        // A plain add of a non-Vision label throws, and so does setting another layout manager;
        // children go through addComponent.
        assertThrows(RuntimeException.class, () -> c.add(new JLabel()));
        assertThrows(IllegalArgumentException.class, () -> c.setLayout(new FlowLayout()));
    }

    @Test
    void radioButtonsOfAContainerSelectOneAtATimeAndItsDefaultButtonIsTheWindows() {
        BasicContainer c = new BasicContainer("Group");
        PMIRadioButton a = new PMIRadioButton();
        PMIRadioButton b = new PMIRadioButton();
        PMIRadioButton other = new PMIRadioButton();
        c.addComponent(a);
        c.addComponent(b);
        // This radio button sits in a different container, so it is in a different selection
        // group.
        new BasicContainer("Other").addComponent(other);
        a.setSelected(true);
        other.setSelected(true);
        // Selecting b clears a, which is in the same container, while other stays selected.
        b.setSelected(true);
        assertFalse(a.isSelected());
        assertTrue(other.isSelected());
        // Once removed, b is no longer in the container's group, so selecting a leaves b selected.
        c.remove(b);
        a.setSelected(true);
        assertTrue(b.isSelected());

        PMIButton ok = new PMIButton();
        ok.setDefaultBtn(true);
        c.addComponent(ok);
        // The default button sits two containers deep (root, then group) and still becomes the
        // window's default button once the root is its content pane.
        BasicContainer root = new BasicContainer("Root Container");
        root.addComponent(c);
        FPMIWindow w = new FPMIWindow("Dialog");
        w.setContentPane(root);
        assertSame(ok, w.getRootPane().getDefaultButton());
    }
}
