/*
 * Adapts the generic identity-propagation data source to SAML2 by supplying the XPath and element
 * name used to find assertions, the factories that parse responses, assertions and NameID
 * identities, and the choice of assertion validator. Most of these methods look up the local
 * provider through the thread-local request context, so they only work while a request context is
 * set on the current thread. getAttributesImpl handles two kinds of principal. For an assertion
 * identifier it reads attributes straight from the assertion. For an IdP principal it sends an
 * attribute query to the principal's provider and, when nothing maps or no assertion comes back,
 * returns a bare subject instead.
 */
package internal.osp.oidp.service.saml2;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespaceContextImpl;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.common.xml.w3c.LibraryKeyResolver;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.datasource.CFGIDPDataSourceBase;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.attributes.assertion.AssertionMapEntry;
import internal.osp.oidp.service.principal.IdpPrincipal;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.assertion.AssertionValidator;
import internal.osp.oidp.service.saml2.assertion.SAML2Assertion;
import internal.osp.oidp.service.saml2.assertion.SAML2AssertionConstants;
import internal.osp.oidp.service.saml2.assertion.SAML2Attribute;
import internal.osp.oidp.service.saml2.assertion.SAML2EncryptedAssertion;
import internal.osp.oidp.service.saml2.assertion.SAML2NameID;
import internal.osp.oidp.service.saml2.profile.SAML2AttributeQueryProfile;
import internal.osp.oidp.service.saml2.protocol.SAML2AuthnResponse;
import internal.osp.oidp.service.source.AbstractIDPDataSource;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;
import internal.osp.oidp.service.source.data.idp.AssertionObjectIdentifier;
import internal.osp.oidp.service.source.data.idp.IdpPrincipalIdentifier;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base implementation of a SAML2 source for identity propagation.
 *
 * @param <C> type of configuration
 */
public abstract class SAML2DataSourceBase<C extends CFGIDPDataSourceBase>
extends AbstractIDPDataSource<SAML2Assertion,SAML2AuthnResponse,SAML2Protocol,C> {

  /** qualified name of assertion element in the standard SAML2 namespace */
  private final static QName ASSERTION_QNAME = new QName("Assertion", SAML2AssertionConstants.SAML_NS);
  /**
   * Placeholder {0} is the namespace prefix and {1} and {2} are element names, so with a prefix p
   * the result is "descendant-or-self::p:Assertion | descendant-or-self::p:EncryptedAssertion",
   * matching plain and encrypted assertions at or below the context node.
   */
  private final static String XPATH_FIND_ASSERTION_TEMPLATE =
      "descendant-or-self::{0}:{1} | descendant-or-self::{0}:{2}";

  /**
   * XPATH expression finding the assertion in the document.
   */
  private final static XPathExpression EXP_FIND_ASSERTION;
  static {
    // Compiled once when the class loads and then returned by getAssertionFinder for every
    // instance.
    try {
      //
      // Set up the assertion expression with namespace mapping
      //
      final XPathFactory factory = XPathFactory.newInstance();
      final XPath        xPath   = factory.newXPath();
      // The prefix used in the expression must be bound to the SAML namespace here, otherwise
      // compiling an expression with an unbound prefix fails.
      xPath.setNamespaceContext(new NamespaceContextImpl(new Namespace[] { SAML2AssertionConstants.SAML_NS }));
      EXP_FIND_ASSERTION = xPath.compile(
          MessageFormat.format(XPATH_FIND_ASSERTION_TEMPLATE, SAML2AssertionConstants.SAML_NS.getPrefix().getValue(),
              "Assertion", "EncryptedAssertion"));
    }
    catch(Throwable th) {
      // Any failure during static initialisation is wrapped, so loading the class fails and no
      // instance can be created.
      throw new RuntimeException("Error initializing SAML2 assertion XPATH expression", th);
    }
  }

  /**
   * Constructor of the implementation.
   *
   * @param config  configuration of the data source
   * @param service authentication service
   * @param ctx     context of the authentication service initialization
   *
   * @throws CoreException if error occurs
   */
  protected SAML2DataSourceBase(final C config, final NIDPAuthenticationService service,
      final Properties ctx)
  throws CoreException {
    // Tells the base class which protocol class this source serves.
    super(config, service, ctx, SAML2Protocol.class);
  }

  @Override
  protected XPathExpression getAssertionFinder() {
    // The same compiled union expression is returned on every call, so callers receive both
    // Assertion and EncryptedAssertion matches.
    return EXP_FIND_ASSERTION;
  }

  @Override
  protected QName getAssertionQName() {
    // Only the plain Assertion name is reported; encrypted assertions are reached through the
    // finder and the local-name check in getAssertionFromDocument.
    return ASSERTION_QNAME;
  }

  @Override
  protected XMLBaseFactory<? extends SAML2AuthnResponse> getResponseFactory(final String responseElementName) {
    final SAML2Protocol protocol       = getProvider();

    // The factory is bound to the local service provider of the current request, so the request
    // context must be set before a response is parsed.
    return SAML2AuthnResponse.getFactory(protocol.getMeSP(OSPRequestContext.getThreadLocal().getRequestInterface()),
       responseElementName, getService(), protocol.getSecurityProperties());
  }

  @Override
  protected boolean validateResponse(final MeProvider me, final SAML2AuthnResponse response) {
    // Validates against the given local provider with the flag set to true.
    return response.validate(me, true);
  }

  @Override
  protected XMLBaseFactory<? extends SAML2Assertion> getAssertionFactory() {
    final SAML2Protocol protocol = getProvider();

    // Prefers the local SP for the current request and falls back to the local IdP.
    MeProvider me = protocol.getMeSP(OSPRequestContext.getThreadLocal().getRequestInterface());
    if(null == me) {
      me = protocol.getMeIDP(OSPRequestContext.getThreadLocal().getRequestInterface());
    }
    if(null == me) {
      // Neither role being configured is treated as a programming state error (unchecked), not a
      // CoreException.
      throw new IllegalStateException("No local SAML2 provider.");
    }

    return SAML2Assertion.getFactory(me, getService(), protocol.getSecurityProperties());
  }

  @Override
  protected SAML2Assertion getAssertionFromDocument(final Document document, final MeProvider me)
  throws CoreException {
    final Element assertionElement = getAssertionElement(document);
    if(null != assertionElement) {
      // The choice is made only on the local name; an EncryptedAssertion element is decrypted
      // first and its inner assertion is returned.
      if("EncryptedAssertion".equals(assertionElement.getLocalName())) {
        final SAML2Protocol protocol = getProvider();

        // The key resolver is read from the security properties under this key and cast, so a
        // value of another type fails with ClassCastException.
        return (SAML2EncryptedAssertion.getFactory((LibraryKeyResolver) protocol.getSecurityProperties().get("internal.osp.framework.library-key-resolver"),
          me, getService(), protocol.getSecurityProperties()).newInstance(assertionElement)).getAssertion();
      }
      else {
        return getAssertionFactory().newInstance(assertionElement);
      }
    }
    // No matching element yields null, leaving the no-assertion case to the caller.
    return null;
  }

  @Override
  protected NIDPIdentity constructIdentity(final Element identityElement, final SAML2Assertion assertion) {
    // Passing false makes the identity an incoming one. NameQualifier defaults to the assertion
    // issuer, SPNameQualifier defaults to the local SP, and a defined SPProvidedID is swapped into
    // the name.
    final XMLBaseFactory<SAML2Identity> factory = SAML2Identity.getFactory("NameID",
        SAML2AssertionConstants.SAML_NS, getService(), getProvider().getMeSP(OSPRequestContext.getThreadLocal().getRequestInterface()),
        assertion.getIssuerId(), false);

    // Lets build a SAML2 identity here, then transform it to NIDPIdentity
    final SAML2Identity identity = factory.newInstance(identityElement);
    return identity.toNIDPIdentity(getService());
  }

  @Override
  protected AssertionValidator<SAML2Assertion> getValidator(final SAML2Assertion assertion, final MeProvider me, final boolean allowMagicPrincipal) {
    // When the magic principal is allowed, only replay is checked; otherwise the assertion's full
    // default validator applies.
    if(allowMagicPrincipal) {
      return assertion.getReplayOnlyValidator(me);
    }
    return assertion.getDefaultValidator(me);
  }

  @Override
  public String getProtocolId() {
    return SAML2Protocol.getProtocolId();
  }

  @SuppressWarnings({"squid:S1192"})
  @Override
  protected DataObject getAttributesImpl(final DataSourceContext ctx, final ObjectIdentifier principal, final Collection<? extends String> attributes)
  throws CoreException {
    //
    // Handle different types of the query: assertion or identity
    //
    if(principal instanceof AssertionObjectIdentifier) {
      // An assertion identifier already carries the data, so no query is needed.
      return getAttributesFromAssertion(ctx, principal, attributes);
    }
    else if (principal instanceof IdpPrincipalIdentifier){
      //
      // No assertion to work with, instead perform an attribute query
      // for the known principal on its provider
      //

      //
      // Lets try to find the subject ID for that
      //
      final IdpPrincipal p = ((IdpPrincipalIdentifier) principal).getPrincipal();
      //
      final String subjectId  = p.getSubjectId();
      final String nameIDFormat = p.getNameIdFormat();
      final String identityProviderDomainId = p.getProviderId();

      //
      // Work with the service provider of the request context
      //
      final SAML2Protocol   samlProtocol = (SAML2Protocol)(getService().getDescriptor(SAML2Protocol.getProtocolId()));
      // The query is issued on behalf of the local SP of the current request.
      final MeProvider      context      = samlProtocol.getMeSP(OSPRequestContext.getThreadLocal().getRequestInterface());

      // create 'incoming' name id
      final SAML2NameID incomingNameID = new SAML2NameID(subjectId, null, nameIDFormat, true);
      // Passing true marks the identity as IdP-side. NameQualifier defaults to the local SP's
      // provider ID, SPNameQualifier defaults to the principal's provider, and no SPProvidedID
      // swap happens.
      final SAML2Identity incomingIdentity = new SAML2Identity(getService(), incomingNameID, identityProviderDomainId,
      context.getProviderID(), true);

      //
      // Create a SAML2 query here
      //
      final Collection<? extends SAML2Attribute> samlAttributes = makeSamlAttributes(context, identityProviderDomainId, attributes);
      // A query is sent only if at least one requested name maps. For example, a request for
      // "mail" and "x" where only "mail" has a map entry produces a one-attribute query, while a
      // request where nothing maps skips straight to the bare subject.
      if(!CollectionUtil.isEmpty(samlAttributes)) {

        final SAML2AttributeQueryProfile profile;
        try {
          profile = new SAML2AttributeQueryProfile(getService(), null /* no custom attributes */,
            incomingNameID, context);
        }
        catch(Exception e) {
          // Construction failures of any kind are reported as CoreException with the cause kept.
          throw new CoreException(new LoggableMessage("Error constructing SAML2 attribute query profile", Level.SEVERE), e);
        }

        final SAML2Assertion assertion;
        try {
          assertion = profile.query(samlAttributes, identityProviderDomainId);
        }
        catch(CoreException ce) {
          // Already a CoreException, so it is rethrown unchanged rather than wrapped again by the
          // catch below.
          throw ce;
        }
        catch(Throwable th) {
          throw new CoreException(new LoggableMessage("Unexpected error issuing SAML2 attributes query", Level.SEVERE), th);
        }

        // A null assertion falls through to the bare-subject result below.
        if(null != assertion) {
          return getAttributesFromAssertion(ctx, assertion, incomingIdentity.toNIDPIdentity(getService()), attributes);
        }
      }

      //
      // Apparently we have no access to the attributes in a manner we are used
      // to, just return an identity without much else
      //
      return newSubject(new StringObjectIdentifier(subjectId),
          "unspecified",
          identityProviderDomainId, null, incomingIdentity.toNIDPIdentity(getService()),
          Collections.<String, Collection<? extends String>>emptyMap());
    }
    else {
      // Only the two identifier types above are supported.
      throw new CoreException(new LoggableMessage("Unsupported object identifier", Level.SEVERE));
    }
  }

  /**
   * Maps each requested native attribute name through the trusted provider's attribute map. Names
   * without an entry are dropped silently, so the result may be empty but is never null.
   */
  private Collection<? extends SAML2Attribute> makeSamlAttributes(final MeProvider context, final String identityProviderDomainId, final Collection<? extends String> attributes) {
    final AssertionAttributeMap attributeMap = context.getTrustedProvider(identityProviderDomainId)
                                                        .getAccessPolicy().getAttributeMap();

    // The request size is an upper bound on the result size.
    final Collection<SAML2Attribute> samlAttributes = new ArrayList<SAML2Attribute>(attributes.size());
    for(final String attribute : attributes) {
      final AssertionMapEntry mappedAttribute = attributeMap.getEntryByNativeName(attribute);
      if(null != mappedAttribute) {
        // The map entry's composite name becomes the SAML attribute name, its native name the
        // FriendlyName, and its name format the NameFormat.
        final SAML2Attribute samlAttribute = new SAML2Attribute(mappedAttribute.getCompositeName(), getService(), getSecurityProperties());
        samlAttribute.setAttributeFriendlyName(mappedAttribute.getNativeName());
        samlAttribute.setAttributeNameFormat(mappedAttribute.getNameFormat());
        samlAttributes.add(samlAttribute);
      }
    }

    return samlAttributes;
  }
}
