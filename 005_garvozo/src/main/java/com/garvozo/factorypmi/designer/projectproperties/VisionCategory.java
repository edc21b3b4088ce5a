/*
 * Describes the "vision" project-property category by its category key and its title key.
 */
package com.garvozo.factorypmi.designer.projectproperties;

import com.garvozo.ignition.designer.propertyeditor.CategoryPanel;

public class VisionCategory extends CategoryPanel {

    public VisionCategory() {

    }

    public String getCategory() {
        return "vision";
    }

    public String getTitleKey() {
        return "fpmi.ProjectProps.Client.Title";
    }

}
