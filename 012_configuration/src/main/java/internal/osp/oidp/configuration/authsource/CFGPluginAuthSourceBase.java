/*
 * Extends the source configuration with an ordered list of authentication plug-ins and a
 * pluginAutoConfig flag that defaults to true. Plug-in child elements are parsed with factories
 * gathered from every AuthPluginFactory service, so the plug-in elements that are recognized
 * depend on the services available when the element is parsed. Reading, copying, writing,
 * validating and printing all run the superclass part first and then handle the flag and the
 * plug-ins.
 */
package internal.osp.oidp.configuration.authsource;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import java.util.ServiceLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An authentication source whose configuration holds authentication plug-ins, found through the
 * {@link AuthPluginFactory} services, and whether they are configured automatically.
 */
public abstract class CFGPluginAuthSourceBase
        extends CFGAuthSourceBase
{
    private static final String ATTR_PLUGIN_AUTO_CONFIG = "pluginAutoConfig";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_PLUGIN_AUTO_CONFIG).defaultValue(true));

    /**
     * The value true here must match the default used when parsing, in the validation item and
     * when writing; otherwise an element without the attribute would read back differently.
     */
    private boolean m_pluginAutoConfig = true;
    /**
     * Kept in insertion order: parsing and addAuthPlugin append to it, setAuthPlugins replaces its
     * contents, and getAuthPlugins exposes it only as a read-only view.
     */
    private final List<CFGAuthPlugin> m_authPlugins = new ArrayList<>();

    protected CFGPluginAuthSourceBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGPluginAuthSourceBase(CFGPluginAuthSourceBase that)
    {
        super(that);
        m_pluginAutoConfig = that.m_pluginAutoConfig;
        for (CFGAuthPlugin item : that.m_authPlugins)
        {
            m_authPlugins.add(item);
        }
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGPluginAuthSourceBase(Element element)
    {
        super(element);
        m_pluginAutoConfig = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_PLUGIN_AUTO_CONFIG, true);
        // The service factories are collected again on every parse and handed to newCollection,
        // which builds the plug-ins from the element.
        m_authPlugins.addAll(newCollection(element, getAuthPluginFactories()));
    }

    /**
     * Indicates the plugin auto config setting.
     */
    public boolean isPluginAutoConfig()
    {
        return m_pluginAutoConfig;
    }

    /**
     * Sets the plugin auto config setting.
     */
    public void setPluginAutoConfig(boolean value)
    {
        m_pluginAutoConfig = value;
    }

    /**
     * Retrieves the auth plugins.
     */
    public Collection<CFGAuthPlugin> getAuthPlugins()
    {
        // The view reflects later changes to the list but rejects changes made through it.
        return Collections.unmodifiableList(m_authPlugins);
    }

    /**
     * Replaces the auth plugins.
     */
    public void setAuthPlugins(Collection<? extends CFGAuthPlugin> values)
    {
        CollectionUtil.copy(m_authPlugins, values);
    }

    /**
     * Adds one of the auth plugins; <code>null</code> is ignored.
     */
    public void addAuthPlugin(CFGAuthPlugin value)
    {
        if (null != value)
        {
            m_authPlugins.add(value);
        }
    }

    /**
     * Collects the plug-in element factories of every {@link AuthPluginFactory} found through the service loader.
     */
    private static XMLBaseFactory<?>[] getAuthPluginFactories()
    {
        List<XMLBaseFactory<?>> factories = new ArrayList<>();
        // Loading with this interface's own class loader, rather than the thread context loader,
        // ties discovery to the loader that holds the configuration classes.
        for (AuthPluginFactory factory : ServiceLoader.load(AuthPluginFactory.class, AuthPluginFactory.class.getClassLoader()))
        {
            for (Object itemFactory : factory.getPluginFactories())
            {
                // Only factories that are XMLBaseFactory instances can parse elements, so any
                // other ConfigItemFactory is skipped without notice.
                if (itemFactory instanceof XMLBaseFactory)
                {
                    factories.add((XMLBaseFactory<?>) itemFactory);
                }
            }
        }
        // The array keeps the service iteration order, and within each service the order of its
        // factories.
        return factories.toArray(new XMLBaseFactory<?>[0]);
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
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        // Each configured plug-in is validated after the inherited checks.
        validate(messages, getAuthPlugins());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // The trailing true is the default passed with the value, the same default used when
        // reading.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PLUGIN_AUTO_CONFIG, isPluginAutoConfig(), true);
        append(element, m_authPlugins);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Plugin auto config", Boolean.valueOf(isPluginAutoConfig()), indent + 1);
        // Plug-ins are printed one indentation level deeper than the source's own lines.
        StringUtil.toString(sb, m_authPlugins, indent + 1);
        return sb;
    }
}
