package internal.osp.oidp.configuration.instance;

import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;

/**
 * Configuration of an instance data store.
 */
public interface CFGInstanceStore extends ExecutableConfig, CanAppend
{
    String getId();

    String getDisplayName();

    boolean isEnabled();

    /**
     * Retrieves the name of the class that implements the store this configuration describes.
     */
    String getJavaClass();

    /**
     * Retrieves the ID of the attribute store that holds the instance data.
     */
    String getStoreReferenceId();
}
