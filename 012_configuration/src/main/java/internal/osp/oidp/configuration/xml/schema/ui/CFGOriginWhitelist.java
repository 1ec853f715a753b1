/*
 * Adds a list of allowed origin strings to the enabled flag and config mode kept by
 * CFGWhitelistBase. Each origin is stored as an Origin child element in the CFGO namespace. The
 * element constructor reads those children in document order, and createElement appends them after
 * the base class has written its attributes.
 */
package internal.osp.oidp.configuration.xml.schema.ui;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The origins allowed to frame or call the pages.
 */
public class CFGOriginWhitelist
        extends CFGWhitelistBase
{
    private static final String TAG_NAME = "OriginWhitelist";

    private static final XMLBaseFactory<CFGOriginWhitelist> FACTORY = new CFGFactoryBase<CFGOriginWhitelist>(TAG_NAME)
    {
        @Override
        public CFGOriginWhitelist newInstance(Element element)
        {
            return new CFGOriginWhitelist(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOriginWhitelist> getFactory()
    {
        return FACTORY;
    }

    /**
     * The list object is created once and only its contents change; getValidOriginList hands out a
     * read-only view of it.
     */
    private final List<String> m_validOriginList = new ArrayList<>();

    public CFGOriginWhitelist()
    {
        super(TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGOriginWhitelist(CFGOriginWhitelist that)
    {
        super(that);
        // The origins are added to this instance's own list, so later changes to either
        // whitelist's list do not affect the other.
        m_validOriginList.addAll(that.m_validOriginList);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGOriginWhitelist(Element element)
    {
        super(element);
        m_validOriginList.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "Origin"));
    }

    /**
     * Retrieves the valid origin list.
     */
    public Collection<String> getValidOriginList()
    {
        // The view is live: contents replaced later by setValidOriginList are visible through a
        // view obtained earlier.
        return Collections.unmodifiableList(m_validOriginList);
    }

    /**
     * Replaces the valid origin list.
     */
    public void setValidOriginList(Collection<? extends String> values)
    {
        // The contents are replaced in the existing list, which keeps the final field and the
        // views already handed out pointing at the same list.
        CollectionUtil.copy(m_validOriginList, values);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Origins are written after super.createElement, so the base attributes are already set on
        // the element.
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "Origin", m_validOriginList);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Valid origin list", StringUtil.toSingleString(m_validOriginList), indent + 1);
        return sb;
    }
}
