/*
 * Holds the configuration of the SAML 2 protocol: an optional identity-provider child, an optional
 * service-provider child, and protocol-wide artifact and metadata settings. The factory builds an
 * instance from an element through the private constructor. That constructor builds each child
 * through the inherited newInstance with the child's factory, then reads the attributes and falls
 * back to the public DEFAULT_ constants. validate and createElement handle the children only when
 * they are present, and buildString lists the children followed by the attributes. The public
 * defaults are shared by the field initializers, the reads, the writes and the validation
 * definitions.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.CFGProtocolEncryptableBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML2Protocol&gt;: the SAML 2 protocol of the identity service.
 */
public class CFGSAML2Protocol
        extends CFGProtocolEncryptableBase<CFGSAML2IDP, CFGSAML2SP>
{
    private static final String TAG_NAME = "SAML2Protocol";

    /** Default lifetime of an artifact, in seconds. */
    public static final int DEFAULT_ARTIFACT_TTL = 60;

    /** Default number of waits for an artifact created by another cluster member. */
    public static final int DEFAULT_CLUSTER_ARTIFACT_WAIT = 4;

    /** By default the encryption methods are published in the metadata. */
    public static final CFGProtocolEncryptableBase.OmitEncryptionMethods DEFAULT_OMIT_METADATA_ENCRYPTION_METHODS = CFGProtocolEncryptableBase.OmitEncryptionMethods.FALSE;

    private static final String ATTR_ARTIFACT_TTL = "artifactTTL";

    private static final String ATTR_CLUSTER_ARTIFACT_WAIT = "clusterArtifactWait";

    private static final String ATTR_ENABLE_ARTIFACTS = "enableArtifacts";

    private static final String ATTR_SIGN_METADATA = "signMetadata";

    private static final String ATTR_OMIT_METADATA_ENCRYPTION_METHODS = "omitMetadataEncryptionMethods";

    /**
     * The defaults here come from the public constants, so changing a constant changes the
     * validation default, the parse fallback and the value passed to createElement together. The
     * integer bounds span the whole int range.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefInteger(ATTR_ARTIFACT_TTL, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(DEFAULT_ARTIFACT_TTL),
            new AttrDefInteger(ATTR_CLUSTER_ARTIFACT_WAIT, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(DEFAULT_CLUSTER_ARTIFACT_WAIT),
            new AttrDefBoolean(ATTR_ENABLE_ARTIFACTS).defaultValue(true),
            new AttrDefBoolean(ATTR_SIGN_METADATA).defaultValue(true),
            new AttrDefEnum(ATTR_OMIT_METADATA_ENCRYPTION_METHODS, DEFAULT_OMIT_METADATA_ENCRYPTION_METHODS).defaultValue(DEFAULT_OMIT_METADATA_ENCRYPTION_METHODS));

    /**
     * The factory's newInstance is the only caller of the private element constructor.
     */
    private static final XMLBaseFactory<CFGSAML2Protocol> FACTORY = new CFGFactoryBase<CFGSAML2Protocol>(TAG_NAME)
    {
        @Override
        public CFGSAML2Protocol newInstance(Element element)
        {
            return new CFGSAML2Protocol(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML2Protocol> getFactory()
    {
        return FACTORY;
    }

    /**
     * Either child may be null. Code that uses the getters has to allow for that, as validate,
     * createElement and the copy constructor do here.
     */
    private CFGSAML2IDP m_SAML2IDP;
    private CFGSAML2SP m_SAML2SP;
    private int m_artifactTTL = DEFAULT_ARTIFACT_TTL;
    private int m_clusterArtifactWait = DEFAULT_CLUSTER_ARTIFACT_WAIT;
    private boolean m_enableArtifacts = true;
    private boolean m_signMetadata = true;
    private CFGProtocolEncryptableBase.OmitEncryptionMethods m_omitMetadataEncryptionMethods = DEFAULT_OMIT_METADATA_ENCRYPTION_METHODS;

    /**
     * Creates an empty protocol with no children and all attributes at their defaults; id and
     * displayName go straight to the superclass.
     */
    public CFGSAML2Protocol(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGSAML2Protocol(CFGSAML2Protocol that)
    {
        super(that);
        // The children are deep-copied through their own copy constructors, and a null child stays
        // null, so editing the copy's children does not change the source.
        m_SAML2IDP = (null != that.m_SAML2IDP) ? new CFGSAML2IDP(that.m_SAML2IDP) : null;
        m_SAML2SP = (null != that.m_SAML2SP) ? new CFGSAML2SP(that.m_SAML2SP) : null;
        m_artifactTTL = that.m_artifactTTL;
        m_clusterArtifactWait = that.m_clusterArtifactWait;
        m_enableArtifacts = that.m_enableArtifacts;
        m_signMetadata = that.m_signMetadata;
        m_omitMetadataEncryptionMethods = that.m_omitMetadataEncryptionMethods;
    }

    private CFGSAML2Protocol(Element element)
    {
        super(element);
        // Each child is built through the inherited newInstance with that child's own factory; the
        // null checks elsewhere in this class show either result may be absent.
        m_SAML2IDP = newInstance(element, CFGSAML2IDP.getFactory());
        m_SAML2SP = newInstance(element, CFGSAML2SP.getFactory());
        m_artifactTTL = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_ARTIFACT_TTL, DEFAULT_ARTIFACT_TTL);
        m_clusterArtifactWait = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_CLUSTER_ARTIFACT_WAIT, DEFAULT_CLUSTER_ARTIFACT_WAIT);
        m_enableArtifacts = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLE_ARTIFACTS, true);
        m_signMetadata = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SIGN_METADATA, true);
        m_omitMetadataEncryptionMethods = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_OMIT_METADATA_ENCRYPTION_METHODS, DEFAULT_OMIT_METADATA_ENCRYPTION_METHODS);
    }

    public CFGSAML2IDP getSAML2IDP()
    {
        return m_SAML2IDP;
    }

    public void setSAML2IDP(CFGSAML2IDP value)
    {
        m_SAML2IDP = value;
    }

    public CFGSAML2SP getSAML2SP()
    {
        return m_SAML2SP;
    }

    public void setSAML2SP(CFGSAML2SP value)
    {
        m_SAML2SP = value;
    }

    public int getArtifactTTL()
    {
        return m_artifactTTL;
    }

    public void setArtifactTTL(int value)
    {
        m_artifactTTL = value;
    }

    public int getClusterArtifactWait()
    {
        return m_clusterArtifactWait;
    }

    public void setClusterArtifactWait(int value)
    {
        m_clusterArtifactWait = value;
    }

    public boolean isEnableArtifacts()
    {
        return m_enableArtifacts;
    }

    public void setEnableArtifacts(boolean value)
    {
        m_enableArtifacts = value;
    }

    public boolean isSignMetadata()
    {
        return m_signMetadata;
    }

    public void setSignMetadata(boolean value)
    {
        m_signMetadata = value;
    }

    public CFGProtocolEncryptableBase.OmitEncryptionMethods getOmitMetadataEncryptionMethods()
    {
        return m_omitMetadataEncryptionMethods;
    }

    public void setOmitMetadataEncryptionMethods(CFGProtocolEncryptableBase.OmitEncryptionMethods value)
    {
        m_omitMetadataEncryptionMethods = value;
    }

    @Override
    public String getType()
    {
        // The fixed type key "saml2" is reported to the superclass.
        return "saml2";
    }

    @Override
    protected String getDefaultJavaClass()
    {
        // A fully qualified class name, given as a plain string, which the superclass receives as
        // its default Java class.
        return "internal.osp.oidp.service.saml2.SAML2Protocol";
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The protocol's items are appended after the superclass's items; a null result from the
        // superclass is returned unchanged.
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        // The superclass's checks run first. Each child that is present is then passed to the
        // inherited collection-based validate, wrapped in a single-element set; absent children
        // are skipped.
        super.validate(messages);
        if (null != m_SAML2IDP)
        {
            validate(messages, Collections.singleton(m_SAML2IDP));
        }
        if (null != m_SAML2SP)
        {
            validate(messages, Collections.singleton(m_SAML2SP));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // The children are appended before the attributes are set. The appendIfNotEmpty name
        // suggests that absent or empty children add nothing, but that logic is in the superclass.
        appendIfNotEmpty(element, m_SAML2IDP);
        appendIfNotEmpty(element, m_SAML2SP);
        // Each attribute write is given the same default used when reading, for example
        // DEFAULT_ARTIFACT_TTL (60) for artifactTTL.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ARTIFACT_TTL, m_artifactTTL, DEFAULT_ARTIFACT_TTL);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLUSTER_ARTIFACT_WAIT, m_clusterArtifactWait, DEFAULT_CLUSTER_ARTIFACT_WAIT);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLE_ARTIFACTS, m_enableArtifacts, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SIGN_METADATA, m_signMetadata, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_OMIT_METADATA_ENCRYPTION_METHODS, m_omitMetadataEncryptionMethods, DEFAULT_OMIT_METADATA_ENCRYPTION_METHODS);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // The children are listed first, then the scalar values, all one indent level below the
        // superclass's output; primitives are boxed before being passed.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Saml2 idp", m_SAML2IDP, indent + 1);
        StringUtil.toString(sb, "Saml2 sp", m_SAML2SP, indent + 1);
        StringUtil.toString(sb, "Artifact ttl", Integer.valueOf(m_artifactTTL), indent + 1);
        StringUtil.toString(sb, "Cluster artifact wait", Integer.valueOf(m_clusterArtifactWait), indent + 1);
        StringUtil.toString(sb, "Enable artifacts", Boolean.valueOf(m_enableArtifacts), indent + 1);
        StringUtil.toString(sb, "Sign metadata", Boolean.valueOf(m_signMetadata), indent + 1);
        StringUtil.toString(sb, "Omit metadata encryption methods", m_omitMetadataEncryptionMethods, indent + 1);
        return sb;
    }
}
