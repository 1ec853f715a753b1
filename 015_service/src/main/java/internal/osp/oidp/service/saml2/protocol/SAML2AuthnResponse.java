/*
 * Models a SAML2 Response that carries assertions, created either for a provider or in answer to a
 * request, or parsed from XML through the factory. Besides the XML it keeps a target and an
 * authenticated flag that are not part of the parsed element. It can be flattened into a
 * serialization bundle of name=value pairs joined by '&' and restored in two steps:
 * getConstructorParameters yields arguments matching getConstructorSignature for the element
 * constructor, then setPostConstructorParameters on the new object restores the original document,
 * target and URL query.
 */
package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.osp.common.xml.w3c.XmlDecryptionException;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.IDPAccessPolicy;
import internal.osp.oidp.service.saml.AssertionAuthnResponse;
import internal.osp.oidp.service.saml2.SAML2Identity;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.assertion.SAML2Assertion;
import internal.osp.oidp.service.saml2.assertion.SAML2AssertionHolder;
import internal.osp.oidp.service.saml2.assertion.SAML2Subject;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoint;
import internal.osp.oidp.service.saml2.provider.metadata.SPSSODescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public final class SAML2AuthnResponse extends SAML2AssertionResponseBase
	implements AssertionAuthnResponse<SAML2Assertion> {

    /**
     * Serialization bundle parameters.
     */
    private static final String SERIALIZATION_BUNDLE_PARAM_ORIGINAL_DOC = "d";
    /**
     * These keys are shared by the writer and both reading passes, so each must stay distinct and
     * contain neither '&' nor '='.
     */
    private static final String SERIALIZATION_BUNDLE_PARAM_MEIDP = "i";
    private static final String SERIALIZATION_BUNDLE_PARAM_BINDING = "b";
    private static final String SERIALIZATION_BUNDLE_PARAM_TARGET = "t";
    private static final String SERIALIZATION_BUNDLE_PARAM_URLQUERY = "q";

    /**
     * The anonymous factory captures the binding, so every parsed "Response" element is built with
     * it.
     */
    public static XMLBaseFactory<SAML2AuthnResponse> getFactory(
	    MeProvider mep, String binding,
	    NIDPAuthenticationService service, Properties securityProperties) {
	final String finalBinding = binding;
	return new SAML2PFactoryBase<SAML2AuthnResponse>(
		"Response", mep, service, securityProperties) {
	    @Override
	    public SAML2AuthnResponse newInstance(Element e) {
		return new SAML2AuthnResponse(e, getMeProvider(), finalBinding,
			getService(), getSecurityProperties());
	    }
	};
    }

    /**
     * Set by setTarget and restored from the bundle's "t" entry.
     */
    private String m_Target;
    /**
     * Stays false until setIsAuthenticated is called.
     */
    private boolean m_IsAuthenticated;

    public SAML2AuthnResponse(SAML2TrustedProvider sourceProvider,
	    String providerId, String binding,
	    MeProvider localProvider,
	    Endpoint src, NIDPAuthenticationService service,
	    Properties securityProperties) {
	// No request ID is passed, so this response is not tied to any request.
	super(null, sourceProvider, providerId, binding,
		localProvider, service, securityProperties);
	setEndpoint(src);
    }

    public SAML2AuthnResponse(SAML2AuthnRequest authorizationRequest,
	    String bindingType,
	    MeProvider localProvider,
	    Endpoint src, NIDPAuthenticationService service,
	    Properties securityProperties) {
	// Request ID, provider and provider ID come from the request, so the response answers that
	// request.
	super(authorizationRequest.getId(), authorizationRequest.getProvider(),
		authorizationRequest.getProviderID(),
		bindingType, localProvider, service, securityProperties);
	setEndpoint(src);
    }

    public SAML2AuthnResponse(Element element, MeProvider selfProvider,
            String binding, NIDPAuthenticationService service, Properties securityProperties) {
        super(element, selfProvider, binding, service, securityProperties);
    }

    @Override
    public SAML2Protocol getMeDescriptor() {
	return (SAML2Protocol) getService().getDescriptor(
		SAML2Protocol.getProtocolId());
    }

    @Override
    public TrustedProvider getTrustedProvider() {
	return getProvider();
    }

    @Override
    public IDPAccessPolicy getIDPPolicy() {
	// Looks up the access policy on the trusted provider by this response's own provider ID.
	return (IDPAccessPolicy) ((TrustedProvider) getProvider()).getAccessPointPolicy(getProviderID());
    }

    @Override
    public void setTarget(String target) {
	m_Target = target;
    }

    @Override
    public String getTarget() {
	return m_Target;
    }

    @Override
    public void setIsAuthenticated() {
	setAuthenticated(true);
    }

    @Override
    public boolean isAuthenticated() {
	return m_IsAuthenticated;
    }

    protected void setAuthenticated(boolean authenticated) {
	m_IsAuthenticated = authenticated;
    }

    @Override
    public String getLocation(MeProvider remote, String binding) {
	// The remote metadata is cast to SP metadata; null is returned when it has no assertion
	// consumer endpoint for the binding.
	Endpoint endpoint = ((SPSSODescriptor)remote.getMetadata()).getAssertionConsumerServiceEndpoint(binding);
	return endpoint != null ? endpoint.getLocation() : null;
    }

    /**
     * Build the identity named by the subject of the first assertion.
     */
    public SAML2Identity getProvidedIdentity() throws XmlDecryptionException {
	// Assumes a first assertion with a subject exists; the identity pairs its name ID and issuer
	// name with this server's provider ID.
	MeProvider meProvider = getMeProvider();
	SAML2Assertion assertion = getAssertion();
	SAML2Subject subject = assertion.getSubject();
	return new SAML2Identity(getService(), subject.getNameID(), assertion.getIssuer().getName(),
		meProvider.getProviderID(), false);
    }

    /**
     * Get the decrypted first assertion.
     */
    public SAML2Assertion getAssertion()
	    throws XmlDecryptionException {
	return getFirstAssertion();
    }

    public boolean isAssertionEncrypted() {
	return isFirstAssertionEncrypted();
    }

    @Override
    public Collection<? extends SAML2Assertion> getAssertions()
	    throws XmlDecryptionException {
	// No holders gives an empty list, one gives a singleton of the first assertion, and several
	// give each holder's assertion in an unmodifiable collection.
	if (CollectionUtil.isEmpty(getAssertionHolders()))
	    return Collections.emptyList();
	if (getAssertionHolders().size() == 1)
	    return Collections.singleton(getFirstAssertion());
	Collection<SAML2Assertion> assertions = new ArrayList<SAML2Assertion>(
		getAssertionHolders().size());
	for (SAML2AssertionHolder holder : getAssertionHolders())
	    assertions.add(holder.getAssertion());
	return Collections.unmodifiableCollection(assertions);
    }

    @Override
    public String getSerializationBundle() throws Exception {
	StringBuilder b = new StringBuilder(1024);
	// The encoder writes '~' in place of each Base64 padding '=', so no encoded value carries
	// the '=' that the reader splits each pair on; the reader maps '~' back to '='.
	final char PLUS = '~';
	final char SLASH = '=';

	// Encode the original document as Base64.
	String encodedDoc = Base64Util.encode(getOriginalDocument(), Base64Util.EncoderType.Basic, SLASH, PLUS);
	// The document, the IDP/SP flag and the binding, if any, rebuild the object; the target
	// and query are restored afterwards.
	b.append(SERIALIZATION_BUNDLE_PARAM_ORIGINAL_DOC)
		.append("=")
		.append(encodedDoc);
	// Add the IDP/SP flag which allows the factory to load the corresponding provider.
	b.append("&")
		.append(SERIALIZATION_BUNDLE_PARAM_MEIDP)
		.append("=")
		.append("" + getMeIsIDP());
	// Add the binding, if any.
	if (StringUtil.isDefined(getBinding()))
	    b.append("&")
	    	    .append(SERIALIZATION_BUNDLE_PARAM_BINDING)
		    .append("=")
		    .append(getBinding());
	// Target is Base64 encoded.
	if (StringUtil.isDefined(getTarget()))
	    b.append("&")
		    .append(SERIALIZATION_BUNDLE_PARAM_TARGET)
		    .append("=")
		    .append(Base64Util.encode(StringUtil.toUTF8Bytes(getTarget()), Base64Util.EncoderType.Basic, SLASH, PLUS));
	// URL query is Base64 encoded like the target.
	if (StringUtil.isDefined(getURLQuery())) {
	    String encodedQuery = Base64Util.encode(StringUtil.toUTF8Bytes(getURLQuery()), Base64Util.EncoderType.Basic, SLASH, PLUS);
	    b.append("&")
		    .append(SERIALIZATION_BUNDLE_PARAM_URLQUERY)
		    .append("=")
		    .append(encodedQuery);
	}
	return b.toString();
    }

    /**
     * Order matches the element constructor and the slots filled by getConstructorParameters:
     * element, local provider, binding, service, properties.
     */
    public static Class<?>[] getConstructorSignature() {
	return new Class<?>[] { Element.class, MeProvider.class, String.class,
		NIDPAuthenticationService.class, Properties.class };
    }

    public static Object[] getConstructorParameters(NIDPAuthenticationService service, String bundle, Properties securityProperties)
	    throws Exception {
	// Service and properties come from the caller; slots 0 to 2 are filled from the bundle.
	final Object[] constructorParameters = new Object[5];
	constructorParameters[3] = service;
	constructorParameters[4] = securityProperties;
	// Unknown or malformed parameters are skipped; an exception is thrown only if
	// the mandatory parameters are missing.
	final StringTokenizer assignmentTokens = new StringTokenizer(bundle,
		"&", false);
	while (assignmentTokens.hasMoreTokens()) {
	    final String token = assignmentTokens.nextToken();
	    // A pair must split into exactly two tokens, so an empty value such as "b=" or a value
	    // holding '=' is skipped; this is why encoded values avoid '='.
	    StringTokenizer valueTokens = new StringTokenizer(token,
		    "=", false);
	    // Skip anything that is not a name=value pair.
	    if (2 != valueTokens.countTokens())
		continue;
	    String parameter = valueTokens.nextToken();
	    String value = valueTokens.nextToken();
	    if(parameter.equals(SERIALIZATION_BUNDLE_PARAM_ORIGINAL_DOC)) {
		// Re-parse the original document.
		byte[] v = Base64Util.decode(value,
			Base64Util.EncoderType.Basic, '~', '=');
		MemoryInputStream envelope = new MemoryInputStream(v);
		Element documentElement = XMLParserPoolInstance.getPool()
			.parse(envelope, false).getDocumentElement();
		constructorParameters[0] = documentElement;
	    } else if(parameter.equals(SERIALIZATION_BUNDLE_PARAM_MEIDP)) {
		// Look up the local provider by the IDP/SP flag.
		constructorParameters[1] = service.getConfigurationManager().getMeProvider(SAML2Protocol.getProtocolId(), Boolean.valueOf(value),
			OSPRequestContext.getThreadLocal().getRequestInterface());
	    } else if(parameter.equals(SERIALIZATION_BUNDLE_PARAM_BINDING)) {
		// The binding is stored raw, since the writer does not encode it.
		constructorParameters[2] = value;
	    }
	}
	// An absent binding key leaves the binding null: the writer omits it when the binding is
	// undefined.
	if(null == constructorParameters[0] || null == constructorParameters[1])
	    throw new Exception("Missing data in SAML2AuthnResponse serialization bundle.");
	return constructorParameters;
    }

    /**
     * Second restoring pass, run on the object built from getConstructorParameters; "i" and "b"
     * are ignored here because the constructor already used them.
     */
    public void setPostConstructorParameters(NIDPAuthenticationService service, String bundle, Properties securityProperties)
	    throws Exception {
	final StringTokenizer assignmentTokens = new StringTokenizer(bundle,
		"&", false);
	while (assignmentTokens.hasMoreTokens()) {
	    final String token = assignmentTokens.nextToken();
	    StringTokenizer valueTokens = new StringTokenizer(token,
		    "=", false);
	    String parameter, value;
	    // Only name=value pairs are processed.
	    if (2 != valueTokens.countTokens())
		continue;
	    
	    parameter = valueTokens.nextToken();
	    value = valueTokens.nextToken();

	    if (!StringUtil.isDefined(value))
		continue; // Handle empty but present parameters.
	    if(parameter.equals(SERIALIZATION_BUNDLE_PARAM_ORIGINAL_DOC)) {
		byte [] v = Base64Util.decode(value, Base64Util.EncoderType.Basic, '~', '=');
		// The decoded document bytes are kept so getSerializationBundle can encode them again.
		setOriginalDocument(v);
	    } else if(parameter.equals(SERIALIZATION_BUNDLE_PARAM_TARGET)) {
		// Target and query are Base64-decoded from the bundle before being stored.
		setTarget(StringUtil.toUTF8String(Base64Util.decode(value, Base64Util.EncoderType.Basic, '~', '=')));
	    } else if(parameter.equals(SERIALIZATION_BUNDLE_PARAM_URLQUERY)) {
		// Target and query were UTF-8 encoded before Base64 by the writer, so they are decoded
		// back the same way.
		setURLQuery(StringUtil.toUTF8String(Base64Util.decode(value, Base64Util.EncoderType.Basic, '~', '=')));
	    }
	}
    }

    @Override
    public String getLoggableName() {
	StringBuilder sb = new StringBuilder();
	sb.append("AuthnResponse");
	// A decryption failure is swallowed, leaving the plain name; otherwise two assertions give
	// "AuthnResponse[2 assertions]".
	try {
	    if (!getAssertions().isEmpty())
		sb.append('[').append(getAssertions().size()).append(
			" assertions]");
	} catch (XmlDecryptionException e) {
	}
	return sb.toString();
    }
}
