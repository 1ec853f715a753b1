/*
 * Base class for contract executables that work with authentication cards. getCards asks the
 * authentication manager which cards apply to the current request.
 */
package internal.osp.oidp.service.protocol.authentication.classes;

import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

public abstract class CardBasedClass<G extends CFGContractExecutable, C extends AuthClassContext>
        extends ContractExecutableBase<G, C>
{
    protected CardBasedClass(G executable, NIDPAuthenticationService service, Properties properties, Collection<? extends AuthenticationSourceReference> referencedSources)
    {
        super(executable, service, properties, referencedSources);
    }

    protected Collection<? extends AuthenticationCard> getCards(AuthClassContext context, boolean looseAuthenticationStatus)
    {
        // Without a session no cards can apply, so the manager is not called and an empty list
        // comes back.
        if (context.getSession() == null)
            return Collections.emptyList();

        // The request is read from the thread-local OSPRequestContext, so this must run on a
        // thread where that context is set. looseAuthenticationStatus is passed through unchanged.
        return context.getService().getAuthenticationManager().getCards(
                OSPRequestContext.getThreadLocal().getRequestInterface(),
                Collections.emptyList(),
                Collections.emptyList(),
                context.getAuthnRequest(),
                looseAuthenticationStatus);
    }

}
