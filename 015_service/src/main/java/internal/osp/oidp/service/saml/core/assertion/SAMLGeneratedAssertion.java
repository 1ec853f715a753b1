package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlDSigParameters;
import internal.osp.oidp.configuration.protocol.saml1.SAMLConstants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeMap;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.assertion.AssertionMapEntry;
import internal.osp.oidp.service.attributes.transform.AttrTransformation;
import internal.osp.oidp.service.attributes.transform.HasAttrTransformations;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * Class <code>SAMLGeneratedAssertion</code> is used to
 * create SAML assertions to be sent to consumers.
 */
public class SAMLGeneratedAssertion extends SAMLAssertion {

    // STATE MANAGEMENT ====================================================================

    /** The time that this assertion was created. */
    private final long m_constructionInstant;

    /** The subject of this assertion. */
    private final SAMLSubject m_Subject = new SAMLSubject();

    // PUBLIC SUPPORT ======================================================================

    /**
     * Create a new SAML assertion.
     * @param localProvider The local provider.
     * @param minorVersion - SAML minor version to use.
     * @param service The authentication service.
     * @param securityProperties The security properties to use.
     * @param sign The signing parameters.
     */
    public SAMLGeneratedAssertion(
            final MeProvider localProvider,
            final int minorVersion,
            final NIDPAuthenticationService service,
            final Properties securityProperties,
            final XmlDSigParameters sign) {
        // The base class is set up first so that the issue instant, version, ID and issuer set
        // below apply to an initialized assertion.
        super(localProvider, service, securityProperties);
        // The clock is read once and shared: the issue instant and any authentication statement
        // instant both come from this value, so they always match.
        m_constructionInstant = System.currentTimeMillis();
        setIssueInstant(getConstructionInstant());

        setMinorVersion(minorVersion);
        // Minor version 0 drops the ID through setNoID before an assertion ID is assigned.
        if (minorVersion == 0) {
            setNoID();
        }

        // A fresh random ID is generated for every assertion; the replay check keys on issuer plus
        // this ID.
        setAssertionID(RandomUtil.generateId(true));
        setIssuer(localProvider.getProviderID());
        setSign(sign);
    }

    // INHERITANCE SUPPORT =================================================================

    /**
     * Return the subject instance.
     * @return The internal subject instance.
     */
    protected SAMLSubject getSubjectInstance() {
        // Every statement added by this class shares this one subject instance, so a later change
        // to the name identifier or confirmation shows up in all of them.
        return m_Subject;
    }

    // PROTECTED SUPPORT ===================================================================

    /**
     * The time that this assertion was created.
     * @return The time that this assertion was created.
     */
    protected long getConstructionInstant() {
        return m_constructionInstant;
    }

    /**
     * Set the name identifier for the subject.
     * @param nameIdentifier The name identifier for the subject.
     */
    public void setNameIdentifier(final SAMLNameIdentifier nameIdentifier) {
        getSubjectInstance().setNameIdentifier(nameIdentifier);
    }

    /**
     * Get the attribute instances that this user has.
     * @param session The session of the user.
     * @param attrNames Names of the attributes to fetch.
     * @param assertionMap Mapping of canonical attribute names to assertion attribute names.
     * @param transformations Source of attribute transformations.
     * @param securityProperties The security properties to use.
     * @return The SAML attributes; empty if nothing is mapped or requested.
     */
    public Collection<? extends SAMLAttribute> getAttributes(
            final NIDPSession session,
            final Collection<? extends String> attrNames,
            final AttributeMap<AssertionMapEntry> assertionMap,
            final HasAttrTransformations transformations,
            final Properties securityProperties) {
        // A null or empty map, or no requested names, returns an immutable empty list without
        // touching the attribute manager.
        if (assertionMap == null || CollectionUtil.isEmpty(assertionMap.getEntries()) || CollectionUtil.isEmpty(attrNames)) {
            return Collections.emptyList();
        }
        // Sized for the requested names; entries skipped below may leave it shorter.
        final Collection<SAMLAttribute> attributes = new ArrayList<SAMLAttribute>(attrNames.size());
        final Map<String, AttributeSourceValue> values = getService().getConfigurationManager().getAttributeManager()
                .getAttributes(session, session.getPrincipal(), attrNames);
        if (!values.isEmpty())  {
            for (final Map.Entry<String, AttributeSourceValue> mapEntry : values.entrySet()) {
                final String name = mapEntry.getKey();
                final AttributeSourceValue attribute = mapEntry.getValue();
                // Values are taken before the map lookup, so a transformation runs even for
                // attributes that are later skipped as unmapped.
                Collection<? extends String> vals = attribute.getDataItemValues();
                // The transformation is looked up by the source attribute's own name, while the
                // assertion map below is keyed by the map key.
                final AttrTransformation xform = transformations.getAttrTransformation(attribute.getName());
                if (xform != null) {
                    vals = xform.transform(vals);
                    // An attribute whose transformed values come back null or empty is left out
                    // entirely, not emitted with no values.
                    if (CollectionUtil.isEmpty(vals)) {
                        continue;
                    }
                }
                // Names with no assertion map entry are dropped, so only mapped attributes reach
                // the assertion.
                final AssertionMapEntry entry = assertionMap.getEntry(name);
                if (entry == null) {
                    continue;
                }
                final SAMLAttribute samlAttr = new SAMLAttribute(getService(), securityProperties);
                samlAttr.setName(entry.getNativeName());
                String samlNS = entry.getAttrNamespace();
                // With no namespace on the entry, the SAML namespace URI is used.
                if (samlNS == null) {
                    samlNS = SAMLConstants.SAML_NS.getURI().getValue();
                }
                samlAttr.setAttrNamespace(samlNS);
                // setValue is called once per value; whether it appends or replaces depends on
                // SAMLAttribute.
                for (final String value : vals) {
                    samlAttr.setValue(value);
                }
                attributes.add(samlAttr);
            }
        }
        return attributes;
    }

    /**
     * Set the subject-confirmation method for this assertion.
     * @param subjectConfirmationMethod The subject-confirmation method for this assertion.
     */
    public void setSubjectConfirmationMethod(
            final String subjectConfirmationMethod) {
        // A new confirmation replaces any earlier one, so only the latest method is kept.
        final SAMLSubjectConfirmation subjectConfirmation =
                new SAMLSubjectConfirmation();
        subjectConfirmation.addConfirmationMethod(subjectConfirmationMethod);
        getSubjectInstance().setSubjectConfirmation(subjectConfirmation);
    }

    /**
     * Set conditions for this assertion.
     * @param lagBefore Lag the main validity condition by how much?
     * @param lengthAfter How long is this assertion valid after the issue instant?
     * @param audiences The audiences to restrict the assertion to.
     */
    public void setConditions(
            final long lagBefore,
            final long lengthAfter,
            final Collection<? extends String> audiences) {
        // Set temporal conditions.
        final SAMLConditions conditionSet = new SAMLConditions();
        // Both bounds are offsets from the issue instant. For example, with an issue instant of
        // 10000, lagBefore 2000 and lengthAfter 300000, the assertion is valid from 8000 up to but
        // not including 310000.
        conditionSet.setNotBefore(getIssueInstant() - lagBefore);
        conditionSet.setNotOnOrAfter(getIssueInstant() + lengthAfter);
        // An empty or null audience collection adds no audience restriction, so the assertion is
        // not audience-limited.
        if (!CollectionUtil.isEmpty(audiences)) {
            final SAMLAudienceRestrictionCondition audienceCondition =
                    new SAMLAudienceRestrictionCondition();
            for (final String audience : audiences) {
                audienceCondition.addAudience(audience);
            }
            conditionSet.addAudienceRestrictionCondition(audienceCondition);
        }
        // This calls the inherited setConditions(SAMLConditions) overload, not this method again.
        setConditions(conditionSet);
    }

    /**
     * Create attribute statement.
     * @param attributes Attributes to place into the attribute statement.
     */
    public void addAttributeStatement(final Collection<? extends SAMLAttribute> attributes) {
        // No statement is added for a null or empty collection, so an empty AttributeStatement is
        // never produced.
        if (!CollectionUtil.isEmpty(attributes)) {
            final SAMLAttributeStatement attributeStatement = new SAMLAttributeStatement(getService(), getSecurityProperties());
            attributeStatement.setSubject(getSubjectInstance());
            for (final SAMLAttribute attribute : attributes) {
                attributeStatement.addAttribute(attribute);
            }
            addStatement(attributeStatement);
        }
    }

    /**
     * Create authentication statement.
     * @param authenticationMethod Authentication method; nothing is added if <code>null</code>.
     */
    public void addAuthenticationStatement(final String authenticationMethod) {
        // A null method means no authentication statement is added.
        if (authenticationMethod == null) {
            return;
        }
        final SAMLAuthenticationStatement authenticationStatement = new SAMLAuthenticationStatement(getService(), getSecurityProperties());
        authenticationStatement.setSubject(getSubjectInstance());
        // The authentication instant equals the construction instant, which is also the issue
        // instant.
        authenticationStatement.setAuthenticationInstant(getConstructionInstant());
        authenticationStatement.setAuthenticationMethod(authenticationMethod);
        addStatement(authenticationStatement);
    }

    /**
     * Get a string that can be used as a message body
     * for relaying the assertion.
     * @return A string that can be used as a message body for relaying the assertion.
     * @exception Exception If the assertion cannot be serialized.
     */
    public String getAssertionString() throws Exception {
        return XMLUtil.documentToString(toDocument(null));
    }

    // VALIDATION SUPPORT ==================================================================

    /**
     * Validate subject-related aspects of assertion.
     * @param messages Output messages.
     */
    public void validate(final ValidationMessages messages) {
        // Messages are recorded under this assertion's context, which closes when the try block
        // exits.
        try (ValidationMessages context = messages.pushContext(this)) {
            super.validate(context);
            // The shared subject is validated here along with the base assertion checks.
            validate(context, getSubjectInstance());
        }
    }

    // PRODUCTION SUPPORT ==================================================================

    /**
     * Provide additional content to help with printing.
     * @param buffer Producing output in here.
     * @param indent Indenting text by how much?
     * @return The buffer that was passed in with the content added to it.
     */
    public StringBuilder buildString(final StringBuilder buffer, final int indent) {
        final StringBuilder result = super.buildString(buffer, indent);
        // Adds the construction instant, formatted as a date, one level deeper than the base
        // output.
        StringUtil.toStringLogDate(result, "Construction instant", getConstructionInstant(), indent + 1);
        return result;
    }

}
