/*
 * Holds six session limits taken from the attributes of a Session element in the CFGO namespace,
 * and writes them back out. An instance comes from one of three constructors. The public
 * no-argument one keeps the field defaults, the copy constructor copies each value, and the
 * private element constructor, called by FACTORY, parses each attribute. createElement writes the
 * values back as attributes, buildString renders them one per line under the base output, and
 * getValidationItems adds this element's attribute definitions to those of the base class. Each
 * default appears in four places: the validation item, the field initializer, the parse call and
 * the write call. All four must agree when one default is changed.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.security.nist.AuthenticatorAssuranceLevel;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Session limits of the service.
 */
public class CFGSession
        extends XMLBase
{
    private static final String TAG_NAME = "Session";

    private static final String ATTR_INACTIVITY_TIMEOUT = "inactivityTimeout";

    private static final String ATTR_MAX_SESSION_AGE = "maxSessionAge";

    private static final String ATTR_AAL = "aal";

    private static final String ATTR_MAX_ATTRIBUTE_CACHE_SIZE = "maxAttributeCacheSize";

    private static final String ATTR_MAX_SESSION_DATA_INSTANCES = "maxSessionDataInstances";

    private static final String ATTR_SESSION_DATA_INSTANCE_TTL = "sessionDataInstanceTtl";

    /**
     * Each definition pairs an attribute name with its type, a range and a default. The ranges run
     * from the minimum to the maximum of the type, so these definitions bound nothing beyond the
     * type itself. A negative timeout, age or count passes them unchanged.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefInteger(ATTR_INACTIVITY_TIMEOUT, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(1800),
            new AttrDefInteger(ATTR_MAX_SESSION_AGE, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(Integer.MAX_VALUE),
            new AttrDefEnum(ATTR_AAL, AuthenticatorAssuranceLevel.NONE).defaultValue(AuthenticatorAssuranceLevel.NONE),
            new AttrDefLong(ATTR_MAX_ATTRIBUTE_CACHE_SIZE, Long.MIN_VALUE, Long.MAX_VALUE).defaultValue(-1L),
            new AttrDefInteger(ATTR_MAX_SESSION_DATA_INSTANCES, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(100),
            new AttrDefLong(ATTR_SESSION_DATA_INSTANCE_TTL, Long.MIN_VALUE, Long.MAX_VALUE).defaultValue(60L));

    /**
     * Gives CFGFactoryBase the Session tag name. newInstance only wraps the parsed element in the
     * private constructor, which does all the attribute reading.
     */
    private static final XMLBaseFactory<CFGSession> FACTORY = new CFGFactoryBase<CFGSession>(TAG_NAME)
    {
        @Override
        public CFGSession newInstance(Element element)
        {
            return new CFGSession(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSession> getFactory()
    {
        return FACTORY;
    }

    /**
     * These initializers give the values of a no-argument instance. They match the defaults in
     * VALIDATION_ITEMS, in the element constructor and in createElement.
     */
    private int m_inactivityTimeout = 1800;
    private int m_maxSessionAge = Integer.MAX_VALUE;
    private AuthenticatorAssuranceLevel m_AAL = AuthenticatorAssuranceLevel.NONE;
    /**
     * The default of -1 makes isMaxAttributeCacheSizeUnLimited return true.
     */
    private long m_maxAttributeCacheSize = -1L;
    private int m_maxSessionDataInstances = 100;
    private long m_sessionDataInstanceTTL = 60L;

    public CFGSession()
    {
        // Starts with no parsed element, in the CFGO namespace, and keeps every field at its
        // initializer value.
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGSession(CFGSession that)
    {
        // Copies the base state first, then each field. The fields hold primitives and an enum
        // constant, so after the copy the two instances change independently.
        super(that);
        m_inactivityTimeout = that.m_inactivityTimeout;
        m_maxSessionAge = that.m_maxSessionAge;
        m_AAL = that.m_AAL;
        m_maxAttributeCacheSize = that.m_maxAttributeCacheSize;
        m_maxSessionDataInstances = that.m_maxSessionDataInstances;
        m_sessionDataInstanceTTL = that.m_sessionDataInstanceTTL;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGSession(Element element)
    {
        super(element);
        // Each attribute is read with no namespace and with the same default as its field
        // initializer. An absent attribute therefore gives the same value a no-argument instance
        // would hold.
        m_inactivityTimeout = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_INACTIVITY_TIMEOUT, 1800);
        m_maxSessionAge = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_SESSION_AGE, Integer.MAX_VALUE);
        m_AAL = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_AAL, AuthenticatorAssuranceLevel.NONE);
        m_maxAttributeCacheSize = XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_MAX_ATTRIBUTE_CACHE_SIZE, -1L);
        m_maxSessionDataInstances = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_SESSION_DATA_INSTANCES, 100);
        m_sessionDataInstanceTTL = XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_SESSION_DATA_INSTANCE_TTL, 60L);
    }

    /**
     * Retrieves the inactivity timeout setting.
     */
    public int getInactivityTimeout()
    {
        return m_inactivityTimeout;
    }

    /**
     * Sets the inactivity timeout setting.
     */
    public void setInactivityTimeout(int value)
    {
        m_inactivityTimeout = value;
    }

    /**
     * Retrieves the max session age setting.
     */
    public int getMaxSessionAge()
    {
        return m_maxSessionAge;
    }

    /**
     * Sets the max session age setting.
     */
    public void setMaxSessionAge(int value)
    {
        m_maxSessionAge = value;
    }

    /**
     * Retrieves the aal setting.
     */
    public AuthenticatorAssuranceLevel getAAL()
    {
        return m_AAL;
    }

    /**
     * Sets the aal setting; <code>null</code> restores the default.
     */
    public void setAAL(AuthenticatorAssuranceLevel value)
    {
        m_AAL = (null != value) ? value : AuthenticatorAssuranceLevel.NONE;
    }

    /**
     * Retrieves the max attribute cache size setting.
     */
    public long getMaxAttributeCacheSize()
    {
        return m_maxAttributeCacheSize;
    }

    /**
     * Sets the max attribute cache size setting.
     */
    public void setMaxAttributeCacheSize(long value)
    {
        m_maxAttributeCacheSize = value;
    }

    /**
     * Retrieves the max session data instances setting.
     */
    public int getMaxSessionDataInstances()
    {
        return m_maxSessionDataInstances;
    }

    /**
     * Sets the max session data instances setting.
     */
    public void setMaxSessionDataInstances(int value)
    {
        m_maxSessionDataInstances = value;
    }

    /**
     * Retrieves the session data instance ttl setting.
     */
    public long getSessionDataInstanceTTL()
    {
        return m_sessionDataInstanceTTL;
    }

    /**
     * Sets the session data instance ttl setting.
     */
    public void setSessionDataInstanceTTL(long value)
    {
        m_sessionDataInstanceTTL = value;
    }

    /**
     * Indicates whether the attribute cache has no size limit (no positive size configured).
     */
    public boolean isMaxAttributeCacheSizeUnLimited()
    {
        // Zero and any negative size both count as unlimited. For example, the default -1 and a
        // value of 0 give true, while 500 gives false.
        return getMaxAttributeCacheSize() <= 0;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Adds this element's definitions only when the base class returned a collection. A null
        // result is passed back unchanged, with nothing added.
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
        // Each value is written together with the same default it is parsed with. Keep the two in
        // step when changing a default, or parsing and writing will disagree.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_INACTIVITY_TIMEOUT, getInactivityTimeout(), 1800);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_SESSION_AGE, getMaxSessionAge(), Integer.MAX_VALUE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AAL, getAAL(), AuthenticatorAssuranceLevel.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_ATTRIBUTE_CACHE_SIZE, getMaxAttributeCacheSize(), -1L);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_SESSION_DATA_INSTANCES, getMaxSessionDataInstances(), 100);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SESSION_DATA_INSTANCE_TTL, getSessionDataInstanceTTL(), 60L);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Each setting goes on its own line, indented one level deeper than the base output and in
        // the same order as the fields.
        StringUtil.toString(sb, "Inactivity timeout", Integer.valueOf(getInactivityTimeout()), indent + 1);
        StringUtil.toString(sb, "Max session age", Integer.valueOf(getMaxSessionAge()), indent + 1);
        StringUtil.toString(sb, "Aal", getAAL(), indent + 1);
        StringUtil.toString(sb, "Max attribute cache size", Long.valueOf(getMaxAttributeCacheSize()), indent + 1);
        StringUtil.toString(sb, "Max session data instances", Integer.valueOf(getMaxSessionDataInstances()), indent + 1);
        StringUtil.toString(sb, "Session data instance ttl", Long.valueOf(getSessionDataInstanceTTL()), indent + 1);
        return sb;
    }
}
