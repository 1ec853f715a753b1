/*
 * Holds a configuration element that lists contract references by ID and names a fixed
 * implementation class. Instances come either from the factory, which reads ContractRef child
 * elements, or from the public constructors. createElement writes the list back as ContractRef
 * children after the base content. The list object is final and owned here: the copy constructor,
 * the parsing constructor and the setter fill it, and the getter exposes only a read-only view.
 */
package internal.osp.oidp.configuration.auth;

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
 * Configuration element &lt;ContractSelectAuthentication&gt;.
 */
public class CFGContractSelectAuthentication
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "ContractSelectAuthentication";

    /**
     * getJavaClass returns this fixed name whatever the configuration holds.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.system.ContractSelectAuthenticationClass";

    private static final XMLBaseFactory<CFGContractSelectAuthentication> FACTORY = new CFGFactoryBase<CFGContractSelectAuthentication>(TAG_NAME)
    {
        @Override
        public CFGContractSelectAuthentication newInstance(Element element)
        {
            return new CFGContractSelectAuthentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGContractSelectAuthentication> getFactory()
    {
        return FACTORY;
    }

    /**
     * The list is final and created once, so the read-only view from getContractRefIds follows
     * later replacements made through setContractRefIds.
     */
    private final List<String> m_contractRefIds = new ArrayList<>();

    public CFGContractSelectAuthentication(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGContractSelectAuthentication(CFGContractSelectAuthentication that)
    {
        super(that);
        // Copies the IDs into this object's own list. Strings are immutable, so the two objects
        // stay independent.
        m_contractRefIds.addAll(that.m_contractRefIds);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGContractSelectAuthentication(Element element)
    {
        // The base receives an empty list here, as it does in the (id, displayName) constructor.
        super(element, Collections.emptyList());
        // Reads ContractRef children in the CFGO namespace. The tag and namespace must match the
        // ones createElement writes.
        m_contractRefIds.addAll(XMLUtil.getChildValuesNS(element, CFGOConstants.CFGO_NS, "ContractRef"));
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the contract ref ids.
     */
    public Collection<String> getContractRefIds()
    {
        // This is a live read-only view: it reflects later setContractRefIds calls, and any
        // attempt to modify it throws UnsupportedOperationException.
        return Collections.unmodifiableList(m_contractRefIds);
    }

    /**
     * Replaces the contract ref ids.
     */
    public void setContractRefIds(Collection<? extends String> values)
    {
        // The contents are written into the existing final list rather than a new one, so views
        // handed out earlier see the new IDs.
        CollectionUtil.copy(m_contractRefIds, values);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Written after the base content, one ContractRef child per ID.
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "ContractRef", m_contractRefIds);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // The IDs are joined into one string for display.
        StringUtil.toString(sb, "Contract ref ids", StringUtil.toSingleString(m_contractRefIds), indent + 1);
        return sb;
    }
}
