/*
 * Models a WS-Trust RequestSecurityTokenResponse that carries a TokenType and a
 * RequestedSecurityToken. A factory captures the MeProvider, service and security properties and
 * hands them to the parsing constructor. That constructor passes them down to the
 * RequestedSecurityToken factory so the nested SAML assertion can be built. createElement declares
 * the WS-Trust namespace and writes TokenType before the RequestedSecurityToken, and validate and
 * buildString follow the same order.
 */
package internal.osp.oidp.service.wstrust.schema;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.wstrust.WSTBaseFactory;
import internal.osp.oidp.service.wstrust.WSTConstants;
import internal.osp.oidp.service.wstrust.WSTRequestedSecurityToken;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An XMLBase derived class for the Ws-Trust 'RequestSecurityTokenResponse' element.
 * <p>
 * <B>Documentation Reference:</B>
 * Ws-Trust Specification <br>
 */
public class WSTRequestSecurityTokenResponse extends XMLBase
{
	private static final String TAG_NAME = "RequestSecurityTokenResponse";
	
	private final NIDPAuthenticationService m_service;
	
	private WSTRequestedSecurityToken m_Token;

	/**
	 * Set only by the parsing constructor; an instance created empty has a null provider.
	 */
	private MeProvider m_Me;
	private WSTTokenType m_tokenType;
	
	public static XMLBaseFactory<WSTRequestSecurityTokenResponse> getFactory(final MeProvider me,
			final NIDPAuthenticationService service, final Properties securityProperties)
	{
		// The anonymous factory keeps me from the enclosing call, while service and properties
		// come from the WSTBaseFactory fields.
		return (new WSTBaseFactory<WSTRequestSecurityTokenResponse>(TAG_NAME, service, securityProperties) {
			@Override public WSTRequestSecurityTokenResponse newInstance(final Element element)
			{
				return new WSTRequestSecurityTokenResponse(element, me, getService(), getSecurityProperties());
			}
		});		
	}
	
	/**
	 * Creates an empty WSTRequestSecurityTokenResponse instance with the Ws-Trust namespace.
	 */
	public WSTRequestSecurityTokenResponse(final NIDPAuthenticationService service, final Properties securityProperties)
	{
		super(TAG_NAME, WSTConstants.WST_NS, securityProperties);
		m_service = service;
	}

	private WSTRequestSecurityTokenResponse(final Element element, final MeProvider me, final NIDPAuthenticationService service,
			final Properties securityProperties)
	{
		super(element, securityProperties);
		// Must be assigned before the nested parse below, which reads it back through getService.
		m_service = service;
		
		setMeProvider(me);
		
		setTokenType(newInstance(element, WSTTokenType.getFactory()));
		// The RequestedSecurityToken factory gets the same provider and service, and it forwards
		// them to SAMLAssertion.getFactory.
		setRSTd(newInstance(element, WSTRequestedSecurityToken.getFactory(me, getService(), getSecurityProperties())));
	}

	protected NIDPAuthenticationService getService()
	{
		return m_service;
	}
	
	/**
	 * Sets the Ws-Trust request TokenType.
	 * 
	 * @param sTokenType the Ws-Trust request TokenType.
	 */
	public void setTokenType(final String sTokenType)
	{
		// A string that StringUtil.isDefined rejects clears the token type to null instead of
		// being wrapped in a WSTTokenType.
		if (StringUtil.isDefined(sTokenType))
			setTokenType(new WSTTokenType(sTokenType));
		else
			setTokenType((WSTTokenType)null);
	}
	
	/**
	 * Protected, so outside code sets the token type through the string overload.
	 */
	protected void setTokenType(final WSTTokenType tokenType)
	{
		m_tokenType = tokenType;
	}
	
	protected MeProvider getMeProvider()
	{
		return m_Me;
	}
	
	protected void setMeProvider(final MeProvider me)
	{
		m_Me = me;
	}
	
	public WSTTokenType getTokenType()
	{
		return m_tokenType;
	}
	
	public WSTRequestedSecurityToken getRSTd()
	{
		return m_Token;
	}
	
	public void setRSTd(final WSTRequestedSecurityToken token)
	{
		m_Token = token;
	}
	
	public Document toDocument() throws Exception
	{
		return toDocument(null);
	}

	public Document toDocument(final Element ownerDocument) throws Exception
	{
		return append(ownerDocument).getOwnerDocument();
	}
	
	/**
	 * Renders the current WSTRequestSecurityTokenResponse to document string.
	 * 
	 * @return XML representation of the WSTRequestSecurityTokenResponse instance
	 * @throws Exception if creation of XML document fails.
	 */
	public String toDocumentString() throws Exception
	{
		return (XMLUtil.documentToString(toDocument()));
	}

	@Override
	public void validate(final ValidationMessages messages)
	{
		// Validates this element, then the token type, then the requested token, all inside a
		// context pushed for this response.
		try (ValidationMessages vm = messages.pushContext(this))
		{
	        super.validate(vm);
	        validate(vm,getTokenType());
	        validate(vm,getRSTd());
        }
	}

	/**
	 * Creates an XML element for this WSTRequestSecurityTokenResponse.
	 * 
	 * @param ownerDocument document the XML element is added to.
	 * @return XMLElement instance.
	 */
	public Element createElement(final Document ownerDocument)
	{
		final Element elm = super.createElement(ownerDocument);
		
        // Puts a declaration of the WS-Trust namespace on this element before the children are
        // appended.
        XMLUtil.declareNamespace(elm,WSTConstants.WST_NS);

		append(elm,getTokenType());
		append(elm,getRSTd());
		
		return (elm);
	}
	
	public StringBuilder buildString(final StringBuilder sb, final int nIndent)
	{
		// Appends the token type and the requested token one indent level deeper than this
		// element.
		StringBuilder buff = super.buildString(sb,nIndent);
		
		StringUtil.toString(buff,getTokenType(),nIndent + 1);
		StringUtil.toString(buff,getRSTd(),nIndent + 1);
		return (buff);
	}	
}
