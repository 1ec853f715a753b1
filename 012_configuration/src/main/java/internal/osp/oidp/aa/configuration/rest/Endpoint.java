/*
 * Models an endpoint record as read back from the server. It maps the JSON keys name, typ, desc,
 * id, is_trusted, is_enabled and is_local onto fields, and skips unknown keys because of
 * @JsonIgnoreProperties. The TYP_ constants give the integer codes carried in "typ". buildString
 * renders every field one indent level below the class line.
 */
package internal.osp.oidp.aa.configuration.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * A platform endpoint on which NAAF Client or OSP is installed.
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public class Endpoint
implements HasBuildString
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final int TYP_UNKNOWN = 1;

	public static final int TYP_WINDOWS_CLIENT = 2;

	public static final int TYP_NAM = 3;

	public static final int TYP_MACOS_CLIENT = 4;

	public static final int TYP_LINUX_CLIENT = 5;

	public static final int TYP_NCA = 6;

	public static final int TYP_RADIUS = 7;

	public static final int TYP_OSP = 8;


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private String m_name;
	/**
	 * Holds one of the TYP_ codes, which run from 1 to 8. If the JSON has no "typ", the field
	 * stays at its default of 0, which matches none of them.
	 */
	private int m_type;
	private String m_description;

	/**
	 * Server-assigned identifier. EndpointInfoRequest appends it to the endpoints path to fetch
	 * this record.
	 */
	private String m_id;

	private boolean m_trusted;
	private boolean m_enabled;
	private boolean m_local;


	@JsonProperty( "name" )
	public String getName()
	{
		return m_name;
	}


	protected void setName( String name )
	{
		m_name = name;
	}


	@JsonProperty( "typ" )
	public int getType()
	{
		return m_type;
	}


	protected void setType( int type )
	{
		m_type = type;
	}


	@JsonProperty( "desc" )
	public String getDescription()
	{
		return m_description;
	}


	protected void setDescription( String desc )
	{
		m_description = desc;
	}


	@JsonProperty( "id" )
	public String getId()
	{
		return m_id;
	}


	protected void setId( String id )
	{
		m_id = id;
	}


	@JsonProperty( "is_trusted" )
	public boolean isTrusted()
	{
		return m_trusted;
	}


	protected void setTrusted( boolean trusted )
	{
		m_trusted = trusted;
	}


	@JsonProperty( "is_enabled" )
	public boolean isEnabled()
	{
		return m_enabled;
	}


	protected void setEnabled( boolean enabled )
	{
		m_enabled = enabled;
	}


	@JsonProperty( "is_local" )
	public boolean isLocal()
	{
		return m_local;
	}


	/**
	 * Unlike the other setters this one is public, so code outside the package can mark a fetched
	 * endpoint as local.
	 */
	public void setLocal( boolean isLocal )
	{
		m_local = isLocal;
	}


	@Override
	public StringBuilder buildString( StringBuilder sb, int level )
	{
		StringUtil.toStringSimpleClass( sb, this, level );
		StringUtil.toString( sb, "Name", getName(), level + 1 );
		StringUtil.toString( sb, "Type", getType(), level + 1 );
		StringUtil.toString( sb, "Description", getDescription(), level + 1 );
		StringUtil.toString( sb, "Identifier", getId(), level + 1 );
		StringUtil.toString( sb, "Enabled", isEnabled(), level + 1 );
		StringUtil.toString( sb, "Trusted", isTrusted(), level + 1 );
		StringUtil.toString( sb, "Local", isLocal(), level + 1 );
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
