// Stand-in for the host platform: the designer workspace of named queries; only its resource
// descriptor is used (project browser folder "Named Queries", gateway scope).
package com.garvozo.ignition.designer.db.namedquery.workspace;

import com.garvozo.ignition.designer.tabbedworkspace.ResourceDescriptor;

public class NamedQueryWorkspace {
    /** Application scope of named queries: they run on the gateway. */
    public static final int GATEWAY_SCOPE = 1;

    public static final ResourceDescriptor NQ_DESCRIPTOR = new ResourceDescriptor() {
        @Override
        public String getRootFolderText() {
            return "Named Queries";
        }

        @Override
        public int getScope() {
            return GATEWAY_SCOPE;
        }
    };
}
