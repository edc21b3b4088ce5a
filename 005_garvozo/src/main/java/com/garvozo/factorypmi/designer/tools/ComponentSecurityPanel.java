/*
 * Edits the security settings of the components selected in a window workspace: whether they
 * inherit permissions, which roles they require and which restrictions apply. Role names are
 * fetched from the gateway on a background thread and handed back to the event thread. Each
 * selection change rebuilds the tristate models by counting, over all selected components, how
 * many hold each value, so a shared value shows selected and a partly shared one shows mixed.
 * Edits to the checkboxes are then written back to every selected component, with mixed entries
 * resolved per component from the snapshot taken at the last refresh. The writeEnabled flag keeps
 * those programmatic model updates from being written back.
 */
package com.garvozo.factorypmi.designer.tools;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.LoadingIcon;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.tristate.DefaultTristateListModel;
import com.garvozo.ignition.designer.gui.tristate.MaybeTristateButtonModel;
import com.garvozo.ignition.designer.gui.tristate.TristateCheckboxList;
import com.garvozo.ignition.designer.gui.tristate.TristateListModelEvent;
import com.garvozo.ignition.designer.gui.tristate.TristateListModelListener;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.vision.api.client.components.model.security.ComponentPermissions;
import com.garvozo.vision.api.client.components.model.security.ComponentRestriction;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.TristateCheckBox;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.BeanInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.mutable.MutableInt;

public class ComponentSecurityPanel extends DockableFrame implements ResourceWorkspaceFrame {
    /**
     * Passed to the superclass constructor as the frame's key.
     */
    public static final String DOCKING_KEY = "ComponentSecurityPanel";

    private WindowWorkspace workspace;

    /**
     * Holds the role names loaded from the gateway, each with its tristate state; the list below
     * only renders it.
     */
    private DefaultTristateListModel<String> roleModel;
    /**
     * Holds every restriction that at least one selected component supports, sorted by display
     * name.
     */
    private DefaultTristateListModel<ComponentRestriction> restrictionModel;
    private TristateCheckboxList<String> roleList;
    private TristateCheckboxList<ComponentRestriction> restrictionList;

    private TristateCheckBox inheritCheckBox;
    /**
     * Mixed mode is switched on only while more than one component is selected, so a single
     * selection shows plain on/off.
     */
    private MaybeTristateButtonModel inheritCheckBoxModel;
    private LoadingIcon loadingIcon;
    /**
     * Shown over the role list while a fetch is running; its visibility is also read as the "still
     * loading" test when deciding whether controls may be enabled.
     */
    private JComponent loadingOverlay;
    private JComponent errorOverlay;
    private DefaultOverlayable roleListOverlayable;

    /**
     * Set when the last role fetch failed and cleared by reload; while non-null every control is
     * disabled and every restriction item reports disabled.
     */
    private GatewayException loadingError;

    /**
     * Private copy of the workspace selection, replaced wholesale on each selection change.
     */
    private List<JComponent> selection = new ArrayList<JComponent>(0);
    /**
     * Snapshot of each selected component's permissions at the last refresh, with inverted role
     * lists converted first; write-back reads it to resolve mixed states, so it must hold an entry
     * for every component in the selection.
     */
    private Map<JComponent,ComponentPermissions> existingPermissions = new HashMap<JComponent, ComponentPermissions>();

    /** Keeps track of whether any updates are in progress. Events will be ignored while this is false */
    private boolean writeEnabled = true;

    /**
     * Order matters: initComponents creates the widgets that initEvents attaches listeners to, and
     * reload uses the overlays and models built there.
     */
    public ComponentSecurityPanel(WindowWorkspace workspace) {
        super(DOCKING_KEY, IconUtil.getIcon("lock_preferences"));

        this.workspace = workspace;

        initComponents();
        initEvents();
        reload();
    }

    @Override
    public boolean isInitiallyVisible() {
        return false;
    }

    private void initComponents() {
        inheritCheckBoxModel = new MaybeTristateButtonModel();
        inheritCheckBox = new TristateCheckBox(BundleUtil.get().getString("fpmi.ComponentSecurity.Inherit.Name"));
        inheritCheckBox.setToolTipText(BundleUtil.get().getString("fpmi.ComponentSecurity.Inherit.Desc"));
        inheritCheckBox.setModel(inheritCheckBoxModel);
        // Starts as "inherit", which matches the role list being disabled until a selection
        // arrives.
        inheritCheckBox.setState(TristateCheckBox.STATE_SELECTED);
        inheritCheckBox.setFont(HeaderLabel.FONT);

        JLabel restrictionLabel = HeaderLabel.forKey("fpmi.ComponentSecurity.Restrict");

        roleModel = new DefaultTristateListModel<String>();
        roleList = new TristateCheckboxList<String>(roleModel);

        restrictionModel = new DefaultTristateListModel<ComponentRestriction>();
        restrictionList = new TristateCheckboxList<ComponentRestriction>(restrictionModel) {
            protected void configureCheckbox(ComponentRestriction item, TristateCheckBox checkbox) {
                super.configureCheckbox(item, checkbox);

                // The checkbox text comes from the restriction's display key plus ".Name", and the
                // same key is used by restrictionComparator, so the list sorts by what it shows.
                checkbox.setText(BundleUtil.get().getStringLenient(item.getDisplayKey() + ".Name"));
                checkbox.setToolTipText(BundleUtil.get().getString(item.getDisplayKey() + ".Desc"));
            }

            // A restriction is editable only when every selected component supports it; with 3
            // components selected and a restriction supported by 2, the count 2 differs from 3 and
            // the item is greyed out. Items come from this map's own keys, so the lookup finds a
            // count.
            protected boolean isItemEnabled(ComponentRestriction item) {
                return loadingError == null && restrictionCompatabilityCount.get(item).intValue() == selection.size();
            }
        };

        // Offered from the role list's popup menu so roles can be fetched again, for example after
        // a load error.
        Action reload = new BaseAction("fpmi.ComponentSecurity.Reload", IconUtil.getIcon("refresh")) {
            public void actionPerformed(ActionEvent e) {
                reload();
            }
        };
        JPopupMenu reloadMenu = new JPopupMenu();
        reloadMenu.add(reload);
        roleList.setComponentPopupMenu(reloadMenu);

        loadingIcon = new LoadingIcon();
        loadingOverlay = new JLabel(loadingIcon);
        loadingOverlay.setVisible(false);

        Action errorAction = new AbstractAction(BundleUtil.get().getString("fpmi.ComponentSecurity.RoleLoadError.Label")) {
            public void actionPerformed(ActionEvent e) {
                showLoadingError();
            }
        };
        errorAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("error"));
        errorOverlay = new LinkButton(errorAction);
        errorOverlay.setBorder(new EmptyBorder(6, 6, 0, 0));
        errorOverlay.setVisible(false);

        // The loading label is centred and the error link sits in the top-left corner, both
        // layered over the scrolled role list.
        roleListOverlayable = new DefaultOverlayable(new JScrollPane(roleList));
        roleListOverlayable.addOverlayComponent(loadingOverlay, SwingConstants.CENTER);
        roleListOverlayable.addOverlayComponent(errorOverlay, SwingConstants.NORTH_WEST);

        JPanel main = new JPanel(new MigLayout("fill"));

        // "sgx lbl" gives the two headers the same width and "sg list" sizes both lists alike;
        // "wrap" ends the header row so the lists sit side by side below.
        main.add(inheritCheckBox, "sgx lbl");
        main.add(restrictionLabel, "sgx lbl, wrap");
        main.add(roleListOverlayable, "gapleft 5, push, grow, sg list");
        main.add(new JScrollPane(restrictionList), "gapleft 5, push, grow, sg list");

        setContentPane(main);
    }

    private void initEvents() {
        // The role list is editable only with something selected and inherit plainly unchecked; a
        // mixed inherit state keeps it disabled.
        inheritCheckBox.getModel().addChangeListener(e -> roleList.setEnabled(selection.size() > 0 && inheritCheckBox.getState() == TristateCheckBox.STATE_UNSELECTED));
        // Nothing is selected yet, so roles start out locked.
        roleList.setEnabled(false);

        // One listener serves both models and the inherit box, so any change rewrites the
        // permissions of the whole selection.
        CheckboxListener checkboxListener = new CheckboxListener();
        roleList.getModel().addModelListener(checkboxListener);
        restrictionList.getModel().addModelListener(checkboxListener);

        inheritCheckBox.addItemListener(checkboxListener);

        workspace.addDesignableWorkspaceListener(new SelectionListener());
    }

    /**
     * Windows keep their permissions in the cached window info, found by the folder part of the
     * window's resource path; when that info is missing or holds none, WINDOW_DEFAULT is reported.
     * Other components read their permissions from the component itself.
     */
    private ComponentPermissions getPermissions(JComponent comp) {
        if (comp instanceof FPMIWindow) {
            ResourcePath resourceId = ((FPMIWindow)comp).getResourcePath();

            VisionDesignerImpl vision = workspace.getVisionDesigner();
            WindowInfo wi = vision.getRoot().getWindowCache().getWindowInfo(resourceId.getFolderPath());

            ComponentPermissions p = wi != null ? wi.getPermissions() : null;
            if (p == null) {
                p = WINDOW_DEFAULT;
            }

            return p;
        } else {
            return ComponentPermissions.get(comp);
        }
    }

    /**
     * Mirrors getPermissions: a value equal to the relevant default is stored as null, so defaults
     * are never saved explicitly. A window whose info is not in the cache is left unchanged.
     */
    private void setPermissions(JComponent comp, ComponentPermissions permissions) {
        if (comp instanceof FPMIWindow) {
            ResourcePath resourceId = ((FPMIWindow)comp).getResourcePath();

            VisionDesignerImpl vision = workspace.getVisionDesigner();
            WindowInfo wi = vision.getRoot().getWindowCache().getWindowInfo(resourceId.getFolderPath());

            if (wi != null) {
                if (permissions.equals(WINDOW_DEFAULT)) {
                    wi.setPermissions(null);
                } else {
                    wi.setPermissions(permissions);
                }
            }
        } else {
            if (permissions.equals(ComponentPermissions.DEFAULT_PERMISSIONS)) {
                ComponentPermissions.set(comp, null);
            } else {
                ComponentPermissions.set(comp, permissions);
            }
        }
    }

    /**
     * Inherits permissions, names no roles and carries one DoNotOpenWindow restriction; it is both
     * the fallback when reading a window and the value that clears a window's stored permissions.
     */
    private static final ComponentPermissions WINDOW_DEFAULT =
            new ComponentPermissions(true, null, new ComponentRestriction[] {new FPMIWindow.DoNotOpenWindow()});

    private class CheckboxListener implements TristateListModelListener, ItemListener {
        /**
         * Replacing a model's list is not an edit, so nothing is written back.
         */
        public void elementsChanged(TristateListModelEvent event) {}

        public void stateChanged(TristateListModelEvent event) {
            updateComponents();
        }

        public void itemStateChanged(ItemEvent e) {
            updateComponents();
        }

        /**
         * Rebuilds every selected component's permissions from the current checkbox states;
         * returns at once while the models are being filled from the selection.
         */
        private void updateComponents() {
            if (!writeEnabled) {
                return;
            }

            int inheritState = inheritCheckBox.getState();

            // Each component is handled on its own, because mixed states keep that component's own
            // earlier value.
            for (JComponent component : selection) {
                ComponentPermissions existing = existingPermissions.get(component);

                // Figure out the new restrictions list
                List<ComponentRestriction> compatibleRestrictions = getCompatibleRestrictions(component);
                List<ComponentRestriction> existingRestrictions = Arrays.asList(existing.getRestrictions());
                List<ComponentRestriction> newRestrictions = new ArrayList<ComponentRestriction>();
                for (int i = 0; i < restrictionModel.getSize(); i++) {
                    ComponentRestriction r = restrictionModel.get(i);
                    // A restriction is kept only if this component supports it; when the component
                    // declares no list, none are kept.
                    if (compatibleRestrictions != null && compatibleRestrictions.contains(r)) {
                        int state = restrictionModel.getState(i);
                        // Selected adds the restriction, mixed keeps it only where it was already
                        // present, unselected drops it. If A had it and B did not, a mixed box
                        // leaves A with it and B without.
                        if (state == TristateCheckBox.STATE_SELECTED ||
                                (state == TristateCheckBox.STATE_MIXED && existingRestrictions.contains(r))) {
                            newRestrictions.add(r);
                        }
                    }
                }
                ComponentRestriction[] restrictions = newRestrictions.toArray(new ComponentRestriction[0]);

                // Resolved the same way as restrictions: mixed keeps the component's earlier
                // inherit flag.
                boolean inherit = inheritState == TristateCheckBox.STATE_SELECTED ||
                        (inheritState == TristateCheckBox.STATE_MIXED && existing.isInheritPermissions());

                // Figure out the new roles list
                List<String> existingRoles;
                // A null role array is treated as no roles, so mixed role checks find nothing.
                if (existing.getRequiredRoles() == null) {
                    existingRoles = Collections.emptyList();
                } else {
                    existingRoles = Arrays.asList(existing.getRequiredRoles());
                }

                // Roles stay null when the component inherits, so role checkboxes are ignored in
                // that case.
                String[] roles = null;
                if (!inherit) {
                    List<String> newRoles = new ArrayList<String>();
                    for (int i = 0; i < roleModel.getSize(); i++) {
                        String role = roleModel.get(i);

                        int state = roleModel.getState(i);
                        if (state == TristateCheckBox.STATE_SELECTED ||
                                (state == TristateCheckBox.STATE_MIXED && existingRoles.contains(role))) {
                            newRoles.add(role);
                        }
                    }
                    roles = newRoles.toArray(new String[0]);
                }

                ComponentPermissions permissions = new ComponentPermissions(inherit, roles, restrictions);
                setPermissions(component, permissions);
            }
        }
    }

    /**
     * Reads the "security-restrictions" value from the component class's bean descriptor; the
     * result is null when the class declares none, and callers check for that.
     */
    private List<ComponentRestriction> getCompatibleRestrictions(JComponent component) {
        BeanInfo bi = BeanInfoFactory.getBeanInfo(component.getClass());
        @SuppressWarnings( { "unchecked" })
        List<ComponentRestriction> compatible =
                (List<ComponentRestriction>) bi.getBeanDescriptor().getValue("security-restrictions");
        return compatible;
    }

    private class SelectionListener extends DesignableWorkspaceAdapter {
        /**
         * The selection is copied before the refresh because updateModelsFromSelection and
         * write-back both iterate this list.
         */
        public void itemSelectionChanged(List<JComponent> newSelection) {
            selection.clear();
            selection.addAll(newSelection);

            updateModelsFromSelection();
        }
    }

    /** Update the GUI from the existing component permissions. */
    private void updateModelsFromSelection() {
        try {
            // Blocks write-back while the models are changed here; the finally block turns it back
            // on even if the refresh throws.
            writeEnabled = false;

            boolean multi = selection.size() > 1;
            inheritCheckBoxModel.setMixedModeEnabled(multi);
            roleList.setMixedModeEnabled(multi);
            restrictionList.setMixedModeEnabled(multi);

            // Find the list of compatible restrictions
            restrictionCompatabilityCount.clear();
            for (JComponent c : selection) {
                List<ComponentRestriction> compatible = getCompatibleRestrictions(c);
                if (compatible != null) {

                    for (ComponentRestriction r : compatible) {
                        increment(r, restrictionCompatabilityCount);
                    }
                }
            }
            List<ComponentRestriction> restrictions = new ArrayList<ComponentRestriction>(restrictionCompatabilityCount.keySet());
            restrictions.sort(restrictionComparator);
            restrictionModel.setList(restrictions);

            // For each component, add its roles to some maps so we can figure out mixed mode
            existingPermissions.clear();
            int inheritCount = 0;
            Map<String, MutableInt> selectedRoleCount = new HashMap<String, MutableInt>();
            Map<ComponentRestriction, MutableInt> selectedRestrictionCount = new HashMap<ComponentRestriction, MutableInt>();
            for (JComponent c : selection) {
                ComponentPermissions permissions = getPermissions(c);
                // Inverted role lists are converted through createInvertedCopy against the loaded
                // role names before counting, so roles are tallied in the same form the role
                // checkboxes use.
                if (permissions.isInvertRoles()) {
                    permissions = permissions.createInvertedCopy(roleModel.getList());
                }

                // Add to the map
                existingPermissions.put(c, permissions);

                for (ComponentRestriction restriction : permissions.getRestrictions()) {
                    increment(restriction, selectedRestrictionCount);
                }

                if (permissions.getRequiredRoles() != null) {
                    for (String role : permissions.getRequiredRoles()) {
                        increment(role, selectedRoleCount);
                    }
                }

                if (permissions.isInheritPermissions()) {
                    inheritCount += 1;
                }
            }

            // Update the role model
            int total = selection.size();
            for (String s : roleModel) {
                int idx = roleModel.getList().indexOf(s);
                MutableInt i = selectedRoleCount.get(s);
                if (i == null || i.getValue() < 1) {
                    roleModel.setState(idx, TristateCheckBox.STATE_UNSELECTED);
                } else if (i.getValue() == total) {
                    roleModel.setState(idx, TristateCheckBox.STATE_SELECTED);
                } else {
                    roleModel.setState(idx, TristateCheckBox.STATE_MIXED);
                }
            }

            // Update the restriction model
            for (ComponentRestriction r : restrictionModel) {
                int idx = restrictionModel.getList().indexOf(r);
                MutableInt i = selectedRestrictionCount.get(r);
                if (i == null || i.getValue() < 1) {
                    restrictionModel.setState(idx, TristateCheckBox.STATE_UNSELECTED);
                } else if (i.getValue() == total) {
                    restrictionModel.setState(idx, TristateCheckBox.STATE_SELECTED);
                } else {
                    restrictionModel.setState(idx, TristateCheckBox.STATE_MIXED);
                }
            }

            // Update the checkbox state
            if (inheritCount == 0) {
                inheritCheckBox.setState(TristateCheckBox.STATE_UNSELECTED);
            } else if (inheritCount == total) {
                inheritCheckBox.setState(TristateCheckBox.STATE_SELECTED);
            } else {
                inheritCheckBox.setState(TristateCheckBox.STATE_MIXED);
            }

            // While roles are loading, after a role load error, or with nothing selected, every
            // control stays disabled.
            if (loadingError != null || selection.size() == 0 || loadingOverlay.isVisible()) {
                inheritCheckBox.setEnabled(false);
                roleList.setEnabled(false);
                restrictionList.setEnabled(false);
            } else {
                inheritCheckBox.setEnabled(true);
                // Role list is only editable when permissions are not inherited
                roleList.setEnabled(inheritCheckBox.getState() == TristateCheckBox.STATE_UNSELECTED);

                restrictionList.setEnabled(true);
            }
        } finally {
            writeEnabled = true;
        }
    }

    /**
     * The first sighting of a key stores 1; later ones increment that MutableInt in place, so the
     * map is never written again for the key.
     */
    private static <T> void increment(T key, Map<T, MutableInt> map) {
        if (map.containsKey(key)) {
            map.get(key).increment();
        } else {
            map.put(key, new MutableInt(1));
        }
    }

    /**
     * Filled by updateModelsFromSelection and read by the restriction list's isItemEnabled, so it
     * describes the selection of the last refresh.
     */
    private Map<ComponentRestriction, MutableInt> restrictionCompatabilityCount = new HashMap<ComponentRestriction, MutableInt>();

    // Sort the list for a pleasing initial presentation
    private Comparator<ComponentRestriction> restrictionComparator =
            (o1, o2) -> {
                String s1 = BundleUtil.get().getStringLenient(o1.getDisplayKey() + ".Name");
                String s2 = BundleUtil.get().getStringLenient(o2.getDisplayKey() + ".Name");
                return s1.compareTo(s2);
            };

    /** Reload the role list from the gateway. */
    private void reload() {
        // Disable the gui
        inheritCheckBox.setEnabled(false);
        roleList.setEnabled(false);
        restrictionList.setEnabled(false);

        // Hide the error if it's visible, show loading icon
        loadingError = null;
        errorOverlay.setVisible(false);
        loadingOverlay.setVisible(true);
        loadingIcon.start();

        // Clear out existing roles
        List<String> empty = Collections.emptyList();
        // Old roles are dropped so checkboxes for stale names are not shown while loading.
        roleModel.setList(empty);

        // Fetch the roles from the gateway
        new Thread(new RoleFetcher(), "role-fetcher").start();
    }

    /**
     * Runs on the event thread after a successful fetch; a null or empty array leaves the role
     * list empty, as reload cleared it.
     */
    private void setRoles(String[] rolesArr) {
        writeEnabled = false;

        loadingOverlay.setVisible(false);
        loadingIcon.stop();

        if (rolesArr != null && rolesArr.length > 0) {
            roleModel.setList(Arrays.asList(rolesArr));
        }

        // Update the gui. Note this will enable the components if appropriate
        updateModelsFromSelection();

        writeEnabled = true;
    }

    /**
     * The error is stored before the refresh so that updateModelsFromSelection sees it and keeps
     * every control disabled; the error link then opens the details.
     */
    private void handleLoadingError(GatewayException exception) {
        writeEnabled = false;

        loadingError = exception;

        loadingOverlay.setVisible(false);
        loadingIcon.stop();

        errorOverlay.setVisible(true);

        // Update the gui. Note this will disable the components if appropriate
        updateModelsFromSelection();

        writeEnabled = true;
    }

    /**
     * Does nothing when no load error is recorded.
     */
    private void showLoadingError() {
        if (loadingError != null) {
            ErrorUtil.showError(BundleUtil.get().getString("fpmi.ComponentSecurity.RoleLoadError.Message"), loadingError);

        }
    }

    /**
     * Runs off the event thread because sendMessage blocks; both the roles and any
     * GatewayException are passed back through EventQueue.invokeLater, since the Swing models may
     * only be changed on the event thread.
     */
    private class RoleFetcher implements Runnable {
        public void run() {
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
            String message = GatewayInterface.createMessage(121);
            try {
                final String[] roles = (String[]) gi.sendMessage(message, null, 300000);
                EventQueue.invokeLater(() -> setRoles(roles));
            } catch (GatewayException e) {
                EventQueue.invokeLater(() -> handleLoadingError(e));
            }
        }
    }
}
