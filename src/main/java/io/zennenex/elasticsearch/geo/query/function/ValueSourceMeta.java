/*
 * Holds a function's description in a mutable object filled through setters, with no checks. Any
 * field left unset reads as null. GeoFunctionRegistry keys each meta by getName when it registers
 * it, so the name must be set before then.
 */
package io.zennenex.elasticsearch.geo.query.function;

import io.zennenex.elasticsearch.geo.query.common.Types;

/**
 * Describes one geo function: its registered name, the type of its result, and the factory that
 * builds its value source from a field and the query params.
 */
public class ValueSourceMeta {

  private String name;
  private Types.Type returnType;
  private BaseGeoValueSource.Factory factory;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Types.Type getReturnType() {
    return returnType;
  }

  public void setReturnType(Types.Type returnType) {
    this.returnType = returnType;
  }

  public BaseGeoValueSource.Factory getFactory() {
    return factory;
  }

  public void setFactory(BaseGeoValueSource.Factory factory) {
    this.factory = factory;
  }
}
