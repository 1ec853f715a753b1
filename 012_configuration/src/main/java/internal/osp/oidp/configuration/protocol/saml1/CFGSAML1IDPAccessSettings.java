/*
 * Describes how the identity service uses one trusted SAML 1.1 identity provider, adding two
 * attributes on top of the SAML access settings: a whitespace-separated list of request statement
 * references and a target. The attribute type is fixed to CFGAttribute through the overrides of
 * newAttribute and getAttributeFactory. Each value is read by the element constructor, written by
 * createElement, copied by the copy constructor, declared in getValidationItems and printed by
 * buildString, so adding a field means touching all five.
 */
package internal.osp.oidp.configuration.protocol.saml1;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.saml.CFGSAMLAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML1IDPAccessSettings&gt;: how the identity service uses a trusted SAML 1.1 identity provider.
 */
public class CFGSAML1IDPAccessSettings
        extends CFGSAMLAccessSettings<CFGSAML1IDPAccessSettings, CFGAttribute>
{
    private static final String TAG_NAME = "SAML1IDPAccessSettings";

    private static final String ATTR_REQUEST_STATEMENT_REFERENCES = "requestStatementReferences";

    private static final String ATTR_TARGET = "target";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_REQUEST_STATEMENT_REFERENCES),
            new AttrDefString(ATTR_TARGET));

    private static final XMLBaseFactory<CFGSAML1IDPAccessSettings> FACTORY = new CFGFactoryBase<CFGSAML1IDPAccessSettings>(TAG_NAME)
    {
        @Override
        public CFGSAML1IDPAccessSettings newInstance(Element element)
        {
            return new CFGSAML1IDPAccessSettings(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML1IDPAccessSettings> getFactory()
    {
        return FACTORY;
    }

    /**
     * The list is final, so the read-only view from getRequestStatementReferences reflects later
     * changes to this same list.
     */
    private final List<String> m_requestStatementReferences = new ArrayList<>();
    private String m_target;

    public CFGSAML1IDPAccessSettings()
    {
        super(TAG_NAME);
    }

    public CFGSAML1IDPAccessSettings(CFGSAML1IDPAccessSettings that)
    {
        super(that);
        m_requestStatementReferences.addAll(that.m_requestStatementReferences);
        m_target = that.m_target;
    }

    private CFGSAML1IDPAccessSettings(Element element)
    {
        super(element);
        String requestStatementReferencesValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_REQUEST_STATEMENT_REFERENCES);
        if (StringUtil.isDefined(requestStatementReferencesValue))
        {
            // The value is trimmed before it is split on runs of whitespace, so no empty first
            // token appears: " r1   r2" yields ["r1", "r2"]. An undefined attribute leaves the
            // list empty.
            m_requestStatementReferences.addAll(Arrays.asList(requestStatementReferencesValue.trim().split("\\s+")));
        }
        m_target = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TARGET);
    }

    @Override
    protected CFGAttribute newAttribute(CFGAttribute that)
    {
        // Returns a new CFGAttribute built by its copy constructor, never the argument itself.
        return new CFGAttribute(that);
    }

    @Override
    protected XMLBaseFactory<CFGAttribute> getAttributeFactory()
    {
        return CFGAttribute.getFactory();
    }

    public Collection<String> getRequestStatementReferences()
    {
        return Collections.unmodifiableList(m_requestStatementReferences);
    }

    public void setRequestStatementReferences(Collection<? extends String> values)
    {
        // Clearing first makes the call a full replacement, and a null argument leaves the list
        // empty.
        m_requestStatementReferences.clear();
        if (null != values)
        {
            m_requestStatementReferences.addAll(values);
        }
    }

    public String getTarget()
    {
        return m_target;
    }

    public void setTarget(String value)
    {
        m_target = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // Null from the superclass is passed through untouched. Otherwise both attribute
        // definitions are appended after the inherited ones.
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
        // An empty list is passed as null, not as an empty string. The list ["r1", "r2"] becomes
        // "r1 r2", which the element constructor splits back into the same entries.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUEST_STATEMENT_REFERENCES, m_requestStatementReferences.isEmpty() ? null : String.join(" ", m_requestStatementReferences));
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TARGET, m_target);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Both values are printed after the inherited fields, one level deeper than the given
        // indent.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Request statement references", m_requestStatementReferences, indent + 1);
        StringUtil.toString(sb, "Target", m_target, indent + 1);
        return sb;
    }
}
