package com.garvozo.factorypmi.application.components;

import static com.garvozo.factorypmi.application.components.ClientFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.components.ClientFixture.FakeGateway;
import com.garvozo.factorypmi.application.components.util.LabelButton;
import com.garvozo.ignition.client.gateway_interface.messages.RunPrepStmtMessage;
import com.garvozo.ignition.client.gateway_interface.messages.RunUpdateQueryMessage;
import com.garvozo.ignition.common.BasicDataset;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PMICommentsPanelTest {

    @BeforeAll
    static void client() {
        ClientFixture.bundles();
    }

    static List<String> shownNotes(PMICommentsPanel panel) {
        return find(panel, JTextArea.class).stream().filter(t -> !t.isEditable()).map(JTextArea::getText)
                .collect(Collectors.toList());
    }

    @Test
    void theNotesOfTheDatasetAreShownStickyFirstAndANewNoteIsInsertedAndLinked() throws Exception {
        FakeGateway gw = ClientFixture.gateway();
        gw.on("Messages.send", a -> a[0] instanceof RunPrepStmtMessage
                ? new BasicDataset(Arrays.asList("id"), Arrays.<Class<?>>asList(Integer.class), new Object[][]{{7}})
                : Integer.valueOf(1));

        PMICommentsPanel panel = new PMICommentsPanel();
        panel.setData(new BasicDataset(Arrays.asList("id", "username", "timestamp", "note", "filename", "sticky"),
                Arrays.<Class<?>>asList(Integer.class, String.class, Date.class, String.class, String.class, Boolean.class),
                new Object[][]{{1, 2}, {"ann", "bob"}, {new Date(0), new Date(1000)}, {"first", "pinned"}, {null, null},
                        {false, true}}));
        assertEquals(Arrays.asList("pinned", "first"), shownNotes(panel));

        find(panel, LabelButton.class).get(0).doAction();
        JTextArea input = find(panel, JTextArea.class).stream().filter(JTextArea::isEditable).findFirst().get();
        input.setText("Valve replaced");
        JButton add = find(panel, JButton.class).stream().filter(b -> "add".equals(b.getActionCommand())).findFirst().get();
        add.doClick();

        List<ClientFixture.Call> sent = gw.calls("Messages.send");
        assertEquals(2, sent.size());
        RunPrepStmtMessage insert = (RunPrepStmtMessage) sent.get(0).args[0];
        assertTrue(insert.getQuery().startsWith("INSERT INTO Notes"));
        assertEquals("Valve replaced", insert.getQueryArgs()[0]);
        assertTrue(insert.isGetIds());
        // the new note's id links it to the item
        assertTrue(((RunUpdateQueryMessage) sent.get(1).args[0]).getQuery().endsWith(", 7)"));
    }
}
