/*
 * Lets a caller cancel authentication for the named principal.
 */
package internal.osp.oidp.service.source;

public interface HasCancelAuthentication {
    public void cancelAuthentication(String principalName);
}
