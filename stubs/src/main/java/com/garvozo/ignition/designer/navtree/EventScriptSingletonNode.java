// Stand-in for the host platform: the project browser node of a module's event scripts. Its
// children are one node per kind of event script; while the project still holds the scripts in the
// older single configuration resource, the children are hidden (that resource is edited whole).
package com.garvozo.ignition.designer.navtree;

import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public abstract class EventScriptSingletonNode extends AbstractResourceNavTreeNode {
    /** Children by sort order, then by text. */
    public static final Comparator<AbstractNavTreeNode> EVENT_RESOURCE_COMPARATOR =
        Comparator.comparingInt(AbstractNavTreeNode::getSortOrder)
            .thenComparing(n -> String.valueOf(n.getText()), String.CASE_INSENSITIVE_ORDER);

    private final int applicationScope;
    private boolean listening;

    private final ProjectResourceListener projectListener = new ProjectResourceListener() {
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> ops) {
            check(ops);
        }

        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> ops) {
        }

        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> ops) {
            check(ops);
        }
    };

    /**
     * @param legacyType the type of the older single configuration resource
     */
    protected EventScriptSingletonNode(DesignerContext context, ResourceType legacyType, int applicationScope) {
        super(context, legacyType.rootPath(), true);
        this.applicationScope = applicationScope;
    }

    public int getApplicationScope() {
        return applicationScope;
    }

    /** Reads the older single configuration resource. */
    protected abstract ScriptConfig deserializeConfig(Resource resource);

    /** The resource types of the module's event scripts. */
    protected abstract Set<ResourceType> getResourceTypes();

    /** The older single configuration, if the project still has it. */
    protected Optional<ScriptConfig> getLegacyConfig() {
        Optional<ProjectResource> r = context.getProject().getSingletonResource(getResourceType());
        return r.filter(pr -> pr.getData() != null && pr.getData().length > 0)
            .map(pr -> deserializeConfig(com.garvozo.ignition.designer.project.DesignableProject.toResource(pr)));
    }

    /** Whether the event script nodes are hidden: the project still uses the single configuration. */
    protected boolean shouldHideNodes() {
        return context.getProject().getSingletonResource(getResourceType())
            .filter(pr -> pr.getData() != null && pr.getData().length > 0)
            .isPresent();
    }

    /** Whether a change to the resource rebuilds the children. */
    protected boolean requiresRecreate(ResourceId id) {
        return getResourceTypes().contains(id.getResourceType());
    }

    private void check(List<? extends ChangeOperation> ops) {
        for (ChangeOperation op : ops) {
            if (requiresRecreate(op.getResourceId())) {
                recreate();
                return;
            }
        }
    }

    @Override
    public void install(AbstractNavTreeNode parent) {
        super.install(parent);
        if (!listening) {
            context.getProject().addProjectResourceListener(projectListener);
            listening = true;
        }
    }

    @Override
    protected void uninstall() {
        super.uninstall();
        if (listening) {
            context.getProject().removeProjectResourceListener(projectListener);
            listening = false;
        }
    }
}
