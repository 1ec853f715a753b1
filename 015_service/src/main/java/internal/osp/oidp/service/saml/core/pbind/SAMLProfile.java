/*
 * Builds SAML assertions and signed XML for the SAML 1.x profiles that extend this class, and
 * supplies shared helpers for error responses, masking attribute values and choosing a name
 * identifier. Subclasses supply the minor version, the authentication method URI and the subject
 * confirmation method. getAssertion combines these with the trusted provider's access policy to
 * fill the conditions, statements and subject name. The instance path needs a trusted provider to
 * be set first, through the four-argument constructor or setTrustedProvider, and it stores the
 * chosen name identifier for getNameIdentifier and buildString. produceOutOfBandAssertion runs the
 * same build steps statically, without a profile instance, and returns the serialized XML bytes.
 */
package internal.osp.oidp.service.saml.core.pbind;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlDSigParameters;
import internal.osp.common.xml.w3c.XMLSignable;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.protocol.profile.SOAPProfile;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.policy.SPAccessPolicy;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml.core.assertion.SAMLGeneratedAssertion;
import internal.osp.oidp.service.saml.core.assertion.SAMLNameIdentifier;
import internal.osp.oidp.service.saml.core.protocol.SAMLPConstants;
import internal.osp.oidp.service.saml.core.protocol.SAMLPResponse;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.policy.SAMLSPAccessPolicy;
import internal.osp.oidp.service.session.NIDPSession;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract public class SAMLProfile extends SOAPProfile {
    /**
     * Local provider that issues assertions and error responses; fixed at construction.
     */
    private final MeProvider m_Me;
    /**
     * Partner whose access policy drives getAssertion and the signing algorithms in
     * createDocument; null after the two-argument constructor until setTrustedProvider is called.
     */
    private SAML2TrustedProvider m_TrustedProvider;
    /**
     * Last name identifier chosen by the instance getNameID; stays null until getAssertion has
     * run.
     */
    private SAMLNameIdentifier m_NameID;

    /**
     * Leaves both the session and the trusted provider null, so getAssertion cannot be used until
     * a trusted provider is set.
     */
    public SAMLProfile(  NIDPAuthenticationService authService, MeProvider thisSAMLEntity ) {
        this( authService, null, thisSAMLEntity, null );
    }

    public SAMLProfile( NIDPAuthenticationService  authService, NIDPSession session, MeProvider thisSAMLEntity, SAML2TrustedProvider trustedProvider ) {
        super( authService, session );
        m_Me = thisSAMLEntity;
        m_TrustedProvider = trustedProvider;

    }
    public SAMLNameIdentifier getNameIdentifier() {
        return m_NameID;
    }
    protected MeProvider getMeProvider() {
        return m_Me;
    }
    protected SAML2TrustedProvider getTrustedProvider() {
        return m_TrustedProvider;
    }
    protected void setTrustedProvider( SAML2TrustedProvider trustedProvider ) {
        m_TrustedProvider = trustedProvider;
    }
    /**
     * Used both as the minor version of built assertions and as the version of error responses.
     */
    protected abstract int getMinorVersion();

    /**
	 * Return an URI value.
	 *
	 * @param arcParams
	 * @return
	 */
	protected abstract String getAuthMethod( String arcParams );

	/**
	 * URI set as the subject confirmation method of every assertion built by getAssertion.
	 */
	protected abstract String getSSOConfirmationMethod();

    /**
     * Create an assertion for NIDPSession already established.
     *
     * @param arcParams     Native parms for use by getAuthMethod
     * @param attributes    Attributes to place in the attribute statement
     * @return an assertion
     */
    protected SAMLGeneratedAssertion getAssertion(     String arcParams,
                                                    Collection<? extends String> attributes
    ) {
        // The cast requires the trusted provider's policy to be an SPAccessPolicy; a null trusted
        // provider fails here before anything is built.
        SPAccessPolicy policy = (SPAccessPolicy) getTrustedProvider().getAccessPolicy();

        AssertionAttributeMap attr = policy.getAttributeMap();

        // The assertion takes its version from the subclass and its signature parameters from the
        // policy; the steps below fill it in place.
        SAMLGeneratedAssertion assertion =  new SAMLGeneratedAssertion(  getMeProvider(),
                                                                        getMinorVersion(),
                                                                        getService(),
                                                                        getSecurityProperties(),
                                                                        policy.getDefaultSignatureParameters() );

        // Validity window and audience restriction come from the same policy as the attribute map.
        assertion.setConditions( policy.getValidBefore(),
                                    policy.getValidAfter(),
                                    policy.getAudiences() );

        assertion.setSubjectConfirmationMethod( getSSOConfirmationMethod() );
        assertion.addAuthenticationStatement( getAuthMethod( arcParams ) );
        // Goes through the instance getNameID, which also caches the result in m_NameID.
        assertion.setNameIdentifier( getNameID( getSession(), policy ));

        // The attribute statement holds only the requested attribute names, resolved for the
        // current session through the policy's attribute map.
        assertion.addAttributeStatement( assertion.getAttributes(   getSession(),
                                                                    attributes,
                                                                    attr,
                                                                    policy,
                                                                    getSecurityProperties()
        ) );

        return assertion;
    }
    /**
     * Builds and serializes an assertion for an existing session without a profile instance, using
     * the fixed bearer confirmation and unspecified authentication method instead of the subclass
     * hooks, and the policy's own authentication attributes.
     */
    public static byte[] produceOutOfBandAssertion(
            NIDPAuthenticationService service,
            NIDPSession session,
            SAMLSPAccessPolicy policy,
            Collection<? extends String> audiences,
            int containerMinorVersion
    ) throws CoreException {
        SAMLProtocol protocol = (SAMLProtocol) service.getDescriptor(SAMLProtocol.getProtocolId());
        MeProvider meProvider = protocol.getPrimaryMeIDP();
        // Prefers the primary local identity provider and falls back to the primary local service
        // provider; if neither exists the method throws.
        if( meProvider == null )
            meProvider = protocol.getPrimaryMeSP();
        if( meProvider == null )
            throw new IllegalStateException("No local provider");
        // A negative containerMinorVersion selects minor version 1; for example -1 gives 1, while
        // 0 stays 0.
        SAMLGeneratedAssertion assertion =  new SAMLGeneratedAssertion(  meProvider,
                                                                        containerMinorVersion < 0 ? 1 : containerMinorVersion,
                                                                        service,
                                                                        service.getSecurityProperties(),
                                                                        policy.getDefaultSignatureParameters() );

        // We will use the requested audience, if any.
        if( audiences == null ) {
            // Constrain the assertion to the default audiences defined by the policy.
            audiences = policy.getAudiences();
        }
        assertion.setConditions( policy.getValidBefore(),
                                    policy.getValidAfter(),
                                    audiences );

        assertion.setSubjectConfirmationMethod( "urn:oasis:names:tc:SAML:1.0:cm:bearer" );
        assertion.addAuthenticationStatement( "urn:oasis:names:tc:SAML:1.0:am:unspecified" );
        // Calls the static getNameID, so nothing is cached here.
        assertion.setNameIdentifier( getNameID( service, session, policy ));

        assertion.addAttributeStatement( assertion.getAttributes(   session,
                                                                    policy.getAuthAttrs(),
                                                                    policy.getAttributeMap(),
                                                                    policy,
                                                                    service.getSecurityProperties()
        ) );
        // The DOM is written to an in-memory stream with an initial 2048-byte capacity, and the
        // bytes are returned; the stream is closed by try-with-resources.
        Document doc = assertion.toDocument();
        try( MemoryOutputStream baos = new MemoryOutputStream(2048)) {

            XMLUtil.documentToStream(doc, baos );
            return baos.toByteArray();
        }

    }

    /**
     * Validates the object, builds its DOM root and records it on the object. Only when
     * referenceIsId is true is the root signed with the tenant's framework signing key and
     * certificate; otherwise the unsigned root is returned.
     */
    protected Element createDocument( XMLSignable xmlUnsigned,
                                        String signatureReferencesId,
                                        String subjectId,
                                        boolean referenceIsId
    ) throws Exception {
        // Validate syntax and produce /return the result.
        xmlUnsigned.validate();

        // Get root build element.
        Element root = xmlUnsigned.append(null);
        xmlUnsigned.setRoot(root);
        // With referenceIsId false no key is fetched, so a missing signing key only fails signed
        // requests.
        if (referenceIsId) {
            if (signatureReferencesId != null) {
                // Register the root element so the signature reference can be resolved.
                XMLSignable.registerResolverElement(xmlUnsigned.getRoot(), subjectId);
            }
            // Key and certificate come from the tenant key library under fixed aliases; a missing
            // key aborts with an Exception before signing.
            KeyLibrary keyLibrary = getService().getTenant().getKeyLibrary();
            X509Certificate cert = (X509Certificate) keyLibrary.getCertificate("internal.osp.framework.signing-cert");
            Key pk = keyLibrary.getKey("internal.osp.framework.signing-pk");
            if( pk == null )
                throw new Exception( "Signing Key not available");
            // Defaults are RSA-SHA256 and exclusive canonicalization, used when there is no
            // trusted provider or it has no access policy.
            String algorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
            String c14nAlgorithm = "http://www.w3.org/2001/10/xml-exc-c14n#";
            // When a policy exists, both algorithms are taken from it together, replacing both
            // defaults.
            if( getTrustedProvider() != null &&
                    getTrustedProvider().getAccessPolicy() != null ) {
                algorithm = getTrustedProvider().getAccessPolicy().getDefaultSignatureAlgorithm();
                c14nAlgorithm = getTrustedProvider().getAccessPolicy().getDefaultC14nAlgorithm();
            }

            // sign
            xmlUnsigned.sign( pk,
                    cert,
                    new XmlDSigParameters(algorithm, c14nAlgorithm));
        }

        // The same root stored with setRoot; after signing it carries the signature.
        return root;
    }

    /**
     * Produce complete SAMLPResponse containing an error status
     * without an encapsulated assertion.
     *
     * @param requestID
     * @param issuer
     * @param errorTopMessage              Top level error desc
     * @param requestName                  What was being processed, for the log
     * @return
     */
    protected SAMLPResponse respondWithError( String requestID,
                                              String issuer,
                                              String errorTopMessage,
                                              String requestName) {
        // Log policy failure.
        if( getService().getLogging().isLoggableWarning() ) {
            // The log line names the request type, the issuer and the top message, and is built
            // only when warnings are loggable.
            LogEntry le = getService().getLogging().buildAuthenticationLog(
                    "Error processing " + requestName + " from requester " + issuer
                            + ": " + errorTopMessage, Level.WARNING);
            getService().getLogging().log(le);
        }

        // Builds an error response with no assertion, carrying the status codes Requester and
        // RequestDenied in the SAMLP namespace and the subclass's minor version.
        return SAMLPResponse.encodeErrorResponse( getMeProvider(),
                                                    requestID,
                                                    issuer,
                                                    SAMLPConstants.SAMLP_NS.constructQName("Requester"),
                                                    SAMLPConstants.SAMLP_NS.constructQName("RequestDenied"),
                                                    errorTopMessage,
                                                    null,
                                                            getMinorVersion(),
                                                            getService(),
                                                    getSecurityProperties() );
    }
    /**
     * Scans for each occurrence of AttributeValue and alternates between opening and closing tags:
     * after an opening tag the text up to the next '<' is replaced by "**", and the closing tag is
     * copied as is. Example: "<saml:AttributeValue>bob</saml:AttributeValue>" gives
     * "<saml:AttributeValue>**</saml:AttributeValue>".
     */
    public static String removeAttrValues(String xml) {
        // Masks the text content of AttributeValue elements with "**".
        StringBuilder ret = new StringBuilder();
        int pos = 0;
        int start;
        boolean editing = false;
        // Stops when no further occurrence is found; the rest of the input is copied after the
        // loop.
        while(( start = xml.indexOf( "AttributeValue", pos )) !=-1 ) {
            int e = xml.indexOf( ">", start );
            if( e == -1 )
                break;

            // An occurrence seen while editing is the closing tag; it is copied through its '>'
            // and the next occurrence counts as an opening tag again.
            if( editing ) {
                editing = false;
                ret.append( xml.substring( pos,  e+1));
                pos = e+1;
                continue;
            }

            // n is the start of the next tag, so the range from e+1 to n is the element's text
            // content.
            int n = xml.indexOf( "<", e );
            if( n == -1 )
                break;

            editing = true;
            ret.append( xml.substring( pos,  e+1));
            // Empty content, as in "<AttributeValue></AttributeValue>" where e+1 equals n, gets no
            // mask.
            if( (e+1) != n )
                ret.append( "**" );
            pos = n;
        }
        // Copies everything after the last processed position, including any unmatched trailing
        // tag.
        ret.append( xml.substring( pos ));
        return ret.toString();
    }

    /**
     * Wraps the static lookup and keeps its result in m_NameID, so later calls to
     * getNameIdentifier return this value.
     */
    private SAMLNameIdentifier getNameID( NIDPSession session,
                                          SPAccessPolicy policy
    ) {
        m_NameID = getNameID( getService(),
                              session,
                              policy );
        return getNameIdentifier();
    }

    private static SAMLNameIdentifier getNameID(    NIDPAuthenticationService authService,
                                                    NIDPSession session,
                                                    SPAccessPolicy policy
    ) {
        // Set the first non-null attribute available in the optimal format.
        String dataValue = null;
        String format = null;

        // The LinkedHashSet keeps the default format first, then configured formats in their
        // order, and drops duplicates; capacity is derived from 1 plus the configured count, so
        // three configured formats size it for four entries.
        Collection<String> nameIDFormats = new LinkedHashSet<String>( CollectionUtil.getHashInitialCapacity( (1 + policy.getConfiguredNameIDFormats().size())));

        nameIDFormats.add( policy.getDefaultFormat());
        nameIDFormats.addAll( policy.getConfiguredNameIDFormats());
        AttributeManager man = authService.getConfigurationManager().getAttributeManager();
        // The first format that yields a non-empty attribute value wins, and the loop stops there.
        for(  String fmt : nameIDFormats ) {
            // Get the attribute code representing this format.
            String attrCode = policy.getNameIDFormatAttribute( fmt );
            // Formats with no attribute code, or with the code "pseudo", are skipped without
            // looking up an attribute.
            if( StringUtil.isDefined( attrCode ) && !("pseudo".equals( attrCode ))) {
                AttributeSourceValue v = man.getAttribute( session,
                        session.getPrincipal(), attrCode );
                if( v != null && !v.isValueEmpty() ) {
                    dataValue = v.getDataItemValue();
                    format = fmt;
                    break;
                }
            }
        }
        // When no format produced a value, a new tenant UUID, Base64 encoded, becomes the name in
        // the unspecified format, so the result always has a name.
        if( !StringUtil.isDefined( dataValue )) {
            dataValue = Base64Util.encode(authService.getTenant().newUUID());
            format = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
        }

	    SAMLNameIdentifier ret = new SAMLNameIdentifier();
	    ret.setFormat( format );
	    ret.setName( dataValue );

	    return ret;
    }

    /**
     * Appends the provider, cached name identifier and trusted provider one level deeper than the
     * superclass output.
     */
    @Override
    public StringBuilder buildString(StringBuilder sb, int level) {
        sb = super.buildString(sb, level);

        StringUtil.toStringAbbreviated(sb, "MeProvider", getMeProvider(), level + 1);
        StringUtil.toStringAbbreviated(sb, "Name Id", getNameIdentifier(), level + 1);
        StringUtil.toStringAbbreviated(sb, "Trusted provider", getTrustedProvider(), level + 1);

        return sb;
    }
}
