/*
 * Builds a read-only map from the encoded public key of each system signing or encryption
 * certificate to its private key, read from the given key library. Certificates and private keys
 * are paired by alias through ThumbprintToPrivateKeyMap.CERT_TO_PRIVATE_MAP, not by inspecting the
 * keys.
 */
package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.jose.KeysByThumbprintSelector;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.osp.framework.OSPKeys;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * A lazy loader for the map used to convert public key ders into private key
 * objects used by the system.
 */
class PublicKeyDerToPrivateKeyMap
  extends LazyAllocator<Map<byte[], PrivateKey>>
{
  /**
   * Constructor.
   * 
   * @param library
   *          Key library containing the system keys.
   */
  PublicKeyDerToPrivateKeyMap( final KeyLibrary library )
  {
    super( new HasAllocate<Map<byte[], PrivateKey>>()
    {
      @Override
      public Map<byte[], PrivateKey> allocate()
      {
        Map<byte[], PrivateKey> keyMap = null;
        
        // An alias with no certificate in the library, or whose public key has no encoding, adds
        // no entry.
        for( String certAlias : CollectionUtil.aggregate( OSPKeys.SIGNING_CERT_ALIASES, OSPKeys.ENCRYPTION_CERT_ALIASES ) )
        {
          X509Certificate certificate = (X509Certificate) library.getCertificate( certAlias );

          if( certificate != null )
          {
            byte[] der = certificate.getPublicKey().getEncoded();

            if( der != null )
            {
              PrivateKey privateKey = (PrivateKey) library.getKey( ThumbprintToPrivateKeyMap.CERT_TO_PRIVATE_MAP.get( certAlias ) );

              if( keyMap == null )
              {
                // Byte arrays compare by identity under equals and hashCode, so a TreeMap with the
                // thumbprint comparator is used to match keys by their bytes.
                keyMap = new TreeMap<byte[], PrivateKey>( KeysByThumbprintSelector.THUMBPRINT_COMPARATOR );
              }

              keyMap.put( der, privateKey );
            }
          }
        }
        
        if( keyMap != null )
        {
          keyMap = Collections.unmodifiableMap( keyMap );
        }
        else
        {
          // When no entry was added, the result is an empty map rather than null.
          keyMap = Collections.emptyMap();
        }
        
        return keyMap;
      }
    } );
  }
}
