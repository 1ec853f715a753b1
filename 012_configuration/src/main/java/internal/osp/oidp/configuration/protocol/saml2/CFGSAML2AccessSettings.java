/*
 * Shared base for SAML 2 provider access settings. It adds to CFGSAMLAccessSettings the encryption
 * choices, consent handling, artifact timing, protocol bindings, key transport algorithms and one
 * optional endpoints child. The self-referencing parameter A lets each subclass keep its own type
 * through the base. Every value takes the same path: it is read from an unqualified attribute or
 * child element in the element constructor, copied in the copy constructor, checked in validate,
 * written in createElement and printed in buildString. Each of these steps calls the superclass
 * first, so a new field needs all five places and, for an attribute, an entry in VALIDATION_ITEMS.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlEncryptedKeyPlacement;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.osp.oidp.configuration.protocol.saml.CFGSAMLAccessSettings;
import internal.osp.oidp.configuration.protocol.xmlenc.CFGKeyManagementAlgorithm;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeBase;
import internal.osp.oidp.configuration.xml.schema.CFGProtocolBinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the access settings of SAML 2 providers: encryption, bindings, endpoints and artifact lifetime.
 *
 * @param <A> the type of the access settings
 * @param <T> the type of the attributes
 */
public abstract class CFGSAML2AccessSettings<A extends CFGSAML2AccessSettings<A, T>, T extends CFGAttributeBase<T>>
        extends CFGSAMLAccessSettings<A, T>
{
    /**
     * These attribute names are shared by parsing, writing and VALIDATION_ITEMS, so renaming one
     * changes the XML format in all three at once.
     */
    private static final String ATTR_CONTENT_ENCRYPTION_ALGORITHM = "contentEncryptionAlgorithm";

    private static final String ATTR_ENCRYPTION_KEY_IDENTIFICATION = "encryptionKeyIdentification";

    private static final String ATTR_ENCRYPTED_KEY_PLACEMENT = "encryptedKeyPlacement";

    private static final String ATTR_ENCRYPT_NAME_IDS = "encryptNameIds";

    private static final String ATTR_IGNORE_CONSENT = "ignoreConsent";

    private static final String ATTR_ARTIFACT_TTL = "artifactTTL";

    private static final String ATTR_CLUSTER_ARTIFACT_WAIT = "clusterArtifactWait";

    /**
     * Describes the attributes for the validation framework. Its defaults (DEFAULT, PEER, false,
     * false, 0, 0) match those used when parsing and writing and those the integer getters return.
     * The integer items span the whole int range, so no number is rejected for size.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_CONTENT_ENCRYPTION_ALGORITHM),
            new AttrDefEnum(ATTR_ENCRYPTION_KEY_IDENTIFICATION, XmlKeyIdentification.DEFAULT).defaultValue(XmlKeyIdentification.DEFAULT),
            new AttrDefEnum(ATTR_ENCRYPTED_KEY_PLACEMENT, XmlEncryptedKeyPlacement.PEER).defaultValue(XmlEncryptedKeyPlacement.PEER),
            new AttrDefBoolean(ATTR_ENCRYPT_NAME_IDS).defaultValue(false),
            new AttrDefBoolean(ATTR_IGNORE_CONSENT).defaultValue(false),
            new AttrDefInteger(ATTR_ARTIFACT_TTL, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
            new AttrDefInteger(ATTR_CLUSTER_ARTIFACT_WAIT, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0));

    /**
     * Stays null when the attribute is absent; unlike the fields below, it has no default.
     */
    private String m_contentEncryptionAlgorithm;
    /**
     * These initializers repeat the parse defaults. A settings object made with the tag-name
     * constructor therefore starts as if read from an element without these attributes.
     */
    private XmlKeyIdentification m_encryptionKeyIdentification = XmlKeyIdentification.DEFAULT;
    private XmlEncryptedKeyPlacement m_encryptedKeyPlacement = XmlEncryptedKeyPlacement.PEER;
    private boolean m_encryptNameIds = false;
    private boolean m_ignoreConsent = false;
    /**
     * Boxed so that null can mean "not configured on this level", which isArtifactTTLSet reports
     * and the int getters turn into 0.
     */
    private Integer m_artifactTTL;
    private Integer m_clusterArtifactWait;
    private final List<CFGProtocolBinding> m_bindings = new ArrayList<>();
    private final List<CFGKeyManagementAlgorithm> m_keyManagementAlgorithms = new ArrayList<>();
    /**
     * Null until it is parsed, set, or first requested through getServiceEndpoints, which creates
     * it on demand.
     */
    private CFGSAML2ServiceEndpoints m_serviceEndpoints;

    protected CFGSAML2AccessSettings(String tagName)
    {
        super(tagName);
    }

    protected CFGSAML2AccessSettings(CFGSAML2AccessSettings<A, T> that)
    {
        super(that);
        // Strings and boxed Integers are immutable, so they are shared. The lists and the
        // endpoints child get new copies below, so the two objects can be edited independently.
        m_contentEncryptionAlgorithm = that.m_contentEncryptionAlgorithm;
        m_encryptionKeyIdentification = that.m_encryptionKeyIdentification;
        m_encryptedKeyPlacement = that.m_encryptedKeyPlacement;
        m_encryptNameIds = that.m_encryptNameIds;
        m_ignoreConsent = that.m_ignoreConsent;
        m_artifactTTL = that.m_artifactTTL;
        m_clusterArtifactWait = that.m_clusterArtifactWait;
        for (CFGProtocolBinding item : that.m_bindings)
        {
            m_bindings.add(new CFGProtocolBinding(item));
        }
        for (CFGKeyManagementAlgorithm item : that.m_keyManagementAlgorithms)
        {
            m_keyManagementAlgorithms.add(new CFGKeyManagementAlgorithm(item));
        }
        // A null source endpoint stays null in the copy instead of becoming an empty object.
        m_serviceEndpoints = (null != that.m_serviceEndpoints) ? new CFGSAML2ServiceEndpoints(that.m_serviceEndpoints) : null;
    }

    protected CFGSAML2AccessSettings(Element element)
    {
        super(element);
        // Attributes are read with no namespace. The defaults passed here apply when an attribute
        // is missing, while the two integers stay null when absent.
        m_contentEncryptionAlgorithm = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CONTENT_ENCRYPTION_ALGORITHM);
        m_encryptionKeyIdentification = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_ENCRYPTION_KEY_IDENTIFICATION, XmlKeyIdentification.DEFAULT);
        m_encryptedKeyPlacement = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_ENCRYPTED_KEY_PLACEMENT, XmlEncryptedKeyPlacement.PEER);
        m_encryptNameIds = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENCRYPT_NAME_IDS, false);
        m_ignoreConsent = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_IGNORE_CONSENT, false);
        m_artifactTTL = XMLUtil.getIntegerClassAttributeNS(element, Namespace.NULL, ATTR_ARTIFACT_TTL);
        m_clusterArtifactWait = XMLUtil.getIntegerClassAttributeNS(element, Namespace.NULL, ATTR_CLUSTER_ARTIFACT_WAIT);
        // Bindings and key algorithms are collected from child elements through their factories.
        // The endpoints child is read as a single instance rather than as a list.
        m_bindings.addAll(newCollection(element, CFGProtocolBinding.getFactory()));
        m_keyManagementAlgorithms.addAll(newCollection(element, CFGKeyManagementAlgorithm.getFactory()));
        m_serviceEndpoints = newInstance(element, CFGSAML2ServiceEndpoints.getFactory());
    }

    public String getContentEncryptionAlgorithm()
    {
        return m_contentEncryptionAlgorithm;
    }

    public void setContentEncryptionAlgorithm(String value)
    {
        m_contentEncryptionAlgorithm = value;
    }

    public XmlKeyIdentification getEncryptionKeyIdentification()
    {
        return m_encryptionKeyIdentification;
    }

    public void setEncryptionKeyIdentification(XmlKeyIdentification value)
    {
        m_encryptionKeyIdentification = value;
    }

    public XmlEncryptedKeyPlacement getEncryptedKeyPlacement()
    {
        return m_encryptedKeyPlacement;
    }

    public void setEncryptedKeyPlacement(XmlEncryptedKeyPlacement value)
    {
        m_encryptedKeyPlacement = value;
    }

    public boolean getEncryptNameIds()
    {
        return m_encryptNameIds;
    }

    public void setEncryptNameIds(boolean value)
    {
        m_encryptNameIds = value;
    }

    public boolean isIgnoreConsent()
    {
        return m_ignoreConsent;
    }

    public void setIgnoreConsent(boolean value)
    {
        m_ignoreConsent = value;
    }

    public int getArtifactTTL()
    {
        // Example: with no artifactTTL attribute the field is null and this returns 0, the same as
        // an explicit 0. isArtifactTTLSet tells the two apart.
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
        // After any call, even with 0, isArtifactTTLSet returns true. No method here resets the
        // field to null.
        m_artifactTTL = Integer.valueOf(value);
    }

    public int getClusterArtifactWait()
    {
        // Same scheme as getArtifactTTL: an unset value and an explicit 0 both read as 0.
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

    public Collection<CFGProtocolBinding> getBindings()
    {
        // Live read-only view: bindings added later through addBinding appear in it.
        return Collections.unmodifiableList(m_bindings);
    }

    public void addBinding(CFGProtocolBinding value)
    {
        // Null is ignored so the list never holds a null entry, which getBinding and
        // getEnabledBindings rely on when they call item.getBinding().
        if (null != value)
        {
            m_bindings.add(value);
        }
    }

    public Collection<CFGKeyManagementAlgorithm> getKeyManagementAlgorithms()
    {
        return Collections.unmodifiableList(m_keyManagementAlgorithms);
    }

    public void addKeyManagementAlgorithm(CFGKeyManagementAlgorithm value)
    {
        if (null != value)
        {
            m_keyManagementAlgorithms.add(value);
        }
    }

    public void setServiceEndpoints(CFGSAML2ServiceEndpoints value)
    {
        // Passing null removes the endpoints; the next getServiceEndpoints call then creates an
        // empty one.
        m_serviceEndpoints = value;
    }

    /**
     * Retrieves the binding with the given URI; <code>null</code> if not configured.
     */
    public CFGProtocolBinding getBinding(String binding)
    {
        // Linear scan in list order that returns the first entry whose binding equals the
        // argument. Entries with a null binding are skipped.
        for (CFGProtocolBinding item : m_bindings)
        {
            if (null != item.getBinding() && item.getBinding().equals(binding))
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Retrieves the bindings configured for the provider.
     */
    public Collection<CFGProtocolBinding> getEnabledBindings()
    {
        // A new list is built on each call, so changing it leaves the configuration alone,
        // although its entries are the same objects. Entries whose binding fails
        // StringUtil.isDefined are left out.
        List<CFGProtocolBinding> result = new ArrayList<>();
        for (CFGProtocolBinding item : m_bindings)
        {
            if (StringUtil.isDefined(item.getBinding()))
            {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Retrieves the key transport algorithms configured for the provider's keys.
     */
    public Collection<CFGKeyManagementAlgorithm> getEnabledKeyManagementAlgorithms()
    {
        // Same filtering as getEnabledBindings, applied to the algorithm value, with a new list
        // returned on each call.
        List<CFGKeyManagementAlgorithm> result = new ArrayList<>();
        for (CFGKeyManagementAlgorithm item : m_keyManagementAlgorithms)
        {
            if (StringUtil.isDefined(item.getAlgorithm()))
            {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Retrieves the endpoints configured for the provider; never <code>null</code>.
     */
    public CFGSAML2ServiceEndpoints getServiceEndpoints()
    {
        // Because the object is created lazily, this getter changes state. After the first call
        // the field is no longer null, so validate and createElement also see the endpoints
        // object.
        if (null == m_serviceEndpoints)
        {
            m_serviceEndpoints = new CFGSAML2ServiceEndpoints();
        }
        return m_serviceEndpoints;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base may return null. Items are added only to a non-null result, and that same
        // collection goes back to the caller.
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
        super.validate(messages);
        validate(messages, m_bindings);
        validate(messages, m_keyManagementAlgorithms);
        // The endpoints are checked only when present. Wrapping them in a singleton reuses the
        // collection form of validate.
        if (null != m_serviceEndpoints)
        {
            validate(messages, Collections.singleton(m_serviceEndpoints));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONTENT_ENCRYPTION_ALGORITHM, m_contentEncryptionAlgorithm);
        // The enum and boolean attributes are written with the same defaults used when parsing, so
        // a change to a default has to be made in both places.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENCRYPTION_KEY_IDENTIFICATION, m_encryptionKeyIdentification, XmlKeyIdentification.DEFAULT);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENCRYPTED_KEY_PLACEMENT, m_encryptedKeyPlacement, XmlEncryptedKeyPlacement.PEER);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENCRYPT_NAME_IDS, m_encryptNameIds, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_IGNORE_CONSENT, m_ignoreConsent, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ARTIFACT_TTL, m_artifactTTL);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLUSTER_ARTIFACT_WAIT, m_clusterArtifactWait);
        // Children are appended in a set order: bindings, then key management algorithms, then
        // endpoints.
        append(element, m_bindings);
        append(element, m_keyManagementAlgorithms);
        // The endpoints go through appendIfNotEmpty instead of append, unlike the two lists, so an
        // object created only by getServiceEndpoints is handled by that helper.
        appendIfNotEmpty(element, m_serviceEndpoints);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Each entry added here is indented one level deeper than the base's output.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Content encryption algorithm", m_contentEncryptionAlgorithm, indent + 1);
        StringUtil.toString(sb, "Encryption key identification", m_encryptionKeyIdentification, indent + 1);
        StringUtil.toString(sb, "Encrypted key placement", m_encryptedKeyPlacement, indent + 1);
        StringUtil.toString(sb, "Encrypt name ids", Boolean.valueOf(m_encryptNameIds), indent + 1);
        StringUtil.toString(sb, "Ignore consent", Boolean.valueOf(m_ignoreConsent), indent + 1);
        StringUtil.toString(sb, "Artifact ttl", m_artifactTTL, indent + 1);
        StringUtil.toString(sb, "Cluster artifact wait", m_clusterArtifactWait, indent + 1);
        StringUtil.toString(sb, "Bindings", m_bindings, indent + 1);
        StringUtil.toString(sb, "Key management algorithms", m_keyManagementAlgorithms, indent + 1);
        StringUtil.toString(sb, "Service endpoints", m_serviceEndpoints, indent + 1);
        return sb;
    }
}
