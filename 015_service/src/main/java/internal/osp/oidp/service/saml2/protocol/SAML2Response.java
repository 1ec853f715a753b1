package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.xml.w3c.XmlSecException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Represents a SAML2 status response message.
 */
public abstract class SAML2Response extends SAML2StatusResponse
{
    private String       m_Target;
    private byte[]       m_originalDocument;

    /**
     * Default constructor.
     *
     * @param tag the local name of the message element
     * @param inResponseTo the request ID to which this message replies to
     * @param srcProvider the source provider of the message
     * @param providerId the ID of the source provider
     * @param binding the SAML2 binding profile
     * @param meProv the provider data
     * @param ciSvc the client service
     * @param config the security properties
     */
    protected SAML2Response(String tag, String inResponseTo, SAML2TrustedProvider srcProvider, String providerId,
                            String binding, MeProvider meProv, NIDPAuthenticationService ciSvc, Properties config)
    {
        // The arguments reach the superclass in a different order than this constructor takes
        // them.
        super(meProv, tag, srcProvider, providerId, inResponseTo, binding, ciSvc, config);
    }

    /**
     * Protected default constructor.
     * @param e the element
     * @param meProv the provider data
     * @param sBinding the SAML2 binding profile
     * @param ciSvc the client service
     * @param config the security properties
     */
    protected SAML2Response(Element e, MeProvider meProv, String sBinding, NIDPAuthenticationService ciSvc, Properties config)
    {
        super(e, meProv, sBinding, ciSvc, config);
    }

    /**
     * Returns false since the message is part of a SAML2 response.
     *
     * @return false
     */
    @Override
    protected boolean isRequest()
    {
        return false;
    }

    /**
     * Returns false to indicate that the message does not have to be signed.
     *
     * @return false
     */
    @Override
    protected boolean mustBeSigned() throws XmlSecException
    {
        // Signing is not required at this level; subclasses can override this to demand it.
        return false;
    }

    /**
     * Returns no location for a response.
     *
     * @param meProv the provider data
     * @param srcInfo the source information
     * @return null
     */
    public String getLocation(MeProvider meProv, String srcInfo)
    {
        return null;
    }

    /**
     * Returns "SAMLResponse".
     *
     * @return "SAMLResponse"
     */
    @Override
    public String getMessageType()
    {
        return "SAMLResponse";
    }
    /**
     * Sets the target for the response.
     *
     * @param sTarget the target
     */
    public void setTarget(String sTarget)
    {
        m_Target = StringUtil.notEmpty(sTarget);
    }

    /**
     * Returns the target for the response.
     *
     * @return the target
     */
    public String getTarget()
    {
        return m_Target;
    }

    /**
     * Sets the original document.
     *
     * @param originalDocument the document
     */
    public void setOriginalDocument(byte[] originalDocument)
    {
        // Stores the array reference as given. Later changes the caller makes to that array show
        // through getOriginalDocument.
        m_originalDocument = originalDocument;
    }

    /**
     * Gets the original document.
     *
     * @return the document
     */
    public byte[] getOriginalDocument()
    {
        // Never returns null: an unset document reads as an empty array, which buildString relies
        // on for the size it prints.
        return m_originalDocument != null ? m_originalDocument : ByteUtil.EMPTY_ARRAY;
    }

    /** {@inheritDoc} */
    @Override
    public StringBuilder buildString(StringBuilder sb, int p)
    {
        sb = super.buildString(sb, p);
        StringUtil.toString(sb, "Target", getTarget(), p + 1);
        StringUtil.toString(sb, "Original document size", getOriginalDocument().length, 0, p + 1);
        return sb;
    }
}
