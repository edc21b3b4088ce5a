/*
 * A palette group whose contents can be edited and renamed. isMutable returns true, so PaletteImpl
 * keeps it in its name-sorted custom list, and the inherited setName is allowed. It also carries
 * the ResourcePath of the project resource it was loaded from or imported into, and PaletteImpl
 * matches groups to resource events by that path.
 */
package com.garvozo.factorypmi.designer.palette.model;

import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.xmlserialization.Transient;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.palette.PaletteItem;

import java.util.List;

import javax.swing.Icon;

/**
 * A PaletteItemGroup that is the parent group of all items in a custom palette.
 */
public class CustomPaletteItemGroup extends DefaultPaletteItemGroup {
    private ResourcePath resourcePath;

    public CustomPaletteItemGroup(){
        // The name stays null until setName is called, which succeeds here because the group is
        // mutable.
        this(null);
    }

    public CustomPaletteItemGroup(String name){
        super(name);
        // Every custom group starts with the same icon, whatever it holds.
        setIcon(IconUtil.getIcon("select_objects"));
    }


    @Override
    public boolean isMutable() {
        return true;
    }

    public List<PaletteItem> getItems() {
        return items;
    }

    /**
     * Swaps in the given list as is and attaches the inherited item listener to each of its items,
     * so their property changes reach itemUpdated. No list-data event is fired here.
     */
    public void setItems(List<PaletteItem> items) {
        this.items = items;
        for(PaletteItem item : items) {
            item.addPropertyChangeListener(itemListener);
        }
    }

    @Override
    public void addPaletteItem(PaletteItem item) {
        super.addPaletteItem(item);
    }

    @Override
    public void removePaletteItem(PaletteItem item) {
        super.removePaletteItem(item);
    }

    @Override
    public void setPaletteItem(int index, PaletteItem item) {
        super.setPaletteItem(index, item);
    }

    @Override
    @Transient
    public void setIcon(Icon icon) {
        super.setIcon(icon);
    }

    @Transient
    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    @Transient
    public void setResourcePath(ResourcePath path) {
        // PaletteImpl sets this after deserializing or importing a group, before adding it.
        resourcePath = path;
    }
}
