package com.garvozo.factorypmi.designer.model.navtree;

import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.configurators.TagHistoryConfigPanel;
import com.garvozo.factorypmi.designer.tools.TemplateTransferObject;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.designer.host.DesignerHost;
import com.garvozo.ignition.designer.host.DesignerLaunchContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;

import java.awt.datatransfer.Clipboard;
import java.nio.file.Path;

import javax.swing.JTree;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drags in the example designer: a template from the project browser carries the template a
 * window's drop places; the tag history binding's tags start drags to its selected tags.
 */
class ProjectBrowserDragTest {
    @TempDir
    Path dir;

    @Test
    void aTemplateAndAHistoricalTagAreDragged() throws Exception {
        System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, "true");
        DesignerLaunchContext launch = new DesignerLaunchContext(null, "sample", dir.resolve("cache"));
        try (DesignerHost designer = DesignerHost.open(Path.of("sample", "projects", "sample"), launch, null, null)) {
            VisionDesignerImpl vision = (VisionDesignerImpl) designer.getContext().getModule(VisionDesignerImpl.MODULE_ID);
            AbstractNavTreeNode templates = designer.getContext().getProjectBrowserRoot().findChild("Vision").findChild("templates");
            onEdt(() -> {
                templates.expand();
                return null;
            });
            DesignerHarness.answerNextDialog("Pump");
            onEdt(() -> {
                vision.addNewTemplate(null, 100, 100);
                return null;
            });
            DesignerHarness.await(() -> designer.getContext().getProject()
                .getResource(TemplateManager.RESOURCE_TYPE.subPath("Pump")).isPresent());
            JTree tree = designer.getProjectTree();
            Clipboard dragged = new Clipboard("drag");
            onEdt(() -> {
                tree.setSelectionPath(templates.findChild("Pump").getTreePath());
                TransferHandler handler = tree.getTransferHandler();
                assertTrue(tree.getDragEnabled() && (handler.getSourceActions(tree) & TransferHandler.COPY) != 0);
                handler.exportToClipboard(tree, dragged, TransferHandler.COPY);
                return null;
            });
            assertTrue(dragged.getContents(null).isDataFlavorSupported(TemplateTransferObject.DATAFLAVOR));

            // the history binding's tag tree (its tags reach the selected ones by a drag, or their path typed in)
            assertTrue(onEdt(() -> DesignerHarness.find(new TagHistoryConfigPanel(vision), JTree.class).getDragEnabled()));
        }
    }
}
