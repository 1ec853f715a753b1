package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLEncryptableObject;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.protocol.provider.MeIdentityProvider;
import internal.osp.oidp.service.protocol.provider.MeProvider;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A type used for representing an identity element in a SAML assertion.
 */
public abstract class SAML2NameIDType extends SAML2ID implements XMLEncryptableObject {
    /**
     * Never null after construction, because setFormat replaces undefined values with the
     * 'unspecified' URN.
     */
    private String m_Format;

    private String m_SPProvidedID;

    private String m_Identifier;

    private final boolean m_IDPType;

    /**
     * Create a new instance of <code>SAML2NameID</code>.
     *
     * @param id         The subject identity
     * @param name       The name qualifier
     * @param format     The subject identity format
     * @param idp        <code>true</code> if this is an IdP instance.
     * @param name2      The name of the element
     */
    protected SAML2NameIDType(
                  final String  id,
                  final String  name,
                  final String  format,
                  final boolean idp,
                  final String  name2
    ) {
        // The argument order changes here: format comes before the name qualifier in the private
        // constructor, and the SP name qualifier is null.
        this(id, format, name, null, idp, name2, SAML2AssertionConstants.SAML_NS);
    }

    /**
     * Create a new instance from a NIDP identity.
     *
     * @param identity   An NIDP identity.
     * @param idp        <code>true</code> if this is an IdP instance.
     * @param name  The name of the element
     */
    protected SAML2NameIDType(
                  final NIDPIdentity identity,
                  final boolean      idp,
                  final String       name
    ) {
        this(identity, idp, name, SAML2AssertionConstants.SAML_NS);
    }

    /**
     * Create a new instance from a NIDP identity.
     *
     * @param identity   An NIDP identity.
     * @param idp        <code>true</code> if this is an IdP instance.
     * @param name  The name of the element
     * @param ns The namespace of the element
     */
    protected SAML2NameIDType(
        final NIDPIdentity identity,
        final boolean      idp,
        final String       name,
        final Namespace    ns
    ) {
        this(identity.getId(),
             identity.getFormat(),
             identity.getNameQualifier(),
             identity.getSPNameQualifier(),
             idp,
             name,
             ns
        );
        // Set after the delegating constructor, because that constructor has no SP-provided
        // parameter.
        setSPProvidedName(identity.getSPProvidedIdentifier());
    }

    /**
     * Create a new name ID type.
     *
     * @param id                 The subject identifier.
     * @param format             The name ID format.  If this parameter is not defined then the
     *                           'unspecified' format is used.
     * @param name               The name qualifier.
     * @param spNameQualifier    The SP name qualifier.
     * @param idp                <code>true</code> if this is an IdP instance.
     * @param name2              The name of the element
     * @param ns                 The namespace of the element
     */
    private SAML2NameIDType(
                  final String  id,
                  final String  format,
                  final String  name,
                  final String  spNameQualifier,
                  final boolean idp,
                  final String  name2,
            final Namespace ns
    ) {
        // The name qualifier and SP name qualifier go to the superclass; the subject identifier is
        // stored here through setName.
        super(name, spNameQualifier, name2, ns);
        setName(id);
        setFormat(format);
        m_IDPType = idp;
    }

    /**
     * Create a new instance from an existing instance.
     *
     * @param that The creation source.
     */
    protected SAML2NameIDType(final SAML2NameIDType that) {
        this(that, that.isIDPType());
    }

    /**
     * Create a new instance from an existing instance.
     *
     * @param that The creation source.
     */
    protected SAML2NameIDType(final SAML2NameIDType that, final boolean idp) {
        // Null name and namespace are passed to the superclass copy constructor.
        this(that, idp, null, null);
    }
    
    protected SAML2NameIDType(final SAML2NameIDType that, final boolean idp, final String name, final Namespace ns) {
        // The copy takes the raw stored values, so the format is never reset to a different
        // default.
        super(that, name, ns);
        setName(that.getName());
        setFormat(that.getFormat());
        setSPProvidedName(that.getSPProvidedName());
        m_IDPType = idp;
    }

    /**
     * Create a new instance from an XML element.
     *
     * @param me   The XML element
     * @param that The MeProvider instance hosting the NIDP service.
     */
    protected SAML2NameIDType(
                  final Element    me,
                  final MeProvider that) {
        super(me);
        // The role is taken from the hosting provider's type: true only when it is an identity
        // provider.
        m_IDPType = (that instanceof MeIdentityProvider);
        setFormat(XMLUtil.getAttributeNS(me, Namespace.NULL, "Format"));
        setSPProvidedName(
            XMLUtil.getAttributeNS(me, Namespace.NULL, "SPProvidedID")
        );

        // The text content is trimmed so that surrounding whitespace in the XML is not stored as
        // part of the identifier.
        String name = XMLUtil.getElementTextContent(me);
        if (name != null) {
            name = name.trim();
        }
        setName(name);
    }

    /**
     * Obtains the name that the SP/IdP should provide to the IdP/SP.
     *
     * @return The SPProvided name.
     */
    public String getSPProvidedName() {
        return m_SPProvidedID;
    }

    /**
     * Sets the name that the SP/IdP should provide to the IdP/SP.
     *
     * @param name The SPProvided name that matches the format.
     */
    public void setSPProvidedName(final String name) {
        // StringUtil.notEmpty is used so that an empty value can be stored in a normalised form.
        m_SPProvidedID = StringUtil.notEmpty(name);
    }

    /**
     * Returns the SAML2.0 identifier.
     *
     * @return The SAML2.0 identifier.
     */
    public String getName() {
        return m_Identifier;
    }

    /**
     * Sets the SAML2.0 identifier.
     *
     * @param name The SAML2.0 identifier
     */
    public void setName(final String name) {
        m_Identifier = StringUtil.notEmpty(name);
    }

    /**
     * Indicates if request ID/Assertion ID namespaces specifically denote
     * IDP/SP relationships.
     *
     * @return <code>true</code> if namespaces denote IDP relationships.
     */
    public boolean isIDPType() {
        return m_IDPType;
    }

    /**
     * Indicates if this NameID is an EncryptedID
     *
     * @return <code>true</code> if the format is encrypted.
     */
    public boolean isEncrypted() {
        return "urn:oasis:names:tc:SAML:2.0:nameid-format:encrypted".equals(getFormat());
    }

    public boolean getAutoAddNamespaceDeclaration() {
        return true;
    }

    /**
     * Obtain the identifier format.
     *
     * @return The identifier format.
     */
    public String getFormat() {
        return m_Format;
    }

    /**
     * Sets the identifier format.  If this parameter is not defined then
     * the 'unspecified' format is used.
     *
     * @param format The new  identifier format.
     */
    public void setFormat(final String format) {
        // An undefined format, such as null, is stored as the SAML 1.1 'unspecified' URN, so
        // getFormat never returns null after construction.
        m_Format = StringUtil.isDefined(format) ? format : "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
    }

    /**
     * Sets the identifier format to 'unspecified'.
     */
    public void setUnspecifiedFormat() {
        setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
    }

    /**
     * Sets the identifier format to 'email'.
     */
    public void setEmailFormat() {
        setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
    }

    /**
     * Sets the identifier format to 'x509'.
     */
    public void setX509SubjectFormat() {
        setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
    }

    /**
     * Sets the identifier format to 'windows domain'.
     */
    public void setWindowsDomainFormat() {
        setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName");
    }

    /**
     * Sets the identifier format to 'kerberos'.
     */
    public void setKerberosFormat() {
        setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos");
    }

    /**
     * Sets the identifier format to 'entity'.
     */
    public void setEntityFormat() {
        setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
    }

    /**
     * Sets the identifier format to 'persistent'.
     */
    public void setPersistentFormat() {
        setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
    }

    /**
     * Sets the identifier format to 'transient'.
     */
    public void setTransientFormat() {
        setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
    }

    /**
     * Indicates if the identifier format is 'unspecified'.
     *
     * @return <code>true</code> if the format is unspecified
     */
    public boolean isUnspecifiedFormat() {
        return "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified".equals(getFormat());
    }

    /**
     * Indicates if the identifier format is 'email'.
     *
     * @return <code>true</code> if the format is email
     */
    public boolean isEmailFormat() {
        return "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress".equals(getFormat());
    }

    /**
     * Indicates if the identifier format is 'x509'.
     *
     * @return <code>true</code> if the format is X.509
     */
    public boolean isX509SubjectFormat() {
        return "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName".equals(getFormat());
    }

    /**
     * Indicates if the identifier format is 'Windows Domain'.
     *
     * @return <code>true</code> if the format is windows domain
     */
    public boolean isWindowsDomainFormat() {
        return "urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName".equals(getFormat());
    }


    /**
     * Indicates if the identifier format is 'kerberos'.
     *
     * @return <code>true</code> if the format is Kerberos
     */
    public boolean isKerberosFormat() {
        return "urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos".equals(getFormat());
    }

    /**
     * Indicates if the identifier format is 'entity'.
     *
     * @return <code>true</code> if the format is entity
     */
    public boolean isEntityFormat() {
        return "urn:oasis:names:tc:SAML:2.0:nameid-format:entity".equals(getFormat());
    }

    /**
     * Indicates if the identifier format is 'persistent'.
     *
     * @return <code>true</code> if the format is persistent
     */
    public boolean isPersistentFormat() {
        return "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent".equals(getFormat());
    }

    /**
     * Indicates if the identifier format is 'transient'.
     *
     * @return <code>true</code> if the format is transient
     */
    public boolean isTransientFormat() {
        return "urn:oasis:names:tc:SAML:2.0:nameid-format:transient".equals(getFormat());
    }

    /**
     * Indicates if an SPProvided name is defined.
     *
     * @return <code>true</code> if an SPProvided name is defined
     */
    public boolean hasSPProvidedName() {
        return StringUtil.isDefined(getSPProvidedName());
    }

    /**
     * Obtains any identity identifier that may be specified.
     *
     * @param  that          The MeProvider hosting the service.
     * @param  defaultQualifier The default qualifier to use.
     * @return The identity identifier.
     */
    public String getIdentityID(
                            final MeProvider that,
                            final String     defaultQualifier
    ) {
        // With no hosting provider there is nothing to compare against, so the result is null.
        if (that == null) {
            return null;
        }

        String idpId = getNameQualifier();
        if (!StringUtil.isDefined(idpId)) {
            idpId = defaultQualifier;
        }
        // On the SP side, a qualifier equal to this provider's own ID points at itself, so the
        // default qualifier is used instead.
        if (!isIDPType() && that.getProviderID().equals(idpId)) {
            idpId = defaultQualifier;
        }
        return idpId;
    }

    @Override
    public void validate(final ValidationMessages messages) {
        try (ValidationMessages msgs = messages.pushContext(this)) {
            super.validate(msgs);
            // Only IdP instances require a name; SP-side instances may rely on the SP-provided ID.
            if (isIDPType() && !StringUtil.isDefined(getName())) {
                msgs.addError("Missing name.");
            }
        }
    }

    /**
     * Create a new instance as a sub-element of an XML document.
     *
     * @param parent The parent node to which this this object will be a child.
     *
     * @return The DOM document
     *
     * @throws CoreException If this object cannot be converted to an XML document.
     */
    public Document toDocument(final Node parent) throws CoreException {
        return append(parent).getOwnerDocument();
    }

    public String getDisplayName() {
        return getLocalName();
    }

    @Override
    protected boolean omitQualifiers() {
        // When the format is one of OMIT_QUALIFIER_FORMATS, the superclass leaves out the
        // qualifier attributes.
        return OMIT_QUALIFIER_FORMATS.contains(getFormat());
    }
    
    @Override
    public Element createElement(final Document doc) {
        Element parent = super.createElement(doc);
        XMLUtil.setAttributeNS(parent, Namespace.NULL, "Format", getFormat());
        // Entity-format identifiers never carry an SPProvidedID attribute.
        if (!isEntityFormat()) {
            // The value swaps by role: an IdP writes the SP-provided name, while an SP writes its
            // own identifier as SPProvidedID.
            XMLUtil.setAttributeNS(parent, Namespace.NULL, "SPProvidedID", (isIDPType() ? getSPProvidedName() : getName()));
        }
        // An SP that holds an SP-provided name writes it as the element text, so the two values
        // are exchanged compared with the IdP output.
        if (!isIDPType() && StringUtil.isDefined(getSPProvidedName())) {
            XMLUtil.setText(parent, getSPProvidedName());
        }
        else {
            XMLUtil.setText(parent, getName());
        }
        return parent;
    }

    @Override
    public StringBuilder buildString(final StringBuilder builder, final int indent) {
        StringBuilder str = super.buildString(builder, indent);
        StringUtil.toString(str, "Format", getFormat(), indent+1);
        StringUtil.toString(str, "SP Provided ID", getSPProvidedName(), indent+1);
        StringUtil.toString(str, "Identifier", getName(), indent+1);
        return str;
    }

}
