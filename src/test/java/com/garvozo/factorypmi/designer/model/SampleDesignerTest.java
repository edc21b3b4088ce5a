/*
 * Integration tests drive the designer against an in-process gateway built from a copy of the
 * sample project in a JUnit temporary folder. Most tests go through onMain, where the gateway is
 * served on a free port, the designer is logged in and the window Main is open, or through
 * offline, where the designer has no gateway. Either one hands a DesignerTask lambda the designer
 * and its workspace. Swing work runs through DesignerHarness.onEdt, and results that arrive
 * asynchronously are polled with await instead of being asserted at once. The private helpers find
 * menu items by menu name and item text, and property-table rows by bean property name. They reach
 * tag-browser nodes by expanding the tree, and imitate drag and drop by exporting the tag
 * browser's selection to a private clipboard and feeding synthetic DropTarget events.
 */
package com.garvozo.factorypmi.designer.model;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.await;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.find;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.SimpleBoundTagAdapter;
import com.garvozo.factorypmi.application.binding.TagHistoryAdapter;
import com.garvozo.factorypmi.application.binding.interchange.DirectTagBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.PollingConfig;
import com.garvozo.factorypmi.application.binding.interchange.TagHistoryBindingConfig;
import com.garvozo.factorypmi.application.components.PMIDateTimePopupSelector;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMINumericLabel;
import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.gateway.QueryManager;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.designer.i18n.search.ComponentTranslationPanel;
import com.garvozo.factorypmi.designer.property.configurators.ColorStateConfig;
import com.garvozo.factorypmi.designer.property.configurators.DBBrowseTree;
import com.garvozo.factorypmi.designer.property.propertytable.BeanProperty;
import com.garvozo.factorypmi.designer.tools.ComponentSecurityPanel;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.factorypmi.gateway.GatewayHarness;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.gui.tristate.TristateCheckboxList;
import com.garvozo.ignition.designer.host.DesignerHost;
import com.garvozo.ignition.designer.host.DesignerLaunchContext;
import com.garvozo.ignition.designer.i18n.workspace.LocaleSelectionButton;
import com.garvozo.ignition.gateway.host.GatewayHost;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.user.InternalUserSource;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.designer.palette.PaletteItem;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.swing.JideSplitButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example designer on a copy of the sample project, logged in to the example gateway: the
 * sample window is edited (an edit undone and redone from the Edit menu, a component deleted with
 * the Delete key) and saved, and the gateway serves the saved window to clients; the component
 * translations show the gateway's translations, and a translation made in the designer is saved to
 * the gateway; a tag dragged from the tag browser binds the component it is dropped on, and a
 * numeric one dropped on a colour row binds the colour through the colour-state popup.
 */
class SampleDesignerTest {
    /**
     * JUnit gives each test a fresh folder, so every test gets its own sample copy and its own
     * designer cache under "cache", and no project, translation or cache state carries over
     * between tests.
     */
    @TempDir
    Path dir;

    @Test
    void theComponentSecurityPanelListsTheRolesOfTheProjectsUserSource() throws Exception {
        // The returned settings point at the copied folders; later tests read their "data",
        // "projects" and "database" entries.
        Properties settings = GatewayHarness.sampleCopy(dir);
        // The role is added to the "default" internal user source before the gateway is served, so
        // it already exists when the designer connects and asks for roles.
        try (GatewayHost gateway = GatewayHost.fromSettings(settings)) {
            ((InternalUserSource) gateway.getGateway().getUserSourceManager().getProfile("default")).addRole("Operators");
            // Port 0 lets the gateway pick a free port; the real port it returns is the one the
            // designer connects to.
            int port = gateway.serve(0);
            try (DesignerHost designer = DesignerHarness.openSample(settings, port, dir.resolve("cache"))) {
                ComponentSecurityPanel panel = find(designer.getFrame(), ComponentSecurityPanel.class);
                @SuppressWarnings("unchecked")
                TristateCheckboxList<Object> roles = find(panel, TristateCheckboxList.class);
                // The list is filled after the designer loads the roles from the gateway, so the
                // test waits for both entries instead of reading the model at once. The Set
                // comparison ignores their order.
                await(() -> roles.getModel().getSize() == 2);
                assertEquals(Set.of("Administrator", "Operators"), new HashSet<>(roles.getModel().getList()));
            }
        }
    }

    @Test
    void aLabelAddedFromThePaletteIsSavedForTheClients() throws Exception {
        Properties settings = GatewayHarness.sampleCopy(dir);
        try (GatewayHost gateway = GatewayHost.fromSettings(settings)) {
            int port = gateway.serve(0);
            try (DesignerHost designer = DesignerHarness.openSample(settings, port, dir.resolve("cache"))) {
                // The Vision module is looked up by its id and cast to reach its window workspace.
                VisionDesignerImpl vision = (VisionDesignerImpl) designer.getContext().getModule(VisionDesignerImpl.MODULE_ID);
                WindowWorkspace ws = vision.getWorkspace();
                openMain(designer, ws);
                VisionContainer root = ((FPMIWindow) ws.getSelectedContainer()).getRootContainer();

                // a label from the palette, selected, its text set in the property table
                PaletteItem item = DesignerHarness.paletteItem(vision, PMILabel.class);
                // The label is built, named and added on the EDT. The name "Saved" is how it is
                // found again after the gateway's copy of the window is read back.
                JComponent label = onEdt(() -> {
                    JComponent c = item.createComponent(vision, (JComponent) root);
                    c.setName("Saved");
                    ws.add(root, c);
                    ws.setSelectedItems(List.of(c));
                    return c;
                });
                // The property table inside the workspace's property panel is the one the text is
                // edited in.
                PropertyTable table = find(ws.getPropertyTablePanel(), PropertyTable.class);
                onEdt(() -> {
                    // the table's filter shows the standard properties (text is one)
                    showStandardProperties(ws);
                    // rowOf returns a view row, which is what editCellAt expects; column 1 is the
                    // value column being edited.
                    int row = rowOf(table, "text");
                    assertTrue(table.editCellAt(row, 1), "the text row is edited");
                    JTextField field = find(table.getEditorComponent(), JTextField.class);
                    // A leading X is typed on purpose. With the caret at 0, Delete removes it,
                    // giving "Saved by the designer". If the key reached the workspace's delete
                    // action instead, the text would keep the X and the label could lose its
                    // parent.
                    field.setText("XSaved by the designer");
                    // the Delete key in the editor deletes a character there, not the label
                    field.setCaretPosition(0);
                    SwingUtilities.processKeyBindings(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
                    // stopCellEditing commits the typed text to the label; its boolean is only
                    // passed back through onEdt.
                    return table.getCellEditor().stopCellEditing();
                });
                assertEquals("Saved by the designer", ((PMILabel) label).getText());
                // The label still has the root as parent, which proves the Delete key went to the
                // editor and did not delete the component.
                assertSame(root, label.getParent());

                // Edit > Cut, Copy, Paste and Delete carry their keys; Delete on the window deletes the selected component
                for (String[] key : new String[][]{{"Cut", "ctrl X"}, {"Copy", "ctrl C"}, {"Paste", "ctrl V"}, {"Delete", "DELETE"}}) {
                    // KeyStroke.getKeyStroke parses the string form, for example "ctrl X" into the
                    // X key with the Ctrl modifier, so each accelerator is compared by value.
                    assertEquals(KeyStroke.getKeyStroke(key[1]), editItem(designer, key[0]).getAccelerator());
                }
                // The sample's component named "Database" is found by a name predicate so that it
                // can be deleted.
                JComponent database = find((Component) root, JComponent.class, c -> "Database".equals(c.getName()));
                onEdt(() -> {
                    ws.setSelectedItems(List.of(database));
                    // The key is dispatched on the root container while only "Database" is
                    // selected. The selection then moves back to the label, which the move and
                    // undo steps below act on.
                    SwingUtilities.processKeyBindings(new KeyEvent((Component) root, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
                    ws.setSelectedItems(List.of(label));
                    return null;
                });
                // A removed Swing component has no parent, so a null parent shows the delete took
                // effect.
                assertNull(database.getParent());

                // Edit > Undo (Ctrl+Z) takes a move back, Edit > Redo (Ctrl+Y) does it again
                JMenuItem undo = editItem(designer, "Undo");
                JMenuItem redo = editItem(designer, "Redo");
                assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), undo.getAccelerator());
                assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), redo.getAccelerator());
                // The location is taken before the move; undo must restore exactly this point.
                Point placed = label.getLocation();
                onEdt(() -> {
                    // The delegate of the selected window carries out the move and records it for
                    // undo.
                    DesignableDelegate delegate = ws.getItemDelegate(ws.getSelectedContainer());
                    Rectangle2D b = FPMILayout.getBounds(label);
                    // The label is moved by 30 right and 20 down. If it was placed at (40, 50), it
                    // now sits at (70, 70).
                    delegate.moveObject(label, new Point2D.Double(b.getX() + 30, b.getY() + 20));
                    // The map carries the label's bounds from before the move, which is what undo
                    // restores.
                    delegate.notifyObjectsMoved(List.of(label), Map.of(label, b));
                    // Undo is clicked in the same EDT task, so the move and its undo happen
                    // without any other event in between.
                    undo.doClick();
                    return null;
                });
                // Undo must bring the label back to the point it had before the move.
                assertEquals(placed, label.getLocation());
                onEdt(() -> {
                    redo.doClick();
                    return null;
                });
                // Redo repeats the same offset. From (40, 50) the label returns to (70, 70).
                assertEquals(new Point(placed.x + 30, placed.y + 20), label.getLocation());

                onEdt(() -> {
                    // Saving sends the edited project, including the new label and the deletion,
                    // to the gateway that is still running.
                    designer.save();
                    return null;
                });
            }

            // the gateway reads the saved window from its folder; the client's handlers read it back
            byte[] saved = gateway.getGateway().getProjectManager().find("sample").orElseThrow()
                .getResources().stream().filter(r -> WindowInfo.RESOURCE_TYPE.subPath("Main").equals(r.getResourcePath()))
                .findFirst().orElseThrow().getData("window.bin").orElseThrow().getBytes();
            // The bytes are the "window.bin" data of the Main window resource in the gateway's
            // "sample" project. ClientHarness.readWindow turns them back into a window, as a
            // client would.
            FPMIWindow window = (FPMIWindow) ClientHarness.readWindow(saved);
            Component[] components = ((JComponent) window.getRootContainer()).getComponents();
            // The saved label is found by its name; if it is absent, the error message lists every
            // component that was read.
            PMILabel read = (PMILabel) Arrays.stream(components).filter(c -> "Saved".equals(c.getName()))
                .findFirst().orElseThrow(() -> new AssertionError("no saved label in " + Arrays.toString(components)));
            assertEquals("Saved by the designer", read.getText());
            // More than one component means the sample's own components were saved along with the
            // new label.
            assertTrue(components.length > 1, "the sample's components are kept");
            assertTrue(Arrays.stream(components).noneMatch(c -> "Database".equals(c.getName())), "the deleted label is gone");
        }
    }

    @Test
    void theComponentTranslationsShowTheGatewaysTranslationsAndASavedOneReachesIt() throws Exception {
        Properties settings = GatewayHarness.sampleCopy(dir);
        // The translations file is read only after onMain returns, when both the designer and the
        // gateway have been closed.
        onMain(settings, (designer, ws) -> {
            // the sample's "Tank level" label selected and German chosen, then the Translations tab shown
            ComponentTranslationPanel panel = find(designer.getFrame(), ComponentTranslationPanel.class);
            JTable terms = find(panel, JTable.class);
            // The component named "Title" is selected and German is chosen, so the term table
            // lists that component's text together with its German translation.
            onEdt(() -> {
                ws.setSelectedItems(List.of(find((Component) ((FPMIWindow) ws.getSelectedContainer()).getRootContainer(),
                    JComponent.class, c -> "Title".equals(c.getName()))));
                find(panel, LocaleSelectionButton.class).setSelectedLocales(List.of(Locale.GERMAN));
                ((JTabbedPane) panel.getParent()).setSelectedComponent(panel);
                return null;
            });
            // The test waits until there is a single term whose column 3 holds the German text
            // that the gateway's translations give it.
            await(() -> terms.getRowCount() == 1 && "F\u00fcllstand".equals(terms.getValueAt(0, 3)));
            // a translation made in the designer goes to the gateway when the project is saved; a save
            // whose send fails (the gateway can't write its file) leaves it for the next save
            Path file = Path.of(settings.getProperty("data"), "translations.properties");
            // The translations file is replaced by a directory of the same name, so the gateway
            // cannot write the file and the first save fails.
            Files.delete(file);
            Files.createDirectory(file);
            onEdt(() -> {   // the term double-clicked, its Global (German) text typed, then Back
                terms.setRowSelectionInterval(0, 0);
                // The click count of 2 makes this a double-click on the selected term, which opens
                // the term's editor.
                terms.dispatchEvent(new MouseEvent(terms, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
                // The field is found through its title label, whose text is built from the German
                // display name in the JVM's default locale; the text area shares that label's
                // parent.
                JLabel global = find(panel, JLabel.class, l -> ("Global (" + Locale.GERMAN.getDisplayName() + ")").equals(l.getText()));
                find(global.getParent(), JTextArea.class).setText("Pegel");
                // The first link button in the panel is clicked to leave the term editor, which
                // keeps the typed text as a pending translation.
                find(panel, LinkButton.class).doClick();
                return null;
            });
            // onEdt rethrows the GatewayException raised by the save. The message must name the
            // file the gateway could not write.
            GatewayException failed = assertThrows(GatewayException.class, () -> onEdt(() -> {
                designer.save();
                return null;
            }));
            assertTrue(failed.getMessage().contains("translations.properties"), failed.getMessage());
            // The directory is empty, so it can be deleted; the second save must then write the
            // file, including the translation the failed save did not send.
            Files.delete(file);
            onEdt(() -> {
                designer.save();
                return null;
            });
        });
        Properties translations = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(settings.getProperty("data"), "translations.properties"))) {
            translations.load(in);
        }
        // The property key joins the language code and the term, so "de" plus "Tank level" must
        // map to the text typed in the editor.
        assertEquals("Pegel", translations.getProperty("de.Tank level"));
    }

    @Test
    void theTermEditorShowsTheFieldsOfEachLanguageWithinTheTranslationsTab() throws Exception {
        onMain(GatewayHarness.sampleCopy(dir), (designer, ws) -> {
            ComponentTranslationPanel panel = find(designer.getFrame(), ComponentTranslationPanel.class);
            JTable terms = find(panel, JTable.class);
            // Adding Canadian French gives a third language next to the two the loop expects from
            // the project.
            onEdt(() -> {   // the sample's "Tank level" label selected, the Translations tab shown, a language added
                ws.setSelectedItems(List.of(find((Component) ((FPMIWindow) ws.getSelectedContainer()).getRootContainer(),
                    JComponent.class, c -> "Title".equals(c.getName()))));
                ((JTabbedPane) panel.getParent()).setSelectedComponent(panel);
                find(panel, LocaleSelectionButton.class).addLocale(Locale.CANADA_FRENCH);
                return null;
            });
            // The term table is filled asynchronously after the selection changes.
            await(() -> terms.getRowCount() == 1);
            onEdt(() -> {   // the term double-clicked
                terms.setRowSelectionInterval(0, 0);
                terms.dispatchEvent(new MouseEvent(terms, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
                return null;
            });
            // There are three languages and two kinds of field, so six fields are checked in all.
            for (Locale language : List.of(Locale.FRENCH, Locale.GERMAN, Locale.CANADA_FRENCH)) {
                for (String kind : List.of("Global", "Component")) {
                    String name = kind + " (" + language.getDisplayName() + ")";
                    // The titled panel is scrolled into view, and then the field's full size is
                    // compared with its visible part. A 300 by 40 field must show as (0, 0, 300,
                    // 40); any clipping by the tab makes the two rectangles differ.
                    List<Rectangle> shown = onEdt(() -> {   // its title and field scrolled to: all of the field shows in the tab
                        JComponent titled = (JComponent) find(panel, JLabel.class, l -> name.equals(l.getText())).getParent();
                        titled.scrollRectToVisible(new Rectangle(titled.getSize()));
                        JTextArea field = find(titled, JTextArea.class);
                        return List.of(new Rectangle(field.getSize()), field.getVisibleRect());
                    });
                    assertEquals(shown.get(0), shown.get(1), name);
                }
            }
        });
    }

    @Test
    void afterAGatewayRestartTheDesignerIsUpAgainOnlyOnceItIsLoggedIn() throws Exception {
        Properties settings = GatewayHarness.sampleCopy(dir);
        // A one-element array holds the gateway so that the listener and the finally block can
        // reach the instance that replaces it after the restart.
        GatewayHost[] gateway = {GatewayHost.fromSettings(settings)};
        int port = gateway[0].serve(0);
        try (DesignerHost designer = DesignerHarness.openSample(settings, port, dir.resolve("cache"))) {
            onEdt(() -> {
                // An open window keeps the designer calling the gateway, so the lost connection is
                // noticed.
                designer.openResource("Vision/windows/Main");   // its tag and query bindings call the gateway
                return null;
            });
            GatewayConnection connection = GatewayConnectionManager.getInstance();
            // the open window's queries run again when the connection is up (FPMIApp unpauses them)
            List<Boolean> loggedInWhenUp = new CopyOnWriteArrayList<>();
            connection.addPropertyChangeListener("connectionUp", e -> {
                // Only transitions to up are recorded. Each record says whether the gateway's
                // designer sessions all carry an "authUser" attribute at that moment.
                if (Boolean.TRUE.equals(e.getNewValue())) {
                    loggedInWhenUp.add(gateway[0].getGateway().getGatewaySessionManager().findSessions(ApplicationScope.DESIGNER)
                        .stream().allMatch(s -> ((GWSession) s).getAttribute("authUser") != null));
                }
            });
            // The test waits until the connection is seen as down, so that the later up event
            // comes from a real reconnect.
            gateway[0].close();
            await(() -> !connection.isConnectionUp());
            gateway[0] = GatewayHost.fromSettings(settings);
            // The new gateway uses the same settings and the same port, so the designer reconnects
            // to the address it already knows.
            gateway[0].serve(port);
            await(() -> !loggedInWhenUp.isEmpty()); // its listeners are called after isConnectionUp() reads true
            // Exactly one up event must have happened, and the designer must have been logged in
            // when it did.
            assertEquals(List.of(true), loggedInWhenUp);
        } finally {
            // try-with-resources closes the designer before this finally block runs, so the
            // gateway in use at the end is closed last.
            gateway[0].close();
        }
    }

    @Test
    void anIdleDesignerKeepsItsSessionForTheModulesDatabaseBrowser() throws Exception {
        Properties settings = GatewayHarness.sampleCopy(dir);
        // Resources close in reverse order, so the designer is closed before the gateway.
        try (GatewayHost gateway = GatewayHost.fromSettings(settings);
             DesignerHost designer = DesignerHarness.openSample(settings, gateway.serve(0), dir.resolve("cache"))) {
            // its session times out after 7 s without access; with no window open, the designer
            // makes no other call
            gateway.getGateway().getGatewaySessionManager().findSessions(ApplicationScope.DESIGNER).get(0)
                .setMaxInactiveInterval(7);
            // Ten seconds of sleep is three seconds past the 7-second interval, so the session
            // would have expired had nothing kept it alive.
            Thread.sleep(10000);
            // the module's database browser (a DB Browse binding's) lists the gateway's datasources
            DBBrowseTree browser =
                onEdt(() -> new DBBrowseTree(null, designer.getContext(), false, null));
            TreeNode root = (TreeNode) find(browser, JTree.class).getModel().getRoot();
            assertEquals(1, root.getChildCount());
            // Exactly one datasource must be listed, named as in the settings' "database" entry.
            assertEquals(settings.getProperty("database"), root.getChildAt(0).toString());
        }
    }

    @Test
    void aTagHistoryBindingOnTheProjectsDefaultProviderShowsTheTagsHistory() throws Exception {
        onMain(GatewayHarness.sampleCopy(dir), (designer, ws) -> {
            // The window's first PMITable receives the history binding on its "data" property.
            PMITable marks = find((Component) ((FPMIWindow) ws.getSelectedContainer()).getRootContainer(), PMITable.class);
            // "[~]": the project's default provider, as the binding's add button writes an empty provider
            TagHistoryBindingConfig history = new TagHistoryBindingConfig();
            history.tagPaths = new ArrayList<>(List.of("[~]Tank/Level"));
            history.columnAliases = new ArrayList<>(List.of("Level"));
            history.rangeMode = TagHistoryAdapter.RangeMode.Realtime;
            // Realtime mode with a length of "1" and a unit of HOUR asks for the last hour of
            // history.
            history.rangeLength = "1";
            history.rangeUnit = TimeUnits.HOUR;
            history.returnMode = TagHistoryAdapter.ReturnMode.Natural;
            history.aggregationMode = AggregationMode.MinMax;
            history.returnFormat = ReturnFormat.Wide;
            history.polling = new PollingConfig(2, 0);
            // configureBinding runs on the EDT and must return true for the binding to count as
            // configured.
            assertTrue(onEdt(() -> ws.getVisionDesigner().configureBinding(marks, "data", history)));
            // The test waits for at least one row whose "Level" column is at index 1 and whose
            // first value is the number 42.
            await(() -> marks.getData().getRowCount() > 0 && marks.getData().getColumnIndex("Level") == 1
                && marks.getData().getValueAt(0, 1) instanceof Number n && n.doubleValue() == 42);
        });
    }

    @Test
    void aTagDraggedFromTheDockedTagBrowserIsBoundToTheComponentItIsDroppedOnOrAddsOneFromTheWindowsMenu() throws Exception {
        onMain(GatewayHarness.sampleCopy(dir), (designer, ws) -> {
            // Every drop in this test uses the same exported transfer data.
            Transferable level = levelFromTheTagBrowser(designer);
            // dropped on a numeric label of the window through the window's drop target, whose drop handler binds it
            VisionContainer root = ((FPMIWindow) ws.getSelectedContainer()).getRootContainer();
            // Drops go to the interaction layer's drop target, the one that sits over the window's
            // components.
            JComponent layer = ws.getSelectedDesignPanel().getInteractionLayer();
            PMINumericLabel label = onEdt(() -> {
                PMINumericLabel l = new PMINumericLabel();
                // The 100 by 20 label is placed at (160, 76) so that the drop point lands on it.
                FPMILayout.setBounds(l, new Rectangle2D.Double(160, 76, 100, 20)); // between the sample's rows
                ws.add(root, l);
                // The point (50, 10) is the centre of the label, converted into the layer's
                // coordinates, so the drop target sees the label under the point.
                drop(layer.getDropTarget(), SwingUtilities.convertPoint(l, 50, 10, layer), level);
                return l;
            });
            // its value, pattern, units and tooltip come from the tag: the value shows without an overlay
            await(() -> label.getValue() == 42 && OverlayUtility.getQualities(label).size() == 4);
            assertEquals(QualityCode.Good, label.getQuality());
            // dropped on an empty place of the window: its menu's Display > Numeric Label adds one there, bound to the tag
            onEdt(() -> {
                // The point (290, 86) of the root lies on no component, so the drop opens a menu
                // instead of binding. The first element of the selected menu path is that popup.
                drop(layer.getDropTarget(), SwingUtilities.convertPoint((Component) root, 290, 86, layer), level);
                JMenu display = find(MenuSelectionManager.defaultManager().getSelectedPath()[0].getComponent(), JMenu.class,
                    m -> "Display".equals(m.getText()));
                find(display.getPopupMenu(), JMenuItem.class, i -> "Numeric Label".equals(i.getText())).doClick();
                return null;
            });
            // The new label must be the component at the drop point, differ from the first label,
            // and show the tag's value.
            await(() -> ((Container) root).getComponentAt(290, 86) instanceof PMINumericLabel added && added != label
                && added.getValue() == 42);
        });
    }

    @Test
    void aNumericTagDroppedOnAColourRowOpensTheColourStatePopupWhoseOkBindsTheColourToTheTag() throws Exception {
        onMain(GatewayHarness.sampleCopy(dir), (designer, ws) -> {
            Transferable level = levelFromTheTagBrowser(designer);
            FPMIWindow window = (FPMIWindow) ws.getSelectedContainer();
            VisionContainer root = window.getRootContainer();
            PMILabel label = onEdt(() -> {
                PMILabel l = new PMILabel();
                ws.add(root, l);
                ws.setSelectedItems(List.of(l));
                return l;
            });
            // the (Integer) tag dropped on the label's Background Color row of the property table
            PropertyTable table = find(ws.getPropertyTablePanel(), PropertyTable.class);
            onEdt(() -> {
                showStandardProperties(ws);
                // Column 0 is the name column; 5 pixels into the cell keeps the point inside the
                // "background" row.
                Rectangle cell = table.getCellRect(rowOf(table, "background"), 0, true);
                drop(table.getDropTarget(), new Point(cell.x + 5, cell.y + 5), level);
                return null;
            });
            // the colour-state popup shows; its OK binds the background to the tag through the colour states
            ColorStateConfig popup = Arrays.stream(Window.getWindows()).filter(Window::isShowing)
                .map(w -> find(w, ColorStateConfig.class)).filter(c -> c != null).findFirst()
                .orElseThrow(() -> new AssertionError("no colour-state popup"));
            onEdt(() -> {
                // The OK button sits in the popup's parent, not in the ColorStateConfig itself.
                find(popup.getParent(), JButton.class, b -> "OK".equals(b.getText())).doClick();
                return null;
            });
            // The background's property adapter carries the binding made by the popup; its path
            // must be the dragged tag in the default provider.
            DirectTagBindingConfig binding = (DirectTagBindingConfig) ((SimpleBoundTagAdapter) window
                .getInteractionController().getPropertyAdapter(label, "background")).getBindingConfiguration();
            assertEquals("[default]Tank/Level", binding.tagPath);
            assertNotNull(binding.colorStateTable);
            // The colour states then set the label's background, which must become white.
            await(() -> Color.white.equals(label.getBackground()));
        });
    }

    /** The tag browser's [default]Tank/Level, dragged as the module's drops take tags. */
    private static Transferable levelFromTheTagBrowser(DesignerHost designer) throws Exception {
        // The tree is taken from the docked Tag Browser frame.
        JTree tree = find(designer.getContext().getDockingManager().getFrame(DesignerHost.TAG_BROWSER), JTree.class);
        TreePath dragged = tagBrowserPath(designer, "default", "Tank", "Level");
        // A private clipboard holds the export, so the system clipboard is never touched.
        Clipboard drag = new Clipboard("drag");
        onEdt(() -> {
            tree.setSelectionPath(dragged);
            TransferHandler handler = tree.getTransferHandler();
            // The tree must allow dragging and offer LINK among its source actions; the export
            // itself asks for COPY.
            assertTrue(tree.getDragEnabled() && (handler.getSourceActions(tree) & TransferHandler.LINK) != 0);
            handler.exportToClipboard(tree, drag, TransferHandler.COPY);
            return null;
        });
        // The requestor argument is not needed to read a private clipboard, so null is passed.
        return drag.getContents(null);
    }

    /** The path of the names in the designer's tag browser, each node opened as a user opens it, waiting for its children. */
    private static TreePath tagBrowserPath(DesignerHost designer, String... names) throws Exception {
        // Each node loads its children only after it is expanded, so the path is built one level
        // at a time.
        JTree tree = find(designer.getContext().getDockingManager().getFrame(DesignerHost.TAG_BROWSER), JTree.class);
        TreePath path = new TreePath(tree.getModel().getRoot());
        for (String name : names) {
            // The lambdas need an effectively final copy, because path is reassigned on each pass.
            TreePath parent = path;
            onEdt(() -> {
                tree.expandPath(parent);
                return null;
            });
            // The test waits until the named child is loaded, then child is called again to get
            // the path, because await does not return it.
            await(() -> child(tree, parent, name) != null);
            path = child(tree, parent, name);
        }
        return path;
    }

    /** Drags the tags over the drop target's component to the point and drops them there, as a drag from the tag browser does. */
    private static void drop(DropTarget target, Point p, Transferable tags) {
        // dragOver is sent before drop, as a real drag does, so the target's listener sees the
        // drag first. The anonymous events report the flavors of the given data, since no platform
        // transfer is running.
        target.dragOver(new DropTargetDragEvent(target.getDropTargetContext(), p, DnDConstants.ACTION_LINK, DnDConstants.ACTION_LINK) {
            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return tags.isDataFlavorSupported(flavor);
            }
        });
        // The drop event returns the given data from getTransferable, and LINK is used for both
        // source and drop actions.
        target.drop(new DropTargetDropEvent(target.getDropTargetContext(), p, DnDConstants.ACTION_LINK, DnDConstants.ACTION_LINK) {
            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return tags.isDataFlavorSupported(flavor);
            }

            @Override
            public Transferable getTransferable() {
                return tags;
            }
        });
    }

    /**
     * Only BrowseTreeNode children whose text equals the name match. A null result, for example
     * while the children are still loading, is what await keeps polling past.
     */
    private static TreePath child(JTree tree, TreePath parent, String name) {
        Object node = parent.getLastPathComponent();
        for (int i = 0; i < tree.getModel().getChildCount(node); i++) {
            Object c = tree.getModel().getChild(node, i);
            if (c instanceof BrowseTreeNode && name.equals(c.toString())) {
                return parent.pathByAddingChild(c);
            }
        }
        return null;
    }

    @Test
    void withNoGatewayTheSampleWindowsQueriesWaitAndItsRolesFailAsFromAGatewayThatIsDown() throws Exception {
        // The system property is set for the whole JVM and is not cleared after the test.
        System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, "true");
        offline((designer, ws) -> {
            openMain(designer, ws);
            // the security panel offers the roles' load error; the window's query binding reports none
            await(() -> find(find(designer.getFrame(), ComponentSecurityPanel.class), LinkButton.class, Component::isVisible) != null);
            // the window's query is registered and every query executor waits, so none is running it
            await(() -> QueryManager.getInstance().getQueryCount() > 0 && Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("QueryExecuter")).allMatch(t -> t.getState() == Thread.State.WAITING));
            PMITable marks = find((Component) ((FPMIWindow) ws.getSelectedContainer()).getRootContainer(), PMITable.class);
            // A null quality means the query binding reports no error on the table.
            assertNull(onEdt(marks::getQuality));
        });
    }

    @Test
    void theComponentMenusSecurityAndTranslationsBringTheirTabsToTheFront() throws Exception {
        offline((designer, ws) -> {
            openMain(designer, ws);
            Component security = find(designer.getFrame(), ComponentSecurityPanel.class);
            Component translations = find(designer.getFrame(), ComponentTranslationPanel.class);
            // the sample's "Tank level" label selected, then Component > Security... and Translations...
            List<Component> fronts = onEdt(() -> {
                ws.setSelectedItems(List.of(find((Component) ((FPMIWindow) ws.getSelectedContainer()).getRootContainer(),
                    JComponent.class, c -> "Title".equals(c.getName()))));
                // Menus are matched by component name, such as "component", not by the text they
                // show.
                menuItem(designer, "component", "Security...").doClick();
                Component front = ((JTabbedPane) security.getParent()).getSelectedComponent();
                menuItem(designer, "component", "Translations...").doClick();
                return List.of(front, ((JTabbedPane) translations.getParent()).getSelectedComponent());
            });
            assertEquals(List.of(security, translations), fronts);
        });
    }

    @Test
    void theTranslationsOfAPopupCalendarOfferItsCalendarLabels() throws Exception {
        offline((designer, ws) -> {
            openMain(designer, ws);
            ComponentTranslationPanel panel = find(designer.getFrame(), ComponentTranslationPanel.class);
            JTable terms = find(panel, JTable.class);
            VisionDesignerImpl vision = (VisionDesignerImpl) designer.getContext().getModule(VisionDesignerImpl.MODULE_ID);
            onEdt(() -> {   // a popup calendar from the palette selected, the Translations tab shown
                VisionContainer root = ((FPMIWindow) ws.getSelectedContainer()).getRootContainer();
                // The popup calendar is created from its palette item, as a user would add it.
                JComponent calendar = DesignerHarness.paletteItem(vision, PMIDateTimePopupSelector.class).createComponent(vision, (JComponent) root);
                ws.add(root, calendar);
                ws.setSelectedItems(List.of(calendar));
                ((JTabbedPane) panel.getParent()).setSelectedComponent(panel);
                return null;
            });
            // The term is looked up from the resource bundle, so the check does not depend on a
            // fixed text; the test waits until some row's column 1 shows it.
            String forward = BundleUtil.get().getString("DateSelector.ForwardOneMonth");
            await(() -> IntStream.range(0, terms.getRowCount()).anyMatch(r -> forward.equals(terms.getValueAt(r, 1))));
        });
    }

    @Test
    void theTranslationsAddLanguageRefusesATextThatIsNoLocale() throws Exception {
        offline((designer, ws) -> {
            ComponentTranslationPanel panel = find(designer.getFrame(), ComponentTranslationPanel.class);
            LocaleSelectionButton languages = find(panel, LocaleSelectionButton.class);
            onEdt(() -> {   // the designer shown, its Translations tab in front
                // The frame is shown first, because the language button's popup menu needs a
                // visible owner.
                designer.getFrame().setVisible(true);
                ((JTabbedPane) panel.getParent()).setSelectedComponent(panel);
                return null;
            });
            // The same steps run twice. The button's click opens its popup, which is the first
            // element of the selected menu path, and Add Language... is then clicked in it.
            Callable<Object> addLanguage = () -> {   // its language button, then Add Language...
                languages.doClick();
                find((Component) MenuSelectionManager.defaultManager().getSelectedPath()[0], JMenuItem.class,
                    i -> "Add Language...".equals(i.getText())).doClick();
                return null;
            };
            Set<Locale> locales = new HashSet<>(designer.getContext().getLocalizationManager().getAvailableLocales());
            // The text typed into the next dialog is a bad locale. The refusal's message is
            // recorded in answeredMessage, and the list of locales must stay unchanged.
            DesignerHarness.answerNextDialogs("xx_BAD_8", null);
            onEdt(addLanguage);
            assertEquals("Invalid locale format: xx_BAD_8", DesignerHarness.answeredMessage);
            assertEquals(locales, designer.getContext().getLocalizationManager().getAvailableLocales());
            // A valid locale is then accepted and added to the available locales.
            DesignerHarness.answerNextDialogs("en_US");
            onEdt(addLanguage);
            locales.add(Locale.US);   // the project's languages, as the designer lists them
            assertEquals(locales, designer.getContext().getLocalizationManager().getAvailableLocales());
        });
    }

    @Test
    void toolsLaunchProjectFullScreenStartsAClientOfTheProjectOnTheGateway() throws Exception {
        Properties settings = GatewayHarness.sampleCopy(dir);
        try (GatewayHost gateway = GatewayHost.fromSettings(settings)) {
            int port = gateway.serve(0);
            try (DesignerHost designer = DesignerHarness.openSample(settings, port, dir.resolve("cache"))) {
                // "Launch Project" is a submenu, so the item menuItem finds is cast to JMenu.
                JMenu launch = (JMenu) menuItem(designer, "tools", "Launch Project");
                onEdt(() -> {
                    Arrays.stream(launch.getMenuComponents()).map(JMenuItem.class::cast)
                        .filter(i -> "Full Screen".equals(i.getText())).findFirst().orElseThrow().doClick();
                    return null;
                });
                // the module runs java on the launch jar of the designer's cache folder: its client connects
                await(() -> !gateway.getGateway().getGatewaySessionManager().findSessions(ApplicationScope.CLIENT).isEmpty(), 60000);
            } finally {
                // Descendant processes whose arguments end in "BootstrapSwingFS" are destroyed
                // even when the test fails, before the gateway closes.
                ProcessHandle.current().descendants().filter(p -> p.info().arguments().stream().flatMap(Arrays::stream)
                    .anyMatch(a -> a.endsWith("BootstrapSwingFS"))).forEach(ProcessHandle::destroy);
            }
        }
    }

    /** What a test does in the designer. */
    private interface DesignerTask {
        /**
         * The designer passed in is already open; the workspace is that of its Vision module.
         */
        void run(DesignerHost designer, WindowWorkspace ws) throws Exception;
    }

    /**
     * Runs the task in the example designer on the settings' sample project, logged in to the example
     * gateway of the settings (served on a free port), with the window Main open; then closes both.
     */
    private void onMain(Properties settings, DesignerTask task) throws Exception {
        // The nested blocks close the designer before the gateway.
        try (GatewayHost gateway = GatewayHost.fromSettings(settings)) {
            try (DesignerHost designer = DesignerHarness.openSample(settings, gateway.serve(0), dir.resolve("cache"))) {
                WindowWorkspace ws = ((VisionDesignerImpl) designer.getContext().getModule(VisionDesignerImpl.MODULE_ID)).getWorkspace();
                openMain(designer, ws);
                task.run(designer, ws);
            }
        }
    }

    /** Runs the task in the example designer on a copy of the sample project, with no gateway; then closes it. */
    private void offline(DesignerTask task) throws Exception {
        Properties settings = GatewayHarness.sampleCopy(dir);
        // The designer opens the copied project folder directly, and the launch context gets no
        // gateway.
        try (DesignerHost designer = DesignerHost.open(Path.of(settings.getProperty("projects"), "sample"),
                new DesignerLaunchContext(null, "sample", dir.resolve("cache")), null, null)) {
            task.run(designer,
                ((VisionDesignerImpl) designer.getContext().getModule(VisionDesignerImpl.MODULE_ID)).getWorkspace());
        }
    }

    /** Shows the designer's frame and opens the sample's window Main, waiting until it is the workspace's selected one. */
    private static void openMain(DesignerHost designer, WindowWorkspace ws) throws Exception {
        onEdt(() -> {
            // Opening a window may finish later, so the method waits until the selected container
            // is the window named "Main".
            designer.getFrame().setVisible(true);
            designer.openResource("Vision/windows/Main");
            return null;
        });
        await(() -> ws.getSelectedContainer() instanceof FPMIWindow w && "Main".equals(w.getName()));
    }

    /** The item of the designer's Edit menu with the text. */
    private static JMenuItem editItem(DesignerHost designer, String text) {
        return menuItem(designer, "edit", text);
    }

    /** The item of the designer's menu of that name with the text. */
    private static JMenuItem menuItem(DesignerHost designer, String menu, String text) {
        // Only the top-level items of a menu are searched. When no menu name and item text match,
        // an AssertionError names both.
        JMenuBar bar = designer.getFrame().getJMenuBar();
        for (int m = 0; m < bar.getMenuCount(); m++) {
            if (menu.equals(bar.getMenu(m).getName())) {
                for (Component c : bar.getMenu(m).getMenuComponents()) {
                    if (c instanceof JMenuItem item && text.equals(item.getText())) {
                        return item;
                    }
                }
            }
        }
        throw new AssertionError("no " + text + " in the " + menu + " menu");
    }

    /** Chooses the Standard filter of the property table. */
    private static void showStandardProperties(WindowWorkspace ws) {
        // Every item of the split button's menu whose text is "Standard" is clicked.
        Arrays.stream(find(ws.getPropertyTablePanel(), JideSplitButton.class).getMenuComponents())
            .filter(c -> c instanceof JMenuItem m && "Standard".equals(m.getText()))
            .forEach(c -> ((JMenuItem) c).doClick());
    }

    /** The table's row of the property (a row as shown). */
    private static int rowOf(PropertyTable table, String property) {
        for (int r = 0; r < table.getRowCount(); r++) {
            // getActualRowAt maps a view row to its model row. Category rows carry no property, so
            // they are skipped, and the view row is returned because editCellAt and getCellRect
            // take view rows.
            int actual = table.getActualRowAt(r);
            if (!table.getPropertyTableModel().isCategoryRow(actual) && ((BeanProperty) table.getPropertyTableModel()
                    .getPropertyAt(actual)).getFeatureDescriptor().getName().equals(property)) {
                return r;
            }
        }
        throw new AssertionError("no " + property + " row in the property table");
    }
}
