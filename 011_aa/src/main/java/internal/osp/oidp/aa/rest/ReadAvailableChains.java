/*
 * Builds a GET to the logon/chains path with the user name, event and tenant name as query items,
 * and parses the response into LogonChains. The base request class calls constructRequest, adds
 * the txn query item when a tracking id is set, and then issues the call with retry. If the server
 * answers that the endpoint session was not found, the base class resets that session and calls
 * constructRequest again. In that case the endpoint session values below are read again.
 */
package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;
import java.util.Collection;

public class ReadAvailableChains
	extends NaafRestRequest<LogonChains>
{
	/**
	 * constructor
	 */
	public ReadAvailableChains(NaafRestServer server, String username, String eventName, String aafTenantName)
	{
		super(server);
		m_username = username;
		m_eventName = eventName;
		m_aafTenantName = aafTenantName;
	}

	public String getUsername()
	{
		return m_username;
	}

	public String getEventName()
	{
		return m_eventName;
	}

	public String getAafTenantName()
	{
		return m_aafTenantName;
	}

	/**
	 * Adds the endpoint session's header names to those found by the base class. When FINEST
	 * logging is on, the base class then masks these headers in the log unless the show-all
	 * property is set.
	 */
	@Override
	protected void getSensitiveRequestHeaderNames(Collection<String> nameCollection)
	{
		super.getSensitiveRequestHeaderNames(nameCollection);
		nameCollection.addAll(EndpointSession.getSensitiveHeaderNames());
	}

	@Override
	protected void constructRequest(UriConstructor uriBuilder, HttpHeaders headers) throws NaafRestException, HttpException, IOException
	{
		// The path parts go first, and the query items follow in the order shown.
		uriBuilder.appendPathComponent(PATH_COMPONENT_LOGON).appendPathComponent(PATH_COMPONENT_CHAINS);

		// add the query items
		uriBuilder.setQueryItem(NAME_USER_NAME, getUsername());
		uriBuilder.setQueryItem(NAME_EVENT, getEventName());
		uriBuilder.setQueryItem(NAME_AAF_TENANT_NAME, getAafTenantName());

		// The session is fetched from the server on each call, so a retry after a session reset
		// picks up the new session.
		getServer().getEndpointSession().toRequest(uriBuilder, headers);
	}

	@Override
	public LogonChains issueRequest()
		throws HttpException, NaafRestException, IOException, JSONParseException
	{
		return(issueGet(new ObjectReaderContent<LogonChains>(LogonChains.class)));
	}

	//--------------------------------------------
	// Private

	private static final String PATH_COMPONENT_LOGON = "logon";
	private static final String PATH_COMPONENT_CHAINS = "chains";
	private static final String NAME_USER_NAME = "user_name";
	private static final String NAME_EVENT = "event";
	private static final String NAME_AAF_TENANT_NAME = "tenant_name";

	private final String m_username;
	private final String m_eventName;
	private final String m_aafTenantName;
}
