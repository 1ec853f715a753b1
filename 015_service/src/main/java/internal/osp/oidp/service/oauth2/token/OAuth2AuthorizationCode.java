package internal.osp.oidp.service.oauth2.token;

import internal.atlaslite.jcce.exception.CoreLimitExceededException;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jwt.SignedJWTFactory;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.util.uuid.UUIDVersion;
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
import java.util.List;

/**
 * An authorization code that holds the redirect URI hash, the PKCE challenge, the ID token claims
 * and a random serial number between issue and redemption.
 */
public class OAuth2AuthorizationCode
extends OAuth2Token
{
    /**
     * Construct an authorization code from external form.
     * @param value The external value of the token. Value is not persisted.
     * @param supplier Application lookup.
     * @param indentLevel Indent level of the parse log messages.
     * Note: If the external form presented is a JWT then on success the application data here
     * will have been used to access the JWT keys.
     * @throws InvalidTokenException The token fails validation.
     */
    public static OAuth2AuthorizationCode construct(String value,
                                                    CryptoProvider provider,
                                                    final CFGOAuth2Application application,
                                                    LogMessageBuilder logBuilder,
                                                    int indentLevel)
    throws InvalidTokenException
    {
        // Every client ID resolves to the one given application, whatever client ID the token
        // itself names.
        return construct(value, provider, new ApplicationSupplier()
        {
            @Override
            public CFGOAuth2Application getApplication(String tokenClientId)
            {
                return application;
            }
        },
        logBuilder, indentLevel);
    }
    
    /**
     * Construct an authorization code from external form.
     * @param value The external value of the token. Value is not persisted.
     * @param supplier Application data provider.
     * @param indentLevel Indent level of the parse log messages.
     * Note: If the external form presented is a JWT then on success the application data here
     * will have been used to access the JWT keys.
     * @throws InvalidTokenException The token fails validation.
     */
    public static OAuth2AuthorizationCode construct(String value, 
                                                    CryptoProvider provider,
                                                    ApplicationSupplier supplier,
                                                    LogMessageBuilder logBuilder,
                                                    int indentLevel)
    throws InvalidTokenException
    {
        ExternalFormCode external =
            new ExternalFormCode(value, provider, supplier, logBuilder, indentLevel);
        
        // A valid token of any other type is rejected, so an access token cannot be redeemed as a
        // code.
        if (external.getType() != Type.CODE)
        {
            throw new InvalidTokenException(
                "Expected authorization code but token is of type " + external.getType().toString());
        }
        
        try
        {
            return new OAuth2AuthorizationCode(external);
        }
        catch (Exception e)
        {
            throw new InvalidTokenException(e);
        }
    }
    
    /**
     * Initialize a new authorization code instance.
     * @param context The handler context being processed.
     * @param parameters Authorization grant parameters.
     * @param trackingId The tracking ID with which the code is logged.
     * @param revocationIds The token revocation IDs of the code.
     * @throws CoreException Failure to generate the serial number.
     */
    public OAuth2AuthorizationCode(OAuth2HandlerContext context,
                                   TokenAttributeParameters parameters,
                                   String trackingId,
                                   Collection<? extends String> revocationIds)
    throws Exception
    {
        // The lifetime is converted from seconds to milliseconds as a long, so 600 becomes 600,000
        // ms. The principal's auth ID is stored in the authentication source slot.
        super(context,
              1000L * context.getApplication().getAuthCodeTimeToLive(),
              parameters,
              context.getPrincipalData().getPrincipal().getAuthId(),
              revocationIds,
              context.getPrincipalData().getPrincipal().getGuid(),
              context.getPrincipalData().getEncoding(),
              trackingId);
        
        // A fresh version 4 UUID serial is generated for each new code.
        m_serialNumber        = newSerialNumber();
        // The hash is stored decoded from base64 and written later as a length-prefixed octet
        // string.
        m_redirectUriHash     = Base64Util.decode(context.getRedirectUriHash());
        m_codeChallenge       = context.getPKCEChallenge();
        m_codeChallengeMethod = context.getPKCEChallengeMethod();
        // Null parameters give the result of copyStrings(null) for the claim list.
        m_idTokenClaims       = copyStrings(
                                    (parameters != null) ? parameters.getIdTokenClaims() : null);
        
        if (parameters != null && parameters.isReportScope())
        {
            // Report scope says the client is prepared to behave in a backwards compatible 
            // way when mechanisms intended to address the lax handling of the scope parameter 
            // by the OAuth2 specification are encountered.
            setNamedValue(KEY_REPORT_SCOPE, "1");
        }
        
        // The nonce is stored as a named value, so it travels in the encoding with no field of its
        // own; getIdTokenNonce reads it back.
        if (context.isOpenIdConnect())
        {
            // Capture the nonce now so it is available when the code is redeemed.
            setNamedValue("_nc", context.getOpenIdConnectData().getNonce());
        }
    }
    
    private OAuth2AuthorizationCode(ExternalFormCode external)
    throws Exception
    {
        super(external);
        
        m_serialNumber        = external.getSerialNumber();
        m_redirectUriHash     = external.getRedirectHash();
        m_codeChallenge       = external.getCodeChallenge();
        m_codeChallengeMethod = external.getCodeChallengeMethod();
        m_idTokenClaims       = external.getIdTokenClaims();
    }
    
    @Override
    public Type getTokenType()
    {
        return Type.CODE;
    }
    
    public byte[] getSerialNumber()
    {
        return m_serialNumber;
    }
    
    public String getSerialNumberString()
    {
        // The base64url string is built lazily, once per instance; the field is not synchronized.
        if (m_serialNumberString == null)
        {
            m_serialNumberString = Base64Url.encode(getSerialNumber());
        }
        
        return m_serialNumberString;
    }
    
    public byte[] getRedirectUriHash()
    {
        return m_redirectUriHash;
    }
    
    public String getCodeChallenge()
    {
        return m_codeChallenge;
    }
    
    public String getCodeChallengeMethod()
    {
        return m_codeChallengeMethod;
    }
    
    public Collection<? extends String> getIdTokenClaims()
    {
        return m_idTokenClaims;
    }
    
    public boolean isReportScope()
    {
        return "1".equals(getNamedValue(KEY_REPORT_SCOPE));
    }
    
    public String getIdTokenNonce()
    {
        return getNamedValue("_nc");
    }
    
    @Override
    protected ExternalFormCode getExternalForm(OAuth2HandlerContext context)
    throws IOException
    {
        return new ExternalFormCode(this, context);
    }
    
    
    /**
     * Makes two attempts with a 2 ms pause between them. If the second attempt still hits the
     * limit, that exception propagates.
     */
    private static byte[] newSerialNumber()
    throws CoreLimitExceededException
    {
        try
        {
            return UUIDFactory.getInstance(UUIDVersion.V4).newUUID();
        }
        catch (CoreLimitExceededException cannotContinue)
        {
            // Wait briefly and try again before failing through to the caller.
            try
            {
                Thread.sleep(2L);
                return UUIDFactory.getInstance(UUIDVersion.V4).newUUID();
            }
            catch (InterruptedException notNowWot)
            {
                // This clears the interrupt flag and then rethrows the original limit exception,
                // not the InterruptedException.
                Thread.interrupted();
                throw cannotContinue;
            }
        }
    }
    
    
    /**
     * The binary layout is: version, pad, redirect hash, challenge, challenge method, pad, claim
     * count and claims, pad, 16-byte serial, pad. The four pad bytes account for NONCE_COUNT.
     */
    private static class ExternalFormCode
    extends ExternalFormToken<OAuth2AuthorizationCode, OAuth2SignedJWT<OAuth2Claims>, OAuth2Claims, ExternalFormParameters>
    {
        private static final int NONCE_COUNT = 4;
        
        ExternalFormCode(OAuth2AuthorizationCode token,
                         OAuth2HandlerContext context)
        throws IOException
        {
            super(token, context);
            
            m_serialNumber = token.getSerialNumber();
            redirectHash   = token.getRedirectUriHash();
            m_codeChallenge = token.getCodeChallenge();
            m_codeChallengeMethod = token.getCodeChallengeMethod();
            m_idTokenClaims = token.getIdTokenClaims();
        }
        
        ExternalFormCode(String value,
                         CryptoProvider provider,
                         ApplicationSupplier supplier,
                         LogMessageBuilder logBuilder,
                         int indentLevel)
        throws InvalidTokenException
        {
            super(value, provider, supplier, logBuilder, indentLevel);
            
            try(TokenInputStream in = getTypeSpecificDataStream())
            {
                // Read code version.
                byte version = in.readByte();
                // Only version 2 is accepted; there is no fallback for other versions.
                if (version != AUTHCODE_SPECIFICDATA_VERSION)
                {
                    throw new InvalidTokenException(
                        "Unsupported authorization code specific data version: " + version);
                }
               
                in.skip(1); // Skip any nonce data.
               
                redirectHash = in.readByteLenOctetString();
                // notEmpty maps the empty strings written for absent PKCE values back to the form
                // used when no challenge is present.
                m_codeChallenge = StringUtil.notEmpty(in.readString());
                m_codeChallengeMethod = StringUtil.notEmpty(in.readString());
                
                in.skip(1); // Skip any nonce data.
               
                List<String> idTokenClaims = Collections.emptyList();
                byte[] serialNumber = null;
                int claims = 0;
                // Older encodings end after the second pad, so the claims and serial fields are
                // read only while data remains.
                if (in.available() > 0)
                {
                    // Optional field; may be absent.
                    claims = in.readEncodedLength();
                    
                    if (claims > 0)
                    {
                        idTokenClaims = new ArrayList<>(claims);
                        while (claims-- > 0)
                        {
                            // Claims are stored as atoms and mapped back to names here, mirroring
                            // nameToAtom in the writer.
                            idTokenClaims.add(ClaimDefinition.atomToName(in.readString()));
                        }
                    }
                    
                    in.skip(1); // Skip any nonce data.
                    
                    if (in.available() > 0)
                    {
                        // Optional field; may be absent.
                        serialNumber = new byte[16];
                        
                        // The serial must be exactly 16 bytes, the size of a UUID; a short read
                        // rejects the token.
                        if (in.read(serialNumber) != serialNumber.length)
                        {
                            throw new InvalidTokenException("Serial number truncated.");
                        }
                        
                        in.skip(1); // Skip any nonce data.
                    }
                }
                
                m_idTokenClaims = idTokenClaims;
                
                // A code with no stored serial gets a new random one, so the serial is never null
                // but is not stable across parses of such a code.
                if (serialNumber == null)
                {
                    // The code carries no serial number, so generate one.
                    try
                    {
                        serialNumber = newSerialNumber();
                    }
                    catch (CoreLimitExceededException nyetNot)
                    {
                        // Running out of serials is a server condition, not a token fault, so it
                        // is not reported as InvalidTokenException.
                        throw new IllegalStateException(nyetNot);
                    }
                }
                
                m_serialNumber = serialNumber;
            }
            catch (IOException fatal)
            {
                throw new InvalidTokenException("Invalid auth-code-specific data.", fatal);
            }
        }
        
        @Override
        protected ExternalFormParameters newParameters()
        {
            return new ExternalFormParameters();
        }

        @Override
        protected Type getExpectedType()
        {
            return Type.CODE;
        }
        
        @Override
        protected boolean isEncryptJWTPrivateData()
        {
            return false;
        }
        
        public byte[] getSerialNumber()
        {
            return m_serialNumber;
        }
        
        public byte[] getRedirectHash()
        {
            return redirectHash;
        }
        
        public String getCodeChallenge()
        {
            return m_codeChallenge;
        }
        
        public String getCodeChallengeMethod()
        {
            return m_codeChallengeMethod;
        }
        
        public Collection<? extends String> getIdTokenClaims()
        {
            return m_idTokenClaims;
        }
        
        @Override
        protected int getNonceCount()
        {
            return NONCE_COUNT;
        }

        @Override
        protected int getJWTNonceCount()
        {
            return 0;
        }
        
        @Override
        protected void writeTypeSpecificData(TokenOutputStream out,
                                             InputStream nonceSource)
                                             throws IOException
        {
            out.write(AUTHCODE_SPECIFICDATA_VERSION);
           
            // Write balance of unused nonce data.
            out.write(nonceSource.read());
           
            byte[] redirectHash = getRedirectHash();
            out.writeByteLenOctetString(redirectHash);
            
            // Null challenge values are handed to writeString as they are; the reader maps empty
            // strings back through notEmpty.
            out.writeString(getCodeChallenge());
            out.writeString(getCodeChallengeMethod());
            
            out.write(nonceSource.read()); // Pad from nonce data.
            
            // getIdTokenClaims must not be null here, since size() is called on it directly.
            out.writeEncodedLength(getIdTokenClaims().size());
            
            for (String name : getIdTokenClaims())
            {
                out.writeString(ClaimDefinition.nameToAtom(name));
            }
            
            out.write(nonceSource.read()); // Pad from nonce data.
            
            // The serial is written raw, with no length prefix, so the reader depends on it being
            // exactly 16 bytes.
            out.write(getSerialNumber());
            
            out.write(nonceSource.read()); // Pad from nonce data.
        }
        
        @Override
        protected SignedJWTFactory<OAuth2SignedJWT<OAuth2Claims>, OAuth2Claims>         // Covariant obligation.
                                                                          getJWTFactory()
        {
            // Codes have no JWT external form, so no factory is supplied.
            return null;    // N/A for a code.
        }
        
        private final byte[] m_serialNumber;
        private final byte[] redirectHash;
        private final String m_codeChallenge;
        private final String m_codeChallengeMethod;
        private final Collection<? extends String> m_idTokenClaims;
    }
    
    
    private  String m_serialNumberString;
    private final byte[] m_serialNumber;
    private final byte[] m_redirectUriHash;
    private final String m_codeChallenge;
    private final String m_codeChallengeMethod;
    private final Collection<? extends String> m_idTokenClaims;
    
    /**
     * Report scope is a mechanism for clients to affirm their intent to manage
     * divergence in scope return behavior signalled by the actual return of granted scope.
     * When asserted, indicates the client is prepared to behave in a backwards compatible 
     * way when mechanisms intended to address the lax handling of the scope parameter by 
     * the OAuth2 specification are encountered.
     */
    private static final String KEY_REPORT_SCOPE = "_rs";
    
    /**
     * This must match the version the reader accepts; changing it means older codes will fail to
     * parse.
     */
    private static final byte AUTHCODE_SPECIFICDATA_VERSION = 0x02;
}
