/*
 * Represents a WS-Addressing ReplyTo header as an endpoint reference named "ReplyTo". All content
 * handling is inherited from WSAEndpointReferenceType, and the shared factory passes parsed
 * elements to the protected constructor.
 */
package internal.osp.oidp.service.wsaddressing.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import org.w3c.dom.Element;

public class WSAReplyTo extends WSAEndpointReferenceType {

    /**
     * XML tags and attributes
     */
    private static final String ELEMENT_REPLYTO  = "ReplyTo";

    /**
     * XML factory
     */
    public static XMLBaseFactory<WSAReplyTo> getFactory() {
        return FACTORY;
    }
    private static final XMLBaseFactory<WSAReplyTo> FACTORY = new WSABaseFactory<WSAReplyTo>(ELEMENT_REPLYTO) {
        @Override
        public WSAReplyTo newInstance(final Element elem) {
            return new WSAReplyTo(elem);
        }
    };

    /**
     * Constructor
     */
     public WSAReplyTo() {
        super(ELEMENT_REPLYTO);
     }

    protected WSAReplyTo(final Element elem) {
        super(elem);
    }
}
