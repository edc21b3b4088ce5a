/*
 * Tests the alarm status table and the alarm journal table against a FakeGateway from
 * ClientFixture. Its alarm functions answer from a list kept in memory, passed through the
 * AlarmFilter the table sent. The status test covers filtering by priority and source,
 * acknowledging the selected row and the size of the shelve popup. The journal test checks that
 * changing the date range, the minimum priority or the event flags brings a new result. Each table
 * is started with a client context and shut down in finally, even when an assertion fails.
 */
package com.garvozo.factorypmi.application.components;

import static com.garvozo.factorypmi.application.components.ClientFixture.await;
import static com.garvozo.factorypmi.application.components.ClientFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.components.ClientFixture.FakeGateway;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.jidesoft.grid.SortableTable;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The alarm status and journal tables against a gateway whose alarm functions are answered from a
 * list of alarms, filtered with the filter the table sends.
 */
class AlarmTablesTest {
    /**
     * Alarm times are given as offsets from this fixed base, in milliseconds.
     */
    static final long T0 = 1715760000000L;

    /**
     * Builds an active alarm named "High" under the given tag, with the display path set to the
     * tag. It has no ack or clear data.
     */
    static AlarmEvent alarm(String tag, AlarmPriority priority, long activeAt) {
        AlarmEvent e = new AlarmEvent(UUID.randomUUID(), QualifiedPath.of("prov", "default", "tag", tag, "alm", "High"),
                "High", priority);
        e.set(CommonAlarmProperties.DisplayPath, tag);
        e.setActiveData(new EventData(activeAt));
        return e;
    }

    @BeforeAll
    static void strings() {
        ClientFixture.bundles();
    }

    @Test
    void theStatusTableShowsTheAlarmsPassingItsFiltersAndAcknowledgesTheSelectedOne() throws Exception {
        List<AlarmEvent> alarms = new ArrayList<>();
        alarms.add(alarm("Tank/Level", AlarmPriority.High, T0));
        alarms.add(alarm("Tank/Temp", AlarmPriority.Low, T0 + 1000));
        alarms.add(alarm("Pump/Flow", AlarmPriority.Critical, T0 + 2000));
        alarms.add(alarm("Tank/Pressure", AlarmPriority.Critical, T0 + 3000));
        FakeGateway gw = ClientFixture.gateway();
        // A copy of the filtered list is returned, so the table's own filter settings decide which
        // alarms come back on each poll.
        gw.on("Alarming.queryStatus", a -> new ArrayList<>(((AlarmFilter) a[0]).filter(alarms)));
        gw.on("Alarming.acknowledge", a -> {
            @SuppressWarnings("unchecked")
            Set<UUID> ids = (Set<UUID>) a[0];
            for (AlarmEvent e : alarms) {
                if (ids.contains(e.getId())) {
                    // The ack time arrives as a[1]. Setting ack data on the shared alarm objects
                    // makes the next queryStatus reply show them as acknowledged.
                    EventData ack = new EventData((Long) a[1]);
                    ack.set(CommonAlarmProperties.AckUser, "operator");
                    e.setAckData(ack);
                }
            }
            return Boolean.TRUE;
        });

        AlarmStatusTable table = new AlarmStatusTable();
        table.setMinPriority(AlarmPriority.Medium.getIntValue());
        table.setSourceFilter("Tank/*");
        // A 200 ms refresh lets the polling run several times within each await.
        table.setRefreshRate(200);
        table.startupComponent(ClientFixture.context(null));
        try {
            await(() -> table.getAlarms().getRowCount() == 2);
            Set<Object> shown = new HashSet<>();
            // The dataset is read on the event dispatch thread, where the table updates it.
            Dataset ds = DesignerHarness.onEdt(table::getAlarms);
            for (int r = 0; r < ds.getRowCount(); r++) {
                shown.add(ds.getValueAt(r, "displayPath"));
            }
            assertEquals(Set.of("Tank/Level", "Tank/Pressure"), shown);

            SortableTable grid = find(table, SortableTable.class).get(0);
            // The first row is selected without knowing which alarm it holds. The acknowledged
            // alarm is therefore later found by the id sent to the gateway.
            EventQueue.invokeAndWait(() -> grid.getSelectionModel().setSelectionInterval(0, 0));
            JButton ack = find(table, JButton.class).stream().filter(b -> "Acknowledge".equals(b.getText())).findFirst().get();
            // The Acknowledge button is expected to become enabled only once the selection has
            // reached it.
            await(ack::isEnabled);
            EventQueue.invokeAndWait(ack::doClick);

            await(() -> !gw.calls("Alarming.acknowledge").isEmpty());
            @SuppressWarnings("unchecked")
            Set<UUID> acked = (Set<UUID>) gw.calls("Alarming.acknowledge").get(0).args[0];
            assertEquals(1, acked.size());
            AlarmEvent target = alarms.stream().filter(e -> acked.contains(e.getId())).findFirst().get();
            assertTrue(target.getDisplayPath().startsWith("Tank/"));
            // the next poll shows it acknowledged
            await(() -> {
                Dataset now = table.getAlarms();
                for (int r = 0; r < now.getRowCount(); r++) {
                    if (target.getDisplayPath().equals(now.getValueAt(r, "displayPath"))) {
                        return AlarmState.ActiveAcked.toString().equals(String.valueOf(now.getValueAt(r, "state")));
                    }
                }
                return false;
            });

            // the shelve popup slides up from the bottom, wide enough to show its Apply button
            JFrame frame = new JFrame();
            // addNotify makes the frame displayable without showing it. With the size set and the
            // frame validated, layout runs and the popup's visible rectangle can be measured.
            EventQueue.invokeAndWait(() -> {
                frame.add(table);
                frame.setSize(600, 400);
                frame.addNotify();
                frame.validate();
            });
            EventQueue.invokeAndWait(find(table, JButton.class).stream().filter(b -> "Shelve".equals(b.getText())).findFirst().get()::doClick);
            EventQueue.invokeAndWait(frame::validate);
            JButton apply = find(table, JButton.class).stream().filter(b -> "Apply".equals(b.getText())).findFirst().get();
            // The Apply button counts as fully shown only when its visible rectangle is as large
            // as the button.
            assertEquals(apply.getSize(), apply.getVisibleRect().getSize());
            frame.dispose();
        } finally {
            table.shutdownComponent();
        }
    }

    @Test
    void theJournalTableListsTheEventsOfItsQueryAndQueriesAgainWhenAFilterChanges() throws Exception {
        List<AlarmEvent> events = new ArrayList<>();
        events.add(alarm("Tank/Level", AlarmPriority.High, T0));
        events.add(alarm("Pump/Flow", AlarmPriority.Low, T0 + 60000));
        AlarmEvent cleared = alarm("Mixer/Speed", AlarmPriority.Critical, T0 + 120000);
        // Only Mixer/Speed gets clear data, three minutes after T0.
        cleared.setClearedData(new EventData(T0 + 180000));
        events.add(cleared);
        FakeGateway gw = ClientFixture.gateway();
        gw.on("Alarming.queryJournal", a -> {
            AlarmQueryResultImpl result = new AlarmQueryResultImpl(true);
            result.addAll(((AlarmFilter) a[1]).filter(events));
            return result;
        });

        AlarmJournalTable table = new AlarmJournalTable();
        table.startupComponent(ClientFixture.context(null));
        try {
            // The range from one hour before to one hour after T0 covers all three events, which
            // fall at T0, T0 + 1 minute and T0 + 2 minutes.
            EventQueue.invokeAndWait(() -> {
                table.setStartDate(new Date(T0 - 3600000));
                table.setEndDate(new Date(T0 + 3600000));
            });
            await(() -> table.getAlarms() != null && table.getAlarms().getRowCount() == 3);

            // Raising the minimum to High drops Pump/Flow (Low). Tank/Level (High) and Mixer/Speed
            // (Critical) remain.
            EventQueue.invokeAndWait(() -> table.setMinimumPriority(AlarmPriority.High.getIntValue()));
            await(() -> table.getAlarms().getRowCount() == 2);
            Set<Object> names = new HashSet<>();
            for (int r = 0; r < 2; r++) {
                names.add(DesignerHarness.onEdt(table::getAlarms).getValueAt(r, "displayPath"));
            }
            assertEquals(Set.of("Tank/Level", "Mixer/Speed"), names);

            // only cleared events
            EventQueue.invokeAndWait(() -> {
                // Both flags are changed in one task on the event dispatch thread. The High
                // minimum still applies, so the cleared Mixer/Speed is the single row expected.
                table.setIncludeActiveEvents(false);
                table.setIncludeAckedEvents(false);
            });
            await(() -> table.getAlarms().getRowCount() == 1);
            assertEquals("Mixer/Speed",
                DesignerHarness.onEdt(table::getAlarms).getValueAt(0, "displayPath"));
        } finally {
            table.shutdownComponent();
        }
    }
}
