package internal.osp.oidp.service.resources;

import internal.atlaslite.jcce.i18n.resources.ResDesc;

/**
 * An interface for plugging in resource bundles for both end-user and internal logging
 * purposes.
 */
public interface OIDPResourcePlugin
{
   /**
    * Returns the resource descriptor for <em>end user</em> resources.
    * 
    * @param groupId the resource group ID for the request
    * @param tenantId the ID of the tenant to search
    * @return an instance of {@link ResDesc}; may be <code>null</code> if there are
    * no end user resources provided by this plug-in
    */
   public ResDesc getEndUserResources(String groupId, String tenantId);
   
   /**
    * Returns the resource descriptor for <em>logging</em> resources.
    * 
    * @param groupId the resource group ID for the request
    * @param tenantId the ID of the tenant to search
    * @return an instance of {@link ResDesc}; may be <code>null</code> if there are
    * no logging resources provided by this plug-in
    */
   public ResDesc getLoggingResources(String groupId, String tenantId);
}
