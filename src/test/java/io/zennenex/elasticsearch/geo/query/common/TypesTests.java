/*
 * Checks Types.convert from strings and numbers into each Types.Type and its errors on bad input.
 * It also checks each type's Matcher for equality and range tests, including the type's own min
 * and max used as bounds.
 */
package io.zennenex.elasticsearch.geo.query.common;

import com.vividsolutions.jts.geom.Geometry;
import org.elasticsearch.test.ESTestCase;

public class TypesTests extends ESTestCase {

    public void testConvertGivesTheJavaTypeOfEachType() {
        assertEquals(5, Types.convert("5", Types.Type.Integer));
        assertEquals(5L, Types.convert(5, Types.Type.Long));
        assertEquals(2.5f, Types.convert(2.5, Types.Type.Float));
        assertEquals(2.5, Types.convert("2.5", Types.Type.Double));
        assertEquals("7", Types.convert(7, Types.Type.String));
        // Boolean conversion ignores case and turns any other text, such as "yes", into false.
        assertEquals(true, Types.convert("TRUE", Types.Type.Boolean));
        assertEquals(false, Types.convert("yes", Types.Type.Boolean));
        assertTrue(Types.convert("POINT (1 2)", Types.Type.Geometry) instanceof Geometry);
        assertNull(Types.convert(null, Types.Type.Integer));

        // A decimal string is rejected for Integer rather than truncated.
        expectThrows(NumberFormatException.class, () -> Types.convert("2.5", Types.Type.Integer));
        IllegalArgumentException e = expectThrows(IllegalArgumentException.class,
                () -> Types.convert("POINT (1", Types.Type.Geometry));
        assertEquals("failed to parse [geometry] type: POINT (1", e.getMessage());
    }

    public void testMatchersCompareConvertedValues() {
        // Each row holds a type, a value, an equal value and a different one. The String row shows
        // matching is case-sensitive, and the Geometry row shows that a line with its points
        // reversed does not match.
        for (Object[] c : new Object[][] {
                {Types.Type.Boolean, "true", "true", "false"},
                {Types.Type.Integer, "3", "3", "4"},
                {Types.Type.Long, "3", "3", "4"},
                {Types.Type.Float, "0.5", "0.5", "0.25"},
                {Types.Type.Double, "0.5", "0.5", "0.25"},
                {Types.Type.String, "ST_Point", "ST_Point", "st_point"},
                {Types.Type.Geometry, "LINESTRING (0 0, 1 1)", "LINESTRING (0 0, 1 1)", "LINESTRING (1 1, 0 0)"}}) {
            Types.Type type = (Types.Type) c[0];
            Matcher matcher = Types.getMatcher(type);
            assertTrue(type.name(), matcher.match(Types.convert(c[1], type), Types.convert(c[2], type)));
            assertFalse(type.name(), matcher.match(Types.convert(c[1], type), Types.convert(c[3], type)));
        }
    }

    public void testMatchRangeReadsTheTypeBoundsAsOpenEnds() {
        for (Types.Type type : new Types.Type[] {Types.Type.Integer, Types.Type.Long, Types.Type.Float, Types.Type.Double}) {
            Matcher matcher = Types.getMatcher(type);
            Object five = Types.convert(5, type);
            Object ten = Types.convert(10, type);
            // The arguments are value, lower, upper, include lower and include upper. With the
            // type's min and max as exclusive bounds, -7 stays inside, while an exclusive upper
            // bound of 10 leaves 10 out.
            assertTrue(type.name(), matcher.matchRange(Types.convert(-7, type), type.getMin(), ten, false, false));
            assertFalse(type.name(), matcher.matchRange(ten, type.getMin(), ten, false, false));
            assertTrue(type.name(), matcher.matchRange(ten, five, type.getMax(), false, false));
            // At 5, the inclusive lower bound matches and the exclusive one does not.
            assertTrue(type.name(), matcher.matchRange(five, five, ten, true, false));
            assertFalse(type.name(), matcher.matchRange(five, five, ten, false, true));
            assertTrue(type.name(), matcher.matchRange(ten, type.getMin(), type.getMax(), false, false));
        }
        Matcher strings = Types.getMatcher(Types.Type.String);
        assertTrue(strings.matchRange("b", "a", "c", false, false));
        // For strings a null bound is open, yet an exclusive upper bound of "c" still excludes
        // "c".
        assertFalse(strings.matchRange("c", null, "c", false, false));
        assertTrue(strings.matchRange("c", "b", null, false, false));
        // Range matching throws for Boolean and Geometry.
        expectThrows(UnsupportedOperationException.class,
                () -> Types.getMatcher(Types.Type.Boolean).matchRange(true, null, null, true, true));
        expectThrows(UnsupportedOperationException.class,
                () -> Types.getMatcher(Types.Type.Geometry).matchRange(null, null, null, true, true));
    }
}
