/*
 * Turns an HTTP error reply from the server into an exception that carries the parsed NaafError.
 * Request classes pass getFactory() to JsonRequest. Its Factory accepts JSON replies and calls the
 * private constructor, which deserializes the body with a freshly built ObjectMapper; on an
 * IOException it substitutes a client-side NaafError describing the failure. The is... methods
 * then classify the failure by pairing the HTTP status with the values checked by
 * NaafError.isErrorReason. A HasServerCapabilities can be attached afterwards and falls back to an
 * empty default.
 */
package internal.osp.oidp.aa.configuration.rest;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.TSFBuilder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.HttpExceptionFactory;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;

/**
 * Exception when failed attempt to register an endpoint or retrieve endpoint details.
 */
public class NaafRestException
extends HttpException
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final int SC_ENDPOINT_SESSION_NOT_FOUND = 433;

	/**
	 * These codes are compared directly with getHttpStatus. 433 and 444 are also checked against
	 * the body, while 434 is decided by status alone.
	 */
	public static final int SC_LOGIN_SESSION_NOT_FOUND = 434;

	public static final int SC_LOGON_PROCESS_NOT_FOUND = 444;

	/**
	 * getFactory hands this one shared instance to every request. The factory holds no state.
	 */
	private static final HttpExceptionFactory<NaafRestException> FACTORY = new Factory();

	private static final HasServerCapabilities DEFAULT_SERVER_CAPABILITIES = new DefaultServerCapabilities();

	/**
	 * A system property read each time a mapper is built. When true, newMapperInstance turns off
	 * Jackson's thread-local buffer recycling.
	 */
	private static final String PROP_DISABLE_THREAD_LOCAL = "internal.osp.common.jackson.ObjectMapperFactory.disable-thread-local";


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Static Accessors
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static HttpExceptionFactory<NaafRestException> getFactory()
	{
		return FACTORY;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private final NaafError m_error;

	/**
	 * Never null: it starts at the shared default, and setServerCapabilities replaces a null
	 * argument with that same default.
	 */
	private HasServerCapabilities m_serverCapabilities = DEFAULT_SERVER_CAPABILITIES;


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Configuration
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public String getMessage()
	{
		StringBuilder sb = new StringBuilder();
		// Example: a base message "X" yields "X:" and a newline, followed by the NaafError
		// rendered at indent level 1.
		sb.append( super.getMessage() ).append( ":\n" );
		StringUtil.toString( sb, this.getError(), 1 );
		return sb.toString();
	}


	public NaafError getError()
	{
		return m_error;
	}


	public HasServerCapabilities getServerCapabilities()
	{
		return m_serverCapabilities;
	}


	public void setServerCapabilities( HasServerCapabilities capabilities )
	{
		m_serverCapabilities = (capabilities != null ? capabilities : DEFAULT_SERVER_CAPABILITIES);
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Error Classification
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public boolean isUserNotFound()
	{
		return (this.getHttpStatus() == 404 && this.getError().isErrorReason( NaafError.NAME_AU_ERROR, NaafError.LOCATION_SERVER, NaafError.REASON_USER_NOT_FOUND ));
	}


	public boolean isUserMissing()
	{
		// ACCESS_DENIED is shared with isBadEndpointSecret and isLogonProcessExpired. Only the
		// status tells them apart: 400 here, 403 and 444 there.
		return (this.getHttpStatus() == 400 && this.getError().isErrorReason( NaafError.NAME_AU_ERROR, NaafError.LOCATION_SERVER, NaafError.REASON_ACCESS_DENIED ));
	}


	public boolean isEndpointNotFound()
	{
		// RESOURCE_NOT_FOUND appears in three checks. Status 404 means the endpoint, 433 its
		// session, and 444 the logon process.
		return (this.getHttpStatus() == 404 && this.getError().isErrorReason( NaafError.NAME_AU_ERROR, NaafError.LOCATION_SERVER, NaafError.REASON_RESOURCE_NOT_FOUND ));
	}


	public boolean isBadEndpointSecret()
	{
		return (this.getHttpStatus() == 403 && this.getError().isErrorReason( NaafError.NAME_AU_ERROR, NaafError.LOCATION_SERVER, NaafError.REASON_ACCESS_DENIED ));
	}


	public boolean isEndpointSessionNotFound()
	{
		return (this.getHttpStatus() == NaafRestException.SC_ENDPOINT_SESSION_NOT_FOUND && this.getError().isErrorReason( NaafError.NAME_AU_ERROR, NaafError.LOCATION_SERVER, NaafError.REASON_RESOURCE_NOT_FOUND ));
	}


	public boolean isEndpointDisabled()
	{
		// Same status (400) as isUserMissing, told apart by the RESOURCE_DISABLED reason.
		return (this.getHttpStatus() == 400 && this.getError().isErrorReason( NaafError.NAME_AU_ERROR, NaafError.LOCATION_SERVER, NaafError.REASON_RESOURCE_DISABLED ));
	}


	public boolean isLogonProcessNotFound()
	{
		return (this.getHttpStatus() == NaafRestException.SC_LOGON_PROCESS_NOT_FOUND && this.getError().isErrorReason( NaafError.NAME_AU_ERROR, NaafError.LOCATION_SERVER, NaafError.REASON_RESOURCE_NOT_FOUND ));
	}


	public boolean isLogonProcessExpired()
	{
		// Same 444 status as isLogonProcessNotFound. The ACCESS_DENIED reason, instead of
		// RESOURCE_NOT_FOUND, is what marks expiry.
		return (this.getHttpStatus() == NaafRestException.SC_LOGON_PROCESS_NOT_FOUND && this.getError().isErrorReason( NaafError.NAME_AU_ERROR, NaafError.LOCATION_SERVER, NaafError.REASON_ACCESS_DENIED ));
	}


	public boolean isOtpCannotSend()
	{
		// Checks only the top-level reason, case-insensitively, with no status or entry test. A
		// null reason yields false.
		return NaafError.REASON_OTP_CANT_SEND.equalsIgnoreCase( this.getError().getReason() );
	}


	public boolean isVoiceCannotCall()
	{
		return NaafError.REASON_VOICE_CANNOT_CALL.equalsIgnoreCase( this.getError().getReason() );
	}


	public boolean isLoginSessionNotFound()
	{
		// Decided by the 434 status alone; the body is not consulted.
		return this.getHttpStatus() == NaafRestException.SC_LOGIN_SESSION_NOT_FOUND;
	}


	public boolean isInternalServerError()
	{
		return (this.getHttpStatus() == 500);
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Helper Methods
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private NaafRestException( int statusCode, InputStream content, Charset charset )
	{
		// The status is handed to HttpException before the body is read, so it is kept even when
		// parsing fails.
		super( statusCode );

		NaafError error;

		try
		{
			// Unmarshall the JSON payload
			final ObjectMapper mapper = NaafRestException.newMapperInstance();
			InputStreamReader reader = new InputStreamReader( content, charset );
			// A reply with extra keys still parses, since both the mapper and NaafError ignore
			// unknown properties.
			error = mapper.readValue( reader, NaafError.class );
		}
		catch( IOException ex )
		{
			// Create an error object that captures this exception
			error = new NaafError();
			NaafError.Error details = new NaafError.Error();
			// The substitute holds a single client-located entry whose description is the
			// exception text. Its status and reason stay null.
			details.setName( "Unexpected Exception" );
			details.setLocation( NaafError.LOCATION_CLIENT );
			details.setDescription( ex.toString() );
			error.setErrors( Collections.singleton( details ) );
		}

		// Remember the error for later inspection
		m_error = error;
	}


	private static ObjectMapper newMapperInstance()
	{
		// Prepare the JSON factory
		TSFBuilder<?, ?> builder = JsonFactory.builder();
		// Defaults to false when the property is absent, which leaves thread-local recycling on.
		if( PropertiesUtil.getBooleanProperty( System.getProperties(), PROP_DISABLE_THREAD_LOCAL, false ) )
		{
			builder.configure( JsonFactory.Feature.USE_THREAD_LOCAL_FOR_BUFFER_RECYCLING, false );
		}
		JsonFactory factory = builder.build();

		// Create a new mapper to convert between JSON text and objects
		ObjectMapper mapper = new ObjectMapper( factory );
		mapper.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );

		return mapper;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Nested Types
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Factory that creates exceptions from NAAF error responses.
	 */
	private static class Factory
	implements HttpExceptionFactory<NaafRestException>
	{
		@Override
		public NaafRestException newException( int httpStatus, String contentTypeHeader, InputStream content, MediaType mediaType, Charset charset )
		throws IOException
		{
			// The content-type header and media type are not passed on. The constructor always
			// parses the body as JSON in the given charset.
			return new NaafRestException( httpStatus, content, charset );
		}


		@Override
		public Collection<? extends MediaType> getSupportedMediaTypes()
		{
			// Declares JSON as the only media type this factory handles.
			return Collections.singleton( MediaType.APPLICATION_JSON );
		}
	}


	/**
	 * Features supported by the AA web server.
	 */
	private static class DefaultServerCapabilities
	implements HasServerCapabilities
	{
		// No capabilities by default
	}
}
