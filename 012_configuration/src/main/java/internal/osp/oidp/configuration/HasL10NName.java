package internal.osp.oidp.configuration;

/**
 * Supplies the localized name of an entity: a resource ID, with the display name as the fallback.
 */
public interface HasL10NName
{
    /**
     * Retrieves the ID of the resource string holding the localized name; may be undefined.
     */
    String getNameResourceId();

    /**
     * Retrieves the display name used when no localized name is available.
     */
    String getDisplayName();
}
