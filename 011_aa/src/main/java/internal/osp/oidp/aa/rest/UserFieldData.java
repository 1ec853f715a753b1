/*
 * Holds an endpoint session identifier and an open set of named field values, maps both to and
 * from JSON, and prints them as indented text for logging.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * POJO that is a user field data item.
 *
 */
public class UserFieldData
extends HasTxnImpl implements HasBuildString
{
  private String m_endpointSessionId;
  /**
   * Created up front so that buildString can call getData().toString() without a null check when
   * setData is never called; setData replaces this object outright.
   */
  private Data m_data = new Data();

  @JsonProperty("endpoint_session_id")
  public void setEndpointSessionId(String endpointSessionId)
  {
    m_endpointSessionId = endpointSessionId;
  }

  @JsonProperty("endpoint_session_id")
  public String getEndpointSessionId()
  {
    return m_endpointSessionId;
  }

  @JsonProperty("data")
  public void setData(Data data)
  {
    m_data = data;
  }

  @JsonProperty("data")
  public Data getData()
  {
    return m_data;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Data
  {
    private final Map<String, Object> m_fields = new HashMap<>();

    /**
     * With JsonAnyGetter, Jackson writes each map entry as its own property of the data object
     * instead of nesting the entries under a fields key.
     */
    @JsonAnyGetter
    public Map<String, Object> getFields()
    {
      return m_fields;
    }

    /**
     * Jackson calls this once for each JSON property under data that has no other mapping, so any
     * key lands here; a repeated key overwrites the earlier value.
     */
    @JsonAnySetter
    public void setFields(String key, Object value)
    {
      m_fields.put(key, value);
    }

    @Override
    public String toString()
    {
      // No separator goes between pairs, so entries a=1 and b=2 give "Key: a, Value: 1Key: b,
      // Value: 2", in HashMap iteration order.
      final StringBuilder sb = new StringBuilder();
      m_fields.forEach((key, value) -> {
        sb.append("Key: ");
        sb.append(key);
        sb.append(", Value: ");
        sb.append(value);
      });
      return sb.toString();
    }
  }

  @Override
  public StringBuilder buildString(StringBuilder sb, int indentLevel)
  {
    StringUtil.toStringSimpleClass(sb, this, indentLevel);
    StringUtil.toString(sb, "Endpoint Session ID", getEndpointSessionId(),
      indentLevel + 1);
    StringUtil.toString(sb, "Fields", getData().toString(), indentLevel + 1);
    return sb;
  }

  @Override
  public final String toString()
  {
    return buildString(new StringBuilder(), 0).toString();
  }
}
