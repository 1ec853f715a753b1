package internal.osp.oidp.service.protocol.provider.policy;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;

/**
 * Interface for entity policies.
 */
public interface EntityPolicy extends HasBuildString {
}
