/*
 * Checks PMICommentsPanel, which lists notes from a dataset and adds new notes through the
 * gateway. Showing puts sticky notes first. Adding a note sends an insert that asks for the
 * generated id, then a second update that links the note to an item using that id. The first test
 * answers a fake gateway; the second runs against the sample gateway's database and reads the
 * stored note back through a query.
 */
package com.garvozo.factorypmi.application.components;

import static com.garvozo.factorypmi.application.components.ClientFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.components.ClientFixture.FakeGateway;
import com.garvozo.factorypmi.application.components.util.LabelButton;
import com.garvozo.factorypmi.application.runtime.ClientGatewayConnection;
import com.garvozo.factorypmi.gateway.GatewayHarness;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.gateway_interface.messages.RunPrepStmtMessage;
import com.garvozo.ignition.client.gateway_interface.messages.RunUpdateQueryMessage;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.user.BasicAuthChallenge;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PMICommentsPanelTest {

    /**
     * Loads the client's resource bundles once, before any panel is built.
     */
    @BeforeAll
    static void client() {
        ClientFixture.bundles();
    }

    /**
     * Shown notes are the read-only text areas; the editable one is the input box for a new note.
     * They come back in component order, which is the display order.
     */
    static List<String> shownNotes(PMICommentsPanel panel) {
        return find(panel, JTextArea.class).stream().filter(t -> !t.isEditable()).map(JTextArea::getText)
                .collect(Collectors.toList());
    }

    @Test
    void theNotesOfTheDatasetAreShownStickyFirstAndANewNoteIsInsertedAndLinked() throws Exception {
        FakeGateway gw = ClientFixture.gateway();
        // Prepared statements get a one-row id dataset holding 7, standing for the id the insert
        // generated. Every other message gets 1 as an update count.
        gw.on("Messages.send", a -> a[0] instanceof RunPrepStmtMessage
                ? new BasicDataset(Arrays.asList("id"), Arrays.<Class<?>>asList(Integer.class), new Object[][]{{7}})
                : Integer.valueOf(1));

        PMICommentsPanel panel = new PMICommentsPanel();
        // BasicDataset takes its values column by column, so each inner array is one column. Note
        // 1 "first" by ann is not sticky; note 2 "pinned" by bob is sticky. That is why "pinned"
        // is listed first though it is the second row.
        panel.setData(new BasicDataset(Arrays.asList("id", "username", "timestamp", "note", "filename", "sticky"),
                Arrays.<Class<?>>asList(Integer.class, String.class, Date.class, String.class, String.class, Boolean.class),
                new Object[][]{{1, 2}, {"ann", "bob"}, {new Date(0), new Date(1000)}, {"first", "pinned"}, {null, null},
                        {false, true}}));
        assertEquals(Arrays.asList("pinned", "first"), shownNotes(panel));

        // The first label button opens the input; the note text is typed, then the button with
        // action command "add" submits it.
        find(panel, LabelButton.class).get(0).doAction();
        JTextArea input = find(panel, JTextArea.class).stream().filter(JTextArea::isEditable).findFirst().get();
        input.setText("Valve replaced");
        JButton add = find(panel, JButton.class).stream().filter(b -> "add".equals(b.getActionCommand())).findFirst().get();
        add.doClick();

        // Exactly two messages: the insert, carrying the note text as its first argument and
        // asking for generated ids, then the link update.
        List<ClientFixture.Call> sent = gw.calls("Messages.send");
        assertEquals(2, sent.size());
        RunPrepStmtMessage insert = (RunPrepStmtMessage) sent.get(0).args[0];
        assertTrue(insert.getQuery().startsWith("INSERT INTO Notes"));
        assertEquals("Valve replaced", insert.getQueryArgs()[0]);
        assertTrue(insert.isGetIds());
        // the new note's id links it to the item
        assertTrue(((RunUpdateQueryMessage) sent.get(1).args[0]).getQuery().endsWith(", 7)"));
    }

    @Test
    void aNoteAddedIsStoredByTheExampleGatewayAndListedFromItsDatabase(@TempDir Path dir) throws Exception {
        // Starts the sample gateway in the temporary folder and connects a client from another
        // folder. try-with-resources shuts the gateway down when the test ends.
        try (GatewayHarness gw = GatewayHarness.sample(dir.resolve("gw"))) {
            ClientGatewayConnection connection = gw.connect(dir.resolve("client"));
            // Logs in as the sample's admin user, then creates the user, note and link tables the
            // panel's queries write to.
            connection.login("sample", new BasicAuthChallenge("admin", "password"));
            GatewayInterface gi = connection.getGatewayInterface();
            gi.runUpdateQuery("CREATE TABLE Users (Id INTEGER PRIMARY KEY, Username TEXT)", "");
            gi.runUpdateQuery("INSERT INTO Users VALUES (4, 'admin')", "");
            gi.runUpdateQuery("CREATE TABLE Notes (Id INTEGER PRIMARY KEY AUTOINCREMENT, Note TEXT, WhoId INTEGER, TStamp DATETIME, "
                + "Attachment BLOB, Filename TEXT, Sticky INTEGER)", "");
            gi.runUpdateQuery("CREATE TABLE ItemNotes (AccountId INTEGER, NoteId INTEGER)", "");
            PMICommentsPanel panel = new PMICommentsPanel();
            // The panel fills %d with the new note's id, linking it to account 12.
            panel.setInsertQuery2("INSERT INTO ItemNotes (AccountId, NoteId) VALUES (12, %d)");

            find(panel, LabelButton.class).get(0).doAction();
            find(panel, JTextArea.class).stream().filter(JTextArea::isEditable).findFirst().get().setText("Valve replaced");
            find(panel, JButton.class).stream().filter(b -> "add".equals(b.getActionCommand())).findFirst().get().doClick();

            // Reads the notes back with the panel's own column layout. The one added note is
            // listed, and its timestamp column comes back typed as Date.
            panel.setData(gi.runQuery("SELECT n.Id, u.Username, n.TStamp, n.Note, n.Filename, n.Sticky FROM Notes n "
                + "JOIN ItemNotes i ON i.NoteId = n.Id LEFT JOIN Users u ON n.WhoId = u.Id WHERE i.AccountId = 12", ""));
            assertEquals(Arrays.asList("Valve replaced"), shownNotes(panel));
            assertEquals(Date.class, panel.getData().getColumnType(2));
        }
    }
}
