// Stand-in for the host platform: a page of the project properties editor that only groups other
// pages under a category.
package com.garvozo.ignition.designer.propertyeditor;

import javax.swing.JPanel;

public abstract class CategoryPanel extends JPanel {

    /** The category key, e.g. "vision"; pages whose category starts with it go under it. */
    public abstract String getCategory();

    public abstract String getTitleKey();
}
