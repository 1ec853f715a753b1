package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.authentication.card.SAML2IDPAuthenticationCard;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.metadata.SPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * An authentication request built from an identity provider authentication card, or parsed from an
 * element by the factory.
 */
public class SAML2SolicitedAuthnRequest extends SAML2AuthnRequest
{
    /**
     * Gets the factory.
     *
     * @param meProv the provider data
     * @param sBinding the SAML2 binding profile
     * @param ciSvc the client service
     * @param config the security properties
     * @return the factory
     */
    public static XMLBaseFactory<SAML2SolicitedAuthnRequest> getFactory(MeProvider meProv, String sBinding,
                                                                        NIDPAuthenticationService ciSvc, Properties config)
    {
        // Each call returns a new factory that captures sBinding for every instance it creates.
        return new SAML2AuthnRequestFactory<SAML2SolicitedAuthnRequest>(meProv, ciSvc, config)
               {
                   @Override
                   public SAML2SolicitedAuthnRequest newInstance(Element elem)
                   {
                       return new SAML2SolicitedAuthnRequest(elem, getMeProvider(), sBinding, getService(), getSecurityProperties());
                   }
               };
    }

    /**
     * Private constructor setting the defaults taken from the card.
     * @param card the authentication card
     * @param meProv the provider data
     * @param ciSvc the client service
     * @param config the security properties
     */
    private SAML2SolicitedAuthnRequest(SAML2IDPAuthenticationCard card, MeProvider meProv, NIDPAuthenticationService ciSvc,
                                       Properties config)
    {
        super(meProv, (SAML2TrustedProvider) card.getTrustedProvider(), card.getTrustedProvider().getProviderID(),
              card.getBinding(), ciSvc, config);
        setCard(card);
        setProtocolBinding(card.getResponseProfile());
        // Passive by default; the public constructor then sets the mode it was given.
        setIsPassive(true);
        // The double cast requires meProv's metadata to be an SP SSO descriptor. Any other
        // metadata type throws ClassCastException here.
        setSignDefault(((SPSSODescriptor) (SSODescriptor) meProv.getMetadata()).getAuthnRequestsSigned());
        setEndpoint(card.getBindingEndpoint());
    }

    /**
     * Default constructor.
     * @param card the authentication card
     * @param meProv the provider data
     * @param bPassiveMode true for passive mode, false for active mode
     * @param bIsSecondLayer true to take the allow-create flag from the card's federate-from-login setting,
     *                       false to always allow creation
     * @param ciSvc the client service
     * @param config the security properties
     * @throws Exception upon error
     */
    public SAML2SolicitedAuthnRequest(SAML2IDPAuthenticationCard card, MeProvider meProv, boolean bPassiveMode,
                                      boolean bIsSecondLayer, NIDPAuthenticationService ciSvc, Properties config)
           throws Exception
    {
        this(card, meProv, ciSvc, config);
        String nameIDFormat = card.getNameIDFormat();

        // A NameIDPolicy is added only when the card names a format or an affiliation. With only
        // an affiliation, the format falls back to the SAML 1.1 unspecified format.
        if ((nameIDFormat != null) || (card.getAffiliationID() != null))
        {
            if (nameIDFormat == null)
            {
                nameIDFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
            }
            setNameIDPolicy(new SAML2NameIDPolicy(nameIDFormat, card.getAffiliationID()));
            getNameIDPolicy().setAllowCreate(bIsSecondLayer ? card.getFederateFromLogin() : true);
        }
        setIsPassive(bPassiveMode);
        // ForceAuthn is taken from the card only in active mode. This constructor does not set it
        // for a passive request.
        if (!bPassiveMode)
        {
            setForceAuthn(card.getForceAuthn());
        }
        setAuthnContext(card.getRequestContext());
        setScopingByPolicy(card);
    }

    /**
     * Private constructor used by the factory.
     * @param elem the element
     * @param meProv the provider data
     * @param sBinding the SAML2 binding profile
     * @param ciSvc the client service
     * @param config the security properties
     */
    private SAML2SolicitedAuthnRequest(Element elem, MeProvider meProv, String sBinding, NIDPAuthenticationService ciSvc,
                                       Properties config)
    {
        super(elem, meProv, sBinding, ciSvc, config);
    }
}
