/*
 * Carries the attributes and transport details shared by SAML 2.0 protocol messages: Consent,
 * Destination, binding, endpoint and relay state. The outgoing constructor builds a message for a
 * trusted provider in the samlp namespace, while the parsing constructor takes Consent and
 * Destination from an incoming element. In both, the binding is given by the caller and the
 * identity-provider flag is fixed from the local provider. createElement adds the samlp namespace
 * and the two attributes to the element built by the superclass. For HTTP-Redirect, sign drops the
 * XML signature and signQuery instead signs the query string with the tenant's key when both the
 * message and the tenant keys call for signing. The consent setters store fixed consent URNs that
 * the predicates compare against.
 */
package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.exception.CoreSigningException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlElementMissingException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlDSig;
import internal.osp.common.xml.w3c.XmlSecException;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.OSPTenant;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeIdentityProvider;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.assertion.SAML2AssertionConstants;
import internal.osp.oidp.service.saml2.profile.SAML2Profile;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoint;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SignatureException;
import java.util.Collection;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for SAML protocol messages.
 */
@SuppressWarnings("serial")
public abstract class SAML2Message extends SAML2Type
{
   /**
    * Fixed set of three namespaces (samlp, saml assertion and XML digital signature) returned by
    * getInclusiveNamespaces; built once and shared by every message instance.
    */
   private static final Collection<? extends Namespace> INCLUSIVE_NAMESPACES = CollectionUtil.finalCollection(new Namespace[]{SAML2PConstants.SAMLP_NS,
                                                                                                                              SAML2AssertionConstants.SAML_NS,
                                                                                                                              XmlDSig.DS_NS});

   /**
    * Assigned in each constructor from the type of the local provider and final, so it stays fixed
    * for the life of the message.
    */
   private final boolean m_MeIsIDP;
   private String m_Consent;
   private String m_Destination;
   /**
    * Transport binding URI supplied by the caller, never read from the XML; sign compares it with
    * the HTTP-Redirect binding to decide whether an XML signature is written.
    */
   private String m_Binding;
   /**
    * Either assigned directly by subclasses or manufactured from a binding and URL by
    * setEndpoint(String, String).
    */
   private Endpoint m_Endpoint;
   /**
    * Kept beside the message but never written into the element by createElement.
    */
   private String m_RelayState;

   public abstract String getMessageType();

   protected SAML2Message(MeProvider p,
                          String localName,
                          SAML2TrustedProvider trustedProvider,
                          String providerId,
                          String binding,
                          NIDPAuthenticationService authService,
                          Properties securityProperties)
   {
      super(p, trustedProvider, providerId, localName, SAML2PConstants.SAMLP_NS, authService, securityProperties);
      // A null provider fails the check, so such a message is treated as not being modeled as an
      // identity provider.
      m_MeIsIDP = getMeProvider() != null && getMeProvider() instanceof MeIdentityProvider;
      setBinding(binding);
      return;
   }

   protected SAML2Message(Element e,
                          MeProvider p,
                          String binding,
                          NIDPAuthenticationService authService,
                          Properties securityProperties)
   {
      super(e, p, authService, securityProperties);
      m_MeIsIDP = getMeProvider() != null && getMeProvider() instanceof MeIdentityProvider;
      // Consent and Destination are the only attributes read here; binding, relay state and
      // endpoint come from the caller or from later setter calls.
      setConsent(XMLUtil.getAttributeNS(e, Namespace.NULL, "Consent"));
      setDestination(XMLUtil.getAttributeNS(e, Namespace.NULL, "Destination"));
      setBinding(binding);
      return;
   }

   /**
    * @return true if me is being modeled as an IDP (MeIdentityProvider) and
    * false otherwise
    */
   protected boolean getMeIsIDP()
   {
      return m_MeIsIDP;
   }

   /**
    * Sets the binding this message was received or will be sent with.
    *
    * @param s
    */
   protected void setBinding(String s)
   {
      m_Binding = s;
      return;
   }

   public String getBinding()
   {
      return m_Binding;
   }

   protected Endpoint getEndpoint()
   {
      return m_Endpoint;
   }

   protected void setEndpoint(Endpoint e)
   {
      m_Endpoint = e;
      return;
   }

   public void setDestination(String s)
   {
      m_Destination = s;
      return;
   }

   public String getDestination()
   {
      return m_Destination;
   }

   public String getEndpointBinding()
   {
      // Both endpoint accessors return null until an endpoint has been set.
      return m_Endpoint == null ? null : m_Endpoint.getBinding();
   }

   public String getEndpointUrl()
   {
      return m_Endpoint == null ? null : m_Endpoint.getLocation();
   }

   public void setEndpoint(String binding,
                           String url)
   {
      // Both values must be defined, otherwise the call is ignored and any earlier endpoint stays
      // in place; for example setEndpoint(binding, null) leaves the previous endpoint unchanged.
      if (StringUtil.isDefined(binding) && StringUtil.isDefined(url))
         m_Endpoint = new SAML2Profile.ManufacturedEndpoint(url, binding);
      return;
   }

   public void setRelayState(String s)
   {
      m_RelayState = StringUtil.notEmpty(s);
      return;
   }

   public String getRelayState()
   {
      return m_RelayState;
   }

   /**
    * @return the id of the provider this message is targeted at
    */
   public String getTargetProviderId()
   {
      // The target is always the trusted provider the message was created for.
      return getTrustedProviderId();
   }

   @Override
   public Element createElement(Document das)
   {
      Element e = super.createElement(das);

      XMLUtil.declareNamespace(e, SAML2PConstants.SAMLP_NS);

      XMLUtil.setAttributeNS(e, Namespace.NULL, "Consent", getConsent());
      XMLUtil.setAttributeNS(e, Namespace.NULL, "Destination", getDestination());

      return e;
   }

   /**
    * Subclasses can override this to supply a different set; the default is the shared
    * three-namespace collection.
    */
   protected Collection<? extends Namespace> getInclusiveNamespaces()
   {
      return INCLUSIVE_NAMESPACES;
   }

   /**
    * Overrides the inherited signing only to clear fingerprintNeeded for HTTP-Redirect; for any
    * other binding, including a null one, the caller's flag passes through unchanged.
    */
   @Override
   protected Document sign(boolean fingerprintNeeded)
            throws XmlElementMissingException,
                   CoreSigningException
   {

      // In the HTTP-Redirect binding the enclosing query string carries the signature.

      if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect".equals(getBinding()))
         fingerprintNeeded = false;

      return super.sign(fingerprintNeeded);
   }

   /**
    * SignQuery will encapsulate the signing and signature algorithm that is used
    * in outgoing HTTP-Redirect communication
    */
   public UriConstructor signQuery(UriConstructor uc,
                                   Iterable<? extends String> nvpsToSignTogether,
                                   Properties securityProperties)
            throws XmlSecException,
                   InvalidKeyException,
                   NoSuchAlgorithmException,
                   SignatureException
   {
      OSPTenant tenant = getService().getTenant();
      OSPKeys keys = tenant.getKeys();
      // Signing happens only when the message type requires it and the tenant's keys have signing
      // enabled; otherwise the constructor is returned exactly as passed in.
      if (mustBeSigned() && keys.doSigning())
      {
         // The private key and the JCA provider are looked up from the tenant on every call rather
         // than cached on the message.
         PrivateKey pk = (PrivateKey)tenant.getKeyLibrary().getKey("internal.osp.framework.signing-pk");
         Provider provider = (Provider)tenant.getSecurityProperties().get("internal.osp.framework.signing-provider");
         // The algorithm comes from this message's signature parameters, and the constructor
         // returned by the five-argument overload replaces uc.
         uc = signQuery(uc, nvpsToSignTogether, pk, getSignatureParameters().getSigAlg(), provider);
      }
      return uc;
   }

   public void setConsent(String s)
   {
      m_Consent = s;
      return;
   }

   public String getConsent()
   {
      return m_Consent;
   }

   public void setConsentUnspecified()
   {
      m_Consent = "urn:oasis:names:tc:SAML:2.0:consent:unspecified";
      return;
   }

   public void setConsentObtained()
   {
      m_Consent = "urn:oasis:names:tc:SAML:2.0:consent:obtained";
      return;
   }

   public void setConsentObtainedPrior()
   {
      m_Consent = "urn:oasis:names:tc:SAML:2.0:consent:prior";
      return;
   }

   public void setConsentObtainedImplicit()
   {
      m_Consent = "urn:oasis:names:tc:SAML:2.0:consent:current-implicit";
      return;
   }

   public void setConsentObtainedExplicit()
   {
      m_Consent = "urn:oasis:names:tc:SAML:2.0:consent:current-explicit";
      return;
   }

   public void setConsentInapplicable()
   {
      m_Consent = "urn:oasis:names:tc:SAML:2.0:consent:inapplicable";
      return;
   }

   public void setConsentUnavailable()
   {
      m_Consent = "urn:oasis:names:tc:SAML:2.0:consent:unavailable";
      return;
   }

   public boolean isAFormOfConsentObtained()
   {
      // A message with no Consent value counts as having no form of consent obtained.
      if (m_Consent == null)
         return false;

      // Unspecified counts as a form of consent here, while inapplicable and unavailable do not;
      // for example the prior URN gives true and the inapplicable URN gives false.
      return isConsentObtained() ||
             isConsentObtainedPrior() ||
             isConsentObtainedImplicit() ||
             isConsentObtainedExplicit() ||
             isConsentUnspecified();
   }

   public boolean isConsentUnspecified()
   {
      return isConsent("urn:oasis:names:tc:SAML:2.0:consent:unspecified");
   }

   public boolean isConsentObtained()
   {
      return isConsent("urn:oasis:names:tc:SAML:2.0:consent:obtained");
   }

   public boolean isConsentObtainedPrior()
   {
      return isConsent("urn:oasis:names:tc:SAML:2.0:consent:prior");
   }

   public boolean isConsentObtainedImplicit()
   {
      return isConsent("urn:oasis:names:tc:SAML:2.0:consent:current-implicit");
   }

   public boolean isConsentObtainedExplicit()
   {
      return isConsent("urn:oasis:names:tc:SAML:2.0:consent:current-explicit");
   }

   public boolean isConsentInapplicable()
   {
      return isConsent("urn:oasis:names:tc:SAML:2.0:consent:inapplicable");
   }

   private boolean isConsent(String s)
   {
      // Null-guarded exact, case-sensitive comparison; an unset consent matches none of the URNs.
      if (m_Consent == null)
         return false;

      return m_Consent.equals(s);
   }

   public boolean isConsentUnavailable()
   {
      // Unlike the other predicates, a missing Consent value is reported as unavailable, so a
      // message whose consent was never set returns true here.
      if (m_Consent == null)
         return true;

      return m_Consent.equals("urn:oasis:names:tc:SAML:2.0:consent:unavailable");
   }

   @Override
   public StringBuilder buildString(StringBuilder sb,
                                    int indentLevel)
   {
      sb = super.buildString(sb, indentLevel);
      // Each field is nested one indent level below the superclass output; the endpoint is
      // appended last, without a label.
      StringUtil.toString(sb, "IDP", Boolean.valueOf(getMeIsIDP()), indentLevel + 1);
      StringUtil.toString(sb, "Consent", getConsent(), indentLevel + 1);
      StringUtil.toString(sb, "Destination", getDestination(), indentLevel + 1);
      StringUtil.toString(sb, "Binding", getBinding(), indentLevel + 1);
      StringUtil.toString(sb, "Relay State", getRelayState(), indentLevel + 1);
      StringUtil.toString(sb, getEndpoint(), indentLevel + 1);
      return sb;
   }
}
