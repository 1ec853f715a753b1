/*
 * Turns a forwarded, Base64-encoded assertion identifier into subject data holding the principal
 * id and the requested attributes. The multi-argument getAttributesFromAssertion decodes the
 * assertion and an optional serialized identity, then checks any trusted data stored in the NIDP
 * session. Accepted trusted data supplies the binding, drops the need for an outer signed response
 * and enforces a timestamp window. It then parses the XML and either validates a wrapping response
 * or locates the assertion element directly. The subclass validator checks the assertion, and the
 * attribute overload builds a case-insensitive attribute map wrapped in SubjectDataImpl.
 * Subclasses supply the XPath finder, the assertion QName, the factories, the validators and
 * identity construction; the trusted provider protocol is fetched through a LazyAllocator from the
 * configured protocol reference id.
 */
package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.exception.CoreClassAssignmentException;
import internal.atlaslite.jcce.exception.CoreClassLoadException;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.identity.NullIdentitySchema;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.DateTimeUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.xml.w3c.XMLSignable;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.oidp.configuration.datasource.CFGIDPDataSourceBase;
import internal.osp.oidp.configuration.protocol.CFGProtocol;
import internal.osp.oidp.configuration.xml.schema.CFGAccessSettings;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.assertion.AssertionAttribute;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.profile.authentication.AssertionForwardTrustedData;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml.AssertionAuthnResponse;
import internal.osp.oidp.service.saml.AuthnAssertion;
import internal.osp.oidp.service.saml2.assertion.AssertionValidator;
import internal.osp.oidp.service.saml2.authentication.SAML2AuthenticationHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataObjectImpl;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;
import internal.osp.oidp.service.source.data.idp.AssertionObjectIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract super class for a data source used for processing forwarded assertions.
 *
 * @param <A>  The assertion type containing attributes to use for the principal.
 * @param <R>  The assertion response type containing assertions to use for the principal.
 * @param <T>  The trusted provider protocol type for this assertion data source.
 * @param <C>  The configuration type for this assertion data source.
 *
 */
public abstract class AbstractIDPDataSource<A extends XMLSignable & AuthnAssertion, R extends XMLSignable & AssertionAuthnResponse<A>, T extends TrustedProviderProtocol<? extends CFGProtocol, ? extends CFGAccessSettings<?, ?>, ? extends CFGAccessSettings<?, ?>, ?, ?>, C extends CFGIDPDataSourceBase> extends DataSourceImpl<C> implements IDPDataSource {

    /**
     * Pseudo attribute reported as the principal GUID attribute name; when a caller asks for it,
     * getAttributesFromAssertion fills it with the principal id.
     */
    protected static final String WELL_KNOWN_ID_NAME = "{$id}";
    /**
     * Pseudo naming attribute; like the id attribute it is filled with the principal id, but only
     * when explicitly requested.
     */
    protected static final String WELL_KNOWN_NAMING_ATTR = "{$name}";
    /**
     * Single-element collection handed out by getPrincipalNamingAttrNames, so every caller
     * receives this same instance.
     */
    protected static final Collection<? extends String> NAMING_ATTRS = Collections.singleton(WELL_KNOWN_NAMING_ATTR);

    /**
     * MessageFormat template: {0} is the sent time, {1} is half the forward window as a terse
     * period, {2} is the current time; it is only formatted when finest logging is on.
     */
    private static final String TEMPLATE_REJECTED_TIMESTAMP = "Forwarded assertion rejected because sent time ({0}) is more than {1} from current time ({2}).";

    /** The trusted provider protocol associated with the protocol to use for this data source, if any. */
    private final LazyAllocator<T> m_provider = new LazyAllocator<>(new LazyAllocator.HasAllocate<T>() {
        @Override
        public T allocate() {
            // Resolves the protocol descriptor from the configured protocol reference id when the
            // allocator is asked for its value through getProvider.
            return (T) getService().getConfigurationManager().getProtocolDescriptor(getConfig().getProtocolRefId());
        }
    });

    /**
     * When true, an identifier that fails standard Base64 decoding is retried as base64url; a
     * boolean field starts out false.
     */
    private boolean m_allowBase64Url;

    /**
     * The class argument is the type the referenced protocol's implementation class must be
     * assignable to.
     */
    protected AbstractIDPDataSource(C config, NIDPAuthenticationService service, Properties properties, Class<? extends TrustedProviderProtocol<? extends CFGProtocol, ? extends CFGAccessSettings<?, ?>, ? extends CFGAccessSettings<?, ?>, ?, ?>> c) throws CoreException {
        super(config, service, properties);

        //if the referenced protocol has an implementation class, ensure it is of the expected type
        CFGProtocol cfg = getService().getConfigurationManager().getConfiguration().getAuthentication().getProtocol(getConfig().getProtocolRefId());
        // The type check runs only when the protocol exists in the authentication configuration
        // and names a Java class.
        if (cfg != null && StringUtil.isDefined(cfg.getJavaClass())) {
            try {
                // Passing c as the expected type makes the lookup throw
                // CoreClassAssignmentException when the configured class is not a subtype of c.
                ClassUtil.getClassFromName(this, cfg.getJavaClass(), c);
            }
            catch (CoreClassAssignmentException e) {
                throw new CoreInitializationException("Referenced protocol is not the correct type. Expected " + c.getName() + " but actual type is " + cfg.getJavaClass(), e);
            }
            catch (CoreClassLoadException e) { }
        }
    }

    public boolean isAllowBase64Url() {
        return m_allowBase64Url;
    }

    public void setAllowBase64Url(boolean allowBase64Url) {
        m_allowBase64Url = allowBase64Url;
    }

    /**
     * Used by getAssertionElement when the document element is not itself the assertion;
     * evaluation is synchronized on the returned object, so it should be the same instance on each
     * call.
     */
    protected abstract XPathExpression getAssertionFinder();

    /**
     * isTrustedRoute is true only when session trusted data was accepted and no outer signed
     * response was required.
     */
    protected abstract AssertionValidator<A> getValidator(A assertion, final MeProvider provider, boolean isTrustedRoute);

    /**
     * A false result makes getAttributesFromAssertion throw a CoreException carrying the
     * SECURITY_TOKEN_INVALID end-user message.
     */
    protected abstract boolean validateResponse(final MeProvider provider, final R response);

    /**
     * Compared with the document element's QName to decide whether the root already is the
     * assertion.
     */
    protected abstract QName getAssertionQName();

    /**
     * The binding comes from the trusted data, or defaults to the SAML 2.0 HTTP-POST binding.
     */
    protected abstract XMLBaseFactory<? extends R> getResponseFactory(String binding);

    protected abstract XMLBaseFactory<? extends A> getAssertionFactory();

    /**
     * Called only when a non-empty decoded identity was supplied; receives the identity document's
     * root element.
     */
    protected abstract NIDPIdentity constructIdentity(Element element, A assertion);

    @Override
    public String getPrincipalGuidAttrName() {
        return WELL_KNOWN_ID_NAME;
    }

    @Override
    public Collection<? extends String> getPrincipalNamingAttrNames() {
        return NAMING_ATTRS;
    }

    protected T getProvider() {
        return m_provider.get();
    }

    /**
     * The store identifier is simply this data source's id.
     */
    @Override
    public String getStoreIdentifier() throws CoreExceptionWithOutcome {
        return getId();
    }

    /**
     * Attributes come from the assertion itself, so no native identity attributes are described.
     */
    @Override
    protected IdentitySchema getNativeIdentitySchema() throws CoreExceptionWithOutcome {
        //no native identity attributes
        return NullIdentitySchema.INSTANCE;
    }

    /**
     * Appends the configuration one level deeper than the superclass output.
     */
    @Override
    public StringBuilder buildString(StringBuilder ret, int level) {
        ret = super.buildString(ret, level);
        StringUtil.toString(ret, getConfig(), level + 1);
        return ret;
    }

    /**
     * Finds the assertion element in the given XML document and builds an assertion object from it.
     *
     * @param doc  Parsed protocol XML document.
     * @param desc Describes the provider on whose behalf the document is processed.
     * @return Returns a type of assertion object from the doc message, or null if no assertion element was found.
     *
     * @throws CoreException If evaluating the XPath expression failed or the assertion could not be built.
     */
    protected A getAssertionFromDocument(Document doc, final MeProvider desc) throws CoreException {
        final Element assertion = getAssertionElement(doc);
        return (assertion != null) ? getAssertionFactory().newInstance(assertion) : null;
    }

    /**
     * The identifier's string form must be the Base64 assertion; an AssertionObjectIdentifier also
     * carries a serialized identity.
     */
    protected DataObject getAttributesFromAssertion(DataSourceContext context, ObjectIdentifier identifier, final Collection<? extends String> attrNames) throws CoreException {
        // A null identifier or one without a string form is a service error, not invalid input.
        if (identifier == null || !identifier.hasStringIdentifier()) {
            throw new CoreExceptionWithOutcome("Unsupported object identifier", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
        }

        byte[] decodedAssertion;
        try {
            // Standard Base64 is tried first.
            decodedAssertion = Base64Util.decode(identifier.getStringIdentifier());
        }
        catch (IllegalArgumentException e) { //hmm, maybe it's base64url?
            // The base64url retry happens only when allowed; otherwise the first decoding
            // exception is reported.
            if (isAllowBase64Url()) {
                try {
                    decodedAssertion = Base64Url.decode(identifier.getStringIdentifier());
                }
                catch (IllegalArgumentException e2) {
                    throw new CoreExceptionWithOutcome("Invalid Base64-encoded assertion", XdasOutcome.XDAS_OUT_INVALID_INPUT, e2);
                }
            }
            else {
                throw new CoreExceptionWithOutcome("Invalid Base64-encoded assertion", XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
            }
        }

        //setup contingent on whether possibly trusted stuff
        String binding = null;
        // Stays true unless trusted data is accepted below; it selects between the response path
        // and the bare-assertion path and sets isTrustedRoute for the validator.
        boolean expectOuterSignature = true;
        byte[] decodedIdentity = null;
        if (identifier instanceof AssertionObjectIdentifier) {
            try {
                // The identity accepts only standard Base64 and has no base64url fallback.
                decodedIdentity = Base64Util.decode(((AssertionObjectIdentifier)identifier).getSerializedIdentity());
            }
            catch (IllegalArgumentException e) {
                throw new CoreExceptionWithOutcome("Invalid Base64-encoded identity", XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
            }
        }

        //unpack contingent possibly trusted stuff
        if (context instanceof NIDPSession) {
            // Session data is chosen by the request's "sid" parameter.
            final String requestSessionNumber = OSPRequestContext.getThreadLocal().getParameter("sid");
            final String trustedData = ((NIDPSession)context).getSessionData(requestSessionNumber).getGeneralData(SAML2AuthenticationHandler.NAME_TRUSTED_DATA);
            // Trusted data is cleared from the session before it is checked, so each stored value
            // is consumed by at most one call, even if verification later fails.
            if (StringUtil.isDefined(trustedData)) {
                ((NIDPSession)context).getSessionData(requestSessionNumber).putGeneralData(SAML2AuthenticationHandler.NAME_TRUSTED_DATA, null);

                AssertionForwardTrustedData data;
                try {
                    // The trusted data is checked against the decoded assertion and identity
                    // bytes; a SignatureException is reported as modified input, and other key,
                    // algorithm or IO errors as a service error.
                    data = new AssertionForwardTrustedData(getService(), trustedData, decodedAssertion, decodedIdentity);
                }
                catch (NoSuchKeyException | InvalidKeyException | IllegalArgumentException | NoSuchAlgorithmException | IOException e) {
                    throw new CoreExceptionWithOutcome("Unexpected error validating trusted data", XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
                }
                catch (SignatureException e) {
                    throw new CoreExceptionWithOutcome("Assertion and/or identity have been modified", XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
                }

                binding = data.getBinding();
                // With trusted data accepted, the assertion is taken bare and no outer signed
                // response is validated.
                expectOuterSignature = false;
                long timestamp = data.getTimestamp();

                if (data.isWrapperSigned()) {
                    // Records in the request context that the wrapper was signed, for use later in
                    // the same request.
                    OSPRequestContext.getThreadLocal().putServiceObject("SAML2Type.wrapperSigned", Boolean.TRUE);
                }

                // The effective window is the larger of the configured window and twice the
                // cluster skew, e.g. a 60000 ms window with a 45000 ms skew becomes 90000 ms.
                long forwardAssertionWindow = super.getConfig().getForwardAssertionWindow();
                //the window is at least twice the cluster clock skew
                if (getService().getClusterMaxSkew() * 2L > forwardAssertionWindow) {
                    forwardAssertionWindow = getService().getClusterMaxSkew() * 2L;
                }

                final long now = System.currentTimeMillis();
                // The sent time may lie at most half the window on either side of now: with a
                // 90000 ms window a timestamp 40 s old passes and 50 s old is rejected, as is one
                // 50 s in the future.
                if (Math.abs(now - timestamp) > forwardAssertionWindow / 2) {
                    if (getService().getLogging().isLoggableFinest()) {
                        // The formatter and message are built only when finest logging is enabled.
                        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXX");
                        final String message = MessageFormat.format(TEMPLATE_REJECTED_TIMESTAMP, format.format(new Date(timestamp)), DateTimeUtil.toTersePeriod(forwardAssertionWindow / 2), format.format(new Date(now)));
                        final LogEntry entry = getService().getLogging().buildAuthenticationLog(message, Level.FINEST);
                        getService().getLogging().log(entry);
                    }
                    // Outside the window the assertion is treated as a possible replay and
                    // reported with the expired outcome.
                    throw new CoreExceptionWithOutcome("Possible replay of forwarded assertion", XdasOutcome.XDAS_OUT_EXPIRED);
                }
            }
        }

        Document doc;
        // The stream is closed by try-with-resources; both parse and IO errors map to invalid
        // input.
        try (InputStream is = new MemoryInputStream(decodedAssertion)) {
            doc = XMLUtil.documentFromInputStream(is);
        }
        catch (XmlParseException | IOException e) {
            throw new CoreExceptionWithOutcome("Error parsing assertion XML", XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
        }

        // Without trusted data no binding was set, so HTTP-POST is used.
        if (binding == null) {
            binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
        }

        A assertion;
        // The SP descriptor for the request interface is preferred, then the IDP one; the result
        // may still be null and is passed on to validation as is.
        MeProvider provider = getProvider().getMeSP(OSPRequestContext.getThreadLocal().getRequestInterface());
        if (provider == null) {
            provider = getProvider().getMeIDP(OSPRequestContext.getThreadLocal().getRequestInterface());
        }

        if (expectOuterSignature) {
            assertion = null;
            XMLSignable response = null;
            //get message, decode based upon binding
            final XMLBaseFactory<? extends R> factory = getResponseFactory(binding);
            final Element doce = XMLUtil.getFirstChildElement(doc);
            // A response is built only when the root matches the response factory's QName;
            // otherwise, or if the response holds no assertion, the assertion is searched for in
            // the document.
            if (factory.getQName().matches(doce)) {
                response = factory.newInstance(doce);
                if (!validateResponse(provider, (R)response)) {
                    throw new CoreException(new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID), "Response validation failed.");
                }

                // Takes the first assertion of the validated response, or null when it has none.
                assertion = CollectionUtil.getFirst(((AssertionAuthnResponse<A>)response).getAssertions());
            }

            if (assertion == null) {
                assertion = getAssertionFromDocument(doc, provider);

                if (assertion == null) {
                    throw new CoreException(new LoggableMessageBuilder("No assertion found in document").build());
                }
            }
        }
        else {
            assertion = getAssertionFromDocument(doc, provider);    //validation of outer data done in wrapper
            if (assertion == null) {
                throw new CoreException(new LoggableMessageBuilder("No assertion found in document").build());
            }
        }

        //validate assertion valid
        final AssertionValidator<A> validator = getValidator(assertion, provider, !expectOuterSignature);
        // A replay check is requested unless the configuration allows replay.
        validator.validate(assertion, binding, !super.getConfig().isAllowReplay());

        //construct identity
        NIDPIdentity identity = null;
        // A null or empty identity leaves identity null, so the principal id then comes from the
        // assertion.
        if (!ArrayUtil.isEmpty(decodedIdentity)) {
            //parse identity document
            Document doci;
            try (InputStream is = new MemoryInputStream(decodedIdentity)) {
                doci = XMLUtil.documentFromInputStream(is);
            }
            catch (XmlParseException | IOException e) {
                throw new CoreExceptionWithOutcome("Error parsing identity XML", XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
            }

            identity = constructIdentity(doci.getDocumentElement(), assertion);
        }
        return getAttributesFromAssertion(context, assertion, identity, attrNames);
    }

    /**
     * Identity data, when present, supplies the principal id and name id format; otherwise the
     * assertion's unique id and the unspecified format are used.
     */
    protected DataObject getAttributesFromAssertion(DataSourceContext context, A assertion, NIDPIdentity identity, final Collection<? extends String> attrNames) throws CoreException {
        final String principalId;
        final String nameIdFormat;
        if (identity != null) {
            principalId = identity.getId();
            nameIdFormat = identity.getFormat();
        }
        else {
            principalId = assertion.getPrincipalUniqueId();
            nameIdFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"; //no identity, so the format is unspecified
        }

        // Keys compare case-insensitively, so "Email" and "email" share one LinkedHashSet, which
        // drops duplicate values and keeps first-seen order.
        final Map<String, Collection<String>> values = new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);
        for (AssertionAttribute attr : assertion.getAttributes()) {
            final String name = attr.getName();
            // A null or empty attrNames means every attribute is kept; otherwise only listed names
            // are.
            if (!CollectionUtil.isEmpty(attrNames) && !attrNames.contains(name)){ //want specific subset?
                continue;
            }

            Collection<String> attrValues = values.get(name);
            if (attrValues == null) {
                attrValues = new LinkedHashSet<>();
                values.put(name, attrValues);
            }
            attrValues.addAll(attr.getAttributeValues());
        }

        // The pseudo attributes are added only when named explicitly, so an empty attrNames
        // returns all real attributes but neither pseudo attribute.
        if (attrNames.contains(WELL_KNOWN_ID_NAME)) {
            values.put(WELL_KNOWN_ID_NAME, Collections.singleton(principalId));
        }

        if (attrNames.contains(WELL_KNOWN_NAMING_ATTR)) {
            values.put(WELL_KNOWN_NAMING_ATTR, Collections.singleton(principalId));
        }

        // The subject is identified by the principal id and carries the issuer, audience and
        // identity from the assertion.
        return newSubject(new StringObjectIdentifier(principalId), nameIdFormat, assertion.getIssuerId(), assertion.getAudience(), identity, values);
    }

    /**
     * Returns the root when it is the assertion, else the first node the finder XPath selects from
     * the root, or null when nothing matches.
     */
    protected Element getAssertionElement(final Document doc) throws CoreException {
        final Element elem = doc.getDocumentElement();

        if (getAssertionQName().equals(XMLUtil.getQName(elem))) {
            return elem;
        }

        try {
            // A JAXP XPathExpression is not thread-safe, so concurrent requests serialize on the
            // shared expression while it evaluates.
            synchronized (getAssertionFinder()) {
                return (Element)getAssertionFinder().evaluate(elem, XPathConstants.NODE);
            }
        }
        catch (XPathExpressionException e) {
            throw new CoreException(new LoggableMessage("Error evaluating XPATH expression attempting to find SAML assertion.", Level.SEVERE), e);
        }
    }

    /**
     * Overridable hook so subclasses can return a different subject implementation.
     */
    protected DataObject newSubject(StringObjectIdentifier objectIdentifier, String nameIdFormat, String provId, Collection<? extends String> audience, NIDPIdentity identity, Map<? extends String, ? extends Collection<? extends String>> attrs) {
        return new SubjectDataImpl(objectIdentifier, nameIdFormat, provId, audience, identity, attrs);
    }

    /**
     * Immutable subject holding the provider id, name id format, audience and optional identity
     * next to the attribute map.
     */
    private static class SubjectDataImpl extends DataObjectImpl implements SubjectData {

        private final String m_providerId;
        private final String m_nameIdFormat;
        private final Collection<? extends String> m_assertionAudience;
        private final NIDPIdentity m_identity;

        SubjectDataImpl(StringObjectIdentifier oid, String nameIdFormat, String prov, Collection<? extends String> audience, NIDPIdentity identity, Map<? extends String, ? extends Collection<? extends String>> attrs) {
            super(oid, attrs, false);
            m_providerId = prov;
            // A null audience is stored as an empty list, so getAssertionAudience never returns
            // null.
            m_assertionAudience = audience != null ? audience : Collections.<String>emptyList();
            m_nameIdFormat = nameIdFormat;
            m_identity = identity;
        }

        @Override
        public StringObjectIdentifier getIdentifier() {
            return (StringObjectIdentifier)super.getIdentifier();
        }

        @Override
        public NIDPIdentity getIdentity() {
            return m_identity;
        }

        @Override
        public String getNameIdFormat() {
            return m_nameIdFormat;
        }

        @Override
        public String getProviderId() {
            return m_providerId;
        }

        @Override
        public Collection<? extends String> getAssertionAudience() {
            return m_assertionAudience;
        }

        @Override
        public Collection<? extends String> getNames() {
            // The only name reported is the principal id from the identifier.
            return Collections.singleton(getIdentifier().getStringIdentifier());
        }
    }
}
