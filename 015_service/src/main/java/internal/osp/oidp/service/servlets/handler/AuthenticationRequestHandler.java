/*
 * Provides the shared base for handlers bound to the authentication service. The constructor reads
 * the key library from the service's security properties once. The helpers delegate logging and
 * security properties to the service, build application URLs from the calling thread's request
 * context, and send redirects through UIResponder.
 */
package internal.osp.oidp.service.servlets.handler;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasSecurityProperties;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.OSPRequest;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.logging.NIDPLogging;

import java.util.Properties;
import java.util.logging.Level;

public abstract class AuthenticationRequestHandler extends OSPRequest<NIDPAuthenticationService> implements HasSecurityProperties
{
    /**
     * Read once in the constructor; if the security properties hold no entry under this key, this
     * stays null and getKeys returns null.
     */
    private final KeyLibrary m_keys;


    public AuthenticationRequestHandler(NIDPAuthenticationService nidp)
    {
        super(nidp);
        m_keys = (KeyLibrary) getSecurityProperties().get("internal.osp.framework.key-library");
    }


    protected KeyLibrary getKeys()
    {
        return m_keys;
    }


    protected NIDPLogging getLogging()
    {
        return getService().getLogging();
    }


    public UriConstructor getAppUrl(String base)
    {
        // Starts from the request-interface base URL in the calling thread's request context. A
        // non-null base is appended as one path component, so base "app" gives that base URL
        // followed by /app, and null gives the bare base URL.
        UriConstructor url = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595);
        if (base != null)
            url.appendPathComponent(base);

        return url;
    }


    protected void redirect(String location) throws CoreException
    {
        // With no request bound, this raises a WARNING-level CoreException instead of redirecting.
        // Status 303 makes the browser fetch the location with GET.
        if (getRequest() == null)
            throw new CoreException(
                new LoggableMessage("Uninitialized HttpRequest or HttpResponse", Level.WARNING)
            );
        UIResponder.redirectResponse(303, location);
    }


    @Override
    public Properties getSecurityProperties()
    {
        return (getService().getSecurityProperties());
    }
}
