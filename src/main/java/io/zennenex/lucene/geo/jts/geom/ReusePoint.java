/*
 * A JTS Point whose coordinates can be replaced in place by calling Point's non-public init method
 * through reflection. The Method is looked up once when the class loads and made accessible, and
 * class initialisation fails if it is absent; each instance then builds its own MethodHandle from
 * it.
 */
package io.zennenex.lucene.geo.jts.geom;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import org.elasticsearch.common.SuppressForbidden;

@SuppressForbidden(reason = "Class.getDeclaredMethod(String, Class[]); " +
                    "AccessibleObject.setAccessible(boolean)")
public class ReusePoint extends Point {
    private final static Method initMethod;
    private final MethodHandle initMethodHandle;

    static {
        try {
            initMethod = Point.class.getDeclaredMethod("init", CoordinateSequence.class);
            initMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public ReusePoint(CoordinateSequence coordinates, GeometryFactory factory) {
        super(coordinates, factory);
        final MethodHandles.Lookup lookup = MethodHandles.lookup();
        try {
            initMethodHandle = lookup.unreflect(initMethod);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("failed to create method handle for init() in Point", e);
        }
    }

    public void reset(CoordinateSequence coordinates) {
        try {
            // invokeExact needs the call's static types to match the handle's exactly, hence the
            // cast to Point; any failure is rethrown unchecked, and the cached envelope is cleared
            // only after a successful call.
            initMethodHandle.invokeExact((Point) this, coordinates);
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
        this.envelope = null;
    }
}
