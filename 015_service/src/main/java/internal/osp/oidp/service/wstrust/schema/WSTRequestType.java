/*
 * Represents a RequestType element that holds one string value in the WST_NS namespace. New values
 * come from the public string constructor. The shared factory from getFactory wraps existing DOM
 * elements, and its newInstance calls the protected element constructor.
 */
package internal.osp.oidp.service.wstrust.schema;

import internal.atlaslite.jcce.xml.w3c.ConfigSingleValue;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.wstrust.WSTBaseFactory;
import internal.osp.oidp.service.wstrust.WSTConstants;

import org.w3c.dom.Element;

public class WSTRequestType extends ConfigSingleValue {
    private static final String ELEMENT_REQUEST_TYPE = "RequestType";

    /**
     * Built with the same element-name constant as the string constructor, so both creation paths
     * use the same element name.
     */
    private static final XMLBaseFactory<WSTRequestType> FACTORY = new WSTBaseFactory<WSTRequestType>(ELEMENT_REQUEST_TYPE) {
        @Override
        public WSTRequestType newInstance(Element element) {
            return new WSTRequestType(element);
        }
    };

    public static XMLBaseFactory<WSTRequestType> getFactory() {
        return FACTORY;
    }

    public WSTRequestType(String value) {
        super(value, ELEMENT_REQUEST_TYPE, WSTConstants.WST_NS);
    }

    protected WSTRequestType(Element element) {
        super(element);
    }

    public String getRequestType() {
        return getValue();
    }

    public void setRequestType(String attr) {
        this.setValue(attr);
    }

    protected String getValueLabel() {
        return "Request Type";
    }
}
