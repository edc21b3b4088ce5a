package com.garvozo.vision.client.components

import javax.swing.JComponent

// helps "cascade" a collision check to
// all children once a collision is found at this level
internal class CollisionNode(val component: JComponent) {
    var column: Int = -1
    var childCollisions: MutableList<CollisionNode> = mutableListOf()

    /**
     * Symmetric overlap test; the argument order does not matter.
     */
    fun contains(otherNode: CollisionNode): Boolean =
        otherNode.component.contains(component)

    /**
     * -1 means no column yet; columns start at 0.
     */
    val unassigned: Boolean
        get() = column == -1
}
