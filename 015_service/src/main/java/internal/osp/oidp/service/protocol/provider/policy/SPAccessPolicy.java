package internal.osp.oidp.service.protocol.provider.policy;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluationException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.protocol.saml2.SAML2Constants;
import internal.osp.oidp.configuration.xml.schema.CFGAuthorizationPolicy;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.ProviderAuthenticationCard;
import internal.osp.oidp.service.policy.AuthzPolicyEvaluator;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Base class for service provider policies.
 */
public abstract class SPAccessPolicy extends AccessPolicy {
    /**
     * Pseudo format.
     */
    public static final String PSEUDO = "pseudo";

    /**
     * Default valid plus-minus window (seconds).
     */
    private static final long DEFAULT_VALID_WINDOW_SECONDS = 300L;

    /**
     * Access roles.
     */
    private final Collection<String> m_AccessRoles = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);

    /**
     * Consent name.
     */
    private String m_ConsentName;

    /**
     * Default format.
     */
    private String m_DefaultFormat;

    /**
     * Response profile.
     */
    private String m_ResponseProfile;

    /**
     * Target.
     */
    private String m_Target;

    /**
     * Allow proxying flag.
     */
    private boolean m_AllowProxying;

    /**
     * Valid time (+/-).
     */
    private long m_ValidTimePlusMinus = DEFAULT_VALID_WINDOW_SECONDS;

    /**
     * Session NOOA minutes.
     */
    private long m_SessionNOOAMinutes = -1L;

    /**
     * Exclude destination from assertion audiences flag.
     */
    private boolean m_excludeDestinationFromAudiences;

    /**
     * Additional configured audiences (strings).
     */
    private final Collection<String> m_Audiences = new HashSet<>();

    /**
     * Format ID configuration map: Key is format URI; value is attribute column configuration name.
     */
    private final Map<String, String> m_Formats = new LinkedHashMap<>(
            CollectionUtil.getHashInitialCapacity(SAML2Constants.VALID_NAME_FORMATS.size()));

    /**
     * Formats map: Key is name ID format; value is authentication assertion subject name ID format.
     */
    private final Map<String, String> m_hmIdFormatsMap = new HashMap<>(
            CollectionUtil.getHashInitialCapacity(SAML2Constants.VALID_NAME_FORMATS.size()));

    /**
     * Result formats map: Key is name ID format; value is assertion subject name ID format (transform result).
     */
    private final Map<String, String> m_resultFormatMap = new HashMap<>(
            CollectionUtil.getHashInitialCapacity(SAML2Constants.VALID_NAME_FORMATS.size()));

    @Deprecated
    private String m_strSecurityTokenModifierAttribute;

    /**
     * Returns true if the service provider can store a persistent identifier.
     *
     * @return True or false.
     */
    public abstract boolean allowPersistentIdentifier();

    /**
     * Returns true if the service provider can store a transient identifier.
     *
     * @return True or false.
     */
    public abstract boolean allowTransientIdentifier();

    /**
     * Constructor.
     */
    protected SPAccessPolicy() {
        // A negative value selects the default valid-time window.
        this.setValidTimePlusMinus(-1L);
    }

    /**
     * Sets the target.
     *
     * @param target Target to set
     */
    public void setTarget(String target) {
        m_Target = target;
    }

    /**
     * Enable or disable allow proxying.
     *
     * @param allowProxying Allow proxying flag.
     */
    public void setAllowProxying(boolean allowProxying) {
        m_AllowProxying = allowProxying;
    }

    /**
     * Sets the consent name.
     *
     * @param consentName Consent flow.
     */
    public void setConsentName(String consentName) {
        m_ConsentName = consentName;
    }

    /**
     * Sets the default format identifier.
     *
     * @param defaultFormat Default identifier.
     */
    public void setDefaultFormat(String defaultFormat) {
        m_DefaultFormat = defaultFormat;
    }

    /**
     * Sets the response profile.
     *
     * @param responseProfile Response Protocol profile.
     */
    public void setResponseProfile(String responseProfile) {
        m_ResponseProfile = responseProfile;
    }

    /**
     * Sets the security token modifier attribute.
     *
     * @param attr Security token modifier attribute.
     * @deprecated
     */
    @Deprecated
    public void setSecurityTokenModifierAttribute(String attr) {
        m_strSecurityTokenModifierAttribute = attr;
    }

    /**
     * Gets the target.
     *
     * @return The target.
     */
    public String getTarget() {
        return m_Target;
    }

    /**
     * Gets the ConsentFlow Name
     *
     * @return the consent name
     */
    public String getConsentName() {
        return m_ConsentName;
    }

    /**
     * Gets the default identifier.
     *
     * @return The default format identifier.
     */
    public String getDefaultFormat() {
        return m_DefaultFormat;
    }

    /**
     * Gets the response profile.
     *
     * @return The response profile; may be null.
     */
    public String getResponseProfile() {
        return m_ResponseProfile;
    }

    /**
     * Get the allow proxying flag.
     *
     * @return True or false.
     */
    public boolean getAllowProxying() {
        return m_AllowProxying;
    }

    /**
     * Get the security token modifier attribute.
     *
     * @return Attribute name.
     * @deprecated
     */
    @Deprecated
    public String getSecurityTokenModifierAttribute() {
        return m_strSecurityTokenModifierAttribute;
    }

    /**
     * Returns the number of seconds before and after the current time that the assertion is valid.
     *
     * @return Valid-time plus/minus.
     */
    protected long getValidTimePlusMinus() {
        return m_ValidTimePlusMinus;
    }

    /**
     * Sets the number of seconds before and after the current time that the assertion is valid.
     *
     * @param nSeconds Valid-time plus/minus value; a negative value selects the default.
     */
    public void setValidTimePlusMinus(long nSeconds) {
        // A negative value selects 300 seconds; zero is kept and means no window.
        m_ValidTimePlusMinus = nSeconds >= 0L ? nSeconds : DEFAULT_VALID_WINDOW_SECONDS;
    }

    /**
     * Sets the session not-on-or-after period.
     *
     * @param nMinutes Session NOOA minutes
     */
    public void setNOOAMinutes(long nMinutes) {
        m_SessionNOOAMinutes = nMinutes;
    }

    /**
     * Returns the session not-on-or-after period.
     *
     * @return Session NOOA minutes
     */
    protected long getNOOAMinutes() {
        return m_SessionNOOAMinutes;
    }

    /**
     * Get the number of assertion valid before milliseconds.
     * <p>
     * The value is the configured valid before plus/minus value converted to milliseconds.
     * </p>
     *
     * @return Milliseconds.
     */
    public long getValidBefore() {
        // Before and after use the same window, so 300 seconds gives 300000 ms each way.
        return this.getValidTimePlusMinus() * 1000L;
    }

    /**
     * Get the number of assertion valid after milliseconds.
     * <p>
     * The value is the configured valid after plus/minus value converted to milliseconds.
     * </p>
     *
     * @return Milliseconds.
     */
    public long getValidAfter() {
        return this.getValidTimePlusMinus() * 1000L;
    }

    /**
     * Get the session not on or after time in milliseconds.
     * <p>
     * The value is converted from configured NOOA minutes setting; non-positive values are returned unchanged.
     * </p>
     *
     * @return Milliseconds.
     */
    public long getSessionNOOA() {
        // Only positive minutes are converted, so 30 gives 1800000. The default -1 and zero are
        // returned as they are, so callers must tell these from a real duration.
        return (m_SessionNOOAMinutes > 0L) ? m_SessionNOOAMinutes * 60 * 1000 : m_SessionNOOAMinutes;
    }

    /**
     * Determine whether destination is excluded from audiences.
     *
     * @return True or false.
     */
    public boolean isExcludeDestinationFromAudiences() {
        return m_excludeDestinationFromAudiences;
    }

    /**
     * Update the exclude destination from assertion audiences policy.
     *
     * @param excludeDestinationFromAudiences Exclude destination from assertion audiences policy.
     */
    public void setExcludeDestinationFromAudiences(boolean excludeDestinationFromAudiences) {
        m_excludeDestinationFromAudiences = excludeDestinationFromAudiences;
    }

    /**
     * Configure audiences.
     *
     * @param audiences Audience IDs.
     */
    public void setAudiences(Collection<? extends String> audiences) {
        CollectionUtil.copy(m_Audiences, audiences);
    }

    /**
     * Add an audience.
     *
     * @param audience Audience ID.
     */
    public void addAudience(String audience) {
        if (StringUtil.isDefined(audience)) {
            m_Audiences.add(audience);
        }
    }

    /**
     * Gets the collection of audiences.
     *
     * @return Unmodifiable collection of audiences.
     */
    public Collection<? extends String> getAudiences() {
        return Collections.unmodifiableCollection(m_Audiences);
    }

    /**
     * Add an individual name id format mapping.
     *
     * @param nameIDCfg       SAML name id format.
     * @param assertionIDCfg  Assertion subject name id format.
     */
    public void setIdFormatMapping(String nameIDCfg, String assertionIDCfg) {
        // Unlike setResultFormatMapping, this accepts null or empty keys and values without a
        // check.
        m_hmIdFormatsMap.put(nameIDCfg, assertionIDCfg);
    }

    /**
     * Gets the Assertion Subject ID Format name for a SAML NameID format.
     *
     * @param nameIDCfg SAML NameID Format.
     * @return The Assertion Subject ID Format name, possibly null.
     */
    public String mapFromIdFormat(String nameIDCfg) {
        return m_hmIdFormatsMap.get(nameIDCfg);
    }

    /**
     * Add a name format mapping that specifies the transformed result format.
     *
     * @param nameIDCfg       SAML name id format.
     * @param assertionIDCfg  Assertion subject transformation name id format (after transformation).
     */
    public void setResultFormatMapping(String nameIDCfg, String assertionIDCfg) {
        // An empty name or empty result format is ignored.
        if (StringUtil.isDefined(nameIDCfg) && StringUtil.isDefined(assertionIDCfg)) {
            m_resultFormatMap.put(nameIDCfg, assertionIDCfg);
        }
    }

    /**
     * Map name ID format to assertion subject name ID format.
     *
     * @param sourceIDCfg Source name ID format.
     * @return Assertion subject name ID format.
     */
    public String mapToResultIdFormat(String sourceIDCfg) {
        return m_resultFormatMap.get(sourceIDCfg);
    }

    /**
     * Updates format data.
     * <p>
     * NOTE: Value may be "pseudo".
     * </p>
     *
     * @param nameIDCfg   SAML NameID format.
     * @param attribCfg   Attribute configuration column name (or "pseudo").
     */
    public void setFormatID(String nameIDCfg, String attribCfg) {
        // An empty column name stores "pseudo", so every configured format has a non-null value.
        // Insertion order is kept, and the configured formats are listed in that order.
        m_Formats.put(nameIDCfg, (StringUtil.isDefined(attribCfg)) ? attribCfg : PSEUDO);
    }

    /**
     * Get the name ID format if it is configured.
     *
     * @param format Name ID format.
     * @return Name ID format; null if not configured.
     */
    public String getNameIDFormat(String format) {
        // This returns the argument only when it is configured, which lets callers use null as
        // "not configured".
        return m_Formats.keySet().contains(format) ? format : null;
    }

    /**
     * Get configured name ID formats.
     *
     * @return Unmodifiable collection.
     */
    public Collection<? extends String> getConfiguredNameIDFormats() {
        return Collections.unmodifiableCollection(m_Formats.keySet());
    }

    /**
     * Get the attribute configuration option (column name) for a name ID format.
     *
     * @param format Name ID format.
     * @return Attribute configuration option; null if not defined.
     */
    public String getNameIDFormatAttribute(String format) {
        return m_Formats.get(format);
    }

    /**
     * Get the default format attribute name.
     *
     * @return Default format attribute name; "pseudo" for none.
     */
    public String getDefaultFormatAttribute() {
        // Without an attribute map, or with a default format that has no column, the result is
        // "pseudo".
        if (this.getAttributeMap() != null) {
            final String attrName = this.getNameIDFormatAttribute(this.getDefaultFormat());
            if (StringUtil.isDefined(attrName) && !PSEUDO.equals(attrName)) {
                return attrName;
            }
        }
        return PSEUDO;
    }

    /**
     * Get the access roles.
     *
     * @return Access roles.
     */
    protected Collection<? extends String> getAccessRoles() {
        return Collections.unmodifiableCollection(m_AccessRoles);
    }

    /**
     * Gets the Format IDs.
     *
     * @return The Format IDs; not null.
     */
    protected Map<? extends String, ? extends String> getFormats() {
        return Collections.unmodifiableMap(m_Formats);
    }

    /**
     * Validates whether a user may access the service provider.
     *
     * @param nidpas        Authentication service.
     * @param req           HTTP request.
     * @param nidpSession   NIDP session.
     * @param groups        Groups to which the authenticating session belongs.
     * @param ac            Authentication card; may be null.
     * @param resource      e.g. SAMLRequest.
     * @param msg           e.g. AuthnRequest
     * @throws CoreException User does not have required permissions.
     */
    public void validateTransferService(NIDPAuthenticationService nidpas, HttpServletRequest req, NIDPSession nidpSession, Collection<? extends String> groups, AuthenticationCard ac, String resource, String msg) throws CoreException {
        // The builder is closed when the try block ends, so log output is emitted even if
        // validation throws.
        try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, nidpas.getLogging())) {
            // Pass control to other form.
            validateTransferService(nidpas, req, nidpSession, groups, ac, resource, msg, lmb, 0);
        }
    }

    /**
     * Validates whether a user may access the service provider.
     *
     * @param nidpas        Authentication service.
     * @param req           HTTP request.
     * @param nidpSession   NIDP session.
     * @param groups        Groups to which the authenticating session belongs.
     * @param ac            Authentication card; may be null.
     * @param resource      e.g. SAMLRequest.
     * @param msg           e.g. AuthnRequest
     * @param lmb           Log message builder.
     * @param nIndent       Indent level.
     * @throws CoreException User does not have required permissions.
     */
    public void validateTransferService(NIDPAuthenticationService nidpas, HttpServletRequest req, NIDPSession nidpSession, Collection<? extends String> groups, AuthenticationCard ac, String resource, String msg, LogMessageBuilder lmb, int nIndent) throws CoreException {
        try {
            // Log.
            StringUtil.labelTerse(lmb, "Validate transfer service", nIndent);

            // Validate.
            if (!this.isPolicyRole(groups)) {
                StringUtil.messageTerse(lmb, "Access to SP is restricted", nIndent + 1);
                throw(new CoreException(new LoggableMessage("Access to SP is restricted", Level.WARNING)));
            }

            TrustedProvider tp = null;

            // Pull provider.
            if (ac instanceof ProviderAuthenticationCard) {
                // Only a provider card yields a provider; for it, the provider's authorization
                // policy must pass before the card policy runs.
                tp = ((ProviderAuthenticationCard) ac).getTrustedProvider();
                if (!tp.processAuthorizationPolicy(nidpas, nidpSession, null, req, lmb, nIndent + 1)) {
                    throw(new CoreException(new LoggableMessage("User is not authorized to access Service Provider", Level.WARNING)));
                }
            }

            // Check card authorization policy.
            if (ac != null) {
                // Look it up.
                final CFGAuthorizationPolicy policyCfg = nidpas.getConfigurationManager().getAuthPolicy(ac.getConfigurationAuthCard().getAuthPolicyRefId());
                if ((policyCfg != null) && policyCfg.isEnabled()) {
                    // Log.
                    StringUtil.toStringAbbreviatedVerbose(lmb, "Card", ac.getConfigurationAuthCard(), nIndent + 1);
                    StringUtil.labelVerbose(lmb, "Evaluating authorization policy", nIndent + 2);
                    StringUtil.toStringAbbreviatedVerbose(lmb, "Policy", policyCfg, nIndent + 3);

                    boolean isAuthorized = true;

                    // A session without a principal cannot be evaluated against the policy and is rejected.
                    if (nidpSession.getPrincipal() == null) {
                        isAuthorized = false;
                        StringUtil.messageVerbose(lmb, "Rejected because session has no principal", nIndent + 2);
                    }
                    else {
                        // Update.
                        try {
                            // With no provider, the evaluator gets a null resource ID.
                            final AuthzPolicyEvaluator evaluator = new AuthzPolicyEvaluator(nidpas, (tp != null) ? tp.new AuthzResourceId() : null, policyCfg);
                            isAuthorized = evaluator.evaluate(nidpSession.getPrincipal(), nidpSession, null, req, lmb, nIndent + 3);
                        }
                        catch (CoreExceptionWithOutcome | ExpressionEvaluationException ex) {
                            isAuthorized = false;
                            StackUtil.logThrowable(lmb, "Rejected due to error evaluating policy", ex, nIndent + 2);
                        }
                    }
                    StringUtil.toStringVerbose(lmb, "Authorized", isAuthorized, nIndent + 2);

                    // Update.
                    if (!isAuthorized) {
                        throw(new CoreException("User is not authorized to access Service Provider because of Authentication Card level authorization policy."));
                    }
                }
            }

            // Log.
            StringUtil.messageTerse(lmb, "User is authorized to access SP", nIndent + 1);
        }
        catch (CoreException ex) {
            // Log.
            StringUtil.messageTerse(lmb, "User is not authorized to access SP", nIndent + 1);
            // This rethrows after logging, so callers see the original exception.
            throw(ex);
        }
    }

    private boolean isPolicyRole(Collection<? extends String> groups) {
        // An empty role list means no restriction. Otherwise at least one group must match, and
        // the comparison ignores case.
        if (this.getAccessRoles().isEmpty()) {
            return true;
        }
        return CollectionUtil.isAnyObjectIn(groups, this.getAccessRoles());
    }

    /**
     * Build the string.
     *
     * @param builder String builder.
     * @param indent  Indent level.
     * @return String builder.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int indent) {
        builder = super.buildString(builder, indent);

        StringUtil.toString(builder, "Consent name", this.getConsentName(), indent + 1);
        StringUtil.toString(builder, "Default format", this.getDefaultFormat(), indent + 1);
        StringUtil.toString(builder, "Response profile", this.getResponseProfile(), indent + 1);
        StringUtil.toString(builder, "Target", this.getTarget(), indent + 1);
        StringUtil.toString(builder, "Allow proxying", this.getAllowProxying(), indent + 1);

        StringUtil.toString(builder, "Valid time +/-", this.getValidTimePlusMinus(), indent + 1);
        StringUtil.toString(builder, "Session NOOA minutes", this.getNOOAMinutes(), indent + 1);

        StringUtil.toString(builder, "Access role", this.getAccessRoles(), indent + 1);

        StringUtil.toString(builder, "Exclude destination from audiences", this.isExcludeDestinationFromAudiences(), indent + 1);
        StringUtil.toStringLabeled(builder, "Audiences", this.getAudiences(), indent + 1);

        StringUtil.toString(builder, "Format key", "Format", this.getFormats(), indent + 1);
        return builder;
    }
}
