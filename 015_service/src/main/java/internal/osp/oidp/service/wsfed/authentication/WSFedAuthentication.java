/*
 * Represents a WS-Federation login that came through a trusted provider. It binds the session
 * authentication to the WS-Fed protocol descriptor and supplies one shared builder that rebuilds
 * WSFedAuthnContext objects from full or concise XML. It also sets logout behaviour: SOAP logout
 * is never offered, and HTTP logout is offered unless the matching trusted provider is flagged to
 * ignore its single-logout endpoint. doHttpLogout sends a WS-Fed logout request and reports
 * success even when sending throws.
 */
package internal.osp.oidp.service.wsfed.authentication;

import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.authentication.card.IDPAuthenticationCard;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;
import internal.osp.oidp.service.wsfed.WSFedProtocol;
import internal.osp.oidp.service.wsfed.profile.WSFedLogoutProfile;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.logging.Level;

import org.w3c.dom.Element;

public class WSFedAuthentication extends TrustedProviderAuthentication
{
    /**
     * One stateless builder instance serves every WSFedAuthentication, since it holds no
     * per-authentication data; getAuthnContextBuilder returns it.
     */
    static private final NIDPAuthnContext.AuthnContextBuilder FROM_XML = new WSFedAuthnContextBuilder();
    public WSFedAuthentication(NIDPAuthenticationService nidpAuthenticationService, Element e, boolean authenticatingProvider, LogMessageBuilder lmb, int lindent)
        {
          super(nidpAuthenticationService, e, authenticatingProvider, lmb, lindent);
        }
    public WSFedAuthentication(NIDPAuthenticationService nidpAuthenticationService, Element e, boolean authenticatingProvider, boolean concise, LogMessageBuilder lmb, int lindent)
        {
          super(nidpAuthenticationService, e, authenticatingProvider, concise, lmb, lindent);
        }
    public WSFedAuthentication(NIDPAuthenticationService nidpAuthenticationService, IDPAuthenticationCard idpAuthenticationCard, NIDPIdentity nidpIdentity, String providerID, CFGOHTTPInterface cfgohttpInterface, long expiration)
        {
          // The authenticating-provider flag is derived from the card: a non-null card gives true,
          // a null card gives false.
          super(nidpAuthenticationService, idpAuthenticationCard, (idpAuthenticationCard != null), nidpIdentity, providerID, cfgohttpInterface, "0");
        }
    @Override
    protected ProtocolDescriptor<?> getMeDescriptor()
        {
          // Looking the descriptor up by the WS-Fed protocol id makes the Me provider resolve
          // within the WS-Fed configuration rather than another protocol's.
          return getService().getDescriptor(WSFedProtocol.getProtocolId());
        }
    @Override
    public boolean canDoSoapLogout()
        {
          // Always false, so callers never try a SOAP back-channel logout for WS-Fed sessions.
          return false;
        }
    @Override
    public boolean canDoHttpLogout()
        {
          MeProvider me= getMeProvider();
          // Without a Me provider or a provider ID no trusted provider can be matched, so the
          // default of true applies.
          if (null!= me && null!= this.getProviderID() )
            {
              for (TrustedProvider tp: me.getTrustedProviders())
                {
                  // Providers with a null ID are skipped. Example: trusted providers A (ignore
                  // false) and B (ignore true); an authentication for B returns false, while one
                  // for A or an unlisted C returns true.
                  if (null!= tp.getProviderID() && tp.getProviderID().equals(getProviderID()))
                    {
                      if (tp.isIgnoreSLOEndpoint()) return false;
                    }
                }
            }
          return true;
        }
    @Override
    public boolean removeUnknownIDP()
        {
          return true;
        }
    @Override
    public boolean doHttpLogout(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, NIDPSession nidpSession)
        {
          try
            {
              internal.osp.oidp.service.protocol.provider.MeProvider mep = getMeProvider();
              // A fresh logout profile is built for each call from the given session and the
              // current Me provider, and the request is addressed to this authentication's
              // provider ID.
              WSFedLogoutProfile llp= new WSFedLogoutProfile(this.getService(), nidpSession, mep);
              llp.sendRequest(getProviderID());
            }
          catch (Exception e)
            {
              // Don't worry about inability to send logout --
              // just cull session.
              if (getService().getLogging().isLoggableWarning())
                {
                  // The failure is only logged, and only when warning logging is enabled; it is
                  // never rethrown.
                  LogEntry entry= getService().getLogging().buildAuthenticationLog("Exception doing HTTP logout.", e, Level.WARNING);
                  getService().getLogging().log(entry);
                }
            }
          // True is returned whether or not the request was sent.
          return true;
        }
    /**
     * <p>Answer an AuthnContextBuilder create instances of the concrete
     * AuthnContext for this authentication.</p>
     *
     * @return an AuthnContextBuilder
     */
    @Override
    protected NIDPAuthnContext.AuthnContextBuilder getAuthnContextBuilder()
        {
          return FROM_XML;
        }
    /**
     * fromXml reads the full form written by WSFedAuthnContext.toXML. fromXmlConcise reads the
     * child element written by toXmlConcise and yields null when that child is absent.
     */
    static private class WSFedAuthnContextBuilder implements NIDPAuthnContext.AuthnContextBuilder
      {
        /** @see NIDPAuthnContext.AuthnContextBuilder#fromXml(org.w3c.dom.Element, NIDPAuthenticationService)  */
        @Override
        public AuthnContext fromXml(Element context, NIDPAuthenticationService service)
          {
            return new WSFedAuthnContext(service, context);
          }
        /** @see NIDPAuthnContext.AuthnContextBuilder#fromXmlConcise(org.w3c.dom.Element, NIDPAuthenticationService) */
        @Override
        public AuthnContext fromXmlConcise(Element context, NIDPAuthenticationService service)
          {
            return WSFedAuthnContext.fromXmlConcise(service, context);
          }
      }
}
