/*
 * Builds the OpenID Connect userinfo response for a request that carries an access token.
 * getResult reads the token from transient session data and collects claims into a name-ordered
 * set. With a principal, that set holds the principal subject and claims derived from the token's
 * grants and scopes; without one, it holds only an application subject. The claims go out either
 * as a plain JSON result or, when the application sets a userinfo signature or key management
 * algorithm, as a signed JWT, an encrypted JWT, or a signed JWT inside an encrypted envelope.
 * UserInfoJWTResult writes that object's compact serialization later, and setAgreementPartyInfo
 * fills the apu/apv header fields when the key management algorithm is an EC algorithm.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.jose.JOSE;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwe.JWE;
import internal.atlaslite.jcce.jwe.JWEHeader;
import internal.atlaslite.jcce.jwt.EncryptedJWT;
import internal.atlaslite.jcce.jwt.GenericJWTFactory;
import internal.atlaslite.jcce.jwt.JWT;
import internal.atlaslite.jcce.jwt.JWTEncryptedEnvelope;
import internal.atlaslite.jcce.jwt.JWTFactory;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.SignatureAlgorithm;
import internal.osp.oidp.service.oauth2.oic.ClaimsBuilder;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.oauth2.oic.JWTSubject;
import internal.osp.oidp.service.oauth2.token.OAuth2AccessToken;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeSet;

import javax.crypto.SecretKey;

/**
 * The UserInfo: returns a set of assertions about the currently authenticated
 * user.
 */
class UserInfo extends GetUserInfoBase {

    private static final String AUDIT_EVENT_NAME = "OpenIDUserInfo";
    /**
     * Built once and returned unchanged by getEndpointData for every request; it allows GET and
     * POST only and uses origin-restricted CORS.
     */
    private static final EndpointData ENDPOINT_DATA = new EndpointData(
            new EndpointDataSpecifier()
                    .setName("userinfo")
                    .setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT)
                    .setUserRequest(false)
                    .setEventName(AUDIT_EVENT_NAME)
                    .setEventDescription("userinfo")
                    .setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.POST)
                    .setCorsHandling(EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED)
                    .setOtherAuthorization(true));

    /**
     * MessageFormat slots: {0} is the user id and {1} the client host.
     */
    private static final String USER_INFO_MESSAGE_TEMPLATE = "OpenID Connect userinfo query by {0} from {1}.";

    @Override
    protected boolean isAllowTokenAsParameter() {
        return true;
    }

    @Override
    protected boolean useRFC6750Response(CFGOAuth2Application application) {
        return true;
    }

    @Override
    protected String getProfileName(OAuth2RequestContext context) {
        return "User Info";
    }

    @Override
    protected String getAuditMessage(String userId, String clientSysHost) {
        return MessageFormat.format(USER_INFO_MESSAGE_TEMPLATE, userId, clientSysHost);
    }

    @Override
    protected UserInfoResult getResult(final OAuth2HandlerContext context) throws HandlerException {
        
        try {
            
            // The token was stored under KEY_ACCESS_TOKEN earlier in the request; its grants,
            // scopes and claim lists drive every claim added below.
            final OAuth2AccessToken accessToken = context.getSessionData().getTransientData(KEY_ACCESS_TOKEN,
                    OAuth2AccessToken.class);
    
            // A TreeSet keeps only one claim per comparator-equal key, and the first one added
            // stays, so the subject added next is not replaced by a later claim the comparator
            // matches; iteration follows comparator order.
            final Collection<JWTClaim> claims = new TreeSet<>(JWTClaim.CLAIM_NAME_COMPARATOR);
            
            // Determine the subject: the principal if one is present, otherwise
            // the application itself.
            final JWTSubject subject;
            if (context.getPrincipalData().getPrincipal() != null) {
                subject = new JWTSubject(context.getPrincipalData().getPrincipal());
                claims.add(subject);

                // Set up the claims.
                final Collection<String> scopes = new HashSet<>();
                // The HashSet merges enabled scope names mapped from the grant ids with the
                // token's effective scope and drops names that appear in both.
                scopes.addAll(context.getApplication().getEnabledScopeNamesByNIds(accessToken.getAccessGrants()));
                scopes.addAll(accessToken.getEffectiveScope());
                final ClaimsBuilder claimsBuilder = new ClaimsBuilder(context, accessToken.getAccessGrants(),
                        scopes, accessToken);

                claimsBuilder.addClaimNames(accessToken.getUserInfoClaims());
                // OpenID Connect tokens always ask for auth_time and amr; other tokens ask only
                // when the token holds an auth time above zero or a non-empty amr list.
                if (accessToken.isOpenIdConnect()) {
                    claimsBuilder.addClaimNames(Collections.singleton("auth_time"));
                    claimsBuilder.addClaimNames(Collections.singleton("amr"));
                } else {
                    if (accessToken.getAuthTime() > 0) {
                        claimsBuilder.addClaimNames(Collections.singleton("auth_time"));
                    }
                    if (!CollectionUtil.isEmpty(accessToken.getAmrValues())) {
                        claimsBuilder.addClaimNames(Collections.singleton("amr"));
                    }
                }

                // For non-OpenID Connect tokens of an application without
                // authorization grants, add the client attribute names of the
                // first enabled scope.
                if (!accessToken.isOpenIdConnect() && context.getApplication().getAuthGrants().size() == 0) {
                    // The null check covers the case where no enabled scope is returned, and then
                    // no client attribute names are added.
                    final HasScopeDefinition scope = CollectionUtil
                            .getFirst(context.getApplication().getEnabledScopes(false));
                    if (scope != null) {
                        claimsBuilder.addClaimNames(scope.getClientAttributes().getAllClientNames());
                    }
                }

                // Builder claims whose key matches a claim already in the set, such as the
                // subject, are not added again.
                claims.addAll(claimsBuilder.getClaims().getClaims());
    
            } else {
                // With no principal the application is the subject, and no scope-based claims are
                // built.
                subject = new JWTSubject(context.getApplication());
                claims.add(subject);
            }
    
            final CFGOAuth2Application cfg = context.getApplication();
            
            // Check to see if we need to wrap this in a JWT.
            if (cfg.getOpenIdConnect().isEnabled()
                    && ((cfg.getOpenIdConnect().getUserInfoSignatureAlgorithm() != SignatureAlgorithm.DEFAULT)
                            || (cfg.getOpenIdConnect().getUserInfoKeyManagementAlgorithm() != KeyManagementAlgorithm.NONE))) {
    
                final JWTFactory jwtFactory = GenericJWTFactory.getInstance();
    
                // Build the initial response as a JWT.
                final JOSE<?> jwt;
                // Signing takes precedence: if a signature algorithm is set, a signed JWT is built
                // here and any encryption is applied later by the envelope. Otherwise the outer
                // condition leaves only key management set, so an encrypted JWT is built.
                if (cfg.getOpenIdConnect().getUserInfoSignatureAlgorithm() != SignatureAlgorithm.DEFAULT) {
    
                    // This one is signed.
                    claims.add(new JWTIssuer());
                    // Issuer and audience are added only for signed output and then reach the JWT
                    // through the claim loop below.
                    claims.add(TokenMaterials.getAudienceClaim(context, cfg));
    
                    // Both the principal and the application subjects are used here.
                    final SignedJWT signedJWT = jwtFactory.newSignedInstance(subject.getValue());
                    final TokenMaterials.TokenSigningKeyInfo info = TokenMaterials.getTokenSigningKey(context, cfg,
                            TokenMaterials.TokenType.USERINFO);
                    // Algorithm, key and key id all come from the same USERINFO signing key
                    // lookup, so the header's kid matches the key used.
                    signedJWT.setSigningParameters(info.getAlg().toXml(), info.getKey());
                    signedJWT.getHeader().setKeyId(info.getKeyId());
                    jwt = signedJWT;
    
                } else {
    
                    // Not signed. Have to encrypt. We already know from the
                    // if statement that *something* encrypted is all that's left.
                    final EncryptedJWT encryptedJWT = jwtFactory.newEncryptedInstance(subject.getValue());
                    final TokenMaterials.TokenEncryptionKeyInfo info = TokenMaterials.getTokenEncryptionKey(context,
                            cfg, TokenMaterials.TokenType.USERINFO);
                    // For DIR no key-management key is passed; the same key is set as the content
                    // encryption key on the next lines. That cast needs a SecretKey, and a
                    // ClassCastException ends up in the HandlerException below.
                    encryptedJWT.setKeyManagement(info.getAlg().toXml(),
                            info.getAlg() == KeyManagementAlgorithm.DIR
                                    ? null
                                    : info.getKey());
                    encryptedJWT.getHeader().setEncryptionAlgorithm(info.getEnc().toXml());
                    if (info.getAlg() == KeyManagementAlgorithm.DIR) {
                        encryptedJWT.setCEK((SecretKey) info.getKey());
                    }
                    encryptedJWT.getHeader().setKeyId(info.getKeyId());
                    
                    // Only EC key management algorithms get apu/apv party info in the header.
                    if (JWA.isECAlgorithm(info.getAlg().toXml())) {
                        setAgreementPartyInfo(encryptedJWT, cfg);
                    }

                    jwt = encryptedJWT;
                }

                // Claims are copied after the headers are configured; the cast relies on both
                // branch objects being JWT instances.
                for (JWTClaim claim : claims) {
                    ((JWT) jwt).getClaims().setClaim(claim);
                }

                JOSE<?> out = jwt;
    
                // For signed and encrypted responses, wrap the signed JWT in a JWTEncryptedEnvelope.
                if (cfg.getOpenIdConnect().getUserInfoSignatureAlgorithm() != SignatureAlgorithm.DEFAULT
                        && cfg.getOpenIdConnect().getUserInfoKeyManagementAlgorithm() != KeyManagementAlgorithm.NONE) {

                    // This block runs only when both algorithms are set, so the signing branch
                    // built jwt and the cast to SignedJWT holds. The encryption key settings
                    // mirror the encrypted-only branch.
                    final JWTEncryptedEnvelope envelope = jwtFactory.wrap((SignedJWT) jwt);
                    final TokenMaterials.TokenEncryptionKeyInfo info = TokenMaterials.getTokenEncryptionKey(context,
                            cfg, TokenMaterials.TokenType.USERINFO);
                    envelope.setKeyManagement(info.getAlg().toXml(),
                            info.getAlg() == KeyManagementAlgorithm.DIR
                                    ? null
                                    : info.getKey());
                    envelope.setEncryptionAlgorithm(info.getEnc().toXml());
                    if (info.getAlg() == KeyManagementAlgorithm.DIR) {
                        envelope.setCEK((SecretKey) info.getKey());
                    }
                    envelope.getHeader().setKeyId(info.getKeyId());
                    if (JWA.isECAlgorithm(info.getAlg().toXml())) {
                        setAgreementPartyInfo(envelope, cfg);
                    }

                    out = envelope;
                }
    
                // Nothing is serialized yet; that happens in UserInfoJWTResult.setResponse.
                return new UserInfoJWTResult(context, out);
                
            } else {
                // Without JWT wrapping, the same claim set is handed to the JSON result, so issuer
                // and audience are not included.
                return new UserInfoJsonResult(context, claims);
            }
        
        } catch (final Throwable t) {
            // Every failure, including runtime errors from casts or key lookups, reaches the
            // caller as a HandlerException tied to this context.
            throw new HandlerException(context, t);
        }
    }

    @Override
    EndpointData getEndpointData(OAuth2RequestContext context) throws CoreRequestException {
        return ENDPOINT_DATA;
    }

    /**
     * Holds the finished JOSE object and the request context until the framework calls
     * setResponse.
     */
    private static class UserInfoJWTResult implements UserInfoResult {

        private final OAuth2RequestContext m_context;
        private final JOSE<?> m_jwt;
        
        UserInfoJWTResult(final OAuth2RequestContext context, final JOSE<?> jwt) {
            m_context = context;
            m_jwt = jwt;
        }
        
        protected OAuth2RequestContext getContext() {
            return m_context;
        }
        
        protected JOSE<?> getJwt() {
            return m_jwt;
        }
        
        @Override
        public void setResponse() {
        
            try {
                // The body is the compact serialization, and the application/jwt Content-Type
                // header is set after the body text.
                UIResponder.textResponse(getJwt().getCompactSerialization());
                UIResponder.setResponseHeader("Content-Type", getType().toContentType());
                
            } catch (JWValidationException | IllegalStateException | IOException e) {
                // Serialization failures are logged through the service logging and answered with
                // a 500 error; they are not rethrown.
                StackUtil.logThrowable("Unexpected error serializing JWT response", e, getContext().getService().getLogging());
                UIResponder.errorResponse("Error serializing JWT response", 500);
            }
        }
        
        @Override
        public MediaType getType() {
            return MediaType.APPLICATION_JWT;
        }

        @Override
        public Collection<? extends String> getAttrNames() {
            // A JWT result reports no attribute names.
            return Collections.emptyList();
        }
    }

    /*
     * Sets the JWT agreement party info based on the client. The parameters are:
     * 
     * apu: JWT issuer, random byte, current timestamp, random byte. apv: client-ID,
     * random byte.
     * 
     */
    private static void setAgreementPartyInfo(final JWE<?, ?> jwe, final CFGOAuth2Application cfg) {

        try {

            // The same timestamp value is written once, into apu only.
            final long timestamp = System.currentTimeMillis();

            // The stream supplies exactly three random bytes, matching the three single-byte reads
            // below: two go into apu and one into apv.
            final InputStream randomData = RandomUtil.getRandomInputStream(3);

            // The buffer is shared by both values; 64 is only its starting capacity.
            final MemoryOutputStream intermediate = new MemoryOutputStream(64);

            // The try block ends before toByteArray is called, so every write to the buffer is
            // complete when the header value is taken.
            try (final BinaryOutputStream stream = new BinaryOutputStream(intermediate)) {
                stream.writeString(new JWTIssuer().getValue());
                stream.write(randomData.read());
                stream.writeLong(timestamp);
                stream.write(randomData.read());
            }

            ((JWEHeader) jwe.getHeader()).setAgreementPartyUInfo(intermediate.toByteArray());

            // Clearing the buffer here keeps the apu bytes out of the apv value written next.
            intermediate.reset();

            try (final BinaryOutputStream stream = new BinaryOutputStream(intermediate)) {
                stream.writeString(cfg.getClientId());
                stream.write(randomData.read());
            }

            ((JWEHeader) jwe.getHeader()).setAgreementPartyVInfo(intermediate.toByteArray());

        } catch (final IOException e) {
            // The checked IOException becomes an IllegalStateException; in getResult it is then
            // caught and wrapped as a HandlerException.
            throw new IllegalStateException("Unexpected error writing agreement party info", e);
        }
    }
}
