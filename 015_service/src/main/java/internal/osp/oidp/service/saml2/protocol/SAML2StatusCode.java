package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The SAML StatusCode object.
 *
 * @attr Value The status code value.
 *
 * @child StatusCode A second level status code.
 *
 */
public final class SAML2StatusCode
    extends XMLBase
{
    /**
     * Shared parser for StatusCode elements; newInstance builds through the private element
     * constructor, so parsed codes read their Value and any nested code from the DOM.
     */
    private static final XMLBaseFactory<SAML2StatusCode> FACTORY =
        new SAML2PFactoryBase<SAML2StatusCode>("StatusCode")
    {
        @Override
        public SAML2StatusCode newInstance(Element element)
        {
            return new SAML2StatusCode(element);
        }
    };

    /** The Value attribute. */
    private String m_Value;

    /** Second level status. */
    private SAML2StatusCode m_SecondLevelStatus;

    public static XMLBaseFactory<SAML2StatusCode> getFactory()
    {
        return FACTORY;
    }

    /**
     * A code built without arguments is the top-level Success code and has no second level.
     */
    public SAML2StatusCode()
    {
        this("urn:oasis:names:tc:SAML:2.0:status:Success");
    }

    public SAML2StatusCode(String first)
    {
        this(first, (String) null);
    }

    /**
     * A null second value leaves the second level unset rather than creating an empty nested code.
     */
    public SAML2StatusCode(String first, String second)
    {
        this(first, second != null ? new SAML2StatusCode(second) : null);
    }

    /**
     * All public constructors end here, so every built code carries the StatusCode tag in the
     * SAMLP namespace.
     */
    public SAML2StatusCode(String first, SAML2StatusCode second)
    {
        super("StatusCode", SAML2PConstants.SAMLP_NS);
        setValue(first);
        setSecondLevelStatus(second);
    }

    /**
     * Creates a StatusCode.
     *
     * @param element The DOM element that represents the status code.
     */
    private SAML2StatusCode(Element element)
    {
        super(element, "StatusCode", SAML2PConstants.SAMLP_NS);
        setValue(XMLUtil.getAttributeNS(element, Namespace.NULL, "Value"));
        // A nested StatusCode is only read when the top level is not Success, so a second level
        // under a Success code in the input is dropped on parsing.
        if (!getSuccess())
        {
            // The nested code goes through the same factory, so a chain of any depth is parsed
            // recursively, each level stopping at Success.
            setSecondLevelStatus(newInstance(element, getFactory()));
        }
    }

    /**
     * Returns the Value attribute.
     *
     * @return The Value attribute.
     */
    protected String getValue()
    {
        return m_Value;
    }

    /**
     * Sets the Value attribute.
     *
     * @param value The Value attribute.
     */
    protected void setValue(String value)
    {
        m_Value = value;
    }

    /**
     * Sets the second level status code.
     *
     * @param secondLevelStatus The second level status code.
     */
    protected void setSecondLevelStatus(SAML2StatusCode secondLevelStatus)
    {
        m_SecondLevelStatus = secondLevelStatus;
    }

    public boolean getSuccess()
    {
        // The comparison ignores case and is false for a null value, so a code with no Value
        // attribute never counts as success.
        return "urn:oasis:names:tc:SAML:2.0:status:Success".equalsIgnoreCase(getValue());
    }

    public boolean isRequesterError()
    {
        return "urn:oasis:names:tc:SAML:2.0:status:Requester".equalsIgnoreCase(getValue());
    }

    public boolean isResponderError()
    {
        return "urn:oasis:names:tc:SAML:2.0:status:Responder".equalsIgnoreCase(getValue());
    }

    public boolean isVersionMismatchError()
    {
        return "urn:oasis:names:tc:SAML:2.0:status:VersionMismatch".equalsIgnoreCase(getValue());
    }

    /**
     * Returns the top level status value.
     *
     * @return The top level status value.
     */
    public String getTopLevelStatus()
    {
        return m_Value;
    }

    /**
     * Returns the second level status value.
     *
     * @return The second level status value.
     */
    public String getSecondLevelStatus()
    {
        // Returns only the value of the nested code, or null when there is none; deeper levels are
        // not reachable from here.
        return getSecondLevelStatusCode() == null ? null : getSecondLevelStatusCode().getTopLevelStatus();
    }

    /**
     * Returns the second level status code for this top level status.
     *
     * @return The second level status code for this top level status.
     */
    protected SAML2StatusCode getSecondLevelStatusCode()
    {
        return m_SecondLevelStatus;
    }

    /**
     * Sets the top level status value.
     *
     * @param status The top level status.
     */
    public void setTopLevelStatus(String status)
    {
        m_Value = status;
    }

    /**
     * Sets the second level status code.
     *
     * @param status The second level status.
     */
    public void setSecondLevelStatus(String status)
    {
        // Always replaces the nested code with a new one, even when status is null, so the nested
        // code then exists but has no value.
        m_SecondLevelStatus = new SAML2StatusCode(status);
    }

    /**
     * Validates the child object.
     *
     * @see internal.atlaslite.jcce.validation.Validatable#validate(internal.atlaslite.jcce.validation.ValidationMessages)
     */
    @Override
    public void validate(ValidationMessages messages)
    {
        try (ValidationMessages context = messages.pushContext(this))
        {
            super.validate(context);

            // A missing Value is reported as an error, but the nested code is still validated
            // after it.
            if (getValue() == null)
            {
                context.addError("Missing value.");
            }

            validate(context, getSecondLevelStatusCode());
        }
    }

    /**
     * Creates the element and adds the Value attribute and the second level status code.
     *
     * @see internal.atlaslite.jcce.xml.w3c.XMLBase#createElement(org.w3c.dom.Document)
     */
    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "Value", getValue());
        append(element, getSecondLevelStatusCode());
        return element;
    }

    /**
     * Constructs a string value from the fields in the output string builder.
     *
     * @param sb     The output string builder.
     * @param indent The indent level.
     *
     * @return The output string builder.
     */
    @Override
    public StringBuilder buildString(StringBuilder sb, int indent)
    {
        sb = super.buildString(sb, indent);

        StringUtil.toString(sb, "First level", getValue(), indent + 1);
        if (getSecondLevelStatusCode() != null)
        {
            // Only the second level's value is printed; deeper nested codes do not appear in this
            // string.
            StringUtil.toString(sb, "Second level", getSecondLevelStatusCode().getValue(), indent + 1);
        }

        return sb;
    }
}
