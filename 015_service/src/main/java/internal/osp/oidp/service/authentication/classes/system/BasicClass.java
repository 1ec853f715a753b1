/*
 * Concrete HTTP Basic authentication class. All credential parsing and checking comes from
 * BasicClassBase, bound here to the CFGHttpBasicAuthentication configuration. Each call receives a
 * PrincipalSelectionAuthClassContext wrapping the incoming context together with this class.
 */
package internal.osp.oidp.service.authentication.classes.system;

import internal.osp.oidp.configuration.auth.CFGHttpBasicAuthentication;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.PrincipalSelectionAuthClassContext;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.Collection;
import java.util.Properties;

public class BasicClass extends BasicClassBase<CFGHttpBasicAuthentication, PrincipalSelectionAuthClassContext>
{
    
    public BasicClass(
            CFGHttpBasicAuthentication theConfig,
            NIDPAuthenticationService theService,
            Properties theSubstitutionProperties,
            Collection<? extends AuthenticationSourceReference> theAuthenticationSources)
    {
        super(theConfig, theService, theSubstitutionProperties, theAuthenticationSources);
    }

    /**
     * Builds a new wrapper on each call rather than reusing the passed context.
     */
    @Override
    protected PrincipalSelectionAuthClassContext createClassContext(
            AuthClassContext theContext)
    {
        return new PrincipalSelectionAuthClassContext( theContext, this );
    }
    
}
