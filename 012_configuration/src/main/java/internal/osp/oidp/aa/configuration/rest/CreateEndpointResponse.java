/*
 * Holds the JSON reply to an endpoint creation: the "id" and "secret" the server assigned, filled
 * through the annotated properties.
 */
package internal.osp.oidp.aa.configuration.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * A response from a request to create a new endpoint.
 */
public class CreateEndpointResponse
implements HasBuildString
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private String m_id;
	private String m_secret;


	@JsonProperty( "id" )
	public String getId()
	{
		return m_id;
	}


	protected void setId( String id )
	{
		m_id = id;
	}


	@JsonProperty( "secret" )
	public String getSecret()
	{
		return m_secret;
	}


	protected void setSecret( String secret )
	{
		m_secret = secret;
	}


	@Override
	public StringBuilder buildString( StringBuilder sb, int level )
	{
		StringUtil.toStringSimpleClass( sb, this, level );
		StringUtil.toString( sb, "Identifier", getId(), level + 1 );
		// The secret goes through toStringSensitive, while the identifier is written with the
		// plain toString.
		StringUtil.toStringSensitive( sb, "Secret", getSecret(), level + 1 );
		return sb;
	}


	@Override
	public final String toString()
	{
		// Renders from indent level 0. Being final, the text can only be changed by overriding
		// buildString.
		return this.buildString( new StringBuilder(), 0 ).toString();
	}
}
