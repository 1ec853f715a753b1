/*
 * Holds an IDPList: a collection of IDPEntry items plus a GetComplete value, read from a parsed
 * element or built in code. Items are parsed through the entry factory and added by provider ID,
 * as the proxy request does when it copies proxy IDs into its scoping. createElement writes
 * GetComplete back in the list's own namespace.
 */
package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.ConfigXmlCollection;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SAML2IDPList extends
	ConfigXmlCollection<SAML2IDPEntry> {

    /**
     * One shared factory parses "IDPList" elements into lists.
     */
    private static final XMLBaseFactory<SAML2IDPList> FACTORY = new SAML2PFactoryBase<SAML2IDPList>(
	    "IDPList") {
	@Override
	public SAML2IDPList newInstance(Element e) {
	    return new SAML2IDPList(e);
	}
    };

    public static XMLBaseFactory<SAML2IDPList> getFactory() {
	return FACTORY;
    }

    private String m_GetComplete;

    public SAML2IDPList() {
	super("IDPList", SAML2PConstants.SAMLP_NS);
    }

    private SAML2IDPList(Element e) {
	super(e);
	// GetComplete is read in the list's own namespace.
	setGetComplete(XMLUtil.getNS(e, getNamespace(), "GetComplete"));
    }

    /**
     * Tells the base collection how to turn child elements into entries.
     */
    protected XMLBaseFactory<SAML2IDPEntry> getItemFactory() {
	return SAML2IDPEntry.getFactory();
    }

    public String getGetComplete() {
	return m_GetComplete;
    }

    public void setGetComplete(String getComplete) {
	m_GetComplete = getComplete;
    }

    /**
     * Set the list of entries.
     */
    public void setIDPList(Collection<? extends SAML2IDPEntry> items) {
	// Replaces the current entries with the given ones.
	setValues(items);
    }

    /**
     * Add an entry for a provider identifier; null is ignored.
     */
    public void setIDPListItem(String providerID) {
	// A null ID adds nothing; added entries carry only the provider ID, with name and location
	// null.
	if (providerID != null) {
	    addValue(new SAML2IDPEntry(providerID, null, null));
	}
    }

    @Override
    public Element createElement(Document doc) {
	Element e = super.createElement(doc);
	// Written in the namespace it was read from, so a parsed list round-trips.
	XMLUtil.setNS(e, getNamespace(), "GetComplete",
		getGetComplete());
	return e;
    }

    public Collection<? extends SAML2IDPEntry> getIDPList() {
	return getValues();
    }

    @Override
    public StringBuilder buildString(StringBuilder b, int level) {
	StringBuilder out = super.buildString(b, level);
	StringUtil.toString(out, "Get complete", getGetComplete(), level + 1);
	return out;
    }
}
