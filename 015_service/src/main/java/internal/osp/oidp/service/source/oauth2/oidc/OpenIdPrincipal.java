package internal.osp.oidp.service.source.oauth2.oidc;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.oauth2.OAuth2Principal;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * OAuth2 principal that additionally carries the OpenID Connect ID Token.
 */
public class OpenIdPrincipal extends OAuth2Principal {
   /** QName limited to XML reader/writer. */
   private static final QName QNAME = new QName("oidpr", Namespace.NULL);

   /** ID Token attribute name. */
   private static final String ATTR_ID_TOKEN = "it";

   /** ID Token */
   private String m_idToken;

   /**
    * Constructor specifying the access token.
    *
    * @param service {@link NIDPAuthenticationService}
    * @param authId ID of the Authentication Source resolving requests.
    * @param guid GUID of the principal.
    * @param userName Name of the user represented by this principal.
    * @param accessToken Access token part of the principal (may be null).
    */
   public OpenIdPrincipal(NIDPAuthenticationService service, String authId, String guid, String userName, String accessToken) {
      super(service, authId, guid, userName, accessToken);
   }

   /**
    * Constructor used in reading from XML element.
    *
    * @param service {@link NIDPAuthenticationService}
    * @param e XML
    */
   public OpenIdPrincipal(NIDPAuthenticationService service, Element e) {
      super(service, e);

      String token = XMLUtil.getAttributeNS(e, Namespace.NULL, ATTR_ID_TOKEN);
      // setIdToken folds an empty attribute value, so a principal read without the attribute
      // behaves as one with no ID Token.
      setIdToken(token);
   }

   /**
    * Constructor used in reading from a concise XML element.
    *
    * @param service {@link NIDPAuthenticationService}
    * @param e XML element
    * @param concise Concise-form flag passed on to the parent class.
    */
   public OpenIdPrincipal(NIDPAuthenticationService service, Element e, boolean concise) {
      super(service, e, concise);

      String token = XmlConciseUtil.getAttributeNS(e, Namespace.NULL, ATTR_ID_TOKEN);
      setIdToken(token);
   }

   /**
    * Gets the ID Token.
    *
    * @return String
    */
   public String getIdToken() {
      return m_idToken;
   }

   /**
    * Sets the ID Token.
    *
    * @param idToken
    */
   public void setIdToken(String idToken) {
      m_idToken = StringUtil.notEmpty(idToken);
   }

   @Override
   public ObjectIdentifier getObjectIdentifier() {
      // The first-error flag is not carried by the principal, so the identifier built here always
      // has it false.
      return new OpenIdObjectIdentifier(getAccessToken(), getRefreshToken(), getIdToken());
   }

   @Deprecated
   @Override
   protected QName getDefaultElementName() {
      return QNAME;
   }

   @Override
   protected Element toXMLInternal(Element e, boolean checkAccess, Properties prop, boolean cachableOnly) {
      // Writing only cacheable attributes is turned off when the source serializes by claims.
      IAuthenticationSource source = this.getService().getConfigurationManager().getAuthSource(getAuthId());
      // When the source is an OpenID source set to serialize principals by claims, cachableOnly
      // is forced off whatever the caller passed; any other source keeps the caller's flag.
      boolean cachableOnly2 = cachableOnly && ! ((source instanceof OpenIdAuthenticationSource)
            && ((OpenIdAuthenticationSource)source).getConfig().getPrincipalSerialization().isUseClaims());
      Element result = super.toXMLInternal(e, checkAccess, prop, cachableOnly2);
      // The ID Token is written after the parent's attributes, so it sits on the element the
      // parent returned, not on the passed one.
      XMLUtil.setAttributeNS(result, Namespace.NULL, ATTR_ID_TOKEN, getIdToken());
      return result;
   }

   @Override
   protected Element toXmlConciseInternal(Element e, boolean cachableOnly)
      throws XmlTransformException, CoreException
   {
      IAuthenticationSource source = this.getService().getConfigurationManager().getAuthSource(getAuthId());
      // Here too, with claims serialization the parent is told to write every attribute, not
      // only the cacheable ones.
      boolean useClaims = (source instanceof OpenIdAuthenticationSource)
            && ((OpenIdAuthenticationSource)source).getConfig().getPrincipalSerialization().isUseClaims();
      Element result = super.toXmlConciseInternal(e, cachableOnly && ! useClaims);
      // The ID Token attribute is written either way.
      XmlConciseUtil.setAttributeNS(result, Namespace.NULL, ATTR_ID_TOKEN, getIdToken());
      return result;
   }
}
