package internal.osp.oidp.configuration.authsource;

import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;

/**
 * Supplies the authentication source configuration types of a part. The factories are found
 * through the {@link java.util.ServiceLoader}, so each part registers its own in
 * <code>META-INF/services/internal.osp.oidp.configuration.authsource.AuthSourceFactory</code>.
 */
public interface AuthSourceFactory
        extends ExecutableFactory<CFGAuthSource>
{
}
