/*
 * Shared base for the name-and-password methods: it adds a maximum password length, a
 * cache-password flag and an optional forgotten-password link to the principal-selection settings
 * of CFGPrincipalSelection. Subclasses pass their tag name up through the constructors. Parsing,
 * validation, writing and the text dump each run the superclass step first and then this class's
 * step. The link is the only child element here and is optional everywhere: null means none, and
 * it is then skipped when validating and when writing.
 */
package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.oidp.configuration.xml.schema.CFGDisplayLink;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the name and password methods.
 */
public abstract class CFGPasswordClassBase
        extends CFGPrincipalSelection
        implements NamePasswordAuthentication
{
    private static final String ATTR_MAX_PASSWORD_LEN = "maxPasswordLen";

    private static final String ATTR_CACHE_PASSWORD = "cachePassword";

    /**
     * The integer range spans every int, so zero and negative lengths pass validation;
     * getEffectiveMaxPasswordLen treats them as no limit. The default of 512 is repeated in the
     * field, the element constructor and createElement, and all four places must change together.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefInteger(ATTR_MAX_PASSWORD_LEN, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(512),
            new AttrDefBoolean(ATTR_CACHE_PASSWORD).defaultValue(false));

    private int m_maxPasswordLen = 512;
    private boolean m_cachePassword = false;
    /**
     * Optional child link; null when the element has none or it was cleared through either setter.
     */
    private CFGDisplayLink m_forgotPasswordLink;

    protected CFGPasswordClassBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGPasswordClassBase(CFGPasswordClassBase that)
    {
        super(that);
        m_maxPasswordLen = that.m_maxPasswordLen;
        m_cachePassword = that.m_cachePassword;
        // The link is deep-copied through its copy constructor, so editing the copy's link does
        // not touch the original.
        m_forgotPasswordLink = (null != that.m_forgotPasswordLink) ? new CFGDisplayLink(that.m_forgotPasswordLink) : null;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGPasswordClassBase(Element element)
    {
        super(element);
        m_maxPasswordLen = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_PASSWORD_LEN, 512);
        m_cachePassword = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_CACHE_PASSWORD, false);
        // Stays null when the element has no matching child.
        m_forgotPasswordLink = newInstance(element, CFGDisplayLink.getFactory());
    }

    /**
     * Retrieves the max password len setting.
     */
    public int getMaxPasswordLen()
    {
        return m_maxPasswordLen;
    }

    /**
     * Sets the max password len setting.
     */
    public void setMaxPasswordLen(int value)
    {
        m_maxPasswordLen = value;
    }

    /**
     * Indicates the cache password setting.
     */
    public boolean isCachePassword()
    {
        return m_cachePassword;
    }

    /**
     * Sets the cache password setting.
     */
    public void setCachePassword(boolean value)
    {
        m_cachePassword = value;
    }

    /**
     * Retrieves the forgot password link setting.
     */
    public CFGDisplayLink getForgotPasswordLink()
    {
        return m_forgotPasswordLink;
    }

    /**
     * Sets the forgot password link setting.
     */
    public void setForgotPasswordLink(CFGDisplayLink value)
    {
        m_forgotPasswordLink = value;
    }

    /**
     * Retrieves the effective maximum password length: {@link Integer#MAX_VALUE} when no positive maximum is set.
     */
    public int getEffectiveMaxPasswordLen()
    {
        // Worked cases: a setting of 0 or -1 gives Integer.MAX_VALUE, while 256 gives 256.
        return getMaxPasswordLen() > 0 ? getMaxPasswordLen() : Integer.MAX_VALUE;
    }

    /**
     * Retrieves the "forgotten password" link; an empty link when none is configured.
     */
    public CFGDisplayLink getForgotPassword()
    {
        // When no link is set, a fresh empty link is returned on every call and is not stored, so
        // changes made to it are lost and createElement still writes no link.
        return null != m_forgotPasswordLink ? m_forgotPasswordLink : new CFGDisplayLink();
    }

    /**
     * Writes the same field as setForgotPasswordLink; passing null removes the link.
     */
    public void setForgotPassword(CFGDisplayLink forgotPassword)
    {
        m_forgotPasswordLink = forgotPassword;
    }

    /**
     * Adds a reference to the authentication source (user store) with the given ID.
     */
    public void addAuthSourceRefId(String refId)
    {
        addReference(new CFGOReference(refId, ReferenceType.AUTHENTICATION_SOURCE));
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
        if (null != m_forgotPasswordLink)
        {
            // The link is validated only when present, so a missing link never produces a message
            // here.
            validate(messages, Collections.singleton(m_forgotPasswordLink));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_PASSWORD_LEN, getMaxPasswordLen(), 512);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CACHE_PASSWORD, isCachePassword(), false);
        if (null != m_forgotPasswordLink)
        {
            // Appended after every child the superclasses wrote, so it ends up last among them.
            append(element, m_forgotPasswordLink);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Max password len", Integer.valueOf(getMaxPasswordLen()), indent + 1);
        StringUtil.toString(sb, "Cache password", Boolean.valueOf(isCachePassword()), indent + 1);
        StringUtil.toString(sb, "Forgot password link", m_forgotPasswordLink, indent + 1);
        return sb;
    }
}
