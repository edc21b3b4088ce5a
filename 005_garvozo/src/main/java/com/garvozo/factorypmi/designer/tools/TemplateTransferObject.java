/*
 * Carries a template's resource path as a local transfer payload, recognised through a data flavor
 * built from this class.
 */
package com.garvozo.factorypmi.designer.tools;

import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.common.project.resource.ResourcePath;

import java.awt.datatransfer.DataFlavor;

public class TemplateTransferObject {

    static public DataFlavor DATAFLAVOR = LocalObjectTransferable.flavorForClass(TemplateTransferObject.class);

    private ResourcePath id;

    public TemplateTransferObject(ResourcePath id) {
        this.id = id;
    }

    public ResourcePath getId() {
        return id;
    }
}
