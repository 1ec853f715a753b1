/*
 * Builds a read-only map from certificate thumbprints to system private keys. Each system signing
 * or encryption certificate found in the key library adds two entries, one for its SHA-1
 * thumbprint and one for its SHA-256 thumbprint. Both entries point to the private key whose alias
 * CERT_TO_PRIVATE_MAP pairs with the certificate alias, so a lookup by either thumbprint returns
 * the same key.
 */
package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.jose.KeysByThumbprintSelector;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.osp.framework.OSPKeys;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Allocator of a key thumbprint mapped to a private key.
 */
class ThumbprintToPrivateKeyMap
  extends LazyAllocator<Map<byte[], PrivateKey>>
{
  /**
   * Certificate alias to private key map
   */
  static final Map<? extends String, ? extends String> CERT_TO_PRIVATE_MAP = CollectionUtil.finalHashMap( new Map.Entry[]
  {
    CollectionUtil.newEntry( "internal.osp.framework.signing-cert", "internal.osp.framework.signing-pk" ),
    CollectionUtil.newEntry( "internal.osp.framework.signing-cert-aged", "internal.osp.framework.signing-pk-aged" ),
    CollectionUtil.newEntry( "internal.osp.framework.enc-cert", "internal.osp.framework.enc-pk" ),
    CollectionUtil.newEntry( "internal.osp.framework.enc-cert-aged", "internal.osp.framework.enc-pk-aged" )
  } );
  
  /**
   * Constructor.
   * 
   * @param library
   *          Key library containing the system keys.
   */
  ThumbprintToPrivateKeyMap( final KeyLibrary library )
  {
    super( new HasAllocate<Map<byte[], PrivateKey>>()
    {
      @Override
      public Map<byte[], PrivateKey> allocate()
      {
        Map<byte[], PrivateKey> keyMap = null;
        
        for( String certAlias : CollectionUtil.aggregate( OSPKeys.SIGNING_CERT_ALIASES, OSPKeys.ENCRYPTION_CERT_ALIASES ) )
        {
          X509Certificate certificate = (X509Certificate) library.getCertificate( certAlias );

          if( certificate != null )
          {
            // The map is created only when a certificate is present, which lets a library without
            // these certificates yield an empty map instead.
            if( keyMap == null )
            {
              keyMap = new TreeMap<byte[], PrivateKey>( KeysByThumbprintSelector.THUMBPRINT_COMPARATOR );
            }

            // PublicKeyDerToPrivateKeyMap also reads CERT_TO_PRIVATE_MAP, so any pairing entered
            // there applies to both maps.
            PrivateKey privateKey = (PrivateKey) library.getKey( CERT_TO_PRIVATE_MAP.get( certAlias ) );

            keyMap.put( CertificateUtil.getSha1Thumbprint( certificate ), privateKey );
            // Registering both thumbprint forms lets a lookup succeed whichever digest the caller
            // holds.
            keyMap.put( CertificateUtil.getSha256Thumbprint( certificate ), privateKey );
          }
        }
        
        // The returned map is unmodifiable, so callers cannot add or remove entries.
        if( keyMap != null )
        {
          keyMap = Collections.unmodifiableMap( keyMap );
        }
        else
        {
          keyMap = Collections.emptyMap();
        }
        
        return keyMap;
      }
    } );
  }
}
