/*
 * Holds the CAPTCHA settings of a login configuration and maps them to and from a Captcha XML
 * element: three attributes (enabled, type, attemptsBeforeRequired) and two optional child
 * elements, each handled by its own nested class. Reading goes through the static factories, which
 * call the private Element constructors. Writing goes through createElement, which uses the same
 * attribute names and child tags. The defaults true, NONE and 0 appear in four places (field
 * initialisers, the parsing constructor, the validation definitions and createElement) and must be
 * changed together. The copy constructors duplicate the nested children, so a copy can be edited
 * without touching its source.
 */
package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.PasswordAttr;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGAnnotatedAttrsFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A CAPTCHA configuration used by login pages.
 */
public class CFGCaptcha
        extends ConfigIdBase
        implements HasIsEnabled
{
    /**
     * The tag name is given both to the factory and to the base in the (id, displayName)
     * constructor, so parsed and newly built instances use one tag.
     */
    private static final String TAG_NAME = "Captcha";

    /**
     * Attribute names sit in constants shared by the parser, createElement and VALIDATION_ITEMS,
     * so renaming one here keeps all three in step.
     */
    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_TYPE = "type";

    private static final String ATTR_ATTEMPTS_BEFORE_REQUIRED = "attemptsBeforeRequired";

    /**
     * These items are static and shared: getValidationItems appends these same three instances for
     * every object. The integer definition spans the whole int range, so a value such as -5 passes
     * it. The defaults declared here must match the field initialisers and the parse and write
     * defaults.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefEnum(ATTR_TYPE, CaptchaType.NONE).defaultValue(CaptchaType.NONE),
            new AttrDefInteger(ATTR_ATTEMPTS_BEFORE_REQUIRED, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0));

    /**
     * This anonymous factory's newInstance is the only way for outside code to reach the private
     * Element constructor. getFactory hands out this one shared instance.
     */
    private static final XMLBaseFactory<CFGCaptcha> FACTORY = new CFGFactoryBase<CFGCaptcha>(TAG_NAME)
    {
        @Override
        public CFGCaptcha newInstance(Element element)
        {
            return new CFGCaptcha(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGCaptcha> getFactory()
    {
        return FACTORY;
    }

    /**
     * These initial values match the fallbacks passed to the parser and the defaults passed to
     * createElement.
     */
    private boolean m_enabled = true;
    private CaptchaType m_type = CaptchaType.NONE;
    private int m_attemptsBeforeRequired = 0;
    /**
     * The two optional children are null when the child element is absent. The copy constructor,
     * validate and createElement each test for null; the plain getters return the field as it is,
     * while getReCaptchaCommon and getReCaptcha2 create the child.
     */
    private CFGReCaptcha m_reCaptchaCommonElement;
    private CFGReCaptcha2 m_reCaptcha2Element;

    public CFGCaptcha(String id, String displayName)
    {
        // A new instance starts with the field defaults and no children, with its element in the
        // CFGO namespace.
        super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGCaptcha(CFGCaptcha that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_type = that.m_type;
        m_attemptsBeforeRequired = that.m_attemptsBeforeRequired;
        // Each present child is copied through its own copy constructor rather than shared, so
        // changing the copy's keys leaves the source unchanged. A null child stays null.
        m_reCaptchaCommonElement = (null != that.m_reCaptchaCommonElement) ? new CFGReCaptcha(that.m_reCaptchaCommonElement) : null;
        m_reCaptcha2Element = (null != that.m_reCaptcha2Element) ? new CFGReCaptcha2(that.m_reCaptcha2Element) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGCaptcha(Element element)
    {
        super(element);
        // Each read passes as its fallback the same value as the field initialiser and
        // createElement: true, NONE and 0.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_type = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_TYPE, CaptchaType.NONE);
        m_attemptsBeforeRequired = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_ATTEMPTS_BEFORE_REQUIRED, 0);
        // Children are located through the nested classes' factories. The null checks in validate,
        // createElement and the copy constructor allow for a child that is absent.
        m_reCaptchaCommonElement = newInstance(element, CFGReCaptcha.getFactory());
        m_reCaptcha2Element = newInstance(element, CFGReCaptcha2.getFactory());
    }

    /**
     * Indicates the enabled setting.
     */
    public boolean isEnabled()
    {
        return m_enabled;
    }

    /**
     * Sets the enabled setting.
     */
    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    /**
     * Retrieves the type setting.
     */
    public CaptchaType getType()
    {
        return m_type;
    }

    /**
     * Sets the type setting; <code>null</code> restores the default.
     */
    public void setType(CaptchaType value)
    {
        // Null is replaced by NONE, so a value set here is never null; for example, setType(null)
        // followed by getType() gives NONE.
        m_type = (null != value) ? value : CaptchaType.NONE;
    }

    /**
     * Retrieves the attempts before required setting.
     */
    public int getAttemptsBeforeRequired()
    {
        return m_attemptsBeforeRequired;
    }

    /**
     * Sets the attempts before required setting.
     */
    public void setAttemptsBeforeRequired(int value)
    {
        // There is no range check: any int, including a negative one, is stored as given.
        m_attemptsBeforeRequired = value;
    }

    /**
     * Retrieves the re captcha common element setting.
     */
    public CFGReCaptcha getReCaptchaCommonElement()
    {
        return m_reCaptchaCommonElement;
    }

    /**
     * Sets the re captcha common element setting.
     */
    public void setReCaptchaCommonElement(CFGReCaptcha value)
    {
        // The reference is stored without copying. Passing null drops the child from later
        // createElement output.
        m_reCaptchaCommonElement = value;
    }

    /**
     * Retrieves the re captcha2element setting.
     */
    public CFGReCaptcha2 getReCaptcha2Element()
    {
        return m_reCaptcha2Element;
    }

    /**
     * Sets the re captcha2element setting.
     */
    public void setReCaptcha2Element(CFGReCaptcha2 value)
    {
        m_reCaptcha2Element = value;
    }

    /**
     * Retrieves the settings common to the CAPTCHA services; created on first use.
     */
    public CFGReCaptcha getReCaptchaCommon()
    {
        // When no child exists, this creates and stores an empty one, so merely calling this
        // method makes createElement write a ReCaptcha element afterwards. To read without that
        // effect, use getReCaptchaCommonElement.
        if (null == getReCaptchaCommonElement())
        {
            setReCaptchaCommonElement(new CFGReCaptcha());
        }
        return getReCaptchaCommonElement();
    }

    /**
     * Retrieves the settings of the version 2 widget; created on first use.
     */
    public CFGReCaptcha2 getReCaptcha2()
    {
        // The same lazy rule applies here: the first call on an instance without the child stores
        // a new CFGReCaptcha2 with DEFAULT size and type, which createElement then writes.
        if (null == getReCaptcha2Element())
        {
            setReCaptcha2Element(new CFGReCaptcha2());
        }
        return getReCaptcha2Element();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Extends whatever the base collected. If the base returns null, nothing is added and null
        // is passed on; otherwise the three attribute definitions are appended.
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
        // The base checks run first, then each present child. Every child is wrapped in a
        // one-element set because the inherited validate overload takes a collection. An absent
        // child produces no messages.
        super.validate(messages);
        if (null != m_reCaptchaCommonElement)
        {
            validate(messages, Collections.singleton(m_reCaptchaCommonElement));
        }
        if (null != m_reCaptcha2Element)
        {
            validate(messages, Collections.singleton(m_reCaptcha2Element));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Each attribute is written with its default as the last argument, the same value the
        // parsing constructor uses as its fallback.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TYPE, getType(), CaptchaType.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ATTEMPTS_BEFORE_REQUIRED, getAttemptsBeforeRequired(), 0);
        // Children are appended after the attributes, ReCaptcha before ReCaptcha2. Absent children
        // are left out.
        if (null != m_reCaptchaCommonElement)
        {
            append(element, m_reCaptchaCommonElement);
        }
        if (null != m_reCaptcha2Element)
        {
            append(element, m_reCaptcha2Element);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Fields are printed one indent level below the base output. The children are passed as
        // objects even when they are null.
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Type", getType(), indent + 1);
        StringUtil.toString(sb, "Attempts before required", Integer.valueOf(getAttemptsBeforeRequired()), indent + 1);
        StringUtil.toString(sb, "Re captcha common element", m_reCaptchaCommonElement, indent + 1);
        StringUtil.toString(sb, "Re captcha2element", m_reCaptcha2Element, indent + 1);
        return sb;
    }

    /**
     * Values of the type attribute. Each constant's XML text is held apart from its Java name
     * (here identical, in upper case), so renaming a constant alone does not change what is read
     * or written.
     */
    public static enum CaptchaType implements XMLEnum<CaptchaType>
    {
        NONE("NONE"),
        RECAPTCHA("RECAPTCHA"),
        RECAPTCHA2("RECAPTCHA2"),
        HCAPTCHA("HCAPTCHA"),
        HCAPTCHA2("HCAPTCHA2");

        private final String m_xml;

        CaptchaType(String xml)
        {
            m_xml = xml;
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public CaptchaType fromXml(String value)
        {
            // Lookup by XML text is handed to XMLEnumImpl, which is given this constant.
            return XMLEnumImpl.fromXml(value, this);
        }

        @Override
        public CaptchaType[] enumValues()
        {
            // values() returns a fresh array on each call, listing all five constants.
            return values();
        }
    }

    /**
     * Settings common to the CAPTCHA services: the site (public) and secret (private) keys and the widget theme.
     */
    public static class CFGReCaptcha
            extends XMLBase
    {
        /**
         * The child tag name, which the outer class reaches through getFactory when parsing.
         */
        private static final String TAG_NAME = "ReCaptcha";

        private static final String ATTR_PUBLIC_KEY = "publicKey";

        @PasswordAttr
        private static final String ATTR_PRIVATE_KEY = "privateKey";

        private static final String ATTR_THEME = "theme";

        /**
         * These are three plain string definitions with no declared defaults, unlike the outer
         * class's items.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_PUBLIC_KEY),
                new AttrDefString(ATTR_PRIVATE_KEY),
                new AttrDefString(ATTR_THEME));

        /**
         * This factory is built on CFGAnnotatedAttrsFactoryBase and is also given the class
         * object, whereas the outer factory gets only the tag name.
         */
        private static final XMLBaseFactory<CFGReCaptcha> FACTORY = new CFGAnnotatedAttrsFactoryBase<CFGReCaptcha>(TAG_NAME, CFGReCaptcha.class)
        {
            @Override
            public CFGReCaptcha newInstance(Element element)
            {
                return new CFGReCaptcha(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGReCaptcha> getFactory()
        {
            return FACTORY;
        }

        /**
         * All three fields start null and have no fallback value, either here or when parsed.
         */
        private String m_publicKey;
        private String m_privateKey;
        private String m_theme;

        public CFGReCaptcha()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGReCaptcha(CFGReCaptcha that)
        {
            super(that);
            // Strings are immutable, so copying the references gives an independent copy.
            m_publicKey = that.m_publicKey;
            m_privateKey = that.m_privateKey;
            m_theme = that.m_theme;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGReCaptcha(Element element)
        {
            super(element);
            // These attributes are read with no fallback argument, so whatever the parser returns
            // for a missing attribute is stored unchanged.
            m_publicKey = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PUBLIC_KEY);
            m_privateKey = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PRIVATE_KEY);
            m_theme = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_THEME);
        }

        /**
         * Retrieves the public key setting.
         */
        public String getPublicKey()
        {
            return m_publicKey;
        }

        /**
         * Sets the public key setting.
         */
        public void setPublicKey(String value)
        {
            m_publicKey = value;
        }

        /**
         * Retrieves the private key setting.
         */
        public String getPrivateKey()
        {
            return m_privateKey;
        }

        /**
         * Sets the private key setting.
         */
        public void setPrivateKey(String value)
        {
            m_privateKey = value;
        }

        /**
         * Retrieves the theme setting.
         */
        public String getTheme()
        {
            return m_theme;
        }

        /**
         * Sets the theme setting.
         */
        public void setTheme(String value)
        {
            m_theme = value;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            // Follows the same rule as the outer class: a null base result is returned unchanged,
            // and otherwise the three string definitions are appended.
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
            // The strings are written without a default argument, unlike the enum attributes of
            // CFGReCaptcha2.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PUBLIC_KEY, getPublicKey());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PRIVATE_KEY, getPrivateKey());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_THEME, getTheme());
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Public key", getPublicKey(), indent + 1);
            StringUtil.toString(sb, "Private key", getPrivateKey(), indent + 1);
            StringUtil.toString(sb, "Theme", getTheme(), indent + 1);
            return sb;
        }
    }

    /**
     * Settings of the version 2 (checkbox) widget: its keys, data type and size.
     */
    public static class CFGReCaptcha2
            extends XMLBase
    {
        /**
         * This tag differs from ReCaptcha, so both children can sit under one Captcha element at
         * the same time.
         */
        private static final String TAG_NAME = "ReCaptcha2";

        private static final String ATTR_PUBLIC_KEY = "publicKey";

        @PasswordAttr
        private static final String ATTR_PRIVATE_KEY = "privateKey";

        private static final String ATTR_DATA_SIZE = "dataSize";

        private static final String ATTR_DATA_TYPE = "dataType";

        /**
         * Two plain strings plus two enums whose declared default is DEFAULT, matching the field
         * initialisers, the parse fallbacks and createElement.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_PUBLIC_KEY),
                new AttrDefString(ATTR_PRIVATE_KEY),
                new AttrDefEnum(ATTR_DATA_SIZE, DataSize.DEFAULT).defaultValue(DataSize.DEFAULT),
                new AttrDefEnum(ATTR_DATA_TYPE, DataType.DEFAULT).defaultValue(DataType.DEFAULT));

        private static final XMLBaseFactory<CFGReCaptcha2> FACTORY = new CFGAnnotatedAttrsFactoryBase<CFGReCaptcha2>(TAG_NAME, CFGReCaptcha2.class)
        {
            @Override
            public CFGReCaptcha2 newInstance(Element element)
            {
                return new CFGReCaptcha2(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGReCaptcha2> getFactory()
        {
            return FACTORY;
        }

        private String m_publicKey;
        private String m_privateKey;
        /**
         * Both start at DEFAULT, the same value the setters substitute for null.
         */
        private DataSize m_dataSize = DataSize.DEFAULT;
        private DataType m_dataType = DataType.DEFAULT;

        public CFGReCaptcha2()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGReCaptcha2(CFGReCaptcha2 that)
        {
            super(that);
            // Both keys are immutable strings and both enums are constants, so this copy shares
            // nothing that can change.
            m_publicKey = that.m_publicKey;
            m_privateKey = that.m_privateKey;
            m_dataSize = that.m_dataSize;
            m_dataType = that.m_dataType;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGReCaptcha2(Element element)
        {
            super(element);
            m_publicKey = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PUBLIC_KEY);
            m_privateKey = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PRIVATE_KEY);
            // A missing size or type falls back to DEFAULT; the keys have no fallback.
            m_dataSize = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_DATA_SIZE, DataSize.DEFAULT);
            m_dataType = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_DATA_TYPE, DataType.DEFAULT);
        }

        /**
         * Retrieves the public key setting.
         */
        public String getPublicKey()
        {
            return m_publicKey;
        }

        /**
         * Sets the public key setting.
         */
        public void setPublicKey(String value)
        {
            m_publicKey = value;
        }

        /**
         * Retrieves the private key setting.
         */
        public String getPrivateKey()
        {
            return m_privateKey;
        }

        /**
         * Sets the private key setting.
         */
        public void setPrivateKey(String value)
        {
            m_privateKey = value;
        }

        /**
         * Retrieves the data size setting.
         */
        public DataSize getDataSize()
        {
            return m_dataSize;
        }

        /**
         * Sets the data size setting; <code>null</code> restores the default.
         */
        public void setDataSize(DataSize value)
        {
            // setDataSize(null) stores DEFAULT, so a value set here is never null.
            m_dataSize = (null != value) ? value : DataSize.DEFAULT;
        }

        /**
         * Retrieves the data type setting.
         */
        public DataType getDataType()
        {
            return m_dataType;
        }

        /**
         * Sets the data type setting; <code>null</code> restores the default.
         */
        public void setDataType(DataType value)
        {
            // The same null rule applies: setDataType(null) leaves getDataType() returning
            // DEFAULT.
            m_dataType = (null != value) ? value : DataType.DEFAULT;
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
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PUBLIC_KEY, getPublicKey());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PRIVATE_KEY, getPrivateKey());
            // Size and type pass DEFAULT as their default, the value used when parsing; the keys
            // pass none.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DATA_SIZE, getDataSize(), DataSize.DEFAULT);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DATA_TYPE, getDataType(), DataType.DEFAULT);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            // The keys and both enums are printed one indent level below the base output.
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Public key", getPublicKey(), indent + 1);
            StringUtil.toString(sb, "Private key", getPrivateKey(), indent + 1);
            StringUtil.toString(sb, "Data size", getDataSize(), indent + 1);
            StringUtil.toString(sb, "Data type", getDataType(), indent + 1);
            return sb;
        }

        /**
         * Allowed dataSize values. The XML text is lower case and held apart from the constant
         * names; for example, COMPACT is written as compact.
         */
        public static enum DataSize implements XMLEnum<DataSize>
        {
            DEFAULT("default"),
            NORMAL("normal"),
            COMPACT("compact"),
            INVISIBLE("invisible");

            private final String m_xml;

            DataSize(String xml)
            {
                m_xml = xml;
            }

            @Override
            public String toXml()
            {
                return m_xml;
            }

            @Override
            public DataSize fromXml(String value)
            {
                return XMLEnumImpl.fromXml(value, this);
            }

            @Override
            public DataSize[] enumValues()
            {
                return values();
            }
        }

        /**
         * Allowed dataType values: three constants written in lower case, for example AUDIO as
         * audio.
         */
        public static enum DataType implements XMLEnum<DataType>
        {
            DEFAULT("default"),
            IMAGE("image"),
            AUDIO("audio");

            private final String m_xml;

            DataType(String xml)
            {
                m_xml = xml;
            }

            @Override
            public String toXml()
            {
                return m_xml;
            }

            @Override
            public DataType fromXml(String value)
            {
                return XMLEnumImpl.fromXml(value, this);
            }

            @Override
            public DataType[] enumValues()
            {
                return values();
            }
        }
    }
}
