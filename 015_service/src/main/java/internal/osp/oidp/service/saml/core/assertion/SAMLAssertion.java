package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreSigningException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.exception.XmlElementMissingException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLDateTime;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlDSigParameters;
import internal.osp.common.xml.w3c.XMLSignable;
import internal.osp.common.xml.w3c.XmlSignatureMissingException;
import internal.osp.common.xml.w3c.XmlSignatureValidationException;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.OSPTenant;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.assertion.AssertionAttribute;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml.AuthnAssertion;
import internal.osp.oidp.service.saml.SubjectUniqueId;
import internal.osp.oidp.service.saml2.assertion.AssertionValidator;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * {@link SAMLAssertion} represents a SAML Assertion.
 */
public class SAMLAssertion extends XMLSignable implements AuthnAssertion {

    /**
     * Factory method for a {@link SAMLBaseFactory} instance that can create, parse and validate instances of this class.
     * 
     * @param local
     *            the local provider details.
     * @param service
     *            the Authentication Service handling the packet containing this object.
     * @param properties
     *            security properties that govern various aspects of the object creation process.
     * 
     * @return the factory.
     */
    public static XMLBaseFactory<SAMLAssertion> getFactory(final MeProvider local,
                                                           final NIDPAuthenticationService service,
                                                           final Properties properties) {
        return new SAMLBaseFactory<SAMLAssertion>("Assertion", service, properties) {

            @Override
            public SAMLAssertion newInstance(final Element root) {
                return new SAMLAssertion(root, local, getService(), getSecurityProperties());
            }
        };
    }

    // the default validator
    private static class DefaultValidator extends SAMLAssertionValidatorBase {

        private DefaultValidator(final NIDPAuthenticationService service, final MeProvider provider) {
            super(service, provider);
        }
    }

    /**
     * This is a sentinel for a missing or unparsable version attribute, and validate() reports it
     * as an error; it must stay outside the range of real version numbers.
     */
    private static final int INVALID_VERSION = -1;

    // the service handling the packet containing this object
    private final NIDPAuthenticationService m_service;
    // the local provider
    private final MeProvider m_meProvider;
    // the digital signature parameters; if null then this is not a signed SAML Assertion
    private XmlDSigParameters m_sigParams;
    // set to true if this assert object contains no assertion ID value; we have to handle this as a
    // special case because in all other instances a missing assert ID is an error
    private boolean m_noID;

    // This is the assertion as defined in the OASIS SAML document.
    private int m_majorVersion = 1;
    /**
     * New assertions default to version 1.0; the parsing constructor overwrites both numbers with
     * the parsed values or with INVALID_VERSION.
     */
    private int m_minorVersion = 0;
    private String m_assertionID;
    private String m_issuer;
    private long m_issueInstant;
    private byte[] m_assertionHandle;
    private final Collection<SAMLStatement> m_statements = new LinkedList<>();
    private SAMLConditions m_conditions;
    // helper variable indicating if we have an authentication statement
    private SAMLAuthenticationStatement m_authStatement;
    // helper variable indicating if we have an attribute statement
    private SAMLAttributeStatement m_attrStatement;
    private SAMLAdvice m_advice;

    /**
     * Constructor.
     * 
     * @param local
     *            the local provider details.
     * @param service
     *            the Authentication Service handling the packet containing this object.
     * @param properties
     *            security properties that govern various aspects of the object creation process.
     */
    public SAMLAssertion(final MeProvider local, final NIDPAuthenticationService service, final Properties properties) {
        this(local, SAMLAssertionConstants.SAML_NS, service, properties);
    }

    /**
     * Constructor.
     * 
     * @param local
     *            the local provider details.
     * @param namespace
     *            the namespace of the assertion element.
     * @param service
     *            the Authentication Service handling the packet containing this object.
     * @param properties
     *            security properties that govern various aspects of the object creation process.
     */
    public SAMLAssertion(final MeProvider local,
                         final Namespace namespace,
                         final NIDPAuthenticationService service,
                         final Properties properties) {
        super("Assertion", namespace, properties);
        m_service = service;
        m_meProvider = local;
    }

    /**
     * Constructor.
     * 
     * @param assertion
     *            an element containing an encoded representation of this class type.
     * @param local
     *            the local provider details.
     * @param service
     *            the Authentication Service handling the packet containing this object.
     * @param properties
     *            security properties that govern various aspects of the object creation process.
     */
    private SAMLAssertion(final Element assertion,
                          final MeProvider local,
                          final NIDPAuthenticationService service,
                          final Properties properties) {
        super(assertion, properties);
        // capture fields
        m_meProvider = local;
        m_service = service;
        setAssertionID(XMLUtil.getAttributeNS(assertion, Namespace.NULL, "AssertionID"));
        setIssuer(XMLUtil.getAttributeNS(assertion, Namespace.NULL, "Issuer"));
        setIssueInstant(getDateAttributeNS(assertion, Namespace.NULL, "IssueInstant"));
        // An absent or unparsable version attribute becomes INVALID_VERSION, so validate() can
        // tell a missing value apart from a real version such as 0.
        setMajorVersion(XMLUtil.getIntegerAttributeNS(assertion, Namespace.NULL, "MajorVersion", INVALID_VERSION));
        setMinorVersion(XMLUtil.getIntegerAttributeNS(assertion, Namespace.NULL, "MinorVersion", INVALID_VERSION));
        // The parsing order is conditions, then authentication statements, then attribute
        // statements, then advice, and addStatement keeps only the last statement seen of each
        // type in its helper field.
        setConditions(newInstance(assertion, SAMLConditions.getFactory()));
        // Authentication statements are added before attribute statements, so m_statements lists
        // them in that order no matter how they appear in the source XML.
        addStatements(newCollection(assertion,
                                    SAMLAuthenticationStatement.getFactory(getService(), getSecurityProperties())));
        addStatements(newCollection(assertion,
                                    SAMLAttributeStatement.getFactory(getService(), getSecurityProperties())));
        // Advice is parsed with the same local provider, service and security properties as the
        // assertion itself.
        setAdvice(newInstance(assertion,
                                          SAMLAdvice.getFactory(local, getService(), getSecurityProperties())));
    }

    /**
     * Returns the local provider details.
     * 
     * @return the local provider details.
     */
    protected MeProvider getMeProvider() {
        return m_meProvider;
    }

    /**
     * Returns the service handling the packet containing this object.
     * 
     * @return the service handling the packet containing this object.
     */
    protected NIDPAuthenticationService getService() {
        return m_service;
    }

    /**
     * Returns the reference Uri used for generating or validating digital signatures.
     * 
     * @return the reference Uri used for generating or validating digital signatures.
     */
    protected String getSigningReferenceURI() {
        // With no ID the reference is empty, which means the whole document is signed or verified;
        // otherwise it points at this element by its AssertionID, for example "#abc" for an ID of
        // "abc".
        return m_noID ? "" : "#" + m_assertionID;
    }

    /**
     * Sets the digital signature parameters. If the parameters are not null then this is a signed SAML Assertion. If the
     * parameters are null then this is a non-signed SAML Assertion.
     * 
     * @param params
     *            the digital signature parameters.
     */
    public void setSign(final XmlDSigParameters params) {
        m_sigParams = params;
    }

    /**
     * Returns the digital signature parameters.
     * 
     * @return the digital signature parameters.
     */
    protected XmlDSigParameters getSignatureParams() {
        return m_sigParams;
    }

    /**
     * Returns true if this is a signed SAML Assertion.
     * 
     * @return true if this is a signed SAML Assertion.
     */
    protected boolean isSign() {
        return getSignatureParams() != null;
    }

    /**
     * Sets a flag indicating this assertion does not contain a Assertion ID attribute value.
     */
    public void setNoID() {
        m_noID = true;
    }

    /**
     * Returns the name of the ID attribute.
     * 
     * @return the name of the ID attribute, which is "AssertionID".
     */
    public String getIdAttrName() {
        return "AssertionID";
    }

    /**
     * Returns the SAML Assertion's major version number.
     * 
     * @return the SAML Assertion's major version number.
     */
    public int getMajorVersion() {
        return m_majorVersion;
    }

    /**
     * Returns the SAML Assertion's minor version number.
     * 
     * @return the SAML Assertion's minor version number.
     */
    public int getMinorVersion() {
        return m_minorVersion;
    }

    /**
     * Returns the unique identifier for this assertion.
     * 
     * @return the unique identifier for this assertion.
     */
    public String getAssertionID() {
        return m_assertionID;
    }

    /**
     * Returns the issuer of the assertion.
     * 
     * @return the issuer of the assertion.
     */
    public String getIssuer() {
        return m_issuer;
    }

    /**
     * Returns the time instant of issue in milliseconds since January 1, 1970, 00:00:00 GMT.
     * 
     * @return the time instant of issue.
     */
    public long getIssueInstant() {
        return m_issueInstant;
    }

    /**
     * Returns the conditions under which the assertion is valid. Multiple conditions are permitted to be interpreted
     * conjunctively. An AssertionIDReference may be considered an insufficient condition for an Assertion if it is not
     * accompanied by other policy information that increases an Relying Party's confidence in the Assertion. For an
     * AssertionIDReference there is no general constraint. However, a particular profile may constrain the use of
     * conditions to be used in an AssertionIDReference. Elements that restrict which other Assertions a particular
     * Assertion may associate a Subject with should be avoided.
     * 
     * @return the conditions under which the assertion is valid.
     */
    public SAMLConditions getConditions() {
        return m_conditions;
    }

    /**
     * Returns the advice used by the issuer of this assertion in making the assertion.
     * 
     * @return the advice used by the issuer of this assertion in making the assertion.
     */
    public SAMLAdvice getAdvice() {
        return m_advice;
    }

    /**
     * Sets the SAML Assertion's major version number.
     * 
     * @param major
     *            the SAML Assertion's major version number.
     */
    public void setMajorVersion(final int major) {
        m_majorVersion = major;
    }

    /**
     * Sets the SAML Assertion's minor version number.
     * 
     * @param minor
     *            the SAML Assertion's minor version number.
     */
    public void setMinorVersion(final int minor) {
        m_minorVersion = minor;
    }

    /**
     * Sets the unique identifier for this assertion.
     * 
     * @param assertion
     *            the unique identifier for this assertion.
     */
    public void setAssertionID(final String assertion) {
        m_assertionID = assertion;
    }

    /**
     * Sets the issuer of the assertion.
     * 
     * @param issuer
     *            the issuer of the assertion.
     */
    public void setIssuer(final String issuer) {
        m_issuer = issuer;
    }

    /**
     * Sets the time instant of issue in milliseconds since January 1, 1970, 00:00:00 GMT.
     * 
     * @param instant
     *            the time instant of issue.
     */
    public void setIssueInstant(final long instant) {
        m_issueInstant = instant;
    }

    /**
     * Sets the conditions under which the assertion is valid. Multiple conditions are permitted to be interpreted
     * conjunctively. An AssertionIDReference may be considered an insufficient condition for an Assertion if it is not
     * accompanied by other policy information that increases an Relying Party's confidence in the Assertion. For an
     * AssertionIDReference there is no general constraint. However, a particular profile may constrain the use of
     * conditions to be used in an AssertionIDReference. Elements that restrict which other Assertions a particular
     * Assertion may associate a Subject with should be avoided.
     * 
     * @param conditions
     *            the conditions under which the assertion is valid.
     */
    public void setConditions(final SAMLConditions conditions) {
        m_conditions = conditions;
    }

    /**
     * Sets the advice used by the issuer of this assertion in making the assertion.
     * 
     * @param advice
     *            the advice used by the issuer of this assertion in making the assertion.
     */
    public void setAdvice(final SAMLAdvice advice) {
        m_advice = advice;
    }

    /**
     * Returns the handle that can be used for associating this assertion with a session. If no assertion handle has
     * yet been defined then a random handle will be generated, assigned and returned.
     * 
     * @return the assertion handle that can be used for associating this assertion with a session.
     */
    public byte[] getAssertionHandle() {
        // if the assertion handle hasn't been defined yet...
        if (m_assertionHandle == null) {
            // ...generate it once; the handle is valid for the lifetime of this assertion
            m_assertionHandle = RandomUtil.generateRandomByteArray(20, true);
        }
        return m_assertionHandle;
    }

    /**
     * Returns the statements made by the issuer of this assertion in making the assertion.
     * 
     * @return the statements made by the issuer of this assertion in making the assertion.
     */
    public Collection<? extends SAMLStatement> getStatements() {
        return Collections.unmodifiableCollection(m_statements);
    }

    /**
     * Sets the statements made by the issuer of this assertion in making the assertion.
     * 
     * @param statements
     *            the statements made by the issuer of this assertion in making the assertion.
     */
    protected void setStatements(final Collection<? extends SAMLStatement> statements) {
        // The helper fields m_authStatement and m_attrStatement are not cleared here, so a
        // statement from an earlier list can remain visible through the getters after the list is
        // replaced.
        m_statements.clear();
        addStatements(statements);
    }

    /**
     * Adds the statements made by the issuer of this assertion in making the assertion.
     * 
     * @param statements
     *            the statements made by the issuer of this assertion in making the assertion.
     */
    protected void addStatements(final Collection<? extends SAMLStatement> statements) {
        if (statements != null) {
            for (SAMLStatement statement : statements) {
                addStatement(statement);
            }
        }
    }

    /**
     * Returns an authentication statement made by the issuer of this assertion in making the assertion. It is the
     * responsibility of the application to examine the returned object and determine whether or not it is valid in the
     * context of the issuer's security policy.
     * 
     * @return an authentication statement made by the issuer of this assertion in making the assertion, or null if no
     *         such statement exists.
     */
    public SAMLAuthenticationStatement getAuthenticationStatement() {
        return m_authStatement;
    }

    /**
     * Returns an attribute statement made by the issuer of this assertion in making the assertion. It is the
     * responsibility of the application to examine the returned object and determine whether or not it is valid in the
     * context of the issuer's security policy.
     * 
     * @return an attribute statement made by the issuer of this assertion in making the assertion, or null if no such
     *         statement exists.
     */
    public SAMLAttributeStatement getAttributeStatement() {
        return m_attrStatement;
    }

    /**
     * Returns the OIDP Server's unique identifier for the user who is the subject of this assertion.
     * 
     * @return the OIDP Server's unique identifier for the user who is the subject of this assertion.
     * 
     * @throws CoreException
     *             if the assertion contains no valid SAML subject.
     */
    @Override
    public String getPrincipalUniqueId() throws CoreException {
        final SAMLSubject subject = getSubject();
        // getSubject throws when no statement carries a subject; this check covers the remaining
        // case where a subject exists but has no name identifier.
        if (subject.getNameIdentifier() == null) {
            throw new CoreException("Assertion contains no valid SAML subject.");
        }
        // The unique id is built from the issuer together with the name identifier's name, format
        // and qualifier, so the same name from a different issuer or format gives a different id.
        return new SubjectUniqueId(getService(),
                                   getIssuerId(),
                                   subject.getNameIdentifier().getName(),
                                   subject.getNameIdentifier().getFormat(),
                                   subject.getNameIdentifier().getQualifier()).getOpaqueValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIssuerId() {
        return getIssuer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<? extends String> getAudience() {
        // When no audience restriction exists, an immutable empty list is returned; otherwise the
        // audiences of all restrictions are merged, with duplicates dropped and first-seen order
        // kept.
        Collection<String> result = Collections.emptyList();
        if ((getConditions() != null)
            && !CollectionUtil.isEmpty(getConditions().getAudienceRestrictionConditions())) {
            result = new LinkedHashSet<>();
            for (SAMLAudienceRestrictionCondition condition : getConditions().getAudienceRestrictionConditions()) {
                result.addAll(condition.getAudiences());
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<? extends AssertionAttribute> getAttributes() {
        // A missing attribute statement yields an empty list, never null.
        if (getAttributeStatement() == null) {
            return Collections.emptyList();
        }
        return getAttributeStatement().getAttributes();
    }

    /**
     * Sets the handle that can be used for associating this assertion with a session.
     * 
     * @param handle
     *            the handle that can be used for associating this assertion with a session.
     * 
     * @throws Exception
     *             if the specified handle is null or the wrong length.
     */
    public void setAssertionHandle(final byte[] handle) throws Exception {
        // if the assertion handle is null or the wrong length...
        if ((handle == null) || (handle.length != 20)) {
            // ...blow up
            throw new CoreException("Invalid SAML Assertion handle, the SAML Assertion handle must be 20 bytes in length; received "
                                    + ((handle == null) ? "null" : handle.length));
        }

        m_assertionHandle = handle;
    }

    /**
     * Validate the conditions associated with the assertion.
     * 
     * @param audience
     *            the audience that we expect to be associated with the assertion.
     * 
     * @throws CoreException
     *             if an error occurs validating this assertion.
     */
    public void verifyConditions(final Collection<String> audience) throws CoreException {
        // An assertion without conditions has no time window and no audience restriction, so it
        // passes with no checks.
        if (m_conditions == null) {
            return;
        }

        // define a default skew time (five minutes) to account for clock synchronization
        long skewTime = 300000L;

        // get the current time
        final long currTime = System.currentTimeMillis();

        // if the notBefore time has been set (any zero or less value is ignored)...
        if ((m_conditions.getNotBefore() > 0)
            // ...if the current time plus the skew time is less than the notBefore time...
            && (((currTime + skewTime) < m_conditions.getNotBefore()))) {
            // ...then blow up
            throw new CoreException("Assertion not yet valid.");
        }

        // if the notOnOrAfter time has been set (any zero or less value is ignored)...
        if ((m_conditions.getNotOnOrAfter() > 0)
            // ...if the current time minus the skew time is greater than or equal to the notOnOrAfter time...
            && ((currTime - skewTime) >= m_conditions.getNotOnOrAfter())) {
            // ...then blow up
            throw new CoreException("Assertion no longer valid.");
        }

        // retrieve the set of audience restrictions
        final Collection<? extends SAMLAudienceRestrictionCondition> restrictions =
                                                                        m_conditions.getAudienceRestrictionConditions();
        // if audience restrictions have been defined...
        if ((restrictions != null) && !restrictions.isEmpty()) {
            // ...if specific audiences have been defined...
            if (!CollectionUtil.isEmpty(audience)) {
                // ...for each defined audience restriction...
                for (SAMLAudienceRestrictionCondition restriction : restrictions) {
                    // ...if this audience restriction contains any of the specified intended audiences...
                    if (restriction.containsAudience(audience)) {
                        // ...then we're good
                        return;
                    }
                }
            }

            // if we reach this point then either we're missing the audience, or the given audience is not supported by
            // this assertion

            // build the appropriate error response
            final StringBuilder buf = new StringBuilder(256);
            // The error message lists both the expected audiences and the audiences found in the
            // assertion, which makes a mismatch easy to diagnose.
            StringUtil.label(buf, "Assertion contains non-matching audience restriction condition", 0);
            StringUtil.toStringLabeled(buf, "Expected", audience, 1);
            // collect the set of audiences specified in the assertion
            final Collection<String> specified = new LinkedHashSet<>();
            for (SAMLAudienceRestrictionCondition restriction : restrictions) {
                specified.addAll(restriction.getAudiences());
            }
            StringUtil.toStringLabeled(buf, "Received", specified, 1);
            // blow up
            throw new CoreException(buf.toString());
        }
    }

    /**
     * Adds a statement made by the issuer of this assertion in making the assertion.
     * 
     * @param statement
     *            the statement made by the issuer of this assertion in making the assertion.
     */
    public void addStatement(final SAMLStatement statement) {
        // if this is an authentication statement...
        if (statement instanceof SAMLAuthenticationStatement) {
            // ...store it
            m_authStatement = (SAMLAuthenticationStatement)statement;
        }
        // else if this is an attribute statement...
        else if (statement instanceof SAMLAttributeStatement) {
            // ...store it
            m_attrStatement = (SAMLAttributeStatement)statement;
        }

        // Every statement is kept in m_statements, including a null or one of another type; only
        // the latest authentication or attribute statement is remembered in the helper fields.
        m_statements.add(statement);
    }

    /**
     * Returns the subject name as specified in the associated authentication statement or attribute statement.
     * 
     * @return the subject name.
     * 
     * @throws Exception
     *             if the assertion contains no valid SAML subject.
     */
    public String getSubjectName() throws Exception {
        return getSubjectNameID().getName();
    }

    /**
     * Returns the subject name identifier as specified in the associated authentication statement or attribute
     * statement.
     * 
     * @return the subject name identifier.
     * 
     * @throws Exception
     *             if the assertion contains no valid SAML subject.
     */
    public SAMLNameIdentifier getSubjectNameID() throws Exception {
        return getSubject().getNameIdentifier();
    }

    /**
     * Returns the subject as specified in the associated authentication statement or attribute statement.
     * 
     * @return the subject.
     * 
     * @throws CoreException
     *             if the assertion contains no valid SAML subject.
     */
    public SAMLSubject getSubject() throws CoreException {
        // if we have a valid authentication statement...
        if ((m_authStatement != null) && (m_authStatement.getSubject() != null)) {
            // ...return the subject defined in the authentication statement
            return m_authStatement.getSubject();
        }
        // else if we have a valid attribute statement...
        else if ((m_attrStatement != null) && (m_attrStatement.getSubject() != null)) {
            // ...return the subject defined in the attribute statement
            return m_attrStatement.getSubject();
        }

        // if we reach this point then we were incapable of returning a valid subject

        throw new CoreException("Assertion contains no valid SAML subject.");
    }

    /**
     * Returns an encoded representation of this assertion.
     * 
     * @return an encoded representation of this assertion.
     * 
     * @throws CoreSigningException
     *             if the assertion is to be signed but the signing key is not available.
     */
    public final Document toDocument() throws CoreSigningException, XmlElementMissingException {
        return toDocument(null);
    }

    /**
     * Returns an encoded representation of this assertion.
     * 
     * @param parent
     *            the optional parent under which the assertion is to be nested.
     * 
     * @return an encoded representation of this assertion.
     * 
     * @throws CoreSigningException
     *             if the assertion is to be signed but the signing key is not available.
     */
    public Document toDocument(final Element parent) throws CoreSigningException, XmlElementMissingException {
        // create our details
        setRoot(append(parent));
        // if the assertion is to be signed, and signing is available...
        final OSPTenant tenant = getService().getTenant();
        final OSPKeys keys = tenant.getKeys();
        // Signing happens only when this assertion has signature parameters and the tenant has
        // signing turned on; if either is missing, the document is returned unsigned without any
        // error.
        if (isSign() && keys.doSigning()) {
            // register the elements used in signing operations
            if (!m_noID) {
                // ID resolution is registered only when an ID exists, because
                // getSigningReferenceURI uses an empty reference in the no-ID case and has nothing
                // to resolve.
                registerResolverElement(getRoot(), getIdAttrName());
            }
            // retrieve the signing certificate
            final KeyLibrary keyLibrary = tenant.getKeyLibrary();
            // A missing certificate is not checked here, only a missing key is; validate() reports
            // both of them as errors.
            final X509Certificate certificate = (X509Certificate)keyLibrary.getCertificate("internal.osp.framework.signing-cert");

            // retrieve the signing key
            final Key pk = keyLibrary.getKey("internal.osp.framework.signing-pk");
            // The key is required because sign() cannot produce a signature without it.
            if (pk == null) {
                throw new CoreSigningException("Signing key not available", Level.SEVERE);
            }
            // we generate the signature on the assertion root (it is important to do this
            // operation after all other document operations have been performed, as the signature is invalidated by
            // modifications to the document)
            sign(pk, certificate, getSignatureParams());
        }

        return getRoot().getOwnerDocument();
    }

    /**
     * Validates the SAML Assertion.
     * 
     * @param messages
     *            where to add validation errors.
     */
    @Override
    public void validate(final ValidationMessages messages) {
        // Messages are added under this assertion's context, and the try-with-resources closes
        // that context even if a nested validation throws.
        try (final ValidationMessages m = messages.pushContext(this)) {
            super.validate(m);

            // if we do not have a defined issue instant...
            if (getIssueInstant() < 1) {
                // ...blow up
                m.addError("Missing or invalid issue instant.");
            }

            // if we do not have a defined assertion ID...
            if (!StringUtil.isDefined(getAssertionID())) {
                // ...blow up
                m.addError(new LocalizableMessage(m_service,
                                                  OIDPEndUserResDesc.ERR_SAML_GENERAL_PROTOCOL_FORMAT_ERROR,
                                                  LocalizableMessage.NO_LOCALE).toString());
            }

            // if we do not have a defined SAML Assertion issuer...
            if (!StringUtil.isDefined(getIssuer())) {
                // ...blow up
                m.addError(new LocalizableMessage(m_service,
                                                  OIDPEndUserResDesc.ERR_SAML_GENERAL_PROTOCOL_FORMAT_ERROR,
                                                  LocalizableMessage.NO_LOCALE).toString());
            }

            // if we do not have a defined SAML Assertion issue instant...
            if (getIssueInstant() < 1) {
                // ...blow up
                m.addError(new LocalizableMessage(m_service,
                                                  OIDPEndUserResDesc.ERR_SAML_GENERAL_PROTOCOL_FORMAT_ERROR,
                                                  LocalizableMessage.NO_LOCALE).toString());
            }

            // if there are no defined SAML Statements...
            if (getStatements().isEmpty()) {
                // ...blow up
                m.addError(new LocalizableMessage(m_service,
                                                  OIDPEndUserResDesc.ERR_SAML_GENERAL_PROTOCOL_FORMAT_ERROR,
                                                  LocalizableMessage.NO_LOCALE).toString());
            }

            final OSPTenant tenant = getService().getTenant();
            final OSPKeys keys = tenant.getKeys();
            // if the assertion is to be signed, and signing is available...
            if (isSign() && keys.doSigning()) {
                final KeyLibrary keyLibrary = tenant.getKeyLibrary();
                // retrieve the signing certificate
                final X509Certificate certificate = (X509Certificate)keyLibrary.getCertificate("internal.osp.framework.signing-cert");
                // if no certificate is available...
                if (certificate == null) {
                    // ...blow up
                    m.addError("Signing certificate unavailable");
                }
                // retrieve the signing key
                final Key pk = keyLibrary.getKey("internal.osp.framework.signing-pk");
                // if no signing key is available...
                if (pk == null) {
                    // ...blow up
                    m.addError("Signing key unavailable");
                }
            }

            // if the SAML Assertion major version is invalid of undefined...
            if (getMajorVersion() == INVALID_VERSION) {
                // ...blow up
                m.addError("Missing or invalid major version value.");
            }

            // if the SAML Assertion minor version is invalid of undefined...
            if (getMinorVersion() == INVALID_VERSION) {
                // ...blow up
                m.addError("Missing or invalid minor version value.");
            }

            // validate the statements
            validate(m, getStatements());

            // validate the conditions
            validate(m, getConditions());

            // validate the authentication statement, if there is one.
            validate(m, getAuthenticationStatement());

            // validate the attribute statement, if there is one.
            validate(m, getAttributeStatement());

            // validate the advice
            validate(m, getAdvice());
        }
    }

    @Override
    public Element createElement(final Document doc) {
        // create the base assertion
        final Element root = super.createElement(doc);

        // The SAML namespace is declared on the root element itself so that the assertion is
        // self-contained when it is nested under a parent that belongs to another namespace.
        XMLUtil.declareNamespace(root, SAMLAssertionConstants.SAML_NS);
        // append the assertion data
        XMLUtil.setAttributeNS(root, Namespace.NULL, "AssertionID", getAssertionID());
        XMLUtil.setAttributeNS(root, Namespace.NULL, "Issuer", getIssuer());
        XMLUtil.setAttributeNS(root, Namespace.NULL, "IssueInstant", XMLDateTime.xmlEncodeTimeDateString(getIssueInstant()));
        XMLUtil.setAttributeNS(root, Namespace.NULL, "MajorVersion", getMajorVersion());
        XMLUtil.setAttributeNS(root, Namespace.NULL, "MinorVersion", getMinorVersion());
        // Children are written in the order conditions, advice, statements; changing that order
        // changes the signed content.
        append(root, getConditions());
        append(root, getAdvice());
        append(root, getStatements());

        return root;
    }

    /**
     * Appends the specified digital signature element to this SAML assertion.
     * 
     * @param signature
     *            the digital signature.
     */
    protected void appendSignatureElement(final Element signature) {
        // The signature is appended as the last child of the assertion root.
        getRoot().appendChild(signature);
    }

    /**
     * Check a given SAML assertion for a signature and validate it.
     * 
     * @param certificate
     *            the X.509 certificate that contains the public key for the sender of the SAML assertion.
     * 
     * @throws XmlSignatureMissingException
     *             if the original signature is missing from the SAML assertion.
     * @throws XmlSignatureValidationException
     *             if the signature validation fails.
     */
    public void checkAssertionSignature(final X509Certificate certificate) throws Exception {
        // if there was no provided certificate...
        if (certificate == null) {
            // ...then this connection cannot be trusted
            throw new CoreException("Signature validation failed.");
        }

        // check for a signature using the certificate's public key
        checkAssertionSignature(certificate.getPublicKey());
    }

    /**
     * Check a given SAML assertion for a signature and validate it.
     * 
     * @param key
     *            the public key for the sender of the SAML assertion.
     * 
     * @throws XmlSignatureMissingException
     *             if the original signature is missing from the SAML assertion.
     * @throws XmlSignatureValidationException
     *             if the signature validation fails.
     */
    public void checkAssertionSignature(final Key key) throws CoreException {
        // if there was no provided key...
        if (key == null) {
            // ...then this connection cannot be trusted
            throw new CoreException("Signature validation failed.");
        }

        // if we encounter signed documents...
        if (isSigned()) {
            // Any exception from resolving or verifying is caught and rethrown as an
            // XmlSignatureValidationException carrying the cause, so a malformed signature is
            // reported the same way as a wrong one.
            try {
                // resolve the signature elements within this SAML assertion
                XMLSignable.registerResolverElement(getRoot(), getIdAttrName());

                // if the signature is invalid...
                if (!verify(key)) {
                    // ...then this connection cannot be trusted
                    throw new XmlSignatureValidationException("Signature validation failed.");
                }
            }
            catch (final Exception e) {
                // if we reach this point then something must be wrong with the signature; blow up!
                throw new XmlSignatureValidationException("Signature validation failed.", e);
            }
            // Reaching this return means the signature verified; falling past the if block means
            // the assertion carried no signature at all, which is always an error here.
            return;
        }

        // if we reach this point then we have an unsigned SAML assertion,when we always
        // require a signature; blow up!
        throw new XmlSignatureMissingException("Digital signature is required.");
    }

    /**
     * Check a given SAML assertion for a signature and validate it.
     * 
     * @param digest
     *            the encoded public key expected for the sender of the SAML assertion.
     * 
     * @throws XmlSignatureMissingException
     *             if the original signature is missing from the SAML assertion.
     * @throws XmlSignatureValidationException
     *             if the signature validation fails.
     */
    public void checkAssertionSignature(final byte[] digest) throws CoreException {
        // if there was no provided digest...
        if (digest == null) {
            // ...then this connection cannot be trusted
            throw new CoreException("Signature validation failed (no key)");
        }

        // if we encounter signed documents...
        if (isSigned()) {
            // Every failure inside this block, including the explicit validation failure thrown
            // below, is rewrapped as an XmlSignatureValidationException, so callers see a single
            // exception type for any bad signature.
            try {
                // resolve the signature elements within this SAML assertion
                XMLSignable.registerResolverElement(getRoot(), getIdAttrName());

                // if the signature is invalid or was made with an unexpected key...
                final Key key = verify();
                // The signature must both verify and have been made by the expected key: the key
                // reported by verify() is compared byte for byte with the supplied encoded key, so
                // a document correctly signed by any other key is still rejected.
                if ((key == null) || !ByteUtil.compare(digest, key.getEncoded())) {
                    // ...then this connection cannot be trusted
                    throw new XmlSignatureValidationException("Signature validation failed.");
                }
            }
            catch (final Exception e) {
                // if we reach this point then something must be wrong with the signature; blow up!
                throw new XmlSignatureValidationException("Signature validation failed.", e);
            }
            // Reaching this return means the signature verified with the expected key; an unsigned
            // assertion falls through to the missing-signature error below.
            return;
        }

        // if we reach this point then we have an unsigned SAML assertion, when we always
        // require a signature; blow up!
        throw new XmlSignatureMissingException("Digital signature is required.");
    }

    /**
     * A new validator is created on every call, bound to this assertion's service and local
     * provider.
     */
    public AssertionValidator<SAMLAssertion> getDefaultValidator() {
        return new DefaultValidator(getService(), getMeProvider());
    }

    /**
     * This validator is bound to the same service and local provider as the default one.
     */
    public AssertionValidator<SAMLAssertion> getReplayOnlyValidator() {
        return new SAMLAssertionReplayValidator(getService(), getMeProvider());
    }

    @Override
    public StringBuilder buildString(final StringBuilder buf, final int level) {
        int lvl = level;

        // Child entries are printed one level deeper than the entry produced by the superclass.
        final StringBuilder result = super.buildString(buf, lvl);
        ++lvl;
        StringUtil.toStringAbbreviated(result, "Local provider", getMeProvider(), lvl);
        StringUtil.toString(result, "Major version", getMajorVersion(), lvl);
        StringUtil.toString(result, "Minor version", getMinorVersion(), lvl);
        StringUtil.toString(result, "Assertion identifier", getAssertionID(), lvl);
        StringUtil.toString(result, "Issuer", getIssuer(), lvl);
        StringUtil.toStringInstantWithElapsed(result, "Issue instant", getIssueInstant(), lvl);
        StringUtil.toString(result, "Signed", isSigned(), lvl);
        StringUtil.toString(result, getAdvice(), lvl);
        StringUtil.toString(result, getStatements(), lvl);
        StringUtil.toString(result, getConditions(), lvl);

        return result;
    }
}
