/*
 * Adds to CFGTrustedProviderBase the settings a trusted provider carries: a configured provider
 * ID, three metadata flags and three optional child elements. The children are metadata, login
 * parameters and one set of named values. Parsing reads the attributes with their defaults and
 * each child through its own factory. The copy constructor copies each child, validate checks each
 * child that is present after the base checks, and createElement appends each present child after
 * writing the attributes. getProviderId returns the configured ID when it is defined, and
 * otherwise an implicit one supplied later through setImplicitProviderId. The nested CFGMetadata
 * holds a url, inline metadata text, and flags for failing on errors, updating automatically and
 * ignoring encryption methods.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the trusted providers (identity and service providers) of a protocol.
 */
public abstract class CFGTrustedEntity<A extends CFGAccessSettings<?, ?>, T extends CFGAttributeBase<?>>
        extends CFGTrustedProviderBase<A>
{
    /**
     * The XML attribute is named providerId, but the field it fills holds only the configured
     * value. getProviderId may return a different, implicit value when this one is not defined.
     */
    private static final String ATTR_CONFIGURED_PROVIDER_ID = "providerId";

    private static final String ATTR_METADATA_REQUIRED = "metadataRequired";

    private static final String ATTR_VALIDATE_METADATA_CERT = "validateMetadataCert";

    private static final String ATTR_VALIDATE_METADATA_SCHEMA = "validateMetadataSchema";

    /**
     * The provider ID has no default. Metadata is required by default, and both metadata checks
     * are off by default.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_CONFIGURED_PROVIDER_ID),
            new AttrDefBoolean(ATTR_METADATA_REQUIRED).defaultValue(true),
            new AttrDefBoolean(ATTR_VALIDATE_METADATA_CERT).defaultValue(false),
            new AttrDefBoolean(ATTR_VALIDATE_METADATA_SCHEMA).defaultValue(false));

    private String m_configuredProviderId;
    private boolean m_metadataRequired = true;
    private boolean m_validateMetadataCert = false;
    private boolean m_validateMetadataSchema = false;
    /**
     * Each of the three children may be null; every method here checks for null before using one.
     */
    private CFGMetadata m_metadata;
    private CFGLoginParameters m_loginParameters;
    private ConfigNamedValues m_namedValuesElement;

    protected CFGTrustedEntity(String id, String displayName, String tagName)
    {
        // The id, display name and tag name go to the base class. Every field here keeps its
        // initializer value and each child is null.
        super(id, displayName, tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGTrustedEntity(CFGTrustedEntity<A, ?> that)
    {
        // Children are copied through their own copy constructors rather than shared. The implicit
        // provider ID is not among the copied fields, so a copy reports only its configured ID
        // until setImplicitProviderId is called on it.
        super(that);
        m_configuredProviderId = that.m_configuredProviderId;
        m_metadataRequired = that.m_metadataRequired;
        m_validateMetadataCert = that.m_validateMetadataCert;
        m_validateMetadataSchema = that.m_validateMetadataSchema;
        m_metadata = (null != that.m_metadata) ? new CFGMetadata(that.m_metadata) : null;
        m_loginParameters = (null != that.m_loginParameters) ? new CFGLoginParameters(that.m_loginParameters) : null;
        m_namedValuesElement = (null != that.m_namedValuesElement) ? new ConfigNamedValues(that.m_namedValuesElement) : null;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGTrustedEntity(Element element)
    {
        super(element);
        // Read without a default; getProviderId decides what happens when this value is not
        // defined.
        m_configuredProviderId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CONFIGURED_PROVIDER_ID);
        m_metadataRequired = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_METADATA_REQUIRED, true);
        m_validateMetadataCert = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_VALIDATE_METADATA_CERT, false);
        m_validateMetadataSchema = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_VALIDATE_METADATA_SCHEMA, false);
        // Each child is looked up through its own factory. The named values use the factory for
        // the CFGO namespace.
        m_metadata = newInstance(element, CFGMetadata.getFactory());
        m_loginParameters = newInstance(element, CFGLoginParameters.getFactory());
        m_namedValuesElement = newInstance(element, ConfigNamedValues.getFactory(CFGOConstants.CFGO_NS));
    }

    /**
     * Retrieves the configured provider id setting.
     */
    public String getConfiguredProviderId()
    {
        return m_configuredProviderId;
    }

    /**
     * Sets the configured provider id setting.
     */
    public void setConfiguredProviderId(String value)
    {
        m_configuredProviderId = value;
    }

    /**
     * Indicates the metadata required setting.
     */
    public boolean isMetadataRequired()
    {
        return m_metadataRequired;
    }

    /**
     * Sets the metadata required setting.
     */
    public void setMetadataRequired(boolean value)
    {
        m_metadataRequired = value;
    }

    /**
     * Indicates the validate metadata cert setting.
     */
    public boolean isValidateMetadataCert()
    {
        return m_validateMetadataCert;
    }

    /**
     * Sets the validate metadata cert setting.
     */
    public void setValidateMetadataCert(boolean value)
    {
        m_validateMetadataCert = value;
    }

    /**
     * Indicates the validate metadata schema setting.
     */
    public boolean isValidateMetadataSchema()
    {
        return m_validateMetadataSchema;
    }

    /**
     * Sets the validate metadata schema setting.
     */
    public void setValidateMetadataSchema(boolean value)
    {
        m_validateMetadataSchema = value;
    }

    /**
     * Retrieves the metadata setting.
     */
    public CFGMetadata getMetadata()
    {
        return m_metadata;
    }

    /**
     * Sets the metadata setting.
     */
    public void setMetadata(CFGMetadata value)
    {
        m_metadata = value;
    }

    /**
     * Retrieves the login parameters setting.
     */
    public CFGLoginParameters getLoginParameters()
    {
        return m_loginParameters;
    }

    /**
     * Sets the login parameters setting.
     */
    public void setLoginParameters(CFGLoginParameters value)
    {
        m_loginParameters = value;
    }

    /**
     * Retrieves the named values element setting.
     */
    public ConfigNamedValues getNamedValuesElement()
    {
        return m_namedValuesElement;
    }

    /**
     * Sets the named values element setting.
     */
    public void setNamedValuesElement(ConfigNamedValues value)
    {
        m_namedValuesElement = value;
    }

    /**
     * Held only in memory: no constructor parses or copies it, and createElement does not write
     * it.
     */
    private String m_implicitProviderId;

    /**
     * Retrieves the provider ID: the configured one, else the one found in the metadata.
     */
    public String getProviderId()
    {
        // For example, when providerId is configured, it wins even if an implicit ID was also
        // recorded. When it is not defined as judged by StringUtil.isDefined, the implicit ID is
        // returned instead, and that stays null until setImplicitProviderId is called.
        return StringUtil.isDefined(getConfiguredProviderId()) ? getConfiguredProviderId() : m_implicitProviderId;
    }

    /**
     * Records the provider ID found in the metadata.
     */
    public void setImplicitProviderId(String providerId)
    {
        m_implicitProviderId = providerId;
    }

    /**
     * Indicates whether this entity is an identity provider.
     */
    public boolean isIDP()
    {
        // True only when the runtime class is CFGTrustedIDP or one of its subclasses.
        return this instanceof CFGTrustedIDP;
    }

    /**
     * Retrieves every set of named values of the entity.
     */
    public Collection<ConfigNamedValues> getAllNamedValuesTypes()
    {
        // Gives zero or one sets, since only one named-values child is held. An empty list means
        // no named values were parsed or set.
        return null != getNamedValuesElement() ? Collections.singletonList(getNamedValuesElement()) : Collections.emptyList();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Adds this class's definitions only when the base class returned a collection.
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
        // Each child is validated only when present, in the same order in which they are appended
        // to the element.
        if (null != m_metadata)
        {
            validate(messages, Collections.singleton(m_metadata));
        }
        if (null != m_loginParameters)
        {
            validate(messages, Collections.singleton(m_loginParameters));
        }
        if (null != m_namedValuesElement)
        {
            validate(messages, Collections.singleton(m_namedValuesElement));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // The provider ID is written with no default, while each flag is written with the default
        // it is parsed with.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CONFIGURED_PROVIDER_ID, getConfiguredProviderId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_METADATA_REQUIRED, isMetadataRequired(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VALIDATE_METADATA_CERT, isValidateMetadataCert(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VALIDATE_METADATA_SCHEMA, isValidateMetadataSchema(), false);
        // Children are appended in this order: metadata, login parameters, named values. Each is
        // skipped when null.
        if (null != m_metadata)
        {
            append(element, m_metadata);
        }
        if (null != m_loginParameters)
        {
            append(element, m_loginParameters);
        }
        if (null != m_namedValuesElement)
        {
            append(element, m_namedValuesElement);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Configured provider id", getConfiguredProviderId(), indent + 1);
        StringUtil.toString(sb, "Metadata required", Boolean.valueOf(isMetadataRequired()), indent + 1);
        StringUtil.toString(sb, "Validate metadata cert", Boolean.valueOf(isValidateMetadataCert()), indent + 1);
        StringUtil.toString(sb, "Validate metadata schema", Boolean.valueOf(isValidateMetadataSchema()), indent + 1);
        StringUtil.toString(sb, "Metadata", m_metadata, indent + 1);
        StringUtil.toString(sb, "Login parameters", m_loginParameters, indent + 1);
        StringUtil.toString(sb, "Named values element", m_namedValuesElement, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;Metadata&gt;.
     */
    public static class CFGMetadata
            extends XMLBase
    {
        private static final String TAG_NAME = "Metadata";

        /**
         * The constant names differ from the attribute names: the source comes from url, and the
         * inline metadata comes from value.
         */
        private static final String ATTR_SOURCE = "url";

        private static final String ATTR_METADATA = "value";

        private static final String ATTR_FAIL_ON_ERROR = "failOnError";

        private static final String ATTR_AUTO_UPDATE = "autoUpdate";

        /**
         * The definitions cover url, value, failOnError and autoUpdate. Only the two flags carry
         * defaults.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_SOURCE),
                new AttrDefString(ATTR_METADATA),
                new AttrDefBoolean(ATTR_FAIL_ON_ERROR).defaultValue(true),
                new AttrDefBoolean(ATTR_AUTO_UPDATE).defaultValue(false));

        private static final XMLBaseFactory<CFGMetadata> FACTORY = new CFGFactoryBase<CFGMetadata>(TAG_NAME)
        {
            @Override
            public CFGMetadata newInstance(Element element)
            {
                return new CFGMetadata(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGMetadata> getFactory()
        {
            return FACTORY;
        }

        /**
         * Has no setter; it gets its value only from parsing or from copying another instance.
         */
        private boolean m_ignoreEncryptionMethods = false;
        private String m_source;
        private String m_metadata;
        private boolean m_failOnError = true;
        private boolean m_autoUpdate = false;

        public CFGMetadata()
        {
            // Starts in the CFGO namespace with no source or inline metadata, failing on errors
            // and not updating automatically.
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGMetadata(CFGMetadata that)
        {
            super(that);
            // Every field is a primitive or a String, so copying the values is enough for the two
            // instances to stay independent.
            m_ignoreEncryptionMethods = that.m_ignoreEncryptionMethods;
            m_source = that.m_source;
            m_metadata = that.m_metadata;
            m_failOnError = that.m_failOnError;
            m_autoUpdate = that.m_autoUpdate;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGMetadata(Element element)
        {
            super(element);
            // Uses a literal attribute name, which matches the literal that createElement writes.
            m_ignoreEncryptionMethods = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, "ignoreEncryptionMethods", false);
            m_source = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SOURCE);
            m_metadata = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_METADATA);
            m_failOnError = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_FAIL_ON_ERROR, true);
            m_autoUpdate = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_AUTO_UPDATE, false);
        }

        /**
         * Retrieves the source setting.
         */
        public String getSource()
        {
            return m_source;
        }

        /**
         * Sets the source setting.
         */
        public void setSource(String value)
        {
            m_source = value;
        }

        /**
         * Retrieves the metadata setting.
         */
        public String getMetadata()
        {
            return m_metadata;
        }

        /**
         * Sets the metadata setting.
         */
        public void setMetadata(String value)
        {
            m_metadata = value;
        }

        /**
         * Indicates the fail on error setting.
         */
        public boolean isFailOnError()
        {
            return m_failOnError;
        }

        /**
         * Sets the fail on error setting.
         */
        public void setFailOnError(boolean value)
        {
            m_failOnError = value;
        }

        /**
         * Indicates the auto update setting.
         */
        public boolean isAutoUpdate()
        {
            return m_autoUpdate;
        }

        /**
         * Sets the auto update setting.
         */
        public void setAutoUpdate(boolean value)
        {
            m_autoUpdate = value;
        }

        /**
         * Retrieves the inline metadata as UTF-8 octets; <code>null</code> when there is none.
         */
        public byte[] getMetadataOctets()
        {
            // Encodes the text with UTF-8 on each call and returns a new array. For example, ASCII
            // text gives one byte per character, while "é" gives two bytes.
            return null != getMetadata() ? getMetadata().getBytes(java.nio.charset.StandardCharsets.UTF_8) : null;
        }

        /**
         * Indicates whether the encryption methods the metadata names are ignored (the configured ones are used).
         */
        public boolean isIgnoreEncryptionMethods()
        {
            return m_ignoreEncryptionMethods;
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
            // Written with the same default, false, that parsing uses.
            XMLUtil.setAttributeNS(element, Namespace.NULL, "ignoreEncryptionMethods", isIgnoreEncryptionMethods(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SOURCE, getSource());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_METADATA, getMetadata());
            // Both flags are written with their parse defaults, true and false, as in the element
            // constructor.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FAIL_ON_ERROR, isFailOnError(), true);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTO_UPDATE, isAutoUpdate(), false);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Source", getSource(), indent + 1);
            StringUtil.toString(sb, "Metadata", getMetadata(), indent + 1);
            StringUtil.toString(sb, "Fail on error", Boolean.valueOf(isFailOnError()), indent + 1);
            StringUtil.toString(sb, "Auto update", Boolean.valueOf(isAutoUpdate()), indent + 1);
            return sb;
        }
    }
}
