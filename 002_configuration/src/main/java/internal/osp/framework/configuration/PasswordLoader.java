package internal.osp.framework.configuration;

/**
 * Loads passwords given their alias, so that configurations need only hold the alias.
 */
public interface PasswordLoader
   {
   /**
    * Gets the password for an alias.
    *
    * @param passwordAlias The alias of the password, as held in the configuration.
    * @return The password, or null when the loader knows no password for the alias.
    */
   char[] getPassword(String passwordAlias);
   }
