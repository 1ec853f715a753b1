package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;
import java.util.Collection;

/**
 * Base class for all login session rest requests.
 */
abstract class LoginSessionRequest extends NaafRestRequest<LoginSession>
{
	/**
	 * The logon path component.
	 */
	private static final String PATH_COMPONENT_LOGON = "logon";

	/**
	 * The session path component.
	 */
	private static final String PATH_COMPONENT_SESSIONS = "sessions";

	/**
	 * The query parameter which specifies which tenant the caller is from.
	 */
	private static final String TENANT_NAME = "tenant_name";

	/**
	 * The login session id.
	 */
	private final LoginSessionId m_loginSessionId;

	/**
	 * The AA tenant name.
	 */
	private final String m_tenantName;


	/**
	 * Constructs a login session request.
	 * @param server The server to make this request on.
	 * @param loginSessionId The login session id.
	 * @param tenantName The AA tenant to which this login session belongs.
	 */
	protected LoginSessionRequest(NaafRestServer server, LoginSessionId loginSessionId, String tenantName)
	{
		super(server);

		m_loginSessionId = loginSessionId;
		m_tenantName = tenantName;
	}

	/*
	 * Inherited.
	 */
	@Override
	protected LoginSessionId getLoginSessionId()
	{
		return m_loginSessionId;
	}

	/**
	 * Gets the AA tenant name.
	 * @return The AA tenant name.
	 */
	protected String getTenantName()
	{
		return m_tenantName;
	}

	/**
	 * Gets the sensitive request header names.
	 * @param names The sensitive request header names collection.
	 */
	@Override
	protected void getSensitiveRequestHeaderNames(Collection<String> names)
	{
		// Keeps the parent's sensitive names and adds the endpoint session header names, so those
		// headers are treated as sensitive too.
		super.getSensitiveRequestHeaderNames(names);
		names.addAll(EndpointSession.getSensitiveHeaderNames());
	}

	/**
	 * Inherited.
	 */
	@Override
	protected void constructRequest(final UriConstructor uriConstructor, final HttpHeaders headers) throws NaafRestException, HttpException, IOException
	{
		// Builds the path as logon/sessions/{session id}, in that order, below whatever base path
		// the server supplies.
		uriConstructor.appendPathComponent(LoginSessionRequest.PATH_COMPONENT_LOGON).appendPathComponent(LoginSessionRequest.PATH_COMPONENT_SESSIONS).appendPathComponent(getLoginSessionId().getLoginSessionId());
		// The tenant query item is only added when a tenant name is defined; a null or undefined
		// name leaves the query untouched.
		if(StringUtil.isDefined(getTenantName()))
		{
			uriConstructor.setQueryItem(TENANT_NAME, getTenantName());
		}
		// Runs after the path and query are set, so the endpoint session adds its own parts to the
		// request last.
		getServer().getEndpointSession().toRequest(uriConstructor, headers);
	}
}
