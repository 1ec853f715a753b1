/*
 * Models one SAML 2.0 Attribute: a name, a name-format URI, an optional friendly name, one
 * xsi:type shared by all values, and an ordered list of string values. Instances are built from a
 * name, copied from another attribute, or parsed from a DOM element, and `createElement` writes
 * them back with one `AttributeValue` child per value. `getSerializationBundle` and
 * `setPostConstructorParameters` form a pair that flattens the fields to `&`-separated
 * `key=base64` entries and reads them back. `toVersion1x` maps the attribute onto the SAML 1.x
 * `SAMLAttribute`.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLEncryptableObject;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.assertion.AssertionAttribute;
import internal.osp.oidp.service.attributes.assertion.AssertionMapEntry;
import internal.osp.oidp.service.saml.core.assertion.SAMLAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SAML2Attribute
    extends XMLBase
    implements XMLEncryptableObject, AssertionAttribute
{
    /**
     * Builds each instance with the protected element constructor, passing on the factory's
     * service and security properties. Unlike `createAttribute`, it never picks `XPathAttribute`
     * by name format.
     */
    public static XMLBaseFactory<SAML2Attribute> getFactory(final NIDPAuthenticationService service, final Properties secProps) {
        return new SAML2BaseFactory<SAML2Attribute>("Attribute", service, secProps) {
            public SAML2Attribute newInstance(Element elem) {
                return new SAML2Attribute(elem, getService(), getSecurityProperties());
            }
        };
    }
    
    private final NIDPAuthenticationService m_service; 
    private String m_attrName; 
    private String   m_attrNameFormatURI;
    private String   m_attrFriendlyName; 
    private String   m_attrValueType;
    /**
     * Keeps values in insertion order and allows duplicates. The field is final, so every setter
     * fills or trims this same list rather than replacing it.
     */
    private final Collection<String> m_attrValues;

    /**
     * Holds the xs:string QName, formed with the prefix of the XSD namespace. It is the value type
     * used when none is given.
     */
    private static final String TYPE_DEFAULT = 
        XMLBase.XSD_NS.constructQName("string");
    public static final String ATTRIBUTE_NAME_FORMAT_BASIC = 
        "urn:oasis:names:tc:SAML:2.0:attrname-format:basic";
    public static final String ATTRIBUTE_NAME_FORMAT_URI = 
       "urn:oasis:names:tc:SAML:2.0:attrname-format:uri";
    public static final String ATTRIBUTE_NAME_FORMAT_XPATH = 
        "http://www.w3.org/TR/1999/RECXPath-199911169";
    public static final String ATTRIBUTE_NAME_OID_PREFIX = "urn:oid:";

    /**
     * Starts with the basic name format, the xs:string value type and no values.
     */
    public SAML2Attribute(final String name, final NIDPAuthenticationService service, final Properties secProps) {
        this("Attribute", SAML2AssertionConstants.SAML_NS, name, service, secProps);
    }

    public SAML2Attribute(final SAML2Attribute attr) {
        this(null, null, attr);
    }

    /**
     * Copies each field through its setter, so a null name format in the source becomes basic
     * here. The service is shared by reference, and the values go into this object's own new list.
     */
    public SAML2Attribute(final String elementLName, final Namespace namespace, final SAML2Attribute attr) {
        super(attr, elementLName, namespace);
        m_attrValues = new ArrayList<>();
        m_attrNameFormatURI = ATTRIBUTE_NAME_FORMAT_BASIC;
        m_attrValueType = TYPE_DEFAULT;
        m_service = attr.getService();
        setAttributeName(attr.getAttributeName());
        setAttributeFriendlyName(attr.getAttributeFriendlyName());
        setAttributeNameFormat(attr.getAttributeNameFormatURI());
        setAttributeValueXSType(attr.getAttributeValueXSIType());
        setAttributeValues(attr.getAttributeValues());
    }

    private SAML2Attribute(final String elementLName, final Namespace namespace, final String name, final NIDPAuthenticationService service, final Properties secProps) {    	
        super(elementLName, namespace, secProps);
        m_attrValues = new ArrayList<>();
        m_attrNameFormatURI = ATTRIBUTE_NAME_FORMAT_BASIC;
        m_attrValueType = TYPE_DEFAULT;
        m_service = service;
        setAttributeName(name);
    }

    protected SAML2Attribute(final Element elem, final NIDPAuthenticationService service, final Properties secProps) {
        super(elem, secProps);
        m_attrValues = new ArrayList<>();
        m_attrNameFormatURI = ATTRIBUTE_NAME_FORMAT_BASIC;
        // Starts as null rather than the default, so the loop below can tell whether any value
        // carried an xsi:type.
        m_attrValueType = null;
        m_service = service;
        setAttributeName(XMLUtil.getAttributeNS(elem, Namespace.NULL, "Name"));
        // Falls back to basic when the element has no `NameFormat` attribute.
        setAttributeNameFormat(XMLUtil.getAttributeNS(elem, Namespace.NULL, "NameFormat", ATTRIBUTE_NAME_FORMAT_BASIC));
        setAttributeFriendlyName(XMLUtil.getAttributeNS(elem, Namespace.NULL, "FriendlyName"));
        // Uses a raw double cast to view the returned collection as elements. Values are read in
        // document order.
        for( Element valueElem : (Collection<Element>) (Collection) XMLUtil.getChildElementsNS(elem, SAML2AssertionConstants.SAML_NS, "AttributeValue") )
        {
            // Only the first value's xsi:type is kept, and only while the current type is null.
            // The type starts out null, so while values carry no xsi:type the check passes again
            // on the next value. The xs:string default is applied after the loop.
            if( getAttributeValueXSIType() == null )
                setAttributeValueXSType(XMLUtil.getAttributeNS(valueElem, XMLBase.XSI_NS, "type"));
            addAttributeValue(XMLUtil.getElementTextContent(valueElem));
        }
        if( getAttributeValueXSIType() == null )
            setAttributeValueXSType(TYPE_DEFAULT);
    }

    protected NIDPAuthenticationService getService() {
        return m_service;
    }

    public static SAML2Attribute createLdapProfileAttribute(final String oid, final String friendlyName, final NIDPAuthenticationService service, final Properties secProps) {
        final SAML2Attribute attr = new SAML2Attribute("urn:oid:" + oid, service, secProps);
        attr.setAttributeNameFormat(ATTRIBUTE_NAME_FORMAT_URI);
        attr.setAttributeFriendlyName(friendlyName);
        return attr;
    }

    /**
     * Orders by name format first, then by name. If both formats are null or equal, the names
     * decide. Otherwise a null format sorts first, and then the formats compare as strings; for
     * example basic sorts before uri, since `b` < `u`. A null name on either side throws
     * `NullPointerException` in `String.compareTo`.
     */
    public int nameCompare(final SAML2Attribute attr) {
        final String fmt1 = getAttributeNameFormatURI();
        final String fmt2 = attr.getAttributeNameFormatURI();
        if (fmt1 == null && fmt2 == null || fmt1 != null && fmt2 != null && fmt1.equals(fmt2)) {
            return getAttributeName().compareTo(attr.getAttributeName());
        }
        if (fmt1 == null) {
            return -1;
        }
        else if (fmt2 == null) {
            return 1;
        }
        else {
            return fmt1.compareTo(fmt2);
        }
    }

    /**
     * Considers only name format and name; friendly name, type and values are ignored.
     */
    public boolean nameEquals(final SAML2Attribute attr) {
        return nameCompare(attr) == 0;
    }

    /**
     * Needs both the URI name format and the `urn:oid:` prefix. A null name throws here.
     */
    public boolean isLdapProfile() {
        return ATTRIBUTE_NAME_FORMAT_URI.equals(getAttributeNameFormatURI()) && getAttributeName().startsWith("urn:oid:");
    }

    public boolean isXPathProfile() {
        return ATTRIBUTE_NAME_FORMAT_XPATH.equals(getAttributeNameFormatURI());
    }

    /**
     * Reads the raw `NameFormat` without a default, so a missing format is never taken as XPath.
     */
    public static SAML2Attribute createAttribute(final Element elem, final NIDPAuthenticationService service, final Properties secProps) {
        final String attributeNameFormat =
                XMLUtil.getAttributeNS(elem, Namespace.NULL, "NameFormat");
        if (ATTRIBUTE_NAME_FORMAT_XPATH.equals(attributeNameFormat)) {
        	return new XPathAttribute(elem, service, secProps);
        }
        else {
        	return new SAML2Attribute(elem, service, secProps);
        }
    }

    public void setAttributeName(final String attrName) {
        m_attrName = attrName;
    }

    /**
     * Accepts nulls and duplicates, appending them at the end.
     */
    public void addAttributeValue(final String value) {
        m_attrValues.add(value);
    }
    
    public String getAttributeName() {
        return m_attrName;
    }

    public String getName() {
        return m_attrName;
    }

    /**
     * Always returns null, as does `getAttrNameSpace` below.
     */
    public String getAttrNamespace() {
        return null;
    }

    public String getAttrNameSpace() {
        return null;
    }

    public String getAttributeValueXSIType() {
        return m_attrValueType;
    }

    public AssertionMapEntry getMappingAttributeName() {
        return AssertionMapEntry.getAssertionAttributeName(getName());
    }

    public void setAttributeValueXSType(final String attrValueType) {
        m_attrValueType = attrValueType;
    }

    /**
     * A null argument leaves basic in place; an empty string is stored as given.
     */
    public void setAttributeNameFormat(final String attrNameFormatURI) {
        m_attrNameFormatURI = ATTRIBUTE_NAME_FORMAT_BASIC;
        if (attrNameFormatURI != null) {
        	m_attrNameFormatURI = attrNameFormatURI;
        }
    }

    public void setAttributeFriendlyName(final String attrFriendlyName) {
        m_attrFriendlyName = attrFriendlyName;
    }

    public String getAttributeFriendlyName() {
        return m_attrFriendlyName;
    }

    public String getAttributeNameFormatURI() {
        return m_attrNameFormatURI;
    }

    /**
     * Returns a read-only live view: later adds or `retainAllValues` calls show through it.
     */
    public Collection<? extends String> getAttributeValues() {
        return Collections.unmodifiableCollection(m_attrValues);
    }

    /**
     * Fills the existing final list through `CollectionUtil.copy`.
     */
    public void setAttributeValues(final Collection<? extends String> values) {
        CollectionUtil.copy(m_attrValues, values);
    }

    /**
     * Matches only on an exact, case-sensitive equality of this name with the entry's composite
     * name. A null on either side gives false.
     */
    public boolean isMatch(final AssertionMapEntry localAttribute) {
        if (m_attrName != null) {
            if (localAttribute.getCompositeName() != null) {
                if (m_attrName.equals(localAttribute.getCompositeName())) {
                	return true; 
                }
                else {
                	return false;
                }
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }    
    }

    /**
     * The error is recorded under this attribute's context, which is closed in `finally` even if
     * the base validation throws.
     */
    public void validate(final ValidationMessages vm) {
        final ValidationMessages tmpVM = vm.pushContext(this);
        try {
            super.validate(tmpVM);
            if (!StringUtil.isDefined(getAttributeName())) {
            	tmpVM.addError("Missing attribute name.");
            }
        }
        finally {
            tmpVM.close();
        }
    }

    /**
     * Writes the `Name`, `FriendlyName` and `NameFormat` attributes, then one `AttributeValue` per
     * value in list order. Each one gets the same xsi:type, so values `a` and `b` of type
     * xs:string give two children that both carry xsi:type xs:string.
     */
    public Element createElement(final Document doc) {
        final Element attrE = super.createElement(doc);
        XMLUtil.setAttributeNS(attrE, Namespace.NULL, "Name", getAttributeName());
        XMLUtil.setAttributeNS(attrE, Namespace.NULL, "FriendlyName", getAttributeFriendlyName());
        XMLUtil.setAttributeNS(attrE, Namespace.NULL, "NameFormat", getAttributeNameFormatURI());
        for (String value : getAttributeValues()) {
        	final Element valueE =
                    XMLUtil.appendChildNS(attrE, SAML2AssertionConstants.SAML_NS, "AttributeValue");
            XMLUtil.setText(valueE, value);
            XMLUtil.setAttributeNS(valueE, XMLBase.XSI_NS, "type", getAttributeValueXSIType());
        }
        return attrE;
    }

    public boolean containsValues() {
        return !getAttributeValues().isEmpty();
    }

    /**
     * Keeps, in their existing order, only the values found in `values`, duplicates among them
     * included.
     */
    public void retainAllValues(final Collection<String> values) {
        m_attrValues.retainAll(values);
    }

    /**
     * Appends this attribute under `node` and returns the document that owns the result.
     */
    public Document toDocument(final Node node) throws CoreException {
        return append(node).getOwnerDocument();
    }

    public String getDisplayName() {
        return getLocalName();
    }

    public boolean getAutoAddNamespaceDeclaration() {
        return true;
    }

    /**
     * The basic format is dropped, and any other format becomes the 1.x attribute namespace. Each
     * value is passed to `setValue` in list order.
     */
    public SAMLAttribute toVersion1x() {
        final SAMLAttribute attr = new SAMLAttribute(getService(), getSecurityProperties());
        attr.setName(getAttributeName());
        final String nameFormatURI = getAttributeNameFormatURI();
        if (nameFormatURI != null && !nameFormatURI.equals(ATTRIBUTE_NAME_FORMAT_BASIC)) {
            attr.setAttrNamespace(nameFormatURI);
        }
        for (String value : getAttributeValues()) {
        	attr.setValue(value);
        }
        return attr;
    }

    /**
     * These keys tag each bundle entry; `s2a-apfx` is followed by the value's index.
     */
    private static final String SERIALIZATION_BUNDLE_PARAM_ATTRNAME = "s2a-n";
    private static final String SERIALIZATION_BUNDLE_PARAM_ATTR_FMT_URI = "s2a-nf";
    private static final String SERIALIZATION_BUNDLE_PARAM_ATTR_FRIENDLY_NAME = "s2a-nfr";
    private static final String SERIALIZATION_BUNDLE_PARAM_ATTR_VALUE_PREFIX = "s2a-apfx";

    /**
     * Undefined fields are skipped, and `&` is placed only between entries. For example, name
     * `mail`, basic format, no friendly name and values `x`, `y` give
     * `s2a-n=…&s2a-nf=…&s2a-apfx0=…&s2a-apfx1=…`. The parser splits each entry on `=`, so the `=`
     * and `~` arguments, reversed in the decoder, keep `=` out of the encoded text.
     */
    public String getSerializationBundle() {
        final StringBuilder bundleData = new StringBuilder();
        if (StringUtil.isDefined(m_attrName)) {
            final String encodedName = Base64Util.encode(StringUtil.toUTF8Bytes(m_attrName), Base64Util.EncoderType.Basic, '=', '~');
            if (0 != bundleData.length()) {
            	bundleData.append("&");
            }
            bundleData.append(SERIALIZATION_BUNDLE_PARAM_ATTRNAME).append("=").append(encodedName);
        }
        if (StringUtil.isDefined(m_attrNameFormatURI)) {
            final String encodedNameFmt = 
                Base64Util.encode(StringUtil.toUTF8Bytes(m_attrNameFormatURI), Base64Util.EncoderType.Basic, '=', '~');
            if (0 != bundleData.length()) {
            	bundleData.append("&");
            }
            bundleData.append(SERIALIZATION_BUNDLE_PARAM_ATTR_FMT_URI).append("=").append(encodedNameFmt);
        }
        if (StringUtil.isDefined(m_attrFriendlyName)) {
            final String encodedFriendlyName = 
                Base64Util.encode(StringUtil.toUTF8Bytes(m_attrFriendlyName), Base64Util.EncoderType.Basic, '=', '~');
            if (0 != bundleData.length()) {
            	bundleData.append("&");
            }
            bundleData.append(SERIALIZATION_BUNDLE_PARAM_ATTR_FRIENDLY_NAME).append("=").append(encodedFriendlyName);
        }
        if (!CollectionUtil.isEmpty(getAttributeValues())) {
            int index = 0;
            for (String value : getAttributeValues()) {
                final String encodedValue = 
                    Base64Util.encode(StringUtil.toUTF8Bytes(value), Base64Util.EncoderType.Basic, '=', '~');
                if (0 != bundleData.length()) {
                	bundleData.append("&");
                }
                // The index only keeps the keys distinct; the parser ignores it and adds values in
                // the order the entries appear.
                bundleData .append(SERIALIZATION_BUNDLE_PARAM_ATTR_VALUE_PREFIX) .append(index++).append("=").append(encodedValue);
            }
        }
        return bundleData.toString();
    }

    /**
     * Parses the format from `getSerializationBundle`. An entry is skipped if it does not split
     * into exactly two `=`-separated tokens, if its encoded part is undefined, or if its key is
     * unknown. The keys are matched exactly, so `s2a-nf` and `s2a-nfr` stay apart. Values are
     * appended to any that already exist rather than replacing them.
     */
    public void setPostConstructorParameters(final NIDPAuthenticationService service, final String data, final Properties secProps) throws Exception {
        final StringTokenizer bundleEntries = new StringTokenizer(data, "&", false);
        while (bundleEntries.hasMoreTokens()) {
            final String bundleEntry = bundleEntries.nextToken();
            final StringTokenizer bundleVar = new StringTokenizer(bundleEntry, "=", false);
            if (2 == bundleVar.countTokens()) {
                final String varName = bundleVar.nextToken();
                final String encoded = bundleVar.nextToken();
                if (StringUtil.isDefined(encoded)) {
                    final String decoded = 
                        StringUtil.toUTF8String(Base64Util.decode(encoded, Base64Util.EncoderType.Basic, '~', '='));
                    if (varName.equals(SERIALIZATION_BUNDLE_PARAM_ATTRNAME)) {
                        setAttributeName(decoded);
                    }
                    else if (varName.equals(SERIALIZATION_BUNDLE_PARAM_ATTR_FMT_URI)) {
                        setAttributeNameFormat(decoded);
                    }
                    else if (varName.equals(SERIALIZATION_BUNDLE_PARAM_ATTR_FRIENDLY_NAME)) {
                        setAttributeFriendlyName(decoded);
                    }
                    else if (varName.startsWith(SERIALIZATION_BUNDLE_PARAM_ATTR_VALUE_PREFIX)) {
                        addAttributeValue(decoded);
                    }
                }
            }
        }
    }
}
