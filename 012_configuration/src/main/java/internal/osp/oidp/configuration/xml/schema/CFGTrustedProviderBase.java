package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the trusted providers and the templates of trusted service providers: whether they are
 * enabled and their access settings, of the type their protocol gives.
 *
 * @param <A> the type of the access settings
 */
public abstract class CFGTrustedProviderBase<A extends CFGAccessSettings<?, ?>>
        extends ConfigIdBase
        implements HasIsEnabled
{
    private static final String ATTR_ENABLED = "enabled";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true));

    /**
     * Enabled defaults to true in the field, the validation item, the read default and the write
     * default; keep the four equal.
     */
    private boolean m_enabled = true;
    private A m_accessSettings;

    protected CFGTrustedProviderBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGTrustedProviderBase(CFGTrustedProviderBase<A> that)
    {
        super(that);
        m_enabled = that.m_enabled;
        // Copies through newAccessSettings so the two instances never share access settings;
        // absent settings stay absent rather than being created.
        m_accessSettings = (null != that.m_accessSettings) ? newAccessSettings(that.m_accessSettings) : null;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGTrustedProviderBase(Element element)
    {
        super(element);
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        // This and newAccessSettings are called from a constructor, before subclass fields are
        // initialised, so implementations must not rely on them.
        m_accessSettings = newInstance(element, getAccessSettingsFactory());
    }

    /**
     * Creates access settings of the provider's type: a copy of the given ones, or new ones for <code>null</code>.
     */
    protected abstract A newAccessSettings(A that);

    /**
     * Retrieves the factory that reads the provider's access settings.
     */
    protected abstract XMLBaseFactory<A> getAccessSettingsFactory();

    /**
     * Indicates the enabled setting.
     */
    public boolean isEnabled()
    {
        return m_enabled;
    }

    /**
     * Sets the enabled setting.
     */
    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    /**
     * Retrieves the access settings of the provider; never <code>null</code>.
     */
    public A getAccessSettings()
    {
        // Creates the settings on first read, so after any call to this getter, validate,
        // createElement and buildString see them too.
        if (null == m_accessSettings)
        {
            m_accessSettings = newAccessSettings(null);
        }
        return m_accessSettings;
    }

    /**
     * Null is accepted; the next getAccessSettings call then creates new settings.
     */
    public void setAccessSettings(A value)
    {
        m_accessSettings = value;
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
        // Reads the field, not the getter, so validating never creates settings; absent settings
        // are not validated.
        if (null != m_accessSettings)
        {
            validate(messages, Collections.singleton(m_accessSettings));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        // The field again, so writing does not create settings.
        appendIfNotEmpty(element, m_accessSettings);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Access settings", m_accessSettings, indent + 1);
        return sb;
    }
}
