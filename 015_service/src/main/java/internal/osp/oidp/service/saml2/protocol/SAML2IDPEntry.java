/*
 * Holds one IDPEntry of an IDP list: a provider ID with an optional name and location. Values come
 * from the public constructor or from the attributes of a parsed element, and createElement writes
 * them back under the same attribute names, so a parsed entry serializes to the same attributes.
 * Validation requires only the provider ID.
 */
package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SAML2IDPEntry extends XMLBase {

    /**
     * One shared factory parses "IDPEntry" elements; SAML2IDPList uses it as its item factory.
     */
    private static final XMLBaseFactory<SAML2IDPEntry> FACTORY = new SAML2PFactoryBase<SAML2IDPEntry>(
	    "IDPEntry") {
	@Override
	public SAML2IDPEntry newInstance(Element e) {
	    return new SAML2IDPEntry(e);
	}
    };

    public static XMLBaseFactory<SAML2IDPEntry> getFactory() {
	return FACTORY;
    }

    private String m_ProviderID;
    private String m_ProviderName;
    private String m_Loc;

    public SAML2IDPEntry(String providerID, String providerName, String loc) {
	// Entries built in code use the "IDPEntry" name in the samlp namespace.
	super("IDPEntry", SAML2PConstants.SAMLP_NS);
	setProviderID(providerID);
	setProviderName(providerName);
	setLoc(loc);
    }

    private SAML2IDPEntry(Element e) {
	super(e);
	// The three values are read as attributes with no namespace.
	setProviderID(XMLUtil.getAttributeNS(e, Namespace.NULL,
		"ProviderID"));
	setProviderName(XMLUtil.getAttributeNS(e, Namespace.NULL,
		"Name"));
	setLoc(XMLUtil.getAttributeNS(e, Namespace.NULL,
		"Loc"));
    }

    public String getProviderID() {
	return m_ProviderID;
    }

    public String getProviderName() {
	return m_ProviderName;
    }

    public String getLoc() {
	return m_Loc;
    }

    protected void setProviderID(String providerID) {
	m_ProviderID = providerID;
    }

    protected void setProviderName(String providerName) {
	m_ProviderName = providerName;
    }

    protected void setLoc(String loc) {
	m_Loc = loc;
    }

    @Override
    public void validate(ValidationMessages msgs) {
	// The pushed context ties errors to this entry and is closed when validation ends.
	try (ValidationMessages ctx = msgs.pushContext(this)) {
	    super.validate(ctx);
	    // Only the provider ID is mandatory; name and location may stay unset.
	    if (!StringUtil.isDefined(getProviderID()))
		ctx.addError("Missing provider ID.");
	}
    }

    @Override
    public Element createElement(Document doc) {
	Element e = super.createElement(doc);
	// Uses the attribute names the element constructor reads, so written and parsed entries match.
	XMLUtil.setAttributeNS(e, Namespace.NULL,
		"ProviderID", getProviderID());
	XMLUtil.setAttributeNS(e, Namespace.NULL,
		"Name", getProviderName());
	XMLUtil.setAttributeNS(e, Namespace.NULL, "Loc",
		getLoc());
	return e;
    }

    @Override
    public StringBuilder buildString(StringBuilder b, int level) {
	// Each value is printed one level deeper than the entry itself.
	StringBuilder out = super.buildString(b, level);
	StringUtil.toString(out, "Provider identifier", getProviderID(),
		level + 1);
	StringUtil.toString(out, "Provider name", getProviderName(), level + 1);
	StringUtil.toString(out, "Location", getLoc(), level + 1);
	return out;
    }
}
