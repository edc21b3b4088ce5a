/*
 * Builds the designer's client-permissions property page, which shows one row per client
 * permission with an enable check box and a required-roles field. initProps stores a GlobalProps
 * object and rebuilds the rows from it, and commit writes each row's check box state and roles
 * text back into that same object and returns it. The two maps keyed by permission id are shared
 * between the rebuild and commit, and both are cleared on every rebuild. Each role field is set up
 * with every role from the vision module, alone and paired with every gateway security zone.
 * Upstream change notifications rebuild the rows on the Swing event thread.
 */
package com.garvozo.factorypmi.designer.projectproperties;

import com.garvozo.factorypmi.application.model.properties.GeneralProps;
import com.garvozo.factorypmi.application.model.properties.LoginProps;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;
import com.garvozo.ignition.designer.propertyeditor.frameworkprops.GenericRoleValidatedField;
import com.garvozo.ignition.designer.propertyeditor.frameworkprops.RoleValidatedField;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * A panel used for editing permissions for the most common client operations/actions.
 */
@SuppressWarnings("unused")
public class ClientPermissionsPropsPanel extends AbstractPropertyEditorPanel {
    /**
     * Covers the GeneralProps and LoginProps resource types and is returned by
     * getUpstreamResourceFilter.
     */
    private static final ResourceFilter UPSTREAM_RESOURCE_FILTER = ResourceFilter.newBuilder()
        .addResourceType(GeneralProps.RESOURCE_TYPE)
        .addResourceType(LoginProps.RESOURCE_TYPE)
        .build();

    private final transient DesignerContext context;
    private final VisionDesignerImpl vision;

    /**
     * Set by initProps and non-null from then on; updateRolesPanel does nothing while it is still
     * null.
     */
    private GlobalProps currentProps;

    /**
     * Column headers, added again to rolesPanel after each removeAll in updateRolesPanel.
     */
    private final static HeaderLabel enabledLabel =
        HeaderLabel.forKey("fpmi.ProjectProps.Client.Permissions.Enable");
    private final static HeaderLabel requiredRolesLabel =
        HeaderLabel.forKey("fpmi.ProjectProps.Client.Permissions.RequiredRoles");

    /**
     * Holds a three-column grid of check box, permission name and role field, rebuilt whole on
     * every update.
     */
    private final JPanel rolesPanel = new JPanel(new MigLayout("ins 0"));

    // Maps ID strings to the components that control that permission
    private final Map<String, JCheckBox> enabledCheckBoxes = new HashMap<>();
    /**
     * Holds the same keys as enabledCheckBoxes; commit walks the check box map and looks up each
     * id here.
     */
    private final Map<String, GenericRoleValidatedField> roleValidatedFields = new HashMap<>();

    public ClientPermissionsPropsPanel(DesignerContext context) {
        super(new MigLayout("ins 0"));
        this.context = context;

        // Used only by getPossibleRoles to fetch the role list.
        vision = (VisionDesignerImpl) context.getModule("com.garvozo.vision");

        add(rolesPanel, "pushx, growx, wrap r");

        // Selecting a check box fires its item listener, so Enable All also enables each row's
        // role text field.
        LinkButton enableButton = new LinkButton(new AbstractAction(
            BundleUtil.i18n("fpmi.ProjectProps.Client.Permissions.EnableAll")
        ) {
            public void actionPerformed(ActionEvent e) {
                for (JCheckBox checkBox : enabledCheckBoxes.values())
                    checkBox.setSelected(true);
            }
        });

        LinkButton disableButton = new LinkButton(new AbstractAction(
            BundleUtil.i18n("fpmi.ProjectProps.Client.Permissions.DisableAll")
        ) {
            public void actionPerformed(ActionEvent e) {
                for (JCheckBox checkBox : enabledCheckBoxes.values())
                    checkBox.setSelected(false);
            }
        });

        // "split 3" puts both links and the separator in one cell on the row below rolesPanel.
        add(enableButton, "split 3");
        add(new JLabel(" / "));
        add(disableButton);
    }

    /**
     * Discards all rows and rebuilds them from currentProps, fetching roles and zones again each
     * time, so any unsaved edits in the controls are replaced by the stored values.
     */
    private void updateRolesPanel() {
        if (currentProps != null) {
            rolesPanel.removeAll();

            enabledCheckBoxes.clear();
            roleValidatedFields.clear();

            // "skip 1" leaves the check box column without a header, so the two headers sit over
            // the name and roles columns.
            rolesPanel.add(enabledLabel, "skip 1");
            rolesPanel.add(requiredRolesLabel, "wrap");

            final List<String> roleZoneCombinations = getRoleZoneCombinations();

            Map<String, String> bundleKeyMap = context.getClientPermissionBundleKeys();
            // Rows are ordered by their localized names, lowercased so case does not matter; for
            // example "copy" sorts before "Print".
            List<Map.Entry<String, String>> sortedBundles = bundleKeyMap.entrySet().stream()
                .sorted(Comparator.comparing((Map.Entry<String, String> entry) ->
                    BundleUtil.i18n(entry.getValue() + ".Name").toLowerCase()
                ))
                .collect(Collectors.toList());

            for (Map.Entry<String, String> entry : sortedBundles) {
                String id = entry.getKey();
                String bundleKey = entry.getValue();

                boolean enabled = currentProps.isPermissionEnabled(id);
                String roles = currentProps.getRequiredClientRoles(id);

                JCheckBox checkBox = new JCheckBox();
                checkBox.setSelected(enabled);

                JLabel label = new JLabel(BundleUtil.i18n(bundleKey + ".Name"));
                // The fixed paragraph width makes long tooltip text wrap at 300 pixels instead of
                // showing as one wide line.
                label.setToolTipText("<html><p style=\"width:300px;\">" +
                    BundleUtil.i18n(bundleKey + ".Tooltip"));

                GenericRoleValidatedField roleValidatedField = new GenericRoleValidatedField();
                roleValidatedField.setup(roleZoneCombinations, getListFromString(roles));
                checkBox.addItemListener(e -> roleValidatedField.getTextField().setEnabled(checkBox.isSelected()));
                // The listener fires only on later changes, so the field's starting enabled state
                // has to be set here.
                roleValidatedField.getTextField().setEnabled(checkBox.isSelected());

                listenTo(checkBox);
                listenTo(roleValidatedField.getTextField());

                enabledCheckBoxes.put(id, checkBox);
                roleValidatedFields.put(id, roleValidatedField);

                rolesPanel.add(checkBox);
                rolesPanel.add(label);
                rolesPanel.add(roleValidatedField, "pushx, growx, wrap r");
            }
        }
    }

    @Override
    public String getCategory() {
        return "vision.permissions";
    }

    @Override
    public String getTitleKey() {
        return "fpmi.ProjectProps.Client.Permissions.Title";
    }

    @Override
    public void initProps(Object o) {
        // A null input gets a fresh default instance, so commit always has an object to write
        // into.
        currentProps = o == null ? GlobalProps.newInstance() : (GlobalProps) o;
        updateRolesPanel();
    }

    @NonNull
    @Override
    public ResourceFilter getUpstreamResourceFilter() {
        return UPSTREAM_RESOURCE_FILTER;
    }

    @Override
    public void notifyUpstreamResourceChanged() {
        // Rebuilding changes Swing components, so it is deferred to the event thread.
        EventQueue.invokeLater(this::updateRolesPanel);
    }

    @Override
    public Object commit() {
        // Roles text is stored exactly as typed; it is split into a list only when a row is
        // rebuilt.
        for (Map.Entry<String, JCheckBox> entry : enabledCheckBoxes.entrySet()) {
            JCheckBox checkBox = entry.getValue();
            if (checkBox != null) {
                currentProps.setPermissionEnabled(entry.getKey(), checkBox.isSelected());
            }

            RoleValidatedField field = roleValidatedFields.get(entry.getKey());
            if (field != null) {
                currentProps.setRequiredClientRoles(entry.getKey(), field.getTextField().getText());
            }
        }
        return currentProps;
    }

    @Override
    public ResourceType getResourceType() {
        return GlobalProps.RESOURCE_TYPE;
    }

    /**
     * Splits on commas, trims each piece and drops empty ones, so " a, ,b ,," gives [a, b]; a null
     * or empty string gives an empty list.
     */
    private static List<String> getListFromString(String s) {
        List<String> ret = new LinkedList<>();

        if (!StringUtils.isEmpty(s)) {
            // Trim off whitespace between elements and reassemble into a list
            String[] list = s.split(",");
            for (String item : list) {
                String trimmed = item.trim();
                if (!StringUtils.isEmpty(trimmed))
                    ret.add(trimmed);
            }
        }

        return ret;
    }

    private List<String> getPossibleRoles() {
        try {
            // If the role lookup fails for any reason, the result is an empty list, and then
            // getRoleZoneCombinations returns nothing.
            return List.of(vision.getRoles(this));
        } catch (Exception ignored) {
            return List.of();
        }
    }

    private String[] getPossibleZones() {
        try {
            // If the zone lookup fails, the result is an empty array, so each role appears only
            // without a zone.
            return PlatformRpcInstances.GATEWAY_INFO_RPC.getSecurityZones().toArray(String[]::new);
        } catch (Exception ignored) {
            return new String[0];
        }
    }

    private List<String> getRoleZoneCombinations() {
        List<String> roles = getPossibleRoles();
        String[] zones = getPossibleZones();

        // Each role yields one bare entry plus one entry per zone, which is where the capacity of
        // roles times (zones + 1) comes from.
        List<String> zoneRoles = new ArrayList<>(Math.max(1, roles.size()) * (zones.length + 1));

        // Roles [Admin, Op] with zones [Plant] give Admin, Admin@Plant, Op, Op@Plant; with no
        // roles the list is empty whatever zones exist.
        for(String role : roles) {
            zoneRoles.add(role.trim());
            for(String zone : zones){
                zoneRoles.add(role.trim() + "@" + zone.trim());
            }
        }

        return zoneRoles;
    }
}
