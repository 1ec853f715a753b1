package internal.osp.oidp.service.protocol.provider.metadata;

import java.util.Collection;

/**
 * Abstraction for entities that realize metadata; provides limited access
 * to entity metadata.
 */

public interface EntityMetadata
{
    /**
     * Returns all domains reachable via this entity.
     *
     * @return The domains reachable via this entity.
     */

    public Collection<? extends String> getTlsDomains();
}
