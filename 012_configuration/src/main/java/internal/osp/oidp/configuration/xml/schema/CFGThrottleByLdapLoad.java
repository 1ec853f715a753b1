/*
 * Holds four settings for throttling under LDAP load: an on/off flag, a threshold, a throttle
 * value and whether new requests are rejected. It reads them from the attributes of a
 * ThrottleByLdapLoad element and writes them back. The on/off flag defaults to off and is exposed
 * through HasIsEnabled. Instances come from the no-argument constructor with the field defaults,
 * from the copy constructor, or from FACTORY through the private element constructor. Each default
 * appears in the validation items, the field initializers, the parse calls and the write calls,
 * and all four must agree when one is changed.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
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
 * Throttles requests when the LDAP servers are loaded.
 */
public class CFGThrottleByLdapLoad
        extends XMLBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "ThrottleByLdapLoad";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_THRESHOLD = "threshold";

    private static final String ATTR_THROTTLE = "throttle";

    private static final String ATTR_REJECT_NEW_REQUESTS = "rejectNewRequests";

    /**
     * The integer ranges span the whole int type, so these definitions do not stop a zero or
     * negative threshold or throttle. Only the two flags and the two numbers carry defaults here.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(false),
            new AttrDefInteger(ATTR_THRESHOLD, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(100),
            new AttrDefInteger(ATTR_THROTTLE, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(2000),
            new AttrDefBoolean(ATTR_REJECT_NEW_REQUESTS).defaultValue(true));

    private static final XMLBaseFactory<CFGThrottleByLdapLoad> FACTORY = new CFGFactoryBase<CFGThrottleByLdapLoad>(TAG_NAME)
    {
        @Override
        public CFGThrottleByLdapLoad newInstance(Element element)
        {
            return new CFGThrottleByLdapLoad(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGThrottleByLdapLoad> getFactory()
    {
        return FACTORY;
    }

    /**
     * The defaults are: disabled, threshold 100, throttle 2000, and rejecting new requests. They
     * match the defaults used in the other three places.
     */
    private boolean m_enabled = false;
    private int m_threshold = 100;
    private int m_throttle = 2000;
    private boolean m_rejectNewRequests = true;

    /**
     * Starts in the CFGO namespace with every field at its initializer value.
     */
    public CFGThrottleByLdapLoad()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGThrottleByLdapLoad(CFGThrottleByLdapLoad that)
    {
        // All four fields are primitives, so the copy changes independently of its source.
        super(that);
        m_enabled = that.m_enabled;
        m_threshold = that.m_threshold;
        m_throttle = that.m_throttle;
        m_rejectNewRequests = that.m_rejectNewRequests;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGThrottleByLdapLoad(Element element)
    {
        super(element);
        // Absent attributes fall back to the same defaults as the field initializers, read with no
        // namespace.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, false);
        m_threshold = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_THRESHOLD, 100);
        m_throttle = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_THROTTLE, 2000);
        m_rejectNewRequests = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REJECT_NEW_REQUESTS, true);
    }

    /**
     * Indicates the enabled setting.
     */
    public boolean isEnabled()
    {
        // Implements HasIsEnabled, so code that only knows that interface can read this flag.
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
     * Retrieves the threshold setting.
     */
    public int getThreshold()
    {
        return m_threshold;
    }

    /**
     * Sets the threshold setting.
     */
    public void setThreshold(int value)
    {
        m_threshold = value;
    }

    /**
     * Retrieves the throttle setting.
     */
    public int getThrottle()
    {
        return m_throttle;
    }

    /**
     * Sets the throttle setting.
     */
    public void setThrottle(int value)
    {
        m_throttle = value;
    }

    /**
     * Indicates the reject new requests setting.
     */
    public boolean isRejectNewRequests()
    {
        return m_rejectNewRequests;
    }

    /**
     * Sets the reject new requests setting.
     */
    public void setRejectNewRequests(boolean value)
    {
        m_rejectNewRequests = value;
    }

    /**
     * A second getter that delegates to isRejectNewRequests, so both names always return the same
     * value.
     */
    public boolean getRejectNewRequests()
    {
        return isRejectNewRequests();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // Adds this element's definitions only when the base class returned a collection. A null
        // result is returned as is.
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
        // Each attribute is written with the same default it is parsed with; change both together.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_THRESHOLD, getThreshold(), 100);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_THROTTLE, getThrottle(), 2000);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REJECT_NEW_REQUESTS, isRejectNewRequests(), true);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Boxes each primitive for StringUtil and indents it one level below the base output.
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Threshold", Integer.valueOf(getThreshold()), indent + 1);
        StringUtil.toString(sb, "Throttle", Integer.valueOf(getThrottle()), indent + 1);
        StringUtil.toString(sb, "Reject new requests", Boolean.valueOf(isRejectNewRequests()), indent + 1);
        return sb;
    }
}
