/*
 * Represents an OAuth2 access token that is either built from the current handler context or
 * parsed back from its external string. `construct` hands the string to `ExternalFormAccessToken`,
 * which decodes a binary form or a JWT, then checks that the type is ACCESS and copies the actor
 * and issuer into the token. When writing, `getExternalForm` wraps the token in a new
 * `ExternalFormAccessToken`, which picks a JWT or the binary form from the application's
 * access-token format setting. The binary type-specific section is a version byte, a nonce pad, a
 * flags byte, an optional actor and a trailing pad. The JWT form moves the actor, audience, issuer
 * and a token-exchange client ID through claims and private data.
 */
package internal.osp.oidp.service.oauth2.token;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.jose.JOSE;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AccessTokenFormat;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.oauth2.handler.OAuth2HandlerContext;
import internal.osp.oidp.service.oauth2.handler.TokenExchange;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.oauth2.token.jwt.OAuth2AccessJWT;
import internal.osp.oidp.service.oauth2.token.jwt.OAuth2AccessJWTFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public class OAuth2AccessToken
extends OAuth2Token
{
    /**
     * Construct an access token from external form.
     * @param value The external value of the token. Value is not persisted.
     * @param provider The crypto provider for decrypting the access token.
     * @param supplier Application lookup.
     * @param indentLevel Indent level of the parse log messages.
     * Note: If the external form presented is a JWT then on success the application data here
     * will have been used to access the JWT keys.
     * @throws InvalidTokenException The token fails validation.
     */
    public static OAuth2AccessToken construct(String value,
                                              CryptoProvider provider,
                                              OAuth2Token.ApplicationSupplier supplier,
                                              LogMessageBuilder logBuilder,
                                              int indentLevel)
                                              throws InvalidTokenException
    {
        // The parser throws `InvalidTokenException` on its own when decoding or validation fails,
        // so only the token type is left to check here.
        ExternalFormAccessToken external =
            new ExternalFormAccessToken(value, provider, supplier, logBuilder, indentLevel);
      
        // A well-formed token of another type, such as an authorization code, is refused so it
        // cannot be presented as an access token.
        if (external.getType() != Type.ACCESS)
        {
            throw new InvalidTokenException(
                "Expected access token but token is of type " + external.getType().toString());
        }
      
        // Any failure while the superclass copies the parsed state is wrapped, so callers only
        // ever see `InvalidTokenException`.
        try
        {
            return new OAuth2AccessToken(external);
        }
        catch (Exception e)
        {
            throw new InvalidTokenException(e);
        }
    }
    
    /**
     * The application's access-token lifetime is read in seconds and multiplied as a long, so 3600
     * becomes 3,600,000 ms. No revocation IDs are given, because an empty list is passed.
     */
    public OAuth2AccessToken(OAuth2HandlerContext context,
                          TokenAttributeParameters parameters,
                          String authSourceId,
                          String guid,
                          byte[] encoding,
                          String trackingId)
    {
        super(
            context,
            1000L * context.getApplication().getAccessTokenTimeToLive(),
            parameters,
            authSourceId,
            Collections.emptyList(),
            guid,
            encoding,
            trackingId);

        // With null parameters the actor stays null, and `writeTypeSpecificData` then writes no
        // actor flag.
        m_actor = (parameters != null) ? parameters.getActor() : null;
        // The issuer is fixed when the token is created, and `getIssuer` prefers it over the
        // superclass value whenever it is defined.
        m_issuer = new JWTIssuer().getValue();
    }
    
    /**
     * Construct an access token grant from parameters for refresh tokens.
     * 
     * @param context The current handler context.
     * @param authGrantRefIds The token reference identifier for the source authorization
     * grant for this token.
     * @param trackingId The tracking ID with which the token is logged.
     */
    public OAuth2AccessToken(OAuth2HandlerContext context, byte[] authGrantRefIds, String trackingId)
    throws Exception
    {
        // The authentication source ID, GUID and encoding are passed as null, so this form of token
        // carries no principal binding.
        this(
            context,
            // Refresh tokens do not have to capture actor.
            new TokenAttributeParameters().setAuthGrantRefIds(authGrantRefIds),
            // Refresh tokens aren't ID Token parents.
            null,
            // Refresh tokens (explicitly) aren't dependant on principal attributes.
            null,
            // No postauth data chains here.
            null,
            trackingId);
    }
    
    /**
     * Only `construct` calls this. The actor and issuer come from whichever branch, binary or JWT,
     * the parser took.
     */
    private OAuth2AccessToken(ExternalFormAccessToken external)
    throws Exception
    {
        super(external);
        
        m_actor = external.getActor();
        m_issuer = external.getIssuer();
    }
    
    @Override
    public Type getTokenType()
    {
        return Type.ACCESS;
    }
    
    public Actor getActor()
    {
        return m_actor;
    }
    
    @Override
    public String getIssuer()
    {
        // A token parsed from binary form has a null issuer here, because only the JWT branch of
        // the parser sets one, so it falls back to the superclass issuer.
        if (StringUtil.isDefined(m_issuer))
        {
            return m_issuer;
        }
        else
        {
            return super.getIssuer();
        }
    }
    
    @Override
    protected  ExternalFormToken<OAuth2AccessToken, OAuth2AccessJWT, OAuth2Claims, AccessTokenExternalFormParameters> 
                                                                           getExternalForm(OAuth2HandlerContext context)
    {
        // Each call builds a fresh wrapper over the token's current actor, so nothing is cached
        // between serialisations.
        return new ExternalFormAccessToken(this, context);
    }
    
    
    /**
     * Has two roles: it is built from a live token to produce a string, or built from a string to
     * recover the token's fields.
     */
    private static class ExternalFormAccessToken
    extends ExternalFormToken<OAuth2AccessToken, OAuth2AccessJWT, OAuth2Claims, AccessTokenExternalFormParameters>
    {
        /**
         * This must match the two `nonceSource.read()` calls in `writeTypeSpecificData`, one after
         * the version and one as the trailing pad.
         */
        private static final int NONCE_COUNT = 2;
        private static final int FLAG_ACTOR = 0x01;
        /**
         * Shares the value 0x01 with `FLAG_ACTOR` but lives in a separate flags byte, the one in
         * JWT private data, so the two never collide.
         */
        private static final int FLAG_JWT_TX_CLIENT_ID = 0x01;
        
        ExternalFormAccessToken(OAuth2AccessToken token, OAuth2HandlerContext context)
        {
            super(token, context);
            
            m_actor = token.getActor();
        }
        
        ExternalFormAccessToken(String value,
                        CryptoProvider provider,
                        ApplicationSupplier supplier,
                        LogMessageBuilder logBuilder,
                        int indentLevel)
                        throws InvalidTokenException
        {
            super(value, provider, supplier, logBuilder, indentLevel);
            
            // For binary tokens the type-specific section is decoded here. For JWTs the values
            // were already collected by `getParametersFromJWT`.
            if (!isFromJWT())
            {
                try (TokenInputStream in = getTypeSpecificDataStream())
                {
                    byte version = in.readByte();
                    
                    // Discards the nonce byte that the writer places straight after the version
                    // byte.
                    in.skip(1); // Skip any token nonces pad.
                    
                    switch(version)
                    {
                        case ACCESS_TOKEN_SPECIFIC_DATA_V1:
                            break;
                            
                        case ACCESS_TOKEN_SPECIFIC_DATA_VERSION:
                            // Masking with 0xFF reads the flags as unsigned. The actor bytes
                            // follow only when bit 0x01 is set.
                            int flags = in.read() & 0xFF;
                            
                            if ((flags & FLAG_ACTOR) != 0)
                            {
                                m_actor = new Actor(in);
                            }
                            
                            in.skip(2); // Skip any trailing pad.
                            break;
                            
                        default:
                            throw new InvalidTokenException(
                                "Unsupported access token specific data version: " + version);
                    }
                }
                catch (IOException cannotHappen)
                {
                    // A stream error while decoding is reported as an invalid token rather than
                    // passed on as an I/O failure.
                    throw new InvalidTokenException("Invalid access token specific data", cannotHappen);
                }
            }
            else
            {
                // Either value stays null when the JWT had no `act` or `iss` claim.
                m_actor = getCtorParameters().getActor();
                m_issuer = getCtorParameters().getIssuer();
            }
        }
        
        protected Actor getActor()
        {
            return m_actor;
        }
        
        protected String getIssuer()
        {
            return m_issuer;
        }
        
        @Override
        protected AccessTokenExternalFormParameters newParameters()
        {
            return new AccessTokenExternalFormParameters();
        }

        @Override
        protected boolean isEncryptJWTPrivateData()
        {
            // Whether JWT private data is encrypted follows the application's configured
            // access-token format, not the token itself.
            return getApplication().getAccessTokenFormat().isEncryptPrivateData();
        }

        @Override
        protected Type getExpectedType()
        {
            return Type.ACCESS;
        }

        @Override
        protected int getNonceCount()
        {
            return NONCE_COUNT;
        }

        @Override
        protected int getJWTNonceCount()
        {
            // The JWT form takes no nonce bytes, unlike the two used by the binary form.
            return 0;
        }
        
        @Override
        protected void writeTypeSpecificData(TokenOutputStream out,
                                             InputStream nonceSource)
                                             throws IOException
        {
            // The reader in the parsing constructor expects this exact order: version, nonce pad,
            // flags, optional actor, nonce pad.
            out.write(ACCESS_TOKEN_SPECIFIC_DATA_VERSION);
            
            // Write balance of unused nonce data.
            out.write(nonceSource.read());
            
            int flags = 0;
            // An actor that is null or empty leaves the flags at 0 and writes no actor bytes, so a
            // parsed copy of that token has a null actor.
            if (getActor() != null && !getActor().isEmpty())
            {
                flags |= FLAG_ACTOR;
            }
            out.writeByte(flags);
            
            if (getActor() != null && !getActor().isEmpty())
            {
                getActor().toStream(out);
            }
            
            // Write a trailing pad byte from the unused nonce data.
            out.write(nonceSource.read());
        }
        
        @Override
        protected OAuth2AccessJWTFactory getJWTFactory()
        {
            return OAuth2AccessJWTFactory.getInstance();
        }
        
        @Override
        protected String getExternalForm(OAuth2HandlerContext context) 
                                                      throws CoreException
        {
            // The format is chosen per application. JWT gives a compact serialisation, and any
            // other format uses the superclass binary encoding.
            if (getApplication().getAccessTokenFormat().getFormat() ==
                                                         CFGOAuth2AccessTokenFormat.Format.JWT)
            {
                try
                {
                    return populateJWT(context, OAuth2AccessJWTFactory.getInstance().newInstance())
                        .getCompactSerialization();
                }
                catch (IllegalStateException | JWValidationException | IOException fatal)
                {
                    // Failures while building or serialising the JWT are turned into a
                    // `CoreException` for the caller.
                    throw new CoreException("Error producing token JWT form", fatal);
                }
            }
            else
            {
                return super.getExternalForm(context);
            }
        }
        
        @Override
        protected JOSE<?> populateJWT(OAuth2HandlerContext context, OAuth2AccessJWT jwt)
        throws JWValidationException
        {
            // Only a null actor is skipped here, and any other actor becomes the `act` claim.
            if (getActor() != null)
            {
                jwt.getClaims().setActor(getActor().createJwtClaims());
            }
            
            MediaType type = MediaType.APPLICATION_AT_JWT;
            
            // The `typ` header is APPLICATION_AT_JWT for the RFC 9068 profile and APPLICATION_JWT
            // otherwise.
            if (!getApplication().getAccessTokenFormat().isRFC9068())
            {
                type = MediaType.APPLICATION_JWT;
            }
            
            jwt.getHeader().setType(type);
            
            // The superclass fills in the common claims after the actor claim and `typ` header
            // have been set.
            return super.populateJWT(context, jwt);
        }

        @Override
        protected ExternalFormParameters getParametersFromJWT(AccessTokenExternalFormParameters p,
                                                              OAuth2AccessJWT jwt,
                                                              ApplicationSupplier supplier)
                                                              throws InvalidTokenException
        {
            // The common parameters are filled in first, and the access-token values below are
            // added to the same object.
            super.getParametersFromJWT(p, jwt, supplier);
            
            if (jwt.getClaims().hasValue("act"))
            {
                p.setActor(new Actor(jwt.getClaims().getActor()));
            }
            
            // The `client_id` claim is cached as the `{$oauth-app-id}` attribute only when the
            // application in the parameters is a token-exchange client. With no application it is
            // skipped.
            if (jwt.getClaims().hasValue("client_id") &&
                p.getApplication() != null            &&
                TokenExchange.isTokenExchangeClientId(p.getApplication().getClientId()))
            {
                p.addAttrToCache(new AttributeSourceValue(
                    "{$oauth-app-id}", jwt.getClaims().getClientId()));
            }
            
            if (jwt.getClaims().hasValue("aud"))
            {
                p.addAttrToCache(new AttributeSourceValue(
                    "aud", jwt.getClaims().getAudience()));
            }
            
            if (jwt.getClaims().hasValue("iss"))
            {
                // The issuer is saved from the JWT so that `getIssuer` on the parsed token returns
                // it instead of the superclass value.
                p.setIssuer(jwt.getClaims().getIssuer());
            }
            
            return p;
        }
        
        @Override
        protected void writeJWTPrivateData(TokenOutputStream out)
        {
            // The flags byte is appended after the superclass private data, and
            // `readJWTPrivateData` reads it back in the same order.
            super.writeJWTPrivateData(out);
            
            try
            {
                int flags = 0;
                // Only a token-exchange application writes its client ID, so on parsing the real
                // application can be looked up from that ID.
                if (TokenExchange.isTokenExchangeClientId(getApplication().getClientId()))
                {
                    flags |= FLAG_JWT_TX_CLIENT_ID;
                }
                out.write(flags);
                
                if ((flags & FLAG_JWT_TX_CLIENT_ID) != 0)
                {
                    out.writeString(getApplication().getClientId());
                }
            }
            catch (IOException bug)
            {
                throw new IllegalStateException("Unexpected error writing JWT access token private data", bug);
            }
        }

        @Override
        protected void readJWTPrivateData(ExternalFormParameters p,
                                          TokenInputStream stream,
                                          ApplicationSupplier supplier)
        {
            super.readJWTPrivateData(p, stream, supplier);
            
            try
            {
                // With no bytes left after the base private data, there is no flags byte and the
                // parameters stay as they are.
                if (stream.available() <= 0)
                {
                    // No pad so ignore.
                    return;
                }
                
                int flags = stream.read() & 0xFF;
                if ((flags & FLAG_JWT_TX_CLIENT_ID) != 0)
                {
                    String clientId = stream.readString();
                    // An empty client ID leaves the application already set in the parameters
                    // unchanged.
                    if (StringUtil.isDefined(clientId))
                    {
                        CFGOAuth2Application app = supplier.getApplication(clientId);
                        
                        if (app == null)
                        {
                            // An ID that cannot be resolved raises `IllegalStateException`, not
                            // `InvalidTokenException`.
                            throw new IllegalStateException(
                                "Unable to resolve client identifier '" + clientId + "'.");
                        }
                        else
                        {
                            // The application named in the private data replaces the one already
                            // set in the parameters.
                            p.setApplication(app);
                        }
                    }
                }
            }
            catch (IOException bug)
            {
                throw new IllegalStateException("Unexpected error reading JWT access token private data", bug);
            }
        }

        private Actor m_actor;
        private String m_issuer;
    }
    
    
    /**
     * Carries the actor and issuer from `getParametersFromJWT` to the parsing constructor, which
     * reads them through `getCtorParameters`.
     */
    private static class AccessTokenExternalFormParameters
    extends ExternalFormParameters
    {
        public AccessTokenExternalFormParameters()
        {
        }
        
        public Actor getActor()
        {
            return m_actor;
        }

        public void setActor(Actor actor)
        {
            m_actor = actor;
        }

        public String getIssuer()
        {
            return m_issuer;
        }

        public void setIssuer(String issuer)
        {
            m_issuer = issuer;
        }

        private Actor m_actor;
        private String m_issuer;
    }
    
    /**
     * Encoding version 2 adds a flags field and optional actor.
     * Version 1 carries no type-specific fields beyond the pad.
     */
    private static final byte ACCESS_TOKEN_SPECIFIC_DATA_V1      = 0x01;
    /**
     * Always written by `writeTypeSpecificData`. The parser accepts this version and version 1 and
     * refuses any other.
     */
    private static final byte ACCESS_TOKEN_SPECIFIC_DATA_VERSION = 0x02;
    
    /**
     * Final, and assigned in every constructor, either from the parameters or from the parsed
     * external form.
     */
    private final Actor m_actor;
    private final String m_issuer;
}
