/*
 * Exposes an endpoint identifier, its secret, and whether a secret is held.
 */
package internal.osp.oidp.aa;

import internal.atlaslite.jcce.crypto.PasswordHolder;

public interface HasEndpointData
{
    String getEndpointId();

    PasswordHolder getEndpointSecret();

    boolean haveEndpointSecret();
}
