package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a SAML2 status element.
 */
public final class SAML2Status extends XMLBase
{
    private static final String TAG_DETAIL_MESSAGE = "DetailMessage";

    private static final XMLBaseFactory<SAML2Status> FACTORY = new SAML2PFactoryBase<SAML2Status>("Status")
    {
        @Override
        public SAML2Status newInstance(Element elem)
        {
            return new SAML2Status(elem);
        }
    };

    /**
     * Gets a factory.
     *
     * @return the factory
     */
    public static XMLBaseFactory<SAML2Status> getFactory()
    {
        return FACTORY;
    }

    /**
     * Final. Parsed elements must contain a StatusCode, read through newRequiredInstance;
     * constructed instances keep sc as given.
     */
    private final SAML2StatusCode m_StatusCode;
    private String                m_StatusMessage;
    private String                m_StatusDetail;

    /**
     * Default constructor, calls {@code this("urn:oasis:names:tc:SAML:2.0:status:Success")}.
     */
    public SAML2Status()
    {
        this("urn:oasis:names:tc:SAML:2.0:status:Success");
    }

    /**
     * Default constructor.
     *
     * @param sCode the status code of the outer element
     */
    public SAML2Status(String sCode)
    {
        this(sCode, null);
    }

    /**
     * Default constructor.
     *
     * @param sCode the status code of the outer element
     * @param sSubCode the status code of the inner element
     */
    public SAML2Status(String sCode, String sSubCode)
    {
        this(null, null, new SAML2StatusCode(sCode, sSubCode));
    }

    /**
     * Default constructor.
     *
     * @param sMessage the message
     * @param sDetail the details of the message
     * @param sc the status code
     */
    public SAML2Status(String sMessage, String sDetail, SAML2StatusCode sc)
    {
        super("Status", SAML2PConstants.SAMLP_NS);
        m_StatusCode = sc;
        setStatusMessage(sMessage);
        setStatusDetail(sDetail);
    }

    /**
     * Private constructor used by the factory.
     * @param elem the element
     */
    private SAML2Status(Element elem)
    {
        super(elem);
        m_StatusCode = newRequiredInstance(elem, SAML2StatusCode.getFactory());
        setStatusMessage(XMLUtil.getNS(elem, getNamespace(), "StatusMessage"));
        // The loop ends with an unconditional break, so it runs at most once and only the first
        // StatusDetail child is read.
        for (Element e = XMLUtil.getChildElementNS(elem, SAML2PConstants.QNAME_STATUS_DETAIL); e != null;)
        {
            StringBuilder sb = null;

            // The text of every child element is joined with newlines, and children whose text is
            // not defined are skipped. For example, children with text "a" and "b" give "a\nb".
            for (Element subElem : (Collection<Element>) (Collection) XMLUtil.getChildElements(e))
            {
                String sValue = XMLUtil.getText(subElem);

                if (StringUtil.isDefined(sValue))
                {
                    if (sb == null)
                    {
                        sb = new StringBuilder();
                    }
                    else if (sb.length() > 0)
                    {
                        sb.append('\n');
                    }
                    sb.append(sValue);
                }
            }
            // When no child has defined text, the detail stays null.
            if (sb != null)
            {
                setStatusDetail(sb.toString());
            }
            break;
        }
    }

    /**
     * Determines whether or not the inner status code is a success.
     *
     * @return true if the status code is a success, false otherwise
     */
    public boolean getSuccess()
    {
        return m_StatusCode.getSuccess();
    }

    /**
     * Returns the inner status code.
     *
     * @return the inner status code
     */
    public SAML2StatusCode getStatusCode()
    {
        return m_StatusCode;
    }

    /**
     * Returns the status message.
     * @return the status message
     */
    public String getStatusMessage()
    {
        return m_StatusMessage;
    }

    /**
     * Returns the status detail.
     * @return the status detail
     */
    public String getStatusDetail()
    {
        return m_StatusDetail;
    }

    /**
     * Sets the status detail.
     * @param sDetail the status detail
     */
    public void setStatusDetail(String sDetail)
    {
        m_StatusDetail = sDetail;
    }

    /**
     * Sets the status message.
     * @param sMsg the status message
     */
    protected void setStatusMessage(String sMsg)
    {
        m_StatusMessage = sMsg;
    }

    /** {@inheritDoc} */
    @Override
    public void validate(ValidationMessages valMsgs)
    {
        try (ValidationMessages vmStatus = valMsgs.pushContext(this))
        {
            super.validate(vmStatus);
            validate(vmStatus, getStatusCode());
        }
    }

    /** {@inheritDoc} */
    @Override
    public Element createElement(Document doc)
    {
        Element result = super.createElement(doc);

        // Children are written in the SAML 2.0 schema order: StatusCode, then StatusMessage, then
        // StatusDetail.
        append(result, getStatusCode());
        if (StringUtil.isDefined(getStatusMessage()))
        {
            XMLUtil.setNS(result, getNamespace(), "StatusMessage", getStatusMessage());
        }
        if (StringUtil.isDefined(getStatusDetail()))
        {
            // The detail is written as a single DetailMessage child in no namespace. A detail
            // parsed from several children therefore comes back out as one element holding the
            // newline-joined text.
            Element statusDetail = XMLUtil.appendChildNS(result, SAML2PConstants.QNAME_STATUS_DETAIL);

            XMLUtil.setNS(statusDetail, Namespace.NULL, TAG_DETAIL_MESSAGE, getStatusDetail());
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public StringBuilder buildString(StringBuilder sb, int p)
    {
        sb = super.buildString(sb, p);
        StringUtil.toString(sb, getStatusCode(), p + 1);
        StringUtil.toString(sb, "Detail", getStatusDetail(), p + 1);
        StringUtil.toString(sb, "Message", getStatusMessage(), p + 1);
        return sb;
    }
}
