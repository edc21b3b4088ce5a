package com.garvozo.vision.client.components

import com.garvozo.factorypmi.application.components.calendar.layouts.TableGridLayout
import java.awt.Container
import javax.swing.JComponent

open class WeekViewLayout(rows: Int, cols: Int, x1Off: Int, y1Off: Int, rowTicks: Int, fakeRows: Int) :
    TableGridLayout(rows, cols, x1Off, y1Off, 0,0, rowTicks, fakeRows) {

    // Layout the components
    override fun layoutContainer(target: Container) { // LAYOUT MANAGER

        synchronized(target.treeLock) {
            // Get param values, adjusting for insets
            val insets = target.insets
            val height = target.height - y1offset - y2offset -
                (insets.top + insets.bottom)
            val width = target.width - x1offset - x2offset -
                (insets.left + insets.right)
            val x1 = insets.left + x1offset
            val y1 = insets.top + y1offset

            // Adjust for fake rows
            val fakeHt = height / fakeRows
            // Pixels left over after dividing by fakeRows are dropped, so the cell height splits
            // evenly. Example: height 100 with fakeRows 3 gives h = 99.
            val fakeDiff = height - (fakeHt * fakeRows)
            val h = height - fakeDiff
            // Cell size
            val dx = width / cols
            val dy = h / rows

            // Adjust components
            val fixed: MutableList<JComponent> = ArrayList()
            for (m in target.components) {
                // Check to see if component is visible and stored in constraints table
                val gc = m.tableGridConstraints
                if (!m.isVisible || gc == null) {
                    // Hidden components and those with no constraints get zero-size bounds, so
                    // they take no space.
                    m.setBounds(0, 0, 0, 0)
                    continue
                }
                // Components that are not JComponents keep their old bounds and are left out of
                // collision layout.
                val c = m as? JComponent ?: continue

                // Calculate new bounds based on row ticks
                val newY = gc.row1*rowTicks + gc.topOffset
                val newHeight = (gc.row2 + 1 - gc.row1)*rowTicks - gc.bottomOffset - gc.topOffset
                // A span of zero height gets one rowTicks, so the component still has a size.
                c.setBounds(c.x, newY, c.width, if (newHeight == 0) rowTicks else newHeight)
                fixed.add(c)
            }

            // Group by column
            val uncollidedGroups: Map<Int, List<JComponent>> = fixed.groupBy {
                // Only components that have constraints reach the list, so the non-null assertion
                // holds.
                it.tableGridConstraints!!.col1
            }

            val laidOut = mutableSetOf<CollisionNode>()
            fun layout(current: CollisionNode, maxDepth: Int) {
                // The set guards against laying out the same node twice when it is reached as the
                // child of more than one node.
                if(laidOut.contains(current)) {
                    return
                }
                laidOut.add(current)

                // Find component bounds based on depth
                val co = current.component.tableGridConstraints
                    ?: throw IllegalStateException("Invalid TableGridLayout constraints")

                // Define the row offsets (make them accurate)
                val convertedTop = ((dy + 1).toFloat() / rowTicks * co.topOffset).toInt()
                val convertedBottom = ((dy + 1).toFloat() / rowTicks * co.bottomOffset).toInt()

                // Figure out the x based on where we are in the nested hierarchy to scale appropriately
                val localCollisionWidth = dx / maxDepth
                // The cell width is split evenly among the collision columns. Example: dx = 90 and
                // maxDepth = 3 put column 1 at x offset 30.
                val localStart = localCollisionWidth * current.column
                // Potential diff, decide if we even care about y offsets in container width since it's shallow anyway
                val x = x1 + co.col1 * dx + localStart + co.leftOffset
                val y =  y1 + co.row1 * dy + convertedTop
                // If there's a hit, retrieve the item in the second grid dimension to see where the space falls
                // Then compare that against the current item in the second dimensions
                val nearest = getNearestCollision(current.childCollisions)
                val leastDepth = nearest?.column ?: maxDepth
                var width = (dx / maxDepth) * (leastDepth - current.column)
                // Only use the nearest component's bounds if it has already been laid out
                if(laidOut.contains(nearest)) {
                    // The width is cut back so this component ends at the left edge of the nearest
                    // colliding component that already has its bounds.
                    width = nearest!!.component.x - x
                }
                val height = dy*(co.row2 - co.row1) + dy + 1 - convertedBottom - convertedTop
                current.component.setBounds(
                    x,
                    y,
                    width - co.rightOffset - co.leftOffset + if(cols == 1) 0 else 1,
                    height
                )
                // Then lay out each of the colliding children
                current.childCollisions.forEach {
                    layout(it, maxDepth)
                }
            }

            fun findMaxDepth(node: CollisionNode): Int {
                return node.column.coerceAtLeast(node.childCollisions.takeIf { it.isNotEmpty() }?.map { findMaxDepth(it) }?.reduce { a, b ->
                    a.coerceAtLeast(b)
                } ?: 0)
            }

            // Now position each bounds based on:
            // each grid location for col1 and col2,
            // accounting for col2 is only render at the bottom or top of the grid
            // apply margins
            uncollidedGroups.values.forEach { components ->
                val layers = getLayers(components)
                // Depths are visited in ascending order, so shallower layers take their bounds
                // before deeper layers that may be placed next to them.
                layers.keySet().sorted().forEach { depth ->
                    connectColliding(layers[depth].map { it.component as JComponent }).forEach{
                        // The column count is one more than the deepest column index, so it is
                        // never zero. Example: with a deepest column of 2, each share is dx / 3.
                        layout(it, findMaxDepth(it) + 1)
                    }
                }
            }
        }
    }
}
