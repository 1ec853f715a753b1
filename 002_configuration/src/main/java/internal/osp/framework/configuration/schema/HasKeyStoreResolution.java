package internal.osp.framework.configuration.schema;

import internal.osp.framework.configuration.PasswordLoader;

/**
 * Implemented by configurations whose key store files and passwords are resolved at run time.
 */
public interface HasKeyStoreResolution
   {
   /**
    * Sets the resolver of the key store files.
    *
    * @param keyStoreResolver The resolver, may be null.
    */
   void setKeyStoreResolver(KeyStoreResolver keyStoreResolver);

   /**
    * Gets the loader of the passwords named by alias in the configuration.
    *
    * @return The password loader, or null when the passwords are held in the configuration.
    */
   PasswordLoader getPasswordLoader();

   /**
    * Sets the loader of the passwords named by alias in the configuration.
    *
    * @param passwordLoader The password loader, may be null.
    */
   void setPasswordLoader(PasswordLoader passwordLoader);
   }
