package internal.osp.framework.configuration.schema;

/**
 * Implemented by configurations that define the key stores of outgoing TLS connections and of
 * OCSP response validation.
 */
public interface HasTrustConfiguration
   {
   /**
    * Gets the key store used to validate outgoing TLS connections.
    *
    * @return The enabled key store, or null for none.
    */
   CFGOKeyStore getKeyStoreTLSTrust();

   /**
    * Gets the key store used for outgoing TLS connections.
    *
    * @return The enabled key store, or null for none.
    */
   CFGOKeyStore getKeyStoreTLS();

   /**
    * Gets the key store used to validate OCSP response signatures.
    *
    * @return The enabled key store, or null for none.
    */
   CFGOKeyStore getKeyStoreOCSPTrust();
   }
