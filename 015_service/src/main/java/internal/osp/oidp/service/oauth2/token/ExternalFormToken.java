package internal.osp.oidp.service.oauth2.token;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.jose.JOSE;
import internal.atlaslite.jcce.jose.JOSEHeader;
import internal.atlaslite.jcce.jose.JOSEType;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.tree.JSONNode;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwe.JWE;
import internal.atlaslite.jcce.jwe.JWEHeaderFactoryImpl;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jwt.JWTEncryptedEnvelope;
import internal.atlaslite.jcce.jwt.JWTExpiredException;
import internal.atlaslite.jcce.jwt.SignedJWTFactory;
import internal.atlaslite.jcce.jwt.SignedJWTHeaderFactory;
import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.jwt.claims.JWTId;
import internal.atlaslite.jcce.jwt.claims.JWTUtil;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.oauth2.oic.claims.OpenIdConnectClaimDefinition;
import internal.atlaslite.jcce.uri.urn.GenericURN;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.protocol.oauth2.CFGResourceIndicators;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.transform.AttrTransformation;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.ResourceIndicators;
import internal.osp.oidp.service.oauth2.handler.OAuth2HandlerContext;
import internal.osp.oidp.service.oauth2.handler.TokenConfirmationMethod;
import internal.osp.oidp.service.oauth2.handler.TokenMaterials;
import internal.osp.oidp.service.oauth2.oic.ClaimDefinition;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.oauth2.oic.JWTSubject;
import internal.osp.oidp.service.oauth2.oic.ScopeDefinition;
import internal.osp.oidp.service.oauth2.token.OAuth2Token.ApplicationSupplier;
import internal.osp.oidp.service.oauth2.token.OAuth2Token.InvalidTokenException;
import internal.osp.oidp.service.oauth2.token.OAuth2Token.TokenExpiredException;
import internal.osp.oidp.service.oauth2.token.jwt.OAuth2SignedJWT;
import internal.osp.oidp.service.oauth2.token.jwt.OAuth2TokenAlgValidator;
import internal.osp.oidp.service.oauth2.token.jwt.OAuth2TokenKeySelector;
import internal.osp.oidp.service.principal.NIDPPrincipal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Handles generation and parsing of OSP-internal token external forms.
 *
 * <p>Opaque tokens are accepted in base token format version 5 (OSP 5.0.0 format) and version 3 (OSP 4.0.0 format);
 * new opaque tokens are written in version 5. JWT tokens carry their internal data as private data of version 0x00.</p>
 *
 * @param <T> the token type being wrapped
 * @param <J> the signed JWT type
 * @param <C> the JWT claims type
 * @param <P> the parameters type collected while parsing
 */
abstract class ExternalFormToken<T extends OAuth2Token, J extends OAuth2SignedJWT<C>, C extends OAuth2Claims,
        P extends ExternalFormParameters> {

    // marks an attribute value that was excluded
    private static final String VALUE_FLAG_EXCLUDED = "$^exc^$";
    private static final int PRIVATE_DATA_VERSION = 0x00;

    private static final int FLAG_PRIVATE_DATA_ENCRYPTED = 0x80;

    private static final int FLAG_MAY_ACT = 0x01;

    /**
     * Attribute values which are always serialized as a JSON array even when singular
     */
    private static final Collection<? extends String> ALWAYS_AS_JSON_ARRAY =
            CollectionUtil.finalHashSet(new String[] {"amr"});

    // used when there is no type-specific data
    private static final byte[] EMPTY_DATA = new byte[0];
    private static final MemoryInputStream EMPTY_DATA_STREAM = new MemoryInputStream(EMPTY_DATA);

    private static final int MINIMUM_TOKEN_LENGTH = 48;
    private static final int VERSION_LENGTH = 1;
    private static final int TOKEN_TYPE_LENGTH = 1;
    private static final int CLIENT_TYPE_LENGTH = 1;
    private static final int OAUTH_APPLICATION_ID_OFFSET = VERSION_LENGTH + TOKEN_TYPE_LENGTH + CLIENT_TYPE_LENGTH + 1;
    private static final int OAUTH_APPLICATION_ID_LENGTH_LENGTH = 2;
    private static final int NOT_VALID_BEFORE_TIME_LENGTH = 8; // long
    private static final int NOT_VALID_AFTER_TIME_LENGTH = 8; // long
    private static final int ACCESS_GRANT_COUNT_LENGTH = 1;
    private static final int AUTHENTICATION_SOURCE_ID_LENGTH = 2; // short
    private static final int PRINCIPAL_ENCODING_LENGTH = 2; // short
    private static final int GROWTH_BYTE_FLAGS_LENGTH = 1;
    private static final int GROWTH_BYTE_LENGTH_LENGTH = 2;
    private static final int TOKEN_REVOCATION_ID_LENGTH_LENGTH = 2;
    private static final int TOKEN_REVOCATION_ID_COUNT_LENGTH = 1;
    private static final int TOKEN_TYPE_SPECIFIC_DATA_LENGTH = 2;
    private static final int NONCE_LENGTH = 1;
    private static final int NUMBER_OF_NONCES = 14;
    private static final int JWT_NONCE_COUNT = 6;

    private static final int AVAILABLE_LENGTH = 4;
    private static final byte AVAILABLE_VALUE = (byte) 0x41;
    private static final String AVALIABLE_VALUE_HEX = HexUtil.byteToHex(AVAILABLE_VALUE);

    private static final byte[] AVAILABLE_BUFFER = new byte[AVAILABLE_LENGTH];
    static {
        Arrays.fill(AVAILABLE_BUFFER, AVAILABLE_VALUE);
    }

    private byte m_byOriginalVersion = 5;

    private static final byte GROWTH_BYTE_NAMED_VALUES = 0x01;

    private static final int MAC_IDX = 4;
    // the unencrypted prefix: the encryption and MAC key references followed by the MAC length
    private static final int FIXED_PREFIX_LENGTH = MAC_IDX;

    private final CryptoProvider m_cryptoHandler;
    private final OAuth2Token.Type m_type;
    private final CFGOAuth2Application m_application;
    private final long m_notBeforeTime;
    private final long m_notAfterTime;
    private final byte[] m_accessGrants;
    private final Collection<? extends String> m_effectiveScope;
    private final Collection<? extends String> m_userInfoClaims;
    private final String m_authSourceId;
    private final String m_principalId;
    private final byte[] m_principalEncoding;
    private final Collection<? extends AttributeSourceValue> m_attrCache;
    private final Collection<? extends String> m_revocationIds;
    private final Map<String, String> m_namedValues;
    private final P m_ctorParameters;
    private final String m_trackingId;
    private final MayAct m_mayAct;

    private byte[] m_typeSpecificData;
    private boolean m_fromJWT;

    /**
     * Instantiate an <code>ExternalFormToken</code> wrapping a given <code>OAuth2Token</code> object.
     *
     * @param token the OAuth2 token object being wrapped
     * @param context the current handler context
     */
    protected ExternalFormToken(T token, OAuth2HandlerContext context) {
        m_cryptoHandler = token.getCryptoHandler();
        m_type = token.getTokenType();
        m_application = token.getApplication();
        m_notBeforeTime = token.getNotBeforeTime();
        m_notAfterTime = token.getNotAfterTime();
        m_accessGrants = token.getAccessGrants();
        m_effectiveScope = token.getEffectiveScope();
        m_userInfoClaims = token.getUserInfoClaims();
        m_authSourceId = token.getAuthenticationSourceId();
        m_principalId = token.getPrincipalId();
        m_principalEncoding = token.getPrincipalEncoding();
        m_revocationIds = token.getTokenRevocationIds();
        m_namedValues = new HashMap<>(token.getNamedValuePairs());
        m_ctorParameters = null;
        Collection<? extends AttributeSourceValue> attrCache = token.getAttrCache();

        // maybe have to deal with post-authn attributes
        boolean needsValues = false;
        for (AttributeSourceValue asv : token.getAttrCache()) {
            if (OAuth2TokenAttributeSource.getNonJWTNames().contains(asv.getName())) {
                needsValues = true;
                break;
            }
        }

        // build a new set with those values
        if (needsValues) {
            Collection<AttributeSourceValue> resolved = new ArrayList<>(token.getAttrCache().size());
            OAuth2TokenAttributeSource source = new OAuth2TokenAttributeSource(context, token);
            NIDPPrincipal principal = null;
            if (context.getPrincipalData() != null) {
                principal = context.getPrincipalData().getPrincipal();
            }
            for (AttributeSourceValue asv : token.getAttrCache()) {
                AttributeSourceValue copyASV = asv;
                if (OAuth2TokenAttributeSource.getNonJWTNames().contains(asv.getName())) {
                    if ("$".equals(asv.getDataItemValue())) {
                        try {
                            copyASV = source.getAttribute(context.getSession(), principal, asv.getName());
                        } catch (CoreExceptionWithOutcome ex) {
                            // ignore
                        }
                    }
                }
                if (copyASV != null) {
                    resolved.add(copyASV);
                }
            }
            attrCache = resolved;
        }
        m_attrCache = attrCache;

        m_trackingId = token.getTrackingId();
        m_mayAct = token.getMayAct();
    }

    /**
     * Instantiate an ExternalFormToken from a token in external form.
     *
     * @param token the token to parse and validate against the component parameters
     * @param cryptoHandler the CryptoHandler to use for token data encryption/decryption
     * @param supplier used by the token format to identify the OAuth2 application that issued the token
     * @param logBuilder the optional log builder to write trace entries
     * @param level the indent level of log messages
     * @throws InvalidTokenException if the token is invalid
     */
    @SuppressWarnings("unchecked")
    protected ExternalFormToken(String token, CryptoProvider cryptoHandler, OAuth2Token.ApplicationSupplier supplier,
            LogMessageBuilder logBuilder, int level) throws InvalidTokenException {

        // remember what CryptoHandler to use for further operations
        m_cryptoHandler = cryptoHandler;

        if (null == logBuilder) {
            logBuilder = LogMessageBuilder.NULL_INSTANCE;
        }

        StringUtil.labelTerse(logBuilder, "Parse external token form", level);

        // Remove URL-encoding from the token external form.
        if (token.indexOf('%') >= 0) {
            try {
                token = URLDecoder.decode(token, StringUtil.UTF_8.name());
            } catch (Exception ex) {
                final String msg = "Invalid external token form: contains '%' character but is not URL encoded.";
                StringUtil.labelTerse(logBuilder, msg, level + 1);
                throw new InvalidTokenException(msg);
            }
        }

        J jwt;
        try {
            jwt = getJWT(token);
        } catch (JWTExpiredException ex) {
            throw new TokenExpiredException(ex);
        } catch (JSONParseException | JWValidationException ex) {
            StackUtil.logThrowable(logBuilder, "Error parsing JWT token", ex, level + 1);
            throw new InvalidTokenException(ex);
        }

        m_ctorParameters = newParameters();
        if (null != jwt) {
            m_fromJWT = true;
            getParametersFromJWT(getCtorParameters(), jwt, supplier);
        } else {
            m_typeSpecificData = getParametersFromOpaque(getCtorParameters(), token, supplier, logBuilder, level);
        }

        m_type = getCtorParameters().getType();
        m_application = getCtorParameters().getApplication();
        m_notBeforeTime = getCtorParameters().getNotBeforeTime();
        m_notAfterTime = getCtorParameters().getNotAfterTime();
        m_accessGrants = getCtorParameters().getAccessGrants();
        m_effectiveScope = getCtorParameters().getEffectiveScope();
        m_userInfoClaims = getCtorParameters().getUserInfoClaims();
        m_authSourceId = getCtorParameters().getAuthSourceId();
        m_principalId = getCtorParameters().getPrincipalId();
        m_principalEncoding = getCtorParameters().getPrincipalEncoding();
        m_revocationIds = getCtorParameters().getRevocationIds();
        m_namedValues = new HashMap<>(getCtorParameters().getNamedValuePairs());
        m_attrCache = getCtorParameters().getAttrCache();
        m_trackingId = getCtorParameters().getTrackingId();
        m_mayAct = getCtorParameters().getMayAct();
    }

    /**
     * Creates a new parameters object. This method is called during construction to instantiate the mutable
     * parameters object that is used to collect parameter data during construction.
     *
     * @return the newly instantiated parameters object
     */
    protected abstract P newParameters();

    /**
     * Gets the non-final internal parameters object that is used during construction.
     *
     * @return the non-final internal parameters object that is used during construction
     */
    protected P getCtorParameters() {
        return m_ctorParameters;
    }

    /**
     * Returns whether the private data in the JWT should be encrypted.
     *
     * @return true if the private data in the JWT should be encrypted
     */
    protected abstract boolean isEncryptJWTPrivateData();

    /**
     * Extracts the token values from an opaque token external form.
     *
     * @param parameters the parameters to set from the token
     * @param token the token to parse and validate against the component parameters
     * @param supplier used by the token format to identify the OAuth2 application that issued the token
     * @param logBuilder the optional log builder to write trace entries
     * @param level the indent level of log messages
     * @return type-specific token data
     * @throws OAuth2Token.InvalidTokenException if the token is invalid
     */
    protected byte[] getParametersFromOpaque(P parameters, String token, ApplicationSupplier supplier,
        LogMessageBuilder logBuilder, int level) throws InvalidTokenException {

        byte[] binary = null;
        try {
            binary = Base64Url.decode(token);
        } catch (Throwable ex) {
            final String msg = "Invalid external token form: not Base64 encoded.";
            StringUtil.labelTerse(logBuilder, msg, level + 1);
            throw new InvalidTokenException(msg);
        }

        // the token must hold at least the unencrypted prefix and the minimum token data
        if (binary.length < MINIMUM_TOKEN_LENGTH + FIXED_PREFIX_LENGTH) {
            final String msg = new StringBuilder()
                .append("Invalid external token form: insufficient data. Token byte length: ")
                .append(binary.length)
                .append(", Minimum length: ")
                .append(MINIMUM_TOKEN_LENGTH + FIXED_PREFIX_LENGTH).toString();
            StringUtil.labelTerse(logBuilder, msg, level + 1);
            throw new InvalidTokenException(msg);
        }

        try {
            // get everything but the MAC that we need to check after we decrypt
            byte[] macData;
            byte[] encryptedHeader;
            byte[] plaintext;

            // decrypt the body first
            try (MemoryInputStream partialMis = new MemoryInputStream(binary);
                TokenInputStream partialTis = new TokenInputStream(partialMis)) {

                // handle the non-encrypted bytes
                int symEncKeyRefNId = partialTis.read();
                int symMacKeyRefNId = partialTis.read();

                // get the MAC
                macData = partialTis.readShortLenOctetString();

                // read in the rest as the encrypted portion and decrypt
                encryptedHeader = new byte[binary.length - (MAC_IDX + macData.length)];
                partialTis.readFully(encryptedHeader);
                // do decryption
                try {
                    // Decryption happens before the MAC check because the HMAC algorithm comes
                    // from the application, and the application ID is only readable from the
                    // decrypted data.
                    plaintext = getCryptoHandler().decrypt(encryptedHeader, symEncKeyRefNId);
                } catch (Throwable ex) {
                    String errorMessage = "Unable to decrypt OAuth token.";
                    StringUtil.labelTerse(logBuilder, errorMessage, level + 1);
                    throw new InvalidTokenException(errorMessage, ex);
                }

                // now we can get the application ID off the decrypted data
                MemoryInputStream appIdMis = new MemoryInputStream(plaintext);
                String appId = null;

                try (TokenInputStream appIdTis = new TokenInputStream(appIdMis)) {

                    // The mark and reset let the application ID be peeked at without consuming it;
                    // the full parse below uses a fresh stream over the same plaintext anyway.
                    appIdTis.mark(Integer.MAX_VALUE);

                    // skip to get to the appId
                    appIdTis.skip(OAUTH_APPLICATION_ID_OFFSET);

                    // get appID
                    appId = appIdTis.readShortLenString();

                    // reset
                    appIdTis.reset();

                } catch (Throwable exception) {
                    throw new InvalidTokenException("Unable to obtain OAuth2 application ID from token data", exception);
                }

                // lookup app id
                parameters.setApplication(supplier.getApplication(appId));
                if (null == parameters.getApplication()) {
                    String msg = "Invalid application ID: " + appId;
                    StringUtil.labelTerse(logBuilder, msg, level + 1);
                    throw new InvalidTokenException(msg);
                }

                // The MAC covers the encrypted bytes, not the plaintext, matching getExternalForm,
                // which signs the ciphertext; both sides must keep this order or every token fails
                // here.
                try {
                    if (!getCryptoHandler().validateSignature(encryptedHeader, macData, symMacKeyRefNId,
                            parameters.getApplication().getHMacAlgorithm())) {
                        // not same mac, so bail
                        String errorMessage = "OAuth token HMAC mismatch.";
                        StringUtil.labelTerse(logBuilder, errorMessage, level + 1);
                        throw new InvalidTokenException(errorMessage);
                    }
                } catch (Throwable ex) {
                    String errorMessage = "Unable to verify token signature.";
                    StringUtil.labelTerse(logBuilder, errorMessage, level + 1);
                    throw new InvalidTokenException(errorMessage, ex);
                }
            }

            byte[] typeSpecificData = null;

            // we got past that, let's process it now
            try (MemoryInputStream mis = new MemoryInputStream(plaintext); TokenInputStream tis = new TokenInputStream(mis)) {

                // base token version
                this.m_byOriginalVersion = tis.readByte();
                // Only versions 5 and 3 are accepted; version 3 tokens lack the revocation
                // identifier list, which is handled below.
                if ((5 != m_byOriginalVersion) && (3 != m_byOriginalVersion)) {
                    String msg = "Unsupported Base OAuth Token Version: " + m_byOriginalVersion;
                    StringUtil.labelTerse(logBuilder, msg, level + 1);
                    throw new InvalidTokenException(msg);
                }
                if (logBuilder.isLoggableVerbose()) {
                    StringUtil.toStringVerbose(logBuilder, "Version (hex)", HexUtil.byteToHex(m_byOriginalVersion), level + 1);
                }

                // skip nonce
                tis.skip(NONCE_LENGTH);

                // token type
                try {
                    parameters.setType(OAuth2Token.Type.fromValue(tis.readByte()));
                } catch (IllegalArgumentException ex) {
                    throw new InvalidTokenException("Invalid type value", ex);
                }
                StringUtil.toStringVerbose(logBuilder, "Token type", parameters.getType(), level + 1);

                tis.skip(CLIENT_TYPE_LENGTH);

                // skip past application ID
                int appIdLen = tis.readShort();
                tis.skip(appIdLen);

                // skip nonce
                tis.skip(NONCE_LENGTH);

                // skip available bytes
                tis.skip(AVAILABLE_LENGTH);

                parameters.setNotBeforeTime(tis.readLong());
                StringUtil.toStringDateVerbose(logBuilder, "Not before time", parameters.getNotBeforeTime(), level + 1);

                tis.skip(NONCE_LENGTH);

                parameters.setNotAfterTime(tis.readLong());
                StringUtil.toStringDateVerbose(logBuilder, "Not after time", parameters.getNotAfterTime(), level + 1);

                tis.skip(NONCE_LENGTH);

                int byAccessGrantCount = tis.read() & 0xff;
                StringUtil.toStringVerbose(logBuilder, "Access grants", byAccessGrantCount, level + 1);

                byte[] binAccessGrants = new byte[byAccessGrantCount];

                for (int i = 0; i < byAccessGrantCount; i++) {

                    // add the access grant to the list
                    binAccessGrants[i] = tis.readByte();
                    if (logBuilder.isLoggableVerbose()) {
                        StringUtil.toStringVerbose(logBuilder, "Access grant", binAccessGrants[i], level + 2);
                    }
                }
                parameters.setAccessGrants(binAccessGrants);

                // skip nonce
                tis.skip(NONCE_LENGTH);

                String sAuthSourceId = StringUtil.notEmpty(tis.readShortLenString());
                parameters.setAuthSourceId(sAuthSourceId);
                StringUtil.toStringVerbose(logBuilder, "Authentication source", sAuthSourceId, level + 1);

                // skip nonce
                tis.skip(NONCE_LENGTH);

                byte[] binPrincipalId = tis.readShortLenOctetString();
                parameters.setPrincipalEncoding(binPrincipalId.length > 0 ? binPrincipalId : null);
                StringUtil.toStringVerbose(logBuilder, "Principal encoding length", binPrincipalId.length, level + 1);

                // get the revocation ids
                tis.skip(NONCE_LENGTH);

                Collection<String> revocationIds = Collections.emptyList();
                // A token that declares version 3 is probed structurally, because the declared
                // byte alone does not decide whether a revocation list is present; only a
                // successful probe overrides the declared version.
                byte version = m_byOriginalVersion;
                if (5 != version) {
                    version = autoDetectVersion(plaintext, logBuilder, level);
                    // if the version could not be detected, keep the declared version
                    if (127 == version) {
                        version = m_byOriginalVersion;
                    }
                    if ((m_byOriginalVersion != version) && logBuilder.isLoggableTerse()) {
                        StringUtil.labelTerse(logBuilder,
                            "Auto-detect OAuth2 Token version resulted in a different version than the token's declared " +
                                "version", level + 1);
                        StringUtil.toStringVerbose(logBuilder, "Declared", m_byOriginalVersion, level + 1);
                        StringUtil.toStringVerbose(logBuilder, "Detected", version, level + 1);
                    }
                }

                // Only the version 3 layout omits the revocation count, the identifiers and their
                // trailing nonce.
                if (version != 3) {
                    int revocationIdCount = tis.read() & 0xff;
                    StringUtil.toStringVerbose(logBuilder, "Revocation identifiers", revocationIdCount, level + 1);
                    if (revocationIdCount > 0) {
                        revocationIds = new ArrayList<>(revocationIdCount);
                        while (revocationIdCount-- > 0) {
                            String id = StringUtil.notEmpty(tis.readShortLenString());
                            if (null != id) {
                                revocationIds.add(id);
                                StringUtil.labelVerbose(logBuilder, id, level + 2);
                            }
                        }
                    }
                    tis.skip(NONCE_LENGTH);
                }
                parameters.setRevocationIds(revocationIds);

                // growth area
                byte growthByte = tis.readByte();
                StringUtil.labelVerbose(logBuilder, "Growth area", level + 1);
                StringUtil.toStringVerbose(logBuilder, "Flags (hex)", HexUtil.byteToHex(growthByte), level + 2);

                int growthLen = ((int) tis.readShort()) & 0xffff;
                StringUtil.toStringVerbose(logBuilder, "Byte count", growthLen, level + 2);
                // The mark is taken right after the growth byte count so that, however much of the
                // named value data was read, reset and skip land exactly growthLen bytes later.
                // Unknown growth flags are skipped this way.
                tis.mark(Integer.MAX_VALUE);

                // Special case, we've got named values, so parse it.
                if ((0 != (growthByte & GROWTH_BYTE_NAMED_VALUES)) && (0 != growthLen)) {
                    // total byte size of the named values
                    int totalBytes = tis.readInt();
                    StringUtil.labelVerbose(logBuilder, "Named values", level + 3);
                    StringUtil.toStringVerbose(logBuilder, "Size", totalBytes, level + 4);

                    // number of named value pairs
                    int numNameValuePairs = ((int) tis.readShort()) & 0xffff;
                    StringUtil.toStringVerbose(logBuilder, "Count", numNameValuePairs, level + 4);
                    if (numNameValuePairs > 0) {
                        while (numNameValuePairs-- > 0) {
                            String name = tis.readShortLenString();
                            String value = tis.readShortLenString();
                            parameters.addNamedValuePair(name, value);
                            StringUtil.toStringVerbose(logBuilder, name, value, level + 5);
                        }
                    }
                }

                tis.reset();
                // Skip past it based upon the length.
                tis.skip(growthLen);

                // skip nonce
                tis.skip(NONCE_LENGTH);

                // Get the type specific data
                byte b[] = tis.readShortLenOctetString();
                typeSpecificData = (b.length > 0) ? b : null;
                StringUtil.toStringVerbose(logBuilder, "Type specific data length", (b.length), level + 1);

                // skip nonce
                tis.skip(NONCE_LENGTH);

                Collection<? extends String> scope = Collections.emptyList();
                Collection<? extends String> userInfoClaims = Collections.emptyList();
                Collection<? extends AttributeSourceValue> attrCache = Collections.emptyList();
                String trackingId = null;
                MayAct mayAct = null;

                // Everything from here on is optional trailing data: scope and claims, then the
                // attribute cache, the tracking ID and the flags byte. Each section is read only
                // while bytes remain, so shorter tokens still parse with empty defaults.
                if (tis.available() > 0) {

                    // get the effective scope
                    int nCount = tis.readEncodedLength();
                    if (nCount > 0) {
                        Collection<String> set = new ArrayList<>(nCount);
                        while (nCount-- > 0) {
                            set.add(ScopeDefinition.atomToName(tis.readString()));
                        }
                        scope = set;
                    }

                    tis.read(); // nonce

                    // get the OpenID Connect claims
                    nCount = tis.readEncodedLength();
                    if (nCount > 0) {
                        Collection<String> set = new ArrayList<>(nCount);
                        while (nCount-- > 0) {
                            set.add(ClaimDefinition.atomToName(tis.readString()));
                        }
                        userInfoClaims = set;
                    }

                    tis.read(); // nonce

                    // get the AttributeSourceValue list
                    if (tis.available() > 0) {
                        try {
                            attrCache = AttributeSourceValue.decode(tis);
                        } catch (CoreExceptionWithOutcome ex) {
                            // IOExceptions are unwrapped so that the outer catch reports a stream
                            // failure as plain invalid token data.
                            if (ex.getCause() instanceof IOException) throw (IOException)ex.getCause();
                            throw new IOException(ex);
                        }
                        tis.read(); // nonce
                    }

                    // get the trackingId
                    if (tis.available() > 0) {
                        trackingId = tis.readString();
                        tis.read(); // nonce
                    }

                    // get possible attributes
                    if (tis.available() > 0) {
                        int flags = tis.read() & 0xff;
                        if (0 != (flags & FLAG_MAY_ACT)) {
                            mayAct = new MayAct(tis);
                        }
                    }
                }
                parameters.setEffectiveScope(scope);
                parameters.setUserInfoClaims(userInfoClaims);
                parameters.setAttrCache(attrCache);
                parameters.setTrackingId(trackingId);
                parameters.setMayAct(mayAct);
            }
            return typeSpecificData;
        } catch (InvalidTokenException ex) {
            // nothing to do, just re-throw if it already is an InvalidTokenException
            throw ex;
        } catch (Throwable ex) {
            // something went wrong
            StackUtil.logThrowable(logBuilder, "Unexpected error", ex, level + 1);
            throw new InvalidTokenException("Invalid token data", ex);
        }
    }

    /**
     * Validates that the token bytes from the divergence point onwards match the layout of the given token version.
     *
     * @param bytes
     *            the bytes of the decrypted OAuth token
     * @param index
     *            the index of the divergence point
     * @param version
     *            the token version to validate against
     * @param logBuilder
     *            the log builder
     * @param level
     *            the indent level of log messages
     * @return true if the bytes match the layout of the given version
     */
    private boolean validateVersionfromDivergence(byte[] bytes, int index, byte version, LogMessageBuilder logBuilder,
        int level) {

        int iByteLength = bytes.length;

        if (5 == version) {
            /*
             * <pre> OSP 5.0.0 Divergence point TOKEN_REVOCATION_ID_COUNT_LENGTH
             * for i = 0 to count: TOKEN_REVOCATION_ID_LENGTH_LENGTH and the revocation identifier value
             * </pre>
             */

            StringUtil.labelVerbose(logBuilder, "Validate OSP 5.0.0 token format", level);

            // 0. Check that there are enough bytes to include the count byte
            if (iByteLength <= index + TOKEN_REVOCATION_ID_COUNT_LENGTH) {
                StringUtil.labelVerbose(logBuilder,
                    "Too few bytes to include the token revocation identifier count. Invalid token format.", level + 1);
                return false;
            }

            // 1. Get the number of revocation id's
            int iNumberOfRevocationIdentifiers = ByteUtil.getIntFromOneByte(bytes, index);

            index += TOKEN_REVOCATION_ID_COUNT_LENGTH;

            // 2. Check each identifier
            for (int i = 0; i < iNumberOfRevocationIdentifiers; ++i) {

                // Check that there are enough bytes to get the nth revocation identifier length
                if (iByteLength <= index + TOKEN_REVOCATION_ID_LENGTH_LENGTH) {
                    if (logBuilder.isLoggableVerbose()) {
                        StringUtil.labelVerbose(logBuilder,
                            "Too few bytes to include the nth (" + i + ") token revocation identifier length. Invalid token format.",
                            level + 1);
                    }
                    return false;
                }

                int length = ByteUtil.getIntFromTwoBytes(bytes, index);

                // Check that there are enough bytes to include the nth revocation identifier
                if (iByteLength <= (index + length)) {
                    if (logBuilder.isLoggableVerbose()) {
                        StringUtil.labelVerbose(logBuilder,
                            "Too few bytes to include the nth (" + i + ") token revocation identifier. Invalid token format.",
                            level + 1);
                    }
                    return false;
                }
                index += TOKEN_REVOCATION_ID_LENGTH_LENGTH;
                index += length;
            }

            // Check that there are enough bytes to include the nonce following the variable length revocation identifiers
            if (iByteLength <= index + NONCE_LENGTH) {
                StringUtil.labelVerbose(logBuilder,
                    "Too few bytes to include the nonce byte following the token revocation identifier list. Invalid token format.",
                    level + 1);
                return false;
            }
            index += NONCE_LENGTH;

            // the remainder has the OSP 4.0.0 layout
            if (validateVersionfromDivergence(bytes, index, (byte) 3, logBuilder, level + 1)) {
                return true;
            }
            StringUtil.labelVerbose(logBuilder, "Unable to validate token format. Invalid token format.", level + 1);
            return false;

        } else if (3 == version) {
            /*
             * <pre> OSP 4.0.0 Divergence point GROWTH_BYTE_FLAGS_LENGTH GROWTH_BYTE_LENGTH_LENGTH growth bytes nonce
             * TOKEN_TYPE_SPECIFIC_DATA_LENGTH type specific data nonce
             * </pre>
             */

            StringUtil.labelVerbose(logBuilder, "Validate OSP 4.0.0 token format", level);

            // 0. Check that there are enough bytes to include the growth flags and byte count
            if (iByteLength <= index + GROWTH_BYTE_FLAGS_LENGTH + GROWTH_BYTE_LENGTH_LENGTH) {
                StringUtil.labelVerbose(logBuilder,
                    "Too few bytes to include the growth flags and byte count. Invalid token format.", level + 1);
                return false;
            }
            index += GROWTH_BYTE_FLAGS_LENGTH;

            // 1. Check that there are enough bytes to include the growth bytes
            int length = ByteUtil.getIntFromTwoBytes(bytes, index);
            if (iByteLength <= (index + length)) {
                StringUtil.labelVerbose(logBuilder, "Too few bytes to include the growth bytes. Invalid token format.", level + 1);
                return false;
            }
            index += GROWTH_BYTE_LENGTH_LENGTH;
            index += length;

            // 2. Check that there are enough bytes to include the nonce and the token type specific data length bytes
            if (iByteLength <= index + NONCE_LENGTH + TOKEN_TYPE_SPECIFIC_DATA_LENGTH) {
                StringUtil.labelVerbose(logBuilder,
                    "Too few bytes to include the token type specific data length. Invalid token format.", level + 1);
                return false;
            }
            index += NONCE_LENGTH;

            // Check that there are enough bytes to include the token type specific data
            length = ByteUtil.getIntFromTwoBytes(bytes, index);
            if (iByteLength <= (index + length)) {
                StringUtil.labelVerbose(logBuilder,
                    "Too few bytes to include the token type specific data. Invalid token format.", level + 1);
                return false;
            }
            index += TOKEN_TYPE_SPECIFIC_DATA_LENGTH;
            index += length;

            // Add on the last nonce byte. This is what the index should be if the array is valid
            index += NONCE_LENGTH;
            // A version 3 layout is accepted only if the final nonce ends exactly at the end of
            // the plaintext. The optional trailing sections written by getBinary therefore make
            // the version 3 probe fail for tokens that contain them.
            if (iByteLength == index) {
                StringUtil.labelVerbose(logBuilder, "Validated", level + 1);
                return true;
            } else {
                StringUtil.labelVerbose(logBuilder,
                    "Not Validated. Token Type Specific Data Byte Count extends beyond end of token.", level + 1);
                return false;
            }
        } else {
            StringUtil.toStringVerbose(logBuilder, "Unrecognized token version", version, level + 1);
            return false;

        }
    }

    /**
     * Detects the token format version from the decrypted token bytes.
     *
     * @param bytes the bytes of the decrypted OAuth token
     * @param logBuilder the log builder
     * @param level the indent level of log messages
     * @return the detected version, or 127 if the format could not be detected
     */
    private byte autoDetectVersion(byte[] bytes, LogMessageBuilder logBuilder, int level) {
        StringUtil.labelTerse(logBuilder, "Auto-detect version", level);

        int index = 0;
        int iByteLength = bytes.length;

        // 0. Check that there are enough bytes to include all the way to the application id length bytes
        if (iByteLength <= index + VERSION_LENGTH + NONCE_LENGTH + TOKEN_TYPE_LENGTH + CLIENT_TYPE_LENGTH
                + OAUTH_APPLICATION_ID_LENGTH_LENGTH) {
            StringUtil.labelTerse(logBuilder,
                "Too few bytes to include the version through the application identifier length. Invalid token format.",
                level + 1);
            return 127;
        }
        index += OAUTH_APPLICATION_ID_OFFSET;

        // 1. Check that there are enough bytes to include the application identifier
        int oaid_length = ByteUtil.getIntFromTwoBytes(bytes, index);
        if (iByteLength <= (index + oaid_length)) {
            StringUtil.labelTerse(logBuilder, "Too few bytes to include the application identifier. Invalid token format.",
                level + 1);
            return 127;
        }
        index += OAUTH_APPLICATION_ID_LENGTH_LENGTH;
        index += oaid_length;

        // 2. Check that there are enough bytes to include the available bytes through the access grant count
        if (iByteLength <= index + NONCE_LENGTH + AVAILABLE_LENGTH + NOT_VALID_BEFORE_TIME_LENGTH + NONCE_LENGTH
                + NOT_VALID_AFTER_TIME_LENGTH + NONCE_LENGTH + ACCESS_GRANT_COUNT_LENGTH) {
            StringUtil.labelTerse(logBuilder,
                "Too few bytes to include the available bytes through the access grant count. Invalid token format.",
                level + 1);
            return 127;
        }
        index += NONCE_LENGTH;

        // 3. The available bytes must all have the available value
        if ((AVAILABLE_VALUE != bytes[index]) || (AVAILABLE_VALUE != bytes[index + 1])
                || (AVAILABLE_VALUE != bytes[index + 2]) || (AVAILABLE_VALUE != bytes[index + 3])) {
            StringUtil.toStringTerse(logBuilder, "Available bytes do not have the value (hex)", AVALIABLE_VALUE_HEX,
                level + 1);
            return 127;
        }

        // 4. Advance past the available bytes, the not before/after times and their nonces to the access grant count
        index += AVAILABLE_LENGTH + NOT_VALID_BEFORE_TIME_LENGTH + NONCE_LENGTH + NOT_VALID_AFTER_TIME_LENGTH
                + NONCE_LENGTH;

        // 5. Get the number of access grants
        int access_grant_length = ByteUtil.getIntFromOneByte(bytes, index);
        index += ACCESS_GRANT_COUNT_LENGTH;

        // 6. Check that there are enough bytes to contain the access grants
        if (iByteLength <= (index + access_grant_length)) {
            StringUtil.labelTerse(logBuilder, "Too few bytes to include the access grants. Invalid token format.", level + 1);
            return 127;
        }
        index += access_grant_length;

        // 7. Check that there are enough bytes to include the nonce and the authentication source identifier length
        if (iByteLength <= index + NONCE_LENGTH + AUTHENTICATION_SOURCE_ID_LENGTH) {
            StringUtil.labelTerse(logBuilder,
                "Too few bytes to include the authentication source identifier length. Invalid token format.",
                level + 1);
            return 127;
        }
        index += NONCE_LENGTH;
        int auth_source_length = ByteUtil.getIntFromTwoBytes(bytes, index);
        index += AUTHENTICATION_SOURCE_ID_LENGTH;

        // 8. Check that there are enough bytes to include the authentication source identifier bytes.
        if (iByteLength <= (index + auth_source_length)) {
            StringUtil.labelTerse(logBuilder,
                "Too few bytes to include the authentication source identifier. Invalid token format.", level + 1);
            return 127;
        }
        index += auth_source_length;

        // 9. Check that there are enough bytes to include the nonce and the principal encoding length bytes
        if (iByteLength <= index + NONCE_LENGTH + PRINCIPAL_ENCODING_LENGTH) {
            StringUtil.labelTerse(logBuilder,
                "Too few bytes to include the principal encoding length. Invalid token format.", level + 1);
            return 127;
        }
        index += NONCE_LENGTH;
        int principal_encoding_length = ByteUtil.getIntFromTwoBytes(bytes, index);
        index += PRINCIPAL_ENCODING_LENGTH;

        // 10. Check that there are enough bytes to include the principal encoding bytes
        if (iByteLength <= (index + principal_encoding_length)) {
            StringUtil.labelTerse(logBuilder, "Too few bytes to include the principal encoding. Invalid token format.",
                level + 1);
            return 127;
        }
        index += principal_encoding_length;

        // 11. Check that there are enough bytes to account for the nonce following the principal encoding
        if (iByteLength <= index + NONCE_LENGTH) {
            StringUtil.labelTerse(logBuilder,
                "Too few bytes to include the nonce byte following the principal encoding. Invalid token format.",
                level + 1);
            return 127;
        }
        index += NONCE_LENGTH;

        // 12. OSP 5.0.0. Token that has a divergence check
        if (validateVersionfromDivergence(bytes, index, (byte) 5, logBuilder, level + 1)) {
            return 5;
        }

        // 13. OSP 4.0.0 token that has a divergence check
        if (validateVersionfromDivergence(bytes, index, (byte) 3, logBuilder, level + 1)) {
            return 3;
        }

        StringUtil.labelTerse(logBuilder, "No token format match. Invalid token format", level + 1);
        return 127;
    }

    /**
     * Gets the number of nonces that should be emitted during encoding of the token.
     *
     * @return the number of nonces that should be emitted during encoding of the token
     */
    protected abstract int getNonceCount();

    /**
     * Writes the type-specific data for the token to the target stream.
     *
     * @param out the target stream of the type-specific data written from this method
     * @param random a source of random data for additional nonce generation
     * @throws IOException if an I/O error occurs
     */
    protected abstract void writeTypeSpecificData(TokenOutputStream out, InputStream random) throws IOException;

    /**
     * Returns whether this instance was originally deserialized from a JWT external form.
     *
     * @return true if this instance was originally deserialized from a JWT external form
     */
    protected boolean isFromJWT() {
        return m_fromJWT;
    }

    /**
     * Retrieves the external form of this OAuth2 token. This is the textual representation of the externalized token
     * which is suitable for storage in XML documents or transmission via HTTP headers.
     *
     * @param context the current handler context
     * @return the external form of this OAuth2 token
     * @throws CoreException if an error occurs
     */
    protected String getExternalForm(OAuth2HandlerContext context) throws CoreException {
        // build the binary token
        byte binary[];
        try {
            binary = getBinary();
        } catch (IOException ex) {
            throw new CoreException("Error producing token external form octets", ex);
        }

        // encrypt
        byte[] encryptedHeader;
        try {
            encryptedHeader = getCryptoHandler().encrypt(binary, getApplication().getEncSymmetricKeyRefNId());
        } catch (NoSuchKeyException | CryptoException ex) {
            throw new CoreException("Error encrypting token external form octets", ex);
        }

        // make up the MAC of the encrypted data
        byte[] macData;
        try {
            macData = getCryptoHandler().sign(encryptedHeader, getApplication().getMacSymmetricKeyRefNId(),
                    getApplication().getHMacAlgorithm());
        } catch (NoSuchKeyException | InvalidKeyException | NoSuchAlgorithmException ex) {
            throw new CoreException("Error generating HMAC of token external form octets", ex);
        }

        // concatenate the key references, the MAC and the encrypted token and base64-encode it
        byte[] finalBa;
        // The prefix must be laid out as getParametersFromOpaque reads it: the encryption key
        // reference, the MAC key reference, then the MAC as a short-length octet string, then the
        // ciphertext.
        try (MemoryOutputStream mos = new MemoryOutputStream(encryptedHeader.length + macData.length + FIXED_PREFIX_LENGTH)) {
            try (TokenOutputStream tos = new TokenOutputStream(mos)) {
                // references of the encryption and MAC keys
                tos.write(getApplication().getEncSymmetricKeyRefNId());
                tos.write(getApplication().getMacSymmetricKeyRefNId());

                tos.writeShortLenOctetString(macData);
                tos.write(encryptedHeader);
            }
            finalBa = mos.toByteArray();
        } catch (IOException ex) {
            throw new CoreException("Error producing token external form final octets", ex);
        }

        return Base64Url.encode(finalBa);
    }

    /**
     * Assembles the binary token data for external form generation.
     *
     * @return the binary token data that will be hashed and encrypted during external form generation
     * @throws IOException if an I/O error occurs
     */
    byte[] getBinary() throws IOException {
        // get a stream of random data to use if nonces are required
        InputStream ris = RandomUtil.getRandomInputStream(NUMBER_OF_NONCES + getNonceCount());
        try (MemoryOutputStream mos = new MemoryOutputStream()) {
            try (TokenOutputStream tos = new TokenOutputStream(mos)) {
                // base token version
                tos.write(5);
                tos.write(ris.read());

                // token type
                tos.write(getType().getValue());

                // client type is no longer used
                tos.write(0x00);
                tos.writeShortLenString(getApplication().getClientId());

                // growth nonce
                tos.write(ris.read());

                // available bytes
                tos.write(AVAILABLE_BUFFER);
                tos.writeLong(getNotBeforeTime());

                // growth nonce
                tos.write(ris.read());
                tos.writeLong(getNotAfterTime());

                // growth nonce
                tos.write(ris.read());
                tos.writeByteLenOctetString(getAccessGrants());

                // growth nonce
                tos.write(ris.read());
                tos.writeShortLenString(getAuthSourceId());

                // growth nonce
                tos.write(ris.read());
                tos.writeShortLenOctetString(getPrincipalEncoding());

                // Growth nonce
                tos.write(ris.read());
                // revocation identifiers
                tos.write(getRevocationIds().size());
                for (String revocationId : getRevocationIds()) {
                    tos.writeShortLenString(revocationId);
                }

                tos.write(ris.read());
                // growth area
                if (!getNamedValuePairs().isEmpty()) {

                    byte flags = GROWTH_BYTE_NAMED_VALUES;

                    byte fffArray[];
                    try (MemoryOutputStream fff = new MemoryOutputStream()) {
                        try (TokenOutputStream taff = new TokenOutputStream(fff)) {
                            for (Map.Entry<String, String> entry : getNamedValuePairs().entrySet()) {
                                taff.writeShortLenString(entry.getKey());
                                taff.writeShortLenString(entry.getValue());
                            }
                        }
                        fffArray = fff.toByteArray();
                    }
                    tos.write(flags);
                    // growth byte count: the total data length (int), the pair count (short) and the pairs
                    tos.writeShort((Integer.SIZE / Byte.SIZE) + (Short.SIZE / Byte.SIZE) + fffArray.length);
                    tos.writeInt(fffArray.length);
                    tos.writeShort(getNamedValuePairs().size());
                    tos.write(fffArray);
                } else {
                    // growth area (byte count == 0)
                    tos.write(0);
                    tos.writeShort(0);
                }

                tos.write(ris.read());

                byte[] typeSpecificData;
                try (MemoryOutputStream typeSpecificOut = new MemoryOutputStream()) {
                    try (TokenOutputStream typeSpecificTokenStream = new TokenOutputStream(typeSpecificOut)) {
                        writeTypeSpecificData(typeSpecificTokenStream, ris);
                    }
                    typeSpecificData = typeSpecificOut.toByteArray();
                }

                // type specific data
                tos.writeShortLenOctetString(typeSpecificData);

                // growth nonce
                tos.write(ris.read());
                tos.writeEncodedLength(getEffectiveScope().size());
                for (String scope : getEffectiveScope()) {
                    tos.writeString(ScopeDefinition.nameToAtom(scope));
                }

                tos.write(ris.read());
                tos.writeEncodedLength(getUserInfoClaims().size());
                for (String claim : getUserInfoClaims()) {
                    tos.writeString(ClaimDefinition.nameToAtom(claim));
                }

                // growth nonce
                tos.write(ris.read());
                try {
                    boolean openid = getEffectiveScope().contains("openid");
                    Collection<AttributeSourceValue> toSerialize = new ArrayList<>(getAttrCache().size());
                    for (AttributeSourceValue asv : getAttrCache()) {
                        CFGOAuth2AttributeMapEntry mapEntry = getApplication()
                                .getClientAttrDefByLocalName(asv.getName(), openid);
                        if (mapEntry == null
                                || mapEntry.getAccessTokenInclusion() == CFGOAuth2AttributeMapEntry.AccessTokenInclusion.FALSE) {
                            // not a requested attribute or not to be included in any token type
                            continue;
                        }
                        // ACCESS tokens whose attributes are marked JWT-only are left out of the
                        // opaque form; they are added only when the token is rendered as a JWT.
                        if (getType() == OAuth2Token.Type.ACCESS
                                && mapEntry.getAccessTokenInclusion() == CFGOAuth2AttributeMapEntry.AccessTokenInclusion.JWT) {
                            // only included in JWT access tokens
                            continue;
                        }

                        // Values exceeding the `maxValues` setting and single values carrying the exclusion flag are
                        // replaced by the exclusion flag.
                        if ((mapEntry.getMaxValues() > 0) && (mapEntry.getMaxValues() < asv.getDataItemValues().size())
                                || (!asv.isMultiValued() && VALUE_FLAG_EXCLUDED.equals(asv.getDataItemValue()))) {
                            // the exclusion flag value is not permitted in access tokens
                            if (getType() == OAuth2Token.Type.ACCESS) {
                                asv = null;
                            } else {
                                // copy without any values
                                asv = new AttributeSourceValue(asv.getName(), VALUE_FLAG_EXCLUDED)
                                        .setTransformed(asv.isTransformed());
                            }
                        }

                        if (asv != null) {
                            toSerialize.add(asv);
                        }
                    }
                    AttributeSourceValue.encode(tos, toSerialize);
                } catch (CoreExceptionWithOutcome ex) {
                    if (ex.getCause() instanceof IOException) throw (IOException)ex.getCause();
                    throw new IOException(ex);
                }

                // growth nonce
                tos.write(ris.read());

                // tracking ID
                tos.writeString(getTrackingId());

                // growth nonce
                tos.write(ris.read());

                // flags
                {
                    int flags = 0x00;

                    if (getMayAct() != null) {
                        flags |= FLAG_MAY_ACT;
                    }
                    tos.write(flags);
                }

                // may act
                if (getMayAct() != null) {
                    getMayAct().toStream(tos);
                }
            }
            return mos.toByteArray();
        }
    }

    /**
     * Returns null when this token type has no JWT factory or when the string is not in JOSE
     * compact form. Either null sends the caller to opaque parsing.
     */
    protected J getJWT(String token) throws JWValidationException, JSONParseException {

        // if we're not set up for it then don't even try
        SignedJWTFactory<J, C> factory = getJWTFactory();
        if (null == factory) {
            return null;
        }

        JOSEType type;

        try {
            type = JOSEType.fromCompactSerialization(token);
        } catch (JWValidationException ex) {
            // not a JWT
            return null;
        }

        // The protocol and key library come from the thread-local request context, so this must
        // run on a request thread that has a service and a tenant.
        OAuth2Protocol protocol = (OAuth2Protocol)((NIDPAuthenticationService) OSPRequestContext.getThreadLocal().getService()).getDescriptor(OAuth2Protocol.getProtocolId());
        KeyLibrary library = OSPRequestContext.getThreadLocal().getTenant().getKeyLibrary();

        JOSEHeader defaultHeader;

        switch (type) {
            case SIGNED:
                defaultHeader = JOSE.getProtectedHeader(token, SignedJWTHeaderFactory.getInstance());
                break;

            case ENCRYPTED:
                defaultHeader = JOSE.getProtectedHeader(token, JWEHeaderFactoryImpl.getInstance());
                break;

            default:
                // never gets here
                throw new IllegalStateException("Unimplemented JOSE type " + type);
        }

        OAuth2TokenAlgValidator oav = new OAuth2TokenAlgValidator(protocol, library,getExpectedType(), defaultHeader);
        OAuth2TokenKeySelector oks = new OAuth2TokenKeySelector(protocol, library, getExpectedType(), defaultHeader);

        // The same validator and key selector objects are passed for both the signing and the
        // encryption roles.
        return factory.newInstance(token, oav, oks, oav, oks);
    }

    protected abstract int getJWTNonceCount();

    protected abstract SignedJWTFactory<J, C> getJWTFactory();

    /**
     * Returns the resource indicator URIs.
     *
     * @return the resource indicator URIs
     */
    @SuppressWarnings("unchecked")
    public Collection<? extends String> getResourceIndicatorUris() {
        String val = getNamedValuePairs().get("_ri");
        if (!StringUtil.isDefined(val)) {
            return Collections.emptyList();
        }
        return (new ResourceIndicators(val)).getUris();
    }

    /**
     * Sets the resource indicator URIs. This only adds the value to the named value pairs, it does not update any
     * JWTs.
     *
     * @param resourceUris the resource indicator URIs (optionally null)
     */
    public void setResourceIndicatorUris(Collection<? extends String> resourceUris) {
        if (!CollectionUtil.isEmpty(resourceUris)) {
            getNamedValuePairs().put("_ri", (new ResourceIndicators(resourceUris)).toJson());
        }
    }

    protected JOSE<?> populateJWT(OAuth2HandlerContext context, J jwt) throws JWValidationException {

        // get the required claims
        Collection<? extends String> scope = getEffectiveScope();
        boolean openid = scope.contains("openid");
        C claims = jwt.getClaims();
        boolean audPopulated = false;
        boolean authTimePopulated = false;
        boolean amrPopulated = false;

        Collection<String> excludedClaims = null;

        // process the attribute cache
        for (AttributeSourceValue asv : getAttrCache()) {
            CFGOAuth2AttributeMapEntry mapEntry = getApplication().getClientAttrDefByLocalName(asv.getName(), openid);
            Collection<? extends String> asvValues = asv.getDataItemValues();
            if (mapEntry != null) {
                if ((mapEntry.getAccessTokenInclusion() == CFGOAuth2AttributeMapEntry.AccessTokenInclusion.FALSE)
                        || (mapEntry.getAccessTokenInclusion() == CFGOAuth2AttributeMapEntry.AccessTokenInclusion.OPAQUE)) {
                    // this attribute cannot be in a JWT
                    continue;
                }

                // transform
                if (!asv.isTransformed()) {
                    try {
                        AttrTransformation mt = context.getProtocol().getAttrTransformation(getApplication(), asv.getName(), openid);
                        if (mt != null) {
                            asvValues = mt.transform(asvValues);
                            if (CollectionUtil.isEmpty(asvValues)) {
                                continue;
                            }
                        }
                    } catch (CoreRequestException ex) {
                        throw new JWValidationException("Unexpected error while getting attribute value transformation", ex);
                    }
                }

                // Values exceeding the `maxValues` setting and single values carrying the exclusion flag are not
                // included; the claim is recorded as excluded instead.
                if ((mapEntry.getMaxValues() > 0) && (mapEntry.getMaxValues() < asvValues.size())
                        || (!asv.isMultiValued() && VALUE_FLAG_EXCLUDED.equals(asv.getDataItemValue()))) {
                    // track this claim as excluded
                    if (excludedClaims == null) {
                        excludedClaims = new HashSet<>();
                    }
                    excludedClaims.add(mapEntry.getClientAttrName());
                    continue;
                }
            }

            String claimName = (mapEntry != null) ? mapEntry.getClientAttrName() : asv.getName();

            if ("aud".equals(claimName)) {
                audPopulated = true;
            }

            boolean isSingleValued = false;
            if (mapEntry != null && "auth_time".equals(mapEntry.getLocalAttrName())) {
                authTimePopulated = true;
            } else if (mapEntry != null && "amr".equals(mapEntry.getLocalAttrName())) {
                amrPopulated = true;
            }

            // When an array is written, isSingleValued is set to true; in effect it means "already
            // written", so the plain string write below is skipped.
            if ((asvValues.size() > 1) || ALWAYS_AS_JSON_ARRAY.contains(claimName)) {
                claims.setArrayOfStringsValue(claimName, asvValues);
                isSingleValued = true;
            } else {

                // confirm that xyz_time attributes are assigned a number data type so that they are
                // serialized as literals (not strings)
                if (OpenIdConnectClaimDefinition.isKnownNumericDate(claimName)) {
                    try {
                        JWTClaimDefinition cDef = JWTUtil.getClaimDefinition(claimName);
                        if (cDef != null) {
                            claims.setJWValue(claimName,
                                    cDef.newValue(Long.parseLong(CollectionUtil.getFirst(asvValues))));
                            isSingleValued = true;
                        }
                    } catch (NumberFormatException ex) {
                        // ignore
                    }
                }
            }

            if (!isSingleValued) {
                claims.setStringValue(claimName, CollectionUtil.getFirst(asvValues));
            }
        }

        // record the excluded claims
        claims.setExcludedClaims(excludedClaims);

        // populate standard user claims
        claims.setClaim(new JWTIssuer());
        claims.setExpiration(getNotAfterTime());
        claims.setNotBefore(getNotBeforeTime());
        claims.setIssuedAt(getNotBeforeTime());
        if (getApplication().getAccessTokenFormat().isAddJtiClaim() || getApplication().getAccessTokenFormat().isRFC9068()) {
            claims.setClaim(new JWTId(context.getService().getTenant().getUUIDFactory()));
        }
        if (getApplication().getAccessTokenFormat().isRFC9068()) {
            claims.setClientId(context.getApplication().getClientId());
        }

        JWTSubject subject = null;
        if (StringUtil.isDefined(getPrincipalId())) {
            subject = new JWTSubject(getAuthSourceId(), getPrincipalId());
        } else {
            subject = new JWTSubject(getApplication().getClientId());
        }
        claims.setClaim(subject);
        claims.setTrackingId(getTrackingId());
        // Each access grant byte is the NId of a scope definition; grants are added back as scope
        // names, and unknown NIds are ignored.
        if (!ArrayUtil.isEmpty(getAccessGrants())) {
            Collection<String> modifiedScope = new ArrayList<>(scope);
            for (byte accessGrant : getAccessGrants()) {
                HasScopeDefinition def = getApplication().getScopeDefinitionByNId(accessGrant);
                if (def != null) {
                    modifiedScope.add(def.getName());
                }
            }
            scope = modifiedScope;
        }
        claims.setScope(scope);
        claims.setRevocationIds(getRevocationIds());

        // audiences
        if (!audPopulated && !CollectionUtil.isEmpty(getResourceIndicatorUris())) {
            claims.setAudience(getResourceIndicatorUris());
            audPopulated = true;
        }
        if (!audPopulated) {
            claims.setClaim(TokenMaterials.getAudienceClaim(context, getApplication()));
        }

        // may act claim
        if (getMayAct() != null) {
            claims.setMayAct(getMayAct().createJwtClaims());
        }

        // auth_time and amr from the named values
        if (getApplication().getAccessTokenFormat().isRFC9068()) {
            if (!authTimePopulated && getNamedValuePairs().containsKey("_at")) {
                claims.setClaim(
                        new JWTClaim(OpenIdConnectClaimDefinition.AUTH_TIME,
                                NumberUtil.parseLong(getNamedValuePairs().get("_at"),0L)));
                authTimePopulated = true;
            }
            if (!amrPopulated && getNamedValuePairs().containsKey("_am")) {
                claims.setClaim(
                        new JWTClaim(OpenIdConnectClaimDefinition.AMR,
                                StringUtil.fromSingleString(getNamedValuePairs().get("_am"),",")));
                amrPopulated = true;
            }
        }

        // these fields are transient
        String transientAt = null;
        String transientAm = null;
        // _at and _am are removed before the private data is written so that claims already
        // emitted are not duplicated there. They are put back afterwards so the map is unchanged
        // when the method returns.
        if (authTimePopulated) {
            transientAt = getNamedValuePairs().remove("_at");
        }
        if (amrPopulated) {
            transientAm = getNamedValuePairs().remove("_am");
        }

        /*
         * Handle Cnf fields
         */
        for (TokenConfirmationMethod confirmation : getCnf()) {
            claims.addToConfirmation(confirmation.getName(), confirmation.getStringToJson());
        }

        // private data
        byte[] privateData;
        try (MemoryOutputStream mos = new MemoryOutputStream(512)) {
            try (TokenOutputStream tos = new TokenOutputStream(mos)) {
                writeJWTPrivateData(tos);
            } catch (IOException ex) {
                throw new IllegalStateException("Unexpected error writing JWT private data");
            }
            privateData = mos.toByteArray();
        }
        claims.setPrivateData(encryptJWTPrivateData(privateData));

        // reinstate
        if (transientAt != null) {
            getNamedValuePairs().put("_at", transientAt);
        }
        if (transientAm != null) {
            getNamedValuePairs().put("_am", transientAm);
        }

        // add key specification values
        TokenMaterials.TokenSigningKeyInfo ski = TokenMaterials.getTokenSigningKey(context, getApplication(), getType().getTokenType());
        jwt.setSigningParameters(ski.getAlg().toXml(), ski.getKey());
        jwt.getHeader().setKeyId(ski.getKeyId());

        // Determine if encryption occurs. This is based on the application settings and what resource indicators are
        // present in the token.
        KeyManagementAlgorithm algorithm =  getApplication().getAccessTokenFormat().getKeyManagementAlgorithm();

        // check to see if there is a resource indicator. If there is, check against the
        // resource indicator settings to modify the key management algorithms.
        String resourceIndicatorUri = CollectionUtil.getFirst(getResourceIndicatorUris());
        if (resourceIndicatorUri != null) {
            CFGResourceIndicators.CFGResource resource = getApplication().getResourceIndicators().getResourceByRequestUri(resourceIndicatorUri);
            if (resource != null) {
                algorithm = resource.getKeyManagementAlgorithm();
            }
        }

        if (KeyManagementAlgorithm.NONE == algorithm) {
            return jwt;
        }

        // encrypt
        JWTEncryptedEnvelope jwe = getJWTFactory().wrap(jwt);
        TokenMaterials.TokenEncryptionKeyInfo eki = TokenMaterials.getTokenEncryptionKey(context, getApplication(), getType().getTokenType());
        // With DIR there is no key-wrapping key; the key itself becomes the content encryption
        // key.
        jwe.setKeyManagement(eki.getAlg().toXml(), (eki.getAlg() != KeyManagementAlgorithm.DIR) ? eki.getKey() : null);
        jwe.setEncryptionAlgorithm(eki.getEnc().toXml());
        if (eki.getAlg() == KeyManagementAlgorithm.DIR) {
            jwe.setCEK((SecretKey) eki.getKey());
        }
        jwe.getHeader().setKeyId(eki.getKeyId());
        if (JWA.isECAlgorithm(eki.getAlg().toXml())) {
            TokenMaterials.setAgreementPartyInfo((JWE) jwe, getApplication(), jwt);
        }
        return (JOSE<?>) jwe;
    }

    protected ExternalFormParameters getParametersFromJWT(P parameters, J jwt, ApplicationSupplier supplier)
        throws InvalidTokenException {

        C claims = jwt.getClaims();

        /*
         * Collect the private data
         */

        byte[] bytes = claims.getPrivateData();
        // The private data is required; a JWT without it cannot have been produced by populateJWT
        // and is rejected.
        if (ArrayUtil.isEmpty(bytes)) {
            throw new InvalidTokenException("Missing JWT private data");
        }
        try {
            bytes = decryptJWTPrivateData(bytes);
        } catch (NoSuchKeyException | CryptoException ex) {
            throw new InvalidTokenException("Error decrypting private data", ex);
        }
        try (MemoryInputStream mis = new MemoryInputStream(bytes); TokenInputStream tis = new TokenInputStream(mis)) {
            readJWTPrivateData(parameters, tis, supplier);
        } catch (IOException ex) {
            throw new IllegalStateException("Unexpected error reading JWT private data", ex);
        }

        /*
         * Collect the application
         */

        if (null == parameters.getApplication()) {

            String clientId = claims.getClientId();
            if (!StringUtil.isDefined(clientId)) {
                clientId = CollectionUtil.getFirst(claims.getAudience());
            }
            if (!StringUtil.isDefined(clientId)) {
                throw new InvalidTokenException("No client identifier available from token");
            }
            CFGOAuth2Application app = supplier.getApplication(clientId);
            if (app == null) {
                throw new InvalidTokenException("Invalid application ID: " + clientId);
            }

            parameters.setApplication(app);
        }

        /*
         * Collect the registered claims
         */

        parameters.setNotBeforeTime(claims.getNotBefore());
        parameters.setNotAfterTime(claims.getExpiration());
        parameters.setTrackingId(claims.getTrackingId());

        if (null != claims.getMayAct()) {
            parameters.setMayAct(new MayAct(claims.getMayAct()));
        }

        /*
         * Collect cnf fields
         */

        JSONNode node = claims.getConfirmation();
        if (node != null) {
            for (String name : node.getChildNames()) {
                JSONNode child = node.getChild(name);
                if (child != null && child.isString()) {
                    parameters.addNamedValuePair("_cf"+name, child.getString());
                }
            }
        }

        /*
         * Collect resource indicators
         */

        Collection<? extends String> audience = claims.getAudience();
        Collection<String> resourceIndicators  = null;
        for (String aud : audience) {
            // Do not mark the client ID as a resource indicator
            if (parameters.getApplication().getClientId().equals(aud)) continue;
            if (parameters.getApplication().getResourceIndicators().uriMatches(aud)) {
                if (resourceIndicators == null) {
                    resourceIndicators = new LinkedHashSet<>();
                }
                resourceIndicators.add(aud);
            }
        }
        if (!CollectionUtil.isEmpty(resourceIndicators)) {
            parameters.addNamedValuePair("_ri", (new ResourceIndicators(resourceIndicators)).toJson());
        }

        /*
         * Collect scope
         */

        Collection<? extends String> scopeNames = claims.getScope();
        Collection<HasScopeDefinition> accessGrants  = null;
        for (String name : scopeNames) {
            HasScopeDefinition scopeDef = parameters.getApplication().getEnabledScopeDefinition(name, false);
            if (null != scopeDef) {
                if (null == accessGrants) {
                    accessGrants = new ArrayList<>();
                }
                accessGrants.add(scopeDef);
            }
        }

        byte[] accessGrantNIds = null;
        if (null != accessGrants) {
            // Scopes that map to enabled scope definitions become access grant NIds and are
            // removed from the plain scope names. This is the reverse of the expansion done in
            // populateJWT.
            Collection<String> adjScopeNames = new LinkedHashSet<>(scopeNames);
            accessGrantNIds = new byte[accessGrants.size()];
            int i = 0;
            for (HasScopeDefinition accessGrant : accessGrants) {
                adjScopeNames.remove(accessGrant.getName());
                // The NId is cast to a byte, which keeps only its low 8 bits, matching the
                // one-byte grants in the opaque form.
                accessGrantNIds[i++] = (byte) accessGrant.getNId();
            }
            scopeNames = adjScopeNames;
        }
        parameters.setAccessGrants((null != accessGrantNIds) ? accessGrantNIds : ByteUtil.EMPTY_ARRAY);
        parameters.setEffectiveScope(scopeNames);

        /*
         * Collect subject fields
         */

        JWTSubject subject = new JWTSubject(claims.getSubject(), false);
        String[] parts = subject.parse();
        // A subject with only one part carries a client ID and no principal, so the auth source
        // and principal are left unset.
        if (parts.length > 1) {
            parameters.setAuthSourceId(parts[0]);
            parameters.setPrincipalId(parts[1]);
        }

        /*
         * Collect Revocations IDs
         */

        parameters.setRevocationIds(claims.getRevocationIds());

        /*
         * Collect OpenID connect claims
         */

        if (ArrayUtil.isEmpty(claims.getPrivateData())) {
            throw new InvalidTokenException("No private data.");
        }

        // collect unknown claims which are assumed to be attributes sent in the access token
        Collection<? extends String> names = claims.getUnknownClaimNames(); // returns client names which may not be known locally

        if (!CollectionUtil.isEmpty(names)) {

            final boolean openid = claims.getScope().contains("openid");
            Collection<AttributeSourceValue> attrCache = new ArrayList<>(names.size());

            for (String clientName : names) {

                // convert to local before checking for existence
                CFGOAuth2AttributeMapEntry mapEntry = parameters.getApplication().getClientAttrDefByClientName(clientName, openid);
                if (mapEntry == null) {
                    continue;
                }

                Collection<String> values = null;
                if (OpenIdConnectClaimDefinition.isKnownNumericDate(clientName)) {
                    JWTClaimDefinition cDef = JWTUtil.getClaimDefinition(clientName);
                    if (cDef != null) {
                        JWTClaim numericDate = claims.getClaim(cDef);
                        if (numericDate != null) {
                            values = Collections.singleton(Long.toString((Long) numericDate.getValue()));
                        }
                    }
                }
                if (values == null) {
                    values = claims.getArrayOfStringsValue(clientName);
                }

                if (!CollectionUtil.isEmpty(values)) {

                    if ("auth_time".equals(mapEntry.getLocalAttrName())) {

                        // save as transient field
                        parameters.addNamedValuePair("_at", CollectionUtil.getFirst(values));

                    } else if ("amr".equals(mapEntry.getLocalAttrName())) {

                        // save as transient field
                        parameters.addNamedValuePair("_am", StringUtil.toSingleString(values, ","));

                    } else if ("acr".equals(mapEntry.getLocalAttrName())) {

                        String value = CollectionUtil.getFirst(values);

                        // ACR values that carry this URN prefix are stored in a short form with
                        // the prefix replaced by a placeholder.
                        if (value != null && value.startsWith("urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79")) {

                            // replace the URN prefix with the short form
                            GenericURN urn = new GenericURN(value);
                            value = "{$cp}" + urn.getRawQComponent();
                        }
                        parameters.addNamedValuePair("_ac", value);

                    } else {
                        AttributeSourceValue asv = new AttributeSourceValue(mapEntry.getLocalAttrName(), values);
                        attrCache.add(asv);
                    }
                }
            }

            parameters.setAttrCache(attrCache);
        }

        return parameters;
    }

    /**
     * Writes private JWT data to the given stream.
     *
     * @param out the stream to write the data to
     */
    protected void writeJWTPrivateData(TokenOutputStream out) {

        InputStream ris = RandomUtil.getRandomInputStream(JWT_NONCE_COUNT + getJWTNonceCount());
        try {
            // version
            out.writeByte(PRIVATE_DATA_VERSION);

            // nonce
            out.writeByte(ris.read());

            // length
            out.mark();
            out.writeShort((short) 0);
            long contentStart = out.position();

            // type & nonce
            out.writeByte(getType().getValue());
            out.writeByte(ris.read());

            // client type & nonce
            out.writeByte(0x00);
            out.writeByte(ris.read());

            // principal
            out.writeOctetString(getPrincipalEncoding());

            // nonce
            out.writeByte(ris.read());

            // named values
            {

                // quickly compute the number of remaining name-value pairs
                int npairs = 0;
                for (Map.Entry<String, String> entry : getNamedValuePairs().entrySet()) {
                    // Confirmation (_cf*) and resource indicator (_ri) pairs are left out because
                    // they are rebuilt from the cnf and aud claims on parse.
                    if (entry.getKey().startsWith("_cf") || "_ri".equals(entry.getKey())) {
                        continue;
                    }
                    npairs++;
                }
                out.writeEncodedLength(npairs);
                for (Map.Entry<String, String> entry : getNamedValuePairs().entrySet()) {
                    if (entry.getKey().startsWith("_cf") || "_ri".equals(entry.getKey())) {
                        continue;
                    }
                    out.writeString(entry.getKey());
                    out.writeString(entry.getValue());
                }
            }

            // nonce
            out.writeByte(ris.read());

            // user info claims
            {
                out.writeEncodedLength(getUserInfoClaims().size());
                for (String claim : getUserInfoClaims()) {
                    out.writeString(ClaimDefinition.nameToAtom(claim));
                }
            }

            // nonce
            out.writeByte(ris.read());

            // set the encoded content length
            long contentEnd = out.position();
            out.reset();
            // The length counts the bytes after the length field. It is cast to a short, so
            // content over 32767 bytes would not be stored correctly.
            out.writeShort((short) (contentEnd - contentStart));
            // Writing the patch moves the position back, so the stream is truncated at the real
            // content end.
            out.truncate(contentEnd);

        } catch (IOException ex) {
            throw new IllegalStateException("Unexpected error writing JWT private data", ex);
        }
    }

    /**
     * Populates a parameters object from persisted private JWT data.
     *
     * @param parameters the parameters object to populate
     * @param in the stream to read from
     * @param supplier an application supplier
     */
    protected void readJWTPrivateData(ExternalFormParameters parameters, TokenInputStream in,
            ApplicationSupplier supplier) {

        try {
            // skip version & nonce
            in.skip(2);

            // length
            int length = in.readShort();
            long contentStart = in.position();

            // type
            parameters.setType(OAuth2Token.Type.fromValue(in.readByte()));

            // skip type nonce
            in.skip(1);

            // skip client type
            in.skip(1);

            // skip client type nonce
            in.skip(1);

            // principal
            parameters.setPrincipalEncoding(in.readOctetString());

            // nonce
            in.skip(1);

            // named values
            {
                int nValues = in.readEncodedLength();
                while (nValues-- > 0) {
                    parameters.addNamedValuePair(in.readString(), in.readString());
                }
            }

            // nonce
            in.skip(1);

            // user info claims
            {
                int nClaims = in.readEncodedLength();
                if (nClaims > 0) {
                    Collection<String> claims = new ArrayList<>(nClaims);
                    while (nClaims-- > 0) {
                        claims.add(ClaimDefinition.atomToName(in.readString()));
                    }
                    parameters.setUserInfoClaims(claims);
                }
            }

            // skip to content end
            in.skip(length - (in.position() - contentStart));

        } catch (IOException ex) {
            throw new IllegalStateException("Unexpected error reading JWT private data", ex);
        }
    }

    /**
     * Encrypts the JWT private data if the token type requires it.
     *
     * @param bytes the unencrypted private data
     * @return the encrypted private data
     */
    private byte[] encryptJWTPrivateData(byte[] bytes) {
        // encrypt the entire sequence after the flags
        if (!isEncryptJWTPrivateData()) {
            return bytes;
        }

        // Byte 0 is the version, used as the flags byte. The flag marks the data as encrypted, and
        // everything after byte 0 is encrypted as one block.
        byte flags = bytes[0];
        flags |= FLAG_PRIVATE_DATA_ENCRYPTED;

        byte[] target = new byte[bytes.length - 1];
        System.arraycopy(bytes, 1, target, 0, target.length);

        byte[] encrypted;
        try {
            encrypted = getCryptoHandler().encrypt(target, getApplication().getEncSymmetricKeyRefNId());
        } catch (NoSuchKeyException | CryptoException ex) {
            throw new IllegalStateException("Unexpected error encrypting JWT private data", ex);
        }

        try (MemoryOutputStream out = new MemoryOutputStream(bytes.length + 1)) {
            try (TokenOutputStream tos = new TokenOutputStream(out)) {
                tos.writeByte(flags);
                // The key reference is stored in clear after the flags so that
                // decryptJWTPrivateData knows which key to use.
                tos.writeByte(getApplication().getEncSymmetricKeyRefNId());
                tos.write(encrypted);
            } catch (IOException ex) {
                throw new IllegalStateException("Unexpected error writing encrypting JWT private data", ex);
            }

            return out.toByteArray();
        }
    }

    /**
     * Decrypts the JWT private data if necessary.
     *
     * @param bytes the encrypted private data
     * @return the decrypted private data
     * @throws NoSuchKeyException if the decryption key cannot be found
     * @throws CryptoException if a cryptography error occurs
     */
    private byte[] decryptJWTPrivateData(byte[] bytes) throws NoSuchKeyException, CryptoException {

        // decrypt the entire sequence after the flags and the key reference
        byte flags = bytes[0];
        if (0 == (flags & FLAG_PRIVATE_DATA_ENCRYPTED)) {
            return bytes;
        }

        byte[] target = new byte[bytes.length - 2];
        System.arraycopy(bytes, 2, target, 0, target.length);

        target = getCryptoHandler().decrypt(target, bytes[1]);

        byte[] result = new byte[1 + target.length];
        // Clearing the flag restores the original version byte, so readJWTPrivateData always
        // receives the plaintext layout.
        result[0] = (byte) (flags & ~FLAG_PRIVATE_DATA_ENCRYPTED);
        System.arraycopy(target, 0, result, 1, target.length);

        return result;
    }

    /**
     * Returns the crypto handler.
     *
     * @return the crypto handler
     */
    protected CryptoProvider
    getCryptoHandler() {
        return m_cryptoHandler;
    }

    /**
     * Gets the original version (this is pertinent when a token is deserialized from external form)
     *
     * @return the original version (this is pertinent when a token is deserialized from external form)
     */
    public byte getOriginalVersion() {
        return m_byOriginalVersion;
    }

    /**
     * Returns the token type.
     *
     * @return the token type
     */
    public OAuth2Token.Type getType() {
        return m_type;
    }

    /**
     * Returns the expected type of the token.
     *
     * @return the expected type of the token
     */
    protected abstract OAuth2Token.Type getExpectedType();

    /**
     * Returns the OAuth2 application the token was issued to.
     *
     * @return the OAuth2 application the token was issued to
     */
    public CFGOAuth2Application getApplication() {
        return m_application;
    }

    /**
     * Returns the earliest time at which use of the token is valid.
     *
     * @return the earliest time at which use of the token is valid
     */
    public long getNotBeforeTime() {
        return m_notBeforeTime;
    }

    /**
     * Returns the latest time at which use of the token is valid.
     *
     * @return the latest time at which use of the token is valid
     */
    public long getNotAfterTime() {
        return m_notAfterTime;
    }

    /**
     * Returns a binary representation of access grants included in the token. Each byte represents the NID of a
     * scope definition.
     *
     * @return a binary representation of access grants included in the token
     */
    public byte[] getAccessGrants() {
        return m_accessGrants;
    }

    /**
     * Returns the scope values associated with the token.
     *
     * @return the scope values associated with the token
     */
    public Collection<? extends String> getEffectiveScope() {
        return m_effectiveScope;
    }

    /**
     * Returns OpenID Connect claims that were collected during authorization for inclusion in userInfo and/or id token
     * responses.
     *
     * @return the OpenID Connect requested id token claims
     */
    public Collection<? extends String> getUserInfoClaims() {
        return m_userInfoClaims;
    }

    /**
     * Returns the authentication source ID for this token.
     *
     * @return the authentication source ID for this token
     */
    public String getAuthSourceId() {
        return m_authSourceId;
    }

    /**
     * Returns the principal ID for this token.
     *
     * @return the principal ID for this token
     */
    public String getPrincipalId() {
        return m_principalId;
    }

    /**
     * Returns the encoding identifying the principal.
     *
     * @return the encoding identifying the principal
     */
    public byte[] getPrincipalEncoding() {
        return m_principalEncoding;
    }

    /**
     * Returns the attribute cache.
     *
     * @return the attribute cache
     */
    public Collection<? extends AttributeSourceValue> getAttrCache() {
        return m_attrCache;
    }

    /**
     * Returns the named value pairs for this token.
     *
     * @return the named value pairs for this token
     */
    public Map<String, String> getNamedValuePairs() {
        return m_namedValues;
    }

    /**
     * Returns all revocation ids that pertain to this token.
     *
     * @return all revocation ids that pertain to this token
     */
    public Collection<? extends String> getRevocationIds() {
        return m_revocationIds;
    }

    /**
     * Returns a tracking ID for correlating incarnations of the same logical authorization session.
     *
     * @return a tracking ID for correlating incarnations of the same logical authorization session
     */
    public String getTrackingId() {
        return m_trackingId;
    }

    /**
     * Returns an optional field which identifies an actor associated with a token which must be presented in an allowed
     * presenting application.
     *
     * @return an optional field which identifies an actor associated with a token which must be presented in an allowed
     *         presenting application
     */
    public MayAct getMayAct() {
        return m_mayAct;
    }

    /**
     * Gets the token cnf fields.
     *
     * @return the token cnf fields
     */
    protected Collection<? extends TokenConfirmationMethod> getCnf() {
        Collection<TokenConfirmationMethod> cnf = null;
        for (Map.Entry<String, String> pair : getNamedValuePairs().entrySet()) {
            if (pair.getKey().startsWith("_cf")) {
                if (cnf == null) {
                    cnf = new ArrayList<>();
                }
                cnf.add(new TokenConfirmationMethod(pair.getKey().substring("_cf".length()), pair.getValue()));
            }
        }
        return (cnf != null) ? cnf : Collections.<TokenConfirmationMethod>emptyList();
    }

    /**
     * Returns the type-specific token data. These data are associated with a particular token
     * type (authorization code, access token, etc.).
     *
     * @return the type-specific token data
     */
    protected byte[] getTypeSpecificData() {
        return m_typeSpecificData;
    }

    /**
     * Returns a stream which can be used to access the type-specific token data during decoding. These data are
     * associated with a particular token type (authorization code, access token, etc.).
     *
     * @return a stream which can be used to access the type-specific token data during decoding
     */
    public TokenInputStream
    getTypeSpecificDataStream() {
        // When there is no type-specific data, all callers share one static empty stream.
        MemoryInputStream is = (getTypeSpecificData() != null) ? new MemoryInputStream(getTypeSpecificData()) : EMPTY_DATA_STREAM;
        return new TokenInputStream(is);
    }
}
