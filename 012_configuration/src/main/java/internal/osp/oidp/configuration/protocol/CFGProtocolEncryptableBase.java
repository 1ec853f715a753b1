/*
 * Adds XML encryption settings to the protocol configurations: a content encryption algorithm, how
 * the encryption key is identified, and a list of key-management child elements, each tied to a
 * key type. The per-key-type getters of CFGEncryptingProtocol all go through
 * getKeyManagementAlgorithmSettings, which picks the first child whose key type matches; they
 * return null when none matches. Construction, getValidationItems, validate, createElement and
 * buildString follow the parent classes' pattern: the parent's work runs first and this class adds
 * its part. The nested OmitEncryptionMethods enum maps three XML values to constants.
 */
package internal.osp.oidp.configuration.protocol;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.osp.oidp.configuration.protocol.xmlenc.CFGKeyManagementAlgorithm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the protocols that also encrypt XML content for their trusted providers.
 *
 * @param <I> the type of the identity provider settings
 * @param <S> the type of the service provider settings
 */
public abstract class CFGProtocolEncryptableBase<I, S>
        extends CFGProtocolSignableBase<I, S>
        implements CFGEncryptingProtocol
{
    private static final String ATTR_CONTENT_ENCRYPTION_ALGORITHM = "contentEncryptionAlgorithm";

    private static final String ATTR_ENCRYPTION_KEY_IDENTIFICATION = "encryptionKeyIdentification";

    /**
     * Validation definitions for the two attributes. DEFAULT is both the value given to
     * AttrDefEnum and the default, matching the field initializer.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_CONTENT_ENCRYPTION_ALGORITHM),
            new AttrDefEnum(ATTR_ENCRYPTION_KEY_IDENTIFICATION, XmlKeyIdentification.DEFAULT).defaultValue(XmlKeyIdentification.DEFAULT));

    private String m_contentEncryptionAlgorithm;
    /**
     * Stays DEFAULT unless the element or a setter says otherwise; createElement passes the same
     * default.
     */
    private XmlKeyIdentification m_encryptionKeyIdentification = XmlKeyIdentification.DEFAULT;
    /**
     * Key-management children in document order. Several may share a key type, but lookups only
     * ever return the first.
     */
    private final List<CFGKeyManagementAlgorithm> m_keyManagementAlgorithms = new ArrayList<>();

    protected CFGProtocolEncryptableBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    protected CFGProtocolEncryptableBase(CFGProtocolEncryptableBase<?, ?> that)
    {
        super(that);
        m_contentEncryptionAlgorithm = that.m_contentEncryptionAlgorithm;
        m_encryptionKeyIdentification = that.m_encryptionKeyIdentification;
        // Each entry goes through the CFGKeyManagementAlgorithm copy constructor into a new list,
        // so adding to one instance's list leaves the other's unchanged.
        for (CFGKeyManagementAlgorithm item : that.m_keyManagementAlgorithms)
        {
            m_keyManagementAlgorithms.add(new CFGKeyManagementAlgorithm(item));
        }
    }

    protected CFGProtocolEncryptableBase(Element element)
    {
        super(element);
        m_contentEncryptionAlgorithm = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CONTENT_ENCRYPTION_ALGORITHM);
        // A missing attribute yields XmlKeyIdentification.DEFAULT, the same as a new instance.
        m_encryptionKeyIdentification = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_ENCRYPTION_KEY_IDENTIFICATION, XmlKeyIdentification.DEFAULT);
        // Child elements that the key-management factory recognises become the list, in document
        // order.
        m_keyManagementAlgorithms.addAll(newCollection(element, CFGKeyManagementAlgorithm.getFactory()));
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

    public Collection<CFGKeyManagementAlgorithm> getKeyManagementAlgorithms()
    {
        // A read-only view of the live list; later additions show through.
        return Collections.unmodifiableList(m_keyManagementAlgorithms);
    }

    public void addKeyManagementAlgorithm(CFGKeyManagementAlgorithm value)
    {
        // A null value is ignored, so the list holds no null entry added here.
        if (null != value)
        {
            m_keyManagementAlgorithms.add(value);
        }
    }

    /**
     * Retrieves the key management settings for keys of the given type; <code>null</code> if none.
     */
    public CFGKeyManagementAlgorithm getKeyManagementAlgorithmSettings(String keyType)
    {
        // Scans the list in order, and the first entry whose key type equals the argument ignoring
        // case wins. A later entry for the same type is never returned. Entries without a key type
        // never match, and a null argument matches nothing because equalsIgnoreCase(null) is
        // false. Example: entries for "RSA" then "rsa", looked up with "Rsa", return the first
        // entry.
        for (CFGKeyManagementAlgorithm settings : m_keyManagementAlgorithms)
        {
            if (null != settings.getKeyType() && settings.getKeyType().equalsIgnoreCase(keyType))
            {
                return settings;
            }
        }
        return null;
    }

    @Override
    public String getKeyManagementAlgorithm(String keyType)
    {
        CFGKeyManagementAlgorithm settings = getKeyManagementAlgorithmSettings(keyType);
        // This getter and the three below return null when no entry matches the key type, which
        // the interface treats as the protocol's default.
        return (null != settings) ? settings.getAlgorithm() : null;
    }

    @Override
    public String getDigestMethod(String keyType)
    {
        CFGKeyManagementAlgorithm settings = getKeyManagementAlgorithmSettings(keyType);
        // Reports the algorithm held by the matching entry's digest method settings.
        return (null != settings) ? settings.getDigestMethod().getAlgorithm() : null;
    }

    @Override
    public String getMGF(String keyType)
    {
        CFGKeyManagementAlgorithm settings = getKeyManagementAlgorithmSettings(keyType);
        // Reports the algorithm held by the matching entry's mask generation function settings.
        return (null != settings) ? settings.getMGF().getAlgorithm() : null;
    }

    @Override
    public byte[] getOAEPparams(String keyType)
    {
        CFGKeyManagementAlgorithm settings = getKeyManagementAlgorithmSettings(keyType);
        // Returns the parameter bytes held by the matching entry's OAEP settings.
        return (null != settings) ? settings.getOAEPparams().getParams() : null;
    }

    /**
     * Whether the encryption methods are left out of the key descriptors of published metadata.
     */
    public enum OmitEncryptionMethods
            implements XMLEnum<OmitEncryptionMethods>
    {
        /** The encryption methods are published. */
        FALSE("false"),
        /** The encryption methods are left out. */
        TRUE("true"),
        /** Only the XML Encryption 1.1 algorithms are left out. */
        XMLENC11("xmlenc11");

        private final String m_xml;

        OmitEncryptionMethods(String xml)
        {
            m_xml = xml;
        }

        @Override
        public OmitEncryptionMethods fromXml(String value)
        {
            return XMLUtil.parseEnum(value, this);
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public OmitEncryptionMethods[] enumValues()
        {
            return values();
        }
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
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
        // After the parent checks, each key-management entry is validated into the same messages.
        validate(messages, m_keyManagementAlgorithms);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONTENT_ENCRYPTION_ALGORITHM, m_contentEncryptionAlgorithm);
        // DEFAULT mirrors the reader's default, so write and read agree.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENCRYPTION_KEY_IDENTIFICATION, m_encryptionKeyIdentification, XmlKeyIdentification.DEFAULT);
        // Key-management children are appended after the parent has built the element, so they
        // come after the children the parent classes wrote, such as the interface references.
        append(element, m_keyManagementAlgorithms);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Prints the stored fields after the parent's output, one indent level deeper.
        StringUtil.toString(sb, "Content encryption algorithm", m_contentEncryptionAlgorithm, indent + 1);
        StringUtil.toString(sb, "Encryption key identification", m_encryptionKeyIdentification, indent + 1);
        StringUtil.toString(sb, "Key management algorithms", m_keyManagementAlgorithms, indent + 1);
        return sb;
    }
}
