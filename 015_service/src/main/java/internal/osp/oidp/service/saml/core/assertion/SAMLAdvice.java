/*
 * Wraps an XML Advice element as a collection of SAML assertions that can be added and later
 * looked up by assertion ID. New elements come from the public constructors, and existing DOM
 * elements are wrapped through the factory. In both cases the provider, service and security
 * properties are passed to every assertion parsed from the collection.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.xml.w3c.ConfigXmlCollection;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;

import java.util.Properties;

import org.w3c.dom.Element;

public final class SAMLAdvice
		extends ConfigXmlCollection<SAMLAssertion>
{
	private final NIDPAuthenticationService m_service;
	private final MeProvider m_meProvider;
	
	/**
	 * The anonymous factory passes the captured provider, plus its own service and security
	 * properties, to the private wrapping constructor, so parsed Advice elements carry the same
	 * context.
	 */
	public static XMLBaseFactory<SAMLAdvice> getFactory(final MeProvider meProvider, final NIDPAuthenticationService service, final Properties secProps){
		return new SAMLBaseFactory<SAMLAdvice>("Advice", service, secProps) {
			
			@Override
			public SAMLAdvice newInstance(final Element wrappedElement){
				return new SAMLAdvice(wrappedElement, meProvider, getService(), getSecurityProperties());
			}
		};
	}
	
	public SAMLAdvice(final MeProvider meProvider, final NIDPAuthenticationService service, final Properties secProps){
		
		// Defaults to the SAML assertion namespace.
		this(meProvider, SAMLAssertionConstants.SAML_NS, service, secProps);
	}
	
	
	public SAMLAdvice(final MeProvider meProvider, final Namespace namespace, final NIDPAuthenticationService service, final Properties secProps){
		
		super("Advice", namespace, secProps);
		
		m_service = service;
		m_meProvider = meProvider;
	}
	
	private SAMLAdvice(final Element element, final MeProvider meProvider, final NIDPAuthenticationService service, final Properties secProps){
		
		super(element, secProps);
		
		m_service = service;
		m_meProvider = meProvider;
	}

	protected NIDPAuthenticationService getService(){
		return m_service;
	}
	
	protected MeProvider getMeProvider() {
		return m_meProvider;
	}
	
	/**
	 * Items are parsed with an assertion factory, rebuilt on each call from this object's context.
	 */
	@Override
	protected XMLBaseFactory<SAMLAssertion> getItemFactory(){
		return SAMLAssertion.getFactory(getMeProvider(), getService(), getSecurityProperties());
	}
	
	public void addSamlAssertion(final SAMLAssertion saml) {
		
		addValue(saml);
	}
	
	/**
	 * Walks the values in order and returns the first assertion with the given ID, or null if none
	 * matches or the collection is empty.
	 */
	public SAMLAssertion getSAMLAssertion(final String samlAssertionId) {
		for(SAMLAssertion samlAssertion : getValues()) {
			if (samlAssertion.getAssertionID().equals(samlAssertionId)) {
				return samlAssertion;
			}
		}
		
		return null;
	}

}
