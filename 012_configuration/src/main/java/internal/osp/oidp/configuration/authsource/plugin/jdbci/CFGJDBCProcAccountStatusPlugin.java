/*
 * Configures an account-status check done through a stored procedure. It takes the procedure name
 * and SQL template from CFGJDBCProcPluginBase and the user-name attribute from the class above
 * that. It adds an operation setting that defaults to CheckAccountEnabled, and the chosen
 * operation is what getOperations reports. Both the id/display-name constructor and the element
 * constructor hand the default SQL template to the base class, which reads and writes the
 * sqlTemplate attribute against it.
 */
package internal.osp.oidp.configuration.authsource.plugin.jdbci;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.CFGAuthPlugin;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Checks the account status through a stored procedure.
 */
public class CFGJDBCProcAccountStatusPlugin
        extends CFGJDBCProcPluginBase
{
    private static final String TAG_NAME = "JDBCProcAccountStatusPlugin";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.jdbci.plugin.JdbcSpAccountStatusPlugin";

    /**
     * Holds one {0} slot and two ? parameter markers inside quoted braces; the template of
     * CFGJDBCProcAuthPlugin differs only in having three markers.
     */
    private static final String DEFAULT_SQL_TEMPLATE = "'{'call {0}(?, ?)'}'";

    private static final String ATTR_PLUGIN_OPERATION = "operation";

    /**
     * The enum item names CheckAccountEnabled both in its constructor and as its default value,
     * matching the field initializer and the fallbacks used in parsing, writing and the setter.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefEnum(ATTR_PLUGIN_OPERATION, CFGAuthPlugin.Operation.CheckAccountEnabled).defaultValue(CFGAuthPlugin.Operation.CheckAccountEnabled));

    private static final XMLBaseFactory<CFGJDBCProcAccountStatusPlugin> FACTORY = new CFGFactoryBase<CFGJDBCProcAccountStatusPlugin>(TAG_NAME)
    {
        @Override
        public CFGJDBCProcAccountStatusPlugin newInstance(Element element)
        {
            return new CFGJDBCProcAccountStatusPlugin(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGJDBCProcAccountStatusPlugin> getFactory()
    {
        return FACTORY;
    }

    /**
     * Initialized to CheckAccountEnabled so that instances built by name start with the default;
     * the copy and element constructors then overwrite it.
     */
    private CFGAuthPlugin.Operation m_pluginOperation = CFGAuthPlugin.Operation.CheckAccountEnabled;

    public CFGJDBCProcAccountStatusPlugin(String id, String displayName)
    {
        super(id, displayName, TAG_NAME, DEFAULT_SQL_TEMPLATE);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGJDBCProcAccountStatusPlugin(CFGJDBCProcAccountStatusPlugin that)
    {
        super(that);
        m_pluginOperation = that.m_pluginOperation;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGJDBCProcAccountStatusPlugin(Element element)
    {
        super(element, DEFAULT_SQL_TEMPLATE);
        // CheckAccountEnabled is passed as the default for this read, the same value the field
        // starts with.
        m_pluginOperation = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_PLUGIN_OPERATION, CFGAuthPlugin.Operation.CheckAccountEnabled);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the plugin operation setting.
     */
    public CFGAuthPlugin.Operation getPluginOperation()
    {
        return m_pluginOperation;
    }

    /**
     * Sets the plugin operation setting; <code>null</code> restores the default.
     */
    public void setPluginOperation(CFGAuthPlugin.Operation value)
    {
        // Example: setPluginOperation(null) leaves CheckAccountEnabled, so getOperations then
        // returns a singleton of that value, and this setter never leads to a singleton holding
        // null.
        m_pluginOperation = (null != value) ? value : CFGAuthPlugin.Operation.CheckAccountEnabled;
    }

    @Override
    public Collection<? extends Operation> getOperations()
    {
        // Unlike the fixed operation in CFGStatusAuthPlugin, this reflects the configured setting,
        // and exactly one operation is reported.
        return Collections.singleton(getPluginOperation());
    }

    @Override
    public Collection<? extends AuthFactorDescription> getHandledFactors()
    {
        return Collections.emptyList();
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
        // The default is passed alongside the current value, as CFGJDBCProcPluginBase does for the
        // SQL template.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PLUGIN_OPERATION, getPluginOperation(), CFGAuthPlugin.Operation.CheckAccountEnabled);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Plugin operation", getPluginOperation(), indent + 1);
        return sb;
    }
}
