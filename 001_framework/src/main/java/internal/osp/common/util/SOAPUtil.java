package internal.osp.common.util;

import internal.atlaslite.jcce.xml.exception.XmlElementMissingException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP envelope helpers (SOAP 1.1 and 1.2).
 */
public final class SOAPUtil {
    /**
     * SOAP 1.1 envelope namespace.
     */
    public static final String SOAP11_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * SOAP 1.2 envelope namespace.
     */
    public static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";

    private static final Namespace NS_11 = Namespace.get(SOAP11_NS, "soap");
    private static final Namespace NS_12 = Namespace.get(SOAP12_NS, "soap12");

    public static final QName QNAME_ENVELOPE_11 = new QName("Envelope", NS_11);
    public static final QName QNAME_ENVELOPE_12 = new QName("Envelope", NS_12);
    public static final QName QNAME_HEADER_11 = new QName("Header", NS_11);
    public static final QName QNAME_HEADER_12 = new QName("Header", NS_12);
    public static final QName QNAME_BODY_11 = new QName("Body", NS_11);
    public static final QName QNAME_BODY_12 = new QName("Body", NS_12);
    public static final QName QNAME_FAULT_11 = new QName("Fault", NS_11);
    public static final QName QNAME_FAULT_12 = new QName("Fault", NS_12);
    /**
     * SOAP 1.1 fault children are unqualified, hence the null namespace.
     */
    public static final QName QNAME_FAULTCODE = new QName("faultcode", Namespace.NULL);
    public static final QName QNAME_FAULTSTRING = new QName("faultstring", Namespace.NULL);
    public static final QName QNAME_FAULTACTOR = new QName("faultactor", Namespace.NULL);

    private SOAPUtil() {
    }

    /**
     * Wraps a document's root element in a SOAP 1.1 envelope and body, in
     * place; a document that already is a SOAP envelope stays as it is.
     *
     * @param document document
     */
    public static void wrapEnvelope(Document document) {
        Element content = document.getDocumentElement();
        // An envelope of either version counts, so wrapping twice does not nest envelopes.
        if (content != null && (QNAME_ENVELOPE_11.matches(content) || QNAME_ENVELOPE_12.matches(content))) {
            return;
        }
        // A new envelope is always SOAP 1.1.
        Element envelope = document.createElementNS(SOAP11_NS, "soap:Envelope");
        Element body = document.createElementNS(SOAP11_NS, "soap:Body");
        envelope.appendChild(body);
        if (content != null) {
            // The root must be replaced while it is still the document's child. Appending it to
            // the body first would detach it, and replaceChild would then fail to find it.
            document.replaceChild(envelope, content);
            body.appendChild(content);
        } else {
            // A document without a root element gets an empty envelope.
            document.appendChild(envelope);
        }
    }

    /**
     * Replaces a SOAP envelope by the first element of its body, in place.
     *
     * @param document document holding a SOAP envelope
     * @throws XmlElementMissingException if the envelope has no body or the
     *                                    body no element
     */
    public static void peelEnvelope(Document document) throws XmlElementMissingException {
        Element envelope = document.getDocumentElement();
        // The SOAP 1.1 body is looked for first, then the 1.2 body; the envelope's own name is not
        // checked.
        Element body = XMLUtil.getChildElementNS(envelope, QNAME_BODY_11);
        if (body == null) {
            body = XMLUtil.getChildElementNS(envelope, QNAME_BODY_12);
        }
        if (body == null) {
            throw new XmlElementMissingException("Body");
        }
        Element content = null;
        // Only the first element child is kept. Text, comments, further elements and any header
        // are dropped with the envelope.
        for (Node child = body.getFirstChild(); child != null && content == null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                content = (Element) child;
            }
        }
        if (content == null) {
            throw new XmlElementMissingException("Body content");
        }
        body.removeChild(content);
        document.replaceChild(content, envelope);
    }

    /**
     * Builds a SOAP 1.1 server fault for a failure.
     *
     * @param failure failure
     * @return fault message
     */
    public static Document createSOAPFaultResponse(Throwable failure) {
        String message = failure.getMessage();
        // A failure without a message reports its class name, so the fault string is never null.
        return createSOAPFaultResponse(message == null ? failure.getClass().getName() : message, null);
    }

    /**
     * Builds a SOAP 1.1 server fault.
     *
     * @param faultString fault string
     * @param detail      detail text; may be <code>null</code>
     * @return fault message
     */
    public static Document createSOAPFaultResponse(String faultString, String detail) {
        Document document = XMLUtil.newDocument();
        Element envelope = document.createElementNS(SOAP11_NS, "soap:Envelope");
        document.appendChild(envelope);
        Element body = document.createElementNS(SOAP11_NS, "soap:Body");
        envelope.appendChild(body);
        Element fault = document.createElementNS(SOAP11_NS, "soap:Fault");
        body.appendChild(fault);
        Element code = document.createElementNS(null, "faultcode");
        // The "soap" prefix in this value resolves only because the envelope is created with that
        // prefix for the SOAP 1.1 namespace.
        code.setTextContent("soap:Server");
        fault.appendChild(code);
        Element string = document.createElementNS(null, "faultstring");
        string.setTextContent(faultString);
        fault.appendChild(string);
        if (detail != null) {
            Element detailElement = document.createElementNS(null, "detail");
            detailElement.setTextContent(detail);
            fault.appendChild(detailElement);
        }
        return document;
    }
}
