package internal.osp.oidp.service.wstrust;

import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML Wrapper Class for the 'RequestedSecurityToken' Element
 * defined by the WS-Trust Specification.
 */
public class WSTRequestedSecurityToken extends XMLBase
{
	private final NIDPAuthenticationService m_service;

	private SAMLAssertion m_Assertion;

	/**
	 * The meProvider is captured by the anonymous factory and reaches only the parsing
	 * constructor, where the nested SAML assertion factory needs it.
	 */
	public static XMLBaseFactory<WSTRequestedSecurityToken> getFactory(final MeProvider meProvider, final NIDPAuthenticationService service,
			final Properties securityProperties)
	{
		return (new WSTBaseFactory<WSTRequestedSecurityToken>(WSTConstants.ELM_RSTd, service, securityProperties) {
			@Override
			public WSTRequestedSecurityToken newInstance(final Element element)
			{
				return new WSTRequestedSecurityToken(element, meProvider, getService(), getSecurityProperties());
			}
		});
	}
	
	/**
	 * Creates an empty WSTRequestedSecurityToken instance with the Ws-Trust namespace.
	 */
	public WSTRequestedSecurityToken(final NIDPAuthenticationService service, final Properties securityProperties)
	{
		super(WSTConstants.ELM_RSTd, WSTConstants.WST_NS, securityProperties);
		m_service = service;
	}

	/**
	 * Parsing constructor: m_service must be set before the assertion is read, because the
	 * assertion factory takes getService().
	 */
	private WSTRequestedSecurityToken(final Element element, final MeProvider meProvider, final NIDPAuthenticationService service,
			final Properties securityProperties)
	{
		super(element, securityProperties);
		m_service = service;
		// If no assertion child is found the assertion is left null; createElement and validate
		// then have to cope with that null.
		setAssertion(newInstance(element, SAMLAssertion.getFactory(meProvider, getService(), getSecurityProperties())));
	}

	protected NIDPAuthenticationService getService()
	{
		return m_service;
	}

	public void setAssertion(SAMLAssertion Assertion)
	{
		m_Assertion = Assertion;
	}

	public SAMLAssertion getAssertion()
	{
		return m_Assertion;
	}

	@Override
    public void validate(final ValidationMessages messages)
    {
        // The pushed context is closed by try-with-resources, so messages added below are tied to
        // this element.
        try (ValidationMessages vm = messages.pushContext(this))
        {
            super.validate(vm);
            validate(vm,getAssertion());
        }
        
    }

	/**
	 * Renders the current xml element to document string.
	 * 
	 * @return XML representation of this instance.
	 * @throws Exception if creation of XML document fails.
	 */
	public String toDocumentString() throws Exception
	{
		return (XMLUtil.documentToString(toDocument()));
	}

	/**
	 * Renders the current xml element to document.
	 * 
	 * @return the document containing this element.
	 * @throws Exception if creation of XML document fails.
	 */
	public Document toDocument() throws Exception {
		return (toDocument(null));
	}

	/**
	 * Renders the current wstrust element to document.
	 * 
	 * @param ownerDocument the containing document.
	 * @return the document containing this element.
	 * @throws Exception if creation of XML document fails.
	 */
	public Document toDocument(Element ownerDocument) throws Exception {
		return (append(ownerDocument).getOwnerDocument());
	}

	/**
	 * Creates a XMLElement representation for this WSTRequestedSecurityToken.
	 * 
	 * @param ownerDocument Document instance.
	 * @return XMLElement instance.
	 */
	public Element createElement(Document ownerDocument)
	{
		// Failure to render the assertion is logged, not thrown, so the caller still gets this
		// element, possibly without its assertion. Logging goes through getService(), which must
		// be non-null at that point.
		Element elm = super.createElement(ownerDocument);
		try {
			if(getAssertion() != null)
				getAssertion().toDocument(elm);
		} catch (Throwable th) {
			StackUtil.logThrowable("Unexpected error creating XML representation of SAML assertion", th, getService().getLogging());
		}
		return (elm);
	}

}
