/*
 * Holds how a client's access tokens are produced: opaque or JWT format, the JWT signature, key
 * management and content encryption algorithms, and flags for a jti claim, encryption of private
 * data and RFC 9068. Each default appears four times: in the field initialiser, in the element
 * constructor, in createElement and in VALIDATION_ITEMS. A change to one default has to be made in
 * all four places. The class also implements HasJWTConfiguration. The nested Format enum maps the
 * two formats to their attribute text through the XMLEnum contract.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.ContentEncryptionAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.HasJWTConfiguration;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.SignatureAlgorithm;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;AccessTokenFormat&gt;: the form of the access tokens issued to a client.
 */
public class CFGOAuth2AccessTokenFormat
        extends XMLBase
        implements HasJWTConfiguration
{
    private static final String TAG_NAME = "AccessTokenFormat";

    private static final String ATTR_FORMAT = "format";

    private static final String ATTR_SIGNATURE_ALGORITHM = "signatureAlgorithm";

    private static final String ATTR_KEY_MANAGEMENT_ALGORITHM = "keyManagementAlgorithm";

    private static final String ATTR_CONTENT_ENCRYPTION_ALGORITHM = "contentEncryptionAlgorithm";

    private static final String ATTR_ADD_JTI_CLAIM = "addJtiClaim";

    private static final String ATTR_ENCRYPT_PRIVATE_DATA = "encryptPrivateData";

    private static final String ATTR_RFC9068 = "rfc9068";

    /**
     * Declares each attribute with the same default the fields and the element constructor use;
     * getValidationItems appends these to the superclass items.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefEnum(ATTR_FORMAT, Format.OPAQUE).defaultValue(Format.OPAQUE),
            new AttrDefEnum(ATTR_SIGNATURE_ALGORITHM, SignatureAlgorithm.DEFAULT).defaultValue(SignatureAlgorithm.DEFAULT),
            new AttrDefEnum(ATTR_KEY_MANAGEMENT_ALGORITHM, KeyManagementAlgorithm.NONE).defaultValue(KeyManagementAlgorithm.NONE),
            new AttrDefEnum(ATTR_CONTENT_ENCRYPTION_ALGORITHM, ContentEncryptionAlgorithm.DEFAULT).defaultValue(ContentEncryptionAlgorithm.DEFAULT),
            new AttrDefBoolean(ATTR_ADD_JTI_CLAIM).defaultValue(false),
            new AttrDefBoolean(ATTR_ENCRYPT_PRIVATE_DATA).defaultValue(true),
            new AttrDefBoolean(ATTR_RFC9068).defaultValue(false));

    private static final XMLBaseFactory<CFGOAuth2AccessTokenFormat> FACTORY = new CFGFactoryBase<CFGOAuth2AccessTokenFormat>(TAG_NAME)
    {
        @Override
        public CFGOAuth2AccessTokenFormat newInstance(Element element)
        {
            return new CFGOAuth2AccessTokenFormat(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2AccessTokenFormat> getFactory()
    {
        return FACTORY;
    }

    /**
     * These initial values equal the parse defaults, so the no-argument constructor and parsing an
     * element with no attributes give the same settings.
     */
    private Format m_format = Format.OPAQUE;
    private SignatureAlgorithm m_signatureAlgorithm = SignatureAlgorithm.DEFAULT;
    private KeyManagementAlgorithm m_keyManagementAlgorithm = KeyManagementAlgorithm.NONE;
    private ContentEncryptionAlgorithm m_contentEncryptionAlgorithm = ContentEncryptionAlgorithm.DEFAULT;
    private boolean m_addJtiClaim = false;
    private boolean m_encryptPrivateData = true;
    private boolean m_RFC9068 = false;

    public CFGOAuth2AccessTokenFormat()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * All fields are enums or booleans, so plain assignment gives a complete, independent copy.
     */
    public CFGOAuth2AccessTokenFormat(CFGOAuth2AccessTokenFormat that)
    {
        super(that);
        m_format = that.m_format;
        m_signatureAlgorithm = that.m_signatureAlgorithm;
        m_keyManagementAlgorithm = that.m_keyManagementAlgorithm;
        m_contentEncryptionAlgorithm = that.m_contentEncryptionAlgorithm;
        m_addJtiClaim = that.m_addJtiClaim;
        m_encryptPrivateData = that.m_encryptPrivateData;
        m_RFC9068 = that.m_RFC9068;
    }

    /**
     * Every attribute is optional; each read supplies the default that matches its field
     * initialiser.
     */
    private CFGOAuth2AccessTokenFormat(Element element)
    {
        super(element);
        m_format = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_FORMAT, Format.OPAQUE);
        m_signatureAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_ALGORITHM, SignatureAlgorithm.DEFAULT);
        m_keyManagementAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_KEY_MANAGEMENT_ALGORITHM, KeyManagementAlgorithm.NONE);
        m_contentEncryptionAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CONTENT_ENCRYPTION_ALGORITHM, ContentEncryptionAlgorithm.DEFAULT);
        m_addJtiClaim = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ADD_JTI_CLAIM, false);
        m_encryptPrivateData = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENCRYPT_PRIVATE_DATA, true);
        m_RFC9068 = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_RFC9068, false);
    }

    public Format getFormat()
    {
        return m_format;
    }

    public void setFormat(Format value)
    {
        m_format = value;
    }

    public SignatureAlgorithm getSignatureAlgorithm()
    {
        return m_signatureAlgorithm;
    }

    public void setSignatureAlgorithm(SignatureAlgorithm value)
    {
        m_signatureAlgorithm = value;
    }

    public KeyManagementAlgorithm getKeyManagementAlgorithm()
    {
        return m_keyManagementAlgorithm;
    }

    public void setKeyManagementAlgorithm(KeyManagementAlgorithm value)
    {
        m_keyManagementAlgorithm = value;
    }

    public ContentEncryptionAlgorithm getContentEncryptionAlgorithm()
    {
        return m_contentEncryptionAlgorithm;
    }

    public void setContentEncryptionAlgorithm(ContentEncryptionAlgorithm value)
    {
        m_contentEncryptionAlgorithm = value;
    }

    public boolean isAddJtiClaim()
    {
        return m_addJtiClaim;
    }

    public void setAddJtiClaim(boolean value)
    {
        m_addJtiClaim = value;
    }

    public boolean isEncryptPrivateData()
    {
        return m_encryptPrivateData;
    }

    public void setEncryptPrivateData(boolean value)
    {
        m_encryptPrivateData = value;
    }

    /**
     * Indicates whether JWT access tokens follow RFC 9068.
     */
    public boolean isRFC9068()
    {
        return m_RFC9068;
    }

    public void setRFC9068(boolean value)
    {
        m_RFC9068 = value;
    }

    /**
     * The form of the access tokens.
     */
    public enum Format
            implements XMLEnum<Format>
    {
        /** Opaque tokens that only the identity service reads. */
        OPAQUE("opaque"),
        /** JWTs that resource servers read. */
        JWT("jwt");

        /**
         * The attribute text for this constant, returned by toXml and used when the attribute is
         * written.
         */
        private final String m_xml;

        Format(String xml)
        {
            m_xml = xml;
        }

        @Override
        public Format fromXml(String value)
        {
            // Delegates to XMLUtil.parseEnum with this constant as the reference for the enum
            // type.
            return XMLUtil.parseEnum(value, this);
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public Format[] enumValues()
        {
            // values() builds a new array on each call, so callers may change the result without
            // affecting the enum.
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
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Each attribute is written with the same default constant that the element constructor
        // reads with, keeping writing and parsing symmetric.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FORMAT, m_format, Format.OPAQUE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SIGNATURE_ALGORITHM, m_signatureAlgorithm, SignatureAlgorithm.DEFAULT);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_KEY_MANAGEMENT_ALGORITHM, m_keyManagementAlgorithm, KeyManagementAlgorithm.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONTENT_ENCRYPTION_ALGORITHM, m_contentEncryptionAlgorithm, ContentEncryptionAlgorithm.DEFAULT);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ADD_JTI_CLAIM, m_addJtiClaim, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENCRYPT_PRIVATE_DATA, m_encryptPrivateData, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_RFC9068, m_RFC9068, false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Adds every setting, one indent level deeper than the superclass output.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Format", m_format, indent + 1);
        StringUtil.toString(sb, "Signature algorithm", m_signatureAlgorithm, indent + 1);
        StringUtil.toString(sb, "Key management algorithm", m_keyManagementAlgorithm, indent + 1);
        StringUtil.toString(sb, "Content encryption algorithm", m_contentEncryptionAlgorithm, indent + 1);
        StringUtil.toString(sb, "Add jti claim", Boolean.valueOf(m_addJtiClaim), indent + 1);
        StringUtil.toString(sb, "Encrypt private data", Boolean.valueOf(m_encryptPrivateData), indent + 1);
        StringUtil.toString(sb, "Rfc9068", Boolean.valueOf(m_RFC9068), indent + 1);
        return sb;
    }
}
