/*
 * Common Elasticsearch query-builder state for geo function queries: a geo_shape field, a
 * registered function name and its parameters. The stream constructor and doWriteTo carry these
 * fields between nodes and must read and write them in the same order. The same fields are
 * rendered to XContent and used for equality and hashing. At shard level, validate checks the
 * field mapping and turns the function name into a value source through GeoFunctionRegistry.
 */
package io.zennenex.elasticsearch.geo.query.function;

import io.zennenex.elasticsearch.geo.mapper.CustomIndexGeoShapeFieldMapper;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.ParseField;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.mapper.GeoShapeFieldMapper;
import org.elasticsearch.index.mapper.MappedFieldType;
import org.elasticsearch.index.query.AbstractQueryBuilder;
import org.elasticsearch.index.query.QueryShardContext;
import org.elasticsearch.index.query.QueryShardException;

/**
 * QB is the concrete subclass type, so AbstractQueryBuilder's typed equality and fluent methods
 * work on it.
 */
public abstract class BaseGeoQueryBuilder<QB extends BaseGeoQueryBuilder<QB>> extends
    AbstractQueryBuilder<QB> {

  private static final Logger log = Loggers.getLogger(BaseGeoQueryBuilder.class);

  /**
   * JSON key names that doXContent writes for the three fields.
   */
  protected static final ParseField SHAPE_FIELD = new ParseField("shape_field");
  protected static final ParseField FUNCTION_FIELD = new ParseField("function");
  protected static final ParseField PARAMS_FIELD = new ParseField("params");

  protected String shapeField;
  protected String function;
  protected Map<String, Object> params;

  public BaseGeoQueryBuilder() {

  }

  /**
   * Reads shapeField, function and params in exactly the order doWriteTo writes them; changing one
   * side alone breaks transport between nodes.
   */
  public BaseGeoQueryBuilder(StreamInput in) throws IOException {
    super(in);
    shapeField = in.readString();
    function = in.readString();
    params = in.readMap();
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

  public Map<String, Object> getParams() {
    return params;
  }

  public void setParams(Map<String, Object> params) {
    this.params = params;
  }

  @Override
  protected void doWriteTo(StreamOutput out) throws IOException {
    // writeString rejects null, so shapeField and function must be set before the builder is
    // serialized.
    out.writeString(shapeField);
    out.writeString(function);
    out.writeMap(params);
  }

  @Override
  protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    builder.field(SHAPE_FIELD.getPreferredName(), shapeField)
        .field(FUNCTION_FIELD.getPreferredName(), function);
    // params is optional in the rendered output: a null map leaves the key out instead of writing
    // a null value.
    if (this.params != null) {
      builder.field(PARAMS_FIELD.getPreferredName()).map(this.params);
    }
  }

  @Override
  protected boolean doEquals(QB other) {
    // All three fields are compared by value; params uses Map.equals, so the order of its keys
    // does not matter.
    return Objects.equals(shapeField, other.shapeField) &&
        Objects.equals(function, other.function) &&
        Objects.equals(params, other.params);
  }

  @Override
  protected int doHashCode() {
    return Objects.hash(shapeField, function, params);
  }

  /**
   * Pairs the value source built for the function with the field name it reads geometries from.
   */
  protected static class ValidationResult {

    private final BaseGeoValueSource baseGeoValueSource;
    private final String wkbField;

    public ValidationResult(BaseGeoValueSource baseGeoValueSource, String wkbField) {
      this.baseGeoValueSource = baseGeoValueSource;
      this.wkbField = wkbField;
    }

    public BaseGeoValueSource getBaseGeoValueSource() {
      return baseGeoValueSource;
    }

    public String getWkbField() {
      return wkbField;
    }
  }

  /**
   * Checks run in order: field mapping type, then custom index enabled, then function registered,
   * then value source creation, and the first failure throws QueryShardException. For example, a
   * shapeField mapped as keyword fails the first check with "actual is keyword", and an unmapped
   * field reports "actual is null".
   */
  protected ValidationResult validate(QueryShardContext context) {
    MappedFieldType fieldType = context.fieldMapper(this.shapeField);
    if (!(fieldType instanceof GeoShapeFieldMapper.GeoShapeFieldType)) {
      throw new QueryShardException(context, "expecting geo_shape field: " + this.shapeField
          + "; actual is " + (fieldType == null ? null : fieldType.typeName()));
    }

    if (!CustomIndexGeoShapeFieldMapper.isCustomIndex(context.getMapperService(), fieldType.name())) {
      throw new QueryShardException(context, "custom_index is disabled on field[" + this.shapeField
          + "]");
    }

    BaseGeoValueSource.Factory factory = GeoFunctionRegistry.getFactory(function);
    if (factory == null) {
      throw new QueryShardException(context, "function not found for function[" + function + "]");
    }

    BaseGeoValueSource baseGeoVS;
    try {
      // Any exception from the factory, such as a bad or missing parameter, is wrapped with the
      // function name and kept as the cause.
      baseGeoVS = factory.create(this.shapeField, params);
    } catch (Exception e) {
      throw new QueryShardException(context, "create value source exception for function["
          + function + "]", e);
    }

    // wkbField is the same shapeField name the value source was created with.
    return new ValidationResult(baseGeoVS, this.shapeField);
  }


}
