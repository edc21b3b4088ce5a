/*
 * Hosts a launched client project in a Swing panel. It shows a login screen until the gateway
 * session is valid, then builds the app, its menu and its content pane, and tears them down again
 * on logout, expiry, termination, project deletion or shutdown. Gateway push notifications and
 * property changes arrive through listener fields, which either apply project and script updates
 * at once or offer them in an update bar, depending on the publish mode read in startup. The app
 * held in root is the shared state most methods test, and a null root means no app is running. A
 * layered glass pane carries overlays such as the lock pane, the update panes and the reconnect
 * overlay, while the north pane stacks info bars above the content; startup must be called after
 * construction, because it registers the project listeners and chooses between the login path and
 * the app path.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.components.touchscreen.AlphaNumericKeypadDialog;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.runtime.login.IdpLoginPanel;
import com.garvozo.factorypmi.application.runtime.login.LoginPanel;
import com.garvozo.ignition.client.gateway_interface.FilteredPushNotificationListener;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.PushNotificationListener;
import com.garvozo.ignition.client.images.ImageLoader;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchParent;
import com.garvozo.ignition.client.launch.LaunchableApp;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.sqltags.impl.SubManagerAdapter;
import com.garvozo.ignition.client.util.BrowserLauncher;
import com.garvozo.ignition.client.util.ClientLifecycle;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.DefaultPopupWindowParent;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.OutputConsole;
import com.garvozo.ignition.client.util.gui.ReconnectPanel;
import com.garvozo.ignition.client.util.gui.diagnostics.ConsoleTab;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.licensing.LicenseUpdatedMessage;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.BasicAuthChallenge;
import com.garvozo.ignition.common.util.ProjectUtil;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.vision.api.client.login.LoginScreenPainter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * Also a LocaleListener: it registers itself with the localization manager once the app starts,
 * and on each locale change it rebuilds the menu and the frame title.
 */
public class ClientPanel extends LaunchableApp implements LocaleListener {

    /**
     * Background colour of the short-lived info bar shown when the gateway node role changes.
     */
    private static final Color INFO_BAR_GRAY = TypeUtilities.toColor("5E6977");

    ClientContextImpl clientContext;
    LaunchContext launchContext;

    Logger log = Logger.getLogger(getClass());

    /**
     * The running app. It is null before login and after shutdownApp, and isAppRunning tests
     * exactly this field.
     */
    FPMIApp root;
    RuntimeMenu menu;
    /**
     * Created on the first lockScreen and reused after that. Whether the screen is locked depends
     * on this pane being on the glass pane, not on the field being non-null.
     */
    LockPane lockPane;

    /**
     * Controls how project and script-module change notifications are handled: PUSH applies the
     * update at once, NOTIFY offers it in the update bar for the user to confirm.
     */
    private enum PublishMode {
        NOTIFY, PUSH
    }

    /**
     * Set from the general properties in startup, before the listeners that read it are
     * registered.
     */
    PublishMode publishMode = PublishMode.NOTIFY;

    /**
     * Shared by project and script-module notifications, so the bar shows whichever update action
     * was set on it last.
     */
    InfoBar updateBar;
    /**
     * Built in the constructor. It asks for confirmation, then hides the update bar and runs
     * doUpdateProject.
     */
    Action promptForUpdatesAction;
    TrialBar trialBar;
    NorthPane northPane;

    /**
     * Only created for full-screen launches in initGlassPane. Otherwise it stays null, so
     * getPopupDesktop can return null.
     */
    JDesktopPane popupDesktop;
    LayeredGlassPane layeredGlassPane;

    ReconnectPanel reconnectPane;
    /**
     * The reconnect panel is shown by adding this overlay wrapper to the glass pane. The panel
     * itself is started and cleared at the same time.
     */
    ReconnectOverlay reconnectPaneOverlay;

    /** Handles project changes: updates right away in push mode, otherwise offers the update in the update bar */
    private final PushNotificationListener projectChangeListener = new FilteredPushNotificationListener("ignition", new String[]{"ProjectChanged"}) {

        @Override
        protected void receive(PushNotification n) {
            // This listener object is also the lock that doUpdateProject and
            // notifyUpdatePaneFinished synchronize on.
            if (publishMode == PublishMode.PUSH) {
                log.info("Received project change notification: notificationMode=PUSH, updateMessage=" + n.getMessage());
                doUpdateProject();
            } else {
                log.info("Received project change notification: notificationMode=NOTIFY, updateMessage=" + n.getMessage());
                // The action's name is reset to the translated notification text each time, so the
                // label is translated at the moment the notification arrives.
                promptForUpdatesAction.putValue(Action.NAME, TranslationUtils._t("fpmi.RuntimeMenu.UpdateNotification"));
                updateBar.setAction(promptForUpdatesAction, false);
            }
        }
    };

    /** Handles script module changes: updates right away in push mode, otherwise offers the update in the update bar */
    private final PushNotificationListener pylibChangeListener = new FilteredPushNotificationListener("", new String[]{"ScriptModulesChanged"}) {
        @Override
        protected void receive(PushNotification n) {
            // Same handling as for project changes, but it drives the script-module update and its
            // own prompt action.
            if (publishMode == PublishMode.PUSH) {
                log.info("Received script module change notification: notificationMode=PUSH, updateMessage=" + n.getMessage());
                doScriptModuleUpdate();
            } else {
                log.info("Received script module change notification: notificationMode=NOTIFY, updateMessage=" + n.getMessage());
                promptForScriptUpdatesAction.putValue(Action.NAME, TranslationUtils._t("fpmi.RuntimeMenu.UpdateNotification"));
                updateBar.setAction(promptForScriptUpdatesAction, false);
            }
        }
    };

    /**
     * Declared after pylibChangeListener but only read when a notification arrives, by which time
     * all field initializers have run.
     */
    private Action promptForScriptUpdatesAction = new AbstractAction(TranslationUtils._t("fpmi.RuntimeMenu.UpdateNotification")) {
        @Override
        public void actionPerformed(ActionEvent ae) {
            // The bar is hidden and the modules reloaded only when the confirm dialog returns
            // true. Otherwise the bar stays visible.
            if (ErrorUtil.showConfirm(TranslationUtils._t("fpmi.RuntimeMenu.UpdateMessage.Prompt"),
                    TranslationUtils._t("fpmi.RuntimeMenu.UpdateMessage.Title"),
                    new String[]{TranslationUtils._t("words.update"), TranslationUtils._t("words.cancel")})) {
                updateBar.hideBar();
                doScriptModuleUpdate();
            }
        }
    };

    /**
     * Registered in startup. On deletion it stops the app and disconnects, then replaces the
     * content with a deleted-project panel.
     */
    private PushNotificationListener projectDeletedListener = new FilteredPushNotificationListener("", new String[]{"ProjectDeleted"}) {
        @Override
        protected void receive(PushNotification notification) {
            stop();
            setContentPane(new DeletedProjectPanel());
        }
    };

    /**
     * Registered in the constructor rather than in startup, so license updates are received even
     * while the login screen is showing. receiveLicenseUpdatedMessage ignores them until an app is
     * running.
     */
    private PushNotificationListener licenseUpdateListener = new FilteredPushNotificationListener("com.garvozo.vision", new String[]{"module-license-updated"}) {
        @Override
        protected void receive(PushNotification notification) {
            receiveLicenseUpdatedMessage((LicenseUpdatedMessage)notification.getMessage());
        }
    };

    /**
     * Nothing happens without a running app. A trial license either expires the client at once or
     * shows the trial bar with its expiration date. Any other license mode hides the trial bar if
     * it is showing, for example after a trial is replaced by a full license.
     */
    void receiveLicenseUpdatedMessage(LicenseUpdatedMessage message) {
        if (isAppRunning()) {
            LicenseState license = message.getLicense();

            if (license.getLicenseMode() == LicenseMode.Trial) {
                if (license.isTrialExpired()) {
                    expire();
                } else {
                    trialBar.showBar(license.getTrialExpirationDate());
                }
            } else if (trialBar.isShowing()) {
                trialBar.hideBar();
            }

        }
    }

    /**
     * Only Boolean.TRUE counts as connected, so null or false are treated as down. The handler is
     * posted to the event queue so the reconnect pane is always changed on the Swing event thread.
     */
    private final PropertyChangeListener connectionHealthListener = evt -> {
        boolean connectionUp = Boolean.TRUE.equals(evt.getNewValue());
        EventQueue.invokeLater(new ConnectionUpHandler(connectionUp));
    };

    /**
     * Hides the reconnect pane only when the connection is up and an app is running. Every other
     * combination shows it.
     */
    private class ConnectionUpHandler implements Runnable {
        private boolean connectionUp;

        ConnectionUpHandler(boolean connectionUp) {
            this.connectionUp = connectionUp;
        }

        @Override
        public void run() {
            if (connectionUp && isAppRunning()) {
                hideReconnectPane();
            } else {
                showReconnectPane();
            }
        }
    }

    /**
     * While an app runs, each node role change shows a centred info bar naming the new role, which
     * slides out 5000 ms later.
     */
    private final PropertyChangeListener gatewayNodeRoleListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (isAppRunning()) {
                String newRole = (String) evt.getNewValue();

                // Built inside the runnable so the info bar is created and configured on the event
                // thread.
                Runnable later = () -> {
                    InfoBar bar = new InfoBar(ClientPanel.this, clientContext);
                    bar.setBackground(INFO_BAR_GRAY);
                    bar.getLabel().setIcon(new ImageIcon(getClass().getResource("/images/server_into_16.png")));
                    bar.getLabel().setHorizontalAlignment(SwingConstants.CENTER);
                    bar.setMessage(TranslationUtils._t("fpmi.Redundancy.NodeRoleChanged", newRole));
                    hide(bar, 5000);
                };

                EventQueue.invokeLater(later);
            }
        }

        // Schedules slideOut on the bar after delay milliseconds, using the same delayed EDTUtil
        // call that startupApp uses for its license check.
        private void hide(final InfoBar bar, int delay) {
            EDTUtil.invokeLater(bar::slideOut, delay);
        }
    };

    /**
     * Hidden during logout when it is non-null.
     */
    private InfoBar stagingBar;

    /**
     * The component currently in the CENTER slot of the border layout. setContentPane swaps it.
     */
    private JComponent contentPane;

    // Updater Stuff

    UpdateProjectPane updatePane;
    /**
     * Each of these fields is non-null while its update pane is on the glass pane. The do...Update
     * methods use null to avoid opening a second pane, and the notify...Finished methods clear the
     * field under the same lock.
     */
    UpdateScriptModulesPane updateModulesPane;


    /**
     * The glass pane, error reporting and console are set up first so that error display works
     * before anything else is built. Neither the login screen nor the app is started here; that
     * happens in startup.
     */
    ClientPanel(LaunchContext launchContext, ClientContextImpl clientContext) {
        super(new BorderLayout());
        this.clientContext = clientContext;
        this.launchContext = launchContext;

        initGlassPane();

        northPane = new NorthPane();
        add(northPane, BorderLayout.NORTH);

        // Makes this panel the parent for error dialogs.
        ErrorUtil.setParent(this);

        updateBar = new UpdateAvailableInfoBar(this, clientContext);

        promptForUpdatesAction = new AbstractAction(TranslationUtils._t("fpmi.RuntimeMenu.UpdateNotification")) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (Boolean.TRUE.equals(ErrorUtil.showConfirm(TranslationUtils._t("fpmi.RuntimeMenu.UpdateMessage.Prompt"),
                        TranslationUtils._t("fpmi.RuntimeMenu.UpdateMessage.Title"),
                        new String[]{TranslationUtils._t("words.update"), TranslationUtils._t("words.cancel")}))) {
                    updateBar.hideBar();
                    doUpdateProject();
                }
            }
        };

        trialBar = new TrialBar(this);

        JButton logoutButton = new JButton(TranslationUtils._t("words.logout"));
        logoutButton.setIcon(new ImageIcon(getClass().getResource("/images/id_card_delete_16.png")));
        // With auto-login configured, the logout button on the reconnect pane is disabled.
        if (clientContext.getLoginProps().isAutoLogin()) {
            logoutButton.setEnabled(false);
        }
        logoutButton.addActionListener(e -> logout());
        // The reconnect panel gets the logout button as its only extra button, so the user can
        // still log out while the overlay covers the client.
        reconnectPane = new ReconnectPanel(launchContext, new JButton[]{logoutButton});
        reconnectPane.setBorder(BorderFactory.createRaisedBevelBorder());

        reconnectPaneOverlay = new ReconnectOverlay(reconnectPane);

        // This monitor is always on for all clients.
        GatewayConnectionManager.getInstance().addPushNotificationListener(licenseUpdateListener);

        setFrameTitle(ProjectUtil.displayTitle(clientContext.getProject()));
    }

    NorthPane getNorthPane() {
        return northPane;
    }

    /**
     * Registers the project notification listeners, then starts the app if the session is valid, or installs the
     * login pane otherwise.
     *
     * @param params a set of parameters that may be used to bring forward bits of state from the old client.
     * @throws Exception if unable to create the app.
     */
    public void startup(ProjectInitializationParams params) throws Exception {
        // A null params means a fresh start. Touchscreen mode is then on only if touchscreen is
        // both enabled and the default; for example, enabled but not default starts with it off.
        if (params == null) {
            params = new ProjectInitializationParams();
            params.setTouchscreen(clientContext.getGeneralProps().isTouchscreenEnabled() && clientContext.getGeneralProps().isTouchscreenDefault());
        }

        // Any value other than the exact string push, including null, gives NOTIFY.
        publishMode = "push".equals(clientContext.getGeneralProps().getPublishMode()) ? PublishMode.PUSH : PublishMode.NOTIFY;

        // The project listeners are added before either branch, so changes are received at the
        // login screen too. In that case doUpdateProject puts the prompt in the update bar instead
        // of opening an update pane.
        GatewayConnectionManager.getInstance().addPushNotificationListener(projectChangeListener);
        GatewayConnectionManager.getInstance().addPushNotificationListener(projectDeletedListener);
        GatewayConnectionManager.getInstance().addPushNotificationListener(pylibChangeListener);

        if (GatewayConnectionManager.getInstance().isSessionValid()) {
            startupApp(params);
        } else {
            installLoginPane(params);
        }
    }

    protected void installLoginPane(ProjectInitializationParams params) {

        // Builds the login screen from a painter class and wires its login button for
        // identity-provider login or username/password login. The login button becomes the frame's
        // default button, so Enter triggers it.
        boolean idp = clientContext.getLoginProps().getAuthenticationStrategy() == AuthenticationStrategy.IDENTITY_PROVIDER;
        LoginPanel loginPanel = idp ? new IdpLoginPanel(clientContext) : new LoginPanel(clientContext);
        launchContext.getParent().getRootPaneContainer().getRootPane().setDefaultButton(loginPanel.getLoginButton());
        loginPanel.setTouchscreen(params.isTouchscreen());

        LoginScreenPainter screen;

        try {
            // The painter class name comes from a translation key, so it can differ by locale. Any
            // failure to load or instantiate the class is rethrown unchecked and aborts the
            // install.
            Class<?> loginScreenClass = Class.forName(TranslationUtils._t("fpmi.LoginPanel.class"));

            screen = (LoginScreenPainter) loginScreenClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        JButton exitButton = null;

        // An exit button is offered only for full-screen Java Web Start launches that do not hide
        // it, and it always asks for confirmation.
        if (launchContext.getParent().getLaunchFlavor() == LaunchParent.LaunchFlavor.JWS_FULLSCREEN &&
                !clientContext.getLaunchProps().isHideExitButton()) {
            exitButton = new ExitButton(true);
        }

        JToggleButton tsButton = null;
        if (clientContext.getGeneralProps().isTouchscreenEnabled()) {
            tsButton = new TouchscreenEnabledButton(loginPanel);
            tsButton.setSelected(params.isTouchscreen());
        }

        screen.init(loginPanel, ProjectUtil.displayTitle(clientContext.getProject()), clientContext.getProject().getDescription(), clientContext.getLoginProps(), exitButton, tsButton);

        // Identity-provider logins return here, skipping the auto-login wiring and the focus
        // request on the username field.
        if (idp) {
            loginPanel.getLoginButton().addActionListener(new IdpLoginAction(params, loginPanel));
            setContentPane(screen);
            return;
        }
        loginPanel.getLoginButton().addActionListener(new LoginAction(params, loginPanel));

        String autoLoginUser = clientContext.getLoginProps().getAutoLoginUsername();
        String autoLoginPassword = clientContext.getLoginProps().getAutoLoginPassword();

        // The auto-login button runs the same LoginTask as a manual login, but with the configured
        // credentials.
        loginPanel.getAutoLoginButton().addActionListener(
                new AutoReloginAction(params, loginPanel, autoLoginUser, autoLoginPassword));

        setContentPane(screen);

        // Focus is requested later, after the screen has been added and laid out.
        EventQueue.invokeLater(() -> loginPanel.getUsername().requestFocusInWindow());
    }

    /**
     * Reads the credentials on the event thread, hides the fail label, disables the panel and
     * shows the progress indicator. It then runs the gateway login on a new thread so the UI stays
     * responsive.
     */
    private class LoginAction implements ActionListener {

        ProjectInitializationParams params;
        LoginPanel loginPanel;

        public LoginAction(ProjectInitializationParams params, LoginPanel loginPanel) {
            this.params = params;
            this.loginPanel = loginPanel;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String username = loginPanel.getUsername().getText();
            String password = new String(loginPanel.getPassword().getPassword());
            loginPanel.getFailLabel().setVisible(false);
            loginPanel.setEnabled(false);
            loginPanel.getLoginIndicator().setVisible(true);
            new Thread(new LoginTask(username, password)).start();
        }

        /**
         * Separates off the business of dealing with trying to negotiate a new login through the gateway.
         */
        protected class LoginTask implements Runnable {
            /**
             * The project name and the challenge are captured when the task is created, before the
             * worker thread starts.
             */
            private final AuthChallenge challenge;
            private final String username;
            private final String projectName;

            public LoginTask(String username, String password) {
                projectName = clientContext.getProject().getName();
                challenge = new BasicAuthChallenge(username, password);
                this.username = username;
            }

            /**
             * On success it stores fallback restart parameters and starts the app from this worker
             * thread. Every failure is handled on the event thread.
             */
            public void run() {
                try {
                    GatewayConnectionManager.getInstance().login(projectName, challenge);
                    params.setTouchscreen(loginPanel.isTouchscreen());

                    LaunchContext context = getLaunchContext();
                    // root is still null at this point, so the serialized fallback parameters hold
                    // only the username and auth challenge of the session that was just logged in.
                    context.setAttribute("CLIENT.FALLBACK.PARAMS", getRestartParams());

                    // startupApp runs off the event thread here. It posts its own UI work to the
                    // event queue.
                    startupApp(params);
                } catch (final Exception ex) {
                    // Every failure clears the password, refocuses it, shows the fail label and
                    // re-enables the panel before the error code is examined.
                    EventQueue.invokeLater(() -> {
                        loginPanel.getPassword().setText("");
                        loginPanel.getPassword().requestFocusInWindow();
                        loginPanel.getFailLabel().setVisible(true);
                        loginPanel.setEnabled(true);

                        if (ex instanceof GatewayException) {
                            GatewayException ge = (GatewayException) ex;
                            int errorCode = ge.getErrorCode();

                            // Code 318 shows only the exception's cause. Code 321 shows a reset
                            // message, opens the update-password page and returns without setting
                            // a message key. Codes 302 and 9999 show no dialog. Any other code
                            // shows a generic login error dialog.
                            if (errorCode == 318) {
                                ErrorUtil.showError(ge.getCause());
                            } else if (errorCode == 321) {
                                ErrorUtil.showInfo(loginPanel,
                                        BundleUtil.i18n("fpmi.LoginPanel.ResetPassword.Message"),
                                        BundleUtil.i18n("fpmi.LoginPanel.ResetPassword.Title"));

                                String baseUrl = GatewayConnectionManager.getInstance().getGatewayWebURL();
                                // For example, base URL B, user user1 and project Demo give
                                // B/web/update-password/user1/client/Demo.
                                String url = String.format("%s/web/update-password/%s/client/%s", baseUrl, username, projectName);

                                try {
                                    BrowserLauncher.openURL(url);
                                } catch (IOException e) {
                                    ErrorUtil.showError(TranslationUtils.t("Error opening password reset page."), e);
                                }
                                return;
                            } else if (errorCode != 302 && errorCode != 9999) {
                                ErrorUtil.showError(TranslationUtils.t("Error during login."), ge);
                            }

                            // Code 9999 selects the trial-expired text. Every other gateway error
                            // code that reaches this line selects the login-failed text.
                            loginPanel.getFailLabel().setMessageKey(errorCode == 9999
                                    ? "fpmi.LoginPanel.TrialExpired" : "fpmi.LoginPanel.LoginFailed");
                        } else {
                            // Errors that are not gateway exceptions always get the login-failed
                            // text and an error dialog.
                            loginPanel.getFailLabel().setMessageKey("fpmi.LoginPanel.LoginFailed");

                            ErrorUtil.showError(TranslationUtils.t("Error during login."), ex);
                        }
                    });
                } finally {
                    // Posted after the failure handler, so on failure the indicator is hidden
                    // after the panel has been reset. It is hidden on success as well.
                    EventQueue.invokeLater(() -> loginPanel.getLoginIndicator().setVisible(false));
                }
            }
        }
    }

    /**
     * Identity provider login: the gateway's login page of the project's identity provider opens in the browser, and
     * the login finishes once the user signed in there.
     */
    private class IdpLoginAction extends LoginAction {

        IdpLoginAction(ProjectInitializationParams params, LoginPanel loginPanel) {
            super(params, loginPanel);
        }

        /**
         * Opens the URL returned by idpLoginStart in the browser, then calls idpLoginFinish on the
         * same worker thread. The app starts only if both calls succeed.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            loginPanel.getFailLabel().setVisible(false);
            loginPanel.setEnabled(false);
            loginPanel.getLoginIndicator().setVisible(true);
            new Thread(() -> {
                String projectName = clientContext.getProject().getName();
                ClientGatewayConnection connection = (ClientGatewayConnection) GatewayConnectionManager.getInstance();
                try {
                    BrowserLauncher.openURL(connection.idpLoginStart(projectName).toString());
                    connection.idpLoginFinish(projectName);
                    params.setTouchscreen(loginPanel.isTouchscreen());
                    startupApp(params);
                } catch (Exception ex) {
                    log.warn("Identity provider login failed.", ex);
                    EventQueue.invokeLater(() -> {
                        loginPanel.getFailLabel().setVisible(true);
                        loginPanel.setEnabled(true);
                    });
                } finally {
                    EventQueue.invokeLater(() -> loginPanel.getLoginIndicator().setVisible(false));
                }
            }).start();
        }
    }

    /**
     * Same flow as LoginAction, except that the credentials come from the auto-login settings
     * captured when the login pane was installed, not from the text fields.
     */
    private class AutoReloginAction extends LoginAction {

        private final String autoLoginUser;
        private final String autoLoginPassword;

        public AutoReloginAction(final ProjectInitializationParams params, final LoginPanel loginPanel, String autoLoginUser, String autoLoginPassword) {
            super(params, loginPanel);
            this.autoLoginUser = autoLoginUser;
            this.autoLoginPassword = autoLoginPassword;
        }

        public void actionPerformed(ActionEvent e) {
            loginPanel.getFailLabel().setVisible(false);
            loginPanel.setEnabled(false);
            loginPanel.getLoginIndicator().setVisible(true);
            new Thread(new LoginTask(autoLoginUser, autoLoginPassword)).start();
        }
    }

    /**
     * Mirrors its toggle state into the login panel's touchscreen flag. LoginTask later copies
     * that flag into the startup params.
     */
    private static class TouchscreenEnabledButton extends JToggleButton implements ItemListener {

        LoginPanel loginPanel;

        public TouchscreenEnabledButton(LoginPanel loginPanel) {
            super(new ImageIcon(ClientPanel.class.getResource("/images/touch_toggle_32.png")));
            setSelectedIcon(new ImageIcon(ClientPanel.class.getResource("/images/touch_toggle_selected_32.png")));
            setRolloverIcon(new ImageIcon(ClientPanel.class.getResource("/images/touch_toggle_hover_32.png")));

            this.loginPanel = loginPanel;

            // Not focusable and drawn only through its icons, so clicking it leaves keyboard focus
            // where it was.
            setFocusable(false);
            setMargin(new Insets(0, 0, 0, 0));
            setOpaque(false);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setToolTipText(TranslationUtils._t("fpmi.LoginPanel.Touchscreen.Tooltip"));

            addItemListener(this);
        }

        public void itemStateChanged(ItemEvent e) {
            loginPanel.setTouchscreen(e.getStateChange() == ItemEvent.SELECTED);
        }
    }

    /**
     * With confirm set, the JVM exits only after the confirm dialog returns true. Without it, a
     * click exits at once.
     */
    public static class ExitButton extends JButton {
        boolean confirm;

        public ExitButton(boolean doConfirm) {
            super(new ImageIcon(ClientPanel.class.getResource("/images/touch_close_32.png")));
            setRolloverIcon(new ImageIcon(ClientPanel.class.getResource("/images/touch_close_hover_32.png")));

            confirm = doConfirm;

            setFocusable(false);
            setMargin(new Insets(0, 0, 0, 0));
            setOpaque(false);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setToolTipText(TranslationUtils._t("fpmi.LoginPanel.Exit.Tooltip"));

            addActionListener(e -> {
                if (!confirm || Boolean.TRUE.equals(
                        ErrorUtil.showConfirm(TranslationUtils._t("fpmi.LoginPanel.Exit.Confirm"),
                                TranslationUtils._t("fpmi.LoginPanel.Exit.ConfirmTitle")))) {
                    System.exit(0);
                }
            });
        }
    }

    /**
     * Starts the app, unless the trial license has expired, in which case the client is expired instead.
     */
    protected void startupApp(ProjectInitializationParams params) throws Exception {
        // Checks the license again before starting. An expired trial expires the client on the
        // event thread and returns before any app is built.
        LicenseState license = clientContext.getLicenseState("com.garvozo.vision");

        if ((license.getLicenseMode() == LicenseMode.Trial) && license.isTrialExpired()) {
            EventQueue.invokeLater(this::expire);
            return;
        }

        FPMISystem.setFullscreen(launchContext.getParent().isFullScreen());

        // The context is started before the app is created, and the app is registered with the
        // context before the listeners and tag provider that use it are added.
        clientContext.startup();

        FPMIApp app = FPMIApp.createApp(clientContext, null);

        clientContext.setApp(app);

        // Keeps the frame title in step with the selected window. For display title P and window
        // title W the frame shows P - W with W translated, and just P when the title is null.
        app.addPropertyChangeListener("selectedWindowTitle", evt -> {
            String title = (String) evt.getNewValue();
            if (title == null) {
                setFrameTitle(ProjectUtil.displayTitle(clientContext.getProject()));
            } else {
                setFrameTitle(ProjectUtil.displayTitle(clientContext.getProject()) + " - " + TranslationUtils.t(title));
            }
        });
        // Exposes the app's project tags to the tag manager as a client tag provider named Client.
        clientContext.getTagManager().addClientTagProvider(new SubManagerAdapter("Client", app.getProjectTags()));

        // Do the UI bits and pieces on the UI thread by invoking it later.
        EventQueue.invokeLater(() -> {
            // Menu fonts go into the UIManager defaults before the RuntimeMenu is built, so its
            // menus and items pick them up.
            UIManager.put("Menu.font", app.getMenuFont());
            UIManager.put("MenuItem.font", app.getMenuFont());
            UIManager.put("CheckBoxMenuItem.font", app.getMenuFont());
            UIManager.put("RadioButtonMenuItem.font", app.getMenuFont());

            setMenu(new RuntimeMenu(ClientPanel.this, app));

            app.setTouchscreenMode(params.isTouchscreen());
            // root is set only here, on the event thread, so isAppRunning becomes true only once
            // the UI is being installed.
            root = app;

            JScrollPane scrollPane = new JScrollPane(app);

            // With this system property set to true, the scroll pane is shown without a border.
            if ("true".equals(System.getProperty("ignition.fullscreen"))) {
                scrollPane.setBorder(null);
            }

            setContentPane(scrollPane);

            // start the app on another invoke later
            EventQueue.invokeLater(() -> app.startup(ClientPanel.this, params.getWindowState(), params.getStartupWindows(), params.getGlobalScriptingParams()));

            // Half a second later the trial license is checked again. An expired trial expires the
            // client, an active trial shows the bar, and any other license leaves the bar
            // unchanged.
            EDTUtil.invokeLater(() -> {
                LicenseState currentLicense = clientContext.getLicenseState("com.garvozo.vision");

                if (currentLicense.getLicenseMode() == LicenseMode.Trial) {
                    if (currentLicense.isTrialExpired()) {
                        expire();
                    } else {
                        trialBar.showBar(currentLicense.getTrialExpirationDate());
                    }
                }
            }, 500);
        });

        // Registers this project with the gateway's project monitor. A failure is shown to the
        // user but does not stop startup.
        try {
            GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Projects.addMonitor",
                    new Serializable[] {clientContext.getProject().getName(), 4 } );
        } catch (GatewayException ex) {
            ErrorUtil.showError("Unable to register project monitor. Project updates will not be received.", ex);
        }

        // These listeners are added only once an app has started, and shutdownApp removes them
        // again.
        GatewayConnectionManager.getInstance().addPropertyChangeListener("connectionUp", connectionHealthListener);
        GatewayConnectionManager.getInstance().addPropertyChangeListener("gatewayNodeRole", gatewayNodeRoleListener);

        // Starts with a cleared reconnect panel and registers for locale changes.
        reconnectPane.clear();
        ClientLocalizationManager.get().addLocaleListener(this);
    }

    private void setContentPane(JComponent panel) {
        // A null panel only removes the current pane. The field keeps its old reference until a
        // non-null panel replaces it.
        if (contentPane != null) {
            remove(contentPane);
        }
        if (panel != null) {
            add(panel, BorderLayout.CENTER);
            contentPane = panel;
        }
        revalidate();
        repaint();
    }

    public void doUpdateProject() {
        // Locking on projectChangeListener keeps at most one UpdateProjectPane at a time. With no
        // running app the update is offered in the bar instead, and while a pane is open further
        // requests are ignored.
        synchronized (projectChangeListener) {
            if (!isAppRunning()) {
                // No app to update yet (at login): the update is offered in the update bar.
                updateBar.setAction(promptForUpdatesAction, false);
            } else if (updatePane == null) {
                updatePane = new UpdateProjectPane(this);
                // The pane is started later on the event thread, with the window state returned by
                // the security util's _tempCloseAll.
                getLayeredGlassPane().addGlasspaneComponent(updatePane);

                // bring up asynchronously
                EventQueue.invokeLater(() -> updatePane.start(root.getSecurityUtil()._tempCloseAll()));
            }
        }
    }

    protected void doScriptModuleUpdate() {
        // Same pattern as doUpdateProject, locked on pylibChangeListener and using the
        // script-module update pane and prompt.
        synchronized (pylibChangeListener) {
            if (!isAppRunning()) {
                updateBar.setAction(promptForScriptUpdatesAction, false);
            } else if (updateModulesPane == null) {
                updateModulesPane = new UpdateScriptModulesPane(this);
                getLayeredGlassPane().addGlasspaneComponent(updateModulesPane);

                // bring up asynchronously
                EventQueue.invokeLater(() -> updateModulesPane.start(root.getSecurityUtil()._tempCloseAll()));
            }
        }
    }

    /**
     * Removes the update pane from the glass pane and clears the field so the next change can open
     * a new pane, then hides the update bar.
     */
    @GuardedBy("projectChangeListener")
    void notifyUpdatePaneFinished() {
        synchronized (projectChangeListener) {
            getLayeredGlassPane().removeGlasspaneComponent(updatePane);
            updatePane = null;

            updateBar.hideBar();
        }
    }

    /**
     * Counterpart of notifyUpdatePaneFinished for the script-module pane, locked on
     * pylibChangeListener.
     */
    @GuardedBy("pylibChangeListener")
    void notifyUpdateModulesPaneFinished() {
        synchronized (pylibChangeListener) {
            getLayeredGlassPane().removeGlasspaneComponent(updateModulesPane);
            updateModulesPane = null;

            updateBar.hideBar();
        }
    }

    void restart() {
        // On the event thread, it serializes the current state and asks the launch parent to
        // relaunch this project against every address the connection manager knows. Any failure is
        // shown as an error dialog.
        EventQueue.invokeLater(() -> {
            try {
                byte[] restartObj = getRestartParams();
                List<HttpURL> https = GatewayConnectionManager.getInstance().getAllAddresses();
                List<GatewayAddress> addresses = GatewayConnectionManager.toGatewayAddressList(https);

                launchContext.getParent().restart(addresses, clientContext.getProject().getName(), "C", restartObj);
            } catch (Exception ex) {
                ErrorUtil.showError("Error restarting, unable to serialize parameter object.", ex);
            }
        });
    }

    /**
     * With an app running, the touchscreen flag and the window state from _tempCloseAll are
     * included. The session's username and auth challenge are added in every case. The params are
     * then Java-serialized into a byte array.
     */
    private byte[] getRestartParams() throws Exception {
        ProjectInitializationParams params = new ProjectInitializationParams();
        if (root != null) {
            params.setTouchscreen(root.isTouchscreenMode());
            params.setWindowState(root.getSecurityUtil()._tempCloseAll());
        }
        params.setUsername(GatewayConnectionManager.getInstance().getUsername());
        params.setAuthChallenge(GatewayConnectionManager.getInstance().getAuthChallenge());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(params);
        oos.close();
        return baos.toByteArray();
    }

    void onVersionMismatch() {
        // Addresses and restart bytes are gathered before stop, because stop shuts down the app,
        // clears root and disconnects. If serialization fails, the restart panel gets null bytes.
        List<HttpURL> https = GatewayConnectionManager.getInstance().getAllAddresses();
        List<GatewayAddress> addresses = GatewayConnectionManager.toGatewayAddressList(https);
        byte[] restartObj = null;
        try {
            restartObj = getRestartParams();
        } catch (Exception ex) {
            log.warn("Error getting restart param for version mismatch handler.", ex);
        }

        stop();
        EventQueue.invokeLater(new VersionMismatchHandler(addresses, restartObj));
    }

    private class VersionMismatchHandler implements Runnable {
        List<GatewayAddress> addresses;
        byte[] restartObj;

        public VersionMismatchHandler(List<GatewayAddress> addresses, byte[] restartObj) {
            this.addresses = addresses;
            this.restartObj = restartObj;
        }

        /**
         * Hides the reconnect overlay and replaces the content with a restart panel that holds the
         * addresses and restart bytes.
         */
        public void run() {
            hideReconnectPane();
            setContentPane(new RestartPanel(launchContext.getParent(), clientContext.getProject().getName(), addresses, restartObj));
        }
    }

    /**
     * Without a running app shutdown is always allowed; otherwise the app decides.
     */
    public boolean canShutdown() {
        return !isAppRunning() || root.shutdownAllowed();
    }

    void expire() {
        log.info("Expiring client due to trial timeout.");

        // Stops the app and disconnects, then leaves only an expiration panel in the client.
        stop();

        setContentPane(new ExpirationPanel());
    }

    void terminate(String user) {
        // Stops the app and disconnects, then shows a panel built with the given user.
        stop();

        setContentPane(new TerminatedPanel(user));
    }

    private void stop() {
        // The app is shut down while the gateway connection is still up, and only then is the
        // connection dropped.
        shutdownApp();
        GatewayConnectionManager.getInstance().disconnect();
    }

    /**
     * Called by the framework to notify us that it's okay to die.
     */
    public void shutdown() {
        // After stopping, lifecycle listeners are notified. A cleanup of the Jython thread state
        // is then queued to run on the event thread once the events already queued have been
        // processed.
        stop();
        ClientLifecycle.notifyShutdown();

        // Run this on the EDT after everything else is done.
        EventQueue.invokeLater(new DestroyEDTThreadLocals());
    }

    /**
     * Gets the static cachedThreadState thread-local of Jython's ThreadStateMapping2 by reflection
     * and removes the entry for the current thread. ThreadLocal.remove only affects the calling
     * thread, so this has to run on the EDT; any failure only prints a message.
     */
    public static class DestroyEDTThreadLocals implements Runnable {

        @SuppressWarnings("unchecked")
        public void run() {
            try {
                // This check runs only when assertions are enabled.
                assert (EventQueue.isDispatchThread());

                Class threadStateClass = Class.forName("org.python.core.ThreadStateMapping2");
                Field cachedThreadStateField = threadStateClass.getDeclaredField("cachedThreadState");

                cachedThreadStateField.setAccessible(true);
                ThreadLocal threadStateLocal = (ThreadLocal) cachedThreadStateField.get(null);
                threadStateLocal.remove();

            } catch (Exception e) {
                System.err.println("Unable to remove Python ThreadState thread-local.");
            }
        }
    }

    boolean isAppRunning() {
        return root != null;
    }

    protected void shutdownApp() {
        // Does nothing without a running app. The bars are hidden and the menu removed first, then
        // the app is shut down and root cleared, then the context is shut down, the connection
        // listeners removed, the image cache cleared and the content removed.
        if (root != null) {
            updateBar.hideBar();
            trialBar.hideBar();

            setMenu(null);
            root.shutdown(true);
            // root is cleared before the context shuts down, so isAppRunning is false for the rest
            // of the teardown.
            root = null;

            clientContext.shutdown();

            GatewayConnectionManager.getInstance().removePropertyChangeListener("connectionUp", connectionHealthListener);
            GatewayConnectionManager.getInstance().removePropertyChangeListener("gatewayNodeRole", gatewayNodeRoleListener);
            ImageLoader.getInstance().clearCache();

            setContentPane(null);
        }
    }

    public void logout() {
        // Carries only the touchscreen flag over from the running app. It then logs out of the
        // gateway, clears the reconnect and lock overlays and any staging bar, and shows the login
        // screen with those params.
        ProjectInitializationParams params = new ProjectInitializationParams();
        if (root != null) {
            params.setTouchscreen(root.isTouchscreenMode());
            shutdownApp();
        }

        GatewayConnectionManager.getInstance().logout();

        hideReconnectPane();
        unlockScreen();

        if (stagingBar != null) {
            stagingBar.hideBar();
        }

        installLoginPane(params);
    }

    FPMIApp getApp() {
        return root;
    }

    public LayeredGlassPane getLayeredGlassPane() {
        return layeredGlassPane;
    }

    public void lockScreen(boolean obscure) {
        // Does nothing when already locked. Otherwise it adds the reused lock pane to the glass
        // pane and posts a locked event with the obscure flag on the UI event bus.
        if (!isScreenLocked()) {
            if (lockPane == null) {
                lockPane = new LockPane(this);
            }

            lockPane.setObscure(obscure);
            layeredGlassPane.addGlasspaneComponent(lockPane);

            clientContext.getUIEventBus().post(new LockPane.ClientLockedEvent(true, obscure));
        }
    }

    public boolean isScreenLocked() {
        // The screen counts as locked only while the lock pane exists and is on the glass pane.
        return (lockPane != null) && layeredGlassPane.containsGlasspaneComponent(lockPane);
    }

    public void unlockScreen() {
        if (isScreenLocked()) {
            layeredGlassPane.removeGlasspaneComponent(lockPane);
            // The unlocked event always carries obscure as false.
            clientContext.getUIEventBus().post(new LockPane.ClientLockedEvent(false, false));
        }
    }

    void showReconnectPane() {
        // Show and hide both lock on connectionHealthListener and check the glass pane first, so
        // repeated calls add or remove the overlay only once. The overlay sits one layer above the
        // default layer.
        synchronized (connectionHealthListener) {
            if (!layeredGlassPane.containsGlasspaneComponent(reconnectPaneOverlay)) {
                log.debug("Showing reconnect pane.");
                layeredGlassPane.addGlasspaneComponent(reconnectPaneOverlay, JLayeredPane.DEFAULT_LAYER + 1);
                reconnectPane.start();
            } else {
                log.debug("Tried to show reconnect pane, but already hidden.");
            }
        }
    }

    void hideReconnectPane() {
        // Removing the overlay also clears the reconnect panel. Calling this when the overlay is
        // not there only logs a message.
        synchronized (connectionHealthListener) {
            if (layeredGlassPane.containsGlasspaneComponent(reconnectPaneOverlay)) {
                log.debug("Hiding reconnect pane.");
                layeredGlassPane.removeGlasspaneComponent(reconnectPaneOverlay);
                reconnectPane.clear();
            } else {
                log.debug("Tried to hide reconnect pane, but already hidden");
            }
        }
    }

    public Dimension getInitialFrameSize() {
        // Initial frame size comes from the width and height in the launch properties.
        return new Dimension(clientContext.getLaunchProps().getJwsWidth(), clientContext.getLaunchProps().getJwsHeight());
    }

    public boolean isStartMaximized() {
        return clientContext.getLaunchProps().isStartMaximized();
    }

    public boolean isStartCentered() {
        return clientContext.getLaunchProps().isStartCentered();
    }

    public int getScreenIndex() {
        return clientContext.getLaunchProps().getScreenIndex();
    }

    /**
     * Replaces the glass pane with the LayeredGlassPane and sets up OutputConsole
     * to use it.
     */
    void initGlassPane() {
        // Full-screen launches get a popup desktop on the glass pane's popup layer, holding
        // internal frames for errors, warnings and the console, and the keypad dialog uses the
        // same desktop. Other launches use a separate console window. In both cases error reports
        // are sent through the gateway interface.
        layeredGlassPane = new LayeredGlassPane();

        ErrorUtil.ErrorReportingService reportingService = (msg, details, sysProps, userDescription, userName, userContact) ->
                GatewayConnectionManager.getInstance().getGatewayInterface().reportError(msg, details, sysProps, userDescription, userName, userContact);

        if (launchContext.getParent().isFullScreen()) {
            log.trace("Initializing full-screen glass pane.");
            popupDesktop = layeredGlassPane.createDesktopPane();
            popupDesktop.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);

            layeredGlassPane.add(popupDesktop, JLayeredPane.POPUP_LAYER);

            PopupParentInternalFrame errFrame = new PopupParentInternalFrame();
            PopupParentInternalFrame warnFrame = new PopupParentInternalFrame();

            // Alter the look of these frames for error / warning reporting stuff.
            errFrame.putClientProperty("JInternalFrame.messageType", JOptionPane.ERROR_MESSAGE);
            warnFrame.putClientProperty("JInternalFrame.messageType", JOptionPane.WARNING_MESSAGE);

            popupDesktop.add(errFrame);
            popupDesktop.add(warnFrame);

            ErrorUtil.init(errFrame, warnFrame, reportingService);
            ErrorUtil.setDesktopParent(popupDesktop);

            PopupParentInternalFrame consoleFrame = new PopupParentInternalFrame();

            popupDesktop.add(consoleFrame);
            OutputConsole.init(consoleFrame);

            AlphaNumericKeypadDialog.setDesktopPane(popupDesktop);
        } else {
            log.trace("Initializing standard glass pane.");
            ErrorUtil.init(reportingService);
            DefaultPopupWindowParent consoleParent = new DefaultPopupWindowParent();
            // The console window keeps its default icon when the image resource is missing.
            ImageIcon icon = getInternalIcon("console.png");
            if (icon != null) {
                consoleParent.setIconImage(icon.getImage());
            }
            OutputConsole.init(consoleParent);
        }

        ConsoleTab.initDiagConsole();

        setGlassPane(layeredGlassPane);
        // The glass pane starts hidden. Overlays are added to it later.
        layeredGlassPane._setVisible(false);
    }

    /**
     * Returns image icon from the jar.
     *
     * @param name name of the icon resource within the "images" pkg
     * @return icon from the jar or null if resource not found
     */
    @Nullable
    private ImageIcon getInternalIcon(String name) {
        // Looks the name up under /images/ on the class path. For example, console.png resolves to
        // /images/console.png.
        URL path = getClass().getResource("/images/" + name);

        if (path != null) {
            return new ImageIcon(path);
        }
        return null;
    }

    public ClientContextImpl getClientContext() {
        return clientContext;
    }

    public LaunchContext getLaunchContext() {
        return launchContext;
    }

    public JDesktopPane getPopupDesktop() {
        return popupDesktop;
    }

    public boolean isMenuVisible() {
        // False when no menu is set.
        return menu != null && menu.isVisible();
    }

    public RuntimeMenu getMenu() {
        return menu;
    }

    public void setMenu(RuntimeMenu newMenu) {
        // Any previous menu is shut down first. A null menu removes the menu bar. With the
        // hide-menu-bar setting, the new menu is kept but made invisible and not installed.
        // Otherwise it is made visible and installed.
        if (menu != null) {
            menu.shutdown();
        }

        menu = newMenu;

        JRootPane rootPane = clientContext.getRootPaneContainer().getRootPane();

        boolean hide = clientContext.getUiProps().isHideMenuBar();

        if (newMenu == null) {
            rootPane.setJMenuBar(null);
        } else if (hide) {
            rootPane.setJMenuBar(null);
            newMenu.setVisible(false);
        } else {
            newMenu.setVisible(true);
            rootPane.setJMenuBar(newMenu);
        }

        rootPane.revalidate();
    }

    public void rebuildMenu() {
        // Does nothing without a running app, because the menu is built from the app.
        if (getApp() != null) {
            setMenu(new RuntimeMenu(this, getApp()));
        }
    }

    @Override
    public void localeChanged(Locale newLocale) {
        // Rebuilds the menu so its text is created again in the new locale, and translates the
        // frame title again.
        rebuildMenu();
        setFrameTitle(TranslationUtils.t(ProjectUtil.displayTitle(clientContext.getProject())));
    }

    /**
     * A one-column grid that stacks any number of info bars above the content. Adding or removing
     * a bar revalidates the whole client panel so the content is laid out again.
     */
    class NorthPane extends JPanel {
        NorthPane() {
            super(new GridLayout(0, 1));
        }

        void addInfoBar(InfoBar bar) {
            add(bar);
            ClientPanel.this.revalidate();
        }

        void removeInfoBar(InfoBar bar) {
            remove(bar);
            ClientPanel.this.revalidate();
        }
    }
}
