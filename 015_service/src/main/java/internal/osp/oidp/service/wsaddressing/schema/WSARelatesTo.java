/*
 * Models a WS-Addressing RelatesTo element, which holds one text value in the WSA namespace plus
 * an optional RelationshipType attribute that has no namespace. Outgoing instances are built from
 * a string with the public constructor. Parsed instances come through the shared factory, whose
 * newInstance passes the element to the protected constructor, and that constructor also reads the
 * attribute. createElement and buildString first produce the superclass output and then add the
 * relationship type, so the field is the only extra state this class contributes to either form.
 */
package internal.osp.oidp.service.wsaddressing.schema;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.ConfigSingleValue;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.wsaddressing.WSAConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSARelatesTo extends ConfigSingleValue {

    /**
     * XML tags and attributes
     */
    private static final String ELEMENT_RELATESTO           = "RelatesTo";
    private static final String ATTRIBUTE_RELATIONSHIPTYPE  = "RelationshipType";

    /**
     * Holds the RelationshipType attribute; it stays unset unless setRelationshipType is called or
     * the element constructor reads it.
     */
    private String m_strRelationshipType;

    /**
     * XML factory
     */
    public static XMLBaseFactory<WSARelatesTo> getFactory() {
        return FACTORY;
    }
    /**
     * One factory shared by all callers, keyed on the element name "RelatesTo"; parsed elements
     * are routed to the protected constructor so the attribute is captured too.
     */
    private static final XMLBaseFactory<WSARelatesTo> FACTORY = new WSABaseFactory<WSARelatesTo>(ELEMENT_RELATESTO) {
        @Override
        public WSARelatesTo newInstance(final Element elem) {
            return new WSARelatesTo(elem);
        }
    };

    public WSARelatesTo(final String strRelatesTo) {
        super(strRelatesTo, ELEMENT_RELATESTO, WSAConstants.WSA_NS);
    }
    
    protected WSARelatesTo(final Element elem) {
        super(elem);
        // The lookup uses the null namespace, so only an unqualified RelationshipType attribute is
        // read; the result is stored unchanged.
        setRelationshipType(XMLUtil.getAttributeNS(elem, Namespace.NULL, ATTRIBUTE_RELATIONSHIPTYPE));    
    }
    /**
     * Return the RelatesTo String URI.
     */    
     public String getRelatesTo() {
        return (this.getValue());
    }

    /**
     * @param strRelatesTo the RelatesTo URI to set
     */
     public void setRelatesTo(final String strRelatesTo) {
        setValue(strRelatesTo);
    }

  /**
     * @return the relationshipType
     */
    public String getRelationshipType() {
        return m_strRelationshipType;
    }

    /**
     * @param strRelationshipType the relationshipType to set
     */
    public void setRelationshipType(final String strRelationshipType) {
        m_strRelationshipType = strRelationshipType;
    }

    @Override
    public Element createElement(final Document ownerDoc) {
        final Element elem = super.createElement(ownerDoc);
        // Runs after super.createElement so the attribute lands on the same element that already
        // carries the value.
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTRIBUTE_RELATIONSHIPTYPE, this.getRelationshipType());
        return elem;
    }
    
    @Override
    public StringBuilder buildString(final StringBuilder buf, final int indent) {
        final StringBuilder buffer = super.buildString(buf, indent);
        // Indents the extra line one level deeper than the indent the superclass was given.
        final int ix = indent + 1;

        StringUtil.toString(buffer, "Relationship Type", getRelationshipType(), ix);

        return buffer;
    }    
}
