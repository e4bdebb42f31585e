/*
 * Approximates the largest axis-aligned rectangle that fits inside a convex polygon and returns it
 * as a BBox. The constructor makes the exterior ring counter-clockwise, rotates its vertices so
 * index 0 starts the lower chain at the left-most x, and records the indices of the lowest,
 * right-most and highest vertices. The binary-search helpers read three chains through these
 * indices: lower (0..polyMaxX, x rising), upper (polyMaxX..end, x falling) and right
 * (polyMinY..polyMaxY, y rising). search() picks one or two searches by shape; each samples
 * rectangles built from chain crossings and keeps the largest in the shared result, so a second
 * call starts from the first call's best.
 */
package io.zennenex.lucene.geo.util;

import io.zennenex.lucene.geo.index.common.BBox;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;
import org.locationtech.spatial4j.context.jts.JtsSpatialContext;

public class ConvexMARFinder {
    private static Logger log = Loggers.getLogger(ConvexMARFinder.class);
    /**
     * Vertex x values after arrangeSequence, with index 0 at the start of the lower chain and the
     * last entry repeating index 0 to close the ring; yRecord holds the matching y values.
     */
    private double[] xRecord;

    private double[] yRecord;

    /**
     * Index, not value, of the first vertex with the smallest y; together with polyMaxY it bounds
     * the right chain that searchPeriod scans.
     */
    private int polyMinY;

    private int polyMaxY;

    /**
     * Index of the first vertex with the largest x; it ends the lower chain and starts the upper
     * one.
     */
    private int polyMaxX;

    private Polygon polygonFind;

    private BBox bboxFind;

    /**
     * Each side of the returned box is moved inward by this much, so its width and height each
     * shrink by 2e-9.
     */
    private static final double adjust = 1e-9;

    /**
     * Comparing the area at mid and at mid + probeStep tells which side of the peak mid lies on.
     */
    private static final double probeStep = 5e-12;

    private static final double areaTolerance = 5e-12;

    /**
     * Ten times probeStep: while high - low is at least this, mid is at least 2.5e-11 above low,
     * so mid + probeStep stays below high.
     */
    private static final double minInterval = 5e-11;

    /**
     * Shared by the search methods, so searchDiagonal compares its samples against what
     * searchTripleVertices already found.
     */
    private AreaWrapper result;

    public ConvexMARFinder(Polygon polygon, BBox bbox) {
        this.polygonFind = polygon;
        this.bboxFind = bbox;
        Polygon realPoly = polygon;
        // The chain layout needs counter-clockwise order, where the lower chain runs left to right
        // from index 0; a clockwise ring is reversed into a new polygon built from the exterior
        // ring alone, which is all later steps read.
        if (!CGAlgorithms.isCCW(polygon.getExteriorRing().getCoordinates())) {
            LineString reverse = (LineString) polygon.getExteriorRing().reverse();
            GeometryFactory geometryFactory = JtsSpatialContext.GEO.getShapeFactory().getGeometryFactory();
            realPoly = geometryFactory.createPolygon(reverse.getCoordinateSequence());
            log.info("malformed polygon found; reconstruct it: old[{}] new[{}]",
                    polygon, realPoly);
        }
        // bbox.minX must equal a vertex x exactly for the rotation to find its start point;
        // otherwise the ring is copied unrotated.
        arrangeSequence(realPoly.getExteriorRing().getCoordinates(), bbox.minX);
        locateInterval();
        this.result = new AreaWrapper();
        // Starting at zero lets the first sample with positive area become the best.
        result.setArea(0);
    }

    public BBox search() {
        //矩形的情况
        if (polygonFind.isRectangle()) {
            return bboxFind;
        }
        //胖子的情况，使用OppositeDiagonal，否则还是用Diagonal
        if (isFat()) {
            searchOppositeDiagonal();
        } else {
            searchTripleVertices();
            searchDiagonal();
        }
        // Only cor1 (lower-left) and cor4 (upper-right) define the box.
        BBox bbox = new BBox();
        bbox.minX = result.cor1.x + adjust;
        bbox.minY = result.cor1.y + adjust;
        bbox.maxX = result.cor4.x - adjust;
        bbox.maxY = result.cor4.y - adjust;
        return bbox;
    }

    /**
     * @return true->胖子 false->瘦子
     */
    private boolean isFat() {
        // With the lowest vertex at index 0, the ratio below would divide by zero; this shape is
        // treated as fat.
        if (polyMinY == 0) {
            return true;
        }
        // minSet is the x plus y distance from vertex 0 down to the lowest vertex, maxSet the same
        // measure from the highest vertex to the right-most; vertex 0 at (0,2), lowest (1,0),
        // highest (4,5) and right-most (8,1) give minSet 3 and maxSet 8.
        double minSet = xRecord[polyMinY] - xRecord[0] + (yRecord[0] - yRecord[polyMinY]);
        double maxSet = xRecord[polyMaxX] - xRecord[polyMaxY] + (yRecord[polyMaxY] - yRecord[polyMaxX]);
        double ratio2 = (xRecord[polyMaxY] - xRecord[0]) / (xRecord[polyMinY] - xRecord[0]);
        double ratio3 = (yRecord[polyMaxX] - yRecord[polyMinY]) / (yRecord[0] - yRecord[polyMinY]);
        // All three tests must pass; in the example above 8/3 is below 3.5, so that shape is thin.
        return maxSet / minSet > 3.5 && ratio2 > 3 && ratio3 > 2;
    }

    /**
     * 使用一个类似3分法的方法：取上下左右三点，对每一边不断二分，动态判断当前边是否更优
     */
    private void searchTripleVertices() {
        double low = xRecord[0];
        // The left edge ranges from the left-most x to the lowest vertex's x or 40% of the x span,
        // whichever is smaller; x from 0 to 10 with the lowest vertex at 6 gives high = 4.
        double high = Math.min(xRecord[polyMinY], xRecord[0] + (xRecord[polyMaxX] - xRecord[0]) / 5D * 2D);
        // Each step moves toward the side where area rises: low 0, high 4 gives mid 2, and if the
        // area at 2 + 5e-12 is larger low becomes 2, else high becomes 2 + 5e-12.
        while (low <= high - minInterval) {
            double mid = (high + low) / 2F;
            if (mid > xRecord[polyMaxY]) {
                return;
            }
            AreaWrapper wrapMid = calculateResult(mid);
            AreaWrapper wrapRig = calculateResult(mid + probeStep);
            double areaMid = wrapMid.getArea();
            double areaRight = wrapRig.getArea();
            // This also ends the loop when a sample merely matches a best carried in from an
            // earlier search.
            if (Math.abs(areaMid - result.area) < areaTolerance) {
                result = wrapMid;
                break;
            }
            // The best is tracked apart from the bracket, since the loop may stop on the tolerance
            // or interval test before sampling the peak.
            if (areaMid > result.area) {
                result = wrapMid;
            }
            if (areaMid < areaRight) {
                low = mid;
            } else {
                // high stays at mid + probeStep rather than mid, so the sampled right point remains in
                // range.
                high = mid + probeStep;
            }
        }
    }

    /**
     * 计算当前左侧边X位置下的矩形面积
     *
     * @param leftX1
     * @return AreaWrapper(封装了面积及其四个顶点)
     */
    private AreaWrapper calculateResult(double leftX1) {
        // tmpY1 indexes the lower-chain segment and tmpY2 the upper-chain segment that cross x =
        // leftX1, giving the rectangle's bottom and top.
        int tmpY1 = searchInsert(leftX1);
        int tmpY2 = searchReverseInsert(leftX1);
        double leftY1 = calculateY(xRecord[tmpY1 - 1], yRecord[tmpY1 - 1], xRecord[tmpY1], yRecord[tmpY1], leftX1);
        double leftY2 = calculateY(xRecord[tmpY2 - 1], yRecord[tmpY2 - 1], xRecord[tmpY2], yRecord[tmpY2], leftX1);
        // Both heights are carried across to the right chain, and the smaller right x is used so
        // the right edge does not pass the right chain at either height.
        int tmpX3 = searchPeriod(leftY1);
        int tmpX4 = searchPeriod(leftY2);
        double rightX3 = calculateX(xRecord[tmpX3 - 1], yRecord[tmpX3 - 1], xRecord[tmpX3], yRecord[tmpX3], leftY1);
        double rightX4 = calculateX(xRecord[tmpX4 - 1], yRecord[tmpX4 - 1], xRecord[tmpX4], yRecord[tmpX4], leftY2);
        AreaWrapper areaWrapper = new AreaWrapper();
        areaWrapper.setCor3(new Coordinate(Math.min(rightX3, rightX4), leftY1));
        areaWrapper.setCor4(new Coordinate(Math.min(rightX3, rightX4), leftY2));
        areaWrapper.setCor1(new Coordinate(leftX1, leftY1));
        areaWrapper.setCor2(new Coordinate(leftX1, leftY2));
        // Width times height; leftX1 2, right x 7, bottom 1 and top 4 give 5 × 3 = 15.
        double recArea = (areaWrapper.getCor3().x - areaWrapper.getCor1().x) * (areaWrapper.getCor2().y - areaWrapper.getCor1().y);
        areaWrapper.setArea(recArea);
        return areaWrapper;
    }

    /**
     * 如果区域比较瘦，则考虑西南角-东北角对角(与上面的策略互相斥)
     */
    private void searchDiagonal() {
        // The south-west x is the midpoint of the left-edge range of searchTripleVertices; a range
        // of 0 to 4 gives 2.
        double pswX = (xRecord[0] + Math.min(xRecord[polyMinY], xRecord[0] + (xRecord[polyMaxX] - xRecord[0]) / 5D * 2D)) / 2D;
        int tmpSWY = searchInsert(pswX);
        double pswY = calculateY(xRecord[tmpSWY - 1], yRecord[tmpSWY - 1], xRecord[tmpSWY], yRecord[tmpSWY], pswX);
        Coordinate pSW = new Coordinate(pswX, pswY);//找到西南角
        int tmpRigBun = searchPeriod(pswY);
        double high = calculateX(xRecord[tmpRigBun - 1], yRecord[tmpRigBun - 1], xRecord[tmpRigBun], yRecord[tmpRigBun], pswY);//找到playterbun的右侧界
        // The upper-chain height above the SW corner is carried to the right chain, and that x
        // (lefBun) bounds the search from below together with the highest vertex's x.
        int tmpX2 = searchReverseInsert(pswX);
        double leftY2 = calculateY(xRecord[tmpX2 - 1], yRecord[tmpX2 - 1], xRecord[tmpX2], yRecord[tmpX2], pswX);
        int tmpLefBun = searchPeriod(leftY2);
        double lefBun = calculateX(xRecord[tmpLefBun - 1], yRecord[tmpLefBun - 1], xRecord[tmpLefBun], yRecord[tmpLefBun], leftY2);//左侧bun的端点
        double low = Math.max(xRecord[polyMaxY], lefBun);//这里还要与左界对比，两个做取max
        // Same paired-sample search as searchTripleVertices, now over the north-east corner x with
        // the SW corner fixed.
        while (low <= high - minInterval) {
            double mid = (high + low) / 2F;
            AreaWrapper wrapMid = calculateDiagonal(mid, pSW);
            AreaWrapper wrapRig = calculateDiagonal(mid + probeStep, pSW);
            double areaMid = wrapMid.getArea();
            double areaRight = wrapRig.getArea();
            if (Math.abs(areaMid - result.area) < areaTolerance) {
                result = wrapMid;
                break;
            }
            if (areaMid > result.area) {
                result = wrapMid;
            }
            if (areaMid < areaRight) {
                low = mid;
            } else {
                high = mid + probeStep;
            }
        }
    }

    /**
     * 输入东北角x值来计算矩形面积
     *
     * @param pneX
     * @param pSW  西南角坐标
     * @return AreaWrapper(封装矩形的面积及其四个顶点)
     */
    private AreaWrapper calculateDiagonal(double pneX, Coordinate pSW) {
        // The NE corner's y is read from the upper-chain segment spanning pneX, so the corner lies
        // on the boundary; SW (2,1) and NE (6,5) give area 4 × 4 = 16.
        int tmpNEX = searchReverseInsert(pneX);
        double pneY = calculateY(xRecord[tmpNEX - 1], yRecord[tmpNEX - 1], xRecord[tmpNEX], yRecord[tmpNEX], pneX);
        double area = (pneY - pSW.y) * (pneX - pSW.x);
        AreaWrapper ans = new AreaWrapper();
        ans.area = area;
        ans.setCor1(pSW);
        ans.setCor2(new Coordinate(pSW.x, pneY));
        ans.setCor3(new Coordinate(pneX, pSW.y));
        ans.setCor4(new Coordinate(pneX, pneY));
        return ans;
    }

    /**
     * 如果边界比较胖，那么用西北角-东南角对角(与上面的互变)
     */
    private void searchOppositeDiagonal() {
        // With x from 0 to 10 and the highest vertex at 8, min(8, 5) = 5 and pnwX = 2.5.
        double pnwX = (xRecord[0] + Math.min(xRecord[polyMaxY], xRecord[0] + (xRecord[polyMaxX]-xRecord[0])/2D)) / 2D;
        int tmpNWY = searchReverseInsert(pnwX);
        double pnwY = calculateY(xRecord[tmpNWY - 1], yRecord[tmpNWY - 1], xRecord[tmpNWY], yRecord[tmpNWY], pnwX);
        if (pnwX == xRecord[0]) { // the highest vertex tops a vertical left edge: take its midpoint
            pnwY = (yRecord[0] + pnwY) / 2D;
        }
        Coordinate pNW = new Coordinate(pnwX, pnwY);//找到西北角
        int tmpRigBun = searchPeriod(pnwY);
        double high = calculateX(xRecord[tmpRigBun - 1], yRecord[tmpRigBun - 1], xRecord[tmpRigBun], yRecord[tmpRigBun], pnwY);//找到playterbun的右侧界
        // leftBoundarypnwY is the lower-chain y straight below the NW corner;
        // calculateOppositeDiagonal keeps the bottom edge at or above it.
        int leftBoundarypnwX = searchInsert(pnwX);
        double leftBoundarypnwY = calculateY(xRecord[leftBoundarypnwX - 1], yRecord[leftBoundarypnwX - 1], xRecord[leftBoundarypnwX], yRecord[leftBoundarypnwX], pnwX);//与左侧边的下端点
        double low = Math.max(xRecord[polyMinY], pnwX);
        while (low <= high - minInterval) {
            double mid = (high + low) / 2F;
            AreaWrapper wrapMid = calculateOppositeDiagonal(mid, pNW, leftBoundarypnwY);
            AreaWrapper wrapRig = calculateOppositeDiagonal(mid + probeStep, pNW, leftBoundarypnwY);
            double areaMid = wrapMid.getArea();
            double areaRight = wrapRig.getArea();
            if (Math.abs(areaMid - result.area) < areaTolerance) {
                result = wrapMid;
                break;
            }
            if (areaMid > result.area) {
                result = wrapMid;
            }
            if (areaMid < areaRight) {
                low = mid;
            } else {
                high = mid + probeStep;
            }
        }
    }

    /**
     * 输入东南角x值来计算矩形面积
     *
     * @param pseX
     * @param pNW                 西北角坐标
     * @param leftBoundarypnwY    左侧边的下端点
     * @return AreaWrapper(封装矩形的面积及其四个顶点)
     */
    private AreaWrapper calculateOppositeDiagonal(double pseX, Coordinate pNW, double leftBoundarypnwY) {
        // NW (2,8), SE x 6 with lower-chain y 1 and floor 3 give bottom 3 and area 5 × 4 = 20.
        int tmpSEX = searchInsert(pseX);
        double pseY = calculateY(xRecord[tmpSEX - 1], yRecord[tmpSEX - 1], xRecord[tmpSEX], yRecord[tmpSEX], pseX);
        if (leftBoundarypnwY > pseY) {
            pseY = leftBoundarypnwY;
        }
        double area = (pNW.y - pseY) * (pseX - pNW.x);
        AreaWrapper ans = new AreaWrapper();
        ans.area = area;
        ans.setCor1(new Coordinate(pNW.x, pseY));
        ans.setCor2(pNW);
        ans.setCor3(new Coordinate(pseX, pseY));
        ans.setCor4(new Coordinate(pseX, pNW.y));
        return ans;
    }

    /**
     * 简单映射,输入两点计算位于其中间的x值对应y值
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2 两点坐标
     * @param x  输入点
     * @return y
     */
    private double calculateY(double x1, double y1, double x2, double y2, double x) {
        // Linear interpolation along the segment: (0,0) to (2,4) at x 1 gives 2.
        return (x - x1) / (x2 - x1) * (y2 - y1) + y1;
    }

    /**
     * 简单映射,输入两点计算位于其中间的y值对应x值
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2 两点坐标
     * @param y  输入点
     * @return x
     */
    private double calculateX(double x1, double y1, double x2, double y2, double y) {
        // calculateY with the axes swapped: (0,0) to (4,2) at y 1 gives x 2.
        return (y - y1) / (y2 - y1) * (x2 - x1) + x1;
    }

    /**
     * 二分辅助工具,用于找到x值在哪两个节点(顺时针点序)之间
     *
     * @param target x值
     * @return 折线节点下标
     */
    private int searchInsert(double target) {
        // The lower chain 0..polyMaxX has ascending x. The method returns the first index from 1
        // whose x is at least target, so target lies on segment i-1..i.
        int left = 1;
        int right = polyMaxX;
        while (left <= right) {
            int mid = (left + right) / 2;
            if (xRecord[mid] == target) {
                return mid;
            }
            if (xRecord[mid] > target) {
                right = mid - 1;
            } else {
                left = mid + 1;
            }
        }
        // With x 0, 2, 5 and polyMaxX 2, target 3 gives 2, so 3 lies on segment 1..2, between 2
        // and 5.
        return left;
    }

    /**
     * 二分辅助工具,用于找到x值在哪两个节点(逆时针点序)之间
     * @param target x值
     * @return 折线节点下标
     */
    private int searchReverseInsert(double target) {
        // The upper chain has x falling, so the comparisons are mirrored: the result is the first
        // index whose x is at most target, and target lies on segment i-1..i; x 5, 3, 0 at indices
        // 2..4 with target 4 give 3.
        int right = xRecord.length - 1;
        int left = polyMaxX;
        while (left <= right) {
            int mid = (left + right) / 2;
            if (xRecord[mid] == target) {
                return mid;
            }
            if (xRecord[mid] > target) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }
        return left;
    }

    /**
     * 二分辅助工具,用于找到y值在某边界之间
     * @param target y值
     * @return polyMinY-polyMaxY中的某个节点下标
     */
    private int searchPeriod(double target) {
        // The right chain has y rising; the result is the first index whose y is at least target,
        // so target lies on segment i-1..i.
        int left = polyMinY;
        int right = polyMaxY;
        while (left <= right) {
            int mid = (left + right) / 2;
            if (yRecord[mid] == target) {
                return mid;
            }
            if (yRecord[mid] > target) {
                right = mid - 1;
            } else {
                left = mid + 1;
            }
        }
        return left;
    }

    /**
     * 辅助方法：把轮廓的起始位置调整到x最小的点
     *
     * @param cors
     * @param bboxMinX
     */
    private void arrangeSequence(Coordinate[] cors, double bboxMinX) {
        // lefPiv is the next write slot; rigPiv reads the ring from its start for the wrap-around
        // part.
        int lefPiv = 0;
        int rigPiv = 0;
        int length = cors.length;
        double minX = bboxMinX;
        boolean find = false;
        this.xRecord = new double[length];
        this.yRecord = new double[length];
        // The loop stops before the ring's closing duplicate. It copies from the vertex at minX that
        // the lower chain leaves from (the lower end of a vertical left edge) to the end.
        for (int i = 0; i < length - 1; i++) {
            if (cors[i].x == minX && cors[i + 1].x != minX) {
                find = true;
            }
            if (find) {
                xRecord[lefPiv] = cors[i].x;
                yRecord[lefPiv++] = cors[i].y;
            }
        }
        // Ring (0,1),(0,0),(2,0),(2,1),(0,1) with minX 0 starts at (0,0), and this loop appends
        // (0,1) after (2,1).
        while (lefPiv < length - 1) {
            xRecord[lefPiv] = cors[rigPiv].x;
            yRecord[lefPiv++] = cors[rigPiv++].y;
        }
        // The closing entry repeats the new start, so segment i-1..i also covers the last edge.
        xRecord[length - 1] = xRecord[0];
        yRecord[length - 1] = yRecord[0];
    }

    /**
     * 找到边界中的一些特殊点
     */
    private void locateInterval() {
        // Strict comparisons give ties to the earliest index.
        double localMinY = Double.MAX_VALUE;
        double localMaxX = -Double.MAX_VALUE;
        double localMaxY = -Double.MAX_VALUE;
        for (int i = 0; i < xRecord.length; i++) {
            if (yRecord[i] < localMinY) {
                localMinY = yRecord[i];
                polyMinY = i;
            }
            if (xRecord[i] > localMaxX) {
                localMaxX = xRecord[i];
                polyMaxX = i;
            }
            // Index 0 is skipped, so when vertex 0 is highest the closing copy at length-1 is
            // chosen and searchPeriod scans to the end.
            if (yRecord[i] > localMaxY && i != 0) {
                localMaxY = yRecord[i];
                polyMaxY = i;
            }
        }
    }

    /**
     * A candidate rectangle, its four corners and its area; search reads only cor1 and cor4.
     */
    private static class AreaWrapper {
        /**
         * 图片展示：
         * cor2(左上角)-----cor4(右上角)
         * |               |
         * |               |
         * cor1(左下角)-----cor3(右下角)
         */
        public Coordinate cor1, cor2, cor3, cor4;

        /**
         * Set by the code that builds the corners, not derived from them here.
         */
        public double area;

        public Coordinate getCor1() {
            return cor1;
        }

        public void setCor1(Coordinate cor1) {
            this.cor1 = cor1;
        }

        public Coordinate getCor2() {
            return cor2;
        }

        public void setCor2(Coordinate cor2) {
            this.cor2 = cor2;
        }

        public Coordinate getCor3() {
            return cor3;
        }

        public void setCor3(Coordinate cor3) {
            this.cor3 = cor3;
        }

        public Coordinate getCor4() {
            return cor4;
        }

        public void setCor4(Coordinate cor4) {
            this.cor4 = cor4;
        }

        public double getArea() {
            return area;
        }

        public void setArea(double area) {
            this.area = area;
        }
    }
}
