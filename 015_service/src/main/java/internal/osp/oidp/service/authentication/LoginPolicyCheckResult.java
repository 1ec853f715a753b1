/*
 * Possible results of a login policy check, from specific denials to allowed.
 */
package internal.osp.oidp.service.authentication;

public enum LoginPolicyCheckResult {

    NO_POLICY,
    DENIED_ACCOUNT_EXPIRED,
    DENIED_ACCOUNT_DISABLED,
    DENIED_ACCOUNT_LOCKED,
    DENIED_PASSWORD_EXPIRED,
    DENIED,
    ALLOWED;

}
