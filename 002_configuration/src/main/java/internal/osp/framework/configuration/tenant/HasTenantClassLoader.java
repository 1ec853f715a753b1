package internal.osp.framework.configuration.tenant;

/**
 * Supplies the class loaders of tenants, which see the classes of the tenant's own libraries.
 */
public interface HasTenantClassLoader
   {
   /**
    * Gets the class loader of a tenant.
    *
    * @param tenantId The identifier of the tenant.
    * @return The class loader of the tenant.
    */
   ClassLoader getTenantClassLoader(String tenantId);

   /**
    * Forgets the class loader of a tenant, so that the next request builds a new one.
    *
    * @param tenantId The identifier of the tenant.
    */
   void clearTenantClassLoader(String tenantId);
   }
