package internal.osp.oidp.service.protocol.provider.metadata;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlCreationException;
import internal.atlaslite.jcce.xml.w3c.XmlDSig;
import internal.osp.common.crypto.HasPublicKeyDescription;
import internal.osp.common.crypto.KeyUse;

import java.security.cert.X509Certificate;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The parent class from whom key descriptors are derived. A key descriptor
 * describes a certificate and the use of its key.
 */

public abstract class KeyDescriptor
extends XMLBase
implements HasPublicKeyDescription
{
    private static final String  ATTR_USE       = "use";
    protected static final String ATTR_ALGORITHM = "Algorithm";
    /**
     * May be null after the deserializing constructor when KeyInfo is absent or unreadable,
     * although the other constructor rejects a null certificate.
     */
    private X509Certificate m_Cert;
    private KeyUse          m_use;

    /**
     * Constructs a new instance.
     *
     * @param cert PKI certificate.
     */

    protected KeyDescriptor(final X509Certificate cert, final String tagname, final Namespace ns, final KeyUse use)
    {
        super(tagname, ns);
        if (cert == null) {
            throw new IllegalArgumentException("No Certificate for KeyDescriptor");
        }
        // The use is set before the certificate; a null use becomes KeyUse.SIGNING.
        setUse(use);
        setCert(cert);
    }

    /**
     * Deserializing constructor.
     *
     * @param element The DOM element that contains the key descriptor.
     */

    protected KeyDescriptor(final Element element)
    {
        super(element);

        // A missing use attribute defaults to SIGNING, matching setUse's null handling.
        setUse(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_USE, KeyUse.SIGNING));

        final Element keyInfo = XMLUtil.getChildElementNS(element, XmlDSig.KEY_INFO);
        if (keyInfo != null) {
            try {
                final KeyInfo ki = new KeyInfo(keyInfo, XmlDSig.DS_NS.getURI().getValue());
                // A parse error is recorded as a construction message instead of thrown, leaving
                // the certificate null.
                setCert(ki.getX509Certificate());
            } catch (final XMLSecurityException exc) {
                getConstructionMessages().addConstructionMessage(exc);
            }
        }

        // Called last so subclasses can read algorithm-specific data once use and certificate are
        // set.
        parseExtension(element);
    }

    /**
     * Returns the usage of the key described by this descriptor.
     *
     * @return The usage of the key described by this descriptor.
     */

    public KeyUse getUse()
    {
        return m_use;
    }

    /**
     * Sets the usage of the key described by this descriptor.
     *
     * @param use The usage of the key described by this descriptor.
     */

    public void setUse(final KeyUse use)
    {
        m_use = use != null ? use : KeyUse.SIGNING;
    }

    /**
     * Returns the certificate.
     *
     * @return The certificate for this key descriptor.
     */

    public X509Certificate getCertificate()
    {
        return m_Cert;
    }

    /**
     * Returns the certificate.
     *
     * @return The certificate for this key descriptor. Returns null if unset.
     */

    protected X509Certificate getCert()
    {
        return m_Cert;
    }

    /**
     * Sets the certificate.
     *
     * @param cert The X.509 certificate.
     */

    protected void setCert(final X509Certificate cert)
    {
        m_Cert = cert;
    }

    /**
     * Creates an element representing this object.
     *
     * @return The element.
     */

    @Override
    public Element createElement(final Document document)
    {
        final Element e = super.createElement(document);
        XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_USE, getUse());
        // Writes the certificate inside ds:KeyInfo/X509Data, the same structure the deserializing
        // constructor reads back.
        if (getCert() != null) {
            final X509Data x509 = new X509Data(e.getOwnerDocument());
            try {
                x509.addCertificate(getCert());
            } catch (final XMLSecurityException exc) {
                throw new XmlCreationException(getLocalName() + ": Error creating XML representation.", exc);
            }
            final KeyInfo keyInfo = new KeyInfo(e.getOwnerDocument());
            keyInfo.add(x509);
            e.appendChild(keyInfo.getElement());
        }
        appendExtension(e);

        return e;
    }

    /**
     * Appends algorithm-specific data to the key descriptor.
     *
     * @param element The key descriptor element.
     */

    protected void appendExtension(final Element element)
    {
    }

    /**
     * Parses algorithm-specific data from a key descriptor.
     *
     * @param element The key descriptor element.
     */

    protected void parseExtension(final Element element)
    {
    }

    //---------------------------------------------------------------
    //  Associated loggable
    //---------------------------------------------------------------

    /**
     * Returns the name of the object.
     *
     * @return An immutable string that identifies the main attributes of this object. The loggable name of a key
     * descriptor is based on the subject, issuer, and serial number of the key certificate.
     */

    @Override
    public String getLoggableName()
    {
        final StringBuilder sb = new StringBuilder();
        // Use comes first, then subject, issuer and serial (hex) joined with "#" markers, so two
        // descriptors share a name only when all these match.
        sb.append(getUse().toXml());
        if (getCert() == null) {
            sb.append("#no certificate");
        } else {
            sb.append("#subject:").append(getCert().getSubjectDN().getName());
            sb.append("#issuer:").append(getCert().getIssuerDN().getName());
            sb.append("#serial:").append(getCert().getSerialNumber().toString(16));
        }
        return sb.toString();
    }

    /**
     * Creates and returns a formatted string representation of this object.
     *
     * @param output Output buffer; may not be null.
     * @param indent Indent level for first line of output string; may not be less than 0.
     *
     * @return The output buffer.
     */

    @Override
    public StringBuilder buildString(final StringBuilder output, final int indent)
    {
        final StringBuilder result = super.buildString(output, indent);
        if (getCert() != null) {
            StringUtil.toString(result, "Issuer", getCert().getIssuerDN().getName(), indent + 1);
            StringUtil.toString(result, "Subject", getCert().getSubjectDN().getName(), indent + 1);
        } else {
            result.append(StringUtil.getSpaces(indent + 1)).append("X.509 certificate is not available.\n");
        }
        StringUtil.toString(result, "Use", getUse(), indent + 1);
        return result;
    }

    /**
     * Logs visible properties of this object.
     *
     * @param builder Log message builder; may not be null.
     * @param indent  Indentation level.
     */

    public void log(final LogMessageBuilder builder, final int indent)
    {
        log(getCertificate(), getUse(), builder, indent);
    }

    /**
     * Logs visible properties of the certificate.
     *
     * @param key     The certificate to log.
     * @param use     The intended use of the key.
     * @param builder Log message builder; may not be null.
     * @param indent  Indentation level.
     */

    public static void log(final X509Certificate key, final KeyUse use, final LogMessageBuilder builder, final int indent)
    {
        // Nothing is logged unless terse logging is enabled; issuer and signature are added only
        // at verbose level.
        if (builder.isLoggableTerse()) {
            if (key != null) {
                StringUtil.toStringTerse(builder, "Subject", key.getSubjectX500Principal().getName(), indent);
                StringUtil.toStringTerse(builder, "Use", use, indent);
                StringUtil.toStringTerse(builder, "Serial", HexUtil.bytesToHex(key.getSerialNumber().toByteArray()), indent);
                if (builder.isLoggableVerbose()) {
                    StringUtil.toStringVerbose(builder, "Issuer", key.getIssuerX500Principal().getName(), indent);
                    StringUtil.toStringVerbose(builder, "Signature", HexUtil.bytesToHex(key.getSignature(), 24), indent);
                }
            } else {
                StringUtil.messageTerse(builder, "X.509 certificate is not available", indent);
            }
        }
    }
}
