/*
 * Per-request context for SpnegoClass that adds nothing to PrincipalSelectionAuthClassContext and
 * only passes the parent and owning class on.
 */
package internal.osp.oidp.service.authentication.classes.spnego;

import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.PrincipalSelectionAuthClassContext;

class SpnegoClassContext extends PrincipalSelectionAuthClassContext
{

    public SpnegoClassContext(AuthClassContext parent, SpnegoClass authClass)
    {
        super(parent, authClass);
    }

}
