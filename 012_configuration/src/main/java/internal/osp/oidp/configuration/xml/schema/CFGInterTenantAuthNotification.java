/*
 * Holds the <InterTenantAuthNotification> configuration element. It adds a token time-to-live
 * attribute to what CFGContractExecutableBase provides and reports a fixed implementation class
 * name. Parsing goes through the shared factory to the private element constructor. createElement,
 * getValidationItems and buildString each call the superclass first and then add tokenTtl. Both
 * base constructors are given an empty list.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;InterTenantAuthNotification&gt;.
 */
public class CFGInterTenantAuthNotification
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "InterTenantAuthNotification";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.InterTenantAuthNotification";

    private static final String ATTR_TOKEN_TTL = "tokenTtl";

    /**
     * tokenTtl is limited to 1 through Integer.MAX_VALUE with 60 as its default. setTokenTTL
     * accepts any int, so this range applies only when validation runs; a stored 0, for example,
     * is reported there.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefInteger(ATTR_TOKEN_TTL, 1, Integer.MAX_VALUE).defaultValue(60));

    private static final XMLBaseFactory<CFGInterTenantAuthNotification> FACTORY = new CFGFactoryBase<CFGInterTenantAuthNotification>(TAG_NAME)
    {
        @Override
        public CFGInterTenantAuthNotification newInstance(Element element)
        {
            return new CFGInterTenantAuthNotification(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGInterTenantAuthNotification> getFactory()
    {
        return FACTORY;
    }

    /**
     * The default 60 appears here, in the element constructor and in createElement; all three must
     * agree for a round trip to keep the value.
     */
    private int m_tokenTTL = 60;

    public CFGInterTenantAuthNotification(String id, String displayName)
    {
        // An empty list is passed to the base class, which takes a collection at this position.
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGInterTenantAuthNotification(CFGInterTenantAuthNotification that)
    {
        super(that);
        m_tokenTTL = that.m_tokenTTL;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGInterTenantAuthNotification(Element element)
    {
        super(element, Collections.emptyList());
        // A missing tokenTtl attribute gives 60.
        m_tokenTTL = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_TOKEN_TTL, 60);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // Constant string, not read from XML, so every instance returns the same class name
        // regardless of its configuration.
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the token ttl setting.
     */
    public int getTokenTTL()
    {
        return m_tokenTTL;
    }

    /**
     * Sets the token ttl setting.
     */
    public void setTokenTTL(int value)
    {
        m_tokenTTL = value;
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
        // The default 60 is passed alongside the value, matching the parse default.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TOKEN_TTL, getTokenTTL(), 60);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Token ttl", Integer.valueOf(getTokenTTL()), indent + 1);
        return sb;
    }
}
