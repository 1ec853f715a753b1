/*
 * Models a UIBranding element: a configuration entry with an id, in the CFGO namespace, that
 * carries an optional ConfigNamedValues child. Parsing goes through the static FACTORY, which
 * calls the private element constructor; other code builds instances with the id constructor or
 * the copy constructor. The child may be null, and validate, createElement and buildString each
 * handle that case. getNamedValues creates an empty child on demand, so callers going through
 * HasNamedValues always get an object.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.HasNamedValues;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;UIBranding&gt;.
 */
public class CFGUIBranding
        extends ConfigIdBase
        implements HasNamedValues
{
    private static final String TAG_NAME = "UIBranding";

    /**
     * An anonymous factory bound to the tag name; within this class it is the only caller of the
     * private element constructor.
     */
    private static final XMLBaseFactory<CFGUIBranding> FACTORY = new CFGFactoryBase<CFGUIBranding>(TAG_NAME)
    {
        @Override
        public CFGUIBranding newInstance(Element element)
        {
            return new CFGUIBranding(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGUIBranding> getFactory()
    {
        return FACTORY;
    }

    /**
     * Null until it is read from a child, set, or created by getNamedValues.
     */
    private ConfigNamedValues m_namedValuesElement;

    public CFGUIBranding(String id, String displayName)
    {
        super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGUIBranding(CFGUIBranding that)
    {
        super(that);
        // A present child is copied with its copy constructor, so the two instances do not share
        // one ConfigNamedValues object.
        m_namedValuesElement = (null != that.m_namedValuesElement) ? new ConfigNamedValues(that.m_namedValuesElement) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGUIBranding(Element element)
    {
        super(element);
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

    @Override
    public ConfigNamedValues getNamedValues()
    {
        // Lazily creates an empty set in this element's namespace. From then on the field is
        // non-null, so createElement passes it to append even if nothing was added.
        if (null == getNamedValuesElement())
        {
            setNamedValuesElement(new ConfigNamedValues(getNamespace()));
        }
        return getNamedValuesElement();
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        // Named values are validated only when the child exists; a missing child is not reported
        // here.
        super.validate(messages);
        if (null != m_namedValuesElement)
        {
            validate(messages, Collections.singleton(m_namedValuesElement));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        if (null != m_namedValuesElement)
        {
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
