/*
 * Builds a read-only map from encoded public keys to PublicKey objects, gathered in turn from the
 * system signing and encryption certificates, from each OAuth2 application's client certificates
 * named through its enabled key stores, and from each application's JWKS. Only keys with a
 * non-null encoding are added. The TreeMap is created on the first such key, so a run that finds
 * none yields an empty map.
 */
package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.jose.KeysByThumbprintSelector;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Allocator of a key map mapping public keys defined in the protocol to their
 * respective public keys.
 */
class PublicKeyDerToPublicKeyMap
  extends LazyAllocator<Map<byte[], PublicKey>>
{
  /**
   * Constructor.
   * 
   * @param protocol
   *          OAuth2 protocol
   * @param library
   *          Key library containing the system keys.
   */
  PublicKeyDerToPublicKeyMap( final OAuth2Protocol protocol,
                              final KeyLibrary library )
  {
    super( new HasAllocate<Map<byte[], PublicKey>>()
    {
      @Override
      public Map<byte[], PublicKey> allocate()
      {
        Map<byte[], PublicKey> keyMap = null;
        
        // System certificates are looked up through the same alias lists that the private key maps
        // use, and an alias with no certificate is skipped.
        for( String certAlias : CollectionUtil.aggregate( OSPKeys.SIGNING_CERT_ALIASES, OSPKeys.ENCRYPTION_CERT_ALIASES ) )
        {
          X509Certificate certificate = (X509Certificate) library.getCertificate( certAlias );

          if( certificate != null )
          {
            PublicKey key = certificate.getPublicKey();
            byte[] der = key.getEncoded();

            if( der != null )
            {
              if( keyMap == null )
              {
                // A comparator-ordered TreeMap is needed because byte array keys would otherwise
                // be matched by identity.
                keyMap = new TreeMap<byte[], PublicKey>( KeysByThumbprintSelector.THUMBPRINT_COMPARATOR );
              }

              keyMap.put( der, key );
            }
          }
        }
        
        for( CFGOAuth2Application application : protocol.getApplications() )
        {
          for( CFGOKeyStore keyStore : application.getKeySet().getEnabledKeyStores() )
          {
            // The protocol derives the client certificate alias from the application and the key
            // store's key pair alias; if no certificate exists under that alias, nothing is added.
            String certAlias = protocol.getClientPublicKeyAlias( application, keyStore.getKeyPairAlias(), null );            
            X509Certificate certificate = (X509Certificate) library.getCertificate( certAlias );
            if( certificate != null )
            {
              PublicKey key = certificate.getPublicKey();
              byte[] der = key.getEncoded();

              if( der != null )
              {
                if( keyMap == null )
                {
                  keyMap = new TreeMap<byte[], PublicKey>( KeysByThumbprintSelector.THUMBPRINT_COMPARATOR );
                }

                keyMap.put( der, key );
              }
            }
          }

          // The JWKS is optional, and any JWK whose public key comes back null is skipped.
          if( application.getKeySet().getJWKS() != null )
          {
            for( JWKey jwk : application.getKeySet().getJWKS().getKeys() )
            {
              PublicKey key = jwk.getPublicKey();
              if( key != null )
              {
                byte[] der = key.getEncoded();
                if( der != null )
                {
                  if( keyMap == null )
                  {
                    keyMap = new TreeMap<byte[], PublicKey>( KeysByThumbprintSelector.THUMBPRINT_COMPARATOR );
                  }
                  // A key whose encoding the comparator ranks equal to one already stored replaces
                  // that entry, so the source visited last wins.
                  keyMap.put( der, key );
                }
              }
            }
          }
        }
        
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
