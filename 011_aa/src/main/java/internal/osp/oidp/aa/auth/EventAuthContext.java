package internal.osp.oidp.aa.auth;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.AuthClassContextWrapper;

/**
 * This wrapper is used to intercept calls to encrypt and decrypt data.
 */
class EventAuthContext extends AuthClassContextWrapper
{
   /** The crypto provider. */
   private final CryptoProvider m_crypto;

   /**
    * Constructor for the wrapper.
    * @param base the base authentication class context
    * @param auth the event authentication class
    * @throws CryptoException on crypto error
    */
   EventAuthContext(AuthClassContext base, NaafEventAuth auth) throws CryptoException
   {
      // The tenant crypto provider is resolved once here, so every encrypt and decrypt through
      // this wrapper uses the same provider instance.
      super(base);
      m_crypto = getService().getTenant().getCryptoProvider();
   }

   protected byte[] encrypt(byte[] data) throws NoSuchKeyException, CryptoException
   {
      // Encryption and decryption must pass the same value here; changing only one side leaves
      // stored data unreadable.
      return m_crypto.encrypt(data, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
   }

   protected byte[] decrypt(byte[] data) throws NoSuchKeyException, CryptoException
   {
      return m_crypto.decrypt(data, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
   }
   
}
