package internal.osp.oidp.service.protocol.protocol;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.IDPAccessPolicy;

/**
 * Authentication response to be sent from the NIDP.
 */
public interface AuthnResponse
    extends HasBuildString, HasLoggableName
{
    /**
     * Returns the meTrustedProtocol associated with this AuthnResponse.
     */
    public TrustedProviderProtocol<?, ?, ?, ?, ?> getMeDescriptor();

    /**
     * Returns the TrustedProvider associated with this AuthnResponse.
     */
    public TrustedProvider getTrustedProvider();

    /**
     * Returns the IDPAccessPolicy associated with this AuthnResponse.
     */
    public IDPAccessPolicy getIDPPolicy();

    /**
     * Returns the relay state for this authentication response.
     *
     * @return A {@link null}-safe relay state value.
     */
    public String getRelayState();

    /**
     * Sets that the user was authenticated.
     */
    public void setIsAuthenticated();

    /**
     * True if the authn response says the user was authenticated.
     */
    public boolean isAuthenticated();

    /**
     * Returns the class-specific data needed to reconstitute this AuthnResponse
     * at logout time.
     */
    public String getSerializationBundle()
            throws Exception;
}
