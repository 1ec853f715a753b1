package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.interfaces.base.HasId;

/**
 * A method that shows a login page and takes input on it.
 */
public interface AuthenticationInput extends HasId
{
    /**
     * Retrieves the ID of the method, used to match the page's answer to the method.
     */
    String getId();

    /**
     * Indicates whether the page shows a continue button.
     */
    boolean isUseContinueButton();
}
