package internal.osp.oidp.configuration.protocol;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.net.HasReferrerPolicy;

import java.util.Collection;

/**
 * Configuration of a protocol of the identity service; it names the class of the protocol's
 * descriptor.
 */
public interface CFGProtocol
        extends ExecutableConfig, HasId, HasDisplayName, HasBuildString, CanAppend, HasReferrerPolicy
{
    /**
     * Retrieves the protocol type (for example "saml2").
     */
    String getType();

    /**
     * Retrieves the IDs of the HTTP interfaces the protocol is reached through.
     */
    Collection<? extends String> getInterfaceRefIds();

    /**
     * Retrieves the reference to the HTTP interface with the given ID; <code>null</code> if the
     * protocol does not reference it.
     */
    CFGOReference getInterfaceReference(String id);

    /**
     * Retrieves the ID of the persistent storage of the protocol; <code>null</code> for none.
     */
    String getPersistentStorageRefId();

    /**
     * Retrieves the maximum lifetime of single use tokens in seconds; 0 or less selects the
     * protocol's default.
     */
    int getSingleUseTokenMaxLifetime();

    /**
     * Indicates whether messages received are validated against their schema.
     */
    boolean isValidateMessagesSchema();

    /**
     * Indicates whether a referrer policy is configured.
     */
    boolean isReferrerPolicySet();
}
