/*
 * Shared state and XML mapping for protocol configurations: an enabled flag, an optional
 * implementation class, a persistent storage reference, a single use token lifetime, schema
 * validation of messages, a referrer policy, and a list of HTTP interface references held as child
 * elements. Subclasses pass their tag name and supply getType and getDefaultJavaClass;
 * getJavaClass falls back to getDefaultJavaClass when no class is configured. Instances come from
 * an element, from an ID, display name and tag, or as a copy of another. getValidationItems,
 * validate, createElement and buildString each call the superclass first and then add this class's
 * part, so subclasses extend them the same way.
 */
package internal.osp.oidp.configuration.protocol;

import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the protocol configurations: the implementation class, the HTTP interfaces, storage and token lifetime.
 */
public abstract class CFGProtocolBase
        extends ConfigIdBase
        implements CFGProtocol
{
    private static final String ATTR_REFERRER_POLICY = "referrerPolicy";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_JAVA_CLASS = "javaClass";

    private static final String ATTR_PERSISTENT_STORAGE_REF_ID = "persistentStorageRef";

    private static final String ATTR_SINGLE_USE_TOKEN_MAX_LIFETIME = "singleUseTokenMaxLifetime";

    private static final String ATTR_VALIDATE_MESSAGES_SCHEMA = "validateMessagesSchema";

    /**
     * Definitions of this class's attributes for validation. The enabled, lifetime and schema
     * flags carry the same defaults as the fields and as the XML reader and writer.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_JAVA_CLASS),
                new AttrDefString(ATTR_REFERRER_POLICY),
            new AttrDefString(ATTR_PERSISTENT_STORAGE_REF_ID),
            new AttrDefInteger(ATTR_SINGLE_USE_TOKEN_MAX_LIFETIME, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
            new AttrDefBoolean(ATTR_VALIDATE_MESSAGES_SCHEMA).defaultValue(false));

    /**
     * null means no policy was configured; isReferrerPolicySet tests for this, and
     * getReferrerPolicy then reports NO_HEADER.
     */
    private ReferrerPolicy m_referrerPolicy;
    private boolean m_enabled = true;
    private String m_javaClass;
    private String m_persistentStorageRefId;
    private int m_singleUseTokenMaxLifetime = 0;
    private boolean m_validateMessagesSchema = false;
    /**
     * Interface references in document order; entries added through addInterfaceReference are
     * never null.
     */
    private final List<CFGOReference> m_interfaceReferences = new ArrayList<>();

    protected CFGProtocolBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName, CFGOConstants.CFGO_NS);
    }

    protected CFGProtocolBase(CFGProtocolBase that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_javaClass = that.m_javaClass;
        m_persistentStorageRefId = that.m_persistentStorageRefId;
        m_singleUseTokenMaxLifetime = that.m_singleUseTokenMaxLifetime;
        m_validateMessagesSchema = that.m_validateMessagesSchema;
        // Each reference goes through the CFGOReference copy constructor instead of being shared.
        // The list itself is new, so adding to one instance's list leaves the other's unchanged.
        for (CFGOReference item : that.m_interfaceReferences)
        {
            m_interfaceReferences.add(new CFGOReference(item));
        }
        m_referrerPolicy = that.m_referrerPolicy;
    }

    protected CFGProtocolBase(Element element)
    {
        super(element);
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_javaClass = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_JAVA_CLASS);
        m_persistentStorageRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PERSISTENT_STORAGE_REF_ID);
        // A missing attribute gives enabled true, a lifetime of 0 and schema validation off,
        // matching the field initializers.
        m_singleUseTokenMaxLifetime = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_SINGLE_USE_TOKEN_MAX_LIFETIME, 0);
        m_validateMessagesSchema = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_VALIDATE_MESSAGES_SCHEMA, false);
        // Child elements that the CFGOReference factory recognises become the interface
        // references, in document order.
        m_interfaceReferences.addAll(newCollection(element, CFGOReference.getFactory()));
        String policy = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_REFERRER_POLICY);
        // Only an attribute that is present is parsed. When it is absent the field stays null, so
        // isReferrerPolicySet can tell an unset policy from an explicit one.
        m_referrerPolicy = (null != policy) ? XMLUtil.parseEnum(policy, ReferrerPolicy.NO_HEADER) : null;
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    public void setJavaClass(String value)
    {
        m_javaClass = value;
    }

    public String getPersistentStorageRefId()
    {
        return m_persistentStorageRefId;
    }

    public void setPersistentStorageRefId(String value)
    {
        m_persistentStorageRefId = value;
    }

    public int getSingleUseTokenMaxLifetime()
    {
        return m_singleUseTokenMaxLifetime;
    }

    public void setSingleUseTokenMaxLifetime(int value)
    {
        m_singleUseTokenMaxLifetime = value;
    }

    public boolean isValidateMessagesSchema()
    {
        return m_validateMessagesSchema;
    }

    public void setValidateMessagesSchema(boolean value)
    {
        m_validateMessagesSchema = value;
    }

    public Collection<CFGOReference> getInterfaceReferences()
    {
        // A read-only view over the live list: later additions show through, but callers cannot
        // change the list.
        return Collections.unmodifiableList(m_interfaceReferences);
    }

    public void addInterfaceReference(CFGOReference value)
    {
        // A null value is ignored, so no null entry reaches getInterfaceRefIds from this path.
        if (null != value)
        {
            m_interfaceReferences.add(value);
        }
    }

    /**
     * Retrieves the protocol type (for example "saml2").
     */
    @Override
    public abstract String getType();

    /**
     * Retrieves the class of the protocol descriptor used when the configuration names none.
     */
    protected abstract String getDefaultJavaClass();

    @Override
    public String getJavaClass()
    {
        // The stored class is used when StringUtil.isDefined accepts it; otherwise the subclass
        // default is used. Example: with javaClass unset the subclass default comes back, and with
        // javaClass "a.B" the result is "a.B".
        return StringUtil.isDefined(m_javaClass) ? m_javaClass : getDefaultJavaClass();
    }

    @Override
    public Collection<String> getInterfaceRefIds()
    {
        // Builds a new list on each call, in reference order. References without a ref ID are
        // skipped, so the result can be shorter than getInterfaceReferences. Example: refs with
        // IDs "http", none and "admin" yield ["http", "admin"].
        List<String> ids = new ArrayList<>(m_interfaceReferences.size());
        for (CFGOReference reference : m_interfaceReferences)
        {
            if (null != reference.getRefId())
            {
                ids.add(reference.getRefId());
            }
        }
        return ids;
    }

    @Override
    public CFGOReference getInterfaceReference(String id)
    {
        // A null ID returns null without searching; otherwise the lookup is left to
        // CFGOReference.findByRefId over the current list.
        return (null != id) ? CFGOReference.findByRefId(id, m_interfaceReferences) : null;
    }

    @Override
    public boolean isReferrerPolicySet()
    {
        return null != m_referrerPolicy;
    }

    @Override
    public ReferrerPolicy getReferrerPolicy()
    {
        // Callers always get a policy: the configured one, or NO_HEADER when none is set.
        return isReferrerPolicySet() ? m_referrerPolicy : ReferrerPolicy.NO_HEADER;
    }

    public void setReferrerPolicy(ReferrerPolicy value)
    {
        m_referrerPolicy = value;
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
        // After the base checks, each interface reference is validated into the same message
        // collection.
        validate(messages, m_interfaceReferences);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // The trailing defaults are the ones the element constructor reads with, so write and read
        // stay in step.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_JAVA_CLASS, m_javaClass);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PERSISTENT_STORAGE_REF_ID, m_persistentStorageRefId);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SINGLE_USE_TOKEN_MAX_LIFETIME, m_singleUseTokenMaxLifetime, 0);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VALIDATE_MESSAGES_SCHEMA, m_validateMessagesSchema, false);
        // Interface references are appended as child elements in list order, the form the element
        // constructor reads back.
        append(element, m_interfaceReferences);
        // The cast makes the compiler pick the Object overload of setAttributeNS for the enum
        // value.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REFERRER_POLICY, (Object) m_referrerPolicy);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Prints the stored javaClass, not getJavaClass, so an unset class shows as unset rather
        // than as the subclass default.
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
        StringUtil.toString(sb, "Java class", m_javaClass, indent + 1);
        StringUtil.toString(sb, "Persistent storage ref id", m_persistentStorageRefId, indent + 1);
        StringUtil.toString(sb, "Single use token max lifetime", Integer.valueOf(m_singleUseTokenMaxLifetime), indent + 1);
        StringUtil.toString(sb, "Validate messages schema", Boolean.valueOf(m_validateMessagesSchema), indent + 1);
        StringUtil.toString(sb, "Interface references", m_interfaceReferences, indent + 1);
        return sb;
    }
}
