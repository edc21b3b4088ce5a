/*
 * Builds a window in memory with named components, event scripts, bindings or translations, saves
 * it into a project resource, starts a client that opens it, and checks the opened copy. Tests
 * fill the shared window field through the add and button helpers before calling open. Open saves
 * that window, starts the client with a simulated tag at 21, and waits for the window to open.
 * Results arrive asynchronously, so most checks poll with await, and the client is closed after
 * each test.
 */
package com.garvozo.factorypmi.application.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.ExpressionPropertyAdapter;
import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.components.BasicContainer;
import com.garvozo.factorypmi.application.components.PMIButton;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.tags.model.TagManager;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.Document;
import javax.swing.text.View;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Windows saved with the designer's serializer and opened by a client keep their event scripts,
 * expression bindings and component translations.
 */
class SavedWindowValuesTest {
    @TempDir
    Path dir;

    ClientHarness client;
    /**
     * Each test gets a new instance, so components added here belong to that test's saved window
     * only.
     */
    final FPMIWindow window = new FPMIWindow("Main");

    @BeforeEach
    void setUp() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before the components are made
    }

    @AfterEach
    void stop() throws Exception {
        // Null when the test failed or was skipped before open started a client.
        if (client != null) {
            client.close();
        }
    }

    /**
     * The name is what open and getComponent use to find the component's copy in the opened
     * window.
     */
    private <T extends Component> T add(T c, String name) {
        c.setName(name);
        window.getRootContainer().addComponent(c);
        return c;
    }

    /** Saves the window as the designer does, starts a client that opens it, and gives the opened copy's component. */
    @SuppressWarnings("unchecked")
    private <T> T open(String name) throws Exception {
        RuntimeProject project = new RuntimeProject("Plant");
        project.putResource(ClientHarness.windowResource("Plant", window, true));
        // The tag starts at 21; the expression test's expected values are worked from it.
        client = ClientHarness.prepare(dir, project).tag("[default]Tank/Level", 21).startClient();
        // The startup window opens asynchronously, so this polls until exactly one window is open.
        ClientHarness.await(() -> client.app().getOpenedWindows().size() == 1);
        // The cast is unchecked: a wrong type shows up as a ClassCastException where the caller
        // assigns the result.
        T c = (T) client.app().getOpenedWindows().get(0).getRootContainer().getComponent(name);
        assertNotNull(c, name);
        return c;
    }

    /** A button of the name with the script on its action event. */
    private PMIButton button(String name, String code) throws Exception {
        PMIButton button = add(new PMIButton(), name);
        ActionAdapter script = new ActionAdapter();
        script.setTarget(button);
        // The bean info's event set named "action" gives the script its event, and its first
        // listener method becomes the method the script answers. If no such set is found, neither
        // is set.
        for (EventSetDescriptor es : Introspector.getBeanInfo(PMIButton.class).getEventSetDescriptors()) {
            if (es.getName().equals("action")) {
                script.setEventSet(es);
                script.setMethodDescriptor(es.getListenerMethodDescriptors()[0]);
            }
        }
        script.setJythonCode(code);
        // Registering the adapter with the window's interaction controller is what saves the
        // script with the window.
        window.getInteractionController().addAdapter(button, script);
        return button;
    }

    @Test
    void aButtonsActionScriptRunsOnAClick() throws Exception {
        // Trace: the script writes "clicked " + "Button" into the sibling label Out.
        button("Button", "event.source.parent.getComponent('Out').text = 'clicked ' + event.source.name");
        add(new PMILabel(), "Out");

        PMIButton opened = open("Button");
        PMILabel out = (PMILabel) ((BasicContainer) opened.getParent()).getComponent("Out");
        // The click runs on the event thread; the script's effect may come later, so the label is
        // polled.
        EventQueue.invokeAndWait(opened::doClick);
        ClientHarness.await(() -> "clicked Button".equals(out.getText()));
    }

    @Test
    void aFailingScriptsErrorDialogShowsTheEventAndComponentFirstAndFitsTheScreen() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the error dialog needs a display");
        // The misspelt query reaches the handler registered below, which throws a database error
        // like the one the gateway would report.
        button("Button", "system.db.runQuery('SELEC name FROM marks7')");
        String sentence = "The tank level went out of its range, check the inlet valve. ";
        // In Jython, a string times 6 repeats it, so the error text is the sentence six times.
        button("Long", "system.gui.errorBox('" + sentence + "' * 6)");
        PMIButton opened = open("Button");
        // Registered after the client has started but before the click, so the query call fails.
        client.handlers.put("Database.runPrepQuery", a -> {
            throw new IllegalStateException(
                "org.sqlite.SQLiteException: [SQLITE_ERROR] SQL error or missing database (near \"SELEC\": syntax error)");
        });
        // Error dialogs are switched on only for this test; finally switches them off again.
        System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, "false");
        JOptionPane[] shown = new JOptionPane[1];
        try {
            showDialog(opened, shown);
            String text = messageText(shown[0]);
            // The message must open with the event header naming actionPerformed and end with the
            // tail of the database error.
            assertTrue(text.startsWith("Error executing script for event:") && text.contains("actionPerformed"), text);
            assertTrue(text.endsWith("(near \"SELEC\": syntax error)"), text);
            assertFitsTheScreen(shown[0]);
            // Answering the pane closes its dialog, so the next search finds only the new one.
            EventQueue.invokeAndWait(() -> shown[0].setValue(JOptionPane.OK_OPTION));
            // a long plain text (system.gui.errorBox) is shown whole, and wrapped as well
            showDialog((PMIButton) ((BasicContainer) opened.getParent()).getComponent("Long"), shown);
            // The six sentences must all be in the rendered text, with only the last trailing
            // space trimmed away.
            assertEquals(sentence.repeat(6).trim(), messageText(shown[0]));
            assertFitsTheScreen(shown[0]);
        } finally {
            System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, "true");
            // Closes a dialog still showing after a failed assertion so it cannot block later
            // tests.
            if (shown[0] != null) {
                EventQueue.invokeAndWait(() -> shown[0].setValue(JOptionPane.OK_OPTION));
            }
        }
    }

    /** Clicks the button and waits for the option pane its script shows (into shown[0]). */
    private static void showDialog(PMIButton button, JOptionPane[] shown) throws Exception {
        // Cleared so a pane found on an earlier call is not taken for the new one.
        shown[0] = null;
        // invokeLater, not invokeAndWait: the script shows a modal dialog, and waiting on the
        // click would block until the dialog closed.
        EventQueue.invokeLater(button::doClick);
        ClientHarness.await(() -> {
            for (Window w : Window.getWindows()) {
                // Every showing window is searched and the last pane found is kept. A window that
                // is not showing leaves the earlier value in place.
                shown[0] = w.isShowing() ? DesignerHarness.find(w, JOptionPane.class) : shown[0];
            }
            return shown[0] != null;
        });
    }

    /** The text Swing renders of the pane's message (its HTML view's document). */
    private static String messageText(JOptionPane pane) throws Exception {
        // Only the label rendering the message as HTML carries a view under the BasicHTML key.
        JLabel message = DesignerHarness.find(pane, JLabel.class,
            l -> l.getClientProperty(BasicHTML.propertyKey) != null);
        Document html = ((View) message.getClientProperty(BasicHTML.propertyKey)).getDocument();
        // The whole document's text, trimmed, is what the pane shows.
        return html.getText(0, html.getLength()).trim();
    }

    /** The pane's dialog is no wider than the screen. */
    private static void assertFitsTheScreen(JOptionPane pane) {
        int width = SwingUtilities.getWindowAncestor(pane).getWidth();
        // Compares the width of the window holding the pane with the width of the screen.
        assertTrue(width <= Toolkit.getDefaultToolkit().getScreenSize().width, "the dialog is " + width + " px wide");
    }

    @Test
    void anExpressionWithAnOperatorAFunctionATagAndAPropertyFollowsItsInputs() throws Exception {
        PMILabel source = add(new PMILabel(), "Source");
        source.setText("Level");
        PMILabel label = add(new PMILabel(), "Label");
        // Trace with the tag at 21: concat("Level", ": ", toStr(21 * 2)) gives "Level: 42".
        String text = "concat({Root Container.Source.text}, ': ', toStr({[default]Tank/Level} * 2))";
        // A stub tag manager that returns one value of 0 for any request; it serves only to build
        // and connect the expression here, while the opened client reads the simulated tag.
        TagManager tags = paths -> CompletableFuture.completedFuture(new ArrayList<>(List.of(new BasicQualifiedValue(0))));
        Expression expr = new ELParserHarness().parse(text, BindUtilities.newBinder(window, tags, null,
            DefaultFunctionFactory.getSharedInstance()));
        ExpressionPropertyAdapter a = new ExpressionPropertyAdapter();
        // The adapter gets both the parsed expression and its source text, and is bound to the
        // label's text as a String, so all of it is saved with the window.
        BindUtilities.connectBindings(window, tags, expr, a, a);
        a.setExpression(expr);
        a.setExpressionSource(text);
        ClientHarness.bind(window, label, "text", String.class, a);

        PMILabel opened = open("Label");
        ClientHarness.await(() -> "Level: 42".equals(opened.getText()));
        // With the tag at 5, toStr(5 * 2) gives "Level: 10".
        client.tag("[default]Tank/Level", 5);
        ClientHarness.await(() -> "Level: 10".equals(opened.getText()));
        PMILabel openedSource = (PMILabel) ((BasicContainer) opened.getParent()).getComponent("Source");
        // Changing the source label's text on the event thread re-evaluates the expression to
        // "Tank: 10".
        EventQueue.invokeAndWait(() -> openedSource.setText("Tank"));
        ClientHarness.await(() -> "Tank: 10".equals(opened.getText()));
    }

    @Test
    void aComponentsTranslationsShowAfterTheLanguageIsSwitched() throws Exception {
        PMILabel label = add(new PMILabel(), "Label");
        label.setText("Start");
        // The French translation is stored on the component itself, so it travels with the saved
        // window.
        TranslationUtils.getComponentTranslations(label, true).setTranslation("Start", Locale.FRENCH, "Démarrer");

        PMILabel opened = open("Label");
        Locale before = Locale.getDefault();
        try {
            assertEquals("Start", opened.getText());
            client.context.getLocalizationManager().setCurrentLocale(Locale.FRENCH);
            assertEquals("Démarrer", opened.getText());
        } finally {
            // The locale is global, so both the client's locale and the JVM default are put back
            // even if an assertion fails.
            client.context.getLocalizationManager().setCurrentLocale(Locale.ENGLISH);
            Locale.setDefault(before);
        }
    }
}
