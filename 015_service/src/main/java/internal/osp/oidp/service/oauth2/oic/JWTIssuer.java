/*
 * Builds the OAuth2/OIDC "iss" claim from the per-thread OSPRequestContext and also computes every
 * issuer value the tenant may answer to. In both paths a configured issuer override on the OAuth2
 * descriptor takes priority. Otherwise an id is an interface's base URL with the OAuth2 protocol
 * id appended as a path component. getAllSelfAudienceValues adds each id followed by a "token"
 * path, for matching audiences that name this server. Every entry point must run on a thread whose
 * request context is set, or it throws IllegalStateException.
 */
package internal.osp.oidp.service.oauth2.oic;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

@SuppressWarnings("nls")
public class JWTIssuer extends JWTClaim<String>
{
    /**
     * Resolves the issuer from the current request; getIssuerId is static because it is evaluated
     * as a this(...) argument, before the superclass constructor runs.
     */
    public JWTIssuer()
    {
        this(getIssuerId());
    }

    public JWTIssuer(String a_issuer)
    {
        super(JWTClaimDefinition.ISSUER, a_issuer);
    }

    public static Collection<? extends String> getAllIssuerValues()
    {
        return getAllIssuerValues(false);
    }

    public static Collection<? extends String> getAllSelfAudienceValues()
    {
        return getAllIssuerValues(true);
    }

    /**
     * With a_self_aud false only issuer ids are returned; with true each id is followed by its
     * token form. Throws when there is no request context or no tenant on it.
     */
    private static Collection<? extends String> getAllIssuerValues(boolean a_self_aud)
    {
        OSPRequestContext cntx = OSPRequestContext.getThreadLocal();
        if (cntx == null || cntx.getTenant() == null)
        {
            throw new IllegalStateException(
                "JWTIssuer may only be constructed in the context of a tenant request.");
        }
        OSPTenant tenant = cntx.getTenant();
        OAuth2Protocol oauth2 = (OAuth2Protocol)
                    ((NIDPAuthenticationService)cntx.getService()).
                        getDescriptor(OAuth2Protocol.getProtocolId());
        // With an override X the result is {X}, or {X, X/token} for self audience, and no
        // interfaces are examined.
        if (oauth2 != null && StringUtil.isDefined(oauth2.getIssuerOverride()))
        {
            if (a_self_aud == false)
            {
                return Collections.singleton(oauth2.getIssuerOverride());
            }
            else
            {
                GenericURI uri = new GenericURI(oauth2.getIssuerOverride());
                uri.appendPathComponent("token");
                return new DeuceSet<String>(oauth2.getIssuerOverride(), uri.toString());
            }
        }
        
        // Sized for two entries per interface (domain based and IP based); the self-audience case
        // can add up to four per interface and lets the set grow. Because it is a set, identical
        // URLs produced by different interfaces are kept once.
        Collection<String> ids = 
            new HashSet<String>(
                    CollectionUtil.getHashInitialCapacity(
                            tenant.getHttpInterfaces().size() * 2));
        for (CFGOHTTPInterface iface : tenant.getHttpInterfaces())
        {
            // An interface counts as domain based when it has a domain name, or when it is a
            // reverse proxy with a proxy domain.
            if (StringUtil.isDefined(iface.getDomainName()) || 
                    (iface.isReverseProxy() == true &&
                        StringUtil.isDefined(iface.getProxyDomain())))
            {
                // Base URL for the domain name based interface
                UriConstructor uri = 
                    cntx.getRequestInterfaceBaseUrl(
                            iface, 1595);
                uri.appendPathComponent(OAuth2Protocol.getProtocolId());
                ids.add(uri.toString());
                if (a_self_aud == true)
                {
                    // The same builder is extended in place, so the added entry is the issuer URL
                    // plus "/token", which already includes the protocol id segment.
                    uri.appendPathComponent("token");
                    ids.add(uri.toString());
                }
            }
            // Checked independently of the domain branch, so one interface with both a domain and
            // an IP address yields two issuer ids, or four for self audience.
            if (StringUtil.isDefined(iface.getIpAddress()))
            {
                // Base URL for the IP address based interface
                UriConstructor uri =
                    cntx.getRequestInterfaceBaseUrl(
                            iface, 1597);
                uri.appendPathComponent(OAuth2Protocol.getProtocolId());
                ids.add(uri.toString());
                if (a_self_aud == true)
                {
                    uri.appendPathComponent("token");
                    ids.add(uri.toString());
                }
            }
        }
        return ids;
    }

    /**
     * Unlike getAllIssuerValues this checks only that a context exists, not a tenant, and returns
     * a single id for the interface the request arrived on.
     */
    private static String getIssuerId()
    {
        OSPRequestContext cntx = OSPRequestContext.getThreadLocal();
        if (cntx == null)
        {
            throw new IllegalStateException(
                "JWTIssuer may only be constructed in the context of a tenant request.");
        }

        OAuth2Protocol oauth2 = (OAuth2Protocol)
            ((NIDPAuthenticationService)cntx.getService()).
                getDescriptor(OAuth2Protocol.getProtocolId());
        if (oauth2 != null && StringUtil.isDefined(oauth2.getIssuerOverride()))
        {
            return oauth2.getIssuerOverride();
        }

        CFGOHTTPInterface iface = cntx.getRequestInterface();

        // If there is an issuer override then we have no choice but to use
        // it. Otherwise we will normalize the interface to be sure we
        // have a consistent issuer ID.
        if (oauth2 != null)
        {
            iface = oauth2.normalizeForIssuer(iface);
        }

        // The result ends with the OAuth2 protocol id segment and never carries the token segment
        // that the self-audience list adds.
        UriConstructor uri = 
            cntx.getRequestInterfaceBaseUrl(iface, 1595);
            
        uri.appendPathComponent(OAuth2Protocol.getProtocolId());
        return uri.toString();
    }
}
