/*
 * Opens the sample project in a DesignerHost, with its cache in a per-test temporary directory and
 * error dialogs switched off, and drives the project browser tree's TransferHandler on the EDT.
 * The first test creates a template through the answered name dialog and exports it to a private
 * clipboard the way a drag would. It checks the transfer's flavor and that the tag history panel's
 * tag tree allows drags. The second test creates folders, copies the Main window into one folder
 * and drops it there, then drops a folder onto its own subfolder. It checks which resources exist
 * after each step.
 */
package com.garvozo.factorypmi.designer.model.navtree;

import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.configurators.TagHistoryConfigPanel;
import com.garvozo.factorypmi.designer.tools.TemplateTransferObject;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.host.DesignerHost;
import com.garvozo.ignition.designer.host.DesignerLaunchContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;

import java.awt.datatransfer.Clipboard;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTree;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drags in the example designer: a template from the project browser carries the template a
 * window's drop places; the tag history binding's tags start drags to its selected tags; a window
 * pasted (Ctrl+V) on a folder of the project browser is copied there, dropped on it moves there;
 * a folder dropped on a folder inside it stays.
 */
class ProjectBrowserDragTest {
    @TempDir
    Path dir;

    @Test
    void aTemplateAndAHistoricalTagAreDragged() throws Exception {
        // The property is set for the whole JVM and is not cleared here, so it stays on for later
        // tests in the run.
        System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, "true");
        DesignerLaunchContext launch = new DesignerLaunchContext(null, "sample", dir.resolve("cache"));
        // Try-with-resources closes the designer even when an assertion fails inside.
        try (DesignerHost designer = DesignerHost.open(Path.of("sample", "projects", "sample"), launch, null, null)) {
            VisionDesignerImpl vision = (VisionDesignerImpl) designer.getContext().getModule(VisionDesignerImpl.MODULE_ID);
            AbstractNavTreeNode templates = designer.getContext().getProjectBrowserRoot().findChild("Vision").findChild("templates");
            onEdt(() -> {
                templates.expand();
                return null;
            });
            // The answer must be queued before addNewTemplate opens its name dialog, or that
            // dialog would wait for input.
            DesignerHarness.answerNextDialog("Pump");
            onEdt(() -> {
                vision.addNewTemplate(null, 100, 100);
                return null;
            });
            // Waits until the project holds templates/Pump, so the tree lookup on 171 finds the
            // new node.
            DesignerHarness.await(() -> designer.getContext().getProject()
                .getResource(TemplateManager.RESOURCE_TYPE.subPath("Pump")).isPresent());
            JTree tree = designer.getProjectTree();
            // A private Clipboard receives the exported transfer, which leaves the system
            // clipboard untouched.
            Clipboard dragged = new Clipboard("drag");
            onEdt(() -> {
                tree.setSelectionPath(templates.findChild("Pump").getTreePath());
                TransferHandler handler = tree.getTransferHandler();
                // The tree must allow drags, and the source actions must include the COPY bit.
                assertTrue(tree.getDragEnabled() && (handler.getSourceActions(tree) & TransferHandler.COPY) != 0);
                handler.exportToClipboard(tree, dragged, TransferHandler.COPY);
                return null;
            });
            assertTrue(dragged.getContents(null).isDataFlavorSupported(TemplateTransferObject.DATAFLAVOR));

            // the history binding's tag tree (its tags reach the selected ones by a drag, or their path typed in)
            assertTrue(onEdt(() -> DesignerHarness.find(new TagHistoryConfigPanel(vision), JTree.class).getDragEnabled()));
        }
    }

    @Test
    void aWindowIsPastedAndDroppedOnAFolderOfTheProjectBrowser() throws Exception {
        System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, "true");
        DesignerLaunchContext launch = new DesignerLaunchContext(null, "sample", dir.resolve("cache"));
        try (DesignerHost designer = DesignerHost.open(Path.of("sample", "projects", "sample"), launch, null, null)) {
            var project = designer.getContext().getProject();
            ResourcePath area = WindowInfo.RESOURCE_TYPE.subPath("Area");
            // Area is created before its child Sub, since List.of keeps that order.
            for (ResourcePath folder : List.of(area, area.getChild("Sub"))) {
                onEdt(() -> project.createResource(ProjectResource.newBuilder().setProjectName(project.getName())
                    .setResourcePath(folder).setApplicationScope(4).setFolder(true).build()));
            }
            AbstractNavTreeNode windows = designer.getContext().getProjectBrowserRoot().findChild("Vision").findChild("windows");
            JTree tree = designer.getProjectTree();
            TransferHandler handler = tree.getTransferHandler();
            Clipboard copied = new Clipboard("copy");
            onEdt(() -> {
                windows.expand();
                AbstractNavTreeNode main = windows.findChild("Main");
                tree.setSelectionPath(main.getTreePath());
                handler.exportToClipboard(tree, copied, TransferHandler.COPY);
                tree.setSelectionPath(windows.findChild("Area").getTreePath());
                // importData with Area selected acts as a paste, so a copy of Main lands in Area
                // while the original stays at the root.
                assertTrue(handler.importData(new TransferHandler.TransferSupport(tree, copied.getContents(null))));
                // paste with main as the dragged node moves it into Area. That name is now taken,
                // so the assertion on 209 expects one of the two arrivals as Main_1.
                assertTrue(windows.findChild("Area").paste(copied.getContents(null), List.of(main)));
                return null;
            });
            assertTrue(project.getResource(area.getChild("Main")).isPresent() && project.getResource(area.getChild("Main_1")).isPresent());
            // No Main remains at the root, which shows that the drop moved the window rather than
            // copying it.
            assertFalse(project.getResource(WindowInfo.RESOURCE_TYPE.subPath("Main")).isPresent());

            // a folder dropped on a folder inside it is refused, and nothing is lost
            onEdt(() -> {
                AbstractNavTreeNode areaNode = windows.findChild("Area");
                areaNode.expand();
                tree.setSelectionPath(areaNode.getTreePath());
                // The same clipboard is reused, so its contents are replaced by the Area folder.
                handler.exportToClipboard(tree, copied, TransferHandler.COPY);
                // Dropping Area onto its own child Sub must return false.
                assertFalse(areaNode.findChild("Sub").paste(copied.getContents(null), List.of(areaNode)));
                return null;
            });
            assertTrue(project.getResource(area.getChild("Main")).isPresent() && project.getResource(area.getChild("Sub")).isPresent());
        }
    }
}
