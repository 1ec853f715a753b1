/*
 * Represents a TokenType element that carries one string value in the WST_NS namespace. Callers
 * create new values with the public string constructor. The static factory from getFactory turns
 * an existing DOM element into an instance through the protected element constructor.
 */
package internal.osp.oidp.service.wstrust.schema;

import internal.atlaslite.jcce.xml.w3c.ConfigSingleValue;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.wstrust.WSTBaseFactory;
import internal.osp.oidp.service.wstrust.WSTConstants;

import org.w3c.dom.Element;

public class WSTTokenType extends ConfigSingleValue {
    private static final String ELEMENT_TOKEN_TYPE = "TokenType";

    private static final XMLBaseFactory<WSTTokenType> FACTORY = new WSTBaseFactory<WSTTokenType>(ELEMENT_TOKEN_TYPE) {
        @Override
        public WSTTokenType newInstance(Element element) {
            return new WSTTokenType(element);
        }
    };

    public static XMLBaseFactory<WSTTokenType> getFactory() {
        return FACTORY;
    }

    public WSTTokenType(String value) {
        super(value, ELEMENT_TOKEN_TYPE, WSTConstants.WST_NS);
    }

    protected WSTTokenType(Element element) {
        super(element);
    }

    public String getTokenType() {
        return getValue();
    }

    /**
     * Replaces the stored value through the inherited setter, so getTokenType then returns the new
     * string.
     */
    public void setTokenType(String tokenType) {
        setValue(tokenType);
    }

    /**
     * Supplies the readable label for this value to the inherited hook.
     */
    protected String getValueLabel() {
        return "Token Type";
    }
}
