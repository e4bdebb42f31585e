/*
 * Base of prefix-tree cells that share one byte buffer, using one byte per level. Subclasses
 * supply the grid, the level count, sub-cell iteration and the sub-cell holding a point. This
 * class keeps the level, the leaf flag and the relation to the query shape. It builds tokens over
 * the buffer without copying it, except when a leaf mark is added.
 */
package io.zennenex.lucene.geo.index.geohash;

import org.apache.lucene.spatial.prefix.tree.Cell;
import org.apache.lucene.spatial.prefix.tree.CellIterator;
import org.apache.lucene.spatial.prefix.tree.SpatialPrefixTree;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.StringHelper;
import org.locationtech.spatial4j.shape.Point;
import org.locationtech.spatial4j.shape.Shape;
import org.locationtech.spatial4j.shape.SpatialRelation;

/**
 * A cell whose token is the first {@code level} bytes of a byte buffer that it may share with
 * other cells. reset moves the cell to another level of the same buffer, so sub-cell iterators
 * can hand back one reused cell.
 */
public abstract class LegacyCell implements Cell {

    /**
     * Appended to the token of a leaf above the last level.
     */
    private static final byte LEAF_BYTE = '+';

    protected BytesRef bytesRef;
    protected int level;
    protected Shape shape;
    /**
     * Null until set; reset clears it, since the relation belonged to the cell's previous level.
     */
    protected SpatialRelation shapeRel;
    protected boolean isLeaf;

    protected LegacyCell(BytesRef bytesRef, int level) {
        this.bytesRef = bytesRef;
        this.level = level;
    }

    /**
     * A cell at the last level is always a leaf; above it the leaf mark is cleared.
     */
    protected void reset(int level) {
        this.level = level;
        this.bytesRef.length = level;
        this.shapeRel = null;
        this.isLeaf = level == getMaxLevels();
    }

    protected abstract SpatialPrefixTree getGrid();

    protected abstract int getMaxLevels();

    protected abstract ResetLevelCellIterator getSubCells();

    protected abstract LegacyCell getSubCell(Point p);

    public BytesRef getBytesRef() {
        return bytesRef;
    }

    @Override
    public SpatialRelation getShapeRel() {
        return shapeRel;
    }

    @Override
    public void setShapeRel(SpatialRelation rel) {
        this.shapeRel = rel;
    }

    @Override
    public boolean isLeaf() {
        return isLeaf;
    }

    @Override
    public void setLeaf() {
        isLeaf = true;
    }

    @Override
    public BytesRef getTokenBytesNoLeaf(BytesRef result) {
        if (result == null) {
            // Wraps the shared array rather than copying it, so the result changes if the buffer
            // is rewritten later.
            return new BytesRef(bytesRef.bytes, bytesRef.offset, level);
        }
        // The caller's BytesRef is pointed at this cell's bytes instead of being filled with a
        // copy.
        result.bytes = bytesRef.bytes;
        result.offset = bytesRef.offset;
        result.length = level;
        return result;
    }

    /**
     * The leaf mark is appended to a copy, since the buffer belongs to other cells too.
     */
    @Override
    public BytesRef getTokenBytesWithLeaf(BytesRef result) {
        result = getTokenBytesNoLeaf(result);
        // Non-leaf cells need no mark, and neither do cells at the last level, which are always
        // leaves.
        if (!isLeaf || level == getMaxLevels()) {
            return result;
        }
        // Example: a level 3 token of three bytes becomes four bytes, the last one being the leaf
        // mark.
        byte[] bytes = new byte[level + 1];
        System.arraycopy(result.bytes, result.offset, bytes, 0, level);
        bytes[level] = LEAF_BYTE;
        result.bytes = bytes;
        result.offset = 0;
        result.length = bytes.length;
        return result;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public CellIterator getNextLevelCells(Shape shapeFilter) {
        if (shapeFilter instanceof Point) {
            // Only the sub-cell that holds the point can match, so it is returned alone and marked
            // CONTAINS, which leaves no relation to compute.
            LegacyCell cell = getSubCell((Point) shapeFilter);
            cell.shapeRel = SpatialRelation.CONTAINS;
            return new SingletonCellIterator(cell);
        }
        return new FilterCellIterator(getSubCells(), shapeFilter, level + 1);
    }

    @Override
    public boolean isPrefixOf(Cell c) {
        // Compares tokens without the leaf mark, so a leaf is still a prefix of longer tokens, and
        // every cell is a prefix of itself.
        return StringHelper.startsWith(c.getTokenBytesNoLeaf(null), getTokenBytesNoLeaf(null));
    }

    @Override
    public int compareToNoLeaf(Cell fromCell) {
        return getTokenBytesNoLeaf(null).compareTo(fromCell.getTokenBytesNoLeaf(null));
    }
}
