package internal.osp.oidp.service.protocol;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.common.audit.EventDescription;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;

/**
 * A specifier for creating a protocol support endpoint data object.
 * 
 * <p>
 * The default constructor specifies the CORS handling 
 * as not allowed and marks the endpoint as a user request.
 *
 */
public class ProtocolEndpointDataSpecifier
	extends EndpointDataSpecifier
{

	/**
	 * Creates an endpoint data signature for protocol endpoint data.
	 */
	public ProtocolEndpointDataSpecifier()
	{
		// The no-argument constructor forbids CORS and marks the endpoint as a user request. The
		// copying constructors leave these settings to the superclass and the source they copy.
		setCorsHandling(EndpointData.CorsHandling.NOT_ALLOWED);
		setUserRequest(true);
	}

	/**
	 * Copies a preconfigured signature.
	 * 
	 * @param ds the specifier to copy
	 */
	public ProtocolEndpointDataSpecifier(EndpointDataSpecifier ds)
	{
		// Takes all settings from the given specifier, including its CORS handling, rather than
		// applying the defaults above.
		super(ds);
	}
	
	/**
	 * Creates a signature from an existing Endpoint Data object.
	 * 
	 * @param ed the data from which to create the signature
	 * @throws CoreRequestException a bad signature
	 */
	public ProtocolEndpointDataSpecifier(EndpointData ed)
		throws CoreRequestException
	{
		super(ed);
	}

	/**
	 * Creates a signature from an event description.
	 * 
	 * @param event the event to be described
	 */
	public ProtocolEndpointDataSpecifier(EventDescription event)
	{
		// Takes its settings from the event description; the no-argument defaults are not applied.
		super(event);
	}

}
