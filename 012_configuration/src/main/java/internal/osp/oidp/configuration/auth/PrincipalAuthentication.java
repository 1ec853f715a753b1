package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.enumerations.TernaryValue;

/**
 * Settings of a method that verifies a secret of the selected principal.
 */
public interface PrincipalAuthentication extends AuthenticationInput
{
    /**
     * The default for allowing the secret to be shown: left to the page.
     */
    TernaryValue ALLOW_SHOW_HIDE_DEFAULT = TernaryValue.UNDEFINED;

    /**
     * The default initial visibility of the secret: left to the page.
     */
    AuthFactorVisibility SHOW_HIDE_INITIAL_STATE_DEFAULT = AuthFactorVisibility.UNDEFINED;

    /**
     * Indicates whether the page lets the user show the secret being typed.
     */
    TernaryValue getAllowShowHide();

    /**
     * Retrieves whether the secret is initially shown or hidden.
     */
    AuthFactorVisibility getShowHideInitialState();

    /**
     * Indicates whether the page shows hints.
     */
    boolean isUseHints();
}
