/*
 * Reports a completed logout and carries the providers that were logged out as name/value pairs,
 * shown by the "logoutSuccess" JSP. Each constructor builds a private list of the pairs. The list
 * is exposed read-only, put on the JSP request under a fixed attribute name, and written as child
 * pairs in both XML forms so the element constructors can rebuild it.
 */
package internal.osp.oidp.service.message;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.util.NameValuePair;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import org.w3c.dom.Element;

public class NIDPLogoutMessage extends NIDPMessage implements NIDPJspMessage
{
    /**
     * Never null: every constructor creates the list, so an absent or empty source gives an empty
     * one.
     */
    private final Collection<NameValuePair> m_lLoggedOutProviders;

    public static final String REQUEST_ATTRIBUTE_LOGGEDOUT_PROVIDERS = "LogoutSuccessProviderList";

    public NIDPLogoutMessage()
    {
        // With no providers, isConfirmLogouts reports false.
        this( Collections.emptyList() );
    }

    public NIDPLogoutMessage( Element e )
    {
        super( e );

        m_lLoggedOutProviders = new ArrayList<>();
        // Reads every Pair child, in any namespace, as one provider.
        for ( Element pe : XMLUtil.getChildElementsNS( e, Namespace.ANY, "Pair" ))
            {
            m_lLoggedOutProviders.add( new NameValuePair( pe ));
        }
    }

    public NIDPLogoutMessage( Element e, boolean concise )
    {
        super( e, true );

        m_lLoggedOutProviders = new ArrayList<>();
        for ( NameValuePair nvp : NameValuePair.fromXmlConciseMultiple( e ))
        {
            m_lLoggedOutProviders.add( nvp );
        }
    }

    /**
     * The pairs are copied into a new list, so later changes to the caller's collection are not
     * seen; null counts as empty.
     */
    public NIDPLogoutMessage( Collection<? extends NameValuePair> lLoggedOutProviders )
    {
        super( "" );

        m_lLoggedOutProviders = new ArrayList<>();
        if ( lLoggedOutProviders != null )
        {
            for ( NameValuePair provider : lLoggedOutProviders )
            {
                m_lLoggedOutProviders.add( provider );
            }
        }
    }

    public boolean isConfirmLogouts()
    {
        // True when at least one provider was recorded.
        return !m_lLoggedOutProviders.isEmpty();
    }

    public Collection<? extends NameValuePair> getLoggedOutProviders()
    {
        return Collections.unmodifiableCollection( m_lLoggedOutProviders );
    }

    @Override
    public String getJSP()
    {
        return "logoutSuccess";
    }

    @Override
    public String getHeight()
    {
        return "200";
    }

    @Override
    public String getHeader( Locale locale )
    {
        // Looks up the localized LOGOUT text using the service of the current thread's request
        // context as resolver, so it can only run where that context is set.
        return ResourceManager.getInstance().getString( (IResourceKeyResolver) OSPRequestContext.getThreadLocal().getService(),
                OIDPEndUserResDesc.LOGOUT, locale );
    }

    @Override
    public void addRequestAttributes( HttpServletRequest request )
    {
        if ( null != m_lLoggedOutProviders && 0 != m_lLoggedOutProviders.size() )
        {
            // Only a non-empty list is published, and the page receives the internal list itself
            // rather than the read-only view.
            request.setAttribute( REQUEST_ATTRIBUTE_LOGGEDOUT_PROVIDERS, m_lLoggedOutProviders );
        }
    }

    @Override
    public Element toXML( Element e ) throws Exception
    {
        Element msgEl = super.toXML( e );

        for ( NameValuePair nvp : getLoggedOutProviders() )
        {
            nvp.toXML( msgEl );
        }

        return e;
    }

    @Override
    public Element toXmlConcise( Element e ) throws CoreException, XmlTransformException
    {
        Element msgEl = super.toXmlConcise( e );

        for ( NameValuePair nvp : getLoggedOutProviders() )
        {
            nvp.toXmlConcise( msgEl );
        }

        return msgEl;
    }

    @Override
    public StringBuilder buildString( StringBuilder builder, int indent )
    {
        StringBuilder buildString = super.buildString( builder, indent );
        for ( NameValuePair nvp : getLoggedOutProviders() )
        {
            // Each pair is shown as a provider id (its name) and an icon (its value).
            StringUtil.toString( buildString, "Provider Id", nvp.getName(), indent + 1 );
            StringUtil.toString( buildString, "Icon", nvp.getValue(), indent + 1 );
        }
        return buildString;
    }
}
