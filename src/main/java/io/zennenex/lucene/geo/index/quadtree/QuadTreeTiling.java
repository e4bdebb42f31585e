/*
 * Tiles a simple polygon with a grid of 2^depth by 2^depth cells and answers whether a box lies
 * inside the union of the cells the polygon wholly covers. The constructor checks the polygon,
 * turns a clockwise exterior ring counter-clockwise and calls init. init builds a quad tree over
 * the polygon's bounding box, or over a square grown from its min corner, keeps only the leaves
 * the polygon covers and records their grid positions. Those positions are held twice, in parallel
 * arrays sorted x-then-y and y-then-x, so contains can binary search the cells under each of a
 * box's four edges. After construction contains only reads this state.
 */
package io.zennenex.lucene.geo.index.quadtree;

import io.zennenex.lucene.geo.index.common.BBox;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.algorithm.locate.PointOnGeometryLocator;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Location;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.prep.PreparedPolygon;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.apache.logging.log4j.util.MessageSupplier;
import org.apache.lucene.util.IntroSorter;
import org.elasticsearch.common.logging.Loggers;
import org.locationtech.spatial4j.context.jts.JtsSpatialContext;

/**
 * <p>A simple quad tree tiling for polygon.
 *
 */
public class QuadTreeTiling {

    private static final Logger log = Loggers.getLogger(QuadTreeTiling.class);

    /**
     * Created in init and used again by dumpInteriorChildren to recheck each recorded cell.
     */
    private BBoxPolygonLocator bboxPolygonLocator;

    private final Polygon polygon;

    private final BBox polygonBBox;

    private final int depth;

    /**
     * Width of one grid cell: the root side divided by 2^depth. Together with polygonBBox.minX it
     * turns coordinates into column numbers in collectInteriorChildren and contains.
     */
    private double intervalX;

    private double intervalY;

    /**
     * Four parallel arrays of interior cell positions. Arrays 0 and 1 hold x and y sorted by x
     * then y, and arrays 2 and 3 hold x and y sorted by y then x. Each cell has a distinct min
     * corner, so it appears once in each pair.
     */
    private int[][] allPositions;

    /**
     * Decides whether the polygon covers a box. It first runs a cheap test of the box's corners
     * against the prepared polygon's point locator, and only then a full covers test.
     */
    private static class BBoxPolygonLocator {

        private final PreparedPolygon preparedPolygon;

        private Polygon reuse;

        BBoxPolygonLocator(Polygon polygon) {
            this.preparedPolygon = new PreparedPolygon(polygon);

            // closed ring: four corners plus the repeated first corner
            Coordinate[] coordinates = new Coordinate[5];
            for (int i = 0; i < coordinates.length; i++) {
                coordinates[i] = new Coordinate();
            }
            this.reuse = JtsSpatialContext.GEO
                    .getShapeFactory()
                    .getGeometryFactory()
                    .createPolygon(coordinates);
        }

        /**
         * A corner on the polygon boundary is not EXTERIOR, so it passes the first test. The
         * covers test then settles boxes whose corners are inside but whose edges cross out
         * through a concave part.
         */
        public boolean contains(BBox bbox) {
            boolean result = containsByPointLocator(bbox);
            if (result) {
                bbox.toPolygon(reuse);
                result = preparedPolygon.covers(reuse);
            }
            return result;
        }

        private boolean containsByPointLocator(BBox bbox) {
            PointOnGeometryLocator pointLocator = this.preparedPolygon.getPointLocator();
            Coordinate[] coordinates = newCoordinates();
            bbox.toCoordinates(coordinates);
            for (int i = 0; i < coordinates.length; i++) {
                if (pointLocator.locate(coordinates[i]) == Location.EXTERIOR) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * A position in tiling matrix.
     */
    static class Position {

        public int x;

        public int y;

        Position(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Rounds instead of truncating, so a child min built by repeated halving that lands a hair
         * off a grid line still maps to that line, e.g. (0.7499999 - 0) / 0.25 gives 2.9999996,
         * which rounds to 3.
         */
        static int rawToIndex(double value, double min, double interval) {
            return (int) Math.round((value - min) / interval);
        }

        static double indexToRaw(int index, double min, double interval) {
            return index * interval + min;
        }
    }

    /**
     * Sorts two parallel int arrays as pairs. swap moves both arrays so each x stays with its y,
     * and the pivot keeps both values of the chosen pair.
     */
    private static abstract class AxisSorter extends IntroSorter {

        protected int[] x;

        protected int[] y;

        protected int pivotX;

        protected int pivotY;

        AxisSorter(int[] x, int[] y) {
            this.x = x;
            this.y = y;
        }

        @Override
        protected void swap(int i, int j) {
            swapIntArray(this.x, i, j);
            swapIntArray(this.y, i, j);
        }

        @Override
        protected void setPivot(int i) {
            this.pivotX = this.x[i];
            this.pivotY = this.y[i];
        }
    }

    /**
     * Sort points first on x-axis then y-axis.
     */
    private static class XThenYSorter extends AxisSorter {

        XThenYSorter(int[] x, int[] y) {
            super(x, y);
        }

        @Override
        protected int comparePivot(int j) {
            // Positions are small non-negative grid indices, so subtraction gives the right sign
            // without overflow.
            int compare = this.pivotX - this.x[j];
            if (compare == 0) {
                compare = this.pivotY - this.y[j];
            }
            return compare;
        }

        @Override
        protected int compare(int i, int j) {
            int compare = this.x[i] - this.x[j];
            if (compare == 0) {
                compare = this.y[i] - this.y[j];
            }
            return compare;
        }
    }

    /**
     * Sort points first on y-axis then x-axis.
     */
    private static class YThenXSorter extends AxisSorter {

        YThenXSorter(int[] x, int[] y) {
            super(x, y);
        }

        @Override
        protected int comparePivot(int j) {
            int compare = this.pivotY - this.y[j];
            if (compare == 0) {
                compare = this.pivotX - this.x[j];
            }
            return compare;
        }

        @Override
        protected int compare(int i, int j) {
            int compare = this.y[i] - this.y[j];
            if (compare == 0) {
                compare = this.x[i] - this.x[j];
            }
            return compare;
        }
    }

    /**
     * Quad tree node over a box. Child slots 0 to 3 hold the sw, se, nw and ne quadrants, matching
     * childBBoxBuilders, and stay null for quadrants that were not built.
     */
    private static class Node {

        /**
         * {@link BBox} consumers building the child box for four directions of the
         * parent box: sw, se, nw, ne.
         */
        private static final BiConsumer<BBox, BBox>[] childBBoxBuilders;

        /**
         * depth of this node in tree structure.
         *
         * <p>The root's depth is 0.
         */
        private int depth;

        private final BBox bound;

        private Node[] children;

        static {
            childBBoxBuilders = new BiConsumer[4];
            childBBoxBuilders[0] = Node::sw;
            childBBoxBuilders[1] = Node::se;
            childBBoxBuilders[2] = Node::nw;
            childBBoxBuilders[3] = Node::ne;
        }

        Node(int depth, BBox bound) {
            this.children = new Node[4];

            this.depth = depth;
            this.bound = new BBox(bound);
        }

        /**
         * Create children recursively and add them to this node.
         *
         * @param maxDepth if children depth reaches this depth, stop creating.
         * @param bbox the polygon's bounding box. Only children intersecting with it are created.
         */
        public void addChild(int maxDepth, BBox bbox) {
            // One scratch box serves all four quadrants because the Node constructor copies the
            // bound it is given into a new BBox.
            BBox childBBox = new BBox();
            int childDepth = this.depth + 1;
            for (int i = 0; i < childBBoxBuilders.length; i++) {
                childBBoxBuilders[i].accept(this.bound, childBBox);
                // A quadrant is built only if it meets the polygon's bounding box and its depth
                // does not pass maxDepth. Nodes at maxDepth therefore get no children.
                if (bbox.intersects(childBBox) && childDepth <= maxDepth) {
                    this.children[i] = new Node(childDepth, childBBox);
                    this.children[i].addChild(maxDepth, bbox);
                }
            }
        }

        /**
         * Gathers every leaf at maxDepth as a polygon. It is used only to dump the tiling when no
         * interior cell was found.
         */
        public void collectAllChildren(int maxDepth, List<Geometry> allPolygons) {
            for (int i = 0; i < this.children.length; i++) {
                Node child = this.children[i];
                if (child == null) {
                    continue;
                }
                if (child.depth == maxDepth) {
                    allPolygons.add(child.bound.toPolygon());
                } else {
                    child.collectAllChildren(maxDepth, allPolygons);
                }
            }
        }

        public void collectInteriorChildren(int maxDepth, double intervalX, double intervalY,
                                            BBox worldBound, List<Position> coordinates,
                                            BBoxPolygonLocator bboxPolygonLocator,
                                            BBox[][] bboxMatrix) {
            for (int i = 0; i < this.children.length; i++) {
                Node child = this.children[i];
                if (child == null) {
                    continue;
                }
                // Only leaves at maxDepth become grid cells. Column and row come from the leaf's
                // min corner relative to worldBound, e.g. minX 0.5 with worldBound.minX 0 and
                // intervalX 0.25 gives column 2.
                if (child.depth == maxDepth) {
                    // check bbox with polygon
                    if (bboxPolygonLocator.contains(child.bound)) {
                        Position position = new Position(
                                Position.rawToIndex(child.bound.minX, worldBound.minX, intervalX),
                                Position.rawToIndex(child.bound.minY, worldBound.minY, intervalY));

                        // bboxMatrix keeps each cell's box by position so dumpInteriorChildren can
                        // recheck it later.
                        bboxMatrix[position.x][position.y] = child.bound;
                        coordinates.add(position);
                    }
                } else {
                    child.collectInteriorChildren(maxDepth, intervalX, intervalY, worldBound,
                            coordinates, bboxPolygonLocator, bboxMatrix);
                }
            }
        }

        private static void sw(BBox bbox, BBox result) {
            result.minX = bbox.minX;
            result.minY = bbox.minY;
            result.maxX = bbox.centerX();
            result.maxY = bbox.centerY();
        }

        private static void se(BBox bbox, BBox result) {
            result.minX = bbox.centerX();
            result.minY = bbox.minY;
            result.maxX = bbox.maxX;
            result.maxY = bbox.centerY();
        }

        private static void nw(BBox bbox, BBox result) {
            result.minX = bbox.minX;
            result.minY = bbox.centerY();
            result.maxX = bbox.centerX();
            result.maxY = bbox.maxY;
        }

        private static void ne(BBox bbox, BBox result) {
            result.minX = bbox.centerX();
            result.minY = bbox.centerY();
            result.maxX = bbox.maxX;
            result.maxY = bbox.maxY;
        }

    }

    /**
     * Construct a quad tree tiling with a polygon and its bounding box.
     */
    public QuadTreeTiling(Polygon polygon, BBox polygonBBox, int depth, boolean useSquare) {
        // Polygons with holes are refused before validation, so only the exterior ring decides
        // coverage.
        if (polygon.getNumInteriorRing() != 0) {
            throw new IllegalArgumentException("only simple polygons are supported");
        }
        Polygon validated = validate(polygon);
        this.polygon = validated;
        // A rebuilt polygon gets a box made from itself; otherwise the caller's box is copied, so
        // later changes to the caller's object don't reach this tiling.
        this.polygonBBox = validated == polygon ? new BBox(polygonBBox) : new BBox(validated);
        this.depth = depth;

        // validate guarantees a counter-clockwise exterior ring by this point.
        assert CGAlgorithms.isCCW(this.polygon.getExteriorRing().getCoordinates());

        // initialize
        init(useSquare);
    }

    private void init(boolean useSquare) {
        // The supplier defers formatting the polygon until debug logging is on.
        log.debug((MessageSupplier) () -> new ParameterizedMessage("tiling polygon: {}", this.polygon));
        // Depth 3 gives 8 cells per side.
        int cellsPerSide = 1 << this.depth;
        // root bound can be a square if useSquare is true
        BBox rootBound = new BBox(this.polygonBBox);
        // With useSquare the root grows from its min corner to the longer side, so cells are
        // square, e.g. a 4 by 2 box at depth 1 becomes a 4 by 4 root with 2 by 2 cells. The grid
        // origin stays at the polygon box's min corner in both cases.
        if (useSquare) {
            double max = Math.max(rootBound.width(), rootBound.height());
            rootBound.maxX = rootBound.minX + max;
            rootBound.maxY = rootBound.minY + max;
            this.intervalX = this.intervalY = max / cellsPerSide;
        } else {
            this.intervalX = this.polygonBBox.width() / cellsPerSide;
            this.intervalY = this.polygonBBox.height() / cellsPerSide;
        }

        this.bboxPolygonLocator = new BBoxPolygonLocator(this.polygon);
        // Indexed [column][row]; collectInteriorChildren fills in only the cells the polygon
        // covers.
        BBox[][] bboxMatrix = new BBox[cellsPerSide][cellsPerSide];
        Node root = new Node(0, rootBound);
        // The tree is pruned against the polygon's box, not the possibly larger square root, so
        // the area useSquare adds yields nodes only for quadrants that still meet that box.
        root.addChild(this.depth, this.polygonBBox);

        List<Position> interiorChildren = new LinkedList<>();
        root.collectInteriorChildren(this.depth, this.intervalX, this.intervalY, this.polygonBBox,
                interiorChildren, bboxPolygonLocator, bboxMatrix);

        // assert that interior tiling bboxes are not empty
        if (interiorChildren.isEmpty()) {
            // With no covered cell, contains could never succeed. So all leaves and the polygon
            // are logged as one collection and construction fails.
            List<Geometry> allPolygons = new LinkedList<>();
            root.collectAllChildren(this.depth, allPolygons);
            allPolygons.add(this.polygon);

            GeometryFactory geometryFactory = JtsSpatialContext.GEO.getShapeFactory().getGeometryFactory();
            GeometryCollection geometryCollection = geometryFactory.createGeometryCollection(
                    allPolygons.toArray(new Geometry[allPolygons.size()]));
            log.warn("dump all children for failed tiling: {}{}", System.lineSeparator(), geometryCollection);
            throw new IllegalStateException("failed to tile geometry: " + this.polygon + " in depth: " + this.depth);
        }

        // Both pairs start from the same collection order. Sorting x-then-y groups each column's
        // rows in ascending order, and sorting y-then-x groups each row's columns; the edge
        // searches in contains depend on this ordering.
        this.allPositions = new int[4][];
        Position[] positions = interiorChildren.toArray(new Position[interiorChildren.size()]);
        // x first
        this.allPositions[0] = new int[positions.length];
        this.allPositions[1] = new int[positions.length];
        // y first
        this.allPositions[2] = new int[positions.length];
        this.allPositions[3] = new int[positions.length];
        for (int i = 0; i < positions.length; i++) {
            this.allPositions[0][i] = this.allPositions[2][i] = positions[i].x;
            this.allPositions[1][i] = this.allPositions[3][i] = positions[i].y;
        }
        new XThenYSorter(this.allPositions[0], this.allPositions[1]).sort(0, positions.length);
        new YThenXSorter(this.allPositions[2], this.allPositions[3]).sort(0, positions.length);

        dumpInteriorChildren(bboxMatrix);
    }

    /**
     * Rejects an invalid exterior ring with IllegalArgumentException and rebuilds a clockwise ring
     * reversed, so the result is counter-clockwise. An already counter-clockwise polygon is
     * returned as the same object, which the constructor tests to choose its box.
     */
    private Polygon validate(Polygon polygon) {
        LineString exteriorRing = polygon.getExteriorRing();
        if (!exteriorRing.isValid()) {
            throw new IllegalArgumentException("exterior boundary of polygon is invalid: " + polygon);
        }

        Polygon result = polygon;
        // check direction
        if (!CGAlgorithms.isCCW(exteriorRing.getCoordinates())) {
            LineString reverse = (LineString) exteriorRing.reverse();
            GeometryFactory geometryFactory = JtsSpatialContext.GEO.getShapeFactory().getGeometryFactory();
            result = geometryFactory.createPolygon(reverse.getCoordinateSequence());
            log.info("malformed polygon found; reconstruct it: old[{}] new[{}]", polygon, result);
        }
        return result;
    }

    private void dumpInteriorChildren(BBox[][] bboxMatrix) {
        boolean dump = false;
        // The assignment inside assert runs only when assertions are enabled. Only then do the
        // full recheck and its possible IllegalStateException happen; otherwise a coverage ratio
        // is logged at debug level.
        assert dump = true;
        if (dump) {
            GeometryFactory geometryFactory = JtsSpatialContext.GEO
                    .getShapeFactory()
                    .getGeometryFactory();
            // use x first arrays
            int[] x = this.allPositions[0];
            int[] y = this.allPositions[1];
            Geometry[] all = new Geometry[x.length + 1];
            all[0] = this.polygon;
            List<BBox> falseInteriorChildren = new ArrayList<>(x.length);
            List<String> falseInteriorChildrenPositions = new ArrayList<>(x.length);
            for (int i = 0; i < x.length; i++) {
                BBox bbox = bboxMatrix[x[i]][y[i]];
                assert bbox != null;
                all[i + 1] = bbox.toPolygon();
                // Rechecks each recorded cell with the same locator. Any cell that fails is listed
                // and makes construction throw.
                if (!bboxPolygonLocator.contains(bbox)) {
                    falseInteriorChildren.add(new BBox(bbox));
                    falseInteriorChildrenPositions.add("x=" + x[i] + ", y=" + y[i]);
                }
            }
            GeometryCollection geometryCollection = geometryFactory.createGeometryCollection(all);
            log.debug("dump interior children: {}", geometryCollection);
            if (!falseInteriorChildren.isEmpty()) {
                for (int i = 0; i < falseInteriorChildren.size(); i++) {
                    BBox tmpBBox = falseInteriorChildren.get(i);
                    String position = falseInteriorChildrenPositions.get(i);
                    log.warn("false interior child: bbox[{}] position[{}] geometry[{}]",
                            tmpBBox, position, JtsSpatialContext.GEO
                                    .getShapeFactory()
                                    .getGeometryFactory()
                                    .createGeometryCollection(new Geometry[]{this.polygon, tmpBBox.toPolygon()}));
                }
                throw new IllegalStateException("false interior child found; size: " + falseInteriorChildren.size());
            }
        } else if (log.isDebugEnabled()) {
            int[] x = this.allPositions[0];
            int[] y = this.allPositions[1];
            double sum = 0;
            BBox bbox = new BBox();
            for (int i = 0; i < x.length; i++) {
                // Rebuilds each cell from its indices, e.g. x 2 with intervalX 0.25 and minX 10
                // spans 10.5 to 10.75.
                bbox.minX = x[i] * this.intervalX + this.polygonBBox.minX;
                bbox.minY = y[i] * this.intervalY + this.polygonBBox.minY;
                bbox.maxX = bbox.minX + this.intervalX;
                bbox.maxY = bbox.minY + this.intervalY;
                sum += bbox.area();
            }
            double area = this.polygon.getArea();
            // Ratio of total covered cell area to polygon area, or -1 for a zero-area polygon so
            // there is no division by zero.
            double ratio = area == 0 ? -1 : sum / area;
            log.debug("quad tiling interior children: size[{}] area[{}]", x.length, ratio);
        }
    }

    private static Coordinate[] newCoordinates() {
        Coordinate[] coordinates = new Coordinate[4];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = new Coordinate();
        }
        return coordinates;
    }

    private static void swapIntArray(int[] array, int i, int j) {
        int tmp = array[i];
        array[i] = array[j];
        array[j] = tmp;
    }

    /**
     * True when the box lies inside the union of interior cells. It must first be within the
     * polygon's box, and then each of its four edges must run over an unbroken line of interior
     * cells. The flags below treat corners 0 and 3 as on the min-x side and corners 0 and 1 as on
     * the min-y side. Each edge joins corner i to the next, wrapping from 3 to 0.
     */
    public boolean contains(BBox bbox) {
        if (!this.polygonBBox.contain(bbox)) {
            return false;
        }

        Coordinate[] coordinates = newCoordinates();
        bbox.toCoordinates(coordinates);
        for (int i = 0; i < coordinates.length; i++) {
            // x and y of grid
            int j = (i + 1) % coordinates.length;
            int x1 = gridIndex(coordinates[i].x, this.polygonBBox.minX, this.intervalX, i == 0 || i == 3);
            int y1 = gridIndex(coordinates[i].y, this.polygonBBox.minY, this.intervalY, i < 2);
            int x2 = gridIndex(coordinates[j].x, this.polygonBBox.minX, this.intervalX, j == 0 || j == 3);
            int y2 = gridIndex(coordinates[j].y, this.polygonBBox.minY, this.intervalY, j < 2);

            // Adjacent corners share one coordinate and the same side flag for it, so each edge
            // lies in a single grid column or row.
            assert x1 == x2 || y1 == y2;

            int axis;
            int start;
            int end;
            int[] firstArray;
            int[] secondArray;

            // A vertical edge needs rows start through end in column axis, so the x-then-y pair is
            // used: search x for the column, then y within it. A horizontal edge uses the y-then-x
            // pair the same way, searching y and then x.
            if (x1 == x2) {
                // vertical
                axis = x1;
                start = Math.min(y1, y2);
                end = Math.max(y1, y2);
                firstArray = this.allPositions[0];
                secondArray = this.allPositions[1];
            } else {
                // horizontal
                start = Math.min(x1, x2);
                end = Math.max(x1, x2);
                axis = y1;
                firstArray = this.allPositions[3];
                secondArray = this.allPositions[2];
            }
            // startPos is the first entry of the line and endPos the first entry after it. endPos
            // is found by searching for axis + 1, whose insertion point serves when that value is
            // absent. A missing line means no interior cell lies on it.
            int startPos = bsearch(firstArray, axis);
            int endPos = bsearch(firstArray, axis + 1);

            if (startPos < 0) {
                return false;
            }

            if (endPos < 0) {
                endPos = -(endPos + 1);
            }

            // Searching only between startPos and endPos keeps the lookup inside the one column or
            // row.
            startPos = bsearch(secondArray, startPos, endPos, start);
            if (startPos < 0) {
                return false;
            }

            // Cells are unique and sorted, so the edge is covered only if none between is missing.
            int endCell = bsearch(secondArray, startPos, endPos, end);
            // E.g. column 2 holding rows 0, 1 and 3, with start 0 and end 3, finds end two entries
            // after start; 2 differs from 3, so the gap at row 2 fails the edge.
            if (endCell < 0 || endCell - startPos != end - start) {
                return false;
            }
        }

        return true;
    }

    /**
     * Grid index of a box side. A min side on a cell border takes the cell below it, so both cells
     * along a border must be interior: a border between an interior cell and another may be the
     * polygon's own edge.
     */
    private static int gridIndex(double value, double origin, double interval, boolean minSide) {
        // E.g. with origin 0 and interval 1, a box from 1.0 to 3.0 maps to cells 0 through 3, one
        // past each border, while 1.5 to 2.5 maps to cells 1 and 2. A min side exactly on the
        // origin gives -1, which no cell has.
        double cell = (value - origin) / interval;
        return minSide ? (int) Math.ceil(cell) - 1 : (int) Math.floor(cell);
    }

    /**
     * Binary search the key.
     *
     * @return the index of the first occurrence of the key if found, or -(insertion point + 1)
     */
    private static int bsearch(int[] array, int key) {
        return bsearch(array, 0, array.length, key);
    }

    /**
     * Binary search the key in interval.
     */
    private static int bsearch(int[] array, int fromIndex, int toIndex, int key) {
        // Keeps moving left after a match, so duplicates yield the first one. The not-found result
        // uses the absolute insertion point and is negative even when fromIndex is above zero.
        int low = fromIndex;
        int high = toIndex - 1;
        int pos = -1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midVal = array[mid];

            if (midVal < key) {
                low = mid + 1;
            } else if (midVal > key) {
                high = mid - 1;
            } else {
                pos = mid;
                // get the first value position
                high = mid - 1;
            }
        }
        return (pos < 0) ? -(low + 1) : pos;
    }
}
