/*
 * The kinds of drop target a window drop handler can declare.
 */
package com.garvozo.vision.api.designer.dragdrop;

public enum DropTargetComponentType {
    Container, Component
}
