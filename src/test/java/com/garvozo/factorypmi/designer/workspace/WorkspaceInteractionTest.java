/*
 * Uses the window workspace of one shared designer through synthetic mouse, key and drag-and-drop
 * events, mostly sent to the selected design panel's interaction layer. It checks the selection,
 * placement, painting and preview behaviour that follow. All tests share a harness, its workspace
 * and the window "Clicks", all created once. Before each test that window becomes the selected
 * container and the selection tool becomes the current tool. Helpers add fixed-size buttons, click
 * or right-click the layer, and paint the layer into an image. Tests that switch to preview
 * restore design time in a finally block, so later tests start at design time.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.factorypmi.application.components.PMIButton;
import com.garvozo.factorypmi.application.components.PMIDateTimeSelector;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMITextArea;
import com.garvozo.factorypmi.application.components.TemplateRepeater;
import com.garvozo.factorypmi.application.components.VisionAdvancedTable;
import com.garvozo.factorypmi.application.components.tabstrip.PMITabStrip;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.palette.model.PaletteImpl;
import com.garvozo.factorypmi.designer.palette.views.CollapsiblePanePalette;
import com.garvozo.factorypmi.designer.projectproperties.DesignerWindowEditPropsPanel;
import com.garvozo.factorypmi.designer.workspace.tools.InstantiationTool;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.designer.designable.IHandle;
import com.garvozo.ignition.designer.designable.InteractionLayer;
import com.garvozo.ignition.designer.host.ProjectPropertiesDialog;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.designer.palette.PaletteItem;
import com.jidesoft.grid.QuickFilterField;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The window workspace used with the mouse and keys: clicks, the project browser's selection, drops
 * from the palette, click-placed components, nudges and template tabs.
 */
class WorkspaceInteractionTest {
    /**
     * Shared by every test. Nothing here removes the components that tests add, so they accumulate
     * in root.
     */
    static DesignerHarness designer;
    static WindowWorkspace ws;
    static FPMIWindow window;
    static JComponent root;

    @BeforeAll
    static void start() throws Exception {
        designer = DesignerHarness.start();
        ws = designer.hook.getWorkspace();
        window = designer.newWindow("Clicks");
        root = (JComponent) window.getRootContainer();
    }

    /** Each test works in the window, with the selection tool. */
    @BeforeEach
    void selectWindow() throws Exception {
        // Reselects the window because some tests switch the selected container to a template or
        // another window. Tests that set an instantiation tool rely on this reset to get the
        // selection tool back.
        onEdt(() -> {
            ws.setSelectedContainer(window);
            ws.setCurrentTool(ws.getSelectionTool());
            return null;
        });
    }

    @AfterAll
    static void stop() throws Exception {
        designer.stop();
    }

    /**
     * Looked up on each call because the selected design panel follows the selected container.
     */
    static InteractionLayer layer() {
        return ws.getSelectedDesignPanel().getInteractionLayer();
    }

    /** The interaction layer painted into an image of its size (on the event thread). */
    static BufferedImage paintLayer() {
        // A new ARGB image is fully transparent, so any pixel with nonzero alpha was painted by
        // the layer. Callers must run this on the event thread.
        BufferedImage im = new BufferedImage(layer().getWidth(), layer().getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = im.getGraphics();
        layer().paint(g);
        g.dispose();
        return im;
    }

    /**
     * Every button is 100 x 24, placed at (x, y) in root's coordinates through FPMILayout before
     * it is added.
     */
    static PMIButton addButton(String name, int x, int y) throws Exception {
        return onEdt(() -> {
            PMIButton b = new PMIButton();
            b.setName(name);
            FPMILayout.setBounds(b, new Rectangle2D.Double(x, y, 100, 24));
            ws.add((VisionContainer) root, b);
            return b;
        });
    }

    static void click(Point p) throws Exception {
        onEdt(() -> {
            // Press and release share one point and one time with no drag between them, so the
            // current tool sees a plain left click. The point must be in layer coordinates.
            long now = System.currentTimeMillis();
            layer().dispatchEvent(new MouseEvent(layer(), MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK,
                p.x, p.y, 1, false, MouseEvent.BUTTON1));
            layer().dispatchEvent(new MouseEvent(layer(), MouseEvent.MOUSE_RELEASED, now, 0, p.x, p.y, 1, false,
                MouseEvent.BUTTON1));
            return null;
        });
    }

    /** Right-clicks the layer at the point; the menu path it shows (then closed). */
    private MenuElement[] rightClick(Point m) throws Exception {
        return onEdt(() -> {
            long now = System.currentTimeMillis();
            // The press is marked as the popup trigger. The selected path then starts with the
            // shown popup, and clearing the path closes it so no menu stays open for later tests.
            layer().dispatchEvent(new MouseEvent(layer(), MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON3_DOWN_MASK,
                m.x, m.y, 1, true, MouseEvent.BUTTON3));
            layer().dispatchEvent(new MouseEvent(layer(), MouseEvent.MOUSE_RELEASED, now, 0, m.x, m.y, 1, false,
                MouseEvent.BUTTON3));
            MenuElement[] shown = MenuSelectionManager.defaultManager().getSelectedPath();
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return shown;
        });
    }

    @Test
    void aClickSelectsTheComponentUnderItAndARightClickShowsTheSelectionsMenu() throws Exception {
        PMIButton button = addButton("Clicked", 40, 30);
        onEdt(() -> {
            ws.setSelectedItems(List.of());
            return null;
        });
        // near the button's bottom edge, where it is drawn on the layer
        click(SwingUtilities.convertPoint(button, 3, button.getHeight() - 3, layer()));
        assertEquals(List.of(button), ws.getSelectedItems());

        // in the button's middle, away from the selection's handles
        Point m = SwingUtilities.convertPoint(button, button.getWidth() / 2, button.getHeight() / 2, layer());
        MenuElement[] path = rightClick(m);
        // The first element of the path is the popup that the right-click opened.
        assertInstanceOf(ComponentPopup.class, path[0]);
    }

    @Test
    void aRightClickOnAComponentOfTheSelectionKeepsTheSelection() throws Exception {
        PMIButton one = addButton("One", 200, 30);
        PMIButton two = addButton("Two", 200, 80);
        Point m = SwingUtilities.convertPoint(one, one.getWidth() / 2, one.getHeight() / 2, layer());
        onEdt(() -> {
            ws.setSelectedItems(one, two);
            return null;
        });
        // The click lands on one, which is already in the two-item selection, so the selection
        // must stay as it was.
        rightClick(m);
        assertEquals(List.of(one, two), ws.getSelectedItems());
    }

    @Test
    void theSelectionsHandlesAreNotPaintedInPreview() throws Exception {
        PMIButton button = addButton("Previewed", 40, 130);
        try {
            BufferedImage image = onEdt(() -> {
                ws.setSelectedItems(button);
                // setDesignTime(false) switches to preview. The loop then reads each pixel's alpha
                // with an unsigned shift by 24, and every value must be 0.
                ws.setDesignTime(false);
                return paintLayer();
            });
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    assertEquals(0, image.getRGB(x, y) >>> 24, "painted at " + x + "," + y);
                }
            }
        } finally {
            onEdt(() -> {
                ws.setDesignTime(true);
                return null;
            });
        }
    }

    @Test
    void aGuideAddedWithViewAddGuideIsDrawnAcrossTheWindow() throws Exception {
        JMenuBar bar = new JMenuBar();
        // The workspace menu is merged into a fresh bar so its items can be searched. Only direct
        // components of each top menu are checked for "Add Guide".
        ws.getMenu().mergeInto(bar);
        JMenuItem add = (JMenuItem) IntStream.range(0, bar.getMenuCount())
            .mapToObj(i -> bar.getMenu(i).getMenuComponents()).flatMap(Arrays::stream)
            .filter(c -> c instanceof JMenuItem i && "Add Guide".equals(i.getText())).findFirst().orElseThrow();
        onEdt(() -> {
            ws.setSelectedItems(List.of());
            return null;
        });
        // the dialog's defaults: horizontal, at 100
        DesignerHarness.answerNextDialog(null);
        // Clicked through invokeLater so the dialog does not hold the test thread. await waits
        // until a guide exists.
        EventQueue.invokeLater(add::doClick);
        DesignerHarness.await(() -> !ws.getSelectedDesignPanel().getGuides().isEmpty());
        BufferedImage image = onEdt(WorkspaceInteractionTest::paintLayer);
        // zoom converts the guide's window position 100 into layer pixels. x = 5 lies just inside
        // the left edge, on the horizontal line.
        int y = ws.getSelectedDesignPanel().zoom(100);
        assertEquals(InteractionLayer.GUIDE_COLOR.getRGB(), image.getRGB(5, y));
    }

    @Test
    void aComponentSelectedInTheProjectBrowserIsSelectedInTheWindow() throws Exception {
        PMIButton button = addButton("Browsed", 40, 80);
        onEdt(() -> {
            ws.setSelectedItems(List.of());
            // Both selections are cleared first, so only the node's select can make the button
            // selected.
            designer.browserRoot.getSelectionModel().clearSelection();
            // The node path follows the project tree: the window name, its root container, then
            // the button's name.
            AbstractNavTreeNode node = designer.browserRoot.findChild("Vision").findChild("windows")
                .findChild("Clicks").findChild("Root Container").findChild("Browsed");
            node.select();
            return null;
        });
        assertEquals(List.of(button), ws.getSelectedItems());
    }

    @Test
    void aComponentDraggedFromThePaletteLandsWhereItIsDroppedLaidOut() throws Exception {
        PaletteItem item = designer.paletteItem(PMITextArea.class);
        // Reports support for the palette item flavor only and returns the item for any flavor
        // requested. StringSelection supplies the rest of Transferable.
        Transferable t = new StringSelection("") {
            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor == PaletteImpl.PALETTEITEM_DATAFLAVOR;
            }

            @Override
            public Object getTransferData(DataFlavor flavor) {
                return item;
            }
        };
        // One-slot arrays let the anonymous event classes record the drag answer and the drop
        // outcome.
        int[] accepted = {-1};
        boolean[] completed = {false};
        onEdt(() -> {
            DropTarget target = layer().getDropTarget();
            DropTargetContext context = target.getDropTargetContext();
            // The point (120, 150) in root coordinates, converted to the layer, where the drop
            // target is attached.
            Point p = SwingUtilities.convertPoint(root, 120, 150, layer());
            // The events are subclassed because their accept and reject methods would otherwise go
            // to a real drag source. dragOver is sent first, as a real drag does, and its answer
            // is recorded.
            target.dragOver(new DropTargetDragEvent(context, p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return t.isDataFlavorSupported(flavor);
                }

                @Override
                public void acceptDrag(int action) {
                    accepted[0] = action;
                }

                @Override
                public void rejectDrag() {
                    accepted[0] = DnDConstants.ACTION_NONE;
                }
            });
            // The drop uses the same point. acceptDrop and rejectDrop do nothing, and dropComplete
            // records whether the workspace reports success.
            target.drop(new DropTargetDropEvent(context, p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return t.isDataFlavorSupported(flavor);
                }

                @Override
                public Transferable getTransferable() {
                    return t;
                }

                @Override
                public void acceptDrop(int action) {
                }

                @Override
                public void rejectDrop() {
                }

                @Override
                public void dropComplete(boolean success) {
                    completed[0] = success;
                }
            });
            return null;
        });
        assertEquals(DnDConstants.ACTION_COPY, accepted[0]);
        assertTrue(completed[0], "the drop is done");
        JComponent dropped = ws.getSelectedItems().get(0);
        assertInstanceOf(PMITextArea.class, dropped);
        assertSame(root, dropped.getParent());
        // The location equals the drop point in root's coordinates, so no offset is applied.
        assertEquals(new Point(120, 150), dropped.getLocation());
        // laid out, so it paints its text where it was dropped
        assertTrue(((PMITextArea) dropped).getViewport().getWidth() > 0, "the text area's view is laid out");
    }

    @Test
    void aGzippedSvgFileDroppedOnTheWindowIsImportedAsShapes(@TempDir Path dir) throws Exception {
        // A gzipped SVG with a 40 x 20 canvas and one rectangle, written to a temporary file.
        File svgz = dir.resolve("gauge.svgz").toFile();
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(svgz))) {
            out.write("<svg xmlns='http://www.w3.org/2000/svg' width='40' height='20'><rect width='30' height='10'/></svg>"
                .getBytes(StandardCharsets.UTF_8));
        }
        designer.context.setFrame(new JFrame()); // the import shows its wait cursor on the designer's frame
        // as a file manager drops it: a list of files
        onEdt(() -> ws.handleDrop(root, new DropTargetDropEvent(layer().getDropTarget().getDropTargetContext(),
            SwingUtilities.convertPoint(root, 20, 20, layer()), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor == DataFlavor.javaFileListFlavor;
            }

            @Override
            public Transferable getTransferable() {
                return new StringSelection("") {
                    @Override
                    public Object getTransferData(DataFlavor flavor) {
                        return List.of(svgz);
                    }
                };
            }
        }));
        DesignerHarness.flush(); // the import runs later on the event thread
        // Looks for a child of root named "gauge", the file name without its .svgz extension.
        assertTrue(onEdt(() -> List.of(root.getComponents()).stream().anyMatch(c -> "gauge".equals(c.getName()))),
            "the svgz's shapes are in the window");
    }

    @Test
    void thePalettesFilterFieldTakesMostOfThePaletteAtItsNarrowest() throws Exception {
        // The palette is found among the workspace's frames.
        Component palette = onEdt(() -> (Component) ws.getFrames().stream()
            .filter(CollapsiblePanePalette.class::isInstance).findFirst().get());
        int width = onEdt(() -> {
            palette.setSize(palette.getMinimumSize().width, 400); // the room a dock short of it gives
            // Lays the palette out at its minimum width so the filter field gets its real size.
            ClientHarness.layout(palette);
            return DesignerHarness.find(palette, QuickFilterField.class).getWidth();
        });
        // beside it only the expand and collapse buttons
        assertTrue(width >= 100 && width > palette.getWidth() / 2, "Filter field " + width + " px of " + palette.getWidth());
    }

    @Test
    void arrowKeysNudgeTheSelectionByTheProjectsNudgeDistances() throws Exception {
        PMIButton button = addButton("Nudged", 40, 30);
        // the window editing page's distances, stored by the project properties dialog
        ProjectPropertiesDialog dialog = onEdt(() -> new ProjectPropertiesDialog(designer.context));
        DesignerWindowEditPropsPanel page = dialog.getPages().stream().filter(DesignerWindowEditPropsPanel.class::isInstance)
            .map(DesignerWindowEditPropsPanel.class::cast).findFirst().orElseThrow();
        onEdt(() -> {
            DesignerHarness.find(page, JSpinner.class, sp -> "prop-designer-windowedit-nudge-spinner".equals(sp.getName())).setValue(7);
            DesignerHarness.find(page, JSpinner.class, sp -> "prop-designer-windowedit-altnudge-spinner".equals(sp.getName())).setValue(25);
            // apply stores the spinner values, and the dialog is disposed before the keys are
            // sent.
            dialog.apply();
            dialog.dispose();
            ws.setSelectedItems(List.of(button));
            long now = System.currentTimeMillis();
            // A plain right arrow moves by the nudge distance, 40 + 7 = 47. Shift+down moves by
            // the alternate distance, 30 + 25 = 55, giving (47, 55).
            layer().dispatchEvent(new KeyEvent(layer(), KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
            layer().dispatchEvent(new KeyEvent(layer(), KeyEvent.KEY_PRESSED, now, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_DOWN,
                KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        assertEquals(new Point(47, 55), button.getLocation());
    }

    @Test
    void aTemplateRepeaterThePowerTableAndTheCalendarArePlacedFromThePaletteByAClickWithASize() throws Exception {
        // Each component is placed 10 px below the bottom of the previous one, so the three do not
        // overlap.
        int y = 20;
        for (Class<?> type : List.of(TemplateRepeater.class, VisionAdvancedTable.class, PMIDateTimeSelector.class)) {
            PaletteItem item = designer.paletteItem(type);
            onEdt(() -> {
                // A new instantiation tool for each palette item. A click with the tool places one
                // component at (200, y) in root.
                ws.setCurrentTool(new InstantiationTool(designer.hook, item));
                return null;
            });
            click(SwingUtilities.convertPoint(root, 200, y, layer()));
            JComponent placed = ws.getSelectedItems().get(0);
            assertInstanceOf(type, placed);
            // A click carries no drag, so a size above zero must come from the placement itself.
            assertTrue(placed.getWidth() > 0 && placed.getHeight() > 0, "placed at " + placed.getBounds());
            y = placed.getY() + placed.getHeight() + 10;
        }
    }

    @Test
    void aRepeaterResizedByItsHandleLaysOutItsContentsAtOnce() throws Exception {
        TemplateRepeater repeater = onEdt(() -> {
            TemplateRepeater r = new TemplateRepeater();
            // The repeater is 100 x 60 at (20, 120), so its bottom edge is at y = 60 in its own
            // coordinates.
            FPMILayout.setBounds(r, new Rectangle2D.Double(20, 120, 100, 60));
            ws.add((VisionContainer) root, r);
            ws.setSelectedItems(List.of(r));
            return r;
        });
        onEdt(() -> {
            // the handle at the middle of its bottom edge, dragged 40 down
            IHandle south = ws.getSelectionControls(ws.getSelectedDesignPanel())
                .findHandle(SwingUtilities.convertPoint(repeater, 50, 60, layer()));
            south.onDragStart(0, 0, 0);
            // Dragging down 40 gives 60 + 40 = 100. The inner scroll pane must reach 100 as well,
            // with no further layout pass.
            south.onDrag(0, 40, 0);
            return null;
        });
        assertEquals(100, repeater.getHeight());
        assertEquals(100, DesignerHarness.find(repeater, JScrollPane.class).getHeight());
    }

    @Test
    void aNewTemplatesTabHasItsName() throws Exception {
        // Expands the templates folder, and "Pump" answers the name dialog.
        designer.browserRoot.findChild("Vision").findChild("templates").expand();
        DesignerHarness.answerNextDialog("Pump");
        onEdt(() -> {
            designer.hook.addNewTemplate(null, 100, 100);
            return null;
        });
        // The new template becomes the selected container, and its tab is checked for the name.
        DesignerHarness.await(() -> ws.getSelectedContainer() != null && ws.getSelectedContainer() != window);
        assertEquals("Pump", ws.getTitleAt(ws.getSelectedIndex()));
    }

    @Test
    void aTabStripSwitchesToItsTabsWindowOnlyInPreview() throws Exception {
        // The window that the strip's "Tab 2" refers to.
        FPMIWindow tab2 = designer.newWindow("Tab 2");
        PMITabStrip strip = onEdt(() -> {
            ws.setSelectedContainer(window);
            PMITabStrip s = (PMITabStrip) designer.paletteItem(PMITabStrip.class).createComponent(designer.hook, root);
            FPMILayout.setBounds(s, new Rectangle2D.Double(0, 0, 300, 30));
            ws.add((VisionContainer) root, s);
            // At design time the selected tab changes but the workspace keeps showing the window,
            // as checked after the flush.
            s.setSelectedTab("Tab 2");
            return s;
        });
        DesignerHarness.flush();
        assertSame(window, ws.getSelectedContainer(), "at design time the strip only selects its tab");
        try {
            onEdt(() -> {
                // Reset to Tab 1 before preview, so the press on Tab 2 is a change of tab.
                strip.setSelectedTab("Tab 1");
                ws.setDesignTime(false);
                // a press on the strip's middle tab ("Tab 2"), sent to the frame, reaches the tab under the layer
                Window frame = SwingUtilities.getWindowAncestor(strip);
                Point p = SwingUtilities.convertPoint(strip, strip.getWidth() / 2, strip.getHeight() / 2, frame);
                // The press goes to the frame instead of the layer. await then waits until the
                // workspace switches to tab2.
                frame.dispatchEvent(new MouseEvent(frame, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
                return null;
            });
            DesignerHarness.await(() -> ws.getSelectedContainer() == tab2);
        } finally {
            onEdt(() -> {
                ws.setDesignTime(true);
                return null;
            });
        }
    }

    @Test
    void aButtonsScriptWritesATagInPreview() throws Exception {
        List<Object> written = new CopyOnWriteArrayList<>();
        designer.gateway.handlers.put("Tags.write", a -> {
            written.addAll((List<?>) a[1]);
            return new ArrayList<>(List.of(QualityCode.Good));
        });
        PMIButton button = onEdt(() -> {
            PMIButton b = (PMIButton) designer.paletteItem(PMIButton.class).createComponent(designer.hook, root);
            FPMILayout.setBounds(b, new Rectangle2D.Double(0, 200, 80, 25));
            ws.add((VisionContainer) root, b);
            ActionAdapter script = new ActionAdapter();
            script.setTarget(b);
            // Finds the button's "action" event set and its first listener method, which the
            // script adapter listens on.
            for (EventSetDescriptor es : Introspector.getBeanInfo(PMIButton.class).getEventSetDescriptors()) {
                if (es.getName().equals("action")) {
                    script.setEventSet(es);
                    script.setMethodDescriptor(es.getListenerMethodDescriptors()[0]);
                }
            }
            // The script writes 55 to one tag, so the handler must collect exactly [55].
            script.setJythonCode("system.tag.writeBlocking(['[default]Tank/Level'], [55])");
            window.getInteractionController().addAdapter(b, script);
            return b;
        });
        try {
            System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, "true"); // a failing script is reported
            onEdt(() -> {
                ws.setDesignTime(false);
                button.doClick();
                return null;
            });
            DesignerHarness.await(() -> !written.isEmpty());
            assertEquals(List.of(55), written);
        } finally {
            onEdt(() -> {
                ws.setDesignTime(true);
                return null;
            });
        }
    }

    @Test
    void aLabelShowsThePreviewLanguageChosenAtDesignTimeInPreview() throws Exception {
        DesignerLocalizationManager languages = DesignerLocalizationManager.get();
        // Registers a German translation of "Tank" as "Behälter".
        languages.setTranslation("Tank", Locale.GERMAN, "Behälter");
        PMILabel label = onEdt(() -> {
            PMILabel l = new PMILabel();
            l.setText("Tank");
            FPMILayout.setBounds(l, new Rectangle2D.Double(0, 240, 80, 20));
            ws.add((VisionContainer) root, l);
            // the Project menu's Preview Language, Deutsch chosen at design time
            PreviewLanguagesMenu menu = new PreviewLanguagesMenu("Preview Language", null, designer.hook, ws);
            // Clicks the "Deutsch" item of the Preview Language menu while still at design time.
            for (Component item : menu.getMenuComponents()) {
                if (((JMenuItem) item).getText().equals("Deutsch")) {
                    ((JMenuItem) item).doClick();
                }
            }
            return l;
        });
        try {
            // The text is read after switching to preview, where the chosen language applies.
            assertEquals("Behälter", onEdt(() -> {
                ws.setDesignTime(false);
                return label.getText();
            }));
        } finally {
            onEdt(() -> {
                ws.setDesignTime(true);
                // Clears the preview locale and resets the locale, so later tests see untranslated
                // text.
                languages.setPreviewLocale(null);
                languages.resetLocale();
                return null;
            });
        }
    }
}
