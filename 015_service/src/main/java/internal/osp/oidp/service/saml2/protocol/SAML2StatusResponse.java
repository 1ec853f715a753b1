/*
 * Serves as the base class for SAML responses that carry an InResponseTo reference and a Status.
 * An outgoing response is built from fields, while an incoming one is parsed from a DOM element.
 * Each status setter replaces the whole status with a new SAML2Status built from a top-level code
 * and an optional nested code. getStatus creates a default status when none is set, so readers,
 * validation, serialization and printing all see a status object. On output, the superclass
 * content comes first, then the InResponseTo attribute is set, then the Status is appended.
 */
package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The abstract super class for all message responses in SAML.
 *
 */
public abstract class SAML2StatusResponse
    extends SAML2Message
{
    /** The InResponseTo attribute. */
    private String m_InResponseTo;

    /** The status. */
    private SAML2Status m_status;

    /**
     * Builds a response to send. No status is set here, so the caller should pick one with a
     * setStatus... method, or getStatus will supply a default.
     */
    protected SAML2StatusResponse(MeProvider meProvider,
                                  String tag,
                                  SAML2TrustedProvider provider,
                                  String providerId,
                                  String inResponseTo,
                                  String binding,
                                  NIDPAuthenticationService service,
                                  Properties securityProperties)
    {
        super(meProvider, tag, provider, providerId, binding, service, securityProperties);
        setInResponseTo(inResponseTo);
    }

    protected SAML2StatusResponse(Element element,
                                  MeProvider meProvider,
                                  String tag,
                                  NIDPAuthenticationService service,
                                  Properties securityProperties)
    {
        super(element, meProvider, tag, service, securityProperties);
        // The attribute value is stored exactly as read, and the Status child is read with
        // newRequiredInstance.
        setInResponseTo(XMLUtil.getAttributeNS(element, Namespace.NULL, "InResponseTo"));
        setStatus(newRequiredInstance(element, SAML2Status.getFactory()));
    }

    /**
     * Marks this message as a response for the SAML2Message base class.
     */
    @Override
    protected boolean isRequest()
    {
        return false;
    }

    public String getInResponseTo()
    {
        return m_InResponseTo;
    }

    protected void setInResponseTo(String inResponseTo)
    {
        m_InResponseTo = inResponseTo;
    }

    public boolean hasStatus()
    {
        // Checks the field directly, so unlike getStatus it does not create a default status.
        return m_status != null;
    }

    public void setStatus(SAML2Status status)
    {
        m_status = status;
    }

    public SAML2Status getStatus()
    {
        if (m_status == null)
        {
            // Creates the status lazily and keeps it, so later calls and setters share this one
            // object.
            m_status = new SAML2Status();
        }

        return m_status;
    }

    public boolean isPartialStatus()
    {
        // Returns true only when the nested code is PartialLogout. For example, Responder with
        // PartialLogout gives true, and Success with no nested code gives false.
        SAML2StatusCode statusCode = getStatus().getStatusCode();
        if (statusCode == null)
        {
            return false;
        }

        String value = statusCode.getSecondLevelStatus();
        if (value == null)
        {
            return false;
        }

        // The match is case-sensitive, unlike the equalsIgnoreCase checks in SAML2StatusCode.
        return value.equals("urn:oasis:names:tc:SAML:2.0:status:PartialLogout");
    }

    public boolean isStatusSuccess()
    {
        SAML2Status status = getStatus();
        // The result comes from SAML2Status.getSuccess on the status returned by getStatus.
        return null != status ? status.getSuccess() : false;
    }

    public void setStatusSuccess()
    {
        setStatus(new SAML2Status("urn:oasis:names:tc:SAML:2.0:status:Success"));
    }

    public void setStatusSuccess(String nestedStatusCode)
    {
        setStatus(new SAML2Status("urn:oasis:names:tc:SAML:2.0:status:Success", nestedStatusCode));
    }

    public void setStatusErrorVersionMismatch()
    {
        setStatus(new SAML2Status("urn:oasis:names:tc:SAML:2.0:status:VersionMismatch"));
    }

    public void setStatusErrorRequestor()
    {
        setStatus(new SAML2Status("urn:oasis:names:tc:SAML:2.0:status:Requester"));
    }

    public void setStatusErrorRequestor(String nestedStatusCode)
    {
        setStatus(new SAML2Status("urn:oasis:names:tc:SAML:2.0:status:Requester", nestedStatusCode));
    }

    public void setStatusErrorResponder()
    {
        setStatus(new SAML2Status("urn:oasis:names:tc:SAML:2.0:status:Responder"));
    }

    public void setStatusErrorResponder(String nestedStatusCode)
    {
        setStatus(new SAML2Status("urn:oasis:names:tc:SAML:2.0:status:Responder", nestedStatusCode));
    }

    public void setStatusAuthnFailed()
    {
        // Puts AuthnFailed as the second-level code under Responder.
        setStatus(new SAML2Status("urn:oasis:names:tc:SAML:2.0:status:Responder",
                "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed"));
    }

    public void setStatusNoPassive()
    {
        // Puts NoPassive as the second-level code under Responder.
        setStatus(new SAML2Status("urn:oasis:names:tc:SAML:2.0:status:Responder",
                "urn:oasis:names:tc:SAML:2.0:status:NoPassive"));
    }

    public void setStatusErrorRequestDenied()
    {
        // Delegates to setStatusErrorResponder, so RequestDenied becomes the second-level code
        // under Responder.
        setStatusErrorResponder("urn:oasis:names:tc:SAML:2.0:status:RequestDenied");
    }

    public void setStatusErrorInvalidNameIDPolicy()
    {
        setStatusErrorResponder("urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy");
    }

    public void setStatusUnknownPrincipal()
    {
        setStatusErrorResponder("urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal");
    }

    public void setStatusInvalidNameIDPolicy()
    {
        setStatusErrorResponder("urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy");
    }

    public void setStatusInvalidAuthnContextPolicy()
    {
        // Maps an unmet authentication-context policy to NoAuthnContext under Responder.
        setStatusErrorResponder("urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext");
    }

    /**
     * Validates the child object.
     *
     * @see internal.atlaslite.jcce.validation.Validatable#validate(internal.atlaslite.jcce.validation.ValidationMessages)
     */
    @Override
    public void validate(ValidationMessages messages)
    {
        // The try-with-resources block closes the pushed context, even when a nested validation
        // throws.
        try (ValidationMessages context = messages.pushContext(this))
        {
            super.validate(context);

            if (getStatus() == null)
            {
                context.addError("No Status.");
            }

            // Delegates the checking of the status and its codes to the status object itself.
            validate(context, getStatus());
        }
    }

    /**
     * @see internal.osp.oidp.service.saml2.protocol.SAML2Message#createElement(org.w3c.dom.Document)
     */
    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "InResponseTo", getInResponseTo());
        // The Status is appended after the superclass children, so it follows them in the element.
        append(element, getStatus());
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

        StringUtil.toString(sb, "In response to", getInResponseTo(), indent + 1);
        // Uses getStatus, so printing a response with no status set also creates and keeps a
        // default one.
        StringUtil.toString(sb, getStatus(), indent + 1);

        return sb;
    }
}
