package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.common.net.content.ObjectWriterContent;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;
import java.util.Collection;

/**
 * A login next request.
 */
public class LogonNext extends LogonRequest<DoLogonResult>
{
	/**
	 * The next path component.
	 */
	private static final String PATH_COMPONENT_NEXT = "next";

	/**
	 * The logon session.
	 */
	private final LogonSession m_session;

	/**
	 * The method identifier to use.
	 */
	private final NaafMethodInstance m_methodId;

	/**
	 * The AAF tenant name.
	 */
	private final String m_aafTenantName;

	/**
	 * The tenant name may be null; it is still passed on as is in the posted data.
	 */
	public LogonNext(NaafRestServer server, LogonSession session, NaafMethodInstance methodId, String aafTenantName)
	{
		super(server);
		m_session = session;
		m_methodId = methodId;
		m_aafTenantName = aafTenantName;
	}

	/**
	 * Gets the session.
	 * @return The session.
	 */
	protected LogonSession getSession()
	{
		return m_session;
	}

	/**
	 * Gets the method identifier.
	 * @return The method identifier.
	 */
	protected NaafMethodInstance getMethodId()
	{
		return m_methodId;
	}

	/**
	 * Gets the AAF tenant name.
	 * @return The AAF tenant name.
	 */
	protected String getAafTenantName()
	{
		return m_aafTenantName;
	}

	/**
	 * Inherited.
	 */
	@Override
	protected void getSensitiveRequestMemberNames(Collection<String> memberNames)
	{
		// Replaces rather than extends the parent's list, marking the endpoint session id in the
		// body as sensitive.
		memberNames.add("endpoint_session_id");
	}

	/**
	 * Inherited.
	 */
	@Override
	protected void constructRequest(final UriConstructor uriConstructor, final HttpHeaders headers) throws NaafRestException, HttpException, IOException
	{
		// The parent adds "logon" first, which gives logon/{logon process id}/next.
		super.constructRequest(uriConstructor, headers);
		uriConstructor.appendPathComponent(getSession().getLogonProcessId());
		uriConstructor.appendPathComponent(LogonNext.PATH_COMPONENT_NEXT);
	}

	/**
	 * Inherited.
	 */
	@Override
	public DoLogonResult issueRequest() throws HttpException, NaafRestException, IOException, JSONParseException
	{
		// Posts a fresh PostData whose getters are read when the body is written, so the endpoint
		// session id is fetched at that time.
		return issuePost(new ObjectReaderContent<>(DoLogonResult.class), new ObjectWriterContent<PostData>(new PostData()));
	}

	/**
	 * The post data of the next request.
	 */
	protected class PostData extends HasTxnImpl
	{
		/**
		 * Gets the method id.
		 * @return The method id.
		 */
		@JsonProperty("method_id")
		public String getMethodId()
		{
			return LogonNext.this.getMethodId().getMethodIdentifier();
		}

		/**
		 * Gets the endpoint session id.
		 * @return The endpoint session id.
		 */
		@JsonProperty("endpoint_session_id")
		public String getEndpointSessionId()
		{
			// A failure to get the endpoint session is logged at debug level and sends a null id,
			// so the request is still posted.
			try
			{
				return getServer().getEndpointSession().getSessionId();
			}
			catch (IOException | HttpException e)
			{
				getServer().getLogger().logDebug(getServer().getLoggableName() + ": unexpected error while issuing AA chain \"next\" request.", e);
				return null;
			}
		}

		/**
		 * Gets the AAF tenant name. (Null if the tenant name was not specified.)
		 * @return The AAF tenant name.
		 */
		@JsonProperty("tenant_name")
		public String getAafTenantName()
		{
			return LogonNext.this.getAafTenantName();
		}
	}
}
