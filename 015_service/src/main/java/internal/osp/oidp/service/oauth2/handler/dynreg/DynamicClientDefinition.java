/*
 * Holds one dynamically registered OAuth2 client: the template it was built from, a token
 * identifier, registration metadata taken from the JSON request, and the resulting
 * CFGOAuth2Client. Instances are built from a registration request, copied from another
 * definition, or read back from a DynClientDefinition element in the CFGO namespace through the
 * shared factory. createElement writes the same attributes that the element constructor reads,
 * plus the client as a child element, so the two must be changed together. The last-update time
 * and the cluster-message flag are the only state that changes after construction, apart from the
 * token identifier.
 */
package internal.osp.oidp.service.oauth2.handler.dynreg;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class  DynamicClientDefinition extends
		XMLBase
{
	private static final String TAG_NAME = "DynClientDef";

	private static final String ATTR_TEMPLATE_ID = "templateId";
	private static final String ATTR_TOKEN_ID = "tokenId";
	private static final String ATTR_LAST_UPDATE = "lastUpdate";

	/**
	 * Single factory that turns a DynClientDef element in the CFGO namespace into an instance
	 * through the private element constructor.
	 */
	private static final XMLBaseFactory<DynamicClientDefinition> FACTORY =
		new XMLBaseFactoryImpl<DynamicClientDefinition>(CFGOConstants.CFGO_NS,
			TAG_NAME)
		{
		@Override
		public DynamicClientDefinition newInstance(final Element element)
		{
			return new DynamicClientDefinition(element);
		}
	};

	public static XMLBaseFactory<DynamicClientDefinition> getFactory()
	{
		return FACTORY;
	}

	private final String m_templateId;
	private final String m_tokenEndpointAuthMethod;
	private final String m_softwareId;
	private final String m_softwareVersion;
	private final CFGOAuth2Client m_client;
	/**
	 * A value of -1 means no issue time is known; every constructor and both XML paths use -1 for
	 * that case.
	 */
	private final long m_clientIdIssuedAt;
	private String m_tokenId;
	/**
	 * Zero means the definition has never been stamped; it is written to and read from XML with
	 * zero as the default.
	 */
	private long m_lastUpdateTime;

	/**
	 * In-memory only: createElement never writes it, so a definition read from XML always starts
	 * with it false.
	 */
	private boolean m_fromClusterMessage;

	/**
	 * The token identifier starts as null and the last-update time as zero until the setters are
	 * called.
	 */
	public DynamicClientDefinition(final String templateId,
		final CFGOAuth2Client client, final DynamicJsonClient jsonClient)
	{
		super(TAG_NAME, CFGOConstants.CFGO_NS);

		m_templateId = templateId;
		m_tokenEndpointAuthMethod = jsonClient.getTokenEndpointAuthMethod();
		m_softwareId = jsonClient.getSoftwareId();
		m_softwareVersion = jsonClient.getSoftwareVersion();
		// Any non-positive issue time becomes -1, so a JSON value of 0 is stored as -1 and a value
		// of 1700 is kept unchanged.
		m_clientIdIssuedAt = jsonClient.getClientIdIssuedAt() > 0L ?
			jsonClient.getClientIdIssuedAt() : -1L;
		m_client = client;
	}

	/**
	 * The copy gets a new CFGOAuth2Client built from the source's client and the source's token
	 * identifier. Its last-update time starts at zero and its cluster flag is false.
	 */
	public DynamicClientDefinition(final DynamicClientDefinition source)
	{
		super(source);

		m_templateId = source.getTemplateId();
		m_tokenEndpointAuthMethod = source.getTokenEndpointAuthMethod();
		m_softwareId = source.getSoftwareId();
		m_softwareVersion = source.getSoftwareVersion();
		m_clientIdIssuedAt = source.getClientIdIssuedAt();
		m_client = new CFGOAuth2Client(source.getClient());
		setTokenId(source.getTokenId());
	}

	/**
	 * Reads the attributes without a namespace, using the same names that createElement writes,
	 * and reads the client from a child element through its factory.
	 */
	private DynamicClientDefinition(final Element element)
	{
		super(element);

		m_templateId =
			XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TEMPLATE_ID);
		setTokenId(XMLUtil.getAttributeNS(element, Namespace.NULL,
			ATTR_TOKEN_ID));
		m_tokenEndpointAuthMethod = XMLUtil.getAttributeNS(element,
			Namespace.NULL, "token_endpoint_auth_method");
		m_softwareId = XMLUtil.getAttributeNS(element, Namespace.NULL,
			"software_id");
		m_softwareVersion = XMLUtil.getAttributeNS(element, Namespace.NULL,
			"software_version");
		m_clientIdIssuedAt = XMLUtil.getLongAttributeNS(element,
			Namespace.NULL, "client_id_issued_at", -1L);
		m_client = newInstance(element, CFGOAuth2Client.getFactory());
		m_lastUpdateTime =
			XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_LAST_UPDATE,
				0L);
	}

	public String getTemplateId()
	{
		return m_templateId;
	}

	public String getTokenId()
	{
		return m_tokenId;
	}

	public void setTokenId(final String tokenId)
	{
		m_tokenId = tokenId;
	}

	public String getTokenEndpointAuthMethod()
	{
		return m_tokenEndpointAuthMethod;
	}

	public String getSoftwareId()
	{
		return m_softwareId;
	}

	public String getSoftwareVersion()
	{
		return m_softwareVersion;
	}

	public long getClientIdIssuedAt()
	{
		return m_clientIdIssuedAt;
	}

	public CFGOAuth2Client getClient()
	{
		return m_client;
	}

	public long getLastUpdateTime()
	{
		return m_lastUpdateTime;
	}

	/**
	 * Stamps the current wall-clock time in milliseconds. There is no setter that takes an
	 * explicit value.
	 */
	public void setLastUpdateTime()
	{
		m_lastUpdateTime = System.currentTimeMillis();
	}

	public boolean isFromClusterMessage()
	{
		return m_fromClusterMessage;
	}

	/**
	 * The flag can only be raised; nothing here clears it.
	 */
	public void setFromClusterMessage()
	{
		m_fromClusterMessage = true;
	}

	/**
	 * The attribute names and defaults (-1 for the issue time, 0 for the last update) must match
	 * the element constructor so that a round trip keeps the values.
	 */
	@Override
	public Element createElement(final Document document)
	{
		final Element element = super.createElement(document);

		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TEMPLATE_ID,
			getTemplateId());
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TOKEN_ID,
			getTokenId());
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LAST_UPDATE,
			getLastUpdateTime(), 0L);
		XMLUtil.setAttributeNS(element, Namespace.NULL,
			"token_endpoint_auth_method",
			getTokenEndpointAuthMethod());
		XMLUtil.setAttributeNS(element, Namespace.NULL,
			"software_id", getSoftwareId());
		XMLUtil.setAttributeNS(element, Namespace.NULL,
			"software_version", getSoftwareVersion());
		XMLUtil.setAttributeNS(element, Namespace.NULL,
			"client_id_issued_at", getClientIdIssuedAt(), -1L);

		append(element, getClient());

		return element;
	}

	@Override
	public StringBuilder buildString(final StringBuilder builder, final int indent)
	{
		final StringBuilder result = super.buildString(builder, indent);

		StringUtil.toString(result, "Template identifier", getTemplateId(), indent + 1);
		StringUtil.toString(result, "Token identifier", getTokenId(), indent + 1);
		StringUtil.toString(result, "Token endpoint auth method",
			getTokenEndpointAuthMethod(), indent + 1);
		StringUtil.toString(result, "Software identifier", getSoftwareId(), indent + 1);
		StringUtil.toString(result, "Software version", getSoftwareVersion(), indent + 1);

		// Times are printed only when positive, so the -1 and 0 placeholders stay out of the
		// output; these lines use the caller's indent rather than indent + 1.
		if(getClientIdIssuedAt() > 0L)
		{
			StringUtil.toStringLogDate(result, "Client identifier issued at",
				getClientIdIssuedAt(), indent);
		}

		if(getLastUpdateTime() > 0L)
		{
			StringUtil.toStringLogDate(result, "Definition last updated at",
				getLastUpdateTime(), indent);
		}

		StringUtil.toString(result, getClient(), indent + 1);

		return result;
	}
}
