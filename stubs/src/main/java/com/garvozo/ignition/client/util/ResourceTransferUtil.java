// Stand-in for the host platform: moves project resources through the clipboard (or a drag) as a
// list of resources; reading them back keeps those of the types asked for.
package com.garvozo.ignition.client.util;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ResourceTransferUtil {
    public static final DataFlavor DATA_FLAVOR = new DataFlavor(ResourceList.class, "Project Resources");

    /** The transferred resources. */
    public static class ResourceList {
        private final List<ProjectResource> resources;

        ResourceList(List<ProjectResource> resources) {
            this.resources = Collections.unmodifiableList(new ArrayList<>(resources));
        }

        public List<ProjectResource> getResources() {
            return resources;
        }
    }

    public static class ResourceTransferException extends Exception {
        public ResourceTransferException(String message) {
            super(message);
        }

        public ResourceTransferException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static Transferable toTransferable(List<ProjectResource> resources) {
        ResourceList list = new ResourceList(resources);
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DATA_FLAVOR};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DATA_FLAVOR.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return list;
            }
        };
    }

    private static List<ProjectResource> read(Transferable t) throws ResourceTransferException {
        if (t == null || !t.isDataFlavorSupported(DATA_FLAVOR)) {
            throw new ResourceTransferException("No project resources in the data");
        }
        try {
            return ((ResourceList) t.getTransferData(DATA_FLAVOR)).getResources();
        } catch (UnsupportedFlavorException | IOException | ClassCastException e) {
            throw new ResourceTransferException("Unable to read the project resources", e);
        }
    }

    /** The transferred resources of the types given. */
    public static List<ProjectResource> fromTransferable(Transferable t, com.garvozo.ignition.common.project.resource.ResourceType... types)
        throws ResourceTransferException {
        List<ResourceType> wanted = Arrays.asList(types);
        List<ProjectResource> ret = new ArrayList<>();
        for (ProjectResource r : read(t)) {
            if (wanted.contains(r.getResourceType())) {
                ret.add(r);
            }
        }
        return ret;
    }

    /** The transferred resources of the type. */
    public static List<ProjectResource> fromTransferable(Transferable t, com.garvozo.ignition.common.project.resource.ResourceType type)
        throws ResourceTransferException {
        return fromTransferable(t, new com.garvozo.ignition.common.project.resource.ResourceType[]{type});
    }

    /** The transferred resources of the type, in the newer form. */
    public static List<Resource> fromTransferable(Transferable t, ResourceType type) throws ResourceTransferException {
        List<Resource> ret = new ArrayList<>();
        for (ProjectResource r : read(t)) {
            if (type.equals(r.getResourceType())) {
                ret.add(new ResourceBuilder().setCollectionName(r.getProjectName())
                    .setResourcePath(r.getResourcePath()).copyFrom(r).build());
            }
        }
        return ret;
    }
}
