/*
 * Configuration of the PasswordWithContractSelectAuthentication element: the password-method
 * settings from CFGPasswordClassBase plus a show-contract-select-only flag and an ordered list of
 * contract reference IDs. The IDs live in ContractRef child elements in the CFGO namespace; the
 * element constructor reads them and createElement writes them back in list order. The list object
 * is final and owned by the instance: callers read it only through a read-only view and change it
 * through setContractRefIds.
 */
package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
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
 * Configuration element &lt;PasswordWithContractSelectAuthentication&gt;.
 */
public class CFGPasswordWithContractSelectAuthentication
        extends CFGPasswordClassBase
{
    private static final String TAG_NAME = "PasswordWithContractSelectAuthentication";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.system.PasswordWithContractSelectClass";

    private static final String ATTR_SHOW_CONTRACT_SELECT_ONLY = "showContractSelectOnly";

    /**
     * The false default here matches the one used in the element constructor and in createElement.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_SHOW_CONTRACT_SELECT_ONLY).defaultValue(false));

    /**
     * Parser bound to TAG_NAME; its newInstance is the only caller of the private element
     * constructor.
     */
    private static final XMLBaseFactory<CFGPasswordWithContractSelectAuthentication> FACTORY = new CFGFactoryBase<CFGPasswordWithContractSelectAuthentication>(TAG_NAME)
    {
        @Override
        public CFGPasswordWithContractSelectAuthentication newInstance(Element element)
        {
            return new CFGPasswordWithContractSelectAuthentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGPasswordWithContractSelectAuthentication> getFactory()
    {
        return FACTORY;
    }

    private boolean m_showContractSelectOnly = false;
    /**
     * Never null because the list is created with the instance; the constructors fill it and
     * setContractRefIds changes its contents without swapping the object.
     */
    private final List<String> m_contractRefIds = new ArrayList<>();

    public CFGPasswordWithContractSelectAuthentication(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGPasswordWithContractSelectAuthentication(CFGPasswordWithContractSelectAuthentication that)
    {
        super(that);
        m_showContractSelectOnly = that.m_showContractSelectOnly;
        // Strings are immutable, so copying the list contents gives the copy its own independent
        // list.
        m_contractRefIds.addAll(that.m_contractRefIds);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGPasswordWithContractSelectAuthentication(Element element)
    {
        super(element);
        m_showContractSelectOnly = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SHOW_CONTRACT_SELECT_ONLY, false);
        // The IDs come from ContractRef children in the CFGO namespace, unlike the flag, which is
        // read from the no-namespace attribute set.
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
     * Indicates the show contract select only setting.
     */
    public boolean isShowContractSelectOnly()
    {
        return m_showContractSelectOnly;
    }

    /**
     * Sets the show contract select only setting.
     */
    public void setShowContractSelectOnly(boolean value)
    {
        m_showContractSelectOnly = value;
    }

    /**
     * Retrieves the contract ref ids.
     */
    public Collection<String> getContractRefIds()
    {
        // A live read-only view, not a snapshot: later calls to setContractRefIds show through it,
        // and modifying it throws UnsupportedOperationException.
        return Collections.unmodifiableList(m_contractRefIds);
    }

    /**
     * Replaces the contract ref ids.
     */
    public void setContractRefIds(Collection<? extends String> values)
    {
        CollectionUtil.copy(m_contractRefIds, values);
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SHOW_CONTRACT_SELECT_ONLY, isShowContractSelectOnly(), false);
        // One ContractRef child per ID, in list order, added after everything the superclasses
        // appended, including the forgotten-password link.
        XMLUtil.appendChildrenNS(element, CFGOConstants.CFGO_NS, "ContractRef", m_contractRefIds);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Show contract select only", Boolean.valueOf(isShowContractSelectOnly()), indent + 1);
        // The IDs are joined into a single string value for the dump.
        StringUtil.toString(sb, "Contract ref ids", StringUtil.toSingleString(m_contractRefIds), indent + 1);
        return sb;
    }
}
