/*
 * Gives token claim building access to the request it serves: who is signed in, through which
 * service, session and OAuth application, and whether OpenID Connect applies. It also names the
 * resources the request and its access token target, and supplies attribute transformations per
 * source id, a lookup that may fail with CoreRequestException.
 */
package internal.osp.oidp.service.oauth2.oic;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.transform.AttrTransformation;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.Collection;

public interface TokenClaimsContext
{
    NIDPAuthenticationService     getService();
    NIDPSession                   getSession();
    CFGOAuth2Application          getApplication();
    NIDPPrincipal                 getPrincipal();
    boolean                       isOpenIdConnect();
    AttrTransformation            getAttrTransformation(String a_source_id) throws CoreRequestException;

    Collection<? extends String>  getResourceIndicatorUris();
    
    Collection<? extends String>  getAccessTokenResourceIndicatorUris();
}
