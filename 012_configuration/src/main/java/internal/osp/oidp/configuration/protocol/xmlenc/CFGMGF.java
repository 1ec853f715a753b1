package internal.osp.oidp.configuration.protocol.xmlenc;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;MGF&gt;: the mask generation function of RSA-OAEP key transport.
 */
public class CFGMGF
        extends XMLBase
{
    private static final String TAG_NAME = "MGF";

    private static final String ATTR_ALGORITHM = "algorithm";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_ALGORITHM));

    private static final XMLBaseFactory<CFGMGF> FACTORY = new CFGFactoryBase<CFGMGF>(TAG_NAME)
    {
        @Override
        public CFGMGF newInstance(Element element)
        {
            return new CFGMGF(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGMGF> getFactory()
    {
        return FACTORY;
    }

    private String m_algorithm;

    public CFGMGF(String algorithm)
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
        m_algorithm = algorithm;
    }

    public CFGMGF(CFGMGF that)
    {
        super(that);
        m_algorithm = that.m_algorithm;
    }

    private CFGMGF(Element element)
    {
        super(element);
        m_algorithm = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ALGORITHM);
    }

    public String getAlgorithm()
    {
        return m_algorithm;
    }

    public void setAlgorithm(String value)
    {
        m_algorithm = value;
    }

    /**
     * Creates an empty instance (no algorithm).
     */
    public CFGMGF()
    {
        this((String) null);
    }

    @Override
    public boolean isEmpty()
    {
        return !StringUtil.isDefined(m_algorithm);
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALGORITHM, m_algorithm);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Algorithm", m_algorithm, indent + 1);
        return sb;
    }
}
