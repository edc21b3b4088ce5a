/*
 * Reuses the week view layout with its second argument fixed at one.
 */
package com.garvozo.vision.client.components

class DayViewLayout(
    rows: Int,
    x1Off: Int,
    y1Off: Int,
    rowTicks: Int,
    fakeRows: Int,
) : WeekViewLayout(rows, 1, x1Off, y1Off, rowTicks, fakeRows)
