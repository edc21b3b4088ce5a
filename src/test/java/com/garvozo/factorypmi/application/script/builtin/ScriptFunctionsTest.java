/*
 * Tests the client's system.* script functions by starting a ClientHarness client with a project
 * named "Plant" whose only window, "Detail", declares the parameters "pump" and "count". Each test
 * runs Jython through py, which binds the given name and value pairs, runs the code and reads back
 * "result". Gateway calls are stubbed by putting a function per call name into client.handlers,
 * and what the client sent is read back with client.lastArgs. Tests that show a file chooser
 * answer it from a background poller and run their script on the event thread through pyOnEdt.
 * startClient runs before each test and stop after it, so no window or setting carries over.
 */
package com.garvozo.factorypmi.application.script.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.components.PMIButton;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMINumericTextField;
import com.garvozo.factorypmi.application.components.PMITextField;
import com.garvozo.factorypmi.application.components.touchscreen.AlphaNumericKeypadDialog;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.designer.eventhandling.DBBrowserBuilder;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

/** The client's system.* script functions, called from Jython in a running client. */
class ScriptFunctionsTest {
    /**
     * Handed to ClientHarness.start, and also where the tests put the files that scripts save,
     * export, print or write.
     */
    @TempDir
    Path dir;

    /**
     * Created anew in startClient and closed in stop, so each test gets its own client.
     */
    ClientHarness client;

    @BeforeEach
    void startClient() throws Exception {
        // a window of the project that scripts open; its root container takes "pump" and "count"
        new ClientLocalizationManagerImpl(null);
        // "Detail" is the name the scripts pass to system.nav.openWindow; any other name, such as
        // "Missing", is not in the project.
        FPMIWindow detail = new FPMIWindow("Detail");
        TreeMap<String, DynamicPropertyDescriptor> params = new TreeMap<>();
        params.put("pump", new DynamicPropertyDescriptor("pump", "", String.class, ""));
        // Typed Integer with default 0, so the string '7' that openWindow receives is converted,
        // while 'many' fails with the conversion error asserted in
        // navOpensAProjectWindowOnceWithItsParametersAndClosesIt.
        params.put("count", new DynamicPropertyDescriptor("count", "", Integer.class, 0));
        detail.getRootContainer().setDynamicProps(params);
        RuntimeProject project = new RuntimeProject("Plant");
        // The project name is repeated here because windowResource takes it along with the window.
        project.putResource(ClientHarness.windowResource("Plant", detail, false));
        client = ClientHarness.start(dir, project);
    }

    @AfterEach
    void stop() throws Exception {
        // Closing here keeps one test's open windows and connection mode from reaching the next.
        client.close();
    }

    /** Runs the script and gives the value it left in "result". */
    private Object py(String code, Object... namesAndValues) throws Exception {
        ScriptManager sm = client.app().getScriptManager();
        PyStringMap locals = sm.createLocalsMap();
        // Arguments come in name, value pairs, for example ("f", base) binds f; an odd count fails
        // on namesAndValues[i + 1].
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // java2py wraps the Java value so the script sees a usable Python object, such as a
            // dataset, a byte array or a component.
            locals.__setitem__((String) namesAndValues[i], Py.java2py(namesAndValues[i + 1]));
        }
        sm.runCode(code, locals, "<test>");
        // __finditem__ gives null when the script never set "result", so calls like
        // openWindow('Detail') alone return null.
        PyObject r = locals.__finditem__("result");
        // __tojava__ unwraps the Python value, so a Python int comes back as an Integer and
        // compares equal to assertEquals(0, ...).
        return r == null ? null : r.__tojava__(Object.class);
    }

    @Test
    void navRefusesToOpenAWindowTheProjectDoesNotHave() throws Exception {
        // Jython 2 syntax: "except ValueError, e" binds the exception, and str(e) gives the
        // message compared here.
        assertEquals("ValueError: Window \"Missing\" does not exist.", py(
            "try:\n    system.nav.openWindow('Missing')\n    result = 'opened'\n"
            + "except ValueError, e:\n    result = 'ValueError: ' + str(e)"));
        // The refused open leaves no window behind.
        assertEquals(0, py("result = len(system.gui.getOpenedWindows())"));
    }

    @Test
    void navOpensAProjectWindowOnceWithItsParametersAndClosesIt() throws Exception {
        // count arrives as the string '7' but is stored converted; %s then formats it back to "7".
        assertEquals("P2|7", py("w = system.nav.openWindow('Detail', {'pump': 'P2', 'count': '7'})\n"
            + "result = '%s|%s' % (w.rootContainer.pump, w.rootContainer.count)"));
        // Opening a window that is already open adds no second copy, so the count stays at 1.
        py("system.nav.openWindow('Detail')");
        assertEquals(1, py("result = len(system.gui.getOpenedWindows())"));
        // openWindowInstance opens another copy regardless, bringing the count to 2.
        py("system.nav.openWindowInstance('Detail')");
        assertEquals(2, py("result = len(system.gui.getOpenedWindows())"));
        assertEquals("ValueError: Unable to convert the value \"many\" of parameter \"count\" to a Integer.", py(
            "try:\n    system.nav.openWindow('Detail', {'count': 'many'})\n    result = 'opened'\n"
            + "except ValueError, e:\n    result = 'ValueError: ' + str(e)"));
        py("for w in system.gui.getOpenedWindows():\n    system.nav.closeWindow(w)");
        // Polled rather than asserted at once, so closing is allowed to finish after the script
        // returns.
        ClientHarness.await(() -> client.app().getOpenedWindows().isEmpty());
    }

    /**
     * Runs the script on the event thread, as the client runs the scripts of component events: a modal
     * file chooser shown from another thread can miss being closed when it is answered at once.
     */
    private Object pyOnEdt(String code, Object... namesAndValues) throws Exception {
        return DesignerHarness.onEdt(() -> py(code, namesAndValues));
    }

    /** Answers the next file chooser the client shows: approves what it proposes, or cancels. */
    private static CompletableFuture<String> answerFileChooser(boolean approve) {
        // The selected file is read before answering, so it is what the dialog proposed, not what
        // the approval turns it into.
        return answerFileChooser(approve, fc -> fc.getSelectedFile().getPath());
    }

    /** As answerFileChooser, giving what the test reads of the chooser. */
    private static CompletableFuture<String> answerFileChooser(boolean approve, Function<JFileChooser, String> read) {
        // Runs off the calling thread, so it can keep polling while the script sits blocked in the
        // modal dialog.
        return CompletableFuture.supplyAsync(() -> {
            // Gives up after 10 s and completes with null if no chooser appeared.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    // Windows that are not showing are skipped, so only a displayed chooser is
                    // answered.
                    JFileChooser fc = w.isShowing() ? find(w) : null;
                    if (fc != null) {
                        // Read before answering, since approving or cancelling closes the dialog.
                        String proposed = read.apply(fc);
                        // Queued on the event thread, where Swing components must be changed; the
                        // answer ends the modal dialog and lets the script's call return.
                        EventQueue.invokeLater(approve ? fc::approveSelection : fc::cancelSelection);
                        return proposed;
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the future then completes with null.
                    break;
                }
            }
            return null;
        });
    }

    /**
     * Depth-first through the component tree, returning the first chooser found, or null when
     * there is none.
     */
    private static JFileChooser find(Component c) {
        if (c instanceof JFileChooser fc) {
            return fc;
        }
        if (c instanceof Container parent) {
            for (Component child : parent.getComponents()) {
                JFileChooser fc = find(child);
                if (fc != null) {
                    return fc;
                }
            }
        }
        return null;
    }

    @Test
    void fileSaveDialogAddsTheMissingExtensionAndCancelGivesNone() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the file chooser needs a display");
        String base = dir.resolve("report").toString();
        CompletableFuture<String> shown = answerFileChooser(true);
        // The chooser proposes "report" without an extension; approving it gives "report.csv",
        // since saveFile appends the missing 'csv'.
        assertEquals(base + ".csv", pyOnEdt("result = system.file.saveFile(f, 'csv', 'CSV Files')", "f", base));
        assertEquals(base, shown.get());
        // The future is not kept: cancelling is enough for saveFile to return None, which arrives
        // as null.
        answerFileChooser(false);
        assertNull(pyOnEdt("result = system.file.saveFile(f, 'csv', 'CSV Files')", "f", base));
    }

    @Test
    void visionOpenFilesFiltersTheDialogByTheGivenExtensions() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the file chooser needs a display");
        // The reader takes the filter's description, which names both extensions in upper case:
        // "TXT, CSV Files".
        CompletableFuture<String> filter = answerFileChooser(false, fc -> fc.getFileFilter().getDescription());
        assertNull(pyOnEdt("result = system.vision.openFiles(extensions=['txt', 'csv'])"));
        assertEquals("TXT, CSV Files", filter.get());
    }

    @Test
    void datasetExportCsvWritesTheChosenFileButOverwritesNoneUnasked() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the file chooser needs a display");
        // Two rows, giving three lines in the written file: a header plus "P1" and "P2".
        Object ds = DatasetBuilder.newBuilder().colNames("pump", "speed").colTypes(String.class, Integer.class)
            .addRow("P1", 1500).addRow("P2", 1600).build();
        String base = dir.resolve("pumps").toString();
        answerFileChooser(true);
        assertEquals(base + ".csv", pyOnEdt("result = system.dataset.exportCSV(f, True, ds)", "f", base, "ds", ds));
        List<String> lines = Files.readAllLines(Path.of(base + ".csv"));
        // With the header included, the second data row is line index 2.
        assertEquals(3, lines.size());
        assertTrue(lines.get(2).contains("P2") && lines.get(2).contains("1600"), lines.get(2));
        // the file exists now: the overwrite question goes unanswered (no dialogs), nothing is written
        answerFileChooser(true);
        // A different one-column dataset, so an overwrite would show in the file contents; none
        // happens and None is returned.
        assertNull(pyOnEdt("result = system.dataset.exportCSV(f, True, ds)", "f", base, "ds",
            DatasetBuilder.newBuilder().colNames("x").colTypes(String.class).build()));
        assertEquals(lines, Files.readAllLines(Path.of(base + ".csv")));
    }

    @Test
    void netAsksTheGatewayForTheClientsExternalAddress() throws Exception {
        // The stub answers the "GetExternalIp" call, and the script receives the stub's value
        // unchanged.
        client.handlers.put("GetExternalIp", a -> "203.0.113.7");
        assertEquals("203.0.113.7", py("result = system.net.getExternalIpAddress()"));
    }

    @Test
    void securityAndVisionReportTheLoggedInUser() throws Exception {
        assertEquals("admin", py("result = system.security.getUsername()"));
        assertEquals("Administrator,Operator", py("result = ','.join(system.vision.getRoles())"));
        assertEquals(false, py("result = system.security.isScreenLocked()"));
    }

    @Test
    void tagFunctionsReadAndWriteGatewayTags() throws Exception {
        // client.tag with a value sets a gateway tag; with only a path it reads one back, as at
        // the end of this test.
        client.tag("[default]Tank/Level", 42);
        Object v = py("result = system.tag.readBlocking(['[default]Tank/Level'])[0]");
        // readBlocking returns qualified values, so the number is taken out with getValue.
        assertEquals(42, ((QualifiedValue) v).getValue());
        py("system.tag.writeBlocking(['[default]Tank/Setpoint'], [17])");
        assertEquals(17, client.tag("[default]Tank/Setpoint").getValue());
    }

    @Test
    void dbRunQueryGoesToTheProjectsDefaultDatasourceOnTheGateway() throws Exception {
        // The stub echoes its first two arguments, the query and the datasource, so the result
        // shows what reached the gateway.
        client.handlers.put("Database.runPrepQuery", a -> DatasetBuilder.newBuilder().colNames("q", "db")
            .colTypes(String.class, String.class).addRow(a[0], a[1]).build());
        assertEquals("SELECT 1|plantdb", py("d = system.db.runQuery('SELECT 1', 'plantdb'); result = d.getValueAt(0, 0) + '|' + d.getValueAt(0, 1)"));
    }

    @Test
    void utilReportsAClientAndTranslatesThroughTheLocalizationManager() throws Exception {
        int flags = (Integer) py("result = system.util.getSystemFlags()");
        // getSystemFlags is a bit mask: the client bit must be set and the designer bit clear.
        assertEquals(ClientSystemUtilities.CLIENT_FLAG, flags & ClientSystemUtilities.CLIENT_FLAG);
        assertEquals(0, flags & ClientSystemUtilities.DESIGNER_FLAG);
        // With no translation stored for 'Start', translate gives the key back unchanged.
        assertEquals("Start", py("result = system.util.translate('Start')"));
    }

    @Test
    void connectionModeStartsReadWriteAndOnlyTakesOneToThree() throws Exception {
        // 1 = gateway traffic off, 2 = read-only, 3 = read/write (QueryManager runs updates only in 3)
        assertEquals(3, py("result = system.util.getConnectionMode()"));
        // Switching to 1 is taken and read back at once.
        assertEquals(1, py("system.util.setConnectionMode(1)\nresult = system.util.getConnectionMode()"));
        // 4 lies outside 1 to 3 and is refused with ValueError, and the mode stays at 1, as the
        // next line checks.
        assertEquals("ValueError: Unknown connection mode: 4", py(
            "try:\n    system.util.setConnectionMode(4)\n    result = 'set'\n"
            + "except ValueError, e:\n    result = 'ValueError: ' + str(e)"));
        assertEquals(1, py("result = system.util.getConnectionMode()"));
    }

    @Test
    void guiMakesColorsAndListsNoOpenWindows() throws Exception {
        assertEquals(new Color(255, 0, 0), py("result = system.gui.color('red')"));
        // The fourth argument is alpha, so the colour is (1, 2, 3) with alpha 4.
        assertEquals(new Color(1, 2, 3, 4), py("result = system.vision.color(1, 2, 3, 4)"));
        assertEquals(0, py("result = len(system.gui.getOpenedWindowNames())"));
    }

    @Test
    void visionShowsTheTouchscreenKeyboardInTheGivenLayout() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the keyboard needs a display");
        String[] title = {null};
        // A Swing timer fires on the event thread every 300 ms, and modal dialogs keep dispatching
        // events; it records the keyboard dialog's title and disposes of it, so the script's call
        // can return.
        Timer t = new Timer(300, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof AlphaNumericKeypadDialog d && d.isShowing()) {
                    title[0] = d.getTitle();
                    d.dispose();
                }
            }
        });
        t.start();
        try {
            assertNull(pyOnEdt("result = system.vision.showTouchscreenKeyboard('', layout='english-compatibility')"));
        } finally {
            // Stopped in finally, so a failed call leaves no timer disposing of dialogs in later
            // tests.
            t.stop();
        }
        // The layout key 'english-compatibility' shows as the dialog title "English
        // (Compatibility)".
        assertEquals("English (Compatibility)", title[0]);
    }

    @Test
    void printToImageWritesTheComponentAsAPng() throws Exception {
        PMILabel label = new PMILabel();
        label.setText("Print me");
        // The size is set by hand because the label sits in no laid-out window; the PNG's width of
        // 120 comes from it.
        label.setSize(120, 30);
        File out = dir.resolve("label.png").toFile();
        py("system.print.printToImage(c, f)", "c", label, "f", out.getPath());
        assertEquals(120, ImageIO.read(out).getWidth());
    }

    @Test
    void printToImageAddsPngToANameInAFolderWithADot() throws Exception {
        PMILabel label = new PMILabel();
        label.setText("Print me");
        label.setSize(120, 30);
        // The dot sits in the folder name "v1.2", not the file name, so "label" still has no
        // extension and gets ".png" added.
        File folder = Files.createDirectory(dir.resolve("v1.2")).toFile();
        py("system.print.printToImage(c, f)", "c", label, "f", new File(folder, "label").getPath());
        assertEquals(120, ImageIO.read(new File(folder, "label.png")).getWidth());
    }

    @Test
    void alarmAcknowledgeSendsTheEventsToTheGateway() throws Exception {
        // An empty list serves as the gateway's answer; only the sent arguments matter here.
        client.handlers.put("Alarming.acknowledge", a -> new java.util.ArrayList<>());
        py("system.alarm.acknowledge(['5f0e9d3c-0000-0000-0000-000000000001'], 'checked')");
        Serializable[] args = client.lastArgs("Alarming.acknowledge");
        assertTrue(String.valueOf(List.of(args)).contains("checked"));
    }

    @Test
    void theScriptTheUpdateQueryBuilderWritesRunsItsUpdateOnTheGateway() throws Exception {
        client.handlers.put("Database.runPrepUpdate", a -> 1);
        py("system.nav.openWindow('Detail')");
        // The only open window, since "Detail" was opened once.
        FPMIWindow w = client.app().getOpenedWindows().get(0);
        PMITextField value = new PMITextField();
        PMINumericTextField id = new PMINumericTextField();
        PMIButton save = new PMIButton();
        // The components are changed on the event thread, where Swing components must be changed.
        EventQueue.invokeAndWait(() -> {
            value.setName("Value");
            value.setText("worn");
            id.setName("Id");
            id.setIntValue(7);
            save.setName("Save");
            for (Component c : List.of(value, id, save)) {
                w.getRootContainer().addComponent(c);
            }
        });
        Map<String, Object> info = new HashMap<>();
        // The {…} reference in the query reaches the gateway as a "?" placeholder, with its value
        // appended after db.value's: update[3] is ["worn", 7].
        info.put("db.query", "UPDATE Notes SET Note = ? WHERE Id = {Root Container.Id.intValue}");
        info.put("db.value", "{Root Container.Value.text}");
        info.put("db.dsn", "plantdb");
        info.put("db.keyCols", new String[]{"Id"});
        info.put("db.keyVals", new String[]{"{Root Container.Id.intValue}"});
        // the designer writes the script, with its texts
        BundleUtil.get().addBundle("fpmi", VisionDesignerImpl.class, "fpmi_designer");
        String script = DBBrowserBuilder.generateScriptFromInfo(info, save, w);
        assertTrue(script.contains("system.db.runPrepUpdate("), script);

        // The event's source is the save button, as in a real button action, so the generated
        // script can reach the window's components through it.
        pyOnEdt(script, "event", new ActionEvent(save, ActionEvent.ACTION_PERFORMED, "Save"));
        Serializable[] update = client.lastArgs("Database.runPrepUpdate");
        assertEquals("UPDATE Notes SET Note = ? WHERE Id = ?", update[0]);
        assertEquals("plantdb", update[1]);
        assertEquals(List.of("worn", 7), List.of((Serializable[]) update[3]));
        assertEquals(false, update[4]);
    }

    @Test
    void dbDatasetAndFileFunctionsTakeTheFormsOfTheModulesScripts() throws Exception {
        // Returns 12 only when the fifth argument is true, so getting 12 shows the keyword
        // arguments reached the gateway call.
        client.handlers.put("Database.runPrepUpdate", a -> Boolean.TRUE.equals(a[4]) ? 12 : 1);
        client.handlers.put("Database.runPrepQuery", a -> DatasetBuilder.newBuilder().colNames("q", "arg")
            .colTypes(String.class, Object.class).addRow(a[0], ((Serializable[]) a[3])[0]).build());
        assertEquals(12, py("result = system.db.runPrepUpdate('INSERT INTO notes (note) VALUES (?)', ['n'], database='', "
            + "skipAudit=True, getKey=True)"));
        // database='' is replaced by the project's default datasource name.
        assertEquals(client.context.getDefaultDatasourceName(), client.lastArgs("Database.runPrepUpdate")[1]);
        // The stub puts the first bound argument, 3, in column 1, so getValueAt(0, 1) gives 3.
        assertEquals(3, py("result = system.db.runPrepQuery('SELECT Id FROM Notes WHERE Id=?', [3]).getValueAt(0, 1)"));
        // the Comments Panel's downloadAttachment reads its query's result as result[0][0], result[0][1]
        assertEquals(3, py("result = system.db.runPrepQuery('SELECT Id FROM Notes WHERE Id=?', [3])[0][1]"));
        // An unknown keyword argument such as 'dsn' is refused with TypeError instead of being
        // ignored.
        assertEquals("TypeError: runPrepUpdate() got an unexpected keyword argument 'dsn'", py(
            "try:\n    system.db.runPrepUpdate('DELETE FROM notes', [], dsn='x')\nexcept TypeError, e:\n    result = 'TypeError: ' + str(e)"));

        // toDataSet builds one row [1] and addRow makes it 2 rows; setValue then turns row 0,
        // column 0 into 9, giving "2|9".
        assertEquals("2|9", py("ds = system.dataset.addRow(system.dataset.toDataSet(['id'], [[1]]), [2])\n"
            + "ds = system.dataset.setValue(ds, 0, 0, 9)\nresult = '%d|%d' % (ds.getRowCount(), ds.getValueAt(0, 0))"));
        // Three bytes written, so reading the file back as bytes gives length 3.
        assertEquals(3, py("system.file.writeFile(f, data)\nresult = len(system.file.readFileAsBytes(f))",
            "f", dir.resolve("attachment.bin").toString(), "data", new byte[]{1, 2, 3}));
    }
}
