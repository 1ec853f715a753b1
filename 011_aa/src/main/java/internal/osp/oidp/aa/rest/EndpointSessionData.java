/*
 * Holds the endpoint id and endpoint name that the server returns for an endpoint session. Jackson
 * fills both fields through the annotated setters and ignores any other members in the response.
 * buildString writes the class name, then both values one indent level deeper, and the final
 * toString starts that output at indent 0.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * The data of an endpoint session as read from the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EndpointSessionData implements HasBuildString
{
	private String m_endpointId;
	private String m_endpointName;

	@JsonProperty("endpoint_id")
	public String getEndpointId()
	{
		return m_endpointId;
	}

	@JsonProperty("endpoint_id")
	public void setEndpointId(String endpointId)
	{
		m_endpointId = endpointId;
	}

	@JsonProperty("endpoint_name")
	public String getEndpointName()
	{
		return m_endpointName;
	}

	@JsonProperty("endpoint_name")
	public void setEndpointName(String endpointName)
	{
		m_endpointName = endpointName;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		// Unlike the session id, both values here are printed as they are, including when they are
		// null.
		StringUtil.toStringSimpleClass(sb, this, indent);
		StringUtil.toString(sb, "Endpoint identifier", getEndpointId(), indent + 1);
		StringUtil.toString(sb, "Endpoint name", getEndpointName(), indent + 1);
		return sb;
	}

	@Override
	public final String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}
}
