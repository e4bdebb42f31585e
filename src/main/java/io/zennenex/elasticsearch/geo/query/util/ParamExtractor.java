/*
 * Reads typed values from a parameter map given at construction and builds a JTS geometry from a
 * string parameter in a chosen text format. A missing key, or a value that cannot be converted,
 * raises IllegalArgumentException.
 */
package io.zennenex.elasticsearch.geo.query.util;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import org.locationtech.spatial4j.context.jts.JtsSpatialContext;

public class ParamExtractor {
    private Map<String, Object> params;

    public ParamExtractor(Map<String, Object> params) {
        this.params = Objects.requireNonNull(params, "input [params] is null");
    }

    /**
     * Only tests that the key is present; it does not look at the value.
     */
    private void checkParam(String key) {
        if (!params.containsKey(key)) {
            throw new IllegalArgumentException("missing param[" + key + "]");
        }
    }

    public int getInteger(String key) {
        checkParam(key);
        Object value = params.get(key);
        int result;
        // Any Number is narrowed with intValue, so 3.9 becomes 3; other values go through their
        // string form, where "3.9" fails to parse as int.
        if (value instanceof Number) {
            result = ((Number) value).intValue();
        } else {
            try {
                result = Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("failed to parse as [int] for param[" + key + "]: " + value.toString(), e);
            }
        }
        return result;
    }

    public double getDouble(String key) {
        checkParam(key);
        Object value = params.get(key);
        double result;
        // Numbers widen directly; strings such as "2.5" or "1e3" are parsed by Double.parseDouble.
        if (value instanceof Number) {
            result = ((Number) value).doubleValue();
        } else {
            try {
                result = Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("failed to parse as [double] for param[" + key + "]: " + value.toString(), e);
            }
        }
        return result;
    }

    public String getString(String key) {
        checkParam(key);
        // A present value that is not a String makes this cast throw ClassCastException.
        return (String) params.get(key);
    }

    public Geometry getGeometry(String valueKey, String formatKey) {
        // The format key is optional and defaults to WKT; it is trimmed and lowercased, so " WKT "
        // selects the WKT case. The value key is required through getString.
        String format = (String) params.get(formatKey);
        if (format == null) {
            format = "wkt";
        } else {
            format = format.trim().toLowerCase(Locale.ENGLISH);
        }
        String shape = getString(valueKey);
        Geometry geometry = null;
        switch (format) {
            case "wkt":
                // Geometries are built with the geometry factory of the geographic JTS spatial
                // context.
                WKTReader wktReader = new WKTReader(JtsSpatialContext.GEO.getGeometryFactory());
                try {
                    geometry = wktReader.read(shape);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("failed to parse geometry in format[" + format + "]: " + shape, e);
                }
                break;
            case "geojson":
                // accepted but not parsed: the result stays null
                break;
            default:
                throw new IllegalArgumentException("unsupported format[" + format + "]: " + shape);
        }
        return geometry;
    }
}
