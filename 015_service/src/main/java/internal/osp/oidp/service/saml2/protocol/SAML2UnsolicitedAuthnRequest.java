/*
 * Models an authentication request raised locally for a service-provider card rather than received
 * from that provider. It keeps the card and writes the card's id into the ATTR_SP_CARD_ID
 * attribute, in both the normal and the concise XML form. When read back, it resolves the card by
 * that id through the service's authentication manager. The static isRequest tells such serialized
 * elements apart by whether that attribute is present. The request does not require a trusted
 * provider, and by default it asks for an unspecified-format NameID that may be created.
 */
package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.authentication.card.SAML2SPAuthenticationCard;

import java.util.Properties;

import org.w3c.dom.Element;

public class SAML2UnsolicitedAuthnRequest
    extends SAML2AuthnRequest
{
    private static final String ATTR_SP_CARD_ID = "spci";

    /**
     * Only the attribute's presence is checked, not its value.
     */
    public static boolean isRequest(Element element)
    {
        return XMLUtil.hasAttributeNS(element, Namespace.NULL, ATTR_SP_CARD_ID);
    }

    /** The card. */
    private SAML2SPAuthenticationCard m_card;

    public static XMLBaseFactory<SAML2UnsolicitedAuthnRequest> getFactory(MeProvider meProvider,
                                                                          String binding,
                                                                          NIDPAuthenticationService service,
                                                                          Properties securityProperties)
    {
        // The anonymous factory captures the binding parameter, because the factory constructor
        // does not take it.
        return new SAML2AuthnRequestFactory<SAML2UnsolicitedAuthnRequest>(meProvider, service, securityProperties)
        {
            @Override
            public SAML2UnsolicitedAuthnRequest newInstance(Element element)
            {
                // The meProvider, service and security properties come from the factory, not from
                // the enclosing call.
                return new SAML2UnsolicitedAuthnRequest(element, getMeProvider(), binding, getService(), getSecurityProperties());
            }
        };
    }

    public SAML2UnsolicitedAuthnRequest(MeProvider meProvider,
                                        SAML2SPAuthenticationCard card,
                                        String binding,
                                        NIDPAuthenticationService service,
                                        Properties securityProperties)
    {
        // Passes null and the literal unsolicited to the superclass constructor, and keeps the
        // card in m_card.
        super(meProvider, null, "unsolicited", binding, service, securityProperties);
        m_card = card;

        // Policy to get a name id
        setNameIDPolicy(new SAML2NameIDPolicy("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", null));
        // AllowCreate lets the identity provider create a new name identifier for the principal.
        getNameIDPolicy().setAllowCreate(true);
    }

    /**
     * Sets no card itself. The card is filled in only when fromXML or fromXmlConcise reads the
     * card-id attribute.
     */
    private SAML2UnsolicitedAuthnRequest(Element element,
                                         MeProvider meProvider,
                                         String binding,
                                         NIDPAuthenticationService service,
                                         Properties securityProperties)
    {
        super(element, meProvider, binding, service, securityProperties);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Card
    ///////////////////////////////////////////////////////////////////////////

    public SAML2SPAuthenticationCard getSPCard()
    {
        return m_card;
    }

    /**
     * @see internal.osp.oidp.service.saml2.protocol.SAML2AuthnRequest#requiresTrustedProvider()
     */
    @Override
    protected boolean requiresTrustedProvider()
    {
        // Lets this request proceed without the trusted-provider check.
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Normal XML input and output
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @see internal.osp.oidp.service.saml2.protocol.SAML2AuthnRequest#toXML(org.w3c.dom.Element)
     */
    @Override
    public void toXML(Element element)
    {
        // Needs a card: a null card makes getId throw a NullPointerException. The attribute is set
        // before the superclass writes its own content.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SP_CARD_ID, getSPCard().getId());
        super.toXML(element);
    }

    /**
     * @see internal.osp.oidp.service.saml2.protocol.SAML2AuthnRequest#fromXML(org.w3c.dom.Element)
     */
    @Override
    public void fromXML(Element element)
    {
        String id = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SP_CARD_ID);
        // The looked-up card is cast to SAML2SPAuthenticationCard, so a card of any other type
        // throws ClassCastException. The card is resolved before the superclass reads the rest.
        m_card = (SAML2SPAuthenticationCard) getService().getAuthenticationManager().getCard(id);
        super.fromXML(element);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Concise XML input and output
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @see internal.osp.oidp.service.saml2.protocol.SAML2AuthnRequest#toXmlConcise(org.w3c.dom.Element)
     */
    @Override
    public Element toXmlConcise(Element element)
        throws CoreException, XmlTransformException
    {
        // The concise form carries the same card-id attribute and needs the same non-null card.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SP_CARD_ID, getSPCard().getId());
        return super.toXmlConcise(element);
    }

    /**
     * @see internal.osp.oidp.service.saml2.protocol.SAML2AuthnRequest#fromXmlConcise(org.w3c.dom.Element)
     */
    @Override
    public void fromXmlConcise(Element element)
    {
        String id = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SP_CARD_ID);
        // Resolves the card in the same way as fromXML before the superclass parses the concise
        // form.
        m_card = (SAML2SPAuthenticationCard) getService().getAuthenticationManager().getCard(id);
        super.fromXmlConcise(element);
    }

    ///////////////////////////////////////////////////////////////////////////
    // To String
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @see internal.osp.oidp.service.saml2.protocol.SAML2AuthnRequest#buildString(java.lang.StringBuilder, int)
     */
    @Override
    public StringBuilder buildString(StringBuilder sb, int indent)
    {
        sb = super.buildString(sb, indent);

        // The SP identifier is added only when a card is present. It is written one indent level
        // deeper, under the superclass output.
        if (getCard() != null)
        {
            StringUtil.toString(sb, "SP identifier", getCard().getTrustedProvider().getId(), indent + 1);
        }

        return sb;
    }
}
