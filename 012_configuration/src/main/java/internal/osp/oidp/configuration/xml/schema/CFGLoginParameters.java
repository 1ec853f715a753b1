/*
 * Wraps a <LoginParameters> element whose only content is an optional ConfigNamedValues child in
 * the CFGO namespace. The element constructor builds that child with the ConfigNamedValues factory
 * for this namespace. createElement and validate include the child only when it is not null.
 * getParameters and getNamedValue read from the child and handle its absence by returning an empty
 * map or null.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValue;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import java.util.LinkedHashMap;
import java.util.Map;

import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parameters added to the authentication requests sent to a provider.
 */
public class CFGLoginParameters
        extends XMLBase
{
    private static final String TAG_NAME = "LoginParameters";

    private static final XMLBaseFactory<CFGLoginParameters> FACTORY = new CFGFactoryBase<CFGLoginParameters>(TAG_NAME)
    {
        @Override
        public CFGLoginParameters newInstance(Element element)
        {
            return new CFGLoginParameters(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGLoginParameters> getFactory()
    {
        return FACTORY;
    }

    /**
     * Null means there are no named values, and every reader below checks for it before use.
     */
    private ConfigNamedValues m_namedValuesElement;

    public CFGLoginParameters()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGLoginParameters(CFGLoginParameters that)
    {
        super(that);
        // The child is copied with its copy constructor, so the two instances do not share it; a
        // null child stays null.
        m_namedValuesElement = (null != that.m_namedValuesElement) ? new ConfigNamedValues(that.m_namedValuesElement) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGLoginParameters(Element element)
    {
        super(element);
        // The child is located with a factory bound to the CFGO namespace.
        m_namedValuesElement = newInstance(element, ConfigNamedValues.getFactory(CFGOConstants.CFGO_NS));
    }

    /**
     * Retrieves the named values element setting.
     */
    public ConfigNamedValues getNamedValuesElement()
    {
        return m_namedValuesElement;
    }

    /**
     * Sets the named values element setting.
     */
    public void setNamedValuesElement(ConfigNamedValues value)
    {
        m_namedValuesElement = value;
    }

    /**
     * Retrieves the enabled parameters by name.
     */
    public Map<String, String> getParameters()
    {
        // Without a child, a fresh empty LinkedHashMap is returned on each call instead of null.
        return null != getNamedValuesElement() ? getNamedValuesElement().getAsMap() : new LinkedHashMap<String, String>();
    }

    /**
     * Retrieves the enabled parameter with the given name; <code>null</code> if it is not set.
     */
    public ConfigNamedValue getNamedValue(String name)
    {
        if (null != getNamedValuesElement())
        {
            // Only enabled values are searched, and the loop returns at the first name match. With
            // duplicate names, the first one returned by getEnabledNamedValues wins.
            for (ConfigNamedValue value : getNamedValuesElement().getEnabledNamedValues())
            {
                // A null name never matches, so getNamedValue(null) always returns null.
                if (null != name && name.equals(value.getName()))
                {
                    return value;
                }
            }
        }
        return null;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        if (null != m_namedValuesElement)
        {
            // The single child is wrapped in a singleton so the collection-based validate can be
            // reused.
            validate(messages, Collections.singleton(m_namedValuesElement));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        if (null != m_namedValuesElement)
        {
            // Nothing is appended when the child is null, so the written element is empty in that
            // case.
            append(element, m_namedValuesElement);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Named values element", m_namedValuesElement, indent + 1);
        return sb;
    }
}
