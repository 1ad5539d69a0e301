/*
 * Holds one colored grid rectangle with an active flag that starts true and can only be cleared;
 * the no-argument constructor gives an inactive cell with null bounds and color 0.
 */
package com.ralsaro.roottoolcase;

import android.graphics.RectF;

public class GridCell {
    private RectF bounds;

    private int color;
    private boolean active;

    public GridCell() {
        active = false;
    }

    public GridCell(int row, int column, int cellWidth, int cellwidthSpan, int cellHeight, int color) {
        active = true;

        int hMargin = Math.max(cellHeight, 70);
        this.color = color;

        // Example: row 0, column 2, cellWidth 50, span 2, cellHeight 30 give hMargin 70 and bounds
        // from (101, 71) to (200, 99).
        bounds = new RectF(
                column * cellWidth + 1,
                hMargin + row * cellHeight + 1,
                column * cellWidth + cellWidth * cellwidthSpan + (cellwidthSpan - 1) * 1 - 1,
                hMargin + row * cellHeight + cellHeight - 1
        );
    }

    public RectF getBounds() {
        return bounds;
    }

    public int getColor() {
        return color;
    }

    public void deactivate() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }
}
