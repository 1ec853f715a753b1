/*
 * Models a WS-Trust RequestSecurityToken, either built empty for sending or parsed from a DOM
 * element. Parsing reads the Context attribute, then TokenType, RequestType, AppliesTo, Claims and
 * a SAML assertion through their factories. createElement writes them back in that same order,
 * with the assertion last. The claims holder is kept non-null so addClaim and getClaims can use it
 * without checks.
 */
package internal.osp.oidp.service.wstrust.schema;

import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlCreationException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;
import internal.osp.oidp.service.wspolicy.schema.WSPAppliesTo;
import internal.osp.oidp.service.wstrust.WSTConstants;

import java.util.Collection;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An XMLBase derived class for the Ws-Trust 'RequestSecurityToken' element.
 * <p>
 * <B>Documentation Reference:</B>
 * Ws-Trust Specification <br>
 * <p>
 * Extend this class for the various WSTRequest.
 */
public abstract class WSTRequestSecurityToken extends XMLBase
{
	private static final String ELEMENT_RST = "RequestSecurityToken";
	private static final String ATTRIBUTE_CONTEXT = "Context";

	private String m_strContext;
	
	private WSTRequestType m_requestType;
	private WSTTokenType m_tokenType;
	private WSPAppliesTo m_appliesTo;
	
	private WSTClaims m_Claims;
	
	private SAMLAssertion m_Assertion;

	protected WSTRequestSecurityToken(final Properties securityProperties)
	{
		super(ELEMENT_RST,WSTConstants.WST_NS, securityProperties);
		
		// Starts with an empty claims holder, and setClaims keeps it non-null; addClaim and
		// getClaims rely on that.
		m_Claims = new WSTClaims();
	}

	/**
	 * The provider and service are used only to build the SAML assertion factory; the other
	 * children need no outside state.
	 */
	protected WSTRequestSecurityToken(final Element element, final MeProvider meProvider, final NIDPAuthenticationService service,
			final Properties securityProperties)
	{
		super(element, securityProperties);

		setContext(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTRIBUTE_CONTEXT));

		setTokenType(newInstance(element,WSTTokenType.getFactory()));
		setRequestType(newInstance(element,WSTRequestType.getFactory()));
		setAppliesTo(newInstance(element,WSPAppliesTo.getFactory()));
		setClaims(newInstance(element,WSTClaims.getFactory()));
		setAssertion(newInstance(element, SAMLAssertion.getFactory(meProvider, service, getSecurityProperties())));			
	}
	
	public void setAssertion(SAMLAssertion Assertion)
	{
		m_Assertion = Assertion;
	}

	public SAMLAssertion getAssertion()
	{
		return m_Assertion;
	}
	
	public void setContext(final String sContext)
    {
        m_strContext = sContext;
    }

    public String getContext()
    {
        return (m_strContext);
    }
    
	public WSTRequestType getRequestType()
    {
        return (m_requestType);
    }

    /**
     * Unlike the response class's token type setter, this makes no check for an empty string, so
     * any string is wrapped in a new WSTRequestType.
     */
    public void setRequestType(final String sType)
    {
        m_requestType = new WSTRequestType(sType);
    }

    public void setRequestType(final WSTRequestType reqType)
	{
		m_requestType = reqType;
	}
	
	public WSTTokenType getTokenType()
	{
		return m_tokenType;
	}
	
	public void setTokenType(final String sType)
	{
		m_tokenType = new WSTTokenType(sType);
	}
	
	public void setTokenType(final WSTTokenType tokenType)
	{
		m_tokenType = tokenType;
	}
	
	public void setClaims(final WSTClaims claims)
	{
		// A null argument becomes a fresh empty WSTClaims, which keeps the non-null invariant.
		m_Claims = (claims != null) ? claims : new WSTClaims();
	}
	
	public void setClaims(final Collection<? extends WSTClaimType> claims)
	{
		// Drops the current claims first, so passing null clears them and a collection replaces
		// the existing list rather than extending it.
		setClaims((WSTClaims)null);
		
		if (claims != null)
			for (WSTClaimType claim : claims)
				m_Claims.addClaim(claim);
	}

	public void addClaim(final String sURI, final Namespace ns)
	{
		// Delegates to WSTClaims, which falls back to the wsid identity namespace when ns is null.
		m_Claims.addClaim(sURI, ns);
	}
	
	public Collection<? extends WSTClaimType> getClaims()
	{
		return m_Claims.getClaims();
	}
		
	public WSPAppliesTo getAppliesTo()
	{
		return m_appliesTo;
	}
	
	public void setAppliesTo(final String sAddress)
	{
		m_appliesTo = new WSPAppliesTo(sAddress);
	}
	
	public void setAppliesTo(final WSPAppliesTo appliesTo)
	{
		m_appliesTo = appliesTo;
	}
	    
	/**
	 * Validates this element, then each child in the order they are written; try-with-resources
	 * closes the pushed context when done.
	 */
	public void validate(final ValidationMessages messages)
	{
		try (ValidationMessages vm = messages.pushContext(this))	{
			super.validate(vm);
			validate(vm, getTokenType());
			
			validate(vm, getRequestType());
			validate(vm, getAppliesTo());
			validate(vm, getClaims());
			validate(vm, getAssertion());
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
	public Document toDocument(Element ownerDocument) throws Exception 	{
		return (append(ownerDocument).getOwnerDocument());
	}
	
	public Element createElement(final Document document)
	{
		final Element elm = super.createElement(document);
	    // Context is written as an attribute with no namespace, matching how the parsing
	    // constructor reads it.
	    XMLUtil.setAttributeNS(elm, Namespace.NULL, ATTRIBUTE_CONTEXT, getContext());

        append(elm,getTokenType());
        append(elm,getRequestType());
        append(elm,getAppliesTo());
    	// Passes the claims field itself rather than getClaims, which returns only the collection
    	// of claim items.
    	append(elm,m_Claims);
		if(getAssertion() != null)
		{
			try
			{
				getAssertion().toDocument(elm);
			}
			catch (Exception e)
			{
				// Any failure is rethrown with the local name as a prefix, e.g.
				// "RequestSecurityToken: Error creating XML representation of SAML2 Assertion".
				// WSTRequestedSecurityToken instead logs the failure and continues.
				throw new XmlCreationException(getLocalName() + ": Error creating XML representation of SAML2 Assertion",e);
			}
		}
				
		return (elm);
	}
}
