/*
 * Builds the client's top menu bar from a project menu tree of scripted entries, then appends an
 * optional Windows menu, a Help menu and, when a debug system property is "true", a Debug menu.
 * Each scripted item compiles its Jython script on first use and runs it through the app's script
 * manager, ignoring clicks while the screen is locked. A global key dispatcher fires matching
 * accelerators while the bar is hidden, and a gateway "connectionUp" listener enables or disables
 * the tracked menus as the connection state changes. shutdown() removes the dispatcher that the
 * constructor registers.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.WindowsMenu;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.factorypmi.application.script.MenuNode;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.images.PathIcon;
import com.garvozo.ignition.client.util.gui.AboutDialog;
import com.garvozo.ignition.client.util.gui.DefaultPopupWindowParent;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.PopupWindowParent;
import com.garvozo.ignition.client.util.gui.diagnostics.DiagnosticsDialog;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;

/**
 * The RuntimeMenu class represents the top menubar of the runtime panel
 */
class RuntimeMenu extends JMenuBar implements PropertyChangeListener {

    JMenu helpMenu;
    /**
     * The Help menu's project About item, created by addHelpMenu. showHelpMenu toggles only this
     * item, so addHelpMenu must run before it.
     */
    JMenuItem helpMenuItem;
    /**
     * Top-level menus and items whose enabled state follows the gateway connection; the Debug menu
     * is never added here.
     */
    List<JMenuItem> menuItemList;
    ClientPanel clientPanel;
    FPMIApp app;

    public RuntimeMenu(ClientPanel clientPanel, FPMIApp root) {
        this.clientPanel = clientPanel;
        this.app = root;
        menuItemList = new ArrayList<>();
        GatewayConnection gatewayConnection = GatewayConnectionManager.getInstance();
        assert gatewayConnection instanceof ClientGatewayConnection;

        // Only connectionUp changes are subscribed, but propertyChange then rechecks every
        // connection flag, not just this one.
        gatewayConnection.addPropertyChangeListener("connectionUp", this);

        // First get remote menu info
        MenuNode menuRoot = app.getAdapterContext().getProject().asResourceCollection()
                .getSingletonResource(ClientScriptConfig.MenubarScript.RESOURCE_TYPE)
                .map(r -> ClientScriptConfig.MenubarScript.ofResource(r).rootNode())
                .orElseGet(() -> app.getScriptConfig().getMenuRoot());
        // menuRoot comes from the project's singleton menubar resource when one exists, otherwise
        // from the app's script config; its children become the bar's leading entries.
        generateJythonMenu(menuRoot);

        // Placed after the scripted entries and tracked, so it is disabled along with them when
        // the connection drops.
        if (!app.isHideWindowsMenu()) {
            JMenuItem windowsMenu = new WindowsMenu(app);
            add(windowsMenu);
            menuItemList.add(windowsMenu);
        }

        addHelpMenu();
        // Only the exact string "true" enables the Debug menu; any other value or an unset
        // property leaves it out.
        if ("true".equals(System.getProperty("javaws.ignition.debug"))) {
            addDebugMenu();
        }
        // Hides the project About item when no About window is configured. This check runs once
        // here, while the item's action rechecks at click time.
        showHelpMenu(app.getWindowCache().getAboutWindow() != null);

        // keyEventDispatcher is a field initializer, so it is already set when the constructor
        // body runs even though it is declared further down.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispatcher);
    }

    /**
     * A KeyEventDispatcher that handles the dispatching of events that a sent when the menu is not displayed. This
     * handler then checks any key events fired in the project to see if they match any of the viable menu hot key
     * accelerators. This allows menu accelerators to work without the menu having to be focused.
     */
    private final KeyEventDispatcher keyEventDispatcher = new KeyEventDispatcher() {
        public boolean dispatchKeyEvent(KeyEvent e) {

            int code = e.getID();

            // Only check if the menu is not already displayed, and the event is a key down event.
            if (!RuntimeMenu.this.isVisible() && (code == KeyEvent.KEY_PRESSED)) {
                // Check for accelerator keys.
                checkForAccelerators(e);
            }

            // We dont actually want to filter out the event, so always return false.
            return false;
        }
    };

    public void shutdown() {
        // The focus manager holds registered dispatchers, so this must run when the bar is
        // discarded or the dispatcher keeps firing for it.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispatcher);
    }

    /**
     * Iterates through all the client's items and checks to see if their accelerator is a key match for the event. If
     * is then fire the correct action listener.
     */
    private void checkForAccelerators(KeyEvent event) {

        // Iterate through all the menus in the menu bar.
        for (int i = 0; i < getMenuCount(); i++) {

            // getMenu returns null for bar components that are not JMenus, such as top-level
            // scripted leaf items, so their accelerators are not searched here.
            JMenu menu = getMenu(i);
            if (menu == null) {
                continue;
            }

            // Iterate through all the components in each menu.
            for (int j = 0; j < menu.getMenuComponentCount(); j++) {

                // Only direct children of each top-level menu are checked; items inside nested
                // submenus are not reached by this loop.
                Component component = menu.getMenuComponent(j);
                JMenuItem menuItem = null;

                if (component instanceof JMenuItem) {
                    menuItem = (JMenuItem) component;
                }

                // Check each menu item in the current menu.
                if (menuItem != null) {
                    KeyStroke accelerator = menuItem.getAccelerator();
                    KeyStroke eventStroke = KeyStroke.getKeyStrokeForEvent(event);

                    // The loops do not stop at the first hit, so every item in the searched menus
                    // that has this accelerator fires.
                    if ((eventStroke != null) && eventStroke.equals(accelerator)) {
                        // The listener comes from the item's own keystroke bindings; when none is
                        // bound to the accelerator, nothing fires.
                        ActionListener action = (Action) menuItem.getActionForKeyStroke(accelerator);
                        if (action != null) {
                            // The synthetic event uses the menu item as its source and the
                            // listener's toString() as its command.
                            action.actionPerformed(new ActionEvent(menuItem, ActionEvent.ACTION_PERFORMED, action.toString()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Top-level leaves go on the bar as plain items and branches as menus, all tracked in
     * menuItemList. A null child list leaves the bar with no scripted entries.
     */
    protected void generateJythonMenu(MenuNode menuRoot) {
        JMenuItem jythonMenu;
        List<MenuNode> children = menuRoot.getChildren();
        if (children != null) {
            for (MenuNode node : children) {
                if (node.isLeaf()) {
                    // topLevel true caps this item's width because it sits directly on the bar.
                    add(jythonMenu = createJythonMenuItem(node, true));
                } else {
                    add(jythonMenu = createJythonMenu(node));
                }
                menuItemList.add(jythonMenu);
            }
        }
    }

    /**
     * Construct a JMenuItem from the given node.
     */
    protected JMenuItem createJythonMenuItem(MenuNode node, boolean topLevel) {
        JMenuItem item = new JMenuItem(TranslationUtils.t(node.getName()));
        // An icon is loaded only for a non-empty path and is drawn at 16 by 16.
        if (node.getIconPath() != null && node.getIconPath().length() > 0) {
            item.setIcon(new PathIcon(item, node.getIconPath(), 16, 16));
        }
        if (node.getAccelerator() != null) {
            // KeyStroke.getKeyStroke returns null for a string it cannot parse, which leaves the
            // item without an accelerator.
            item.setAccelerator(KeyStroke.getKeyStroke(node.getAccelerator().getStroke()));
        }
        // getMnemonic yields 0 for a missing or unusable mnemonic, which is the undefined key code
        // and sets no mnemonic.
        item.setMnemonic(getMnemonic(node.getMnemonic()));
        // A tooltip is set only when the description has non-whitespace text, and it is translated
        // like the name.
        if (node.getDescription() != null && node.getDescription().trim().length() > 0) {
            item.setToolTipText(TranslationUtils.t(node.getDescription()));
        }

        if (topLevel) {
            // Keeps the bar's layout from widening the item past its preferred width while leaving
            // its height limit unchanged.
            item.setMaximumSize(
                    new Dimension(item.getPreferredSize().width, item.getMaximumSize().height));
        }
        // Each item gets its own listener, which holds that item's compiled script.
        item.addActionListener(new JythonMenuActionListener(node));
        return item;
    }

    /**
     * Construct a JMenu from the given node.  Recursive, since JMenu's usually have children.
     */
    protected JMenu createJythonMenu(MenuNode node) {
        // Recurses into each non-leaf child, so submenus nest as deeply as the tree and keep its
        // child order.
        JMenu menu = new JMenu(TranslationUtils.t(node.getName()));
        menu.setMnemonic(getMnemonic(node.getMnemonic()));
        menu.setToolTipText(node.getDescription());
        for (MenuNode child : node.getChildren()) {
            if (child.isLeaf()) {
                menu.add(createJythonMenuItem(child, false));
            } else {
                menu.add(createJythonMenu(child));
            }
        }
        return menu;
    }

    /**
     * Runs a menu node's Jython script on click, compiling it on the first click that gets past
     * the screen lock and reusing the compiled code afterwards.
     */
    private class JythonMenuActionListener implements ActionListener {

        MenuNode node;

        // Compile the script once.
        PyCode compiledCode;

        JythonMenuActionListener(MenuNode node) {
            this.node = node;
        }

        public void actionPerformed(ActionEvent evt) {
            // While the screen is locked a click does nothing at all, not even compile the script.
            if (clientPanel.isScreenLocked()) {
                return;
            }

            // Compile the script if this is the 1st time this listener runs.
            // This avoids recompilation during runtime
            if (compiledCode == null) {
                try {
                    // The pseudo filename carries the menu name, so Jython tracebacks and syntax
                    // errors point to this menu item.
                    compiledCode = Py.compile_flags(
                            node.getScript(),
                            "<event:menu:" + node.getName() + ">",
                            CompileMode.exec,
                            CompilerFlags.getCompilerFlags().combine(256));
                } catch (PyException e) {
                    ErrorUtil.showError(TranslationUtils.t(BundleUtil.i18n(
                            "RuntimeMenu.JyMenuItem.ParseError",
                            new Object[]{node.getName()})), e);
                    // compiledCode stays null after a failed compile, so the next click compiles
                    // again and shows the error again if it still fails.
                    return;
                }
            }

            FPMIApp localApp = RuntimeMenu.this.app;
            ScriptManager sm = localApp.getScriptManager();
            try {
                // Each run gets the locals map the script manager creates for that call; script
                // errors are shown to the user instead of propagating out of the click.
                sm.runCode(compiledCode, sm.createLocalsMap());
            } catch (JythonExecException e) {
                String nodeName = node == null ? "null" : node.getName();
                ErrorUtil.showError(TranslationUtils.t(BundleUtil.i18n(
                        "RuntimeMenu.JyMenuItem.ScriptError",
                        new Object[]{nodeName})), e);
            }
        }
    }

    /**
     * Accepts only an ASCII letter or digit as the first character, e.g. "Save" gives 'S' (83),
     * "#1" gives 0 and null or "" gives 0.
     */
    private int getMnemonic(String mnemonic) {
        if (mnemonic == null || mnemonic.length() == 0) {
            return 0;
        }
        int ch = mnemonic.charAt(0);
        if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
            return ch;
        }
        return 0;
    }

    public void showHelpMenu(boolean show) {
        helpMenuItem.setVisible(show);
    }

    /**
     * Debug-only menu with a GC logger and actions that expire the client panel, lock its screen
     * with or without obscuring it, and show the reconnect pane.
     */
    protected void addDebugMenu() {
        JMenu menu = new JMenu("Debug");
        Action gcAction = new AbstractAction("GC") {
            public void actionPerformed(ActionEvent ae) {
                Runtime runtime = Runtime.getRuntime();
                long freeBefore = runtime.freeMemory();
                runtime.gc();
                int megabyte = 1024 * 1024;
                // Integer megabytes, e.g. free memory rising from 100 MB to 250.5 MB logs "GC
                // Freed 150m." followed by total and max heap such as "512/1024 m".
                Logger.getLogger(RuntimeMenu.class).info("GC Freed " + ((runtime.freeMemory() - freeBefore) / megabyte) +
                        "m. " + (runtime.totalMemory() / megabyte) + "/" +
                        (runtime.maxMemory() / megabyte) + " m");
            }
        };

        Action expireAction = new AbstractAction(TranslationUtils.t("Expire")) {
            public void actionPerformed(ActionEvent ae) {
                clientPanel.expire();
            }
        };

        Action switchAction = new AbstractAction(TranslationUtils.t("Lock Screen (obscure)")) {
            public void actionPerformed(ActionEvent ae) {
                clientPanel.lockScreen(true);
            }
        };

        Action switchAction2 = new AbstractAction(TranslationUtils.t("Lock Screen (dont obscure)")) {
            public void actionPerformed(ActionEvent ae) {
                clientPanel.lockScreen(false);
            }
        };

        Action disconnectPane = new AbstractAction(TranslationUtils.t("Show Reconnect Pane")) {
            public void actionPerformed(ActionEvent ae) {
                clientPanel.showReconnectPane();
            }
        };

        // Only the GC item gets a mnemonic; no debug item gets an accelerator.
        addMenuItem(menu, gcAction, KeyEvent.VK_G);
        addMenuItem(menu, expireAction);
        addMenuItem(menu, switchAction);
        addMenuItem(menu, switchAction2);
        addMenuItem(menu, disconnectPane);

        add(menu);
    }

    /**
     * Builds the Help menu with a diagnostics item, a separator, the project About item and the
     * product About item, then tracks and adds the whole menu.
     */
    protected void addHelpMenu() {
        helpMenu = new JMenu(TranslationUtils._t("words.help"));
        helpMenu.setMnemonic(KeyEvent.VK_H);

        Action diagnosticAction = new AbstractAction(
                TranslationUtils.t(DiagnosticsDialog.TITLE), VectorIcons.get("diagnostics")) {
            public void actionPerformed(ActionEvent ae) {
                app.showFPMIDiagnostics();
            }
        };
        // As a direct child of a JMenu on the bar, this item can also be fired by the key
        // dispatcher while the bar is hidden.
        addMenuItem(helpMenu, diagnosticAction, "control shift F7");

        helpMenu.addSeparator();

        Action aboutAction = new AbstractAction(
                TranslationUtils._t("fpmi.RuntimeMenu.HelpMenu.AboutProject"), VectorIcons.get("about")) {
            public void actionPerformed(ActionEvent ae) {
                // Rechecks at click time because the window cache may have no About window.
                ResourcePath aboutWin = app.getWindowCache().getAboutWindow();
                if (aboutWin != null) {
                    app.openWindow(aboutWin);
                }
            }
        };
        // Kept so showHelpMenu can hide this one item without hiding the rest of the Help menu.
        helpMenuItem = addMenuItem(helpMenu, aboutAction);

        Action aboutVisionAction = new AbstractAction(
                TranslationUtils._t("fpmi.RuntimeMenu.HelpMenu.AboutFPMI"), VectorIcons.get("about")) {
            public void actionPerformed(ActionEvent ae) {
                showAboutVision();
            }
        };
        addMenuItem(helpMenu, aboutVisionAction);
        menuItemList.add(helpMenu);
        add(helpMenu);
    }

    void showAboutVision() {
        // Built once and cached; the parent type chosen on the first call, internal frame or
        // separate window, is reused later even if the full-screen setting changes.
        if (aboutDialog == null) {
            if (clientPanel.getLaunchContext().getParent().isFullScreen()) {
                aboutParent = new PopupParentInternalFrame();
                // In full-screen mode the About dialog lives in the client's popup desktop as an
                // internal frame instead of a separate window.
                clientPanel.getPopupDesktop().add((PopupParentInternalFrame) aboutParent);
                aboutDialog = new AboutDialog(aboutParent, clientPanel.getClientContext(), false,
                        TranslationUtils._t("fpmi.RuntimeMenu.HelpMenu.AboutFPMI"),
                        TranslationUtils._t("fpmi.RuntimeMenu.HelpMenu.AboutHeader"));
            } else {
                aboutParent = new DefaultPopupWindowParent();
                aboutDialog = new AboutDialog(aboutParent, clientPanel.getClientContext(), false,
                        TranslationUtils._t("fpmi.RuntimeMenu.HelpMenu.AboutFPMI"),
                        TranslationUtils._t("fpmi.RuntimeMenu.HelpMenu.AboutHeader"));
            }
        }

        // Runs on every call, so a cached dialog that was closed is shown again through its
        // existing parent.
        aboutParent.open();
        aboutDialog.setVisible(true);
    }
    /**
     * Both set together only by showAboutVision.
     */
    protected AboutDialog aboutDialog;
    protected PopupWindowParent aboutParent;

    /**
     * In these overloads -1 means no mnemonic and null means no accelerator.
     */
    protected JMenuItem addMenuItem(JMenu menu, Action action) {
        return addMenuItem(menu, action, -1, null);
    }

    protected JMenuItem addMenuItem(JMenu menu, Action action, int mnemonic) {
        return addMenuItem(menu, action, mnemonic, null);
    }

    protected JMenuItem addMenuItem(JMenu menu, Action action, String accel) {
        return addMenuItem(menu, action, -1, accel);
    }

    protected JMenuItem addMenuItem(JMenu menu, Action action, int mnemonic, String accel) {
        // menu.add(action) builds the item from the action, so its text and icon come from the
        // action's name and icon.
        JMenuItem item = menu.add(action);
        // The accelerator string is parsed by KeyStroke.getKeyStroke; for a string it cannot
        // parse, the result is null and no accelerator is set.
        if (accel != null) {
            item.setAccelerator(KeyStroke.getKeyStroke(accel));
        }
        if (mnemonic > -1) {
            item.setMnemonic(mnemonic);
        }
        return item;
    }

    /**
     * Enables only when a connection exists and is connected, up and has a valid session; any
     * failed check disables every tracked item and the bar itself.
     */
    private void setEnabled() {
        GatewayConnection gatewayConnection = GatewayConnectionManager.getInstance();
        if (gatewayConnection != null && gatewayConnection.isConnected() && gatewayConnection.isConnectionUp() && gatewayConnection.isSessionValid()) {
            for (JMenuItem menuItem : menuItemList) {
                menuItem.setEnabled(true);
            }
            // This resolves to the inherited setEnabled(boolean) on the bar, not to this
            // no-argument method.
            setEnabled(true);
        } else {
            for (JMenuItem menuItem : menuItemList) {
                menuItem.setEnabled(false);
            }
            setEnabled(false);
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Only connectionUp is subscribed, so this check matters only if the listener is added for
        // other properties elsewhere.
        if (evt.getPropertyName().equals("connectionUp")) {
            setEnabled();
        }
    }
}
