/*
 * Extends the mapping attribute data with an ordered list of LDAP search contexts. The list is
 * read from child elements, copied item by item, validated, and written back after the parent
 * content. It is final and owned by the instance. Callers see it only through an unmodifiable view
 * and change it through the replace and add methods.
 */
package internal.osp.oidp.configuration.attr.mapping.ldap;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.osp.oidp.configuration.attr.mapping.CFGMappingAttrDataBase;
import internal.osp.oidp.configuration.xml.schema.CFGContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the LDAP attribute data: adds the search contexts.
 */
public abstract class CFGLDAPMappingAttrDataBase
        extends CFGMappingAttrDataBase
{
    /**
     * Never null; it starts empty, so an element without context children gives an empty list.
     */
    private final List<CFGContext> m_searchContexts = new ArrayList<>();

    protected CFGLDAPMappingAttrDataBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGLDAPMappingAttrDataBase(CFGLDAPMappingAttrDataBase that)
    {
        super(that);
        for (CFGContext item : that.m_searchContexts)
        {
            // Each context is duplicated so the copy and the original can be edited separately.
            m_searchContexts.add(new CFGContext(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGLDAPMappingAttrDataBase(Element element)
    {
        super(element);
        // Every context child found by the factory is added in the order returned.
        m_searchContexts.addAll(newCollection(element, CFGContext.getFactory()));
    }

    /**
     * Retrieves the search contexts.
     */
    public Collection<CFGContext> getSearchContexts()
    {
        // A read-only view of the live list: later changes made through the setters show up in it,
        // but callers cannot modify it.
        return Collections.unmodifiableList(m_searchContexts);
    }

    /**
     * Replaces the search contexts.
     */
    public void setSearchContexts(Collection<? extends CFGContext> values)
    {
        CollectionUtil.copy(m_searchContexts, values);
    }

    /**
     * Adds one of the search contexts; <code>null</code> is ignored.
     */
    public void addSearchContext(CFGContext value)
    {
        if (null != value)
        {
            // The given object itself is stored, not a copy, so later changes to it affect this
            // configuration.
            m_searchContexts.add(value);
        }
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        // Runs after the base checks, so messages for the contexts follow those for the mapping.
        validate(messages, getSearchContexts());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Written last, after the mapping and expression children from the parent classes.
        append(element, m_searchContexts);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, m_searchContexts, indent + 1);
        return sb;
    }
}
