/*
 * Drives the designer's ProjectPropertiesDialog on a started DesignerHarness and checks what OK
 * stores. The first test seeds LoginProps, edits the login and polling pages, and deserializes the
 * stored LoginProps. It then copies every designer resource into a RuntimeProject and starts a
 * client on it once the designer is stopped. The second test fills in the permissions page and
 * reads the stored GlobalProps back. The pages are found by type through page, and their fields by
 * component name through named.
 */
package com.garvozo.factorypmi.designer.projectproperties;

import com.garvozo.factorypmi.application.model.properties.LoginProps;
import com.garvozo.factorypmi.application.model.properties.UIProps;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.host.ProjectPropertiesDialog;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;

import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static com.garvozo.factorypmi.designer.projectproperties.ProjectPropertyPanelsTest.named;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The designer's project properties dialog shows the module's pages with the project's props; the
 * edited pages are stored in the project on OK, and the client runs with them.
 */
class ProjectPropertiesDialogTest {
    @TempDir
    Path dir;

    /**
     * Returns the dialog's first page of the given type, and throws NoSuchElementException if
     * there is none.
     */
    static <T extends AbstractPropertyEditorPanel> T page(ProjectPropertiesDialog dialog, Class<T> type) {
        return dialog.getPages().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    @Test
    void editedPagesAreStoredOnOkAndTheClientUsesThem() throws Exception {
        DesignerHarness designer = DesignerHarness.start();
        // The RuntimeProject is created outside the try, so it outlives the designer; it is filled
        // on 437 and used by the client on 442.
        RuntimeProject project = new RuntimeProject("test");
        try {
            LoginProps login = new LoginProps();
            login.setWelcomeMessage("Hello");
            // The props are written with the designer context's serializer, so the dialog reads
            // them back as "Hello" on 425.
            XMLSerializer s = designer.context.createSerializer();
            s.addObject(login);
            byte[] data = s.serializeBinary(true);
            designer.project.createOrModify(LoginProps.RESOURCE_TYPE.rootPath(), b -> b.setApplicationScope(5).putData(data));

            ProjectPropertiesDialog dialog = onEdt(() -> new ProjectPropertiesDialog(designer.context));
            JTextField welcome = named(page(dialog, ClientLoginPropsPanel.class), "prop-client-login-welcome-textfield", JTextField.class);
            assertEquals("Hello", welcome.getText());
            onEdt(() -> {
                welcome.setText("Welcome to the plant");
                // This base rate is the one the client later reports as its update base on 443.
                named(page(dialog, ClientPollingPropsPanel.class), "prop-client-timing-baserate-spinner", JSpinner.class).setValue(750);
                DesignerHarness.find(dialog.getContentPane(), JButton.class, b -> "OK".equals(b.getText())).doClick();
                return null;
            });

            // The stored resource is deserialized with the designer's deserializer, and its first
            // root object is taken as the LoginProps.
            LoginProps storedLogin = (LoginProps) designer.context.createDeserializer()
                .deserialize(designer.project.getSingletonResource(LoginProps.RESOURCE_TYPE).orElseThrow().getData()).getRootObjects().get(0);
            assertEquals("Welcome to the plant", storedLogin.getWelcomeMessage());
            // The UI props page was never touched, so no UIProps resource may exist after OK.
            assertTrue(designer.project.getSingletonResource(UIProps.RESOURCE_TYPE).isEmpty(), "an unedited page stores nothing");
            designer.project.getResources().forEach(project::putResource);
        } finally {
            designer.stop();
        }

        // The client starts only after the designer is stopped, from the resources copied on 437.
        try (ClientHarness client = ClientHarness.start(dir, project)) {
            assertEquals(750, client.app().getAdapterContext().getUpdateBase());
        }
    }

    @Test
    void thePermissionsPageStoresGlobalPropsThatTheClientContextReads() throws Exception {
        DesignerHarness designer = DesignerHarness.start();
        try {
            // The print permission key is registered before the dialog is built, so the
            // permissions page shows a checkbox and a roles field for it.
            designer.context.getClientPermissionBundleKeys().put("print", "Permissions.Print");
            ProjectPropertiesDialog dialog = onEdt(() -> new ProjectPropertiesDialog(designer.context));
            onEdt(() -> {
                ClientPermissionsPropsPanel permissions = page(dialog, ClientPermissionsPropsPanel.class);
                DesignerHarness.find(permissions, JCheckBox.class).setSelected(false);
                DesignerHarness.find(permissions, JTextField.class).setText("Operator");
                DesignerHarness.find(dialog.getContentPane(), JButton.class, b -> "OK".equals(b.getText())).doClick();
                return null;
            });
            // read back as a client context reads its project's global props
            byte[] data = designer.project.getSingletonResource(GlobalProps.RESOURCE_TYPE).orElseThrow().getData();
            // The stored bytes are read back through the context's deserialize, as a client
            // context reads its project's global props.
            GlobalProps stored = (GlobalProps) designer.context.deserialize(data, LoggerFactory.getLogger("test"));
            assertFalse(stored.isPermissionEnabled("print"));
            assertEquals("Operator", stored.getRequiredClientRoles("print"));
        } finally {
            designer.stop();
        }
    }
}
