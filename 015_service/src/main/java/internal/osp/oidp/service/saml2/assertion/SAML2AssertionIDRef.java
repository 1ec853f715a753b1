package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Refers to an assertion by its identifier.
 */
public final class SAML2AssertionIDRef extends XMLBase
{
    /**
     * Builds references from parsed AssertionIDRef elements through the private constructor.
     */
    private static final XMLBaseFactory<SAML2AssertionIDRef> FACTORY =
        new SAML2BaseFactory<SAML2AssertionIDRef>("AssertionIDRef")
        {
            @Override
            public SAML2AssertionIDRef newInstance(Element elem)
            {
                return new SAML2AssertionIDRef(elem);
            }
        };

    /** The referenced assertion identifier. */
    private final String m_id;

    /**
     * Obtains a factory that creates new instances of this object.
     *
     * @return A factory that creates new instances of this object.
     */
    public static XMLBaseFactory<SAML2AssertionIDRef> getFactory()
    {
        return FACTORY;
    }

    /**
     * Create a reference to an assertion.
     *
     * @param id the assertion identifier
     */
    public SAML2AssertionIDRef(final String id)
    {
        super("AssertionIDRef", SAML2AssertionConstants.SAML_NS);
        m_id = id;
    }

    private SAML2AssertionIDRef(final Element that)
    {
        super(that);
        // The identifier is the element's text content.
        m_id = t_getText(that);
    }

    /**
     * @return the referenced assertion identifier
     */
    public String getId()
    {
        return m_id;
    }

    @Override
    public Element createElement(final Document document)
    {
        final Element element = super.createElement(document);
        // The text comes from getId, so a parsed reference and a constructed one are written the
        // same way.
        XMLUtil.setText(element, getId());
        return element;
    }
}
