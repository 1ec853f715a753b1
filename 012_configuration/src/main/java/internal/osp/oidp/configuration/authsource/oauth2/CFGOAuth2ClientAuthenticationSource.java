/*
 * Describes an OAuth2 client authentication source element that adds no attributes of its own. It
 * only fixes the tag name and the implementation class name; parsing, copying, validation and
 * writing are left entirely to CFGAuthSourceBase.
 */
package internal.osp.oidp.configuration.authsource.oauth2;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.authsource.CFGAuthSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;OAuth2ClientAuthenticationSource&gt;.
 */
public class CFGOAuth2ClientAuthenticationSource
        extends CFGAuthSourceBase
{
    private static final String TAG_NAME = "OAuth2ClientAuthenticationSource";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.oauth2.OAuth2ClientAuthenticationSource";

    /**
     * Reached when parsing meets this tag; it is the only caller of the private element
     * constructor.
     */
    private static final XMLBaseFactory<CFGOAuth2ClientAuthenticationSource> FACTORY = new CFGFactoryBase<CFGOAuth2ClientAuthenticationSource>(TAG_NAME)
    {
        @Override
        public CFGOAuth2ClientAuthenticationSource newInstance(Element element)
        {
            return new CFGOAuth2ClientAuthenticationSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2ClientAuthenticationSource> getFactory()
    {
        return FACTORY;
    }

    public CFGOAuth2ClientAuthenticationSource(String id, String displayName)
    {
        // Passes the fixed tag name so elements written from this object carry the same tag the
        // factory parses.
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGOAuth2ClientAuthenticationSource(CFGOAuth2ClientAuthenticationSource that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGOAuth2ClientAuthenticationSource(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // The class is named as a string constant, so the name is not checked by the compiler
        // here.
        return IMPLEMENTATION_CLASS;
    }
}
