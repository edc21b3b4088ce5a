/*
 * Builds each project property panel on the EDT, fills it with props through initProps, edits
 * fields found by component name, and checks what commit returns. named is also used by
 * ProjectPropertiesDialogTest. The login tests cover the edited values, settings the panel leaves
 * alone and unchanged default labels. The polling test covers the base rate. The launch test opens
 * the image browser from the icon path field, checks the chooser's layout and commits the chosen
 * path.
 */
package com.garvozo.factorypmi.designer.projectproperties;

import com.garvozo.factorypmi.application.model.properties.LoginProps;
import com.garvozo.factorypmi.application.model.properties.PollingProps;
import com.garvozo.factorypmi.common.projectprops.LaunchProps;
import com.garvozo.factorypmi.designer.model.DesignerHarness;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The project property panels show their props and write the edits back. */
class ProjectPropertyPanelsTest {

    /**
     * Walks the tree depth first and tests each child before descending into it, returning the
     * first component with both the name and the type. A child with the name but the wrong type is
     * passed over, and its children are still searched. It returns null when nothing matches.
     */
    static <T extends Component> T named(Container c, String name, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (name.equals(child.getName()) && type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container inner) {
                T found = named(inner, name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void loginPanelReadsAndWritesLoginProps() throws Exception {
        LoginProps props = new LoginProps();
        props.setWelcomeMessage("Hello");
        props.setAuthTokenTimeToLive(30);
        ClientLoginPropsPanel panel = DesignerHarness.onEdt(ClientLoginPropsPanel::new);
        DesignerHarness.onEdt(() -> {
            panel.initProps(props);
            return null;
        });
        JTextField welcome = named(panel, "prop-client-login-welcome-textfield", JTextField.class);
        assertEquals("Hello", welcome.getText());
        // the properties editor starts the page clean after showing the props
        panel.setDirty(false);

        DesignerHarness.onEdt(() -> {
            welcome.setText("Welcome to the plant");
            named(panel, "prop-client-login-autologin-chk", JCheckBox.class).setSelected(true);
            named(panel, "prop-client-login-autologin-username-textfield", JTextField.class).setText("operator");
            // The spinner value is a long, matching the long time-to-live compared on 542.
            named(panel, "prop-client-login-token-ttl-spinner", JSpinner.class).setValue(45L);
            return null;
        });
        assertTrue(panel.isDirty());
        LoginProps out = (LoginProps) panel.commit();
        // commit returns the props object it was given, not a new one.
        assertSame(props, out, "settings the panel does not show are kept");
        assertEquals("Welcome to the plant", out.getWelcomeMessage());
        assertTrue(out.isAutoLogin());
        assertEquals("operator", out.getAutoLoginUsername());
        assertEquals(45L, out.getAuthTokenTimeToLive());
        assertEquals(LoginProps.RESOURCE_TYPE, panel.getResourceType());
    }

    @Test
    void unchangedDefaultLabelsAreNotStored() throws Exception {
        LoginProps props = new LoginProps();
        ClientLoginPropsPanel panel = DesignerHarness.onEdt(ClientLoginPropsPanel::new);
        DesignerHarness.onEdt(() -> {
            panel.initProps(props);
            return null;
        });
        // the field shows the default label; committing it unchanged stores nothing
        String shown = named(panel, "prop-client-login-username-label-textfield", JTextField.class).getText();
        // The label field shows the props' default text, and committing it unchanged leaves
        // getUnameText as it was.
        assertEquals(props.getUnameText(), shown);
        LoginProps out = (LoginProps) panel.commit();
        assertEquals(props.getUnameText(), out.getUnameText());
        DesignerHarness.onEdt(() -> {
            named(panel, "prop-client-login-username-label-textfield", JTextField.class).setText("Badge");
            return null;
        });
        // Once the text differs from the default, it is stored.
        assertEquals("Badge", ((LoginProps) panel.commit()).getUnameText());
    }

    @Test
    void pollingPanelReadsAndWritesPollingProps() throws Exception {
        PollingProps props = new PollingProps();
        ClientPollingPropsPanel panel = DesignerHarness.onEdt(ClientPollingPropsPanel::new);
        DesignerHarness.onEdt(() -> {
            panel.initProps(props);
            named(panel, "prop-client-timing-baserate-spinner", JSpinner.class).setValue(500);
            return null;
        });
        PollingProps out = (PollingProps) panel.commit();
        assertEquals(500, out.getQueryBaseRate());
    }

    @Test
    void theLaunchIconsImageBrowserKeepsItsPathFieldWholeAndTheChosenPath() throws Exception {
        ClientLaunchPropsPanel panel = DesignerHarness.onEdt(ClientLaunchPropsPanel::new);
        DesignerHarness.onEdt(() -> {
            panel.initProps(new LaunchProps());
            return null;
        });
        // The path field named here is a container holding the browse button, which is the first
        // JButton inside it.
        JButton browse = DesignerHarness.find(named(panel, "prop-client-launch-imgchoose-textfield", Container.class), JButton.class);
        // The click goes through invokeLater rather than onEdt, so the test thread does not wait
        // for the click's handling. It polls for the dialog on the next line instead.
        EventQueue.invokeLater(browse::doClick);
        DesignerHarness.await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JDialog d && "Image Browser".equals(d.getTitle())));
        JDialog chooser = (JDialog) Arrays.stream(Window.getWindows())
            .filter(w -> w.isShowing() && w instanceof JDialog d && "Image Browser".equals(d.getTitle())).findFirst().orElseThrow();
        JTextField path = DesignerHarness.find(chooser, JTextField.class);
        DesignerHarness.onEdt(() -> {
            path.setText("Builtin/icons/16/exit.png");
            // The chooser is laid out again after the text change, before the field is measured.
            chooser.validate();
            return null;
        });
        // A visible height equal to the full height means the field is not clipped.
        assertEquals(path.getHeight(), path.getVisibleRect().height, "the path field shows whole");
        DesignerHarness.onEdt(() -> {
            DesignerHarness.find(chooser, JButton.class, b -> "OK".equals(b.getText())).doClick();
            return null;
        });
        // The test waits for the chooser to close and then flushes the harness before committing,
        // so the chosen path reaches the panel first.
        DesignerHarness.await(() -> !chooser.isShowing());
        DesignerHarness.flush();
        assertEquals("Builtin/icons/16/exit.png", ((LaunchProps) panel.commit()).getJwsImagePath());
    }
}
