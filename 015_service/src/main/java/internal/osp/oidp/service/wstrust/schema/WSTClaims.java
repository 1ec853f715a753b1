package internal.osp.oidp.service.wstrust.schema;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.ConfigXmlCollection;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.wstrust.WSTBaseFactory;
import internal.osp.oidp.service.wstrust.WSTConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XMLBase derived class for the 'Claims' element.
 */
public class WSTClaims extends ConfigXmlCollection<WSTClaimType>
{
    private static final String ELEMENT_CLAIMS                = "Claims";
    private static final String ATTRIBUTE_DIALECT             = "Dialect";
	/**
	 * Default namespace for claims added by URI when no namespace is given.
	 */
	private static final Namespace WSID_NS = Namespace.get("http://schemas.xmlsoap.org/ws/2005/05/identity", "wsid");

    /**
     * Built with the no-argument WSTBaseFactory constructor, so service and properties are null;
     * WSTClaims does not use them.
     */
    private final static XMLBaseFactory<WSTClaims> FACTORY = new WSTBaseFactory<WSTClaims>(ELEMENT_CLAIMS) {
        @Override public WSTClaims newInstance(Element element)
        {
            return (new WSTClaims(element));
        }
    };

    public static XMLBaseFactory<WSTClaims> getFactory()
    {
        return (FACTORY);
    }

    /**
	 * Initializes a WSTClaims instance.
	 */
    public WSTClaims()
    {
        super(ELEMENT_CLAIMS,WSTConstants.WST_NS);
    }
    /**
	 * Initializes a WSTClaims instance from an XML element.
	 * 
	 * @param e XML element
	 */
    protected WSTClaims(Element e)
    {
        super(e);
        setDialect(XMLUtil.getAttributeNS(e,Namespace.NULL,ATTRIBUTE_DIALECT));
    }
    
    protected XMLBaseFactory<WSTClaimType> getItemFactory()
	{
		return WSTClaimType.getFactory(Namespace.ANY);
	}
    
	public String getDialect()
    {
        return (m_strDialect);
    }

	public void setDialect(final String sDialect)
    {
        m_strDialect = sDialect;
    }

	public Collection<? extends WSTClaimType> getClaims()
	{
		return getValues();
	}
	
	/**
	 * Any exception while adding is swallowed, so the claim is simply left out and the caller gets
	 * no signal.
	 */
	public void addClaim(final String sURI, final Namespace ns)
	{
		try{
			final WSTClaimType claim = new WSTClaimType(sURI,(ns != null) ? ns : WSID_NS);
			addValue(claim);
		}
		catch(Exception e){
		}
	}
	
	public void addClaim(final WSTClaimType claimType)
	{
		addValue(claimType);
	}
	
	/**
	 * An empty claim list writes nothing and returns null, so an empty Claims element never
	 * appears in the output.
	 */
	public Element append(final Node nParent)
    {
        if (!getClaims().isEmpty())
            return (super.append(nParent));
		
        return (null);
    }
	
	/**
	 * Creates an XML representation of the WSTClaims instance.
	 * 
	 * @param ownerDocument target XML document.
	 * @return the created XML representation of WSTClaims instance.
	 */
    @Override
    public Element createElement(final Document ownerDocument)
    {
        Element elm = super.createElement(ownerDocument);

		// The Dialect attribute is written from whatever value getDialect returns, including the
		// value read while parsing.
		XMLUtil.setAttributeNS(elm,Namespace.NULL,ATTRIBUTE_DIALECT,getDialect());
		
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

		StringUtil.toString(sb,"Dialect",getDialect(),nIndent + 1);
		return (sb);
	}
	
	private String m_strDialect;
}
