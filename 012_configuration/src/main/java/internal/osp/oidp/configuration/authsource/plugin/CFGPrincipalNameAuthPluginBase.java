/*
 * Adds one setting, the user-name attribute, to every auth-plugin configuration built on it. It
 * carries that setting through the paths the framework uses: parsing from an element, copying,
 * writing back with createElement, and listing in the validation items and the debug text.
 * Subclasses call super first in each override, so this attribute is written and listed before
 * their own.
 */
package internal.osp.oidp.configuration.authsource.plugin;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.authsource.CFGAuthPlugin;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the plug-ins that look the principal up by name.
 */
public abstract class CFGPrincipalNameAuthPluginBase
        extends CFGAuthPlugin
{
    private static final String ATTR_USER_NAME_LOCAL_ATTRIBUTE = "userNameLocalAttribute";

    /**
     * Left null by the id/display-name constructor, and by the setter when it is passed null.
     */
    private String m_userNameLocalAttribute;

    protected CFGPrincipalNameAuthPluginBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGPrincipalNameAuthPluginBase(CFGPrincipalNameAuthPluginBase that)
    {
        super(that);
        m_userNameLocalAttribute = that.m_userNameLocalAttribute;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGPrincipalNameAuthPluginBase(Element element)
    {
        super(element);
        // Read without a namespace, the same form createElement uses to write it back.
        m_userNameLocalAttribute = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_USER_NAME_LOCAL_ATTRIBUTE);
    }

    /**
     * Retrieves the local attribute that holds the principal's name; <code>null</code> to use the
     * naming attribute of the data source.
     */
    public String getUserNameLocalAttribute()
    {
        return m_userNameLocalAttribute;
    }

    public void setUserNameLocalAttribute(String value)
    {
        m_userNameLocalAttribute = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // If the superclass returns null, nothing is added and null is returned; a new validation
        // item is created on every call, unlike the subclasses, which append a shared static
        // collection.
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.add(new AttrDefString(ATTR_USER_NAME_LOCAL_ATTRIBUTE));
        }
        return result;
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USER_NAME_LOCAL_ATTRIBUTE, getUserNameLocalAttribute());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Written one indent level below the text the superclass built.
        StringUtil.toString(sb, "User name local attribute", getUserNameLocalAttribute(), indent + 1);
        return sb;
    }
}
