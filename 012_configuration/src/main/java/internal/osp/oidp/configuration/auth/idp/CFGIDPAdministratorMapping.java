/*
 * Holds the IDP administrator mapping element, whose only own data is a list of admin names. The
 * names are read from repeated AdminName children in the configuration namespace, written back as
 * the same children, and printed in the debug string. Instances come from the factory when
 * parsing, from the public constructors when built in code, or as copies, and each of these passes
 * an empty list to the base. The instance owns its name list and gives callers only a read-only
 * view of it.
 */
package internal.osp.oidp.configuration.auth.idp;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutableBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;IDPAdministratorMapping&gt;.
 */
public class CFGIDPAdministratorMapping
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "IDPAdministratorMapping";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.system.IDPAdministratorClass";

    private static final XMLBaseFactory<CFGIDPAdministratorMapping> FACTORY = new CFGFactoryBase<CFGIDPAdministratorMapping>(TAG_NAME)
    {
        @Override
        public CFGIDPAdministratorMapping newInstance(Element element)
        {
            return new CFGIDPAdministratorMapping(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGIDPAdministratorMapping> getFactory()
    {
        return FACTORY;
    }

    /**
     * Keeps the order in which names were read or set, and keeps duplicates because it is a list.
     */
    private final List<String> m_adminNames = new ArrayList<>();

    public CFGIDPAdministratorMapping(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGIDPAdministratorMapping(CFGIDPAdministratorMapping that)
    {
        super(that);
        // Copies the entries into this instance's own list, so later changes to either instance do
        // not affect the other.
        m_adminNames.addAll(that.m_adminNames);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGIDPAdministratorMapping(Element element)
    {
        super(element, Collections.emptyList());
        m_adminNames.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "AdminName"));
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the admin names.
     */
    public Collection<String> getAdminNames()
    {
        // A live read-only view, so it also shows the changes made by later calls to
        // setAdminNames.
        return Collections.unmodifiableList(m_adminNames);
    }

    /**
     * Replaces the admin names.
     */
    public void setAdminNames(Collection<? extends String> values)
    {
        CollectionUtil.copy(m_adminNames, values);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Runs after the base has built the element, so the AdminName children are appended after
        // whatever the base wrote.
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "AdminName", m_adminNames);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Joins the names into one value, shown one indent level deeper than the base's lines.
        StringUtil.toString(sb, "Admin names", StringUtil.toSingleString(m_adminNames), indent + 1);
        return sb;
    }
}
