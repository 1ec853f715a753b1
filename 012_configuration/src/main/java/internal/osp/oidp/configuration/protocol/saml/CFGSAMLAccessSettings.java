/*
 * Adds two SAML-wide settings, a list of audiences and a response binding, on top of the generic
 * access settings. The type parameters let each subclass name itself and its attribute type.
 * Audiences live in one XML attribute as a whitespace-separated list: the element constructor
 * splits it into the list, and createElement joins it back with single spaces, passing null when
 * the list is empty. The copy constructor copies both values. getValidationItems declares both
 * attributes after the superclass's items.
 */
package internal.osp.oidp.configuration.protocol.saml;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the access settings of the SAML protocols: audiences, response binding and the attributes exchanged.
 *
 * @param <A> the type of the access settings
 * @param <T> the type of the attributes
 */
public abstract class CFGSAMLAccessSettings<A extends CFGSAMLAccessSettings<A, T>, T extends CFGAttributeBase<T>>
        extends CFGAccessSettings<A, T>
{
    private static final String ATTR_AUDIENCES = "audiences";

    private static final String ATTR_RESPONSE_BINDING = "responseBinding";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_AUDIENCES),
            new AttrDefString(ATTR_RESPONSE_BINDING));

    /**
     * The list is final and never replaced, so the read-only view returned by getAudiences keeps
     * reflecting later setAudiences calls.
     */
    private final List<String> m_audiences = new ArrayList<>();
    private String m_responseBinding;

    protected CFGSAMLAccessSettings(String tagName)
    {
        super(tagName);
    }

    protected CFGSAMLAccessSettings(CFGSAMLAccessSettings<A, T> that)
    {
        super(that);
        m_audiences.addAll(that.m_audiences);
        m_responseBinding = that.m_responseBinding;
    }

    protected CFGSAMLAccessSettings(Element element)
    {
        super(element);
        String audiencesValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUDIENCES);
        if (StringUtil.isDefined(audiencesValue))
        {
            // Trimming before the split keeps "\\s+" from producing an empty first token, so "  a
            // b " becomes ["a", "b"]. An undefined value leaves the list empty.
            m_audiences.addAll(Arrays.asList(audiencesValue.trim().split("\\s+")));
        }
        m_responseBinding = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_RESPONSE_BINDING);
    }

    public Collection<String> getAudiences()
    {
        return Collections.unmodifiableList(m_audiences);
    }

    public void setAudiences(Collection<? extends String> values)
    {
        // The list is cleared before copying, so a null argument empties it instead of failing.
        m_audiences.clear();
        if (null != values)
        {
            m_audiences.addAll(values);
        }
    }

    public String getResponseBinding()
    {
        return m_responseBinding;
    }

    public void setResponseBinding(String value)
    {
        m_responseBinding = value;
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
        // An empty list is written as null rather than an empty string. The list ["a", "b"] is
        // written as "a b", which the element constructor splits back into the same two entries.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUDIENCES, m_audiences.isEmpty() ? null : String.join(" ", m_audiences));
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_RESPONSE_BINDING, m_responseBinding);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Audiences", m_audiences, indent + 1);
        StringUtil.toString(sb, "Response binding", m_responseBinding, indent + 1);
        return sb;
    }
}
