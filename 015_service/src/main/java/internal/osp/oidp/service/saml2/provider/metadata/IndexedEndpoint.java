/*
 * Adds the index and isDefault attributes to an Endpoint and carries them through copying,
 * parsing, equality, hashing, element output and debug text.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class IndexedEndpoint extends Endpoint
{
    private int m_index;
    private boolean m_default;

    protected IndexedEndpoint(String name,
                              String location,
                              String responseLocation,
                              int index,
                              boolean isDefault,
                              String binding)
    {
        super(name,location,responseLocation,binding);
        setIndex(index);
        setDefault(isDefault);
    }

    protected IndexedEndpoint(IndexedEndpoint endpoint)
    {
        super(endpoint);
        setIndex(endpoint.getIndex());
        setDefault(endpoint.isDefault());
    }

    protected IndexedEndpoint(Element element,Namespace defaultNS)
    {
        super(element,defaultNS);
        // A missing index attribute becomes -1, and a missing isDefault becomes false.
        setIndex(t_getIntegerAttributeNS(element,Namespace.NULL,"index",-1));
        setDefault(XMLUtil.getBooleanAttributeNS(element,Namespace.NULL,"isDefault",false));
    }

    public int getIndex(){ return m_index; }

    protected void setIndex(int index){ m_index=index; }

    public boolean isDefault(){ return m_default; }

    protected void setDefault(boolean value){ m_default=value; }

    /**
     * Mixes the index and then the default flag into the base hash, matching the fields equals
     * compares, so equal endpoints hash alike.
     */
    public int hashCode()
    { return HashCodeUtil.hash(HashCodeUtil.hash(super.hashCode(),getIndex()),isDefault()); }

    /**
     * Identity returns true at once. Otherwise the base equality must hold, the other object must
     * be an IndexedEndpoint, and both index and flag must match, so endpoints that differ only by
     * index 0 versus 1 are unequal.
     */
    public boolean equals(Object obj)
    {
         return (this==obj)?true:super.equals(obj)?((obj instanceof IndexedEndpoint)?
                 (getIndex()==((IndexedEndpoint)obj).getIndex() && isDefault()==((IndexedEndpoint)obj).isDefault()):false):false;
    }
    public Element createElement(Document document)
    {
        Element element=super.createElement(document);
        // The index is always written, so a parsed endpoint that lacked one is written back with
        // index -1.
        XMLUtil.setAttributeNS(element,Namespace.NULL,"index",getIndex());
        //NOTE: The default for 'isDefault' is 'false' and the attribute is omitted when false.
        XMLUtil.setAttributeNS(element,Namespace.NULL,"isDefault",isDefault(),false);
        return element;
    }

    /**
     * The isDefault line passes false as the default, so the flag is likely shown only when true.
     */
    public StringBuilder buildString(StringBuilder builder,int tabs)
    {
        StringBuilder sb=super.buildString(builder,tabs);
        StringUtil.toString(sb,"Index",getIndex(),tabs+1);
        StringUtil.toString(sb,"Is default",isDefault(),false,tabs+1);
        return sb;
    }
}
