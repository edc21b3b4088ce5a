/*
 * Each test copies the sample cloud-templates folder into a temp directory and starts a
 * CloudTemplateService over that copy. The service is given user "designer" with "templates" as
 * its password, and a designer is started after it. One test opens the template browser, waits for
 * its categories, checks each category's gallery and installs a template into the project. The
 * other opens a template in the workspace and fails sign-in in the upload dialog before passing
 * it. It then submits the template under a new name and category and reads it back from the
 * service. ErrorUtil's no-dialogs system property is set to true before anything starts.
 */
package com.garvozo.factorypmi.designer.tools.templatebrowser;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.await;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.find;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.tools.IAWebServiceUtils;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.host.CloudTemplateService;
import com.garvozo.ignition.designer.thumbnailbrowser.AbstractBrowsableGalleryPanel;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.apache.commons.io.file.PathUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cloud template browser and upload of the designer against the stand-in service (sample folder, any free port). */
class CloudTemplatesTest {
    /**
     * A fresh directory for each test, so an upload in one test never reaches the other test's
     * copy of the samples.
     */
    @TempDir
    Path dir;
    DesignerHarness h;
    CloudTemplateService service;

    @BeforeEach
    void start() throws Exception {
        // Set before the service and the designer start.
        System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, "true");
        // The service works on this copy, so uploads write into it and the sample folder stays as
        // it is.
        PathUtils.copyDirectory(Path.of("sample/cloud-templates"), dir);
        Properties settings = new Properties();
        settings.setProperty("cloudTemplates.folder", dir.toString());
        settings.setProperty("cloudTemplates.user.designer", "templates");
        // Started per test and closed in stop, after the designer.
        service = CloudTemplateService.startFromSettings(settings);
        h = DesignerHarness.start();
    }

    @AfterEach
    void stop() throws Exception {
        h.stop();
        service.close();
        // Clears the webService, statusUrl and loginUrl properties under vision.cloudTemplates.,
        // so none of them carries over to the next test.
        List.of("webService", "statusUrl", "loginUrl").forEach(p -> System.clearProperty("vision.cloudTemplates." + p));
    }

    @Test
    void browserListsByCategoryAndInstallsIntoTheProject() throws Exception {
        // The browser is built and opened on the event thread.
        TemplateBrowser browser = onEdt(() -> new TemplateBrowser(h.hook));
        onEdt(() -> { browser.open(); return null; });
        JList<?> categories = find(browser.getContentPane(), JList.class);
        // Polls until the category list has filled in from the service.
        await(() -> categories.getModel().getSize() == 2);   // the Private one only once signed in
        AbstractBrowsableGalleryPanel<?, ?> gallery = (AbstractBrowsableGalleryPanel<?, ?>) browser.getContentPane();

        // This category holds no template in the sample data, so the gallery is empty.
        onEdt(() -> { categories.setSelectedIndex(1); return null; });   // Public / Motors
        assertEquals(0, gallery.getBrowsables().size());
        onEdt(() -> { categories.setSelectedIndex(0); return null; });   // Public / Indicators
        // The first category's first browsable is the sample template.
        assertEquals("Pump Status", gallery.getBrowsables().get(0).getName());

        onEdt(() -> {
            // The first toggle button in the gallery is clicked before the button labelled Install
            // is pressed.
            find(gallery, JToggleButton.class).doClick();
            find(gallery, JButton.class, b -> "Install".equals(b.getText())).doClick();
            return null;
        });
        // Install completes asynchronously, so the test polls until the project holds a template
        // resource named "Pump Status".
        await(() -> h.project.getResources().stream()
            .anyMatch(r -> r.getResourceType().equals(TemplateManager.RESOURCE_TYPE) && r.getResourceName().equals("Pump Status")));
    }

    @Test
    void wrongSignInIsRefusedAndTheRightOneUploads() throws Exception {
        ProjectResource sample;
        // Reads the sample template from the copied folder; its first resource is what gets
        // uploaded and serves as the reference for the size checks.
        try (InputStream in = Files.newInputStream(dir.resolve("templates/1/template.xml"))) {
            sample = ProjectFileUtil.importFromXml(in, "test").getResources().get(0);
        }
        h.show();   // the workspace on screen, where the committed template's thumbnail is drawn
        ProjectResource resource = onEdt(() -> {
            // Creates the resource as a copy of the sample and opens it in the workspace, so
            // SendTemplate has an open template to send.
            ProjectResource r = h.project.createResourceSafe(sample.getResourcePath(), b -> b.copyFrom(sample));
            h.hook.getWorkspace().openTemplate(r.getResourcePath());
            return r;
        });
        // The dialog receives TemplateBrowser's login-server check result along with the resource.
        SendTemplate send = onEdt(() -> new SendTemplate(h.hook, TemplateBrowser.checkGlobalLoginServer(), resource));
        onEdt(() -> { send.open(); return null; });

        // signIn returns the red label found before Login was pressed; after a wrong password its
        // text is the refusal message.
        JLabel loginFail = signIn(send, "wrong");
        assertEquals("Wrong username or password.", loginFail.getText());
        // Same user, with the password the service settings give it.
        signIn(send, "templates");
        // The dialog must show a label with the template's byte size formatted exactly as
        // FormatUtil formats it.
        String size = FormatUtil.formatByteSize(sample.getData("template.bin").length);
        assertNotNull(onEdt(() -> find(send.getContentPane(), JLabel.class, l -> size.equals(l.getText()))), size);
        onEdt(() -> {
            // Fields are picked by their current contents: the name field still holds "Pump
            // Status", the description is the plain JTextArea (the exact-class test excludes
            // subclasses), and the first empty text field is taken as the category.
            find(send.getContentPane(), JTextField.class, f -> f.getText().equals("Pump Status")).setText("Pump Copy");
            find(send.getContentPane(), JTextArea.class, a -> a.getClass() == JTextArea.class).setText("Uploaded by a test.");
            find(send.getContentPane(), JTextField.class, f -> f.getText().isEmpty()).setText("Motors");
            find(send.getContentPane(), JButton.class, b -> "Submit".equals(b.getText())).doClick();
            return null;
        });

        await(() -> !send.isOpen());   // closed on success
        // The upload was filed under "Motors"; the test expects that to be category id 2, with the
        // upload as its first template.
        JSONObject motors = IAWebServiceUtils.callWebService("listtemplates", new JSONObject().put("categoryId", 2), "test").getObj();
        assertEquals("Pump Copy", motors.getJSONArray("templates").getJSONObject(0).getString("name"));
        // Downloads the file from the URL the service lists and compares its template.bin length
        // with the sample's, so the content must survive the round trip at the same size.
        try (InputStream in = new java.net.URL(motors.getJSONArray("templates").getJSONObject(0).getString("fileURL")).openStream()) {
            assertEquals(sample.getData("template.bin").length,
                ProjectFileUtil.importFromXml(in, "x").getResources().get(0).getData("template.bin").length);
        }
    }

    /** Types the user designer and the password into the sign-in page and presses Login; gives the failure label. */
    private static JLabel signIn(SendTemplate send, String password) throws Exception {
        // A one-element array lets the lambda run on the event thread hand the label back.
        JLabel[] fail = new JLabel[1];
        onEdt(() -> {
            // The label is found by its red foreground before Login is pressed, so the same label
            // is returned whatever text it shows afterwards.
            fail[0] = find(send.getContentPane(), JLabel.class, l -> l.getForeground().equals(java.awt.Color.RED));
            // The user name field is the first text field that is not a JPasswordField, which is
            // itself a JTextField.
            find(send.getContentPane(), JTextField.class, f -> !(f instanceof JPasswordField)).setText("designer");
            find(send.getContentPane(), JPasswordField.class).setText(password);
            find(send.getContentPane(), AbstractButton.class, b -> "Login".equals(b.getText())).doClick();
            return null;
        });
        return fail[0];
    }
}
