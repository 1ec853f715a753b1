/*
 * Represents a WS-Security UsernameToken. Its factory turns a parsed element into an instance
 * holding the Username and Password child values. createElement writes both back as children in
 * the token's own namespace. The only constructor is private, so instances come only from the
 * factory, and the setters can change values before serializing.
 */
package internal.osp.oidp.service.wsse;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class UsernameToken extends XMLBase
{
    private static final XMLBaseFactory<UsernameToken> FACTORY = new XMLBaseFactoryImpl<UsernameToken>(WSSEConstants.WS_SECURITY_NS,
            WSSEConstants.WS_SECURITY_USERNAMETOKEN)
    {
        @Override
        public UsernameToken newInstance(Element element)
        {
            return new UsernameToken(element);
        }
    };

    private String m_UserName;
    private String m_Password;

    public static XMLBaseFactory<UsernameToken> getFactory()
    {
        return FACTORY;
    }

    private UsernameToken(Element element)
    {
        super(element);
        // Both children are looked up in the namespace that getNamespace reports for this token.
        setUserName(XMLUtil.getNS(element, this.getNamespace(), WSSEConstants.WS_SECURITY_USERNAME));
        setPassword(XMLUtil.getNS(element, this.getNamespace(), WSSEConstants.WS_SECURITY_PASSWORD));
    }

    public String getUserName()
    {
        return m_UserName;
    }

    public void setUserName(String userName)
    {
        m_UserName = userName;
    }

    public String getPassword()
    {
        return m_Password;
    }

    public void setPassword(String password)
    {
        m_Password = password;
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);

        // Both children are written in the same namespace that the parsing constructor reads them
        // from, so a written token parses back to the same values.
        XMLUtil.setNS(element, getNamespace(), WSSEConstants.WS_SECURITY_USERNAME, getUserName());
        XMLUtil.setNS(element, getNamespace(), WSSEConstants.WS_SECURITY_PASSWORD, getPassword());

        return element;
    }
}
