/*
 * Represents the WS-Addressing To header as a single string value in the WSA namespace. New
 * headers are built from a string, and parsed ones come from the shared factory through the
 * protected constructor. getTo and setTo read and write the same inherited value, and
 * getValueLabel supplies the fixed label "To".
 */
package internal.osp.oidp.service.wsaddressing.schema;

import internal.atlaslite.jcce.xml.w3c.ConfigSingleValue;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.wsaddressing.WSAConstants;

import org.w3c.dom.Element;

public class WSATo extends ConfigSingleValue {

    /**
     * XML tags and attributes
     */
    private static final String ELEMENT_TO  = "To";

    /**
     * XML factory
     */
    public static XMLBaseFactory<WSATo> getFactory() {
        return FACTORY;
    }
    /**
     * The factory is keyed on the element name "To" and wraps each parsed element with the
     * protected constructor.
     */
    private static final XMLBaseFactory<WSATo> FACTORY = new WSABaseFactory<WSATo>(ELEMENT_TO) {
        @Override
        public WSATo newInstance(final Element elem) {
            return new WSATo(elem);
        }
    };

    public WSATo(final String strTo) {
        super(strTo, ELEMENT_TO, WSAConstants.WSA_NS);
    }
    
    protected WSATo(final Element elem) {
        super(elem);
    }
    /**
     * Return the xs:anyURI.
     */    
    public String getTo() {
        return (this.getValue());
    }

    /**
     * @param strTo the xs:anyURI to set
     */
    public void setTo(final String strTo) {
        setValue(strTo);
    }
    
    protected String getValueLabel() {
        return "To";
    }
}
