/*
 * Issues short-lived, client-bound tokens and reads them back. A POST carries text in "data" and
 * an optional "ttl". The handler deflates the text with a preset dictionary when that helps, and
 * packs it into a binary record with a version, expiration, compression flag and client id. It
 * encrypts the record with the client application's key and MACs the ciphertext. Both parts are
 * base64 encoded and joined with a dot, then returned as JSON or JSONP. getSignedData undoes each
 * step in reverse order and checks the MAC, version, expiry and client, and audit runs on success
 * and on every handled failure.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Sign handler.
 */
class Sign extends RequestHandler {

    //======================================================================================================================
    // PRIVATE CONSTANTS

    /**
     * Endpoint data.
     */
    private static final EndpointData ENDPOINT_DATA =
        new EndpointData(
            new EndpointDataSpecifier()
                .setName("sign")
                .setTaxonomy(XdasTaxonomy.XDAS_AE_CREATE_DATA_ITEM)
                .setEventName(OSPLogging.getEventName(XdasTaxonomy.XDAS_AE_CREATE_DATA_ITEM))
                .setEventDescription("Sign.")
               .setAllowedMethods(HttpUtil.HttpMethod.POST)
                .setCorsHandling(EndpointData.CorsHandling.DEFAULT_ORIGIN_RESTRICTED)
                .setOtherAuthorization(true));

    /**
     * Audit event name.
     */
    private static final String AUDIT_EVENT_NAME = "OAuthSignClientData";

    /**
     * Audit message template.
     */
    private static final String SIGN_AUDIT_MESSAGE_TEMPLATE = "Sign client data for {0} from {1}.";

    /**
     * Default time to live.
     */
    private static final long TTL_DEFAULT = 30000L; // 30 seconds

    /**
     * Protocol version.
     */
    static final byte VERSION = 2;

    /**
     * Base 64 replacements.
     */
    static final char[] REPLACE_OUT = new char[] {'=', '+'};

    /**
     * Base 64 replacements.
     */
    static final char[] REPLACE_IN = new char[] {'~', '@'};

    /**
     * JSON compression dictionary.
     */
    private static final byte[] JSON_DICTIONARY;

    static {
        // The dictionary is the UTF-8 bytes of these strings concatenated in this order. compress
        // and decompress both install it, so any change makes compressed tokens issued before the
        // change fail to inflate.
        try (MemoryOutputStream out = new MemoryOutputStream()) {
            out.write(StringUtil.toUTF8Bytes("internal.osp.oidp.aa.chain-name"));
            out.write(StringUtil.toUTF8Bytes("Ecom_User_ID"));
            out.write(StringUtil.toUTF8Bytes("\","));
            out.write(StringUtil.toUTF8Bytes("\":\""));
            JSON_DICTIONARY = out.toByteArray();
        }
        catch (IOException e) {
            // An in-memory stream is not expected to fail, but wrapping the IOException makes any
            // failure abort class initialization instead of leaving JSON_DICTIONARY unassigned.
            throw new RuntimeException(e);
        }
    }

    //======================================================================================================================
    // RequestHandler
    // Sign handler.
    //======================================================================================================================


    @Override
    CFGOAuth2Application getApplication(OAuth2RequestContext requestContext) throws HandlerException {
        try {
            // Client authentication both checks the caller and picks the application whose keys
            // and client id the handler later uses.
            return authenticateClient(requestContext);
        }
        catch (HandlerException ex) {
            // Advertise the supported authentication schemes on an unauthorized client.
            if (ex.getHttpStatus() == 401) {
                ServletHttpUtil.addBasicAuthenticate(requestContext.getResponse(), "OAuth");
                ServletHttpUtil.addBearerAuthenticate(requestContext.getResponse(), "OAuth");
            }
            // Sub-errors listed in DELAY_ERRORS get a service security delay before the failure
            // propagates.
            if (DELAY_ERRORS.contains(ex.getSubError())) {
                requestContext.getService().securityDelay();
            }
            // The original exception is rethrown unchanged, so the caller sees the same status
            // after the authenticate headers are added.
            throw ex;
        }
    }

    @Override
    protected String getProfileName(OAuth2RequestContext requestContext) {
        return "sign";
    }

    @Override
    boolean requiresAuthenticatedPrincipal(OAuth2RequestContext context) {
        // No end-user principal is needed here because the caller is the client application
        // authenticated in getApplication.
        return false;
    }

    @Override
    boolean isUserRequest(OAuth2RequestContext requestContext) {
        return false;
    }

    @Override
    EndpointData getEndpointData(OAuth2RequestContext requestContext) throws CoreRequestException {
        return ENDPOINT_DATA;
    }

    @Override
    void handle(OAuth2HandlerContext handlerContext)
        throws CoreException {
        try {
            // Parameters come from the thread-local request context. A missing or undefined value
            // fails with sub-error "nodata" before any work is done.
            String text = OSPRequestContext.getThreadLocal().getParameter("data");

            if (!StringUtil.isDefined(text)) {
                throw new HandlerException(
                    handlerContext,
                    "Missing data to be signed.",
                    new LocalizableMessage(
                        handlerContext.getService(),
                        OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                    XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
                    "invalid_request",
                    "nodata");
            }

            // ttl is in milliseconds because it is added to System.currentTimeMillis().
            String ttlText = OSPRequestContext.getThreadLocal().getParameter("ttl");

            long ttl;
            if (StringUtil.isDefined(ttlText)) {
                try {
                    // No range check is applied. A zero or negative ttl gives a token that
                    // getSignedData rejects as expired, because it requires the expiration to be
                    // strictly after now; for example, ttl=60000 expires one minute after issue.
                    ttl = Long.parseLong(ttlText);
                }
                catch (NumberFormatException ex) {
                    throw new HandlerException(
                        handlerContext,
                        "Invalid time-to-live value.",
                        new LocalizableMessage(
                            handlerContext.getService(),
                            OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                        XdasOutcome.XDAS_OUT_INVALID_INPUT,
                        "invalid_request",
                        "invttl");
                }
            }
            else {
                // Without a ttl parameter the token lives 30000 ms, so a request at now=1000000
                // gets expiration 1030000.
                ttl = TTL_DEFAULT;
            }

            // Compression happens on the plaintext before encryption, since ciphertext would not
            // compress.
            DataHolder dh = compress(text);

            // Four random bytes are placed at fixed positions in the record. getSignedData reads
            // and discards them.
            byte[] random = RandomUtil.generateRandomByteArray(4, true);

            long expiration;
            byte[] data;
            MemoryOutputStream tmp = new MemoryOutputStream();
            // The record layout is random byte, VERSION, expiration long, random byte, compression
            // flag, octet string of data, random byte, client id string, random byte.
            // getSignedData reads exactly this order, so a layout change must be mirrored there
            // and VERSION changed.
            try (BinaryOutputStream out = new BinaryOutputStream(tmp)) {
                out.writeByte(random[0] & 0xFF);
                out.writeByte(VERSION);
                // The same expiration value goes into the record and into SignResult, so the
                // returned expiry matches what verification enforces.
                expiration = System.currentTimeMillis() + ttl;
                out.writeLong(expiration);
                out.writeByte(random[1] & 0xFF);
                out.writeByte(dh.isCompressed() ? 1 : 0);
                out.writeOctetString(dh.getData());
                out.writeByte(random[2] & 0xFF);
                out.writeString(handlerContext.getApplication().getClientId());
                out.writeByte(random[3] & 0xFF);
                out.flush();
            }
            // The bytes are taken after the try block has closed the binary stream, once
            // everything has been flushed into tmp.
            data = tmp.toByteArray();

            CryptoProvider crypto = handlerContext.getService().getTenant().getCryptoProvider();
            // Encryption uses the calling application's encryption key reference. Only that
            // application's keys can read the token back.
            data = crypto.encrypt(data, handlerContext.getApplication().getEncSymmetricKeyRefNId());

            // The MAC covers the ciphertext, not the plaintext, which lets getSignedData verify
            // integrity before decrypting anything.
            byte[] signature =
                crypto.sign(
                    data,
                    handlerContext.getApplication().getMacSymmetricKeyRefNId(),
                    handlerContext.getApplication().getHMacAlgorithm());
            // Both parts use the URL alphabet plus the REPLACE_OUT/REPLACE_IN pairs. getSignedData
            // passes the same arrays swapped to decode.
            String encodedData = Base64Util.encode(data, Base64Util.EncoderType.URL, REPLACE_OUT, REPLACE_IN);
            String encodedSignature = Base64Util.encode(signature, Base64Util.EncoderType.URL, REPLACE_OUT, REPLACE_IN);

            // The token is ciphertext and signature joined by a dot, and getSignedData splits at
            // the first dot.
            SignResult result = new SignResult(encodedData + "." + encodedSignature, expiration);

            String callback = OSPRequestContext.getThreadLocal().getParameter("callback");
            // JSONP is used only when the protocol config enables it and a callback was supplied;
            // otherwise plain JSON is written.
            if (handlerContext.getProtocol().getConfig().isEnableJsonP() && StringUtil.isDefined(callback)) {
                UIResponder.jsonpResponse(callback, result);
            }
            else {
                UIResponder.jsonResponse(result);
            }
            // Success is audited only after the response has been produced.
            audit(handlerContext, XdasOutcome.XDAS_OUT_SUCCESS);
        }
        catch (HandlerException ex) {
            // Expected failures go through handleError, which writes a JSON error and audits the
            // failure.
            handleError(handlerContext, ex);
        }
        catch (Throwable t){
            // Any other Throwable is wrapped so that it takes the same JSON error and audit path
            // instead of escaping the handler.
            handleError(handlerContext, new HandlerException(handlerContext, t));
        }
    }

    @Override
    void handleError(OAuth2HandlerContext handlerContext, HandlerException ex) {
        setJsonError(handlerContext, ex);
        // The audit outcome comes from the exception, for example XDAS_OUT_INSUFFICIENT_INPUT for
        // missing data.
        audit(handlerContext, ex.getOutcome());
    }

    //======================================================================================================================
    // PRIVATE METHODS

    /**
     * Compress.
     *
     * @param s the string to be compressed
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static DataHolder compress(String s)
        throws IOException {
        // Text is always turned into UTF-8 bytes. Deflating is tried only when the text looks like
        // JSON, since the dictionary holds JSON fragments.
        byte[] data = StringUtil.toUTF8Bytes(s);
        if (JSONUtils.isLikelyJSON(s)) {
            MemoryOutputStream tmp = new MemoryOutputStream();
            boolean trimHeader = true;
            // The second argument requests raw deflate output without the zlib header and
            // checksum. decompress builds its Inflater with the same flag, and the two must match.
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, trimHeader);
            deflater.setDictionary(JSON_DICTIONARY);
            DeflaterOutputStream dos = new DeflaterOutputStream(tmp, deflater);
            dos.write(data);
            dos.flush();
            // Closing the stream finishes the deflate data, so tmp holds the complete compressed
            // form before it is measured.
            dos.close();
            byte[] compressed = tmp.toByteArray();
            // The deflated form is kept only if strictly shorter. Equal or larger output falls
            // through, and the raw UTF-8 bytes go out with flag false.
            if (compressed.length < data.length) {
                data = compressed;
                return new DataHolder(data, true);
            }

        }
        return new DataHolder(data, false);
    }

    /**
     * Decompress and return string data.
     *
     * @param data       the data
     * @param compressed true if compressed
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static String decompress(byte[] data, boolean compressed)
        throws IOException {
        // Uncompressed payloads are just the UTF-8 bytes written by compress.
        if (!compressed) {
            return StringUtil.toUTF8String(data);
        }
        MemoryInputStream tmp = new MemoryInputStream(data);
        boolean trimHeader = true;
        // This mirrors compress: raw inflate with the same dictionary. Because there is no zlib
        // header, the dictionary is set up front rather than when the inflater asks for it.
        Inflater inflater = new Inflater(trimHeader);
        inflater.setDictionary(JSON_DICTIONARY);
        InflaterInputStream in = new InflaterInputStream(tmp, inflater);
        MemoryOutputStream out = new MemoryOutputStream();
        // Everything is read until the inflater reaches the end of the stream, then decoded as
        // UTF-8.
        FileUtil.readAll(out, in);
        data = out.toByteArray();
        return StringUtil.toUTF8String(data);
    }

    //======================================================================================================================
    // PACKAGE METHODS

    /**
     * Parse signed box.
     *
     * @param handlerContext the handler context
     * @param signed         the signed box
     */
    static String getSignedData(OAuth2HandlerContext handlerContext, String signed)
        throws HandlerException {
        // Splitting happens at the first dot. No dot (-1) or a leading dot (0), as in ".abc",
        // leaves no ciphertext part and fails with sub-error "invtoken".
        int dot = signed.indexOf('.');
        if (dot <= 0) {
            throw new HandlerException(
                handlerContext,
                "Invalid signed data.",
                new LocalizableMessage(
                    handlerContext.getService(),
                    OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                XdasOutcome.XDAS_OUT_INVALID_INPUT,
                "invalid_request",
                "invtoken");
        }
        byte[] data;
        byte[] signature;
        try {
            // The replacement arrays are passed in the opposite order from handle to undo the
            // substitution. A malformed part raises IllegalArgumentException, which maps to a 400
            // "invtoken".
            data = Base64Util.decode(signed.substring(0, dot), Base64Util.EncoderType.URL, REPLACE_IN, REPLACE_OUT);
            signature = Base64Util.decode(signed.substring(dot + 1), Base64Util.EncoderType.URL, REPLACE_IN, REPLACE_OUT);
        }
        catch (IllegalArgumentException ex) {
            throw new HandlerException(
                handlerContext,
                "Invalid signed data.",
                new LocalizableMessage(
                    handlerContext.getService(),
                    OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                XdasOutcome.XDAS_OUT_INVALID_INPUT,
                "invalid_request",
                "invtoken",
                400,
                ex);
        }
        CryptoProvider crypto = handlerContext.getService().getTenant().getCryptoProvider();
        try {
            // The MAC is checked before decryption, using the same key reference and algorithm as
            // signing, so altered ciphertext never reaches decrypt. A mismatch gives sub-error
            // "temperedtoken".
            if (!crypto.validateSignature(
                data,
                signature,
                handlerContext.getApplication().getMacSymmetricKeyRefNId(),
                handlerContext.getApplication().getHMacAlgorithm())) {
                throw new HandlerException(
                    handlerContext,
                    "Invalid signed data.",
                    new LocalizableMessage(
                        handlerContext.getService(),
                        OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                    XdasOutcome.XDAS_OUT_INVALID_INPUT,
                    "invalid_request",
                    "temperedtoken");
            }
        }
        catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchKeyException ex) {
            // Key or algorithm problems are reported as server_error, not as a client format
            // error.
            throw new HandlerException(
                handlerContext,
                "Unable to validate signature.",
                new LocalizableMessage(
                    handlerContext.getService(),
                    OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                XdasOutcome.XDAS_OUT_SERVICE_ERROR,
                "server_error",
                "invalidkeyid");
        }
        byte[] decrypted;
        try {
            // Decryption failures, including an unknown key reference, are reported as an invalid
            // token with status 400.
            decrypted = crypto.decrypt(data, handlerContext.getApplication().getEncSymmetricKeyRefNId());
        }
        catch (CryptoException | NoSuchKeyException ex) {
            throw new HandlerException(
                handlerContext,
                "Invalid encrypted data.",
                new LocalizableMessage(
                    handlerContext.getService(),
                    OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                XdasOutcome.XDAS_OUT_INVALID_INPUT,
                "invalid_request",
                "invtoken",
                400,
                ex);
        }
        // Fields are read in the exact order handle wrote them, and each random byte is consumed
        // and ignored.
        try (BinaryInputStream in = new BinaryInputStream(new MemoryInputStream(decrypted))) {
            in.readByte(); // random
            // Tokens whose version byte is not VERSION are rejected outright, with no fallback
            // parsing.
            if (VERSION != in.readByte()) {
                throw new HandlerException(
                    handlerContext,
                    "Unsupported signed data version.",
                    new LocalizableMessage(
                        handlerContext.getService(),
                        OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                    XdasOutcome.XDAS_OUT_INVALID_INPUT,
                    "invalid_request",
                    "unsupported");
            }
            long expiration = in.readLong();
            // An expiration equal to the current time already counts as expired.
            if (expiration <= System.currentTimeMillis()) {
                throw new HandlerException(
                    handlerContext,
                    "Expired signed data.",
                    new LocalizableMessage(
                        handlerContext.getService(),
                        OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                    XdasOutcome.XDAS_OUT_INVALID_INPUT,
                    "invalid_request",
                    "exptoken");
            }
            in.readByte(); // random
            // Only the lowest bit of the flag byte is tested, and handle writes 1 or 0.
            boolean compressed = (in.readByte() & 1) != 0;
            // The payload is decompressed before the client id is reached, because the layout
            // stores the client id after the data.
            String s = decompress(in.readOctetString(), compressed);
            in.readByte(); // random
            String clientId = in.readString();
            // Even with a valid MAC and decryption, a token is accepted only by the same client id
            // that requested it.
            if (!handlerContext.getApplication().getClientId().equals(clientId)) {
                throw new HandlerException(
                    handlerContext,
                    "Wrong client",
                    new LocalizableMessage(
                        handlerContext.getService(),
                        OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                    XdasOutcome.XDAS_OUT_DENIAL,
                    "unauthorized_client",
                    "wrongclient");
            }
            return s;
        }
        catch (IOException ex) {
            // IOException from reading, such as a truncated record or a failed inflate, is
            // reported as an invalid token with status 400.
            throw new HandlerException(
                handlerContext,
                "Error reading signed data.",
                new LocalizableMessage(
                    handlerContext.getService(),
                    OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
                XdasOutcome.XDAS_OUT_INVALID_INPUT,
                "invalid_request",
                "invtoken",
                400,
                ex);
        }
    }

    /**
     * Audit.
     *
     * @param handlerContext the handler context
     * @param outcome        the XDAS event outcome
     */
    private void audit(OAuth2HandlerContext handlerContext, XdasOutcome outcome) {
        // Nothing is built unless audit for this taxonomy or finest logging is enabled.
        if (!handlerContext.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_CREATE_DATA_ITEM) &&
            !handlerContext.getService().getLogging().isLoggableFinest()) {
            return;
        }
        String clientId = null;
        // The application can be null when failure happened before client authentication.
        // MessageFormat then renders the client id as "null".
        if (handlerContext.getApplication() != null) {
            clientId = handlerContext.getApplication().getClientId();
        }
        String initiatorData = "";
        OSPRequestContext aerContext = OSPRequestContext.getThreadLocal();
        // Without a thread-local request context the initiator part of the message stays empty.
        if (aerContext != null) {
            initiatorData = LogEntry.constructHostString(
                aerContext.getAuditData(),
                InitiatorFields.FIELD_INITIATORSYSNAME,
                InitiatorFields.FIELD_INITIATORSYSADDR,
                InitiatorFields.FIELD_INITIATORPORT);
        }
        String message = MessageFormat.format(SIGN_AUDIT_MESSAGE_TEMPLATE, clientId, initiatorData);
        AuditEvent auditEvent =
            handlerContext.getService().getLogging()
                .buildAuthenticationAudit(XdasTaxonomy.XDAS_AE_CREATE_DATA_ITEM, Level.FINEST);
        auditEvent.eventLogData(AUDIT_EVENT_NAME).eventDescription(message).xdasOutcome(outcome);
        auditEvent.put(FrameworkFields.OSP_FIELD_SERVICEID, handlerContext.getService().getId());
        if (handlerContext.getSession() != null) {
            auditEvent.put(SessionFields.OIDP_FIELD_SESSIONID, handlerContext.getSession().getImmutableId());
        }
        auditEvent.initiatorSvcComp(clientId);

        // Browser details are attached as initiator assertions. The version numbers are turned
        // into strings by concatenating them with an empty string.
        Browser browser = OSPRequestContext.getThreadLocal().getBrowser();
        auditEvent.setInitiatorAssertion("UserAgentType", browser.getBrowserType().toString());
        auditEvent.setInitiatorAssertion("UserAgentOperatingSystem", browser.getOperatingSystemType().toString());
        auditEvent.setInitiatorAssertion("UserAgentMajorVersion", browser.getBrowserMajorVersion() + "");
        auditEvent.setInitiatorAssertion("UserAgentMinorVersion", browser.getBrowserMinorVersion() + "");

        // Audit and logging are decided separately, so an event may be audited, logged, both, or,
        // after the early return, neither.
        if (handlerContext.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_CREATE_DATA_ITEM)) {
            handlerContext.getService().getLogging().audit(auditEvent);
        }
        if (handlerContext.getService().getLogging().isLoggableFinest()) {
            handlerContext.getService().getLogging().log(auditEvent);
        }
    }

    //======================================================================================================================
    // PRIVATE CLASS

    /**
     * DataHolder, handles data and compression state.
     */
    private static class DataHolder {
        /**
         * The data.
         */
        private final byte[] m_data;

        /**
         * The compressed state.
         */
        private final boolean m_compressed;

        /**
         * Create DataHolder instance.
         *
         * @param data       the data
         * @param compressed the compressed state
         */
        DataHolder(byte[] data, boolean compressed) {
            // The array reference is stored as given, and getData returns that same array.
            m_data = data;
            m_compressed = compressed;
        }

        /**
         * Return data.
         */
        public byte[] getData() {
            return m_data;
        }

        /**
         * Return compressed state.
         */
        public boolean isCompressed() {
            return m_compressed;
        }
    }

    /**
     * SignResult.
     */
    private static class SignResult implements HasToJson {

        /**
         * The data.
         */
        private final String m_data;

        /**
         * The expiration.
         */
        private final long m_expiration;

        /**
         * Create SignResult instance.
         *
         * @param data       the data
         * @param expiration the expiration
         */
        SignResult(String data, long expiration) {
            m_data = data;
            m_expiration = expiration;
        }

        /**
         * Return the data.
         */
        public String getData() {
            return m_data;
        }

        /**
         * Return the expiration.
         */
        public long getExpiration() {
            return m_expiration;
        }

        // HasToJson
        @Override
        public void toJson(JSONHandler handler) throws IOException {
            handler.startObject();
            // "data" carries the dot-joined token string built in handle.
            handler.name("data").stringValue(getData());
            // The expiration is written through the JWT expiration-time claim definition rather
            // than under a name chosen here.
            new JWTClaim(JWTClaimDefinition.EXPIRATION_TIME, getExpiration()).toJson(handler);
            handler.endObject();
        }
    }
}
