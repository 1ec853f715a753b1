package internal.osp.oidp.service.oauth2.token;

import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jwt.SignedJWTFactory;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;
import internal.osp.oidp.service.oauth2.handler.OAuth2HandlerContext;
import internal.osp.oidp.service.oauth2.token.jwt.OAuth2SignedJWT;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * Implementation of an OAuth2 registration access token.
 */
public class OAuth2RegistrationAccessToken extends OAuth2Token
{
  /**
   * The current version of the registration access token defines the structure of the
   * type specific data.
   */
  private final static byte SPECIFIC_DATA_VERSION = (byte) 0x01;

  /* (non-Javadoc)
   * @see internal.osp.oidp.service.oauth2.token.OAuth2Token#getTokenType()
   */
  @Override
  public Type getTokenType()
  {
    // Identifies this token as a registration access token; construct rejects any parsed token
    // whose type differs.
    return Type.REGISTRATION_ACCESS;
  }

  /**
   * The id of the registration access token.
   */
  private final byte[] m_id;

  /**
   * Caches the encoded id after the first call; this relies on m_id never changing after
   * construction.
   */
  private String m_idString;

  /**
   * Returns the internal array itself rather than a copy, so callers must not modify it.
   */
  public byte[] getId()
  {
    return m_id;
  }

  public String getIdString()
  {
    if (m_idString == null)
    {
      // The id is encoded as Base64Url, unlike the refresh token serial, which has its padding
      // stripped explicitly.
      m_idString = Base64Url.encode(getId());
    }
    return m_idString;
  }

  /* (non-Javadoc)
   * @see internal.osp.oidp.service.oauth2.token.OAuth2Token#getExternalForm(internal.osp.oidp.service.oauth2.handler.OAuth2HandlerContext)
   */
  @Override
  protected ExternalFormToken<OAuth2RegistrationAccessToken, OAuth2SignedJWT<OAuth2Claims>, OAuth2Claims, ExternalFormParameters> getExternalForm(
     OAuth2HandlerContext context)
  {
    return new ExternalFormRegistrationAccessToken(this, context);
  }

  /**
   * Create a token with the specified signed JSON Web Token to represent the content.
   *
   * @param jwt the JSON Web Token to be used as the content of this token.
   * @param cryptoProvider The CryptoProvider instance for key retrieval.
   * @param appSupplier the mechanism for getting the application associated with this token.
   * @param logBuilder a LogMessageBuilder. Format log messages here.
   * @param indentLevel indent logging content at this indentation level.
   * @throws OAuth2Token.InvalidTokenException if the jwt is not a valid registration access token.
   */
  public static OAuth2RegistrationAccessToken construct(String jwt, CryptoProvider cryptoProvider, ApplicationSupplier appSupplier,
                                                        LogMessageBuilder logBuilder, int indentLevel) throws OAuth2Token.InvalidTokenException
  {
    // Parses the external string and accepts only tokens of type REGISTRATION_ACCESS.
    final ExternalFormRegistrationAccessToken externalForm = new ExternalFormRegistrationAccessToken(jwt, cryptoProvider,
      appSupplier, logBuilder, indentLevel);
    if (externalForm.getType() != Type.REGISTRATION_ACCESS)
    {
      throw new InvalidTokenException("Expected registration access token but token is of type " //$NON-NLS-1$
                                      + externalForm.getType().toString());
    }
    try
    {
      return new OAuth2RegistrationAccessToken(externalForm);
    }
    catch (Exception e)
    {
      // Every construction failure is wrapped so that callers only have to handle
      // InvalidTokenException.
      throw new InvalidTokenException(e);
    }
  }

  /**
   * Create a new {@code OAuth2RegistrationAccessToken}
   * the registration access token for the specified application.
   *
   * @param tokenContext provides context on who is authorizing access to what.  Note that context.getApplication()
   * should not be {@code null} since each registration access token is always associated with an application.
   * @param timeToLive the time to live of this token.
   * @throws Exception if there is a problem creating the token
   */
  public OAuth2RegistrationAccessToken(OAuth2HandlerContext tokenContext, long timeToLive) throws Exception
  {
    // An application is required, since its id is dereferenced here. No principal or revocation
    // ids are set; the application id is passed where other token types pass a token string.
    super(tokenContext, timeToLive,
      new TokenAttributeParameters(), null, Collections.<String>emptyList(), null, null,
      tokenContext.getApplication().getId());
    // The id is a fresh tenant UUID, so each new registration access token gets a distinct id.
    m_id = OSPRequestContext.getThreadLocal().getTenant().newUUID();
  }

  /**
   * Construct an OAuth 2.0 registration access token from the supplied parameters (stored as an ExternalFormRegistrationAccessToken).
   *
   * @param externalForm The external form of this registration access token.
   */
  private OAuth2RegistrationAccessToken(ExternalFormRegistrationAccessToken externalForm)
  throws Exception
  {
    super(externalForm);
    m_id = externalForm.getId();
  }

  /**
   * ExternalFormRegistrationAccessToken
   */
  private static class ExternalFormRegistrationAccessToken
  extends
    ExternalFormToken<OAuth2RegistrationAccessToken, OAuth2SignedJWT<OAuth2Claims>, OAuth2Claims, ExternalFormParameters>
  {
    /**
     * The number of nonces included by this token type.
     */
    private final static int NONCE_COUNT = 2;

    /**
     * The id is carried as an opaque byte array and its length is not checked.
     */
    private final byte[] m_id;

    /**
     * Construct an external registration access token to carry the supplied access token.
     *
     * @param accessToken The access token.
     * @param context the handler context.
     */
    ExternalFormRegistrationAccessToken(OAuth2RegistrationAccessToken accessToken, OAuth2HandlerContext context)
    {
      super(accessToken, context);
      m_id = accessToken.getId();
    }

    /**
     * Create an external form registration access token to represent the supplied string.
     *
     * @param rawToken the raw form of the registration access token.
     * @param cryptoProvider The CryptoProvider instance for key retrieval.
     * @param appSupplier the mechanism for getting the application associated with this token.
     * @param logBuilder messages describing token processing may be output here.
     * @param indentLevel indent log content at this level.
     * @throws InvalidTokenException if the token does not meet the requirements.
     */
    ExternalFormRegistrationAccessToken(String rawToken, CryptoProvider cryptoProvider,
                                        ApplicationSupplier appSupplier, LogMessageBuilder logBuilder, int indentLevel)
    throws InvalidTokenException
    {
      super(rawToken, cryptoProvider, appSupplier, logBuilder, indentLevel);
      // Fields are read in the order writeTypeSpecificData writes them: version, nonce, id, nonce.
      try (TokenInputStream rtsdis = getTypeSpecificDataStream())
      {
        final byte version = rtsdis.readByte();
        if (SPECIFIC_DATA_VERSION != version)
        {
          throw new InvalidTokenException("Unsupported registration access token specific data version: " //$NON-NLS-1$
                                          + version);
        }
        // The first nonce octet is skipped on read; the token stores it but it is not checked
        // here.
        rtsdis.skip(1L); // Skip the nonce
        // The id is read as an octet string with its own encoding, unlike the refresh token's
        // single-byte length prefix.
        m_id = rtsdis.readOctetString();
        rtsdis.skip(1L); // Skip the nonce
      }
      catch (IOException e)
      {
        // A truncated or malformed stream is reported as an invalid token, not as an I/O failure.
        throw new InvalidTokenException(
                                        "Invalid registration access token specific data", //$NON-NLS-1$
                                        e);
      }
    }

    /**
     * @return the id
     */
    public byte[] getId()
    {
      return m_id;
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
     * @see internal.osp.oidp.service.oauth2.token.OAuth2Token.ExternalFormToken#isEncryptJWTPrivateData()
     */
    @Override
    protected boolean isEncryptJWTPrivateData()
    {
      // we encrypt the token if the application's access token format specifies encryption.
      return getApplication().getAccessTokenFormat().isEncryptPrivateData();
    }

    /**
     * @see internal.osp.oidp.service.oauth2.token.OAuth2Token.ExternalFormToken#getExpectedType()
     */
    @Override
    protected Type getExpectedType()
    {
      return Type.REGISTRATION_ACCESS;
    }

    /**
     * @see internal.osp.oidp.service.oauth2.token.OAuth2Token.ExternalFormToken#getNonceCount()
     */
    @Override
    protected int getNonceCount()
    {
      // Two nonce octets are used from the auth grant data, matching the two authGrantData.read()
      // calls when writing.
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
     * @see internal.osp.oidp.service.oauth2.token.OAuth2Token.ExternalFormToken#writeTypeSpecificData
     */
    @Override
    protected void writeTypeSpecificData(TokenOutputStream tsdos, InputStream nonceSource)
    throws IOException
    {
      // Write the version number
      tsdos.write(SPECIFIC_DATA_VERSION);
      // Copies the first nonce octet from the nonce source.
      tsdos.write(nonceSource.read());
      // Write the ID
      tsdos.writeOctetString(getId());
      // Write the nonce
      tsdos.write(nonceSource.read());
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
