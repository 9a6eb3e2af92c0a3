/*
 * Models one drawn path as a chain of cells linked through each cell's sideIn and sideOut
 * directions, from head to tail. The length and display state are kept here, and every member cell
 * points back to the path through setGroup. Paths are rebuilt from cell data by createFromSegment
 * or createFromEndpoint, and changed by extend, trimTail and reverse, which must keep the
 * directions, group links and length in step. A path is complete when its head isConnected and its
 * length equals the head's getConnections value. getExtendStatus judges a move against that rule,
 * while extend checks only completion, the grid edge and the neighbour's tail.
 */
package com.valrino.PathPixLib;

import com.valrino.PixLib.Utils;
import com.valrino.logging.Log2;

import java.util.ArrayList;
import java.util.List;

final class PuzzlePath {
    private static final GridDirection noDirection = Geometry.getNoDirection();
    private Cell head;
    private int length = 0;
    private Cell.CellState state = Cell.CellState.EMPTY;
    private Cell tail;

    //region Establish the path:
    private PuzzlePath() {
    }

    /**
     * Starts a one-cell path; the cell is reset before it is linked. State is set only for an
     * isConnected cell: SINGLETON when its getConnections is 1, otherwise THIN.
     */
    static PuzzlePath create(Cell cell) {
        PuzzlePath path = new PuzzlePath();
        path.init(cell, cell, 1);
        cell.reset();
        cell.setGroup(path);
        if (cell.isConnected()) {
            path.setState(cell.getConnections() == 1 ? Cell.CellState.SINGLETON : Cell.CellState.THIN);
        }
        return path;
    }

    /**
     * Returns the neighbour on the tail's sideIn side only if it can legally come next. An
     * ungrouped cell that is not isConnected is accepted while length < target - 1. An isConnected
     * cell is accepted only as the last cell, at length target - 1, with the same getConnections
     * and getGroupId as the head. Example: for target 4, cells two and three must be plain and
     * cell four must match the head.
     */
    private static Cell findNextCell(PuzzlePath path) {
        Cell result = null;
        Cell cell = path.tail;
        if (!cell.hasSide(cell.getSideIn()) && (!cell.isConnected() || path.length != path.head.getConnections())) {
            Cell neighbour = cell.getSideInNeighbour();
            if (!(neighbour == null || neighbour.getGroup() != null || (!neighbour.isConnected() && path.length >= path.head.getConnections() - 1) || (neighbour.isConnected() && !(path.length == path.head.getConnections() - 1 && path.head.getConnections() == neighbour.getConnections() && path.head.getGroupId() == neighbour.getGroupId())))) {
                result = neighbour;
            }
        }
        return result;
    }

    private void init(Cell start, Cell end, int length) {
        this.head = start;
        this.tail = end;
        this.length = length;
    }

    static PuzzlePath createFromSegment(Cell startCell) {
        if (!startCell.isConnected()) {
            return null;
        }
        if (startCell.getGroup() != null) {
            return startCell.getGroup();
        }
        PuzzlePath path = new PuzzlePath();
        path.head = startCell;
        GridDirection dIn = noDirection;
        Cell cell = startCell;
        while (cell != null) {
            // Each cell's sideOut points back to the previous cell, and its sideIn is whichever
            // decoded direction is not that one. The walk stops when no neighbour lies on the
            // sideIn side.
            cell.setSideOut(dIn.opposite());
            dIn = cell.decodeSideIn();
            if (dIn == cell.getSideOut()) {
                dIn = cell.decodeSideOut();
            }
            cell.setSideIn(dIn);
            path.length++;
            cell.setGroup(path);
            path.tail = cell;
            cell = cell.getSideInNeighbour();
        }
        return path;
    }

    static PuzzlePath createFromEndpoint(Cell endpoint) {
        if (!endpoint.isConnected()) {
            return null;
        }
        // Only a cell with no sideOut can start a walk, and a cell already in a path is not
        // rebuilt.
        if (endpoint.getSideOut() != noDirection) {
            return null;
        }
        if (endpoint.getGroup() != null) {
            return null;
        }
        PuzzlePath path = new PuzzlePath();
        GridDirection dIn = noDirection;
        path.head = endpoint;
        Cell cell = endpoint;
        while (true) {
            path.length++;
            cell.setGroup(path);
            path.tail = cell;
            GridDirection dOut = dIn.opposite();
            if (dOut != cell.getSideOut()) {
                cell.setSideOut(dOut);
            }
            dIn = cell.getSideIn();
            if (dIn == noDirection) {
                return path;
            }
            cell = findNextCell(path);
            if (cell == null) {
                // On an invalid step the chain is cut at the current tail and unwound back to the
                // endpoint, and null is returned.
                path.tail.setSideIn(noDirection);
                path.trimToSingle(null);
                return null;
            }
        }
    }
    //endregion

    //region properties:

    boolean isHeadColored() {
        return this.head.isConnected();
    }

    void notifyCells() {
        for (Cell cell = this.head; cell != null; cell = cell.getSideInNeighbour()) {
            cell.notifyChange();
        }
    }

    List<Cell> cellList() {
        List<Cell> list = new ArrayList(this.length);
        Cell cell = this.head;
        while (cell != null) {
            list.add(cell);
            cell = cell.getSideInNeighbour();
        }
        return list;
    }

    int getLength() {
        return this.length;
    }
    //endregion

    //region query functions:

    PuzzleFragment.MoveResult getExtendStatus(GridDirection dirOut) {
        if (isComplete()) {
            return PuzzleFragment.MoveResult.ALREADYCOMPLETE;
        }
        if (canRetract(dirOut)) {
            return PuzzleFragment.MoveResult.CANSHRINK;
        }
        if (this.tail.hasSide(dirOut)) {
            return PuzzleFragment.MoveResult.BLOCKED;
        }
        Cell adj = this.tail.neighbourAt(dirOut);
        if (adj == null) {
            return PuzzleFragment.MoveResult.BADDIR;
        }
        PuzzlePath group2 = adj.getGroup();
        if (group2 == null) {
            // A plain cell may be added only while it leaves room for a closing numbered cell.
            // Example: target 5 and length 3 give 4 < 5, so CANGROW; length 4 gives PATHTOOLONG.
            return this.length + 1 >= getTargetLength() ? PuzzleFragment.MoveResult.PATHTOOLONG : PuzzleFragment.MoveResult.CANGROW;
        }
        if (group2.isComplete()) {
            return PuzzleFragment.MoveResult.CANNOTJOINTOCOMPLETE;
        }
        if (!group2.isTail(adj)) {
            return PuzzleFragment.MoveResult.MUSTJOINTOENDCELL;
        }
        if (group2.isHeadColored()) {
            // Two paths from numbered heads join only if both targets match, their lengths sum to
            // the target and the head colours agree; for target 5, lengths 2 and 3 pass.
            if (getTargetLength() != group2.getTargetLength()) {
                return PuzzleFragment.MoveResult.LENGTHMISMATCH;
            }
            if (this.length + group2.length != getTargetLength()) {
                return PuzzleFragment.MoveResult.WRONGTOTALLENGTH;
            }
            if (getHeadColor() != group2.getHeadColor()) {
                return PuzzleFragment.MoveResult.COLORMISMATCH;
            }
        } else {
            Log2.error("non-endpoint trivial ppath at " + adj);
            if (this.length + group2.length >= getTargetLength()) {
                return PuzzleFragment.MoveResult.PATHTOOLONG;
            }
        }
        return PuzzleFragment.MoveResult.CANGROW;
    }

    void setState(Cell.CellState state) {
        if (this.state != state) {
            this.state = state;
            notifyCells();
        }
    }    //endregion

    //region modifications:

    void trimTail(PuzzleFragment fragment) {
        if (this.length > 1) {
            boolean wasComplete = isComplete();
            Cell oldTail = this.tail;
            // The tail's sideOut leads back to its predecessor, which becomes the new tail with
            // its sideIn cleared.
            this.tail = this.tail.getSideOutNeighbour();
            this.tail.setSideIn(noDirection);
            this.length--;
            if (oldTail.isConnected()) {
                // A removed isConnected cell gets its own new one-cell path rather than being left
                // without a group.
                create(oldTail);
            } else {
                oldTail.setGroup(null);
            }
            // Only a path that was complete can change the finished status when it shrinks.
            if (fragment != null && wasComplete) {
                fragment.updateFinished();
            }
        }
    }

    boolean extend(PuzzleFragment fragment, GridDirection dirOut) {
        if (isComplete()) {
            return false;
        }
        Cell adj = this.tail.neighbourAt(dirOut);
        if (adj == null) {
            return false;
        }
        PuzzlePath group2 = adj.getGroup();
        // An ungrouped neighbour is linked on both sides and appended; no length or colour check
        // is made here.
        if (group2 == null) {
            this.length++;
            this.tail.setSideIn(dirOut);
            adj.setSideOut(dirOut.opposite());
            adj.setSideIn(noDirection);
            this.tail = adj;
            adj.setGroup(this);
            return true;
        } else if (!adj.isPathTail()) {
            return false;
        } else {
            Cell nx = adj;
            // Reversing the other path makes adj its head, so its cells follow this tail in order
            // and its old head becomes this path's tail. The loop then moves each of those cells
            // into this group.
            group2.reverse();
            this.length += group2.getLength();
            this.tail.setSideIn(dirOut);
            adj.setSideOut(dirOut.opposite());
            this.tail = group2.tail;
            do {
                nx.setGroup(this);
                nx = nx.getSideInNeighbour();
            } while (nx != null);
            if (isComplete()) {
                // A join that completes the path calls fragment directly, so fragment must be
                // non-null here.
                fragment.updateFinished();
            }
            return true;
        }
    }

    //endregion

    //region accessors:

    Cell getTail() {
        return this.tail;
    }

    void trimToSingle(PuzzleFragment fragment) {
        while (this.length > 1) {
            trimTail(fragment);
        }
    }

    boolean canRetract(GridDirection dir) {
        // Dragging back along the tail's sideOut direction means shrinking, but never below one
        // cell.
        return this.length > 1 && dir == this.tail.getSideOut();
    }

    int getHeadColor() {
        return this.head.getGroupId();
    }

    int getTargetLength() {
        return this.head.getConnections();
    }

    boolean isHead(Cell cell) {
        return cell == this.head;
    }

    //endregion

    //region Convenience Functions:

    boolean isComplete() {
        return isHeadColored() && this.length == getTargetLength();
    }

    boolean isTail(Cell cell) {
        return cell == this.tail;
    }

    void reverse() {
        // Walks from the head along each cell's old sideIn, saved before the swap, then exchanges
        // head and tail.
        Cell currentCell = this.head;
        do {
            GridDirection tmp = currentCell.getSideIn();
            currentCell.setSideIn(currentCell.getSideOut());
            currentCell.setSideOut(tmp);
            currentCell = currentCell.neighbourAt(tmp);
        } while (currentCell != null);
        Cell tmp2 = this.tail;
        this.tail = this.head;
        this.head = tmp2;
    }

    Cell.CellState getState() {
        return this.state;
    }

    @Override
    public String toString() {
        return this.head.toString() + "->" + this.tail + ": " + this.length + ": " + Utils.join(",", cellList());
    }
    //endregion
}
