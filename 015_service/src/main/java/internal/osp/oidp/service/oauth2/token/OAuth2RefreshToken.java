package internal.osp.oidp.service.oauth2.token;

import internal.atlaslite.jcce.jwt.SignedJWTFactory;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;
import internal.osp.oidp.service.oauth2.handler.OAuth2HandlerContext;
import internal.osp.oidp.service.oauth2.oic.ClaimDefinition;
import internal.osp.oidp.service.oauth2.token.jwt.OAuth2SignedJWT;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Implementation of an OAuth2 refresh token.
 */
public class OAuth2RefreshToken extends OAuth2Token
{
  /**
   * The revocation id that indicates that the serial number of the refresh token should be substituted for the
   * revocation id.
   */
  public static final String SERIAL_NUMBER_REVOCATION_ID = "{{serial-number}}"; //$NON-NLS-1$

  /**
   * Width in octets of the one-byte length prefix that precedes the serial number in the
   * type-specific data; autoDetectVersion uses it to step past that prefix.
   */
  private final static int SERIAL_NUMBER_LENGTH_LENGTH = 1;
  /**
   * Width in octets of the one-byte length prefix that precedes the legacy revocation id in the
   * older layout.
   */
  private final static int TOKEN_REVOCATION_ID_LENGTH_LENGTH = 1;
  /**
   * The version marker is the first single octet of the type-specific data.
   */
  private final static int VERSION_LENGTH = 1;
  /**
   * Each nonce in the type-specific data is one octet; it is copied from authGrantData on write
   * and skipped on read.
   */
  private final static int NONCE_LENGTH = 1;


  /**
   * Indicates the type-specific data included in this refresh token was
   * of an unknown version.
   */
  private static final byte UNKNOWN_REFRESHTOKEN_SPECIFICDATA_VERSION =
                                                                  (byte) 0x7f;


  /**
   * Indicates the type-specific data included in this refresh token was
   * formatted in OSP 4.0.x style using protocol version 0x01.
   */
  private static final byte OSP4_REFRESHTOKEN_SPECIFICDATA_VERSION =
                                                                  (byte) 0x01;

  /**
   * Version 2 of the refresh token type-specific data.
   */
  private static final byte REFRESH_TOKEN_VERSION_2 = (byte) 0x02;

  /**
   * The current version of the refresh token type-specific data.
   * This version includes the serial number and ID token claims.
   */
  private static final byte REFRESH_TOKEN_CURRENT_VERSION = (byte) 0x03;

  /**
   * The length of the serial number portion of the refresh token.
   */
  private static final int SERIAL_NUMBER_LENGTH = 24;

  /**
   * Used internally to cache base64 encoded serial number
   * after initial encoding.
   */
  private String m_serialNumberString = null;

  /**
   * The serial number of the tokens, stored as an opaque sequence of octets.
   */
  private final byte[] m_serialNumber;

  /**
   * The ID token claims associated with this refresh token.
   *
   * Possible values: <ul>
   *   <li>null - the refresh token was issued prior to the concept of "claims" included in
   *              refresh tokens.</li>
   *   <li>empty collection - the refresh token was issued with requests for no claims.</li>
   *   <li>collection with values - the refresh token was issued with requests for the values included
   *              in the collection.</li>
   * </ul>
   */
  private final Collection<? extends String> m_idTokenClaims;

  /**
   * Create a refresh token with the specified signed JSON Web Token to represent the content.
   *
   * @param jwt the JSON Web Token to be used as the content of this refresh token.
   * @param cryptoProvider The CryptoProvider instance for key retrieval.
   * @param application the OAuth 2 application for which the resource owner is authorizing access.
   * @param logBuilder a LogMessageBuilder. Format log messages here.
   * @param indentLevel indent logging content at this indentation level.
   * @throws OAuth2Token.InvalidTokenException if the jwt is not a valid refresh token.
   */
  public static OAuth2RefreshToken construct(String jwt, CryptoProvider cryptoProvider, final CFGOAuth2Application application,
                                             LogMessageBuilder logBuilder, int indentLevel) throws OAuth2Token.InvalidTokenException
  {
    // Adapts a single fixed application into an ApplicationSupplier, so every application id the
    // token names resolves to that same application.
    return construct(jwt, cryptoProvider, new ApplicationSupplier() {
      @Override
      public CFGOAuth2Application getApplication(String applicationId)
      {
        return application;
      }
    }, logBuilder, indentLevel);
  }

  /**
   * Parses the external string, rejects any token whose decoded type is not REFRESH, and wraps
   * every construction failure as InvalidTokenException, so callers only have to handle that one
   * exception type.
   */
  public static OAuth2RefreshToken construct(final String jwt, final CryptoProvider cryptoProvider, ApplicationSupplier applicationSupplier,
                                             final LogMessageBuilder logBuilder, final int indentLevel)
  throws InvalidTokenException
  {
    final ExternalFormRefreshToken externalForm = new ExternalFormRefreshToken(jwt, cryptoProvider, applicationSupplier, logBuilder, indentLevel);
    if (externalForm.getType() != Type.REFRESH)
    {
      throw new InvalidTokenException(
          "Expected refresh token but token is of type " //$NON-NLS-1$
          + externalForm.getType().toString());
    }
    try
    {
      return new OAuth2RefreshToken(externalForm);
    }
    catch (Exception e)
    {
      throw new InvalidTokenException(e);
    }
  }

  public OAuth2RefreshToken(OAuth2HandlerContext context, TokenAttributeParameters params,
                            String trackingId, Collection<? extends String> revocationIds) throws Exception
  {
    // The configured time to live is in seconds and the base class expects milliseconds; for
    // example, 3600 becomes 3,600,000. The 1000L literal makes the product a long so it cannot
    // overflow int. With no principal, the auth id, guid and encoding are all passed as null.
    super(context, context.getApplication().getRefreshTokenTimeToLive()*1000L, // getRefreshTokenTimeToLive returns TTL in seconds
          params, context.getPrincipalData().getPrincipal() != null ?
                  context.getPrincipalData().getPrincipal().getAuthId() : null,
          revocationIds,
          context.getPrincipalData().getPrincipal() != null ?
                  context.getPrincipalData().getPrincipal().getGuid() : null,
          context.getPrincipalData().getPrincipal() != null ?
                  context.getPrincipalData().getEncoding() : null,
          trackingId);
    // Generate the serial number
    m_serialNumber = new byte[SERIAL_NUMBER_LENGTH];

    // The serial number is the tenant UUID followed by random bytes up to SERIAL_NUMBER_LENGTH
    // octets; a 16-byte UUID would leave 8 random bytes. This assumes the UUID is no longer than
    // 24 bytes, otherwise the arraycopy throws.
    final byte[] uuidBytes = OSPRequestContext.getThreadLocal().getTenant().newUUID();
    System.arraycopy(uuidBytes, 0, m_serialNumber, 0, uuidBytes.length);
    final byte[] randomBytes =
                  RandomUtil.generateRandomByteArray(m_serialNumber.length
                                                       - uuidBytes.length);
    System.arraycopy(randomBytes, 0, m_serialNumber, uuidBytes.length,
                     randomBytes.length);

    // replace the revocation id with the serial number if there aren't any explicit revocationIds
    if (getTokenRevocationIds().size() == 1 && SERIAL_NUMBER_REVOCATION_ID.equals(CollectionUtil.getFirst(getTokenRevocationIds())))
    {
      // The serial number must already be filled in above, because getSerialNumberString encodes
      // it and caches the result. Running this step earlier would encode and cache all zero bytes.
      setTokenRevocationIds(Collections.singleton(getSerialNumberString()));
    }

    // indicate ID Token nonce value if present
    if (context.isOpenIdConnect())
    {
      setNamedValue("_nc", context.getOpenIdConnectData().getNonce()); //$NON-NLS-1$
    }

    // setup auth_time claim
    if (needEphemeralAttr(context, "auth_time", params)) //$NON-NLS-1$
    {
      // auth_time is stored in the _at attribute.
      setNamedValue("_at",  Long.toString(context.getSession().getAuthenticatedTime())); //$NON-NLS-1$
    }
    // setup amr claim
    if (needEphemeralAttr(context, "amr", params)) //$NON-NLS-1$
    {
      // A raw Collection is used here. The _am value is only set when at least one amr value
      // exists, so no empty attribute is ever stored.
      final Collection amrValues = OAuth2TokenAttributeSource.getAmrValues(context);
      if (!CollectionUtil.isEmpty(amrValues))
      {
        setNamedValue("_am",  StringUtil.toSingleString(amrValues, ",")); //$NON-NLS-1$
      }
    }

    // store id token claims
    m_idTokenClaims = copyStrings(params ==null ? null : params.getIdTokenClaims());
  }

  /**
   * Construct an OAuth 2.0 refresh token to represent the supplied permissions and identify the authenticated user.
   *
   * @param handlerContext the context of the processing to generate the tokens. This is used to extract the application
   * and principal associated with the token.
   * @param authGrantRefIds the authorization grant reference ids, identifying the authorization grant that was consumed to
   * grant this refresh token.
   * @param trackingId the tracking ID with which the token is logged.
   * @param revocationIds the revocation IDs to substitute into the newly generated refresh token.
   * @throws Exception
   */
  public OAuth2RefreshToken(OAuth2HandlerContext handlerContext, byte[] authGrantRefIds, String trackingId,
                            Collection<? extends String> revocationIds) throws Exception
  {
    this(handlerContext, new TokenAttributeParameters().setAuthGrantRefIds(authGrantRefIds), trackingId, revocationIds);
  }

  /**
   * Construct an OAuth 2.0 refresh token from the supplied parameters (stored as an ExternalFormRefreshToken).
   *
   * @param externalForm The external form of this refresh token.
   */
  private OAuth2RefreshToken(ExternalFormRefreshToken externalForm)
  throws Exception
  {
    super(externalForm);
    m_serialNumber = externalForm.getSerialNumber();
    m_idTokenClaims = externalForm.getIdTokenClaims();
  }

  /**
   * @see internal.osp.oidp.service.oauth2.token.OAuth2Token#getTokenType()
   */
  @Override
  public Type getTokenType()
  {
    return Type.REFRESH;
  }

  /**
   * Obtain the serial number.
   *
   * @return the serial number.
   */
  public byte[] getSerialNumber()
  {
    // Returns the internal array itself rather than a copy, so callers must not modify it.
    return m_serialNumber;
  }

  /**
   * Obtain the serial number in string form.
   *
   * @return the serial number in string form.
   */
  public String getSerialNumberString()
  {
    // The encoding is computed once and cached, which relies on m_serialNumber never changing
    // after construction.
    if (m_serialNumberString == null)
    {
      m_serialNumberString = Base64Util.encodeURL(getSerialNumber());
      // Trailing '=' padding is cut off; 24 bytes encode to exactly 32 characters, so a
      // full-length serial has no padding to remove.
      final int padding = m_serialNumberString.indexOf('=');
      if (padding > 0)
      {
        m_serialNumberString = m_serialNumberString.substring(0, padding);
      }
    }
    return m_serialNumberString;
  }

  /**
   * Obtain the nonce associated with the ID Token when this access token was generated.
   *
   * @return the nonce.
   */
  public String getIdTokenNonce()
  {
    return getNamedValue("_nc"); //$NON-NLS-1$
  }

  /**
   * Obtain the ID token claims associated with this refresh token.
   *
   * @return The claims.  Guaranteed to be non-null.
   */
  public Collection<? extends String> getIdTokenClaims()
  {
    // A null value, meaning the token predates claims, is reported the same as an empty
    // collection, so callers cannot tell the two cases apart.
    return (m_idTokenClaims != null) ? m_idTokenClaims : Collections.<String>emptyList();
  }

  /**
   * @see internal.osp.oidp.service.oauth2.token.OAuth2Token#getExternalForm(internal.osp.oidp.service.oauth2.handler.OAuth2HandlerContext)
   */
  @Override
  protected ExternalFormRefreshToken getExternalForm(OAuth2HandlerContext context) throws IOException
  {
    // Serialises this token using the current version layout, whatever version it was originally
    // read from.
    return new ExternalFormRefreshToken(this, context);
  }

  /**
   * ExternalFormRefreshToken
   */
  private static final class ExternalFormRefreshToken
  extends ExternalFormToken<OAuth2RefreshToken, OAuth2SignedJWT<OAuth2Claims>, OAuth2Claims, ExternalFormParameters>
  {
    /**
     * The number of nonces included by this token type.
     *
     * Note that the JWT does not contain the nonces.
     */
    private final static int NONCE_COUNT = 3;

    /**
     * The serial number.
     */
    private final byte[] serialNumber;

    /**
     * An optional list of claims to be applied against ID tokens that are issued with this token.
     */
    private final Collection<? extends String> m_idTokenClaims;

    /*
     * OSP 4.0.x revocation ID (may be null for an OSP 5.0.0 refresh token)
     */
    private String m_strRevocationId;

    /**
     * Construct an external refresh token to carry the supplied refresh token.
     *
     * @param refreshToken The refresh token.
     * @param context the handler context.
     * @throws IOException if the type-specific data stream cannot be created
     */
    ExternalFormRefreshToken(OAuth2RefreshToken refreshToken, OAuth2HandlerContext context)
    throws IOException
    {
      super(refreshToken, context);
      serialNumber = refreshToken.getSerialNumber();
      // Tokens built from an in-memory instance never carry a legacy revocation id, so only the
      // base revocation ids are written.
      m_strRevocationId = null;
      // A null claims field is written as an empty list, so a token re-serialised after being read
      // from an old version comes back with an empty collection instead of null.
      m_idTokenClaims = refreshToken.getIdTokenClaims();
    }

    /**
     * Create an external form refresh token to represent the supplied string.
     *
     * @param externalForm the external form of the refresh token.
     * @param cryptoProvider The CryptoProvider instance for key retrieval.
     * @param appSupplier the mechanism for getting the application associated with this token.
     * @param logBuilder messages describing token processing may be output here.
     * @param indentLevel indent log content at this level.
     * @throws InvalidTokenException if the token does not meet the requirements.
     */
    ExternalFormRefreshToken(String externalForm, CryptoProvider cryptoProvider,
                             ApplicationSupplier appSupplier, LogMessageBuilder logBuilder, int indentLevel)
    throws InvalidTokenException
    {
      // The base constructor decodes and verifies the token; the type-specific bytes are parsed
      // below in exactly the order writeTypeSpecificData writes them.
      super(externalForm, cryptoProvider, appSupplier, logBuilder, indentLevel);
      byte refreshTokenProtocolVersion;
      Collection<String> idTokenClaims = null;
      if (logBuilder == null) {logBuilder = LogMessageBuilder.NULL_INSTANCE;}
      try (TokenInputStream tsdis = getTypeSpecificDataStream())
      {
        // Check the version of this token
        refreshTokenProtocolVersion  = tsdis.readByte();
        // Only versions 1, 2 and 3 are accepted; any other leading byte rejects the token.
        if (  (refreshTokenProtocolVersion != REFRESH_TOKEN_CURRENT_VERSION)
            &&(refreshTokenProtocolVersion != OSP4_REFRESHTOKEN_SPECIFICDATA_VERSION)
            &&(refreshTokenProtocolVersion != REFRESH_TOKEN_VERSION_2) )
        {
          throw new InvalidTokenException(
              "Unsupported Refresh Token Specific Data Version: " //$NON-NLS-1$
              + refreshTokenProtocolVersion);
        }
        // skip nonce
        tsdis.skip(NONCE_LENGTH);
        // The serial number is read from its length prefix, so a serial of any length read from
        // the token is accepted as it is.
        serialNumber = tsdis.readByteLenOctetString();

        // Validate the actual format of the token.
        if (  (refreshTokenProtocolVersion ==
                            OAuth2RefreshToken.REFRESH_TOKEN_CURRENT_VERSION)
            || (refreshTokenProtocolVersion == OAuth2RefreshToken.REFRESH_TOKEN_VERSION_2) )
        {
          // this is the newer format token, so trust the format
        }
        else
        {
          // this may be an older format token (or one that doesn't fit either above version)
          final byte declaredVersion = refreshTokenProtocolVersion;
          // A token that declares version 1 is checked against each known layout, because its
          // declared version may not match how it was actually written. The layout found wins over
          // the declared one, except when detection fails.
          final byte detectedVersion = autoDetectVersion(getTypeSpecificData(),logBuilder, indentLevel + 1);
          if (UNKNOWN_REFRESHTOKEN_SPECIFICDATA_VERSION == detectedVersion)
          {
            // the detection failed, so stick with the declared version, hoping for the best.
          }
          else
          {
            refreshTokenProtocolVersion = detectedVersion;
          }
          // This logs on every pass through this branch, including when the detected version
          // matches the declared one.
          if (logBuilder.isLoggableVerbose())
          {
            StringUtil.labelVerbose(logBuilder, "Auto-detect refresh token version resulted in a different version that the declared version", indentLevel + 1); //$NON-NLS-1$
            StringUtil.toStringVerbose(logBuilder, "Declared", declaredVersion, indentLevel + 2); //$NON-NLS-1$
            StringUtil.toStringVerbose(logBuilder, "Detected", refreshTokenProtocolVersion, indentLevel + 2); //$NON-NLS-1$
          }
        }
         // skip nonce
        tsdis.skip(NONCE_LENGTH);

        // Only versions below 2 carry a legacy revocation string. Version 2 has no further fields,
        // and version 3 carries a count-prefixed list of claim atoms followed by a third nonce.
        if (  refreshTokenProtocolVersion <
                  OAuth2RefreshToken.REFRESH_TOKEN_VERSION_2)
        {
          // If this is an OSP4-style refresh token, pull out the revocation id
          m_strRevocationId = tsdis.readString();
        }
        else if (refreshTokenProtocolVersion ==
                    OAuth2RefreshToken.REFRESH_TOKEN_CURRENT_VERSION)
        {
          // A count of zero leaves idTokenClaims null, so a version 3 token with no claims reads
          // back the same as a token that predates claims.
          final int idTokenClaimsCount = tsdis.readEncodedLength();
          if (idTokenClaimsCount > 0)
          {
            idTokenClaims = new ArrayList<>(idTokenClaimsCount);
            int remainingItems = idTokenClaimsCount;
            while (remainingItems-- > 0)
            {
              idTokenClaims.add(ClaimDefinition.atomToName(tsdis.readString()));
            }
          }
          // skip nonce after idTokenClaims.
          tsdis.skip(NONCE_LENGTH);
        }
        // set up idTokenClaims even if OSP4.
        m_idTokenClaims = idTokenClaims;
      }
      catch (IOException e)
      {
        // A truncated or malformed stream is reported as an invalid token, not as an I/O failure.
        throw new InvalidTokenException("Invalid refresh-token-specific data", e); //$NON-NLS-1$
      }
    }

    /**
     * @see internal.osp.oidp.service.oauth2.token.OAuth2Token.ExternalFormToken#newParameters()
     */
    @Override
    protected ExternalFormParameters newParameters()
    {
      return new ExternalFormParameters();
    }

    /**
     * @see internal.osp.oidp.service.oauth2.token.OAuth2Token.ExternalFormToken#getExpectedType()
     */
    @Override
    protected Type getExpectedType()
    {
      return Type.REFRESH;
    }

    /**
     * @see internal.osp.oidp.service.oauth2.token.OAuth2Token.ExternalFormToken#isEncryptJWTPrivateData()
     */
    @Override
    protected boolean isEncryptJWTPrivateData()
    {
      // Refresh tokens never encrypt private data, whatever the application's token format
      // settings are.
      return false;
    }

    /**
     * Obtain the serial number.
     *
     * @return the serial number.
     */
    public byte[] getSerialNumber()
    {
      return serialNumber;
    }

    /**
     * Obtain the ID token claims associated with this refresh token.
     *
     * @return The claims.  Guaranteed to be non-null.
     */
    public Collection<? extends String> getIdTokenClaims()
    {
      return (m_idTokenClaims != null) ? m_idTokenClaims : Collections.<String>emptyList();
    }

    /**
     * Obtain the revocation identifiers associated with this token, including the
     * OSP 4.0.x revocation identifier if one was present in the token.
     *
     * @return the collection of revocation identifiers.
     */
    @Override
    public Collection<? extends String> getRevocationIds()
    {
      // A null or undefined legacy id leaves the base revocation ids unchanged.
      if (!StringUtil.isDefined(m_strRevocationId))
      {
        return super.getRevocationIds();
      }
      // Add the legacy revocation id to the list of revocation ids to support
      // tokens generated by OSP 4.0.x.
      final Collection<String> legacyRevocationIds = new ArrayList<>(super.getRevocationIds().size() + 1);
      legacyRevocationIds.addAll(super.getRevocationIds());
      legacyRevocationIds.add(m_strRevocationId);
      return legacyRevocationIds;
    }


    /**
     * Make a best guess attempt to automatically determine which version of a refresh token
     * type-specific data is by comparing its layout with that
     * of former protocol versions.
     *
     * Length fields included in the type specific data are
     * validated against the total token size.  If the data exactly
     * fill a layout, then the version matches that layout.
     *
     * @param data contains the full type specific data.
     * @param logBuilder messages describing the detection are output here.
     * @param indentLevel indent log content at this level.
     * @return a unique identifier for the decided type.
     */
    private byte autoDetectVersion(final byte[] data, final LogMessageBuilder logBuilder, final int indentLevel)
    {
      // The current version data is structured using a
      // length prefix for the serial number.
      final int dataLength = data.length;
      // The version 2 layout is checked first: version, nonce, length byte, serial, then nonce. For
      // a 24-byte serial that is 1+1+1+24+1 = 28 bytes, and if the data ends exactly there it is
      // reported as version 2.
      int offset = 0;
      StringUtil.labelVerbose(logBuilder, "Refresh token auto detect token specific data format", indentLevel); //$NON-NLS-1$
      // version followed by a nonce
      offset += VERSION_LENGTH + NONCE_LENGTH;
      // The length byte sits at offset 2, so at least 3 bytes are needed to read it. This check
      // fails when dataLength is at most 3, which also rejects data that ends right after the
      // length byte.
      if (dataLength <= offset + 1) //  1 being length prefix for serial number
      {
        StringUtil.labelVerbose(logBuilder, "Too few bytes to include the Version through the serial number length. Invalid token format.", indentLevel + 1); //$NON-NLS-1$
        return UNKNOWN_REFRESHTOKEN_SPECIFICDATA_VERSION;
      }

      // getSerialNumber encodes the length of the serial number in one
      // octet.
      int length = ByteUtil.getIntFromOneByte(data,offset);
      // Because offset still points at the length byte here, this check is one byte looser than
      // the serial's real end.
      if (dataLength <= offset + length)
      {
        StringUtil.labelVerbose(logBuilder, "Too few bytes to include the serial number. Invalid token format.", indentLevel + 1); //$NON-NLS-1$
        return UNKNOWN_REFRESHTOKEN_SPECIFICDATA_VERSION;
      }
      offset += SERIAL_NUMBER_LENGTH_LENGTH;
      offset += length;
      // and one more byte for the nonce
      if (dataLength < offset + 1)
      {
        StringUtil.labelVerbose(logBuilder, "Too few bytes to include the nonce byte following the serial number. Invalid token format.", indentLevel + 1); //$NON-NLS-1$
        return UNKNOWN_REFRESHTOKEN_SPECIFICDATA_VERSION;
      }
      offset += 1;
      // if we are at the end of the data at this point, we know the data structure
      // is valid for the REFRESH_TOKEN_VERSION_2
      if (dataLength == offset)
      {
        return REFRESH_TOKEN_VERSION_2;
      }

      // If bytes remain after the version 2 layout, the older layout is tried: a length-prefixed
      // revocation id followed by one more nonce.
      StringUtil.labelVerbose(logBuilder, "OSP 5.0.0 structure validated; examine OSP 4.0.0 structure.", indentLevel + 1); //$NON-NLS-1$

      // Check next whether the data were written in OSP 4.0.x format

      // The OSP 4.0.x refresh token has revocationID after the serial number
      if (dataLength <= offset + TOKEN_REVOCATION_ID_LENGTH_LENGTH) //  1 being length prefix for revocationID
      {
        StringUtil.labelVerbose(logBuilder, "Too few bytes to include the revocation identifier length. Invalid token format.", indentLevel + 1); //$NON-NLS-1$
        return UNKNOWN_REFRESHTOKEN_SPECIFICDATA_VERSION;
      }

      // The revocation id length is read at the position just after the serial's trailing nonce.
      length = ByteUtil.getIntFromOneByte(data, offset);
      if (dataLength <= offset + length)
      {
        StringUtil.labelVerbose(logBuilder, "Too few bytes to include the revocation identifier. Invalid token format.", indentLevel + 1); //$NON-NLS-1$
        return UNKNOWN_REFRESHTOKEN_SPECIFICDATA_VERSION;
      }
      offset += TOKEN_REVOCATION_ID_LENGTH_LENGTH;
      offset += length;
      // and one more byte for the nonce
      if (dataLength < offset + 1)
      {
        StringUtil.labelVerbose(logBuilder, "Too few bytes to include the nonce byte following the token revocation identifier. Invalid token format.", indentLevel + 1); //$NON-NLS-1$
        return UNKNOWN_REFRESHTOKEN_SPECIFICDATA_VERSION;
      }
      offset += 1;
      // if we are at the end of the data at this point, we know the data structure
      // is valid for the OSP4_REFRESHTOKEN_SPECIFICDATA_VERSION
      if (dataLength == offset)
      {
        // The data ends exactly after the revocation id and its trailing nonce, so this is the
        // version 1 layout. A version 3 token whose claims list happens to fit this shape would
        // also match here.
        return OSP4_REFRESHTOKEN_SPECIFICDATA_VERSION;
      }

      // The data do not match any known layout.
      StringUtil.labelVerbose(logBuilder, "No token format match. Invalid token format.", indentLevel + 1); //$NON-NLS-1$
      return UNKNOWN_REFRESHTOKEN_SPECIFICDATA_VERSION;
    }

    /**
     * Three nonce octets are used from the auth grant data, one for each write of
     * authGrantData.read() below.
     */
    @Override
    protected int getNonceCount()
    {
      return NONCE_COUNT;
    }

    /**
     * None of the nonces go into the JWT.
     */
    @Override
    protected int getJWTNonceCount()
    {
      return 0;
    }

    /**
     * Field order must match the version 3 parsing in the string constructor exactly. Claim names
     * are written as atoms and turned back into names on read.
     */
    @Override
    protected void writeTypeSpecificData(TokenOutputStream out, InputStream nonceSource) throws IOException
    {
      // Write the version number
      out.write(REFRESH_TOKEN_CURRENT_VERSION);
      // Copy the nonce
      out.write(nonceSource.read()); // Copy the nonce
      // Write the serial number
      out.writeByteLenOctetString(getSerialNumber());
      // Write the nonce
      out.write(nonceSource.read()); // Copy the nonce

      // write the ID Token claims
      out.writeEncodedLength(getIdTokenClaims().size());
      for (String atom : getIdTokenClaims())
      {
        out.writeString(ClaimDefinition.nameToAtom(atom));
      }
      // Write another nonce (to bring the total to 3)
      out.write(nonceSource.read()); // Copy the nonce
    }

    /**
     * Returning null means no JWT factory is used for this token type.
     */
    @Override
    protected SignedJWTFactory<OAuth2SignedJWT<OAuth2Claims>, OAuth2Claims>
    getJWTFactory()
    {
      return null; // no JWT in tokens of this type
    }
  }

}
