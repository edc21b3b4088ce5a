/*
 * Builds a window in the designer with a label and a button whose action event carries a Jython
 * script. It then asks the registered Vision search provider for component properties and scripts
 * in open windows, keeping each searchable object whose text contains "Pump 1". It rewrites those
 * objects through setText and checks that the edits reached the label text and the script code. It
 * also checks that an owner name mentions the window. All Swing work runs through onEdt, and the
 * designer harness is started once and shared by the class.
 */
package com.garvozo.factorypmi.designer.search;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.factorypmi.application.components.PMIButton;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.beans.EventSetDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Find and replace over the properties and event scripts of a window open in the designer. */
class WindowSearchTest {
    /**
     * Shared by every test of the class; started before the first test and stopped after the last.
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

    @Test
    void propertiesAndScriptsAreFoundAndReplaced() throws Exception {
        // The title "Overview" is what the owner-name assertion at the end looks for.
        FPMIWindow window = designer.newWindow("Overview");
        VisionContainer root = (VisionContainer) window.getRootContainer();
        PMILabel label = new PMILabel();
        PMIButton button = new PMIButton();
        ActionAdapter script = new ActionAdapter();
        // Component setup and adapter wiring run on the event thread because they change the
        // workspace's Swing tree.
        onEdt(() -> {
            label.setName("Title");
            label.setText("Pump 1");
            button.setName("Start");
            designer.hook.getWorkspace().add(root, label);
            designer.hook.getWorkspace().add(root, button);
            // Picks the button's event set named "action" out of its bean info; the loop keeps the
            // last match.
            EventSetDescriptor action = null;
            for (EventSetDescriptor es : BeanInfoFactory.getBeanInfo(PMIButton.class).getEventSetDescriptors()) {
                if (es.getName().equals("action")) {
                    action = es;
                }
            }
            script.setTarget(button);
            script.setEventSet(action);
            // The script is bound to the first listener method of that event set.
            script.setMethodDescriptor(action.getListenerMethodDescriptors()[0]);
            script.setJythonCode("system.tag.write('Pump 1/Run', 1)");
            // Registers the adapter on the window's interaction controller, which is where the
            // test expects the Scripts category to reach it.
            window.getInteractionController().addAdapter(button, script);
            return null;
        });

        // The first registered search provider is taken as the Vision one; the cast fails if it is
        // anything else.
        VisionSearchProvider provider = (VisionSearchProvider) designer.registeredSearchProviders.get(0);
        // The search takes a progress listener; the harness proxy is built from an empty handler
        // map, and none of its calls are checked.
        TaskProgressListener progress = DesignerHarness.proxy(TaskProgressListener.class, new HashMap<>());
        List<SearchObject> found = onEdt(() -> {
            // Both categories are requested, limited to open windows.
            Iterator<SearchObject> it = provider.retrieveSearchableObjects(
                List.of(VisionSearchCategories.ComponentProperties, VisionSearchCategories.Scripts),
                List.of(WhichWindows.Open), progress);
            List<SearchObject> hits = new ArrayList<>();
            while (it.hasNext()) {
                SearchObject o = it.next();
                // Objects with null text are skipped before the substring test.
                if (o.getText() != null && o.getText().contains("Pump 1")) {
                    hits.add(o);
                }
            }
            return hits;
        });
        // Two hits are expected, the label text and the button script; the list's toString is the
        // failure message.
        assertEquals(2, found.size(), found.toString());

        onEdt(() -> {
            for (SearchObject o : found) {
                // Writing through the search objects rather than the components is what the next
                // two assertions check: each replacement must land in the underlying property or
                // script.
                o.setText(o.getText().replace("Pump 1", "Pump 2"));
            }
            return null;
        });
        assertEquals("Pump 2", label.getText());
        assertEquals("system.tag.write('Pump 2/Run', 1)", script.getJythonCode());
        // At least one hit's owner name must contain the window title; the first hit's owner name
        // is the failure message.
        assertTrue(found.stream().anyMatch(o -> o.getOwnerName().contains("Overview")),
            found.get(0).getOwnerName());
    }
}
