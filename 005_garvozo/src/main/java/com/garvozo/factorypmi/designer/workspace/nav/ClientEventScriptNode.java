/*
 * Builds the designer nav-tree node that groups a project's client event scripts, with one child
 * node for each client event script type. The constructor binds the node to the client script
 * config resource type and sets its localized text, icon and tooltip. loadChildren asks each
 * ClientEventScriptType to create its node against the shared WindowWorkspace and sorts the
 * results. requiresRecreate decides which resource changes force the node to be rebuilt, and
 * deserializeConfig reads legacy config bytes, reporting failures in a dialog.
 */
package com.garvozo.factorypmi.designer.workspace.nav;

import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.workspace.ClientEventScriptType;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.designer.navtree.EventScriptSingletonNode;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * The navtree node in charge of managing project client event scripts.
 */
public class ClientEventScriptNode extends EventScriptSingletonNode {
    /**
     * Passed to each script type's createNode so every child node opens and edits scripts in this
     * same window workspace.
     */
    private final WindowWorkspace workspace;

    public ClientEventScriptNode(VisionDesignerImpl vision, WindowWorkspace workspace) {
        super(vision.getDesignerContext(), ClientScriptConfig.RESOURCE_TYPE, 2);


        this.workspace = workspace;


        setName("ClientEventScripts");

        setText(BundleUtil.get().getString("fpmi.Actions.ClientEvents.Name"));
        setIcon(NavTreeIcon.createIcon("nav/event-scripts-client.png"));
        setTooltip(BundleUtil.get().getString("fpmi.Actions.ClientEvents.Desc"));
    }



    @Override
    protected ClientScriptConfig deserializeConfig(Resource resource) {
        try {
            // The raw bytes of the resource's data are handed to the designer context's
            // deserializer, together with a logger for this class, and the result is cast to
            // ClientScriptConfig.
            return (ClientScriptConfig) context.deserialize(resource.getData().orElseThrow().getBytes(),
                                                            Logger.getLogger(getClass()));
        } catch (SerializationException e) {
            // On a serialization failure the user sees an error dialog and the caller receives
            // null rather than an exception.
            ErrorUtil.showError("Unable to deserialize legacy script config file");
            return null;
        }
    }

    @Override
    protected Set<ResourceType> getResourceTypes() {
        // The handled types are exactly the keys of the ClientEventScriptType map, so registering
        // a new type in that map extends this node.
        return ClientEventScriptType.BY_RESOURCE_TYPE.keySet();
    }

    @Override
    protected List<AbstractNavTreeNode> loadChildren() {

        // When nodes are hidden, an empty list leaves the node without children.
        if (shouldHideNodes()) {
            return Collections.emptyList();
        }

        // One child node per client event script type, sorted
        return ClientEventScriptType
            .BY_RESOURCE_TYPE
            .values()
            .stream()
            .<AbstractNavTreeNode>map(type -> type.createNode(workspace))
            .sorted(EVENT_RESOURCE_COMPARATOR)
            .toList();
    }

    @Override
    protected boolean requiresRecreate(ResourceId id) {
        // Collects the handled types whose script type is a singleton. The get never misses here,
        // because each type comes from the same map's key set.
        Set<ResourceType> singletonTypes = getResourceTypes().stream()
                                                             .filter(type -> ClientEventScriptType.BY_RESOURCE_TYPE.get(type).isSingleton())
                                                             .collect(Collectors.toUnmodifiableSet());

        // A change triggers recreation if the superclass asks for it, if it is for this node's own
        // config resource type, or if it is for any singleton script type.
        return super.requiresRecreate(id)
               || id.getResourceType()
                    .equals(getResourceType())
               || singletonTypes.contains(id.getResourceType());
    }
}
