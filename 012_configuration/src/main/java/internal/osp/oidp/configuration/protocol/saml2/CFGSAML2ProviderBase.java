/*
 * Shared base for the SAML 2 provider elements, covering artifact settings and the single sign-on
 * and logout binding flags. The artifact lifetime, cluster wait and enable flag are held as
 * nullable wrappers. Null means the attribute was absent; the getters then return 0 or false, and
 * the isXSet methods report whether a value was given. The six binding flags and the rolled-keys
 * flag are plain booleans with fixed defaults. Subclasses provide the tag name and build their
 * instances through the protected constructors, which copy or parse these fields.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the SAML 2 identity and service provider configurations: artifact lifetime and the bindings enabled for single sign-on and logout.
 */
public abstract class CFGSAML2ProviderBase
        extends XMLBase
        implements HasArtifactLifetime
{
    private static final String ATTR_ARTIFACT_TTL = "artifactTTL";

    private static final String ATTR_CLUSTER_ARTIFACT_WAIT = "clusterArtifactWait";

    private static final String ATTR_ENABLE_ARTIFACTS = "enableArtifacts";

    private static final String ATTR_ROLLED_KEYS_IN_METADATA = "rolledKeysInMetadata";

    private static final String ATTR_SSO_POST = "ssoPost";

    private static final String ATTR_SSO_REDIRECT = "ssoRedirect";

    private static final String ATTR_SSO_ARTIFACT = "ssoArtifact";

    private static final String ATTR_SLO_POST = "sloPost";

    private static final String ATTR_SLO_REDIRECT = "sloRedirect";

    private static final String ATTR_SLO_ARTIFACT = "sloArtifact";

    /**
     * The defaults 0, 0 and false for the artifact attributes match the fallbacks of the getters
     * below, not the protocol-level defaults in CFGSAML2Protocol (60, 4 and true). Each binding
     * flag defaults to true.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefInteger(ATTR_ARTIFACT_TTL, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
            new AttrDefInteger(ATTR_CLUSTER_ARTIFACT_WAIT, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
            new AttrDefBoolean(ATTR_ENABLE_ARTIFACTS).defaultValue(false),
            new AttrDefBoolean(ATTR_ROLLED_KEYS_IN_METADATA).defaultValue(false),
            new AttrDefBoolean(ATTR_SSO_POST).defaultValue(true),
            new AttrDefBoolean(ATTR_SSO_REDIRECT).defaultValue(true),
            new AttrDefBoolean(ATTR_SSO_ARTIFACT).defaultValue(true),
            new AttrDefBoolean(ATTR_SLO_POST).defaultValue(true),
            new AttrDefBoolean(ATTR_SLO_REDIRECT).defaultValue(true),
            new AttrDefBoolean(ATTR_SLO_ARTIFACT).defaultValue(true));

    /**
     * Null in any of these three wrapper fields means the attribute was not given; this class
     * never turns a set value back into null.
     */
    private Integer m_artifactTTL;
    private Integer m_clusterArtifactWait;
    private Boolean m_enableArtifacts;
    private boolean m_rolledKeysInMetadata = false;
    private boolean m_ssoPost = true;
    private boolean m_ssoRedirect = true;
    private boolean m_ssoArtifact = true;
    private boolean m_sloPost = true;
    private boolean m_sloRedirect = true;
    private boolean m_sloArtifact = true;

    protected CFGSAML2ProviderBase(String tagName)
    {
        // Every provider element is created in the CFGO_NS namespace, while its attributes use
        // Namespace.NULL.
        super(tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGSAML2ProviderBase(CFGSAML2ProviderBase that)
    {
        super(that);
        // The Integer and Boolean wrappers are immutable, so sharing them, nulls included, keeps
        // the copy independent of the source.
        m_artifactTTL = that.m_artifactTTL;
        m_clusterArtifactWait = that.m_clusterArtifactWait;
        m_enableArtifacts = that.m_enableArtifacts;
        m_rolledKeysInMetadata = that.m_rolledKeysInMetadata;
        m_ssoPost = that.m_ssoPost;
        m_ssoRedirect = that.m_ssoRedirect;
        m_ssoArtifact = that.m_ssoArtifact;
        m_sloPost = that.m_sloPost;
        m_sloRedirect = that.m_sloRedirect;
        m_sloArtifact = that.m_sloArtifact;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGSAML2ProviderBase(Element element)
    {
        super(element);
        // The value is read into an Integer so that a missing attribute can be held as null, which
        // is what the getters and isArtifactTTLSet check.
        m_artifactTTL = XMLUtil.getIntegerClassAttributeNS(element, Namespace.NULL, ATTR_ARTIFACT_TTL);
        m_clusterArtifactWait = XMLUtil.getIntegerClassAttributeNS(element, Namespace.NULL, ATTR_CLUSTER_ARTIFACT_WAIT);
        // Presence is checked first because getBooleanAttributeNS with the default false cannot
        // tell "absent" from "false". For example, an absent attribute gives null, so
        // isEnableArtifacts is false and isEnableArtifactsSet is false. The value "false" gives
        // Boolean.FALSE, so isEnableArtifacts is false but isEnableArtifactsSet is true.
        m_enableArtifacts = XMLUtil.hasAttributeNS(element, Namespace.NULL, ATTR_ENABLE_ARTIFACTS) ? Boolean.valueOf(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLE_ARTIFACTS, false)) : null;
        m_rolledKeysInMetadata = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ROLLED_KEYS_IN_METADATA, false);
        m_ssoPost = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SSO_POST, true);
        m_ssoRedirect = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SSO_REDIRECT, true);
        m_ssoArtifact = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SSO_ARTIFACT, true);
        m_sloPost = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SLO_POST, true);
        m_sloRedirect = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SLO_REDIRECT, true);
        m_sloArtifact = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SLO_ARTIFACT, true);
    }

    public int getArtifactTTL()
    {
        // Returns 0 when the value is unset, which is also a possible configured value, so callers
        // that need to tell the two apart must check isArtifactTTLSet.
        return (null != m_artifactTTL) ? m_artifactTTL.intValue() : 0;
    }

    /**
     * Indicates whether the value is configured here (else it is inherited).
     */
    public boolean isArtifactTTLSet()
    {
        return null != m_artifactTTL;
    }

    public void setArtifactTTL(int value)
    {
        // Boxing the value marks it as set: after this call isArtifactTTLSet returns true, even
        // for 0.
        m_artifactTTL = Integer.valueOf(value);
    }

    public int getClusterArtifactWait()
    {
        // Returns 0 when unset; use isClusterArtifactWaitSet to tell an unset value from a
        // configured 0.
        return (null != m_clusterArtifactWait) ? m_clusterArtifactWait.intValue() : 0;
    }

    /**
     * Indicates whether the value is configured here (else it is inherited).
     */
    public boolean isClusterArtifactWaitSet()
    {
        return null != m_clusterArtifactWait;
    }

    public void setClusterArtifactWait(int value)
    {
        m_clusterArtifactWait = Integer.valueOf(value);
    }

    public boolean isEnableArtifacts()
    {
        // Returns false when unset; isEnableArtifactsSet tells an unset value apart from an
        // explicit false.
        return (null != m_enableArtifacts) ? m_enableArtifacts.booleanValue() : false;
    }

    /**
     * Indicates whether the value is configured here (else it is inherited).
     */
    public boolean isEnableArtifactsSet()
    {
        return null != m_enableArtifacts;
    }

    public void setEnableArtifacts(boolean value)
    {
        // After this call isEnableArtifactsSet returns true, whichever value is passed.
        m_enableArtifacts = Boolean.valueOf(value);
    }

    public boolean isRolledKeysInMetadata()
    {
        return m_rolledKeysInMetadata;
    }

    public void setRolledKeysInMetadata(boolean value)
    {
        m_rolledKeysInMetadata = value;
    }

    public boolean isSsoPost()
    {
        return m_ssoPost;
    }

    public void setSsoPost(boolean value)
    {
        m_ssoPost = value;
    }

    public boolean isSsoRedirect()
    {
        return m_ssoRedirect;
    }

    public void setSsoRedirect(boolean value)
    {
        m_ssoRedirect = value;
    }

    public boolean isSsoArtifact()
    {
        return m_ssoArtifact;
    }

    public void setSsoArtifact(boolean value)
    {
        m_ssoArtifact = value;
    }

    public boolean isSloPost()
    {
        return m_sloPost;
    }

    public void setSloPost(boolean value)
    {
        m_sloPost = value;
    }

    public boolean isSloRedirect()
    {
        return m_sloRedirect;
    }

    public void setSloRedirect(boolean value)
    {
        m_sloRedirect = value;
    }

    public boolean isSloArtifact()
    {
        return m_sloArtifact;
    }

    public void setSloArtifact(boolean value)
    {
        m_sloArtifact = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The provider's definitions are appended after the superclass's items; a null result is
        // passed through unchanged.
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // The three nullable wrappers are written without a default argument, unlike the boolean
        // flags below, which are each written with their fixed default.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ARTIFACT_TTL, m_artifactTTL);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLUSTER_ARTIFACT_WAIT, m_clusterArtifactWait);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLE_ARTIFACTS, m_enableArtifacts);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ROLLED_KEYS_IN_METADATA, m_rolledKeysInMetadata, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SSO_POST, m_ssoPost, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SSO_REDIRECT, m_ssoRedirect, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SSO_ARTIFACT, m_ssoArtifact, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SLO_POST, m_sloPost, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SLO_REDIRECT, m_sloRedirect, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SLO_ARTIFACT, m_sloArtifact, true);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // The artifact fields are passed as they are, so an unset value appears as however
        // StringUtil.toString renders null; the primitive flags are boxed.
        StringUtil.toString(sb, "Artifact ttl", m_artifactTTL, indent + 1);
        StringUtil.toString(sb, "Cluster artifact wait", m_clusterArtifactWait, indent + 1);
        StringUtil.toString(sb, "Enable artifacts", m_enableArtifacts, indent + 1);
        StringUtil.toString(sb, "Rolled keys in metadata", Boolean.valueOf(m_rolledKeysInMetadata), indent + 1);
        StringUtil.toString(sb, "Sso post", Boolean.valueOf(m_ssoPost), indent + 1);
        StringUtil.toString(sb, "Sso redirect", Boolean.valueOf(m_ssoRedirect), indent + 1);
        StringUtil.toString(sb, "Sso artifact", Boolean.valueOf(m_ssoArtifact), indent + 1);
        StringUtil.toString(sb, "Slo post", Boolean.valueOf(m_sloPost), indent + 1);
        StringUtil.toString(sb, "Slo redirect", Boolean.valueOf(m_sloRedirect), indent + 1);
        StringUtil.toString(sb, "Slo artifact", Boolean.valueOf(m_sloArtifact), indent + 1);
        return sb;
    }
}
