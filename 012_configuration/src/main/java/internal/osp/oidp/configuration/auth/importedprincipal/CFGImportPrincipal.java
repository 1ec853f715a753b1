/*
 * Configures the import principal step. It holds the name of the attribute that carries the user
 * name, which defaults to "cn", and the authentication sources that principals are imported into.
 * The "cn" default appears in the field, in the parse and in the attribute write, so changing it
 * means changing all three. The validation item declares the attribute as a plain string with no
 * default. Instances come from the factory when parsing, from the public constructors in code, or
 * as copies.
 */
package internal.osp.oidp.configuration.auth.importedprincipal;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutableBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;ImportPrincipal&gt;.
 */
public class CFGImportPrincipal
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "ImportPrincipal";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.importedprincipal.ImportPrincipal";

    private static final String ATTR_USERNAME_ATTR = "usernameAttr";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_USERNAME_ATTR));

    private static final XMLBaseFactory<CFGImportPrincipal> FACTORY = new CFGFactoryBase<CFGImportPrincipal>(TAG_NAME)
    {
        @Override
        public CFGImportPrincipal newInstance(Element element)
        {
            return new CFGImportPrincipal(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGImportPrincipal> getFactory()
    {
        return FACTORY;
    }

    /**
     * Used as it is when the object is built in code rather than parsed from an element.
     */
    private String m_usernameAttr = "cn";

    public CFGImportPrincipal(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGImportPrincipal(CFGImportPrincipal that)
    {
        super(that);
        m_usernameAttr = that.m_usernameAttr;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGImportPrincipal(Element element)
    {
        super(element, Collections.emptyList());
        // If the usernameAttr attribute is absent, the value falls back to "cn".
        m_usernameAttr = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_USERNAME_ATTR, "cn");
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the username attr setting.
     */
    public String getUsernameAttr()
    {
        return m_usernameAttr;
    }

    /**
     * Sets the username attr setting.
     */
    public void setUsernameAttr(String value)
    {
        // No check is made here, so null or an empty name is stored as given.
        m_usernameAttr = value;
    }

    /**
     * Makes the authentication source with the given ID the only one the method imports principals into.
     */
    public void setAuthSourceRefId(String refId)
    {
        // Wraps the ID in a one-element set and hands it to the base's plural setter, so that
        // source becomes the only one. A null ID becomes a set that holds null.
        setAuthSourceRefIds(Collections.singleton(refId));
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // Adds nothing when the base returns null.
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
        // Passes "cn" as the default, the same as the field and parse defaults.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USERNAME_ATTR, getUsernameAttr(), "cn");
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Printed one indent level below the base's lines.
        StringUtil.toString(sb, "Username attr", getUsernameAttr(), indent + 1);
        return sb;
    }
}
