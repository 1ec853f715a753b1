/*
 * Holds OAEP parameters as raw bytes and stores them in the element as base64 text. The byte-array
 * constructor, the setter and the getter each clone the array. Parsing trims the element text and
 * decodes it with the MIME decoder, while writing and the text dump use the plain encoder. A null
 * or zero-length array makes the instance empty, and an empty instance writes an element with no
 * text.
 */
package internal.osp.oidp.configuration.protocol.xmlenc;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;OAEPparams&gt;: the OAEP parameters (base64 text) of RSA-OAEP key transport.
 */
public class CFGOAEPparams
        extends XMLBase
{
    private static final String TAG_NAME = "OAEPparams";

    /**
     * Bound to the tag name; parsed elements reach the private constructor only through this
     * factory.
     */
    private static final XMLBaseFactory<CFGOAEPparams> FACTORY = new CFGFactoryBase<CFGOAEPparams>(TAG_NAME)
    {
        @Override
        public CFGOAEPparams newInstance(Element element)
        {
            return new CFGOAEPparams(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAEPparams> getFactory()
    {
        return FACTORY;
    }

    public CFGOAEPparams(byte[] params)
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
        // Cloned, so later changes to the caller's array do not reach this object.
        m_params = (null != params) ? params.clone() : null;
    }

    public CFGOAEPparams(CFGOAEPparams that)
    {
        super(that);
        m_params = that.m_params;
    }

    private CFGOAEPparams(Element element)
    {
        super(element);
        String text = XMLUtil.getText(element);
        // The MIME decoder skips line breaks and other characters outside the base64 alphabet, and
        // it throws IllegalArgumentException on malformed input. Text that StringUtil.isDefined
        // rejects leaves the parameters null.
        m_params = StringUtil.isDefined(text) ? Base64.getMimeDecoder().decode(text.trim()) : null;
    }

    private byte[] m_params;

    /**
     * Creates an empty instance (no parameters).
     */
    public CFGOAEPparams()
    {
        this((byte[]) null);
    }

    /**
     * Retrieves the OAEP parameters; <code>null</code> when there are none.
     */
    public byte[] getParams()
    {
        // Returns a clone, so changing the returned array leaves the stored parameters unchanged.
        return (null != m_params) ? m_params.clone() : null;
    }

    public void setParams(byte[] value)
    {
        // Cloned for the same reason as in the constructor.
        m_params = (null != value) ? value.clone() : null;
    }

    @Override
    public boolean isEmpty()
    {
        // Null and a zero-length array both count as empty, so after setParams(new byte[0])
        // createElement writes no text.
        return null == m_params || 0 == m_params.length;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // The plain encoder puts everything on one line; for example, the bytes 01 02 03 are shown
        // as AQID.
        StringUtil.toString(sb, "Params", (null != m_params) ? Base64.getEncoder().encodeToString(m_params) : null, indent + 1);
        return sb;
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Text is written only when parameters exist; an empty instance yields a bare element.
        if (!isEmpty())
        {
            XMLUtil.setText(element, Base64.getEncoder().encodeToString(m_params));
        }
        return element;
    }

}
