/*
 * Renames and deletes project resources through the project browser's nodes on one
 * DesignerHarness, which is started once for the class and stopped after both tests. The tests
 * share that project, so they use distinct names: First, Pump and Old in the first test, and
 * Area1, Area2, Detail and Taken in the second. The exists helper checks the project model, not
 * the tree. Renames go through a node's onEdit and deletes through doEditAction("delete"). The
 * second test briefly clears the no-dialogs property, so the refusal message can be captured.
 */
package com.garvozo.factorypmi.designer.model.navtree;

import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Windows, templates and folders renamed (an open window's edits kept, a folder's windows moved with
 * it, a taken name refused with the reason) and deleted from the project browser.
 */
class ProjectBrowserEditsTest {
    /**
     * This field is shared by both tests, so resources one test leaves behind are still there for
     * the other.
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

    static boolean exists(ResourcePath path) {
        return designer.project.getResource(path).isPresent();
    }

    static AbstractNavTreeNode folder(String name) {
        return designer.browserRoot.findChild("Vision").findChild(name);
    }

    @Test
    void aWindowIsRenamedAndAWindowATemplateAndAFolderAreDeleted() throws Exception {
        // The window stays open with an unsaved title edit, so the rename on 295 has to deal with
        // it.
        com.garvozo.factorypmi.application.FPMIWindow window = designer.newWindow("First");
        onEdt(() -> {
            window.setTitle("Edited before the rename");
            return null;
        });
        folder("templates").expand();
        // The answer is queued before addNewTemplate opens its name dialog.
        DesignerHarness.answerNextDialog("Pump");
        onEdt(() -> {
            designer.hook.addNewTemplate(null, 100, 100);
            return null;
        });
        ResourcePath pump = TemplateManager.RESOURCE_TYPE.subPath("Pump");
        DesignerHarness.await(() -> exists(pump));
        ResourcePath old = WindowInfo.RESOURCE_TYPE.subPath("Old");
        onEdt(() -> designer.project.createResource(ProjectResource.newBuilder().setProjectName(designer.project.getName())
            .setResourcePath(old).setApplicationScope(4).setFolder(true).build()));

        // the window's node, edited to a new name
        onEdt(() -> {
            AbstractNavTreeNode first = folder("windows").findChild("First");
            // A rename through onEdit requires the node to report itself editable.
            assertTrue(first.isEditable());
            first.onEdit("Renamed");
            return null;
        });
        ResourcePath renamed = WindowInfo.RESOURCE_TYPE.subPath("Renamed");
        assertTrue(exists(renamed));
        assertFalse(exists(WindowInfo.RESOURCE_TYPE.subPath("First")));
        // the open window's unsaved edit was committed before the rename closed it
        onEdt(() -> {
            designer.hook.getWorkspace().openWindow(renamed.getFolderPath());
            return null;
        });
        assertEquals("Edited before the rename",
            ((com.garvozo.factorypmi.application.FPMIWindow) designer.hook.getWorkspace().findDesignableContainer(renamed)).getTitle());

        // each deleted through its folder
        for (ResourcePath path : List.of(renamed, pump, old)) {
            onEdt(() -> {
                // The parent folder is chosen by resource type. Pump is a template and is looked
                // up under templates, while Renamed and Old are looked up under windows.
                AbstractNavTreeNode node = folder(path.getResourceType().equals(pump.getResourceType()) ? "templates" : "windows")
                    .findChild(path.getName());
                assertTrue(node.doEditAction("delete", List.of(node)), "delete of " + path + " allowed");
                return null;
            });
            assertFalse(exists(path), path + " deleted");
        }
    }

    @Test
    void aRenamedFolderKeepsItsWindowAndARenameToATakenNameSaysWhy() throws Exception {
        ResourcePath area1 = WindowInfo.RESOURCE_TYPE.subPath("Area1");
        onEdt(() -> designer.project.createResource(ProjectResource.newBuilder().setProjectName(designer.project.getName())
            .setResourcePath(area1).setApplicationScope(4).setFolder(true).build()));
        designer.show();
        DesignerHarness.answerNextDialog("Detail");
        onEdt(() -> {
            // The popup's name comes from the answer queued on 327, and it is created inside
            // Area1; the consumer does nothing.
            designer.hook.newPopupWindow(area1, p -> { });
            return null;
        });
        DesignerHarness.await(() -> exists(area1.getChild("Detail")));

        onEdt(() -> {
            folder("windows").findChild("Area1").onEdit("Area2");
            return null;
        });
        ResourcePath area2 = WindowInfo.RESOURCE_TYPE.subPath("Area2");
        // Renaming the folder moves its window: Detail is found under Area2, and neither Area1 nor
        // its Detail remains.
        assertTrue(exists(area2.getChild("Detail")));
        assertFalse(exists(area1.getChild("Detail")));
        assertFalse(exists(area1));
        onEdt(() -> {
            assertEquals("Detail", folder("windows").findChild("Area2").findChild("Detail").getName());
            return null;
        });

        // the window renamed to a name taken in its folder: refused, and the user is told why
        ResourcePath taken = area2.getChild("Taken");
        // Taken is created as a sibling of Detail under Area2, so renaming Detail to Taken
        // collides with it.
        onEdt(() -> designer.project.createResource(ProjectResource.newBuilder().setProjectName(designer.project.getName())
            .setResourcePath(taken).setApplicationScope(4).setFolder(true).build()));
        // (the message shows even where an earlier test of the run switched the error dialogs off)
        String noDialogs = System.clearProperty(ErrorUtil.NO_DIALOGS_PROPERTY);
        try {
            // The returned thread answers the next dialog. Joining it on 359 makes sure the
            // message was captured before it is checked on 365.
            Thread answer = DesignerHarness.answerNextDialog(null);
            onEdt(() -> {
                folder("windows").findChild("Area2").findChild("Detail").onEdit("Taken");
                return null;
            });
            answer.join();
        } finally {
            // clearProperty returned the earlier value or null, so the property is put back only
            // if it was set.
            if (noDialogs != null) {
                System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, noDialogs);
            }
        }
        assertEquals("A resource already exists at " + taken, DesignerHarness.answeredMessage);
        // After the refused rename, Detail keeps its name.
        assertTrue(exists(area2.getChild("Detail")));
    }
}
