/*
 * Abstract configuration base that adds a single realm attribute to CFGPasswordClassBase;
 * subclasses supply their own tag name. Its three constructors mirror the superclass ones (new,
 * copy, from element). Each override runs the superclass step first, then adds realm to the
 * validation items, the written element or the debug string.
 */
package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the methods that take the credentials from an HTTP authorization header.
 */
public abstract class CFGBasicAuthBase
        extends CFGPasswordClassBase
{
    private static final String ATTR_REALM = "realm";

    /**
     * Realm is a plain string definition with no default value.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_REALM));

    /**
     * Stays null until set when built by the id constructor. The copy and element constructors
     * fill it only after the superclass has done its part.
     */
    private String m_realm;

    protected CFGBasicAuthBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGBasicAuthBase(CFGBasicAuthBase that)
    {
        super(that);
        m_realm = that.m_realm;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGBasicAuthBase(Element element)
    {
        super(element);
        m_realm = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_REALM);
    }

    /**
     * Retrieves the realm setting.
     */
    public String getRealm()
    {
        return m_realm;
    }

    /**
     * Sets the realm setting.
     */
    public void setRealm(String value)
    {
        m_realm = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The superclass may return null; the realm definition is added only to a non-null result.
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
        // Realm is added to the element the superclass built, under the same attribute name the
        // element constructor reads.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REALM, getRealm());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Realm", getRealm(), indent + 1);
        return sb;
    }
}
