/*
 * Parses, serializes and executes geo_function_query. fromXContent fills shape_field, function,
 * params, value, boost and name from JSON. doWriteTo and the stream constructor move the same
 * fields across the transport, with value written and read last as a generic value. On the shard,
 * doToQuery converts value to the function's declared return type and builds a GeoFilterQuery from
 * the value source and field that validate supplies.
 */
package io.zennenex.elasticsearch.geo.query.function;

import io.zennenex.elasticsearch.geo.query.common.Types;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.apache.lucene.search.Query;
import org.elasticsearch.common.ParseField;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.index.query.QueryParseContext;
import org.elasticsearch.index.query.QueryShardContext;
import org.elasticsearch.index.query.QueryShardException;

/**
 * geo_function_query: keeps the documents whose geo function result on shape_field equals value.
 * value is kept as given and converted to the function's return type on the shard.
 */
public class GeoFunctionQueryBuilder extends BaseGeoQueryBuilder<GeoFunctionQueryBuilder> {

  public static final String NAME = "geo_function_query";

  private static final ParseField VALUE_FIELD = new ParseField("value");

  /**
   * Holds whatever the JSON gave: a String, Number or Boolean from objectText, until doToQuery
   * converts it.
   */
  private Object value;

  public GeoFunctionQueryBuilder() {

  }

  public GeoFunctionQueryBuilder(StreamInput in) throws IOException {
    super(in);
    // Must be read after super(in), because doWriteTo writes value after the parent's fields.
    value = in.readGenericValue();
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  protected void doWriteTo(StreamOutput out) throws IOException {
    super.doWriteTo(out);
    out.writeGenericValue(value);
  }

  @Override
  protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    builder.startObject(NAME);
    super.doXContent(builder, params);
    builder.field(VALUE_FIELD.getPreferredName(), value);
    printBoostAndQueryName(builder);
    builder.endObject();
  }

  @Override
  protected Query doToQuery(QueryShardContext context) throws IOException {
    // Validation runs before conversion, so its errors are reported before any conversion error.
    ValidationResult validationResult = validate(context);
    Object typedValue;
    try {
      // The target type comes from the registry entry for function. An IllegalArgumentException
      // from Types.convert becomes a QueryShardException that names both the value and the
      // function.
      typedValue = Types.convert(value, GeoFunctionRegistry.getMeta(function).getReturnType());
    } catch (IllegalArgumentException e) {
      throw new QueryShardException(context, "failed to convert value[" + value + "] for function["
          + function + "]", e);
    }
    // The query gets the raw params map and the converted value, not the value as typed.
    GeoFilterQuery query = new GeoFilterQuery(validationResult.getBaseGeoValueSource());
    query.setShapeField(validationResult.getWkbField());
    query.setFunction(function);
    query.setParams(params);
    query.setValue(typedValue);
    return query;
  }

  @Override
  protected boolean doEquals(GeoFunctionQueryBuilder other) {
    // Objects.equals compares the unconverted values, so a query with the string "5" and one with
    // the number 5 are not equal.
    return super.doEquals(other) && Objects.equals(value, other.value);
  }

  @Override
  protected int doHashCode() {
    return Objects.hash(super.doHashCode(), value);
  }

  @Override
  public String getWriteableName() {
    return NAME;
  }

  /**
   * Reads the body of the geo_function_query object up to its closing brace. shape_field,
   * function and value are required; params is an object.
   */
  public static Optional<GeoFunctionQueryBuilder> fromXContent(QueryParseContext parseContext)
      throws IOException {
    XContentParser parser = parseContext.parser();
    GeoFunctionQueryBuilder builder = new GeoFunctionQueryBuilder();
    String currentFieldName = null;
    XContentParser.Token token;
    // The parser is already inside the query's object, and the loop consumes tokens up to its
    // closing brace.
    while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
      if (token == XContentParser.Token.FIELD_NAME) {
        currentFieldName = parser.currentName();
      } else if (token == XContentParser.Token.START_OBJECT && PARAMS_FIELD.match(currentFieldName)) {
        // params must be an object. An array or scalar under params matches no branch and fails
        // below.
        builder.params = parser.map();
      } else if (token.isValue() && SHAPE_FIELD.match(currentFieldName)) {
        builder.shapeField = parser.text();
      } else if (token.isValue() && FUNCTION_FIELD.match(currentFieldName)) {
        builder.function = parser.text();
      } else if (token.isValue() && VALUE_FIELD.match(currentFieldName)) {
        // An object or array given as value matches no branch and fails below.
        builder.value = parser.objectText();
      } else if (token.isValue() && BOOST_FIELD.match(currentFieldName)) {
        builder.boost(parser.floatValue());
      } else if (token.isValue() && NAME_FIELD.match(currentFieldName)) {
        builder.queryName(parser.text());
      } else {
        // Also reached by a known key with the wrong kind of token, for example shape_field given
        // as an object.
        throw new ParsingException(parser.getTokenLocation(),
            "[" + NAME + "] query does not support [" + currentFieldName + "]");
      }
    }
    // Required fields are checked only after the whole object is read, so key order does not
    // matter. The reported location is the closing brace.
    if (builder.shapeField == null) {
      throw new ParsingException(parser.getTokenLocation(), SHAPE_FIELD.getPreferredName() + " is required");
    }
    if (builder.function == null) {
      throw new ParsingException(parser.getTokenLocation(), FUNCTION_FIELD.getPreferredName() + " is required");
    }
    if (builder.value == null) {
      throw new ParsingException(parser.getTokenLocation(), VALUE_FIELD.getPreferredName() + " is required");
    }
    return Optional.of(builder);
  }
}
