package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This corresponds to the EndpointType type-definition from the metadata schema.
 * <p>
 * &lt;complexType name="EndpointType"/&gt;
 * &lt;attribute name="Binding" type="anyURI" use="required"/>
 * &lt;attribute name="Location" type="anyURI" use="required"/>
 * &lt;attribute name="ResponseLocation" type="anyURI" use="optional"/>
 * &lt;/complexType&gt;
 */
public abstract class Endpoint extends XMLBase implements HasLoggableName {

    private final String m_binding;
    private final String m_location;
    private final String m_responseLocation;

    /**
     * Requires: A non-null name, a non-null location (absolute or relative), possibly a null response location
     * (absolute or relative), a non-null binding.
     *
     * @param name             A non-null name.
     * @param location         A non-null location.
     * @param responseLocation A possibly null response location.
     * @param binding          A non-null binding.
     */
    protected Endpoint(final String name, final String location, final String responseLocation, final String binding) {
        super(name, SAML2MetadataConstants.SAML2_NS_MD);
        m_binding = binding;
        m_location = location;
        m_responseLocation = responseLocation;
    }//end constructor

    /**
     * Requires: A non-null endpoint to copy.
     *
     * @param endpoint A non-null endpoint to copy.
     */
    protected Endpoint(final Endpoint endpoint) {
        super(endpoint);
        m_binding = endpoint.getBinding();
        m_location = endpoint.getLocation();
        m_responseLocation = endpoint.getResponseLocation();
    }//end constructor

    /**
     * Requires: A source and the metadata namespace.
     *
     * @param source    The source element
     * @param namespace The namespace derived from the metadata namespace.
     */
    protected Endpoint(final Element source, final Namespace namespace) {
        // The element name comes from the source's local name, so this one constructor can load
        // any endpoint element.
        super(source, source.getLocalName(), namespace);
        // Attributes that are absent are passed on exactly as XMLUtil returns them. validate then
        // reports a binding or location that is not defined.
        m_binding = XMLUtil.getAttributeNS(source, Namespace.NULL, "Binding");
        m_location = XMLUtil.getAttributeNS(source, Namespace.NULL, "Location");
        m_responseLocation = XMLUtil.getAttributeNS(source, Namespace.NULL, "ResponseLocation");
    }//end constructor

    /**
     * @return A copy of this endpoint.
     */
    public abstract Endpoint copy();

    /**
     * @return The protocol binding.
     */
    public String getBinding() {
        return m_binding;
    }//end getBinding

    /**
     * @return A possibly-relative location that is resolved to an absolute location based upon rules associated
     * with the protocol binding and possibly the messages being transported.
     */
    public String getLocation() {
        return m_location;
    }//end getLocation

    /**
     * @return A possibly-relative location where responses will be sent to the endpoint.
     */
    public String getResponseLocation() {
        return m_responseLocation;
    }//end getResponseLocation

    /**
     * @return The location of the endpoint.
     */
    @Override
    public String getLoggableName() {
        return getLocation();
    }//end getLoggableName

    /**
     * Requires: A validation messages.
     * Ensures: The binding and location are non-null and have a non-zero-length.
     *
     * @param messages A validation messages.
     */
    @Override
    public void validate(final ValidationMessages messages) {
        try (final ValidationMessages pushedMessages = messages.pushContext(this)) {
            super.validate(pushedMessages);

            // An empty string counts as missing, the same as null.
            if (!StringUtil.isDefined(getBinding())) {
                pushedMessages.addError("Missing binding.");
            }//end if

            if (!StringUtil.isDefined(getLocation())) {
                pushedMessages.addError("Missing location.");
            }//end if
        }//end try
    }//end validate

    /**
     * This hashes the same three fields that equals compares, in a fixed order. That keeps equal
     * endpoints together in the LinkedHashSet that EndpointContainer keeps for each binding.
     */
    @Override
    public int hashCode() {
        int retVal = 0;
        retVal = HashCodeUtil.hash(retVal, getBinding());
        retVal = HashCodeUtil.hash(retVal, getLocation());
        retVal = HashCodeUtil.hash(retVal, getResponseLocation());
        return retVal;
    }//end hashCode

    /**
     * Comparison is by value across any Endpoint subtype, so two different subclasses with the
     * same binding and locations are treated as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }//end if
        if (o instanceof Endpoint) {
            return StringUtil.areReferencesEqual(getBinding(),
                    ((Endpoint) o).getBinding()) && StringUtil.areReferencesEqual(getLocation(),
                    ((Endpoint) o).getLocation())
                    && StringUtil.areReferencesEqual(getResponseLocation(), ((Endpoint) o).getResponseLocation());
        }//end if
        return false;
    }//end equals

    @Override
    public Element createElement(final Document document) {
        final Element retVal = super.createElement(document);

        XMLUtil.setAttributeNS(retVal, Namespace.NULL, "Binding", getBinding());
        XMLUtil.setAttributeNS(retVal, Namespace.NULL, "Location", getLocation());
        // ResponseLocation is optional and may be null here.
        XMLUtil.setAttributeNS(retVal, Namespace.NULL, "ResponseLocation", getResponseLocation());
        return retVal;
    }//end createElement

    @Override
    public StringBuilder buildString(final StringBuilder result, final int indent) {
        final StringBuilder retVal = super.buildString(result, indent);

        StringUtil.toString(retVal, "Binding", getBinding(), indent + 1);
        StringUtil.toString(retVal, "Location", getLocation(), indent + 1);
        StringUtil.toString(retVal, "Response location", getResponseLocation(), indent + 1);
        return retVal;
    }//end buildString


}//end class Endpoint
