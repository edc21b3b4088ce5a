// Stand-in for the host platform: the designable workspace with the default selection tool; a
// module's workspace extends it and gives the item delegate.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.designer.model.DesignerContext;

public abstract class DefaultDesignableWorkspace extends AbstractDesignableWorkspace {

    protected DefaultDesignableWorkspace(DesignerContext context) {
        super(context);
    }
}
