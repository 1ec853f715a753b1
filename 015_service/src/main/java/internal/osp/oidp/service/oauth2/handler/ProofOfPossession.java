package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.encoding.HashDigests;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.oauth2.rfc9449.DPoPToken;
import internal.atlaslite.jcce.oauth2.rfc9449.DPoPTokenFactory;
import internal.atlaslite.jcce.oauth2.rfc9449.HasDPoPNonce;
import internal.atlaslite.jcce.oauth2.rfc9449.InvalidJktDPoPException;
import internal.atlaslite.jcce.oauth2.rfc9449.StandardDPoPTokenFactory;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.util.URLUtil;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.servlet.http.HttpServletRequest;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Utility for validating proof-of-possession (PoP) requirements of OAuth 2.0 requests.
 */
abstract class ProofOfPossession
{
  /**
   * The class holds only static helpers and is never instantiated.
   */
  private ProofOfPossession()
  {
  }

  /**
   * The random data count to use in DPoP nonce value generation.
   */
  private static final int NONCE_RANDOM_COUNT = 8;

  /**
   * The initialization vector byte count to use in DPoP nonce value generation.
   */
  private static final int NONCE_IV_COUNT = 12;

  /**
   * The number of authentication tag bits to use in DPoP nonce value generation.
   */
  private static final int NONCE_TAG_BIT_LENGTH = 128;

  /**
   * The digest algorithm to use when constructing a nonce.
   */
  private static final HashAlgorithm NONCE_DIGEST_ALG = HashAlgorithm.SHA_256;

  /**
   * The encryption algorithm to use when constructing a nonce.
   */
  private static final String NONCE_ENC_ALG = "AES";

  /**
   * The JCA encryption transformation to use when constructing a nonce.
   */
  private static final String NONCE_TRANSFORM = "AES/GCM/NoPadding";

  /**
   * Constructs a new DPoP nonce value using tenant or global keys (i.e., PoP support is independent of any specific
   * OAuth 2.0 client usage) based on a random value and the current UTC time:
   *
   * byte[] nonce = IV | encrypt ( random data | UTC time | hash ( client-id | random data ) )
   *
   * @param context Context for the construction of the nonce.
   * @return The nonce value.
   * @throws IllegalStateException If the nonce encryption key is missing.
   */
  static String newNonce(OAuth2HandlerContext context)
    throws IllegalStateException
  {
    // The client id and tenant here must be the same ones used at validation, or the nonce will be
    // rejected as corrupt.
    return newNonce(context.getApplication().getClientId(), context.getService().getTenant().getId(),
      context.getKeyLibrary());
  }

  /**
   * Constructs a new DPoP nonce value using tenant or global keys (i.e., PoP support is independent of any specific
   * OAuth 2.0 client usage) based on a random value and the current UTC time:
   *
   * byte[] nonce = IV | encrypt ( random data | UTC time | hash ( client-id | random data ) )
   *
   * @param clientId The OAuth 2.0 client identifier value to include.
   * @param tenantId The service tenant ID, and of the associated nonce encryption key.
   * @param keyLibrary Library of cryptographic keys available for use.
   * @return The nonce value.
   * @throws IllegalStateException If the nonce encryption key is missing.
   */
  static String newNonce(String clientId, String tenantId, KeyLibrary keyLibrary)
    throws IllegalStateException
  {
    // One draw supplies both parts: bytes 0-7 are the random data bound into the hash and the
    // plaintext, and bytes 8-19 become the GCM IV. With 8 + 12 this is 20 bytes.
    byte[] r = RandomUtil.generateRandomByteArray(NONCE_RANDOM_COUNT + NONCE_IV_COUNT);

    // Let H1 = hash ( client-id | random data )
    byte[] clientIdBytes = StringUtil.toUTF8Bytes(clientId);
    // The epoch milliseconds come from the local clock as an 8-byte value. validateNonce reads
    // this value back as the nonce creation time.
    byte[] t = NumberUtil.longToBytes(System.currentTimeMillis());

    // The hash input is client-id bytes followed by the 8 random bytes. Binding the client id here
    // is what lets validateNonce reject a nonce presented by a different client.
    byte[] hashInput = new byte[NONCE_RANDOM_COUNT + clientIdBytes.length];
    System.arraycopy(clientIdBytes, 0, hashInput, 0, clientIdBytes.length);
    // The 8 random bytes follow the client id bytes.
    System.arraycopy(r, 0, hashInput, clientIdBytes.length, NONCE_RANDOM_COUNT);

    byte[] h1;
    try
    {
      // SHA-256 yields the 32 bytes that fill offsets 16-47 of the plaintext.
      h1 = HashDigests.digest(hashInput, NONCE_DIGEST_ALG);
    }
    catch (NoSuchAlgorithmException e)
    {
      // SHA-256 is expected to always be available, so a failure here is treated as unexpected.
      throw new IllegalStateException("Unexpected error computing nonce digest", e);
    }

    byte[] iv = new byte[NONCE_IV_COUNT];
    // The IV is the tail of the random draw, so a fresh IV comes with every nonce. AES-GCM needs
    // an IV that is never reused under the same key.
    System.arraycopy(r, NONCE_RANDOM_COUNT, iv, 0, iv.length);

    // Let D = [ random data | UTC time | H1 ]
    byte[] d = new byte[NONCE_RANDOM_COUNT + h1.length + t.length];
    // The same 8 random bytes used in the hash are stored first, so that validation can recompute
    // the hash.
    System.arraycopy(r, 0, d, 0, NONCE_RANDOM_COUNT);
    // The time goes at offset 8 and H1 at offset 16. This is the reverse of the order in which the
    // array length is summed, but the total is the same.
    System.arraycopy(t, 0, d, NONCE_RANDOM_COUNT, t.length);
    System.arraycopy(h1, 0, d, NONCE_RANDOM_COUNT + t.length, h1.length);

    // encr(D) || tag
    SecretKey key = (SecretKey)keyLibrary.getKey(constructNonceKeyAlias(tenantId, keyLibrary));
    if (key == null)
    {
      // Nonce creation cannot proceed without a key, and the same check in validateNonce fails in
      // the same way.
      throw new IllegalStateException("Missing tenant 128-bit AES encryption key");
    }

    byte[] te;
    try
    {
      Cipher cipher = Cipher.getInstance(NONCE_TRANSFORM);
      // The IV is built fresh for this call, and the tag length must match the one used when
      // decrypting.
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(NONCE_TAG_BIT_LENGTH, iv));
      // GCM appends a 128-bit (16-byte) tag, so te is 48 + 16 = 64 bytes.
      te = cipher.doFinal(d);
    }
    catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException
      | IllegalBlockSizeException | BadPaddingException e)
    {
      // Encryption failures are surfaced as IllegalArgumentException.
      throw new IllegalArgumentException("Unexpected error performing nonce encryption", e);
    }

    // Concatenate the encrypted part with the IV

    byte[] nonce = new byte[iv.length + te.length];
    // The IV must come first, because validateNonce reads the first 12 bytes as the IV.
    System.arraycopy(iv, 0, nonce, 0, iv.length);
    System.arraycopy(te, 0, nonce, iv.length, te.length);

    // Encode the concatenated nonce

    return Base64Url.encode(nonce);
  }

  /**
   * Validates that the specified nonce value was generated by the OSP and has not yet expired.
   *
   * @param context Context for the validation of the nonce.
   * @param nonce The nonce to validate.
   * @return <em>true</em> If the nonce is valid and has not expired.
   */
  static boolean validateNonce(OAuth2HandlerContext context, String nonce)
  {
    // Validation is against the application bound to this handler context, so its client id must
    // be the one the nonce was issued to.
    return validateNonce(context, context.getApplication(), nonce);
  }

  /**
   * Validates that the specified nonce value was generated by the OSP and has not yet expired.
   *
   * @param context Context for the validation of the nonce.
   * @param app The OAuth 2.0 application descriptor of the corresponding client.
   * @param nonce The nonce to validate.
   * @return <em>true</em> If the nonce is valid and has not expired.
   */
  static boolean validateNonce(OAuth2RequestContext context, CFGOAuth2Application app, String nonce)
  {
    // Retrieve the UTC of when the nonce was created
    long timestamp = validateNonce(nonce, app.getClientId(), context.getService().getTenant().getId(),
      context.getKeyLibrary());

    // If not corrupt (i.e., timestamp > 0) then check if expired
    boolean isCurrent = timestamp > 0;
    // A corrupt nonce yields -1, and a zero time also fails this check, so expiry is only
    // evaluated for a nonce that decrypted and matched the client.
    if (isCurrent)
    {
      // nonce lifetime is given in minutes
      final long ONE_MINUTE_IN_MILLIS = 60 * 1000L;

      // If the nonce is older than the specified duration, then it is no longer valid.
      long expiration = timestamp + (context.getProtocol().getConfig().getDPoP().getNonceTTL() * ONE_MINUTE_IN_MILLIS);
      // For example, with a TTL of 5 the nonce is accepted until timestamp + 300000 ms as judged
      // by the service clock, and is rejected after that.
      isCurrent = !context.getService().isAfter(expiration);
    }

    return isCurrent;
  }

  /**
   * Validates that the specified nonce value was generated by the OSP and returns the UTC time of when the nonce was
   * created.
   *
   * @param nonce The nonce to validate.
   * @param clientId The OAuth 2.0 client identifier value to check against.
   * @param tenantId The service tenant ID, and of the associated nonce encryption key.
   * @param keyLibrary Library of cryptographic keys available for use.
   * @return The nonce UTC based creation time, if the nonce is valid; -1 if the nonce is corrupt.
   */
  static long validateNonce(String nonce, String clientId, String tenantId, KeyLibrary keyLibrary)
  {
    // This expects IV(12) followed by ciphertext and tag, as produced by newNonce. The first 12
    // bytes are taken as the IV.
    byte[] rawNonce = Base64Url.decode(nonce);

    byte[] iv = new byte[NONCE_IV_COUNT];
    // The first 12 bytes are the IV written by newNonce.
    System.arraycopy(rawNonce, 0, iv, 0, iv.length);

    SecretKey key = (SecretKey)keyLibrary.getKey(constructNonceKeyAlias(tenantId, keyLibrary));
    if (key == null)
    {
      // A missing key is a configuration error rather than a bad nonce, so it is thrown instead of
      // returning -1.
      throw new IllegalStateException("Missing tenant 128-bit AES encryption key");
    }

    Cipher cipher;
    try
    {
      cipher = Cipher.getInstance(NONCE_TRANSFORM);
      // The tag length must equal the one used when encrypting, or decryption fails.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(NONCE_TAG_BIT_LENGTH, iv));
    }
    catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e)
    {
      // These failures come from the environment or the key, not from the nonce contents, so they
      // are thrown.
      throw new IllegalStateException("Unexpected error initializing nonce decryption", e);
    }

    // D = [ random data | UTC time | H1 ]
    byte[] d;
    try
    {
      // GCM checks the tag before returning any plaintext. A nonce that was altered, truncated to
      // a bad tag, or made under another key fails here and is reported as corrupt (-1) rather
      // than thrown.
      d = cipher.doFinal(rawNonce, NONCE_IV_COUNT, rawNonce.length - NONCE_IV_COUNT);
    }
    catch (IllegalBlockSizeException | BadPaddingException e)
    {
      // No exception is raised for bad input here. Callers treat -1 as a nonce that is invalid
      // rather than expired.
      return -1;
    }

    // Generate H2 using the provided client ID

    byte[] clientIdBytes = StringUtil.toUTF8Bytes(clientId);
    // This rebuilds hash(client-id | random data) using the presenting client's id and the random
    // bytes recovered from the plaintext. The bytes must be in the same order as in newNonce.
    byte[] hashInput = new byte[NONCE_RANDOM_COUNT + clientIdBytes.length];
    System.arraycopy(clientIdBytes, 0, hashInput, 0, clientIdBytes.length);
    // The random bytes are the first 8 bytes of the decrypted plaintext.
    System.arraycopy(d, 0, hashInput, clientIdBytes.length, NONCE_RANDOM_COUNT);

    byte[] h2;
    try
    {
      // The digest algorithm must match the one used in newNonce, or the comparison always fails.
      h2 = HashDigests.digest(hashInput, NONCE_DIGEST_ALG);
    }
    catch (NoSuchAlgorithmException e)
    {
      // SHA-256 is expected to always be available, so a failure here is treated as unexpected.
      throw new IllegalStateException("Unexpected error computing nonce digest", e);
    }

    /*
     * The computed H2 (calculated with client-id) should be equivalent to the H1 value found in the decoded nonce
     * encoded H1 (calculated with client-id). If the values are different, then the client-id being used is not the
     * same as the client-id used at the time the nonce was constructed.
     */
    if ((h2.length != d.length - 8 - 8)
      || !ArrayUtil.equals(h2, 0, d, 8 + 8, h2.length))
    {
      // The literal 8 + 8 skips the random and time fields to reach H1 at offset 16. The length
      // check requires the plaintext to be exactly 16 + 32 = 48 bytes, so it stays in step with
      // NONCE_RANDOM_COUNT and the 8-byte time.
      return -1;
    }

    // UTC time
    byte[] timestamp = new byte[8];
    // The creation time sits at offset 8, right after the random data.
    System.arraycopy(d, NONCE_RANDOM_COUNT, timestamp, 0, timestamp.length);

    // This is the epoch milliseconds written by newNonce.
    return NumberUtil.longFromBytes(timestamp);
  }

  /**
   * Constructs the alias of the tenant or global key for encryption and decryption of a nonce.
   *
   * @param tenantId The service tenant ID, and of the associated nonce encryption key.
   * @param keyLibrary Library of cryptographic keys available for use.
   * @return The nonce key alias; never <em>null</em>.
   */
  private static String constructNonceKeyAlias(String tenantId, KeyLibrary keyLibrary)
  {
    // The tenant alias is preferred over the global alias.
    String keyAlias;

    // First try to find tenant-specific
    keyAlias = OSPKeys.constructKeyAlias(NONCE_ENC_ALG, tenantId, 123);
    // The tenant key is used only when its alias exists in the library. Otherwise the global alias
    // is returned whether or not that key exists, and the callers detect the missing key through a
    // null getKey.
    if (!keyLibrary.containsAlias(keyAlias))
    {
      // Second, fall back to the global key
      keyAlias = OSPKeys.constructKeyAlias(NONCE_ENC_ALG, 123);
    }

    // The returned alias is never null, but the key it names may be absent.
    return keyAlias;
  }

  /**
   * Validates the proof-of-possession requirements of an OAuth2 request.
   *
   * @param context The OAuth 2.0 request context that is currently being handled.
   * @param tokenConfirmationMethods One or more User Requirements that should be validated. The requirement is skipped
   *     if there are no User Requirements.
   * @throws HandlerException If the proof-of-possession fails validation.
   */
  static void validate(OAuth2HandlerContext context, Collection<? extends TokenConfirmationMethod> tokenConfirmationMethods)
    throws HandlerException
  {
    // The application bound to the handler context is used for DPoP settings and the nonce client
    // check.
    validate(context, context.getApplication(), tokenConfirmationMethods);
  }

  /**
   * Validates the proof-of-possession requirements of an OAuth2 request.
   *
   * @param context The OAuth 2.0 request context that is currently being handled.
   * @param app The OAuth 2.0 application descriptor of the corresponding client.
   * @param tokenConfirmationMethods One or more User Requirements that should be validated. The requirement is skipped
   *     if there are no User Requirements.
   * @throws HandlerException If the proof-of-possession fails validation.
   */
  static void validate(OAuth2RequestContext context, CFGOAuth2Application app,
    Collection<? extends TokenConfirmationMethod> tokenConfirmationMethods)
    throws HandlerException
  {
    // Skip if there are no user requirements
    if (CollectionUtil.isEmpty(tokenConfirmationMethods))
    {
      return;
    }

    // Filter to only supported proof-of-possession
    Collection<TokenConfirmationMethod> supported = new ArrayList<>(tokenConfirmationMethods.size());
    // Only x5t#S256 and jkt are kept. Other names are dropped without error, so an error is raised
    // below only when none of the listed methods are supported.
    for (TokenConfirmationMethod tokenConfirmationMethod : tokenConfirmationMethods)
    {
      // The name match is exact and case-sensitive.
      if ("x5t#S256".equals(tokenConfirmationMethod.getName()))
      {
        supported.add(tokenConfirmationMethod);
      }
      else if ("jkt".equals(tokenConfirmationMethod.getName()))
      {
        supported.add(tokenConfirmationMethod);
      }
    }

    // Requirements were given, but none of them can be checked here.
    if (CollectionUtil.isEmpty(supported))
    {
      throw new HandlerException(context,
        "Token requires proof-of-possession but no confirmation method specified in the token is supported.",
        new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
        XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, "access_denied", "invtoken", 401);
    }

    // Any one satisfied confirmation method is sufficient
    Collection<Throwable> errors = null;
    // The methods are tried in order, and the first one that validates ends the check
    // successfully. A plain false result adds no error, so only failures that carried an exception
    // are reported.
    for (TokenConfirmationMethod tcm : supported)
    {
      // This stays null only for a name that was filtered in above but has no branch here.
      ValidationResult result = null;

      if ("x5t#S256".equals(tcm.getName()))
      {
        // This checks the certificate binding of the client's TLS connection.
        result = validatex5tS256(context, tcm.getValue());
      }
      else if ("jkt".equals(tcm.getName()))
      {
        // This checks the key binding of the DPoP proof in the request header.
        result = validateDPoPJkt(context, app, tcm.getValue());
      }

      // A null result is skipped without being counted.
      if (result != null)
      {
        if (result.isValid())
        {
          // One satisfied method is enough to pass.
          return;
        }
        else if (result.getThrownError() != null)
        {
          if (errors == null)
          {
            // The list is sized for the worst case, where every method fails with an error.
            errors = new ArrayList<>(supported.size());
          }

          // Only failures that carried an exception are kept for reporting.
          errors.add(result.getThrownError());
        }
      }
    }

    // All failures produce the same 401 access_denied response. Any exceptions that were captured
    // are attached as peers for diagnostics.
    HandlerException handlerException = new HandlerException(context,
      "Token requires proof-of-possession; unable to confirm presenter's possession of key.",
      new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
      XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, "access_denied", "invtoken", 401);

    // The list stays null when every failure was a plain false.
    if (errors != null)
    {
      // Add any captured errors as peer exceptions
      for (Throwable peerError : errors)
      {
        // Each captured error is wrapped as a CoreException before it is attached as a peer.
        handlerException.addPeer(new CoreException(peerError));
      }
    }

    // This is reached only when no confirmation method succeeded.
    throw handlerException;
  }

  /**
   * Attempts to validates a 'x5t#S256' user requirement base on the client's TLS certificate.
   *
   * @param context The OAuth 2.0 request context that is currently being handled.
   * @param value The proof-of-possession required x5t#S256 value of the client's certificate to check against.
   * @return The result of the validation.
   * @see RFC 8705 - OAuth 2.0 Mutual-TLS Client Authentication and Certificate-Bound Access Tokens
   */
  private static ValidationResult validatex5tS256(OAuth2RequestContext context, String value)
  {
    // An empty required thumbprint can never match, so it is treated as a plain failure rather
    // than an error.
    if (!StringUtil.isDefined(value))
    {
      return ValidationResult.FALSE;
    }

    String headerName = null;
    // The request interface is taken from the thread-local request context.
    CFGOHTTPInterface requestInterface = OSPRequestContext.getThreadLocal().getRequestInterface();
    // The certificate is read from a forwarded header only when the interface is a reverse proxy
    // that terminates TLS. With a null header name, the certificate comes from the connection
    // itself.
    if ((requestInterface != null) && requestInterface.isReverseProxy() && requestInterface.isProxyTLS())
    {
      // This is the configured header that carries the forwarded client certificate.
      headerName = context.getProtocol().getTlsClientAuth().getCertHeaderName();
    }

    try
    {
      // An empty result is treated as a plain failure, while a lookup exception is captured as an
      // error.
      X509Certificate[] certs = URLUtil.getTLSClientCertificates(context.getRequest(), headerName);
      if (ArrayUtil.isEmpty(certs))
      {
        // Without a client certificate this method cannot be satisfied.
        return ValidationResult.FALSE;
      }

      // Cert[0] is the client's certificate
      byte[] thumbprint = CertificateUtil.getSha256Thumbprint(certs[0]); // RFC 8705: x5t#S256

      byte[] checkVal;
      try
      {
        // The value is expected in Base64url form.
        checkVal = Base64Url.decode(value);
        // The decoded bytes must equal the SHA-256 thumbprint of the leaf certificate byte for
        // byte.
        return new ValidationResult(ArrayUtil.compare(checkVal, thumbprint) == 0);
      }
      catch (Throwable e)
      {
        // The undecodable value is included in the log message.
        StackUtil.logThrowable("Error decoding x5t#S256 value '" + value + "'.", e,
          context.getService().getLogging());

        return new ValidationResult(e);
      }
    }
    catch (CoreRequestException e)
    {
      // The retrieval failure is logged before it is captured.
      StackUtil.logThrowable("Error getting client TLS certificate to validate proof-of-possession.", e,
        context.getService().getLogging());

      // A certificate retrieval error is recorded as a peer error on the final failure.
      return new ValidationResult(e);
    }
  }

  /**
   * Attempts to validates a 'jkt' user requirement base on the client's DPoP token.
   *
   * @param context The OAuth 2.0 request context that is currently being handled.
   * @param app The OAuth 2.0 application descriptor of the corresponding client.
   * @param value The proof-of-possession required jkt value of the client's DPoP token to check against.
   * @return The result of the validation.
   * @see RFC 9449 - OAuth 2.0 Demonstrating Proof of Possession (DPoP)
   */
  private static ValidationResult validateDPoPJkt(OAuth2RequestContext context, CFGOAuth2Application app, String value)
  {
    // If the handler context already holds a JKT value, then the required value must match it
    if (context instanceof OAuth2HandlerContext
      && StringUtil.isDefined(((OAuth2HandlerContext)context).getDPoPJkt()))
    {
      // The value is compared as-is with equals, so a null value gives false rather than an error.
      return new ValidationResult(((OAuth2HandlerContext)context).getDPoPJkt().equals(value));
    }

    // Every DPoP header value is collected so that duplicates can be detected, not just the first
    // one.
    Collection<String> dpopHeaders = Collections.list(context.getRequest().getHeaders("DPoP"));
    // An empty list means the request carries no DPoP header.
    if (CollectionUtil.isEmpty(dpopHeaders))
    {
      // Not all requests will send this header when using a token
      return ValidationResult.FALSE;
    }

    // More than one DPoP header is refused outright instead of choosing one of them.
    if (dpopHeaders.size() > 1)
    {
      // The same message text is used for both the log entry and the error.
      String m = "Multiple DPoP header values.";

      // This is logged at warning level.
      context.getService().getLogging().log(Level.WARNING, m);

      // The duplicate-header failure is both logged and reported as a peer error.
      return new ValidationResult(new Exception(m));
    }

    DPoPToken dpopToken;
    try
    {
      // A fresh factory is created per call, so the skew and lifetime settings below do not leak
      // between requests.
      DPoPTokenFactory dpopFactory = StandardDPoPTokenFactory.getNewInstance();

      // The proof timestamps are allowed to differ from the server clock by up to the cluster's
      // maximum skew.
      dpopFactory.setMaxClockSkew(context.getService().getClusterMaxSkew());

      // With nonces the proof lifetime is not limited here; otherwise it is limited by the nonce TTL
      if (app.getDPoP().isUseNonce())
      {
        dpopFactory.setMaxLifetime(-1L);
      }
      else
      {
        // Without nonces, the nonce TTL setting is used to cap how old a proof may be.
        dpopFactory.setMaxLifetime(context.getProtocol().getConfig().getDPoP().getNonceTTL());
      }

      // Nonce requirement and validity are delegated through DPoPRequestData, together with the
      // method and URI of this request.
      dpopToken = dpopFactory.newInstance(CollectionUtil.getFirst(dpopHeaders),
        new DPoPRequestData(context, app));
    }
    catch (JWValidationException | JSONParseException e)
    {
      // The failure is logged before it is captured.
      StackUtil.logThrowable("DPoP proof token failed validation.", e, context.getService().getLogging());

      // A proof that fails parsing or validation is captured as an error so that any other
      // confirmation method can still be tried.
      return new ValidationResult(e);
    }

    // The proof is accepted only when the thumbprint of the JWK in its header equals the required
    // jkt value. A mismatch is recorded as an InvalidJktDPoPException.
    if (dpopToken.getHeader().getJWK().getJKT().equals(value))
    {
      // The key binding is confirmed.
      return ValidationResult.TRUE;
    }
    else
    {
      // The proof itself is valid but is bound to a different key.
      return new ValidationResult(new InvalidJktDPoPException());
    }
  }

  /**
   * Result of a proof-of-possession user requirement validation.
   */
  private static class ValidationResult
  {
    /**
     * The validation was a success.
     */
    public static final ValidationResult TRUE = new ValidationResult(true);

    /**
     * There was a failure in the validation.
     */
    public static final ValidationResult FALSE = new ValidationResult(false);

    /**
     * Whether the validation was successful.
     */
    private final boolean m_result;

    /**
     * If not <em>null</em>, the error that was caught when trying to perform the validation.
     */
    private final Throwable m_thrownError;

    /**
     * Constructs a new result with the specified result value.
     *
     * @param result The result status of the validation: <em>true</em> for a successful validation; <em>false</em>
     *     otherwise.
     */
    ValidationResult(boolean result)
    {
      // A boolean result never carries an error.
      m_result = result;
      m_thrownError = null;
    }

    /**
     * Constructs a new result with the specified error.
     *
     * @param thrownError The caught error when performing the validation.
     */
    ValidationResult(Throwable thrownError)
    {
      // This is always false for an error.
      m_result = false;
      // This is kept for peer reporting.
      m_thrownError = thrownError;
    }

    /**
     * Whether the validation was successful.
     *
     * @return <em>true</em> if the validation was successful and <em>false</em> otherwise.
     */
    public boolean isValid()
    {
      // This is false for every error result.
      return m_result;
    }

    /**
     * If not <em>null</em>, the error caught when trying to perform the validation.
     *
     * @return The caught error; <em>null</em> if the error did not throw an exception.
     */
    public Throwable getThrownError()
    {
      // This is null for results built from a boolean.
      return m_thrownError;
    }
  }

  /**
   * Internal implementation of DPoP request token validation data.
   */
  private static class DPoPRequestData
    implements HasDPoPNonce
  {
    /**
     * The OAuth 2.0 context in which this data is being considered.
     */
    private final OAuth2RequestContext m_context;

    /**
     * The OAuth 2.0 application descriptor of the corresponding client.
     */
    private final CFGOAuth2Application m_application;

    /**
     * The absolute request resource URI (excluding query parameters) to which the DPoP token being verified is
     * presented to.
     */
    private final String m_uri;

    /**
     * Constructs a new DPoP request data.
     *
     * @param context The OAuth 2.0 context in which this data is being considered.
     * @param application The OAuth 2.0 application descriptor of the corresponding client.
     */
    DPoPRequestData(OAuth2RequestContext context, CFGOAuth2Application application)
    {
      m_context = context;
      m_application = application;

      // The URI is fixed when the object is built, from the request that is current at that time.
      HttpServletRequest request = getContext().getRequest();

      // The URI is built from scheme, server name, port and request path only, so query parameters
      // are excluded from the value that the proof is matched against.
      GenericURI uri = new GenericURI();
      // The scheme is taken from the request as it was received.
      uri.setScheme(request.getScheme());
      // The host is the server name of the request.
      uri.setHost(request.getServerName());
      // The port is added explicitly.
      uri.setPort(request.getServerPort());
      // The request URI is taken as the path, so it must not carry the query string.
      uri.appendPath(request.getRequestURI());

      // This string is the value that the proof's htu claim is checked against.
      m_uri = uri.toString();
    }

    /**
     * Returns the OAuth 2.0 context in which this data is being considered.
     *
     * @return The OAuth 2.0 context.
     */
    protected OAuth2RequestContext getContext()
    {
      // This is the request context whose request supplies the method and headers.
      return m_context;
    }

    /**
     * Returns the OAuth 2.0 application descriptor of the corresponding client.
     *
     * @return The OAuth 2.0 application descriptor.
     */
    protected CFGOAuth2Application getApplication()
    {
      // This is the application whose DPoP settings decide whether a nonce is required.
      return m_application;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpUtil.HttpMethod getMethod()
    {
      // The HTTP method of the current request is compared against the htm claim of the proof.
      return HttpUtil.HttpMethod.fromRequest(getContext().getRequest().getMethod());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUri()
    {
      // This is the value precomputed in the constructor.
      return m_uri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<? extends String> getHeaderValues(String name)
    {
      // This returns every value for the header, in request order.
      return Collections.list(getContext().getRequest().getHeaders(name));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<? extends X509Certificate> getTlsClientCerts()
    {
      // No TLS certificates are offered to DPoP validation here. Certificate binding is handled
      // separately by validatex5tS256.
      return Collections.emptyList();
    }

    /**
     * Whether the client application is configured to use DPoP nonces.
     */
    @Override
    public boolean isNonceRequired()
    {
      // This reflects the per-client setting, which also governs the proof lifetime limit in
      // validateDPoPJkt.
      return getApplication().getDPoP().isUseNonce();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNonceValid(String nonce)
    {
      // This delegates to the expiring check, so a nonce passes only if it decrypts under the
      // tenant or global key, matches this client, and is within the configured TTL.
      return ProofOfPossession.validateNonce(getContext(), getApplication(), nonce);
    }
  }
}
