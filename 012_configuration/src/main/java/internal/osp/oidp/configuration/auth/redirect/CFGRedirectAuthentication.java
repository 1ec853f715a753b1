/*
 * Holds the single target setting of a RedirectAuthentication configuration element on top of what
 * CFGContractExecutableBase keeps. The factory parses an element into an instance and the setter
 * changes the target. createElement and buildString then write it out after the parent's output,
 * while getJavaClass names the implementing class as a string.
 */
package internal.osp.oidp.configuration.auth.redirect;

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
 * Configuration element &lt;RedirectAuthentication&gt;.
 */
public class CFGRedirectAuthentication
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "RedirectAuthentication";

    /**
     * Returned by getJavaClass as text only; this class neither loads nor checks it.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.system.RedirectAuthenticationClass";

    private static final String ATTR_TARGET = "target";

    /**
     * Declares target as a string attribute with no default; getValidationItems adds these items
     * after the parent's.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_TARGET));

    /**
     * The only path to the private element constructor, keyed to the RedirectAuthentication tag.
     */
    private static final XMLBaseFactory<CFGRedirectAuthentication> FACTORY = new CFGFactoryBase<CFGRedirectAuthentication>(TAG_NAME)
    {
        @Override
        public CFGRedirectAuthentication newInstance(Element element)
        {
            return new CFGRedirectAuthentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGRedirectAuthentication> getFactory()
    {
        return FACTORY;
    }

    private String m_target;

    public CFGRedirectAuthentication(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGRedirectAuthentication(CFGRedirectAuthentication that)
    {
        super(that);
        // Strings are immutable, so copying the reference is enough for this field.
        m_target = that.m_target;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGRedirectAuthentication(Element element)
    {
        super(element, Collections.emptyList());
        // Read with no fallback value, so the field holds whatever XMLUtil returns for a missing
        // attribute.
        m_target = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TARGET);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the target setting.
     */
    public String getTarget()
    {
        return m_target;
    }

    /**
     * Sets the target setting.
     */
    public void setTarget(String value)
    {
        m_target = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // When the parent returns null, nothing is added and null is returned.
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
        // Runs after the parent has created the element and adds target to it.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TARGET, getTarget());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // The target line is indented one level below the parent's output.
        StringUtil.toString(sb, "Target", getTarget(), indent + 1);
        return sb;
    }
}
