/*
 * Drives one shared designer through editing windows on the Swing event thread and checks each
 * result. The first test drops a button, then moves, resizes, groups, copies and pastes it, and
 * undoes each edit in reverse order. The other tests check three things: a pasted binding keeps
 * only a source that the target window has, a parameter typed into a placed template holder
 * becomes its saved parameter value, and the security panel's restriction list fills and sizes
 * itself for a selected label. The harness is started once before all tests and stopped after all
 * of them.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.interchange.PropertyBindingConfig;
import com.garvozo.factorypmi.application.components.PMIButton;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.template.PublicCustomProperty;
import com.garvozo.factorypmi.application.components.template.TemplateHolder;
import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.property.MultiBeanInfo;
import com.garvozo.factorypmi.designer.tools.ComponentSecurityPanel;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.gui.tristate.TristateCheckboxList;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.designer.palette.PaletteItem;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.FeatureDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Editing a window in the workspace: create, drop, move, resize, group, copy and paste, undo. */
class WindowEditingTest {
    /**
     * The one designer that every test uses, set by start and released by stop.
     */
    static DesignerHarness designer;

    @BeforeAll
    static void start() throws Exception {
        designer = DesignerHarness.start();
    }

    @AfterAll
    static void stop() throws Exception {
        designer.stop();
    }

    /**
     * Runs the callable on the AWT event thread and waits for it. The result comes back through a
     * one-slot array, because a lambda cannot assign a local. An Exception from the callable is
     * stored and rethrown as is on the calling thread. An Error, such as a failed assertion inside
     * the block, is not caught here, so invokeAndWait reports it wrapped in an
     * InvocationTargetException, and the test still fails. invokeAndWait throws if it is called
     * from the event thread itself, so calls must not be nested. The unchecked cast relies on the
     * caller's type argument.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        Object[] r = new Object[1];
        Exception[] f = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                r[0] = c.call();
            } catch (Exception e) {
                f[0] = e;
            }
        });
        if (f[0] != null) {
            throw f[0];
        }
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }

    @Test
    void windowIsCreatedEditedAndEachEditUndone() throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        FPMIWindow window = designer.newWindow("Main");
        assertEquals("Main", window.getName());
        // A new window is also stored as a project resource under its name.
        assertTrue(designer.project.getResource(WindowInfo.RESOURCE_TYPE.subPath("Main")).isPresent());

        VisionContainer root = (VisionContainer) window.getRootContainer();
        UndoManager undo = UndoManager.getInstance();

        // drop a button from the palette
        PaletteItem item = designer.paletteItem(PMIButton.class);
        // The button is created from the palette item and added through the workspace. The final
        // undo of this test reverses that add, leaving the button with no parent.
        JComponent button = onEdt(() -> {
            JComponent c = item.createComponent(designer.hook, (JComponent) root);
            ws.add(root, c);
            return c;
        });
        assertSame(root, button.getParent());

        // move and resize it, as the selection tool does through the workspace's delegate
        DesignableDelegate delegate = ws.getItemDelegate(window);
        // Bounds taken before the move, passed to notifyObjectsMoved as the old position. The
        // move's undo is checked against before.getX().
        Rectangle2D before = FPMILayout.getBounds(button);
        onEdt(() -> {
            // The new origin (40, 30) is in the root's coordinates, so the button's x becomes 40.
            delegate.moveObject(button, new Point2D.Double(40, 30));
            delegate.notifyObjectsMoved(List.of(button), Map.of(button, before));
            return null;
        });
        assertEquals(40, button.getX());
        // Taken after the move, so the resize records the moved bounds as its old ones, and
        // undoing the resize must restore moved's width.
        Rectangle2D moved = FPMILayout.getBounds(button);
        onEdt(() -> {
            // Same origin, new size 150 x 60, so only the width and height change.
            delegate.scaleObject(button, new Rectangle2D.Double(40, 30, 150, 60));
            delegate.notifyObjectsMoved(List.of(button), Map.of(button, moved));
            return null;
        });
        assertEquals(150, button.getWidth());

        // group it with a second component
        JComponent second = onEdt(() -> {
            JComponent c = item.createComponent(designer.hook, (JComponent) root);
            ws.add(root, c);
            return c;
        });
        onEdt(() -> {
            // Both buttons are selected before the group action. The group is a new
            // VisionContainer that replaces root as the button's parent.
            ws.setSelectedItems(List.of(button, second));
            ws.getHandler().makeGroup.actionPerformed(null);
            return null;
        });
        assertInstanceOf(VisionContainer.class, button.getParent());
        assertTrue(button.getParent() != root);

        // copy and paste the group
        int before2 = ((JComponent) root).getComponentCount();
        onEdt(() -> {
            ws.setSelectedItems(List.of((JComponent) button.getParent()));
            assertNotNull(ws.getEditActionHandler().doCopy(), "copied");
            // startPaste(false) only arms a pending paste; doPaste then places it in root at (200,
            // 200).
            ws.getEditActionHandler().startPaste(false);
            assertTrue(ws.getEditActionHandler().isPastePending(), "paste pending");
            ws.getEditActionHandler().doPaste(root, new Point(200, 200));
            return null;
        });
        assertEquals(before2 + 1, ((JComponent) root).getComponentCount());

        // and undo each edit, last first
        onEdt(undo::undo); // paste
        assertEquals(before2, ((JComponent) root).getComponentCount());
        onEdt(undo::undo); // group
        assertSame(root, button.getParent());
        onEdt(undo::undo); // add of the second button
        assertEquals(null, second.getParent());
        onEdt(undo::undo); // resize
        assertEquals(moved.getWidth(), button.getWidth(), 0.5);
        onEdt(undo::undo); // move
        assertEquals(before.getX(), button.getX(), 0.5);
        onEdt(undo::undo); // add
        assertEquals(null, button.getParent());
        assertNotNull(window);
    }

    @Test
    void pastedBindingsKeepOnlySourcesTheTargetWindowHas() throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        CopyPasteHandler handler = ws.getEditActionHandler();
        onEdt(() -> {
            // "<objects/>" holds no components, so no paste is left pending.
            handler.startPaste("<objects/>", false);
            return null;
        });
        assertTrue(!handler.isPastePending(), "text that holds no copied components starts no paste");

        FPMIWindow first = designer.newWindow("First");
        VisionContainer firstRoot = (VisionContainer) first.getRootContainer();
        PMILabel source = new PMILabel();
        PMIButton bound = new PMIButton();
        onEdt(() -> {
            source.setName("Src");
            source.setText("abc");
            bound.setName("Bound");
            ws.add(firstRoot, source);
            ws.add(firstRoot, bound);
            // Binds the button's text to the label's text by the path "Root Container.Src.text",
            // which resolves in the first window.
            designer.hook.configureBinding(bound, "text", new PropertyBindingConfig("Root Container.Src.text", false, false));
            ws.setSelectedItems(List.of(bound));
            // Copy and paste run in one event-thread block. The pasted copy becomes the selection,
            // which is read after the block.
            handler.doCopy();
            // pasted into the same window, the binding finds its source again
            handler.startPaste(false);
            handler.doPaste(firstRoot, new Point(10, 100));
            return null;
        });
        JComponent sameWindowCopy = ws.getSelectedItems().get(0);
        assertTrue(sameWindowCopy != bound);
        // One adapter on the copy shows that the binding was kept, since Src exists in the first
        // window.
        assertEquals(1, first.getInteractionController().getAllAdaptersForTarget(sameWindowCopy).length);

        FPMIWindow second = designer.newWindow("Second");
        VisionContainer secondRoot = (VisionContainer) second.getRootContainer();
        // Pastes the earlier copy again without a new doCopy, into a window that has no Src.
        onEdt(() -> {
            handler.startPaste(false);
            handler.doPaste(secondRoot, new Point(10, 10));
            return null;
        });
        JComponent otherWindowCopy = ws.getSelectedItems().get(0);
        assertSame(secondRoot, otherWindowCopy.getParent());
        assertEquals(0, second.getInteractionController().getAllAdaptersForTarget(otherWindowCopy).length,
            "a binding whose source is not in the window is left out");
    }

    @Test
    void aParameterSetOnAPlacedTemplateIsShownAndKeptForTheSave() throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        // The template has one custom property, Speed, an Integer with default 0.
        VisionTemplate template = new VisionTemplate();
        template.setName("Motor");
        template.setSize(100, 40);
        template.setDynamicProps(new TreeMap<>(Map.of("Speed", new PublicCustomProperty("Speed", "", Integer.class, 0))));
        // Queues "Motor" as the answer to the next dialog the designer shows.
        DesignerHarness.answerNextDialog("Motor");
        Object[] created = new Object[1];
        // Posted with invokeLater, so the test thread keeps going while the template is created.
        // await polls until the callback fills created[0].
        EventQueue.invokeLater(() -> designer.hook.addNewTemplate(null, template, p -> created[0] = p));
        DesignerHarness.await(() -> created[0] != null);

        FPMIWindow window = designer.newWindow("Placed");
        TemplateHolder holder = onEdt(() -> {
            TemplateHolder h = new TemplateHolder();
            h.setName("Holder");
            ws.add((VisionContainer) window.getRootContainer(), h);
            // The path is set after the add, and the template loads later, hence the await for
            // getLoadedTemplate.
            h.setTemplatePath("Motor");
            return h;
        });
        DesignerHarness.await(() -> holder.getLoadedTemplate() != null);
        // 37 typed into the holder's Speed row: the property table writes it as it writes any row
        FeatureDescriptor speed = Arrays.stream(holder.getProperties())
            .filter(d -> "Speed".equals(d.getName())).findFirst().orElseThrow();
        onEdt(() -> {
            // setBeanValue is the property table's write path. The value 37 must show both as the
            // property value and in getParameterValues.
            MultiBeanInfo.setBeanValue(holder, 37, speed, true);
            return null;
        });
        assertEquals(37, holder.getPropertyValue("Speed"));
        assertEquals(Map.of("Speed", 37), holder.getParameterValues(), "the value the window is saved with");
    }

    @Test
    void theRestrictionsASelectedComponentCanHaveAreListedToTick() throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        FPMIWindow window = designer.newWindow("Secured");
        ComponentSecurityPanel panel = ws.getFrames().stream().filter(f -> f instanceof ComponentSecurityPanel)
            .map(f -> (ComponentSecurityPanel) f).findFirst().orElseThrow();
        // the panel's second list: the restrictions, laid out (empty) as the panel shows
        List<JList<?>> lists = new ArrayList<>();
        // The predicate returns !lists.add(l), which is false because adding to an ArrayList
        // returns true. The search therefore never stops on a match, visits every
        // TristateCheckboxList, and collects them in order; index 1 is the second list.
        DesignerHarness.find(panel, TristateCheckboxList.class, l -> !lists.add(l));
        JList<?> restrictions = lists.get(1);
        // Computes the preferred size while the list is still empty, before any selection fills
        // it.
        onEdt(restrictions::getPreferredSize);

        PMILabel label = new PMILabel();
        onEdt(() -> {
            label.setName("Label");
            ws.add((VisionContainer) window.getRootContainer(), label);
            ws.setSelectedItems(List.of(label));
            return null;
        });
        assertTrue(restrictions.getModel().getSize() > 0, "the label's restrictions");
        // the list is as tall as its restrictions, so its scroll pane shows them
        int height = onEdt(() -> restrictions.getPreferredSize().height);
        // Requires at least 10 px per row; for example, 6 restrictions need a height of 60 or
        // more.
        assertTrue(height >= restrictions.getModel().getSize() * 10, "height " + height);
    }
}
