/*
 * Configures a role assignment: lists of role names and principal ids attached to a contract
 * executable base, with a fixed implementation class name. The factory parses an element through
 * the private constructor, which collects the text of the child Role and PrincipalId elements;
 * createElement writes them back as children in the same order after the base content. Getters
 * return read-only views, so the lists change only through the setters, the parser or the copy
 * constructor.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;RoleAssignment&gt;.
 */
public class CFGRoleAssignment
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "RoleAssignment";

    /**
     * Returned as-is by getJavaClass; it is a class name string, not a loaded class.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.RoleAssignment";

    private static final XMLBaseFactory<CFGRoleAssignment> FACTORY = new CFGFactoryBase<CFGRoleAssignment>(TAG_NAME)
    {
        @Override
        public CFGRoleAssignment newInstance(Element element)
        {
            return new CFGRoleAssignment(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGRoleAssignment> getFactory()
    {
        return FACTORY;
    }

    /**
     * Each list object belongs to its instance and is never replaced; setters and copies change
     * its contents only.
     */
    private final List<String> m_roleNames = new ArrayList<>();
    private final List<String> m_principalIds = new ArrayList<>();

    public CFGRoleAssignment(String id, String displayName)
    {
        // Passes an empty list and the tag name to the base along with the id and display name.
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGRoleAssignment(CFGRoleAssignment that)
    {
        super(that);
        // Adds the source's entries into this instance's own lists, so later changes to one
        // object's lists do not affect the other.
        m_roleNames.addAll(that.m_roleNames);
        m_principalIds.addAll(that.m_principalIds);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGRoleAssignment(Element element)
    {
        super(element, Collections.emptyList());
        // Each child element in the configuration namespace adds one entry, in document order.
        m_roleNames.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "Role"));
        m_principalIds.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "PrincipalId"));
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the role names.
     */
    public Collection<String> getRoleNames()
    {
        // A read-only view of the live list: it shows later setter changes, and any attempt to
        // modify it throws.
        return Collections.unmodifiableList(m_roleNames);
    }

    /**
     * Replaces the role names.
     */
    public void setRoleNames(Collection<? extends String> values)
    {
        CollectionUtil.copy(m_roleNames, values);
    }

    /**
     * Retrieves the principal ids.
     */
    public Collection<String> getPrincipalIds()
    {
        return Collections.unmodifiableList(m_principalIds);
    }

    /**
     * Replaces the principal ids.
     */
    public void setPrincipalIds(Collection<? extends String> values)
    {
        CollectionUtil.copy(m_principalIds, values);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Each entry becomes one child element, written after the base's content and in list
        // order.
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "Role", m_roleNames);
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "PrincipalId", m_principalIds);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Each list is flattened into a single value by toSingleString before being printed.
        StringUtil.toString(sb, "Role names", StringUtil.toSingleString(m_roleNames), indent + 1);
        StringUtil.toString(sb, "Principal ids", StringUtil.toSingleString(m_principalIds), indent + 1);
        return sb;
    }
}
