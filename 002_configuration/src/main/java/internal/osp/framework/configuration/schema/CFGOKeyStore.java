package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.PasswordAttr;
import internal.atlaslite.jcce.xml.w3c.XMLBaseAnnotatedAttrsFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.HasExternalFile;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A key store definition: the key store file, its type and password, the key pair in it, the uses
 * the key store serves and the parameters of key pairs created for it. Passwords are password
 * attributes: with a password loader they hold aliases.
 */
public class CFGOKeyStore extends CFGOEnabledBase implements HasExternalFile {

    /**
     * The uses of a key store.
     */
    public static enum KeyStoreUse implements XMLEnum<KeyStoreUse> {
        /** Keys that sign. */
        SIGNING("signing"),
        /** Keys that encrypt. */
        ENCRYPTING("encrypting"),
        /** The key of outgoing TLS connections. */
        TLS("tls"),
        /** The certificates trusted for outgoing TLS connections. */
        TLS_TRUST("tlsTrust"),
        /** The certificates trusted to sign OCSP responses. */
        OCSP_TRUST("ocspTrust");

        private final String m_xml;

        private KeyStoreUse(final String xml) {
            m_xml = xml;
        }

        @Override
        public KeyStoreUse fromXml(final String value) {
            return XMLEnumImpl.fromXml(value, this);
        }

        public String toXml() {
            return m_xml;
        }

        @Override
        public KeyStoreUse[] enumValues() {
            return values();
        }
    }

    /**
     * The digest algorithms of the signatures of certificates created for a key store.
     */
    public static enum CreationSigAlg implements XMLEnum<CreationSigAlg> {
        SHA_224("sha224"),
        SHA_256("sha256"),
        SHA_384("sha384"),
        SHA_512("sha512");

        private final String m_xml;

        private CreationSigAlg(final String xml) {
            m_xml = xml;
        }

        @Override
        public CreationSigAlg fromXml(final String value) {
            return XMLEnumImpl.fromXml(value, this);
        }

        public String toXml() {
            return m_xml;
        }

        @Override
        public CreationSigAlg[] enumValues() {
            return values();
        }
    }

    private static final String TAG_NAME = "KeyStore";
    private static final String ATTR_KEY_STORE = "keyStore";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_USE = "use";
    private static final String ATTR_KEY_PAIR_ALIAS = "keyPairAlias";
    private static final String ATTR_CREATION_KEY_ALG = "creationKeyAlg";
    private static final String ATTR_CREATION_KEY_SIZE = "creationKeySize";
    private static final String ATTR_CREATION_SIG_ALG = "creationSigAlg";
    private static final String ATTR_CREATION_VALIDITY_DAYS = "creationValidityDays";

    /**
     * The password of the key store file.
     */
    @PasswordAttr
    private static final String ATTR_KEY_STORE_PASSWORD = "keyStorePassword";

    /**
     * The password of the key pair.
     */
    @PasswordAttr
    private static final String ATTR_KEY_PAIR_PASSWORD = "keyPairPassword";

    /**
     * The default key store type.
     */
    public static final String DEFAULT_TYPE = "PKCS12";

    /**
     * The KeyStore element may appear any number of times within its parent.
     */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE = //
    new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

    /**
     * The factory also lists the password attributes of the element.
     */
    private static final XMLBaseFactory<CFGOKeyStore> FACTORY = //
        new XMLBaseAnnotatedAttrsFactory<CFGOKeyStore>(CFGOKeyStore.class, CFGOConstants.CFGO_NS, TAG_NAME) {
            @Override
            public CFGOKeyStore newInstance(final Element element) {
                return new CFGOKeyStore(element);
            }
        };

    public static XMLBaseFactory<CFGOKeyStore> getFactory() {
        return FACTORY;
    }

    private String m_keyStore;
    private String m_keyStorePassword;
    /**
     * Setting a value that StringUtil.isDefined rejects restores PKCS12.
     */
    private String m_type = DEFAULT_TYPE;
    /**
     * A LinkedHashSet keeps uses in first-given order and drops duplicates. For example, "tls tls
     * signing" holds TLS then SIGNING, and getUse returns TLS.
     */
    private final Collection<KeyStoreUse> m_uses = new LinkedHashSet<>();
    private String m_keyPairAlias;
    private String m_keyPairPassword;
    private String m_creationKeyAlg;
    /**
     * For key size and validity, 0 stands for the default. The setters clamp negatives to 0, so -1
     * becomes 0.
     */
    private int m_creationKeySize;
    /**
     * SHA_256 is the default in this field, the setter, the element constructor, the validation
     * definition and createElement. Keep all five equal.
     */
    private CreationSigAlg m_creationSigAlg = CreationSigAlg.SHA_256;
    private int m_creationValidityDays;

    /**
     * Constructs an enabled definition of a key store file.
     *
     * @param keyStore
     *            The path of the key store file.
     * @param keyStorePassword
     *            The password of the key store, or its alias.
     * @param use
     *            The use of the key store, may be null.
     */
    public CFGOKeyStore(final String keyStore, final String keyStorePassword, final KeyStoreUse use) {
        super(TAG_NAME);
        setKeyStore(keyStore);
        setKeyStorePassword(keyStorePassword);
        // setUse adds rather than replaces, so here the use becomes the only use, or there is none
        // when it is null.
        setUse(use);
    }

    /**
     * Copy Constructor.
     *
     * @param other
     *            The other object
     */
    public CFGOKeyStore(final CFGOKeyStore other) {
        super(other);
        setKeyStore(other.getKeyStore());
        setKeyStorePassword(other.getKeyStorePassword());
        setType(other.getType());
        // Uses are copied as a whole because setUse adds only one at a time. The other's order is
        // kept.
        m_uses.addAll(other.getUses());
        setKeyPairAlias(other.getKeyPairAlias());
        setKeyPairPassword(other.getKeyPairPassword());
        setCreationKeyAlg(other.getCreationKeyAlg());
        setCreationKeySize(other.getCreationKeySize());
        setCreationSigAlg(other.getCreationSigAlg());
        setCreationValidityDays(other.getCreationValidityDays());
    }

    private CFGOKeyStore(final Element element) {
        super(element);
        setKeyStore(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_KEY_STORE));
        setKeyStorePassword(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_KEY_STORE_PASSWORD));
        setType(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TYPE));
        // Several uses are separated by white space or commas, for example "signing encrypting".
        final String uses = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_USE);
        if (StringUtil.isDefined(uses)) {
            // Trimming first keeps leading white space from giving an empty first token. For
            // example, " signing,encrypting" yields signing and encrypting.
            for (final String use : uses.trim().split("[\\s,]+")) {
                final KeyStoreUse value = toUse(use);
                if (value != null) {
                    m_uses.add(value);
                }
                else {
                    // An unknown token is recorded as a construction error and skipped. The
                    // remaining tokens still load.
                    getConstructionMessages().addConstructionError("Unknown key store use \"" + use + "\".");
                }
            }
        }
        setKeyPairAlias(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_KEY_PAIR_ALIAS));
        setKeyPairPassword(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_KEY_PAIR_PASSWORD));
        setCreationKeyAlg(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CREATION_KEY_ALG));
        // A negative size in the attribute is clamped to 0, the default, by the setter.
        setCreationKeySize(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_CREATION_KEY_SIZE, 0));
        setCreationSigAlg(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CREATION_SIG_ALG, CreationSigAlg.SHA_256));
        setCreationValidityDays(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_CREATION_VALIDITY_DAYS, 0));
    }

    /**
     * The use list is matched token by token, ignoring case. "TLSTRUST" gives TLS_TRUST; a token
     * with no match gives null.
     */
    private static KeyStoreUse toUse(final String value) {
        for (final KeyStoreUse use : KeyStoreUse.values()) {
            if (use.toXml().equalsIgnoreCase(value)) {
                return use;
            }
        }
        return null;
    }

    /**
     * Gets the path of the key store file, as configured.
     *
     * @return The path.
     */
    public String getKeyStore() {
        return m_keyStore;
    }

    public void setKeyStore(final String keyStore) {
        m_keyStore = StringUtil.notEmpty(keyStore);
    }

    /**
     * Gets the password of the key store; with a password loader it is the alias of the password.
     *
     * @return The password or alias.
     */
    public String getKeyStorePassword() {
        return m_keyStorePassword;
    }

    public void setKeyStorePassword(final String keyStorePassword) {
        m_keyStorePassword = keyStorePassword;
    }

    /**
     * Gets the key store type, such as PKCS12 or JKS.
     *
     * @return The type.
     */
    public String getType() {
        return m_type;
    }

    public void setType(final String type) {
        // Any other type is stored as given. "pkcs12" does not equal DEFAULT_TYPE, so it is
        // written out as its own attribute.
        m_type = StringUtil.isDefined(type) ? type : DEFAULT_TYPE;
    }

    /**
     * Gets the uses of the key store, in definition order.
     *
     * @return The unmodifiable uses.
     */
    public Collection<KeyStoreUse> getUses() {
        // This is a read-only view, not a copy, so later setUse calls show through it.
        return Collections.unmodifiableCollection(m_uses);
    }

    /**
     * Gets the first use of the key store.
     *
     * @return The use, or null for none.
     */
    public KeyStoreUse getUse() {
        // The first use in insertion order: the first one in the attribute, or the first one
        // passed to setUse.
        return CollectionUtil.getFirst(m_uses);
    }

    /**
     * Adds a use to the key store.
     *
     * @param use
     *            The use; null is ignored.
     */
    public void setUse(final KeyStoreUse use) {
        if (use != null) {
            m_uses.add(use);
        }
    }

    public String getKeyPairAlias() {
        return m_keyPairAlias;
    }

    public void setKeyPairAlias(final String keyPairAlias) {
        m_keyPairAlias = StringUtil.notEmpty(keyPairAlias);
    }

    /**
     * Gets the password of the key pair; with a password loader it is the alias of the password.
     *
     * @return The password or alias; null to use the key store password.
     */
    public String getKeyPairPassword() {
        return m_keyPairPassword;
    }

    public void setKeyPairPassword(final String keyPairPassword) {
        m_keyPairPassword = keyPairPassword;
    }

    /**
     * Gets the algorithm of key pairs created for this key store.
     *
     * @return The algorithm, such as RSA or EC; null for the default.
     */
    public String getCreationKeyAlg() {
        return m_creationKeyAlg;
    }

    public void setCreationKeyAlg(final String creationKeyAlg) {
        m_creationKeyAlg = StringUtil.notEmpty(creationKeyAlg);
    }

    /**
     * Gets the size of key pairs created for this key store.
     *
     * @return The size in bits; 0 for the default of the algorithm.
     */
    public int getCreationKeySize() {
        return m_creationKeySize;
    }

    public void setCreationKeySize(final int creationKeySize) {
        // Math.max keeps the size at 0 or above, the same range the validation definition allows.
        m_creationKeySize = Math.max(0, creationKeySize);
    }

    /**
     * Gets the digest algorithm of the signatures of certificates created for this key store.
     *
     * @return The digest algorithm.
     */
    public CreationSigAlg getCreationSigAlg() {
        return m_creationSigAlg;
    }

    public void setCreationSigAlg(final CreationSigAlg creationSigAlg) {
        m_creationSigAlg = (creationSigAlg != null) ? creationSigAlg : CreationSigAlg.SHA_256;
    }

    /**
     * Gets the validity of certificates created for this key store.
     *
     * @return The validity in days; 0 for the default.
     */
    public int getCreationValidityDays() {
        return m_creationValidityDays;
    }

    public void setCreationValidityDays(final int creationValidityDays) {
        m_creationValidityDays = Math.max(0, creationValidityDays);
    }

    /**
     * The key store file is the external file, as configured.
     */
    @Override
    public Collection<File> getExternalFiles() {
        // The path is not resolved here. A relative path stays relative to the working directory
        // when the File is used.
        return (getKeyStore() != null) ? Collections.singletonList(new File(getKeyStore())) : Collections.<File>emptyList();
    }

    /**
     * keyStore and use are required. The integer attributes accept 0 to Integer.MAX_VALUE, the
     * same floor the setters enforce.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = //
    CollectionUtil.finalCollection(new AttrDefItem[] { //
        new AttrDefString(ATTR_KEY_STORE, Required.REQUIRED),
        new AttrDefString(ATTR_KEY_STORE_PASSWORD),
        new AttrDefString(ATTR_TYPE),
        new AttrDefString(ATTR_USE, Required.REQUIRED),
        new AttrDefString(ATTR_KEY_PAIR_ALIAS),
        new AttrDefString(ATTR_KEY_PAIR_PASSWORD),
        new AttrDefString(ATTR_CREATION_KEY_ALG),
        new AttrDefInteger(ATTR_CREATION_KEY_SIZE, 0, Integer.MAX_VALUE).defaultValue(0),
        new AttrDefEnum(ATTR_CREATION_SIG_ALG, CreationSigAlg.SHA_256).defaultValue(CreationSigAlg.SHA_256),
        new AttrDefInteger(ATTR_CREATION_VALIDITY_DAYS, 0, Integer.MAX_VALUE).defaultValue(0) //
    });

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items) {
        final Collection<ValidationItem> result = super.getValidationItems(items);
        if (null != result) {
            result.addAll(VALIDATION_DEFINITIONS);
        }
        return result;
    }

    @Override
    public void validate(final ValidationMessages messages) {
        try (ValidationMessages contextMessages = messages.pushContext(this)) {
            super.validate(contextMessages);
            // A missing file and an empty use set are reported here as well as being required
            // attributes in the definitions.
            if (getKeyStore() == null) {
                contextMessages.addError("Missing key store file.");
            }
            if (m_uses.isEmpty()) {
                contextMessages.addError("Missing key store use.");
            }
        }
    }

    @Override
    public Element createElement(final Document doc) {
        final Element elem = super.createElement(doc);
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_KEY_STORE, getKeyStore());
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_KEY_STORE_PASSWORD, getKeyStorePassword());
        // PKCS12 is left out. When read back, the element constructor restores it through setType.
        if (!DEFAULT_TYPE.equals(getType())) {
            XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_TYPE, getType());
        }
        // With no uses, no attribute is written; validate reports that case.
        if (!m_uses.isEmpty()) {
            final StringBuilder uses = new StringBuilder();
            // Uses are written space-separated in their XML form and in set order, so uses read as
            // "TLS,signing" are written as "tls signing".
            for (final KeyStoreUse use : m_uses) {
                if (uses.length() > 0) {
                    uses.append(' ');
                }
                uses.append(use.toXml());
            }
            XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_USE, uses.toString());
        }
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_KEY_PAIR_ALIAS, getKeyPairAlias());
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_KEY_PAIR_PASSWORD, getKeyPairPassword());
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_CREATION_KEY_ALG, getCreationKeyAlg());
        // The last arguments are the defaults, equal to those used when reading.
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_CREATION_KEY_SIZE, getCreationKeySize(), 0);
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_CREATION_SIG_ALG, getCreationSigAlg(), CreationSigAlg.SHA_256);
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_CREATION_VALIDITY_DAYS, getCreationValidityDays(), 0);
        return elem;
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent) {
        final StringBuilder result = super.buildString(sb, indent);
        StringUtil.toString(result, "Key store", getKeyStore(), indent + 1);
        StringUtil.toString(result, "Type", getType(), indent + 1);
        StringUtil.toString(result, "Uses", getUses(), indent + 1);
        StringUtil.toString(result, "Key pair alias", getKeyPairAlias(), indent + 1);
        // Passwords are not printed.
        return result;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof CFGOKeyStore) {
            final CFGOKeyStore that = (CFGOKeyStore) other;
            // Passwords take part in equality even though buildString does not print them.
            return (isEnabled() == that.isEnabled())
                && StringUtil.areReferencesEqual(getKeyStore(), that.getKeyStore())
                && StringUtil.areReferencesEqual(getKeyStorePassword(), that.getKeyStorePassword())
                && StringUtil.areReferencesEqual(getType(), that.getType())
                && m_uses.equals(that.m_uses)
                && StringUtil.areReferencesEqual(getKeyPairAlias(), that.getKeyPairAlias())
                && StringUtil.areReferencesEqual(getKeyPairPassword(), that.getKeyPairPassword())
                && StringUtil.areReferencesEqual(getCreationKeyAlg(), that.getCreationKeyAlg())
                && (getCreationKeySize() == that.getCreationKeySize())
                && ObjectUtil.areReferencesEqual(getCreationSigAlg(), that.getCreationSigAlg())
                && (getCreationValidityDays() == that.getCreationValidityDays());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash covers only file path and key pair alias, a subset of what equals compares, so
        // equal key stores hash alike.
        return HashCodeUtil.hash(HashCodeUtil.hash(0, getKeyStore()), getKeyPairAlias());
    }
}
