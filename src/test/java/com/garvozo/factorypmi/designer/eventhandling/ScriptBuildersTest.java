/*
 * Calls the static generateScriptFromInfo of NavigationBuilder, PropertySetBuilder, TagSetBuilder
 * and DBBrowserBuilder, each with a settings map, a label and a window, and checks the Python text
 * each one returns. Before all tests, a DesignerHarness starts, creates a window "Builders", and
 * adds a label named Label and a text field named Amount to its root container on the event
 * thread; the property paths in the settings name these components. All tests share these static
 * fields, and the designer is stopped after the last test. Scripts that hold quoted values are
 * also compiled with Jython to show that the escaping gives valid code.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMITextField;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The script builders of the event handler editor write a handler's script from their settings. */
class ScriptBuildersTest {
    static DesignerHarness designer;
    static FPMIWindow window;
    static PMILabel label;
    static PMITextField field;

    @BeforeAll
    static void start() throws Exception {
        designer = DesignerHarness.start();
        window = designer.newWindow("Builders");
        VisionContainer root = (VisionContainer) window.getRootContainer();
        // The components are created and added to the workspace on the event thread; the callable
        // returns null because only its side effects matter.
        onEdt(() -> {
            label = new PMILabel();
            label.setName("Label");
            field = new PMITextField();
            field.setName("Amount");
            designer.hook.getWorkspace().add(root, label);
            designer.hook.getWorkspace().add(root, field);
            return null;
        });
    }

    @AfterAll
    static void stop() throws Exception {
        designer.stop();
    }

    @Test
    void buildersWriteTheirScripts() throws Exception {
        Map<String, Object> nav = new HashMap<>();
        nav.put("nav.mode", NavigationBuilder.MODE_OPEN);
        nav.put("nav.window", "Popups/Tank");
        // Names and values are parallel lists: index 0 pairs "tank" with "T-1", and index 1 pairs
        // "level" with "42".
        nav.put("nav.param.names", List.of("tank", "level"));
        nav.put("nav.param.values", List.of("T-1", "42"));
        String navScript = NavigationBuilder.generateScriptFromInfo(nav, label, window);
        assertTrue(navScript.startsWith("# "), navScript);
        // The two values come out differently: "T-1" as the literal u'T-1' and "42" as the bare
        // 42. Each value is bound to paramN, numbered from 1 in list order, and the openWindow
        // dictionary refers to those names.
        assertTrue(navScript.contains("param1 = u'T-1'\n"), navScript);
        assertTrue(navScript.contains("param2 = 42\n"), navScript);
        assertTrue(navScript.contains("system.nav.openWindow('Popups/Tank', {'tank' : param1, 'level' : param2})"), navScript);

        Map<String, Object> set = new HashMap<>();
        // Destination and value are brace-wrapped paths that start at Root Container; the test
        // checks only that the script mentions Amount and assigns a .text property, not the exact
        // form.
        set.put("propset.dest", "{Root Container.Label.text}");
        set.put("propset.value", "{Root Container.Amount.text}");
        String setScript = PropertySetBuilder.generateScriptFromInfo(set, label, window);
        assertTrue(setScript.contains("Amount"), setScript);
        assertTrue(setScript.contains(".text = "), setScript);

        Map<String, Object> tag = new HashMap<>();
        tag.put("tagset.dest", "[default]Tank/Level");
        tag.put("tagset.value", "12.5");
        String tagScript = TagSetBuilder.generateScriptFromInfo(tag, label, window);
        // The value "12.5" is written unquoted as value = 12.5, and the script then passes it to
        // system.tag.write with the tag path.
        assertTrue(tagScript.contains("value = 12.5\n"), tagScript);
        assertTrue(tagScript.contains("system.tag.write('[default]Tank/Level', value)"), tagScript);
    }

    @Test
    void navigationRules() {
        Map<String, Object> close = new HashMap<>();
        close.put("nav.mode", NavigationBuilder.MODE_CLOSE);
        // The close mode needs no other key; the script passes the event to closeParentWindow.
        assertTrue(NavigationBuilder.generateScriptFromInfo(close, label, window).contains("system.nav.closeParentWindow(event)"));

        // an open without a window gives only the error line; blank parameter names are left out;
        // a quote in a value is escaped
        Map<String, Object> open = new HashMap<>();
        open.put("nav.mode", NavigationBuilder.MODE_OPEN);
        // With only nav.mode set, the script holds "Choose a window." and makes no system.nav
        // call.
        String noWindow = NavigationBuilder.generateScriptFromInfo(open, label, window);
        assertTrue(noWindow.contains("Choose a window."), noWindow);
        assertTrue(!noWindow.contains("system.nav"), noWindow);

        open.put("nav.window", "Main");
        // Trace: the first name " " is blank, so its pair with "x" is dropped. "who" becomes the
        // first kept pair and gets param1, not param2, so the numbering counts only kept pairs.
        open.put("nav.param.names", List.of(" ", "who"));
        open.put("nav.param.values", List.of("x", "O'Neil"));
        String s = NavigationBuilder.generateScriptFromInfo(open, label, window);
        assertTrue(s.contains("system.nav.openWindow('Main', {'who' : param1})"), s);
        // The apostrophe in O'Neil is escaped with a backslash inside the u'...' literal; the Java
        // text "\\'" stands for those two characters.
        assertTrue(s.contains("param1 = u'O\\'Neil'"), s);

        // A null settings map gives the empty string, not an exception.
        assertEquals("", NavigationBuilder.generateScriptFromInfo(null, label, window));
    }

    @Test
    void propertySetWithoutDestinationWritesOnlyTheError() {
        Map<String, Object> set = new HashMap<>();
        // Unlike the brace-wrapped paths above, "Label.text" is not taken as a destination: the
        // script carries only the error comment and no assignment.
        set.put("propset.dest", "Label.text");
        set.put("propset.value", "1");
        String s = PropertySetBuilder.generateScriptFromInfo(set, label, window);
        assertTrue(s.contains("# -- Error -- Choose the property to set."), s);
        assertTrue(!s.contains(" = "), s);
    }

    @Test
    void aQuoteInAValueRoleOrConfirmMessageIsEscaped() {
        Map<String, Object> set = new HashMap<>();
        set.put("propset.dest", "{Root Container.Label.text}");
        set.put("propset.value", "Pump's on");
        // The required role is given as a String array; the script tests it with an in check
        // against system.security.getRoles().
        set.put("propset.reqrole", new String[]{"Shift 'A'"});
        set.put("propset.confirmmsg", "Isn't it running?");
        String s = PropertySetBuilder.generateScriptFromInfo(set, label, window);
        assertTrue(s.contains("value = u'Pump\\'s on'"), s);
        assertTrue(s.contains("if u'Shift \\'A\\'' in system.security.getRoles():"), s);
        assertTrue(s.contains("system.gui.confirm(u'Isn\\'t it running?', "), s);
        // Compiling the whole script shows that the escaped literals, the role test and the
        // confirm call form valid Jython, which contains checks alone cannot show.
        assertDoesNotThrow(() -> compile(s), s);

        Map<String, Object> db = new HashMap<>();
        db.put("db.query", "UPDATE pumps SET owner = ? WHERE id = 1");
        db.put("db.value", "O'Neil");
        // db.value becomes queryValue in the script, escaped like the other literals.
        String u = DBBrowserBuilder.generateScriptFromInfo(db, label, window);
        assertTrue(u.contains("queryValue = u'O\\'Neil'"), u);
        assertDoesNotThrow(() -> compile(u), u);
    }

    private static void compile(String script) {
        // Compiles in exec mode with the current compiler flags without running anything. A syntax
        // error surfaces as an exception, which assertDoesNotThrow reports with the script as its
        // message.
        Py.compile_flags(script, "<string>", CompileMode.exec, CompilerFlags.getCompilerFlags());
    }
}
