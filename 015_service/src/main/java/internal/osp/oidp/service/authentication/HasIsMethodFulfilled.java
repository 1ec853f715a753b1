package internal.osp.oidp.service.authentication;

import internal.osp.oidp.service.authentication.classes.AuthClassContext;

/**
 * Optional interface for authentication classes; ContractExecutable checks for it once by class.
 */
public interface HasIsMethodFulfilled<C extends AuthClassContext> {

    /**
     * Checks whether the authentication method can be fulfilled for the given context.
     * 
     * @param context Context to check
     * @return Returns true if the method is fulfilled.
     */
    public boolean isMethodFulfilled(C context);

}
