/*
 * Lazily builds a read-only lookup from certificate thumbprints to public keys, gathered from
 * three sources: the server's signing and encryption certificates, each OAuth2 application's
 * enabled key stores, and each application's embedded JWKS. All the work happens in the allocate
 * callback handed to the LazyAllocator base. The map is a TreeMap ordered by the thumbprint
 * comparator because Java arrays compare by identity, so a HashMap keyed by byte[] would never
 * match a freshly computed thumbprint. Sources are scanned in that order, and a thumbprint seen
 * again replaces the key stored earlier under it.
 */
package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.jose.KeysByThumbprintSelector;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.util.CertificateUtil;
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

/*package*/ class ThumbprintToPublicKeyMap extends LazyAllocator<Map<byte[],PublicKey>>
{
  ThumbprintToPublicKeyMap(final OAuth2Protocol protocol, final KeyLibrary keyLibrary)
  {
    super(new HasAllocate<Map<byte[],PublicKey>>()
    {
      @Override
      public Map<byte[],PublicKey> allocate()
      {
        // Stays null until the first indexable key is found, so no map is created when nothing
        // qualifies; the return at the end turns null into an empty map.
        Map<byte[],PublicKey> result = null;

        // Initialize a mapping from thumbprint to its corresponding RSA or ECDSA
        // public key
        X509Certificate cert;
        byte[] thumbprint;
        PublicKey publicKey;
        // Signing and encryption aliases are walked as one sequence; an alias with no certificate
        // in the key library is simply skipped.
        for(String alias : CollectionUtil.aggregate(OSPKeys.SIGNING_CERT_ALIASES,OSPKeys.ENCRYPTION_CERT_ALIASES))
        {
          cert = (X509Certificate)keyLibrary.getCertificate(alias);
          if(cert != null)
          {
            if (result == null)
              result = new TreeMap<>(KeysByThumbprintSelector.THUMBPRINT_COMPARATOR);
            publicKey = cert.getPublicKey();
            // Each certificate is stored under both its SHA-1 and SHA-256 thumbprints, so a lookup
            // by either digest reaches the same key.
            thumbprint = CertificateUtil.getSha1Thumbprint(cert);
            result.put(thumbprint,publicKey);
            thumbprint = CertificateUtil.getSha256Thumbprint(cert);
            result.put(thumbprint,publicKey);
          }
        }
        // Initialize a mapping from thumbprint to public key for all key sets and embedded JWKS's from all
        // applications defined.
        for (CFGOAuth2Application app : protocol.getApplications())
        {
          for (CFGOKeyStore ks : app.getKeySet().getEnabledKeyStores())
          {
            // The key library alias comes from the protocol, built from the application and the
            // key store's key pair alias.
            String keyAlias = protocol.getClientPublicKeyAlias(app, ks.getKeyPairAlias(), null);
            cert = (X509Certificate)keyLibrary.getCertificate(keyAlias);
            if(cert != null)
            {
              if (result == null)
                result = new TreeMap<byte[],PublicKey>(KeysByThumbprintSelector.THUMBPRINT_COMPARATOR);
              publicKey = cert.getPublicKey();
              thumbprint = CertificateUtil.getSha1Thumbprint(cert);
              result.put(thumbprint,publicKey);
              thumbprint = CertificateUtil.getSha256Thumbprint(cert);
              result.put(thumbprint,publicKey);
            }
          }
          // JWKS entries may carry no certificate at all, so thumbprints are taken from the key
          // itself where possible.
          if (app.getKeySet().getJWKS() != null)
          {
            for (JWKey jwk : app.getKeySet().getJWKS().getKeys())
            {
              if (jwk.getPublicKey() != null)
              {
                Collection<X509Certificate> certChain = jwk.getCertChain();
                // A thumbprint declared on the JWK wins; one is computed from the certificate
                // chain only when none is declared and the chain is non-empty.
                byte[] tp = jwk.getCertificateThumbprint();
                if (tp == null && !CollectionUtil.isEmpty(certChain))
                  tp = CertificateUtil.getSha1Thumbprint(certChain);
                byte[] tp256 = jwk.getCertificateThumbprint_S256();
                if (tp256 == null && !CollectionUtil.isEmpty(certChain))
                  tp256 = CertificateUtil.getSha256Thumbprint(certChain);
                // A key with neither thumbprint cannot be indexed and is left out.
                if (tp != null || tp256 != null)
                {
                  if (result == null)
                    result = new TreeMap<byte[],PublicKey>(KeysByThumbprintSelector.THUMBPRINT_COMPARATOR);
                  if (tp != null)
                    result.put(tp,jwk.getPublicKey());
                  if (tp256 != null)
                    result.put(tp256,jwk.getPublicKey());
                }
              }
            }
          }
        }
        // Callers always get a non-null map that cannot be modified.
        return result != null ? Collections.unmodifiableMap(result) : Collections.emptyMap();
      }
    });
  }
}
