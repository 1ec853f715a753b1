package internal.osp.oidp.service.wsfed.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.wsfed.WSFedProtocol;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;

/**
 * Holds a WS-Fed authentication context as a statement URI plus a class reference. It has two XML
 * forms: the full form uses the attributes "URI" and "ClassRef" directly on the container, and the
 * concise form uses a child "fc" element with the attributes "u" and "c".
 */
public class WSFedAuthnContext implements AuthnContext
  {
    private static final String TAG_NAME= "fc";
    private static final String ATTR_URI= "u";
    private static final String ATTR_CLASS_REF= "c";
    private String m_URI= null;
    private String m_ClassRef= null;
    private NIDPAuthenticationService m_Service;
    /**
     * Create a WSFedAuthnContext.
     * @param service 
     */
    public WSFedAuthnContext(NIDPAuthenticationService service)
      {
        m_Service= service;
      }
    /**
     * Create a WSFedAuthnContext from the assertion XML 
     * representation.
     * @param service 
     * @param context   
     */
    public WSFedAuthnContext(NIDPAuthenticationService service, Element context)
      {
        // Reads the full form written by toXML. An attribute that is absent leaves its field as
        // whatever getAttributeNS returns.
        m_URI= XMLUtil.getAttributeNS(context, Namespace.NULL, "URI");
        m_ClassRef= XMLUtil.getAttributeNS(context, Namespace.NULL, "ClassRef");
        m_Service= service;
      }
    /** <p>Create a WSFedAuthnContext from XML 
     * representation.</p>
     * @param context   
     * @param service 
     */
    private WSFedAuthnContext(Element context, NIDPAuthenticationService service)
      {
        m_Service= service;
        m_URI= XMLUtil.getAttributeNS(context, Namespace.NULL, ATTR_URI);
        m_ClassRef= XMLUtil.getAttributeNS(context, Namespace.NULL, ATTR_CLASS_REF);
      }
    /** Answer the authentication service. */
    public NIDPAuthenticationService getService()
      {
        return m_Service;
      }
    /** @see AuthnContext#getStatementURI()  */
    @Override
    public String getStatementURI()
      {
        return m_URI;
      }
    /** @see AuthnContext#setStatementURI(String) */
    @Override
    public void setStatementURI(String uri)
      {
        m_URI= uri;
      }
    /**
     * Answer the authentication class type. 
     * @return authentication class type or null.
     * @see AuthnContext#getAuthClassType()  
     */
    @Override
    public AuthClassType getAuthClassType()
      {
        // Maps the class reference to the protocol's native classes and returns the first one. The
        // javadoc says this can be null.
        return (AuthClassType) CollectionUtil.getFirst(
            ((WSFedProtocol) m_Service.getDescriptor(WSFedProtocol.getProtocolId())).getNativeClasses(getProtocolAuthClassType()));
      }
    /**
     * Is the auth class the passed type?
     * @param authClassType
     * @return true if Auth Class is identical.
     * @see AuthnContext#isAuthClassType(internal.osp.oidp.configuration.auth.AuthClassType)
     */
    @Override
    public boolean isAuthClassType(AuthClassType authClassType)
      {
        return CollectionUtil.isObjectIn(
            authClassType, ((WSFedProtocol) m_Service.getDescriptor(WSFedProtocol.getProtocolId())).getNativeClasses(getProtocolAuthClassType()));
      }
    /**
     * Answer the authentication class type reference of the
     * authentication. The reference may be a URI or anything. 
     * @return authentication class reference or null.
     * @see AuthnContext#getProtocolAuthClassType()
     */
    @Override
    public String getProtocolAuthClassType()
      {
        return m_ClassRef;
      }
    /**
     * Set the authentication class type reference 
     * of the authentication. The reference may be a URI or anything.
     * @param ref
     */
    public void setProtocolAuthClassType(String ref)
      {
        m_ClassRef= ref;
      }
    /**
     * Is the auth class the passed reference?
     * @param ref
     * @return true if Auth Class is identical.
     * @see AuthnContext#isProtocolAuthClassType(String)
     */
    @Override
    public boolean isProtocolAuthClassType(String ref)
      {
        // A null stored reference never matches, even when ref is also null.
        return (getProtocolAuthClassType()!= null
                && StringUtil.areReferencesEqual(getProtocolAuthClassType(),ref)
               );
      }
    /** @see AuthnContext#getAuthenticatingProviders() */
    @Override
    public Collection<? extends String> getAuthenticatingProviders()
      {
        return Collections.emptyList();
      }
    /** @see AuthnContext#toXML(Element)  */
    @Override
    public void toXML(Element container)
      {
        // Null fields are skipped, so reading this form back gives the same values.
        if (m_URI!= null) XMLUtil.setAttributeNS(container, Namespace.NULL, "URI", m_URI);
        if (m_ClassRef!= null) XMLUtil.setAttributeNS(container, Namespace.NULL, "ClassRef", m_ClassRef);
      }
    /** 
     * Serialize this WSF AuthnContext to concise XML.
     * @param container  
     * @return  the root element for the WSF AuthnContext. 
     * @see AuthnContext#toXmlConcise(Element)  
     */
    @Override
    public Element toXmlConcise(Element container)
      throws CoreException, XmlTransformException
      {
        Element authnContext= XMLUtil.appendChildNS(container, Namespace.NULL, TAG_NAME);
        // Unlike toXML, this writes both attributes without a null check.
        XMLUtil.setAttributeNS(authnContext, Namespace.NULL, ATTR_URI, getStatementURI());
        XMLUtil.setAttributeNS(authnContext, Namespace.NULL, ATTR_CLASS_REF, getProtocolAuthClassType());
        return authnContext;
      }    
    /**
     * <p>Create a WS-Fed authentication context from a DOM Element 
     * serialized through toXmlConcise.</p>
     * @param service    the authentication service
     * @param container  XML representation.
     * @return  the WSFedAuthnContext, or null if the container has none
     */
    public static WSFedAuthnContext fromXmlConcise(NIDPAuthenticationService service, Element container)
      {
        // Returns null when there is no "fc" child, for example when the context was saved without
        // a concise form.
        Element authnContext = XMLUtil.getChildElementNS(container, Namespace.NULL, TAG_NAME);
        if( null==authnContext ) 
          return null;
        else
          return new WSFedAuthnContext(authnContext, service);    
      }
    /* --------------------- Standard Methods --------------------- */
    /** @see AuthnContext#buildString(StringBuilder, int) */
    @Override
    public StringBuilder buildString(StringBuilder buf, int indent)
      {
        StringUtil.toStringSimpleClass(buf,this,indent);
        StringUtil.toString(buf, "URI", getStatementURI(), indent+2);
        // The class reference is indented one level less than the URI.
        StringUtil.toString(buf, "Class Ref", getProtocolAuthClassType(), indent+1);
        return buf;
      }
    /** @see AuthnContext#toString(int)  */
    public final String toString(int indent)
      {
        return buildString(new StringBuilder(128), indent).toString();
      }
  }
