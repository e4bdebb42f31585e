/*
 * Filter query that accepts a document when a geo function's value for it equals a configured
 * value. The function name selects the return type through GeoFunctionRegistry, the type selects
 * the Matcher, and the resulting predicate compares each document's value with value. Documents
 * whose function value is null never match.
 */
package io.zennenex.elasticsearch.geo.query.function;

import io.zennenex.elasticsearch.geo.query.common.Matcher;
import io.zennenex.elasticsearch.geo.query.common.Types;

import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class GeoFilterQuery extends BaseGeoFilterQuery {

  private static final Logger log = Loggers.getLogger(GeoFilterQuery.class);

  private String shapeField;
  private String function;
  private Map<String, Object> params;
  private Object value;

  public GeoFilterQuery(BaseGeoValueSource geoValueSource) {
    super(geoValueSource);
  }

  @Override
  protected MatchPredicate createMatchPredicate(BaseGeoValueSource.BaseGeoFunctionValues geoFunctionValues) {
    // function must be set and registered before a scorer is created, because the meta is looked
    // up here. value must already have the return type, such as an Integer for an Integer
    // function, or the matcher's cast fails.
    Types.Type type = GeoFunctionRegistry.getMeta(function).getReturnType();
    Matcher matcher = Types.getMatcher(type);
    switch (type) {
      case String:
        // String results come from strVal, and every other type comes from objectVal, so subclass
        // values must give the matching type through the right accessor.
        return doc -> {
          String result = geoFunctionValues.strVal(doc);
          if (result == null) {
            return false;
          }
          return matcher.match(result, value);
        };

      default:
        return doc -> {
          Object result = geoFunctionValues.objectVal(doc);
          if (result == null) {
            return false;
          }
          return matcher.match(result, value);
        };
    }
  }

  public String getShapeField() {
    return shapeField;
  }

  public void setShapeField(String shapeField) {
    this.shapeField = shapeField;
  }

  public String getFunction() {
    return function;
  }

  public void setFunction(String function) {
    this.function = function;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public Map<String, Object> getParams() {
    return params;
  }

  public void setParams(Map<String, Object> params) {
    this.params = params;
  }
}
