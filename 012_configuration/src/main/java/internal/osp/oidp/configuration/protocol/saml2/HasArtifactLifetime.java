package internal.osp.oidp.configuration.protocol.saml2;

/**
 * Lifetime settings of the artifacts exchanged with a provider.
 */
public interface HasArtifactLifetime
{
    /**
     * Retrieves the lifetime of an artifact in seconds.
     */
    int getArtifactTTL();

    /**
     * Retrieves how many times a cluster member waits for an artifact created by another member.
     */
    int getClusterArtifactWait();
}
