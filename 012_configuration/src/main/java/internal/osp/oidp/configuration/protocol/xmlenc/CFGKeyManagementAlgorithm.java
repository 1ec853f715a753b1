/*
 * Describes which key transport algorithm applies to keys of one type, with the RSA-OAEP parts
 * held as three child objects: a digest method, a mask generation function and OAEP parameters.
 * The key type and the algorithm are plain attributes, while each child is parsed from the
 * element's content by its own factory. The getters create a missing child, empty, on first use,
 * so a getter never returns null. The copy constructor and createElement both go through those
 * getters, which means either call can fill in empty children on the object it reads. Validation
 * and the text dump cover only the two attributes.
 */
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
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;KeyManagementAlgorithm&gt;: the key transport algorithm to use for keys of one type, with its RSA-OAEP settings.
 */
public class CFGKeyManagementAlgorithm
        extends XMLBase
{
    private static final String TAG_NAME = "KeyManagementAlgorithm";

    private static final String ATTR_KEY_TYPE = "keyType";

    private static final String ATTR_ALGORITHM = "algorithm";

    /**
     * Both attributes are declared as strings; the children are not listed here.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_KEY_TYPE),
            new AttrDefString(ATTR_ALGORITHM));

    /**
     * Bound to the tag name; parsed elements reach the private constructor only through this
     * factory.
     */
    private static final XMLBaseFactory<CFGKeyManagementAlgorithm> FACTORY = new CFGFactoryBase<CFGKeyManagementAlgorithm>(TAG_NAME)
    {
        @Override
        public CFGKeyManagementAlgorithm newInstance(Element element)
        {
            return new CFGKeyManagementAlgorithm(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGKeyManagementAlgorithm> getFactory()
    {
        return FACTORY;
    }

    private String m_keyType;
    private String m_algorithm;

    /**
     * The three children stay null here; each is created empty by its getter when first read.
     */
    public CFGKeyManagementAlgorithm(String keyType, String algorithm)
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
        m_keyType = keyType;
        m_algorithm = algorithm;
    }

    public CFGKeyManagementAlgorithm(CFGKeyManagementAlgorithm that)
    {
        super(that);
        m_keyType = that.m_keyType;
        m_algorithm = that.m_algorithm;
        // Each child is read through the source's getter, so a child missing on the source is
        // first created there, empty, and then copied into a new object owned by this instance.
        m_digestMethod = new CFGDigestMethod(that.getDigestMethod());
        m_mgf = new CFGMGF(that.getMGF());
        m_oaepParams = new CFGOAEPparams(that.getOAEPparams());
    }

    private CFGKeyManagementAlgorithm(Element element)
    {
        super(element);
        m_keyType = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_KEY_TYPE);
        m_algorithm = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ALGORITHM);
        // Each child is looked up in the element with its own factory; if a lookup gives null, the
        // getter later replaces it with an empty child.
        m_digestMethod = newInstance(element, CFGDigestMethod.getFactory());
        m_mgf = newInstance(element, CFGMGF.getFactory());
        m_oaepParams = newInstance(element, CFGOAEPparams.getFactory());
    }

    public String getKeyType()
    {
        return m_keyType;
    }

    public void setKeyType(String value)
    {
        m_keyType = value;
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
     * These stay null until set, parsed or first read, and each getter replaces null with an empty
     * instance.
     */
    private CFGDigestMethod m_digestMethod;
    private CFGMGF m_mgf;
    private CFGOAEPparams m_oaepParams;

    /**
     * Retrieves the digest method; an empty one when none is configured.
     */
    public CFGDigestMethod getDigestMethod()
    {
        // The lazy creation means even reading can change this object: after the first call the
        // field is never null again unless the setter passes null.
        if (null == m_digestMethod)
        {
            m_digestMethod = new CFGDigestMethod();
        }
        return m_digestMethod;
    }

    public void setDigestMethod(CFGDigestMethod value)
    {
        // Null is accepted; the next getDigestMethod call then creates an empty child again.
        m_digestMethod = value;
    }

    /**
     * Retrieves the mask generation function; an empty one when none is configured.
     */
    public CFGMGF getMGF()
    {
        if (null == m_mgf)
        {
            m_mgf = new CFGMGF();
        }
        return m_mgf;
    }

    public void setMGF(CFGMGF value)
    {
        // Null is accepted; getMGF replaces it with an empty child on its next call.
        m_mgf = value;
    }

    /**
     * Retrieves the OAEP parameters; empty ones when none are configured.
     */
    public CFGOAEPparams getOAEPparams()
    {
        if (null == m_oaepParams)
        {
            m_oaepParams = new CFGOAEPparams();
        }
        return m_oaepParams;
    }

    public void setOAEPparams(CFGOAEPparams value)
    {
        // Null is accepted; getOAEPparams replaces it with empty parameters on its next call.
        m_oaepParams = value;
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
        // The attributes come first. The children are then appended in a fixed order: digest
        // method, mask generation function, then OAEP parameters. Going through the getters means
        // appendIfNotEmpty never receives null.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_KEY_TYPE, m_keyType);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALGORITHM, m_algorithm);
        appendIfNotEmpty(element, getDigestMethod());
        appendIfNotEmpty(element, getMGF());
        appendIfNotEmpty(element, getOAEPparams());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Only the key type and the algorithm appear here; the children are not shown.
        StringUtil.toString(sb, "Key type", m_keyType, indent + 1);
        StringUtil.toString(sb, "Algorithm", m_algorithm, indent + 1);
        return sb;
    }
}
