/*
 * Builds a designer panel that edits two qualifiers for an action, a set of required roles and an
 * optional confirmation message, and turns them into the opening and closing lines of a generated
 * script. The outer panel holds a SecurityPanel and a ConfirmPanel, listens to their "change"
 * events and fires them again as its own, so one listener hears every edit. load and save move
 * values between the widgets and a map under the keys prefix + ".reqrole" and prefix +
 * ".confirmmsg", and the static genScriptHead and genScriptTail read the same keys to wrap an
 * action body. The role list is filled from the gateway at construction and refreshed on a
 * background worker at most once every ten seconds.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class ActionQualPanel extends JPanel implements PropertyChangeListener {
    /**
     * Property name fired by both inner panels and by this panel on any edit; the old and new
     * values 0 and 1 always differ, so PropertyChangeSupport never drops the event as a no-op.
     */
    public static final String CHANGE_PROP = "change";
    /**
     * Marks roles the gateway does not report; the second variant uses the active colour so the
     * icon stays visible on a selected row.
     */
    private static final Icon WARNING = VectorIcons.get("warning")
        .setColor(IgnitionLookAndFeel.Colors.IconWarning);
    private static final Icon WARNING_SEL = VectorIcons.get("warning")
        .setColor(IgnitionLookAndFeel.Colors.Active);

    SecurityPanel securityPanel;
    ConfirmPanel confirmPanel;

    public ActionQualPanel(VisionDesignerImpl vision) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBorder(BorderFactory.createTitledBorder(
            BundleUtil.i18n("fpmi.ActionQualPanel.ActionQualifiers.Title")));

        securityPanel = new SecurityPanel(vision);
        securityPanel.addPropertyChangeListener(this);
        confirmPanel = new ConfirmPanel();
        confirmPanel.addPropertyChangeListener(this);

        JPanel content = new JPanel(new MigLayout("ins 0, fill"));

        content.add(securityPanel, "push, grow");
        content.add(confirmPanel, "push, grow");

        add(content);
    }

    /**
     * Returns null when the box is unchecked, so save writes no key and genScriptHead emits no
     * confirm line; a checked box with an empty text area still returns "".
     */
    protected String getConfirm() {
        return (confirmPanel.doConfirm.isSelected() ?
            confirmPanel.confirmMessage.getText() : null);
    }

    /**
     * A null message unchecks the box but still fills the text area with the default phrase, so
     * checking the box later starts from that phrase rather than from an empty area.
     */
    protected void setConfirm(String confirm) {
        confirmPanel.doConfirm.setSelected(confirm != null);
        confirmPanel.confirmMessage.setText(confirm == null ?
            BundleUtil.i18n("phrase.AreYouSure") : confirm);
    }

    protected void setRoles(String[] roles) {
        securityPanel.setRoles(roles);
    }

    /**
     * The cast holds only while the titled border set in the constructor is still installed; a
     * null title colour makes TitledBorder fall back to its look-and-feel default.
     */
    public void setEnabled(boolean e) {
        super.setEnabled(e);
        ((TitledBorder) getBorder()).setTitleColor(
            e ? IgnitionLookAndFeel.Colors.Base900 : null);
        securityPanel.setEnabled(e);
        confirmPanel.setEnabled(e);
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // The children also fire bound Swing properties such as "enabled" to this listener; only
        // "change" is passed on.
        if (CHANGE_PROP.equals(e.getPropertyName()))
            firePropertyChange(CHANGE_PROP, 0, 1);
    }

    /**
     * The role entry may be a single String, which is wrapped into a one-element array, or a
     * String[]; any other value, including no entry, clears the role selection.
     */
    public void load(Map<String, Object> info, String prefix) {
        Object roleObj = info.get(prefix + ".reqrole");

        if (roleObj instanceof String) {
            String[] temp = new String[1];
            temp[0] = (String) roleObj;
            setRoles(temp);
        }
        else if (roleObj instanceof String[]) {
            setRoles((String[]) roleObj);
        }
        else {
            setRoles(null);
        }

        String confirmMsg = (String) info.get(prefix + ".confirmmsg");
        setConfirm(confirmMsg);
    }

    /**
     * Keys are only put, never removed: when a qualifier is off, the map keeps whatever it already
     * held for that key.
     */
    public void save(Map<String, Object> info, String prefix) {
        String[] roles = securityPanel.getRoles();
        if (roles != null)
            info.put(prefix + ".reqrole", roles);
        String confirmMsg = getConfirm();
        if (confirmMsg != null)
            info.put(prefix + ".confirmmsg", confirmMsg);
    }

    /**
     * Writes the opening if-lines of the generated script and returns the indent the caller must
     * prefix to the action body. No qualifiers gives "", roles alone or confirm alone gives one
     * tab, and both give two tabs. Role names and the message are inserted inside quotes with
     * backslashes and quote characters escaped.
     */
    public static String genScriptHead(StringBuilder script, Map<String, Object> info, String prefix) {
        // Unlike load, this cast accepts only a String[] (the form save writes) or null; a single
        // String under this key throws ClassCastException.
        String[] roles = (String[]) info.get(prefix + ".reqrole");
        String msg = (String) info.get(prefix + ".confirmmsg");

        // Ensure that the tabs are properly scoped
        String tab = "";
        if (roles != null && roles.length > 0) {
            tab = "\t";
            // One role is tested directly; for roles {"Admin","Ops"} the else branch writes "roles
            // = system.security.getRoles()" and then "if u'Admin' in roles or u'Ops' in roles:",
            // so any one listed role passes.
            if (roles.length == 1) {
                script.append("if u'")
                    .append(escapeQuoted(roles[0]))
                    .append("' in system.security.getRoles():\n");
            }
            else {
                script.append("roles = system.security.getRoles()\nif ");
                for (int i = 0; i < roles.length; i++) {
                    script.append("u'")
                        .append(escapeQuoted(roles[i]))
                        .append("' in roles");
                    if (i < roles.length - 1)
                        script.append(" or ");
                }
                script.append(":\n");
            }
        }
        if (msg != null) {
            // A message containing a newline is written as a triple-quoted literal, any other
            // message as a single-quoted one; both carry the u prefix.
            boolean multiline = msg.contains("\n");
            script.append(tab).append("if system.gui.confirm(")
                .append(multiline ? "u\"\"\"" : "u'")
                .append(escapeQuoted(msg))
                .append(multiline ? "\"\"\", " : "', ")
                .append("'")
                .append(BundleUtil.get().getString("words.confirm"))
                .append("'):\n");

            // The confirm check is nested inside the role check when both exist, so the body needs
            // one more tab.
            tab += "\t";
        }

        return tab;
    }

    /**
     * After JythonBuilder.quote, every double quote is also backslash-escaped, which the
     * triple-double-quoted form in genScriptHead relies on.
     */
    private static String escapeQuoted(String s) {
        return JythonBuilder.quote(s).replace("\"", "\\\"");
    }

    /**
     * The else is written at column zero, so it pairs with the role check from genScriptHead and
     * never with the confirm check; declining the confirmation runs nothing. With no role entry,
     * no tail is written.
     */
    public static void genScriptTail(StringBuilder script, Map<String, Object> info, String prefix) {
        String[] roles = (String[]) info.get(prefix + ".reqrole");

        if (roles != null) {
            script.append("else:\n");
            script.append("\tsystem.gui.errorBox('")
                .append(BundleUtil.i18n("fpmi.ActionQualPanel.Messages.InsufficientPrivileges"))
                .append("')\n");
        }
    }

    /**
     * Goes through the throttle in SecurityPanel.reload, so repeated calls within ten seconds
     * start no new query.
     */
    public void reload() {
        securityPanel.reload();
    }

    /**
     * The <CODE>SecurityPanel</CODE> provides the gui to select
     * the roles required to run an action.
     */
    static class SecurityPanel extends JPanel implements ItemListener, ListSelectionListener {

        private final VisionDesignerImpl vision;

        /**
         * Holds the gateway roles plus any loaded role the gateway does not know; doSecurity
         * decides whether the selection counts at all.
         */
        JList<String> requiredRole;
        JCheckBox doSecurity;

        /**
         * Roles last reported by the gateway, used to tell which selected roles are unavailable;
         * rebuilt by initComponents and by ReloadModel.
         */
        List<String> gatewayRoles = new ArrayList<>();
        /**
         * Loaded roles missing from gatewayRoles; RoleRenderer draws these in italics with a
         * warning icon.
         */
        List<Object> unavailableRoles = new ArrayList<>();

        SecurityPanel(VisionDesignerImpl vision) {
            super(new MigLayout("ins 0, fill"));
            this.vision = vision;
            initComponents();
        }

        /**
         * The first role fetch runs on the calling thread so the list is filled before the panel
         * is shown; a GatewayException shows an error dialog and leaves the list empty.
         */
        void initComponents() {
            doSecurity = new JCheckBox(BundleUtil.i18n("fpmi.ActionQualPanel.Fields.RequiredRoles"), false);
            doSecurity.addItemListener(this);

            DefaultListModel<String> model = new DefaultListModel<String>();
            gatewayRoles.clear();

            try {
                String[] roles = vision.getRoles(this);
                if (roles != null) {
                    for (String role : roles) {
                        model.addElement(role);
                        gatewayRoles.add(role);
                    }
                }
            }
            catch (GatewayException ex) {
                ErrorUtil.showError(BundleUtil.i18n("fpmi.ActionQualPanel.Messages.ErrorListingRoles"), ex);
            }

            requiredRole = new JList<>(model);
            requiredRole.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            requiredRole.setVisibleRowCount(5);
            requiredRole.setCellRenderer(new RoleRenderer());
            requiredRole.getSelectionModel().addListSelectionListener(this);

            add(doSecurity, "wrap");
            add(new JScrollPane(requiredRole), "push, grow");

            // lastReload starts at -1, so this call always starts a background refresh right after
            // the synchronous fetch.
            reload();
        }

        /**
         * The list is enabled only when the panel is enabled and the checkbox is checked.
         */
        public void setEnabled(boolean e) {
            super.setEnabled(e);
            doSecurity.setEnabled(e);
            requiredRole.setEnabled(e && doSecurity.isSelected());
        }

        /**
         * A checked box with nothing selected also returns null, so it is saved as having no role
         * requirement.
         */
        protected String[] getRoles() {
            if (doSecurity.isSelected()) {
                if (requiredRole.getSelectedIndex() != -1) {
                    List<String> list = requiredRole.getSelectedValuesList();
                    return list.toArray(new String[0]);
                }
            }
            return null;
        }

        /**
         * Roles not in the list are appended and selected so a saved requirement is kept even if
         * the gateway no longer reports it: saved {"Ops"} with gateway roles {"Admin"} gives the
         * list [Admin, Ops], Ops selected and marked unavailable. The checkbox and selection
         * updates fire change events along the way.
         */
        protected void setRoles(String[] roles) {
            doSecurity.setSelected(roles != null);
            requiredRole.clearSelection();

            // Cleared on every call so the markings describe only the roles just set.
            unavailableRoles.clear();

            if (roles != null) {
                ListSelectionModel selModel = requiredRole.getSelectionModel();
                DefaultListModel<String> listModel =
                    (DefaultListModel<String>) requiredRole.getModel();
                selModel.clearSelection();

                for (String r : roles) {
                    if (!gatewayRoles.contains(r))
                        unavailableRoles.add(r);

                    int idx = listModel.indexOf(r);
                    if (idx == -1) {
                        listModel.addElement(r);
                        idx = listModel.getSize() - 1;
                    }

                    selModel.addSelectionInterval(idx, idx);
                }
            }
        }

        private long lastReload = -1;

        // Delay between reload operations
        private static final long RELOAD_THRESHOLD = 10000;

        /**
         * Calls within RELOAD_THRESHOLD milliseconds of the last started reload are dropped, not
         * queued: after a reload at time t, a call at t + 4000 does nothing.
         */
        public void reload() {
            long now = System.currentTimeMillis();
            if (now - lastReload > RELOAD_THRESHOLD) {
                lastReload = now;
                new ReloadModel().execute();
            }
        }

        /**
         * doInBackground builds a fresh model away from the event thread; done runs on the event
         * thread and swaps it in.
         */
        private class ReloadModel extends SwingWorker<DefaultListModel<String>, Object> {
            @Override
            protected DefaultListModel<String> doInBackground() throws Exception {
                try {
                    DefaultListModel<String> model = new DefaultListModel<String>();
                    gatewayRoles.clear();

                    String[] roles = vision.getRoles(SecurityPanel.this);
                    if (roles != null) {
                        for (String s : roles) {
                            model.addElement(s);
                            gatewayRoles.add(s);
                        }
                    }
                    return model;
                }
                catch (GatewayException e) {
                    Logger.getLogger(ActionQualPanel.class).warn("Unable to list roles.", e);
                    // Rethrown so get() in done fails and the old model stays in place.
                    throw e;
                }
            }

            @Override
            protected void done() {
                try {
                    // The current roles are read before setModel, because the new model starts
                    // with no selection; setRoles then reselects them and adds back any role the
                    // gateway dropped.
                    String[] roles = getRoles();
                    requiredRole.setModel(get());
                    setRoles(roles);
                }
                catch (Exception e) {
                    Logger.getLogger(ActionQualPanel.class).warn("Unable to list roles.", e);
                }
            }
        }

        /**
         * Every toggle is reported as a change, whether from the user or from setRoles.
         */
        public void itemStateChanged(ItemEvent e) {
            requiredRole.setEnabled(doSecurity.isSelected());
            firePropertyChange(CHANGE_PROP, 0, 1);
        }

        public void valueChanged(ListSelectionEvent e) {
            firePropertyChange(CHANGE_PROP, 0, 1);
        }

        class RoleRenderer extends DefaultListCellRenderer {
            /**
             * Derived once from the renderer's initial font.
             */
            Font italic = getFont().deriveFont(Font.ITALIC);

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object v, int i,
                                                          boolean selected, boolean focus) {
                // The superclass call resets icon, font and colours for each cell but not the
                // tooltip, which is why the tooltip is cleared here.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, v, i, selected, focus);
                label.setToolTipText(null);

                if (unavailableRoles.contains(v)) {
                    label.setToolTipText(BundleUtil.i18n("fpmi.ActionQualPanel.Role.NotAvailable"));
                    label.setFont(italic);
                    label.setIcon(selected ? WARNING_SEL : WARNING);
                    // A selected row keeps the selection foreground so its text stays readable.
                    if (!selected)
                        label.setForeground(IgnitionLookAndFeel.Colors.DisabledForeground);
                }

                return label;
            }
        }
    }

    /**
     * The <CODE>ConfirmPanel</CODE> allows the user specify the need for confirmation along with a
     * custom confirm message to be displayed.
     */
    static class ConfirmPanel extends JPanel implements ItemListener, DocumentListener {

        JCheckBox doConfirm;
        JTextArea confirmMessage;

        ConfirmPanel() {
            super(new MigLayout("ins 0, fill"));
            initComponents();
        }

        void initComponents() {
            doConfirm = new JCheckBox(
                BundleUtil.i18n("fpmi.ActionQualPanel.Fields.RequireConfirmation"),
                false
            );
            doConfirm.addItemListener(this);

            confirmMessage = new JTextArea();
            confirmMessage.setText(BundleUtil.i18n("phrase.AreYouSure"));
            confirmMessage.setLineWrap(true);
            confirmMessage.setWrapStyleWord(true);
            confirmMessage.setRows(5);
            // Each insert or removal counts as a change, including the text replacement done by
            // setConfirm.
            confirmMessage.getDocument().addDocumentListener(this);

            add(doConfirm, "wrap");
            add(new JScrollPane(confirmMessage), "push, grow");
        }

        /**
         * The text area is enabled only when the panel is enabled and the checkbox is checked.
         */
        public void setEnabled(boolean e) {
            super.setEnabled(e);
            doConfirm.setEnabled(e);
            confirmMessage.setEnabled(e && doConfirm.isSelected());
        }

        public void itemStateChanged(ItemEvent e) {
            confirmMessage.setEnabled(doConfirm.isSelected());
            firePropertyChange(CHANGE_PROP, 0, 1);
        }

        public void insertUpdate(DocumentEvent e) {
            firePropertyChange(CHANGE_PROP, 0, 1);
        }

        public void removeUpdate(DocumentEvent e) {
            firePropertyChange(CHANGE_PROP, 0, 1);
        }

        /**
         * Only attribute changes arrive here, and they are not reported as edits.
         */
        public void changedUpdate(DocumentEvent e) {}
    }
}
