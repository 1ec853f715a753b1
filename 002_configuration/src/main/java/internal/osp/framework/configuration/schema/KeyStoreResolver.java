package internal.osp.framework.configuration.schema;

import java.io.File;

/**
 * Resolves the key store files named in a configuration to the files actually used.
 */
public interface KeyStoreResolver
   {
   /**
    * Resolves a key store file.
    *
    * @param keyStore The key store file as named in the configuration.
    * @return The resolved file, or null when the key store cannot be located.
    */
   File resolveKeyStore(File keyStore);
   }
