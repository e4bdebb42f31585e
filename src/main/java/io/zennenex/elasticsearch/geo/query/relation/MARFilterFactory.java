/*
 * Builds the MAR that the relation queries consult to settle candidates by bounding box before any
 * exact geometry test. Convexity of the query polygon selects a builder: convex polygons get one
 * interior box found by ConvexMARFinder, and concave ones get a QuadTreeTiling shaped by the quad
 * depth and square settings. Either way, the result is exposed through the single contains method.
 */
package io.zennenex.elasticsearch.geo.query.relation;

import io.zennenex.lucene.geo.index.common.BBox;
import io.zennenex.lucene.geo.index.quadtree.QuadTreeTiling;
import io.zennenex.lucene.geo.util.ConvexMARFinder;
import io.zennenex.lucene.geo.util.PolygonUtil;

import com.vividsolutions.jts.geom.Polygon;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class MARFilterFactory {
    private static final Logger log = Loggers.getLogger(MARFilterFactory.class);

    private MARFilterFactory() { }

    public static MAR createMar(AbstractGeoRelationQuery.Param param, QueryConfiguration queryConfiguration) {
        // The cast throws ClassCastException for non-polygons. Both relation queries call this
        // only after an instanceof Polygon check, and they catch and log exceptions raised here.
        Polygon polygon = (Polygon) param.geometry;
        // A convex polygon gets a single interior box; a concave one gets a tiling built with the
        // configured depth and square option.
        MARBuilder builder = PolygonUtil.isConvex(polygon) ?
                new ConvexMARBuilder(polygon, param.bbox, queryConfiguration) : new ConcaveMARBuilder(polygon, param.bbox, queryConfiguration);
        return builder.create();
    }

    public interface MAR {
        /**
         * @return true if the bbox is completely contained in MAR,
         *         false otherwise
         */
        boolean contains(BBox bbox);
    }

    private static abstract class MARBuilder {
        protected Polygon polygon;
        protected BBox bbox;
        protected QueryConfiguration queryConfiguration;

        MARBuilder(Polygon polygon, BBox bbox, QueryConfiguration queryConfiguration) {
            this.polygon = polygon;
            this.bbox = bbox;
            this.queryConfiguration = queryConfiguration;
        }

        public abstract MAR create();
    }

    private static class ConvexMARBuilder extends MARBuilder {
        ConvexMARBuilder(Polygon polygon, BBox bbox, QueryConfiguration queryConfiguration) {
            super(polygon, bbox, queryConfiguration);
        }

        @Override
        public MAR create() {
            ConvexMARFinder convexMARFinder = new ConvexMARFinder(polygon, bbox);
            // The search runs once at build time, so each later contains call is only a box-in-box
            // test against this result.
            BBox interiorBBox = convexMARFinder.search();

            return new MAR() {
                @Override
                public boolean contains(BBox bbox) {
                    return interiorBBox.contain(bbox);
                }
            };
        }
    }

    private static class ConcaveMARBuilder extends MARBuilder {
        ConcaveMARBuilder(Polygon polygon, BBox bbox, QueryConfiguration queryConfiguration) {
            super(polygon, bbox, queryConfiguration);
        }

        @Override
        public MAR create() {
            // The quad depth and square flag from the configuration are passed straight through;
            // with defaults, that is depth 4 and square off.
            QuadTreeTiling quadTreeTiling = new QuadTreeTiling(polygon, bbox,
                    queryConfiguration.polygonInteriorQuadDepth(), queryConfiguration.isPolygonInteriorQuadSquare());
            // The method reference works because MAR has exactly one abstract method, so
            // containment is delegated to the tiling.
            return quadTreeTiling::contains;
        }
    }
}
