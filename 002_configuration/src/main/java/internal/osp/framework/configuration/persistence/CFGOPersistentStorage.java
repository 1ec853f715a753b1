package internal.osp.framework.configuration.persistence;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;

/**
 * The configuration of a {@link PersistentStorage}; its Java class names the storage
 * implementation, which is built from this configuration and the tenant.
 */
public interface CFGOPersistentStorage
    extends    ExecutableConfig,
               HasId,
               HasIsEnabled,
               CanAppend,
               HasBuildString,
               HasValidation,
               HasLoggableName,
               Markupable
{
/**
 * Gets the name of the {@link PersistentStorage} class that this configures.
 * @return The class name.
 */
    String getJavaClass();

} // End interface CFGOPersistentStorage.
