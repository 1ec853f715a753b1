package internal.osp.oidp.service.saml2.provider.policy;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.protocol.saml2.SAML2Constants;
import internal.osp.oidp.configuration.xml.schema.CFGRequestedSubjectId;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.SPAccessPolicy;
import internal.osp.oidp.service.saml2.assertion.SAML2Attribute;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * SAML 2 service provider access policy.
 *
 */
public class SAMLSPAccessPolicy extends SPAccessPolicy {
    private boolean m_EncryptIdentifier = false;
    private boolean m_EncryptAssertion = false;
    private boolean m_AllowUnsignedQueries = false;

    /**
     * Construct access policy object with defaults.
     */
    public SAMLSPAccessPolicy() {
        // Persistent is the default format, and it is the format canPersistIdentity checks.
        setDefaultFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");

        // build empty profiles

        for (final String sURI : (Set<String>) (Set) SAML2Constants.NAME_FORMAT_TO_ALIAS.keySet()) {
            m_requestedSubjectIds.put(sURI, new CFGRequestedSubjectId(sURI));
        }
    }

    @Override
    public String mapBindingAlias(final String sAlias) {
        // get binding from alias
        String sBinding = SAML2Constants.ALIAS_TO_BINDING.get(sAlias);

        if (!StringUtil.isDefined(sBinding)) {
            sBinding = sAlias;
        }

        return sBinding;
    }

    // ENCRYPTION

    /**
     * Turn on encryption of principal name identifiers.
     *
     * @param bEncrypt True to encrypt principal name identifiers.
     */
    public void setEncryptIdentifier(final boolean bEncrypt) {
        m_EncryptIdentifier = bEncrypt;
    }

    /**
     * Whether principal name identifiers are encrypted.
     *
     * @return true If principal name identifiers should be encrypted.
     */
    public boolean getEncryptIdentifier() {
        return m_EncryptIdentifier;
    }

    /**
     * Turn on encryption of assertion.
     *
     * @param bEncrypt True to encrypt assertions.
     */
    public void setEncryptAssertion(final boolean bEncrypt) {
        m_EncryptAssertion = bEncrypt;
    }

    /**
     * Whether assertions are encrypted.
     *
     * @return True if assertion should be encrypted.
     */
    public boolean getEncryptAssertion() {
        return m_EncryptAssertion;
    }

    /**
     * True if SP is allowed to accept persistent identifiers.
     *
     * @return true if SP is allowed persistent identifiers
     */
    public boolean allowPersistentFormat() {
        return getNameIDFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent") != null;
    }

    /**
     * True if SP is allowed to accept transient identifiers.
     *
     * @return True if SP is allowed transient identifiers.
     */
    public boolean allowTransientFormat() {
        return getNameIDFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient") != null;
    }

    /**
     * True if SP is allowed email address identifiers.
     *
     * @return True if SP is allowed email address identifiers.
     */
    public boolean allowEmailAddressFormat() {
        return getNameIDFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress") != null;
    }

    /**
     * True if SP is allowed Windows domain name identifiers.
     *
     * @return True if SP is allowed Windows domain name identifiers.
     */
    public boolean allowWindowsFormat() {
        return getNameIDFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName") != null;
    }

    /**
     * True if SP is allowed Kerberos identifiers.
     *
     * @return True if Kerberos identifiers are allowed.
     */
    public boolean allowKerberosFormat() {
        return getNameIDFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos") != null;
    }

    /**
     * True if SP is allowed X.509 identifiers.
     *
     * @return True if SP is allowed X.509 identifiers.
     */
    public boolean allowX509Format() {
        return getNameIDFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName") != null;
    }

    /**
     * Allow persistent identifier.
     */
    public void setAllowPersistentIdentifier() {
        setFormatID("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", null);
    }

    /**
     * Allow transient identifier.
     */
    public void setAllowTransientIdentifier() {
        setFormatID("urn:oasis:names:tc:SAML:2.0:nameid-format:transient", null);
    }

    protected Collection<? extends CFGRequestedSubjectId> getRequestedSubjectIds() {
        return Collections.unmodifiableCollection(m_requestedSubjectIds.values());
    }

    public CFGRequestedSubjectId getRequestedSubjectId(final String sFormat) throws IllegalArgumentException {
        final CFGRequestedSubjectId requestedSubjectId = m_requestedSubjectIds.get(sFormat);

        if (requestedSubjectId == null) {
            // Lookups use the full URI only, so an alias is rejected here.
            throw new IllegalArgumentException("Requested NameID Format " + sFormat + " is invalid");
        }

        return requestedSubjectId;
    }

    /**
     * Set requested subject ID definitions from the supplied collection.
     *
     * @param requestedSubjectIDs Requested subject ID declarations.
     * @throws IllegalArgumentException If invalid subject ID provided.
     */
    public void setRequestedSubjectIds(
            final Collection<? extends CFGRequestedSubjectId> requestedSubjectIDs)
            throws IllegalArgumentException {
        // A null or empty collection leaves all current entries untouched.
        if (CollectionUtil.isEmpty(requestedSubjectIDs)) {
            return;
        }

        for (CFGRequestedSubjectId requestedSubjectID : requestedSubjectIDs) {
            String sFormat = requestedSubjectID.getFormat();

            // translate short formats
            if (SAML2Constants.ALIAS_TO_NAME_FORMAT.containsKey(sFormat)) {
                // A short alias is expanded to its full URI. A copy is built under that URI with
                // the settings of the aliased entry, so the stored object's format always matches
                // its map key.
                sFormat = SAML2Constants.ALIAS_TO_NAME_FORMAT.get(sFormat);

                final CFGRequestedSubjectId sourceSubjectId = requestedSubjectID;
                requestedSubjectID = new CFGRequestedSubjectId(sFormat);
                requestedSubjectID.applyTemplate(sourceSubjectId);
            }

            // Only formats seeded in the constructor are accepted. If one entry is unknown, the
            // exception leaves the earlier entries of the same call already replaced.
            if (m_requestedSubjectIds.get(sFormat) == null) {
                throw new IllegalArgumentException("Invalid format " + sFormat);
            }

            m_requestedSubjectIds.put(sFormat, requestedSubjectID);
        }
    }

    /**
     * True if the format is the persistent (federation) format.
     *
     * @param sFormatURI Identifier format.
     * @return true if SP can store the identifier.
     */
    public boolean isFederateFormat(final String sFormatURI) {
        return "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent".equals(sFormatURI);
    }

    /**
     * Indicates if a particular format is for a temporary,
     * non-federated identity.
     *
     * @param sFormatURI Identifier type.
     * @return True if identifier is a temporary type.
     */
    public boolean isTemporaryFormat(final String sFormatURI) {
        // A null format is neither temporary nor allowed. Persistent and unspecified are not
        // temporary either.
        if (sFormatURI != null) {
            switch (sFormatURI) {
                case "urn:oasis:names:tc:SAML:2.0:nameid-format:transient":
                case "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress":
                case "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName":
                case "urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName":
                case "urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos":
                    return true;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * True if SP can accept a particular identifier type.
     *
     * @param sFormatURI Identifier format.
     * @return True if identifier format is acceptable.
     */
    public boolean isAllowedIdentifierType(final String sFormatURI) {
        if (sFormatURI != null) {
            switch (sFormatURI) {
                case "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent":
                    return allowPersistentFormat();
                case "urn:oasis:names:tc:SAML:2.0:nameid-format:transient":
                    return allowTransientFormat();
                case "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress":
                    return allowEmailAddressFormat();
                case "urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos":
                    return allowKerberosFormat();
                case "urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName":
                    return allowWindowsFormat();
                case "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName":
                    return allowX509Format();
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * True if SP is allowed to accept persistent identifiers.
     *
     * @return True if SP is allowed to accept persistent identifiers.
     */
    @Override
    public boolean allowPersistentIdentifier() {
        // Email, Windows, Kerberos and X.509 identifiers are long-lived, so any of them counts as
        // persistent here. isTemporaryFormat still reports them as temporary.
        return allowPersistentFormat()
                || allowEmailAddressFormat()
                || allowWindowsFormat()
                || allowKerberosFormat()
                || allowX509Format();
    }

    /**
     * True if SP is allowed to accept transient identifiers.
     *
     * @return True if SP is allowed to accept transient identifiers.
     */
    @Override
    public boolean allowTransientIdentifier() {
        return allowTransientFormat();
    }

    /**
     * True if format value is valid based on the current access policy.
     *
     * @param value Identifier format value.
     * @return True if identity format is valid.
     */
    public boolean isValidNameIDFormat(final String value) {
        // A missing format is accepted. Encrypted and unspecified formats are always valid. Any
        // other format must have a configured NameID format.
        if (value == null) {
            return true;
        }

        switch (value) {
            case "urn:oasis:names:tc:SAML:2.0:nameid-format:encrypted":
            case "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified":
                return true;
            default:
                return getNameIDFormat(value) != null;
        }
    }

    /**
     * True to allow unsigned SAML2 transactions.
     *
     * @return True to allow unsigned SAML2 transactions.
     */
    public boolean allowUnauthenticatedQueries() {
        return m_AllowUnsignedQueries;
    }

    /**
     * Turn on allow unsigned queries.
     *
     * @param b True to allow unsigned SAML2 queries.
     */
    public void setAllowUnsignedQueries(final boolean b) {
        m_AllowUnsignedQueries = b;
    }

    public Collection<? extends SAML2Attribute> getDefaultAuthnAttributes() {
        // An empty immutable list is returned, so callers must not add to it.
        return Collections.emptyList();
    }

    @Override
    public boolean canPersistIdentity(final TrustedProvider provider) {
        // Only the persistent format decides this here. The other long-lived formats do not.
        return allowPersistentFormat();
    }

    @Override
    public StringBuilder buildString(StringBuilder sb, final int iIndent) {
        sb = super.buildString(sb, iIndent);

        StringUtil.toString(sb, "Encrypt identifier", getEncryptIdentifier(), iIndent + 1);
        StringUtil.toString(sb, "Encrypt assertion", getEncryptAssertion(), iIndent + 1);
        StringUtil.toString(sb, "Allow unsigned queries", allowUnauthenticatedQueries(), iIndent + 1);
        StringUtil.toString(sb, getRequestedSubjectIds(), iIndent + 1);

        return sb;
    }

    /**
     * Map containing URN to requested principal ID objects.
     */
    private final Map<String, CFGRequestedSubjectId> m_requestedSubjectIds =
            new HashMap<>(CollectionUtil.getHashInitialCapacity(SAML2Constants.NAME_FORMAT_TO_ALIAS.size()));
}
