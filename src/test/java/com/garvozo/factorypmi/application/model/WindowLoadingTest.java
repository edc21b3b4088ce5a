/*
 * Saves a window holding one label whose text is bound to a tag, starts a client with that window
 * in its project and the tag at 42, and checks that the opened window has the same name, the label
 * by its name, and the tag value shown in the label's text.
 */
package com.garvozo.factorypmi.application.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.SimpleBoundTagAdapter;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.ignition.common.project.RuntimeProject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A window saved as the designer saves it, read back by the client into its component tree and bindings. */
class WindowLoadingTest {
    @TempDir
    Path dir;

    @Test
    void aStartupWindowOpensWithItsComponentsAndBindings() throws Exception {
        // The localization manager is created before the components, as in the other saved-window
        // tests.
        new ClientLocalizationManagerImpl(null);
        FPMIWindow w = new FPMIWindow("Overview");
        PMILabel label = new PMILabel();
        label.setName("Level");
        label.setText("-");
        w.getRootContainer().addComponent(label);
        // The adapter binds the tag's value to the label's text property as a String, and
        // registering it with the window's interaction controller under "text" saves it with the
        // window.
        SimpleBoundTagAdapter a = new SimpleBoundTagAdapter();
        a.setTagPathString("[default]Tank/Level");
        a.setTargetPropertyName("text");
        a.setValueClass(String.class);
        a.setTarget(label);
        w.getInteractionController().setPropertyAdapter(label, "text", a);

        RuntimeProject project = new RuntimeProject("Plant");
        project.putResource(ClientHarness.windowResource("Plant", w, true));

        // The simulated tag starts at 42, and try-with-resources closes the client afterwards.
        try (ClientHarness client = ClientHarness.prepare(dir, project).tag("[default]Tank/Level", 42).startClient()) {
            ClientHarness.await(() -> client.app().getOpenedWindows().size() == 1);
            FPMIWindow open = client.app().getOpenedWindows().get(0);
            assertEquals("Overview", open.getName());
            PMILabel read = (PMILabel) open.getRootContainer().getComponent("Level");
            assertNotNull(read);
            // The label was saved showing "-", so seeing "42" proves the binding was read back and
            // runs; the value arrives asynchronously, so this polls.
            ClientHarness.await(() -> "42".equals(read.getText()));
        }
    }
}
