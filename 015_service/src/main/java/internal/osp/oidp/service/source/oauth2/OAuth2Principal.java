package internal.osp.oidp.service.source.oauth2;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * A principal used to represent an entity authenticated through OAuth2.
 *
 */
public class OAuth2Principal extends NIDPPrincipal
{

    /** The encapsulating element for this principal.  Used by the XML classes.  */
    private static final QName QNAME = new QName("o2pr", Namespace.NULL);

	/**
	 * These are set from the constructor arguments or read from XML attributes. The XML path does
	 * not apply notEmpty to them.
	 */
	private String m_accessToken;
	private String m_refreshToken;

	/** Constants * */
	private static final String ATTR_ACCESS_TOKEN  = "at";
	/**
	 * These attribute names must match between the toXML and read paths, or a round trip through
	 * XML loses the tokens.
	 */
	private static final String ATTR_REFRESH_TOKEN = "rt";

	/**
	 * Creates a new <code>OAuth2Principal</code> from all the specified attributes.
	 *
     * @param service			service which generated this principal
	 * @param authSourceId		ID of the authentication source creating this principal
	 * @param guid				GUID of the principal
	 * @param userName			name of the user represented by this principal, may not be <code>null</code> or empty
     * @param accessToken       the access token associated with this principal may not be <code>null</code> or empty
	 */
	public OAuth2Principal(NIDPAuthenticationService service, String authSourceId, String guid, String userName,
			String accessToken)
	{
	    // The principal starts with no refresh token; one can only be added later through
	    // setRefreshToken.
	    super(service, authSourceId, guid);

	    setUserName(userName);
	    setAccessToken(accessToken);
    }

	/**
	 * Constructs a new <code>OAuth2Principal</code> from the specified XML.
     *
     * @param service	    service which generated this principal
	 * @param element		element that contains the data required to build a <code>OAuth2Principal</code>
     **/
    public OAuth2Principal(final NIDPAuthenticationService service, final Element element)
    {
    	super(service, element);

    	// The tokens are read as plain attributes with no namespace, the same way toXMLInternal
    	// writes them.
    	m_accessToken = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ACCESS_TOKEN);
    	m_refreshToken = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_REFRESH_TOKEN);
    }

    /**
     * Constructs a new <code>OAuth2Principal</code> from the specified concise XML.
     *
     * @param service service which generated this principal
     * @param element contains the data required to build a <code>OAuth2Principal</code>
     * @param concise concise-form flag passed on to the superclass
     */
    public OAuth2Principal(NIDPAuthenticationService service, Element element, boolean concise)
    {
        super(service, element, concise);

        // The concise form is read through XmlConciseUtil, matching what toXmlConciseInternal
        // writes.
        m_accessToken = XmlConciseUtil.getAttributeNS(element, Namespace.NULL, ATTR_ACCESS_TOKEN);
        m_refreshToken = XmlConciseUtil.getAttributeNS(element, Namespace.NULL, ATTR_REFRESH_TOKEN);
    }

	/** {@inheritDoc} */
	@Override
	public String getUniqueIdentifier()
	{
		// The unique identifier is the GUID, not the access token.
		return getGuid();
	}

	/** {@inheritDoc} */
	@Override
	public ObjectIdentifier getObjectIdentifier()
	{
		// The object identifier holds only the access token, so the refresh token is not carried
		// in it.
		return new OAuth2ObjectIdentifier(getAccessToken());
	}

	public void setAccessToken(String accessToken)
	{
		// notEmpty is applied to the value before it is stored.
		m_accessToken = StringUtil.notEmpty(accessToken);
	}

	public String getAccessToken()
	{
	    return m_accessToken;
	}

    public String getRefreshToken()
    {
        return m_refreshToken;
    }

	public void setRefreshToken(String refreshToken)
	{
		m_refreshToken = StringUtil.notEmpty(refreshToken);
	}

    @Override
    public boolean update(NIDPPrincipal p)
    {
    	// This always returns false; the principal is never updated from another principal.
    	return false;
    }

    public String toHTML()
    {
    	return "";
    }

    @Deprecated
    @Override
    protected QName getDefaultElementName()
    {
    	return QNAME;
    }

    @Override
    protected Element toXMLInternal(final Element element, final boolean checkAccess,
    								final Properties prop, final boolean cachableOnly)
	{
		// Token attributes are added after the superclass fills in the element, so both sit on the
		// same element.
		final Element e = super.toXMLInternal(element, checkAccess, prop, cachableOnly);

		XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_ACCESS_TOKEN, getAccessToken());
        XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_REFRESH_TOKEN, getRefreshToken());

		return e;
	}

    @Override
    protected Element toXmlConciseInternal(final Element parent, final boolean cachableOnly)
    	throws XmlTransformException, CoreException
    {
        final Element element = super.toXmlConciseInternal(parent, cachableOnly);

        // The concise form uses the same attribute names as the full XML form.
        XmlConciseUtil.setAttributeNS(element, Namespace.NULL, ATTR_ACCESS_TOKEN, getAccessToken());
        XmlConciseUtil.setAttributeNS(element, Namespace.NULL, ATTR_REFRESH_TOKEN, getRefreshToken());

        return element;
    }
}
