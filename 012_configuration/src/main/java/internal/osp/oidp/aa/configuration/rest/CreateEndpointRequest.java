/*
 * Builds and sends the POST that registers a new endpoint with the server's REST API, and returns
 * the identifier and secret the server assigns. Every constructor ends in the five-argument one,
 * which wraps the product id, endpoint type and hostname in a NewEndpoint. The fluent setters
 * change that same object until issueRequest serializes it as the JSON body. AuthData is the
 * optional credentials block nested in that body under "auth_data". The base URL, SSL socket
 * factory and certificate-subject setting come from AafRequestBase and are read only when the
 * request is issued.
 */
package internal.osp.oidp.aa.configuration.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.common.net.content.ObjectWriterContent;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;

import java.io.IOException;

/**
 * A request to create a new endpoint.
 */
public class CreateEndpointRequest
extends AafRequestBase
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private final NewEndpoint m_endpoint;


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public CreateEndpointRequest( String baseUrl, String productId, String hostname )
	{
		// With no type given, the endpoint is registered as TYP_UNKNOWN (1) and, through the
		// four-argument constructor, with null auth data.
		this( baseUrl, productId, hostname, Endpoint.TYP_UNKNOWN);
	}


	public CreateEndpointRequest( String baseUrl, String prodId, String hostname, AuthData data )
	{
		this( baseUrl, prodId, hostname, Endpoint.TYP_UNKNOWN, data);
	}


	public CreateEndpointRequest( String baseUrl, String prodId, String hostname, int type )
	{
		// Passes null auth data, so NewEndpoint's auth_data stays null unless setAuthData is
		// called later.
		this( baseUrl, prodId, hostname, type, null );
	}


	public CreateEndpointRequest( String baseUrl, String prodId, String hostname, int type, AuthData data )
	{
		super( baseUrl );
		// The product id becomes the endpoint's "name" and the hostname its "desc" field.
		// is_trusted starts false until setTrusted is called.
		m_endpoint = new NewEndpoint( prodId, type, hostname );
		m_endpoint.setAuthData( data );
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Configuration
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public CreateEndpointRequest setTrusted( boolean trusted )
	{
		// Changes the held NewEndpoint in place, so any call made before issueRequest is reflected
		// in the body. Returning this allows chaining.
		m_endpoint.setTrusted( trusted );
		return this;
	}


	public CreateEndpointRequest setAuthData( AuthData data )
	{
		m_endpoint.setAuthData( data );
		return this;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Operations
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Issues the request to create the endpoint.
	 * @return An object containing the identifier and secret of the new endpoint.
	 * @throws IOException A severe I/O error occurred.
	 * @throws HttpException An unexpected HTTPS protocol error occurred.
	 * @throws NaafRestException An expected NAAF HTTPS protocol error occurred.
	 */
	public CreateEndpointResponse issueRequest()
	throws IOException, HttpException, NaafRestException
	{
		// The target is the base URL with ENDPOINTS_PATH appended. Creation posts to that
		// collection path, not to an id-specific one.
		GenericURI uri = new GenericURI( getBaseUrl() );
		uri.appendPath( AafRequestBase.ENDPOINTS_PATH );

		// POST the command to the API
		JsonRequest<CreateEndpointResponse, NaafRestException> request
			= new JsonRequest<CreateEndpointResponse, NaafRestException>( HttpUtil.HttpMethod.POST, uri.toString(), new ObjectReaderContent( CreateEndpointResponse.class ),
																		  new ObjectWriterContent( m_endpoint ), NaafRestException.getFactory(), null,
																		  getSslSocketFactory(), (isIgnoreCertSubject() ? AafRequestBase.IGNORE_SUBJECT : null) );

		// Applies the shared AafRequestBase settings to the request; it has to run before issue
		// for them to affect this call.
		configureRequest( request );
		// A successful reply is read into CreateEndpointResponse. Error replies go to
		// NaafRestException's factory, which builds the NaafRestException this method declares.
		return request.issue();
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Nested Types
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static class AuthData
	implements HasBuildString
	{
		private final String m_methodId;

		private final String m_username;

		private final String m_password;


		public AuthData( String username, String password, NaafAuthMethod authType )
		{
			m_username = username;
			m_password = password;
			// The auth method is stored as its toXml() string, which is what goes out as
			// "method_id". A null authType fails here with a NullPointerException.
			m_methodId = authType.toXml();
		}


		@JsonProperty( "method_id" )
		public String getMethodId()
		{
			return m_methodId;
		}


		@JsonProperty( "user_name" )
		public String getUsername()
		{
			return m_username;
		}


		@JsonProperty( "password" )
		public String getPassword()
		{
			return m_password;
		}


		@Override
		public StringBuilder buildString( StringBuilder sb, int level )
		{
			StringUtil.toStringSimpleClass( sb, this, level );
			StringUtil.toString( sb, "Username", getUsername(), level + 1 );
			// The password is written with toStringSensitive, not the plain toString used for the
			// other fields.
			StringUtil.toStringSensitive( sb, "Password", getPassword(), level + 1 );
			StringUtil.toString( sb, "Method", getMethodId(), level + 1 );
			return sb;
		}


		@Override
		public final String toString()
		{
			return this.buildString( new StringBuilder(), 0 ).toString();
		}
	}


	/**
	 * Simple object implementation for the request data.
	 */
	private static class NewEndpoint
	implements HasBuildString
	{
		private final String m_name;
		private final int m_type;
		private final String m_description;
		private AuthData m_authData;
		/**
		 * Package-private and not final because setTrusted updates it after construction. It
		 * defaults to false, so "is_trusted" is false unless set.
		 */
		boolean m_trusted;


		public NewEndpoint( String prodId, int typ, String hostname )
		{
			m_name = prodId;
			m_type = typ;
			m_description = hostname;
		}


		@JsonProperty( "name" )
		public String getName()
		{
			return m_name;
		}


		@JsonProperty( "typ" )
		public int getType()
		{
			return m_type;
		}


		@JsonProperty( "desc" )
		public String getDescription()
		{
			return m_description;
		}


		/**
		 * Holds null unless auth data was supplied through a constructor or setAuthData.
		 */
		@JsonProperty( "auth_data" )
		public AuthData getAuthData()
		{
			return m_authData;
		}


		public void setAuthData( AuthData authData )
		{
			m_authData = authData;
		}


		@JsonProperty( "is_trusted" )
		public boolean isTrusted()
		{
			return m_trusted;
		}


		public void setTrusted( boolean trusted )
		{
			m_trusted = trusted;
		}


		@Override
		public StringBuilder buildString( StringBuilder sb, int level )
		{
			StringUtil.toStringSimpleClass( sb, this, level );
			StringUtil.toString( sb, "Name", getName(), level + 1 );
			StringUtil.toString( sb, "Type", getType(), level + 1 );
			StringUtil.toString( sb, "Description", getDescription(), level + 1 );
			StringUtil.toString( sb, "Auth data", getAuthData(), level + 1 );
			return sb;
		}


		@Override
		public final String toString()
		{
			return this.buildString( new StringBuilder(), 0 ).toString();
		}
	}
}
