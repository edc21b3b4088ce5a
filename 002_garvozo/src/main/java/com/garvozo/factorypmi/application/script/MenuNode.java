package com.garvozo.factorypmi.application.script;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeNode;

public class MenuNode implements TreeNode {
    /**
     * The children of this node.
     */
    List<MenuNode> children;
    /**
     * The script that is executed when this node is clicked on in the menu. Could be null or a String with valid jy text.  
     */
    String         script;
    /**
     * The name of the menu item this node represents.
     */
    String         name;
    /**
     * The description that is displayed when this menu item is highlighted.
     */
    String         description;
    /**
     * The path to the 16x16 icon that will be displayed when this menu is displayed. If null, then no icon will be displayed.
     * Use "/" separators for this, ex: "DesignMenu/icons/file.png"
     */
    String         iconPath;
    /**
     * The mnemonic that can be used to access the menu item when its parent menu is displayed.
     * This should be a single character.
     */
    String         mnemonic;
    /**
     * The hotkey that can be used to quickly activate this menu item.
     */
    KeystrokeKey   accelerator;

    private MenuNode parent;

    /**
     * Unlike the name-only constructor, this one also sets the description and script to empty
     * strings. With the name-only constructor they stay null.
     */
    public MenuNode() {
        this("Menu Item");
        setDescription("");
        setScript("");
    }

    public MenuNode(String name) {
        setName(name);
    }

    /**
     * This copies everything but the parent.
     *
     * @param toCopy The menu node to copy.
     */
    public MenuNode(MenuNode toCopy) {
        // Children are copied deeply and recursively, and setChildren points them at this copy as
        // parent. The accelerator is shared with the source, not copied.
        setScript(toCopy.getScript());
        setName(toCopy.getName());
        setDescription(toCopy.getDescription());
        setIconPath(toCopy.getIconPath());
        setAccelerator(toCopy.getAccelerator());
        setMnemonic(toCopy.getMnemonic());

        List<MenuNode> toCopyChildren = toCopy.getChildren();
        if (toCopyChildren != null) {
            List<MenuNode> myChildren = new LinkedList<>();
            for (MenuNode child : toCopyChildren) {
                myChildren.add(new MenuNode(child));
            }

            setChildren(myChildren);
        }
    }


    /**
     * Inserts a child at a given index, creating the child list if it is null. All later children are shifted down,
     * and this node becomes the child's parent.
     *
     * @param index the index at which the inserted child will reside.
     * @param child The node to insert.
     */
    public void insertChild(int index, MenuNode child) {
        // A node with no children keeps a null list rather than an empty one; the tree methods
        // below treat null as zero children.
        if (children == null) {
            setChildren(new LinkedList<MenuNode>());
        }
        // The list's add throws IndexOutOfBoundsException when the index is below 0 or above the
        // child count.
        children.add(index, child);

        // Only the parent link of the inserted child is set. The child is not taken out of any
        // previous parent's list.
        child.parent = this;
    }

    /**
     * Removes a child from this node at the specified index, shifting down the children above.
     *
     * @param index which child to remove
     *
     * @return the MenuNode that was removed.
     */
    public MenuNode removeChild(int index) {
        // An out-of-range index returns null instead of throwing, but a negative index still
        // throws.
        if (children == null || children.size() <= index)
            return null;

        MenuNode child = children.remove(index);
        // An emptied list is set back to null, which keeps the rule that a leaf node has a null
        // list. The removed child still keeps its parent link.
        if (children.size() == 0)
            setChildren(null);

        return child;
    }

    public List<MenuNode> getChildren() {
        return children;
    }

    public void setChildren(List<MenuNode> children) {
        // The list is stored as given, not copied, and every child in it is re-parented to this
        // node.
        this.children = children;
        if (children != null) {
            for (MenuNode child : children)
                child.parent = this;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public void setMnemonic(String mnemonic) {
        this.mnemonic = mnemonic;
    }

    public KeystrokeKey getAccelerator() {
        return accelerator;
    }

    public void setAccelerator(KeystrokeKey accelerator) {
        this.accelerator = accelerator;
    }

    public boolean isLeaf() {
        return getChildCount() == 0;
    }

    public TreeNode getChildAt(int index) {
        // Returns null when there are no children; with children present, a bad index throws.
        return children != null ? children.get(index) : null;
    }

    public int getChildCount() {
        return children != null ? children.size() : 0;
    }

    public TreeNode getParent() {
        return parent;
    }

    public int getIndex(TreeNode child) {
        return children != null ? children.indexOf(child) : -1;
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public Enumeration children() {
        return children != null ? Collections.enumeration(children) : Collections.enumeration(Collections.emptyList());
    }
}
