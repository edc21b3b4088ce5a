/*
 * Arranges vertically overlapping components in side-by-side columns. connectColliding sorts them
 * by top edge, puts each one in the first column where it overlaps nothing, and links overlapping
 * components as child collisions using the half-open y-range test in contains. getNearestCollision
 * picks the leftmost of a set of linked nodes.
 */
package com.garvozo.vision.client.components

import com.garvozo.factorypmi.application.components.calendar.layouts.TableGridLayoutConstraints
import java.awt.Component
import javax.swing.JComponent

/**
 * Places each of the [components] into the first column where it doesn't overlap,
 * linking overlapping nodes as child collisions. Returns the nodes of the first column.
 */
internal fun connectColliding(components: List<JComponent>): List<CollisionNode> {
    val cols = mutableListOf<MutableList<CollisionNode>>()

    // sort first by start-time, then by duration if the start-times are equal
    val byStart = compareBy<JComponent> { g -> g.y }
    val byStartThenHeight: Comparator<JComponent> =
        Comparator { c1, c2 ->
            val previousCompare = byStart.compare(c1, c2)
            // When two components share a top edge, the taller one comes first, so it claims the
            // leftmost free column.
            if (previousCompare != 0) previousCompare else compareValues(c2.height, c1.height)
        }
    val comparator: Comparator<JComponent> =
        Comparator { c1, c2 ->
            val previousCompare: Int = byStartThenHeight.compare(c1, c2)
            if (previousCompare != 0) previousCompare else compareValues(c2.hashCode(), c1.hashCode())
        }

    // Example: A(y0,h60), B(y30,h60) and C(y70,h10) give A column 0, then B column 1 with A
    // linking B, then C column 0 with C linking B.
    components.sortedWith(comparator)
        .forEach { c: JComponent ->
            val node: CollisionNode = CollisionNode(c)

            cols.forEachIndexed { i: Int, column: MutableList<CollisionNode> ->
                val nearest: List<CollisionNode> = column.filter { it.contains(node) }
                if (nearest.isEmpty() && node.unassigned) {
                    node.column = i
                    column += node
                } else if (node.unassigned) {
                    nearest.forEach { it.childCollisions.add(node) }
                } else {
                    node.childCollisions.addAll(nearest)
                }
            }

            if (node.unassigned) {
                node.column = cols.size
                cols += mutableListOf(node)
            }
        }

    return if (cols.isEmpty()) emptyList() else cols.first()
}

private val JComponent.start: Int
    get() = y

private val JComponent.end: Int
    get() = y + height


internal val Component.tableGridConstraints: TableGridLayoutConstraints?
    get() = (this as? JComponent)?.getClientProperty("TableGridLayout.Constraints")
        as? TableGridLayoutConstraints

internal fun JComponent.contains(other: JComponent): Boolean {
    // The ranges are half-open, so a component ending at y=50 doesn't touch one starting at y=50.
    return (other.start in start until end)
        || (start in other.start until other.end)
}

// the collision in the left-most column
internal fun getNearestCollision(nearestCollision: List<CollisionNode>): CollisionNode? =
    nearestCollision.reduceOrNull { acc, collisionNode ->
        if (minOf(acc.column, collisionNode.column) == acc.column) acc else collisionNode
    }
