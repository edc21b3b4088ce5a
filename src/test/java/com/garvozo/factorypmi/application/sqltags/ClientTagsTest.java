/*
 * Checks the tags the client serves itself through its tag manager. The first test reads the
 * [System]Client tags that describe the logged-in user and the project. The next builds a project
 * whose client tag resource holds a memory tag and an expression tag, then checks that the
 * expression follows writes to its source. The last has the designer configure a binding to a
 * client tag and checks that the opened window shows the tag's value. A helper turns one path into
 * one blocking read.
 */
package com.garvozo.factorypmi.application.sqltags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.interchange.DirectTagBindingConfig;
import com.garvozo.factorypmi.application.components.PMINumericTextField;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.TestDesignerContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import com.garvozo.factorypmi.application.sqltags.project.ProjectTagManager;

import java.awt.EventQueue;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's own tags: the [System]Client tags and the project's client tags. */
class ClientTagsTest {
    @TempDir
    Path dir;

    /**
     * Reads one path as a one-element batch, blocks on the future and returns its single result;
     * parse or read failures surface as exceptions.
     */
    private static QualifiedValue read(ClientTagManager tm, String path) throws Exception {
        return tm.readAsync(List.of(TagPathParser.parse(path))).get().get(0);
    }

    @Test
    void systemTagsDescribeTheUserAndTheClient() throws Exception {
        try (ClientHarness client = ClientHarness.start(dir, new RuntimeProject("Plant"))) {
            ClientTagManager tm = client.app().getAdapterContext().getTagManager();
            // These values come from the harness login: its user, that user's roles joined with ",
            // ", and the project name given to start.
            assertEquals("admin", read(tm, "[System]Client/User/Username").getValue());
            assertEquals("Administrator, Operator", read(tm, "[System]Client/User/Roles").getValue());
            assertEquals("Plant", read(tm, "[System]Client/System/ProjectName").getValue());
            // An unknown client tag gives a value with Bad_NotFound quality rather than an
            // exception.
            assertEquals(QualityCode.Bad_NotFound, read(tm, "[System]Client/User/NoSuchTag").getQuality());
        }
    }

    /** The project Plant with the client tags Line/Count (Int4, 5) and Line/Double (an expression: twice Count). */
    private static RuntimeProject clientTagsProject() {
        // Single quotes keep the XML readable inside the Java string. Double refers to Count by
        // its [Client] path, so its value should track Count.
        String xml = "<Tags>"
            + "<Tag name='Line' type='Folder'>"
            + "<Tag name='Count' type='Client'><Property name='DataType'>Int4</Property><Property name='Value'>5</Property></Tag>"
            + "<Tag name='Double' type='Client'><Property name='DataType'>Int4</Property>"
            + "<Property name='ExpressionType'>1</Property><Property name='Expression'>{[Client]Line/Count} * 2</Property></Tag>"
            + "</Tag></Tags>";
        RuntimeProject project = new RuntimeProject("Plant");
        // The resource sits at the root path of the client tag resource type, with tags.xml as its
        // UTF-8 data entry.
        project.putResource(ProjectResource.newBuilder().setProjectName("Plant")
            .setResourcePath(ProjectTagManager.CLIENT_TAG_RESOURCE_TYPE.rootPath()).setApplicationScope(4)
            .putData("tags.xml", xml.getBytes(StandardCharsets.UTF_8)).build());
        return project;
    }

    @Test
    void projectClientTagsHoldValuesAndEvaluateExpressions() throws Exception {
        try (ClientHarness client = ClientHarness.start(dir, clientTagsProject())) {
            ClientTagManager tm = client.app().getAdapterContext().getTagManager();
            assertEquals(5, read(tm, "[Client]Line/Count").getValue());
            // The expression is evaluated after start-up, so the test polls until Double reads 10
            // (5 * 2). A failed read counts as not yet ready, so polling continues.
            ClientHarness.await(() -> {
                try {
                    return Integer.valueOf(10).equals(read(tm, "[Client]Line/Double").getValue());
                } catch (Exception e) {
                    return false;
                }
            });
            // The write is blocked on, so Count is 21 before polling starts; Double must then
            // reach 42 (21 * 2).
            tm.writeAsync(List.of(TagPathParser.parse("[Client]Line/Count")), List.of(21)).get();
            ClientHarness.await(() -> {
                try {
                    return Integer.valueOf(42).equals(read(tm, "[Client]Line/Double").getValue());
                } catch (Exception e) {
                    return false;
                }
            });
        }
    }

    @Test
    void theDesignersTagBindingTakesAClientTagOfThePropertysType() throws Exception {
        try (ClientHarness client = ClientHarness.start(dir, clientTagsProject())) {
            // The designer is built on the running client's tag manager, so binding configuration
            // can look the client tag up there.
            VisionDesignerImpl designer = TestDesignerContext.visionDesigner(client.app().getAdapterContext().getTagManager());
            FPMIWindow window = new FPMIWindow("Main");
            PMINumericTextField field = new PMINumericTextField();
            window.getRootContainer().addComponent(field);
            // the tag's type is read from its NodeDescription (no tree selection, no earlier binding)
            assertTrue(designer.configureBinding(field, "intValue", new DirectTagBindingConfig("[Client]Line/Count", true, 2500, false, null)));
            // The field gets its value only once the window is open in the client, so the test
            // waits for 5 to arrive.
            client.open(window);
            ClientHarness.await(() -> field.getIntValue() == 5);
            // Shutdown runs on the event thread because it tears down Swing state.
            EventQueue.invokeAndWait(window::shutdown);
        }
    }
}
