/*
 * Serves as the base for elements whose only content is an algorithm string. Subclasses choose the
 * tag name, while all of them share the namespace CFGOConstants.CFGO_NS. The algorithm is read
 * from and written to an attribute without namespace, declared as a string for validation, and
 * shown as one line of the text dump. Whether an instance counts as empty depends on the algorithm
 * alone.
 */
package internal.osp.oidp.configuration.protocol.xmlenc;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the elements that name an algorithm of RSA-OAEP key transport by its URI.
 */
public abstract class CFGAlgorithmBase
        extends XMLBase
{
    private static final String ATTR_ALGORITHM = "algorithm";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_ALGORITHM));

    private String m_algorithm;

    /**
     * The tag name comes from the subclass; the namespace is the same for every subclass.
     */
    protected CFGAlgorithmBase(String tagName, String algorithm)
    {
        super(tagName, CFGOConstants.CFGO_NS);
        m_algorithm = algorithm;
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGAlgorithmBase(CFGAlgorithmBase that)
    {
        super(that);
        m_algorithm = that.m_algorithm;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGAlgorithmBase(Element element)
    {
        super(element);
        // Read from the attribute without namespace that createElement writes.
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
     * Only the algorithm decides emptiness: the instance is empty when StringUtil.isDefined
     * rejects it.
     */
    @Override
    public boolean isEmpty()
    {
        return !StringUtil.isDefined(m_algorithm);
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // A null result from the superclass passes through unchanged.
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
        // Shown one indent level deeper than the superclass output.
        StringUtil.toString(sb, "Algorithm", m_algorithm, indent + 1);
        return sb;
    }
}
