/*
 * Contract for Vision containers, covering child access, removal, positioning, revalidation and
 * repainting, plus offsetting and group-layout flags, while also receiving vetoable property
 * changes.
 */
package com.garvozo.vision.api.client.components.model;

import java.awt.Component;
import java.beans.VetoableChangeListener;

public interface VisionContainer extends VisionComponent, VetoableChangeListener {
    void addComponent(Component component);

    Component getComponent(String s);

    Component getParent();

    int getComponentCount();

    Component getComponent(int i);

    Component[] getComponents();

    void remove(Component child);

    void revalidate();

    void repaint();

    void setPosition(Component component, int pos);

    boolean isOffsettingContainer();

    boolean layoutAsGroup();
}
