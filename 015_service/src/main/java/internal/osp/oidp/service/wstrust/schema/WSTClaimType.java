package internal.osp.oidp.service.wstrust.schema;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An XMLBase derived class for the 'ClaimType' element.
 */
public class WSTClaimType extends XMLBase
{
    private static final String CLAIM_TYPE	= "ClaimType";
    private static final String URI			= "Uri";

    /**
     * Kept as an unqualified attribute (Namespace.NULL) named "Uri" on the ClaimType element.
     */
    private String m_Uri;
	
    /**
     * The namespace is passed in per call because claim types can come from several dialect
     * namespaces; WSTClaims passes Namespace.ANY.
     */
    public static XMLBaseFactory<WSTClaimType> getFactory(final Namespace namespace)
    {
        return (new XMLBaseFactoryImpl<WSTClaimType>(namespace, CLAIM_TYPE) {
            @Override
            public WSTClaimType newInstance(final Element element)
            {
                return new WSTClaimType(element, getNamespace());
            }
        });
    }
    
    public WSTClaimType(final String URI, final Namespace namespace)
    {
        super(CLAIM_TYPE,namespace);
        setUri(URI);
    }

    protected WSTClaimType(final Element element, final Namespace namespace)
    {
        super(element,CLAIM_TYPE,namespace);
        // A missing Uri attribute is stored as read; validate reports it as an error rather than
        // the constructor failing.
        setUri(XMLUtil.getAttributeNS(element,Namespace.NULL,URI));        
    }
    
    /**
	 * Gets the ClaimType URI.
	 * 
	 * @return a URI.
	 */
    public String getUri()
    {
        return (m_Uri);
    }
    /**
	 * Sets the ClaimType URI.
	 * 
	 * @param sUri a URI.
	 */
    public void setUri(final String sUri)
    {
        m_Uri = sUri;
    }

    @Override
    public Namespace getNamespace()
    {
        return (super.getNamespace());
    }

    /**
	 * Validates this instance.
	 * 
	 * @param messages list of validation messages.
	 */
    public void validate(final ValidationMessages messages)
    {
        try (ValidationMessages vm = messages.pushContext(this))
        {
            super.validate(vm);
            if (!StringUtil.isDefined(getUri()))
                vm.addError("Missing URI.");
        }
    }

	/**
	 * Creates an XML representation of the WSTClaimType instance.
	 * 
	 * @param ownerDocument target XML document.
	 * @return the created XML representation of WSTClaimType instance.
	 */
    @Override
    public Element createElement(final Document ownerDocument)
    {
        Element elm = super.createElement(ownerDocument);
		
        // The namespace is declared on every ClaimType element, since it may differ from the
        // parent Claims element's namespace.
        XMLUtil.declareNamespace(elm, getNamespace());
        XMLUtil.setAttributeNS(elm,Namespace.NULL,URI,getUri());
        
        return (elm);
    }

    /**
	 * Builds a printable string representation of this instance.
	 * 
	 * @param sb string builder.
	 * @param nIndent indentation depth.
	 * @return the specified string buffer.
	 */
    public StringBuilder buildString(StringBuilder sb,int nIndent)
	{
		sb = super.buildString(sb,nIndent);
		StringUtil.toString(sb,"Namespace",getNamespace(),nIndent + 1);
		StringUtil.toString(sb,"URI",getUri(),nIndent + 1);
		return (sb);		
	}
}
