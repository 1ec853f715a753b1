package internal.osp.oidp.service.protocol.provider.policy;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.XmlDSig;
import internal.atlaslite.jcce.xml.w3c.XmlDSigParameters;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2ServiceEndpoints;
import internal.osp.oidp.configuration.xml.schema.CFGProtocolBinding;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.attributes.transform.AttrTransformation;
import internal.osp.oidp.service.attributes.transform.HasAttrTransformations;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;

import java.security.PrivateKey;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Base class for access policies.
 */
public abstract class AccessPolicy implements HasBuildString, HasAttrTransformations {
    /**
     * Attribute map.
     */
    private AssertionAttributeMap m_attributeMap;

    /**
     * Authentication attributes.
     */
    private final Collection<String> m_authAttrs = new TreeSet<>(StringUtil.CS_CASE_IGNORE_COMPARATOR);

    /**
     * Attribute transformations.
     */
    private Map<String, AttrTransformation> m_attrTransformations;

    /**
     * Bindings.
     */
    private final Map<String, CFGProtocolBinding> m_bindings = new HashMap<>();

    /**
     * Default signature algorithm URI.
     */
    private String m_defaultSignatureAlgorithm;

    /**
     * Default canonicalization algorithm URI.
     */
    private String m_defaultC14nAlgorithm;

    /**
     * Key identification.
     */
    private XmlKeyIdentification m_signatureKeyIdentification;

    /**
     * Endpoints.
     */
    private CFGSAML2ServiceEndpoints m_serviceEndpoints;

    /**
     * Constructor.
     */
    protected AccessPolicy() {
        // The field is assigned directly because setDefaultSignatureDigestAlgorithm needs a digest
        // and key; this gives RSA with SHA-256 until one is applied.
        m_defaultSignatureAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

        // Set the algorithms etc.
        setDefaultC14nAlgorithm(null);
        setSignatureKeyIdentification(null);
    }

    /**
     * Check whether this provider can have a persistent identifier.
     *
     * @param idp Trusted provider.
     * @return True or false.
     */
    public abstract boolean canPersistIdentity(TrustedProvider idp);

    /**
     * Map the specified binding (as possibly specified in policy configuration) to a specific binding URI.
     *
     * @param binding Binding string.
     * @return Binding URI.
     */
    public abstract String mapBindingAlias(String binding);

    /**
     * Gets the attribute map.
     *
     * @return The attribute map associated with this provider.
     */
    public AssertionAttributeMap getAttributeMap() {
        return m_attributeMap;
    }

    /**
     * Sets the attribute map for this provider.
     *
     * @param map Attribute map.
     */
    public void setAttributeMap(AssertionAttributeMap map) {
        m_attributeMap = map;
    }

    /**
     * Gets the collection of authentication attributes.
     *
     * @return The authentication attributes collection.
     */
    public Collection<? extends String> getAuthAttrs() {
        return Collections.unmodifiableCollection(m_authAttrs);
    }

    /**
     * Sets this provider's authentication attributes.
     *
     * @param authAttrs Collection of authentication attributes.
     */
    public void setAuthAttrs(Collection<? extends String> authAttrs) {
        // The target set compares names ignoring case, so "Mail" and "mail" collapse into one
        // entry; the copy keeps the names in sorted order.
        CollectionUtil.copy(m_authAttrs, authAttrs);
    }

    /**
     * Get an attribute transformation by name.
     *
     * @param name Attribute name.
     * @return Attribute transformation; null if no transformation is defined for the specified attribute name.
     */
    @Override
    public AttrTransformation getAttrTransformation(String name) {
        // The map is created lazily on the first add, so a policy with no transformations returns
        // null for every name.
        return (m_attrTransformations != null) ? m_attrTransformations.get(name) : null;
    }

    /**
     * Adds an attribute transformation definition.
     *
     * @param name Attribute name.
     * @param transform Attribute transformation.
     */
    public void addAttrTransformation(String name, AttrTransformation transform) {
        // An empty name or a null transformation is dropped without error.
        if (StringUtil.isDefined(name) && (transform != null)) {
            if (m_attrTransformations == null) {
                // Lookups ignore case, so a second add for "CN" replaces an earlier one for "cn".
                m_attrTransformations = new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);
            }
            m_attrTransformations.put(name, transform);
        }
    }

    /**
     * Sets this provider's default signature algorithm from a digest algorithm and key.
     *
     * @param digestAlgorithm Digest algorithm.
     * @param key Key.
     */
    public void setDefaultSignatureDigestAlgorithm(HashAlgorithm digestAlgorithm, PrivateKey key) {
        String algorithm = null;
        // A null digest and HashAlgorithm.NONE both mean no preference and fall through to the RSA
        // SHA-256 default, leaving the key unused.
        if ((digestAlgorithm != null) && (digestAlgorithm != HashAlgorithm.NONE)) {
            algorithm = XmlDSig.getSignatureAlgorithm(key, digestAlgorithm);
            if (!StringUtil.isDefined(algorithm)) {
                // When a digest is named but no signature URI fits it and the key, this throws
                // instead of quietly using the default. The message shows "RSA" when the key is
                // null.
                throw new IllegalArgumentException(
                        "Unable to determine default signature algorithm for digest algorithm " + digestAlgorithm
                                + " and key algorithm " + (key != null ? key.getAlgorithm() : "RSA"));
            }
        }

        // Apply default if not otherwise set.
        if (!StringUtil.isDefined(algorithm)) {
            algorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
        }

        m_defaultSignatureAlgorithm = algorithm;
    }

    /**
     * Get default signature algorithm.
     *
     * @return Default signature algorithm.
     */
    public String getDefaultSignatureAlgorithm() {
        return m_defaultSignatureAlgorithm;
    }

    /**
     * Sets this provider's default canonicalization algorithm.
     *
     * @param c14nAlgorithm Canonicalization algorithm; exclusive canonicalization if not defined.
     */
    public void setDefaultC14nAlgorithm(String c14nAlgorithm) {
        // An empty or null value selects exclusive canonicalization.
        m_defaultC14nAlgorithm = StringUtil.isDefined(c14nAlgorithm) ? c14nAlgorithm : "http://www.w3.org/2001/10/xml-exc-c14n#";
    }

    /**
     * Get the default canonicalization algorithm.
     *
     * @return Canonicalization algorithm.
     */
    public String getDefaultC14nAlgorithm() {
        return m_defaultC14nAlgorithm;
    }

    /**
     * Get the default signature parameters.
     *
     * @return Signature parameters.
     */
    public XmlDSigParameters getDefaultSignatureParameters() {
        // A new parameters object is built on each call, so changing it does not change this
        // policy.
        return new XmlDSigParameters(getDefaultSignatureAlgorithm(), getDefaultC14nAlgorithm(), null,
                getSignatureKeyIdentification());
    }

    /**
     * Gets the collection of bindings.
     *
     * @return The binding collection.
     */
    public Collection<? extends CFGProtocolBinding> getBindings() {
        return Collections.unmodifiableCollection(m_bindings.values());
    }

    /**
     * Replaces existing policy bindings.
     *
     * @param bindings Protocol bindings.
     * @param digest Signature digest algorithm.
     * @param c14n XML canonicalization algorithm.
     * @param signatureKey Signature key.
     */
    public void setBindings(Collection<? extends CFGProtocolBinding> bindings, HashAlgorithm digest, String c14n,
            PrivateKey signatureKey) {
        // Existing bindings are cleared first even when the new collection is empty or null, which
        // leaves the policy with no bindings.
        m_bindings.clear();
        if (!CollectionUtil.isEmpty(bindings)) {
            for (CFGProtocolBinding binding : bindings) {
                // Bindings are keyed by the mapped URI, so two entries whose aliases map to the
                // same URI keep only the last one. Lookups in getBinding must use the mapped URI,
                // not the alias.
                String alias = this.mapBindingAlias(binding.getBinding());
                CFGProtocolBinding copy = new CFGProtocolBinding(alias, binding);
                m_bindings.put(alias, copy);
            }
        }
    }

    /**
     * Gets a binding record for a specific binding protocol URI.
     *
     * @param binding Binding protocol URI.
     * @return Binding record; null if none.
     */
    public CFGProtocolBinding getBinding(String binding) {
        return m_bindings.get(binding);
    }

    /**
     * Determines whether a specific binding is allowed for SSO.
     *
     * @param binding Protocol binding.
     * @return True or false.
     */
    public boolean isBindingAllowedForSSO(String binding) {
        CFGProtocolBinding bindingSpec = this.getBinding(binding);
        // An unconfigured binding is allowed; only an explicitly configured binding can deny SSO.
        // The SLO, name management and artifact checks below follow the same rule.
        return (bindingSpec == null) || bindingSpec.isAllowedForSSO();
    }

    /**
     * Determines whether a specific binding is allowed for SLO.
     *
     * @param binding Protocol binding.
     * @return True or false.
     */
    public boolean isBindingAllowedForSLO(String binding) {
        CFGProtocolBinding bindingSpec = this.getBinding(binding);
        return (bindingSpec == null) || bindingSpec.isAllowedForSLO();
    }

    /**
     * Determines whether a specific binding is allowed for MNI.
     *
     * @param binding Protocol binding.
     * @return True or false.
     */
    public boolean isBindingAllowedForNameManagement(String binding) {
        CFGProtocolBinding bindingSpec = this.getBinding(binding);
        return (bindingSpec == null) || bindingSpec.isAllowedForNameManagement();
    }

    /**
     * Determines whether a specific binding is allowed for artifact.
     *
     * @param binding Protocol binding.
     * @return True or false.
     */
    public boolean isBindingAllowedForArtifact(String binding) {
        CFGProtocolBinding bindingSpec = this.getBinding(binding);
        return (bindingSpec == null) || bindingSpec.isAllowedForArtifact();
    }

    /**
     * Gets the signature algorithm URI.
     *
     * @return Algorithm URI.
     */
    public String getSignatureAlgorithm() {
        // This returns the same field as getDefaultSignatureAlgorithm; there is no separate
        // non-default value.
        return m_defaultSignatureAlgorithm;
    }

    /**
     * Gets the XML canonicalization algorithm
     *
     * @return Canonicalization algorithm URI.
     */
    public String getC14nAlgorithm() {
        return m_defaultC14nAlgorithm;
    }

    /**
     * Gets signature parameters.
     *
     * @return Signature parameters.
     */
    public XmlDSigParameters getSignatureParameters() {
        return new XmlDSigParameters(getSignatureAlgorithm(), getC14nAlgorithm(), null,
                getSignatureKeyIdentification());
    }

    /**
     * Get the signature key identification.
     *
     * @return Signature key identification.
     */
    public XmlKeyIdentification getSignatureKeyIdentification() {
        return m_signatureKeyIdentification;
    }

    /**
     * Set the signature key identification.
     *
     * @param identification Signature key identification.
     */
    public void setSignatureKeyIdentification(XmlKeyIdentification identification) {
        m_signatureKeyIdentification = (identification != null) ? identification : XmlKeyIdentification.X509_CERTIFICATE;
    }

    /**
     * Update service endpoints.
     *
     * @param endpoints Service endpoints.
     */
    public void setServiceEndpoints(CFGSAML2ServiceEndpoints endpoints) {
        // A copy is stored, so later changes to the caller's endpoints do not reach this policy.
        // Null stores an empty endpoints object rather than null.
        m_serviceEndpoints = (endpoints != null) ? new CFGSAML2ServiceEndpoints(endpoints) : new CFGSAML2ServiceEndpoints();
    }

    /**
     * Get the service endpoints.
     *
     * @return Service endpoints.
     */
    protected CFGSAML2ServiceEndpoints getServiceEndpoints() {
        return m_serviceEndpoints;
    }

    /**
     * Get the artifact resolution endpoint for a specific binding.
     *
     * @param binding Binding protocol URI.
     * @return Artifact resolution endpoint; null for none.
     */
    public String getArtifactResolutionServiceEndpoint(String binding) {
        String endpoint = null;
        // The field stays null until setServiceEndpoints is called, so each endpoint lookup
        // returns null before that.
        if (m_serviceEndpoints != null) {
            endpoint = m_serviceEndpoints.getArtifactResolutionServiceEndpoint(binding);
        }
        return endpoint;
    }

    /**
     * Get the attribute endpoint for a specific binding.
     *
     * @param binding Binding protocol URI.
     * @return Attribute service endpoint; null for none.
     */
    public String getAttributeServiceEndpoint(String binding) {
        String endpoint = null;
        if (m_serviceEndpoints != null) {
            endpoint = m_serviceEndpoints.getAttributeServiceEndpoint(binding);
        }
        return endpoint;
    }

    /**
     * Get the single sign-on endpoint for a specific binding.
     *
     * @param binding Binding protocol URI.
     * @return Single sign-on endpoint; null for none.
     */
    public String getSingleSignOnServiceEndpoint(String binding) {
        String endpoint = null;
        if (m_serviceEndpoints != null) {
            endpoint = m_serviceEndpoints.getSingleSignOnServiceServiceEndpoint(binding);
        }
        return endpoint;
    }

    /**
     * Get the single logout endpoint for a specific binding.
     *
     * @param binding Binding protocol URI.
     * @return Single logout endpoint; null for none.
     */
    public String getSingleLogoutServiceEndpoint(String binding) {
        String endpoint = null;
        if (m_serviceEndpoints != null) {
            endpoint = m_serviceEndpoints.getSingleLogoutServiceEndpoint(binding);
        }
        return endpoint;
    }

    /**
     * Get the assertion consumer endpoint for a specific binding.
     *
     * @param binding Binding protocol URI.
     * @return Assertion consumer endpoint; null for none.
     */
    public String getAssertionConsumerServiceEndpoint(String binding) {
        String endpoint = null;
        if (m_serviceEndpoints != null) {
            endpoint = m_serviceEndpoints.getAssertionConsumerServiceEndpoint(binding);
        }
        return endpoint;
    }

    /**
     * Build the string.
     *
     * @param builder String builder.
     * @param indent Indent level.
     * @return String builder.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int indent) {
        StringUtil.toStringSimpleClass(builder, this, indent);
        StringUtil.toString(builder, this.getAttributeMap(), indent + 1);
        StringUtil.toStringLabeled(builder, "Attributes", this.getAuthAttrs(), indent + 1);
        StringUtil.toString(builder, "Default signature algorithm", this.getDefaultSignatureAlgorithm(), indent + 1);
        StringUtil.toString(builder, "Default XML canonicalization algorithm", this.getDefaultC14nAlgorithm(),
                indent + 1);
        // The cast means the key identification value must also implement XMLEnum, or this throws
        // ClassCastException.
        StringUtil.toString(builder, "Signature key identification method", (XMLEnum) this.getSignatureKeyIdentification(),
                indent + 1);
        StringUtil.toString(builder, this.getBindings(), indent + 1);
        StringUtil.toStringNotEmpty(builder, this.getServiceEndpoints(), indent + 1);
        return builder;
    }

    /**
     * Gets a string representation of this base policy object.
     *
     * @param indent Indent level.
     * @return String representation.
     */
    public final String toString(int indent) {
        return this.buildString(new StringBuilder(512), indent).toString();
    }

    /**
     * Gets a string representation of this base policy object.
     *
     * @return String representation.
     */
    @Override
    public String toString() {
        return this.toString(0);
    }
}
