package internal.osp.oidp.configuration.auth;

/**
 * Settings of a method that identifies (selects) a principal from a name the user enters.
 */
public interface PrincipalSelection extends AuthenticationInput
{
    /**
     * Retrieves the maximum length of the name the user may enter.
     */
    int getMaxPrincipalNameLen();

    /**
     * Retrieves how a name that matches several principals is resolved; may be <code>null</code>.
     */
    CFGDuplicateResolution getDuplicateResolution();

    /**
     * Retrieves the ID of the CAPTCHA configuration used by the page; may be <code>null</code>.
     */
    String getCaptchaConfigRefId();
}
