package internal.osp.oidp.aa.rest.fido2;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.common.net.content.ObjectWriterContent;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;
import internal.osp.oidp.aa.rest.EndpointSession;
import internal.osp.oidp.aa.rest.HasTxnImpl;
import internal.osp.oidp.aa.rest.NaafRestRequest;

import java.io.IOException;
import java.util.Collection;

/**
 * Implements the AAF usernameless response REST API for fido2.
 *
 *
 */
public class Fido2UsernamelessResponse extends NaafRestRequest<Fido2ResponseData> {

    /** the fido2 */
    private static final String FIDO2 = "fido2"; //$NON-NLS-1$
    /** the usernamelessLogon */
    private static final String USERNAMELESS_LOGON = "usernameless-logon"; //$NON-NLS-1$
    /** the tenant_name query parameter name */
    private static final String TENANT_NAME = "tenant_name"; //$NON-NLS-1$
    
    /** the tenant name */
    private final String m_tenantName;
    /** the logon process id */
    private final String m_logonProcId;
    /** the webAuthN data */
    private final WebAuthnData m_webAuthnData;

    /**
     * Constructor.
     * 
     * @param srv               the server
     * @param tenantName        the aaf tenant name
     * @param logonProcId       the logon process id
     * @param rawId             the rawId
     * @param id                the id
     * @param clientDataJson    the client data in json format
     * @param authenticatorData the authenticator data
     * @param signature         the signature
     * @param userHandle        the user handle
     */
    public Fido2UsernamelessResponse(NaafRestServer srv, String tenantName, String logonProcId, String rawId, String id,
            String clientDataJson, String authenticatorData, String signature, String userHandle) {

        super(srv);
        m_tenantName = tenantName;
        m_logonProcId = logonProcId;
        // The WebAuthn fields are packed into a body object once, at construction time;
        // issueRequest posts that same object.
        m_webAuthnData = new WebAuthnData(rawId, id, clientDataJson, authenticatorData, signature, userHandle);
    }

    /**
     * Get the tenant name.
     * 
     * @return the tenant name
     */
    private String getAafTenantName() {

        return m_tenantName;
    }
    
    /**
     * Get the login logon process id.
     * 
     * @return the login logon process id
     */
    private String getLogonProcId() {

        return m_logonProcId;
    }


    @Override
    protected void getSensitiveRequestHeaderNames(Collection<String> result) {

        super.getSensitiveRequestHeaderNames(result);
        result.addAll(EndpointSession.getSensitiveHeaderNames());
    }

    @Override
    protected void constructRequest(UriConstructor uc, HttpHeaders hdrs)
            throws NaafRestException, HttpException, IOException {

        uc.appendPathComponent(FIDO2);
        uc.appendPathComponent(USERNAMELESS_LOGON);
        // The logon process id from the start step is appended after usernameless-logon; a null id
        // is passed to appendPathComponent as it stands.
        uc.appendPathComponent(getLogonProcId());
        // tenant_name is added only when the name is defined, the same as in the start request.
        if (StringUtil.isDefined(getAafTenantName())) {
            uc.setQueryItem(TENANT_NAME, getAafTenantName());
        }
        // Session data is applied last, after the path and query are complete.
        getServer().getEndpointSession().toRequest(uc, hdrs);
    }

    @Override
    public Fido2ResponseData issueRequest()
            throws HttpException, NaafRestException, IOException, JSONParseException {

        // Posts the WebAuthn body as JSON and binds the reply to Fido2ResponseData.
        return issuePost(new ObjectReaderContent<>(Fido2ResponseData.class),
                new ObjectWriterContent<>(getWebAuthnData()));
    }

    /**
     * Get the webAuthnData.
     * 
     * @return the webAuthnData
     */
    public WebAuthnData getWebAuthnData() {

        return m_webAuthnData;
    }

    /**
     * A web authentication data body.
     * 
     *
     */
    protected static class WebAuthnData extends HasTxnImpl {

        /** the raw id */
        private String m_rawId;
        /** the id */
        private String m_id;
        /** the response body */
        private Response m_response;

        /**
         * Constructs a WebAuthnData.
         * 
         * @param rawId             the rawId
         * @param id                the id
         * @param clientDataJson    the client data in json format
         * @param authenticatorData the authenticator data
         * @param signature         the signature
         * @param userHandle        the user handle
         */
        public WebAuthnData(String rawId, String id, String clientDataJson, String authenticatorData, String signature,
                String userHandle) {

            m_rawId = rawId;
            m_id = id;
            // The four assertion strings are nested under "response", so the body has rawId, id
            // and a response object.
            m_response = new Response(clientDataJson, authenticatorData, signature, userHandle);
        }

        /**
         * Set the rawId property
         *
         * @param rawId the rawId
         */
        @JsonProperty("rawId")
        public void setRawId(String rawId) {

            m_rawId = rawId;
        }

        /**
         * Get the rawId.
         * 
         * @return the rawId
         */
        @JsonProperty("rawId")
        public String getRawId() {

            return m_rawId;
        }

        /**
         * Set the id property
         *
         * @param id the id
         */
        @JsonProperty("id")
        public void setId(String id) {

            m_id = id;
        }

        /**
         * Get the id.
         * 
         * @return the id
         */
        @JsonProperty("id")
        public String getId() {

            return m_id;
        }

        /**
         * Set the response property
         *
         * @param resp the response
         */
        @JsonProperty("response")
        public void setResponse(Response resp) {

            m_response = resp;
        }

        /**
         * Get the response body.
         * 
         * @return the response
         */
        @JsonProperty("response")
        public Response getResponse() {

            return m_response;
        }

        /**
         * The Response Data
         * 
         *
         */
        public static class Response {

            /** the client data json */
            private String m_clientDataJson;
            /** the authenticator data */
            private String m_authenticatorData;
            /** the signature */
            private String m_signature;
            /** the user handle */
            private String m_userHandle;

            /**
             * Constructor.
             * 
             * @param clientDataJson    the client data in json format
             * @param authenticatorData the authenticator data
             * @param signature         the signature
             * @param userHandle        the user handle
             */
            public Response(String clientDataJson, String authenticatorData, String signature, String userHandle) {

                m_clientDataJson = clientDataJson;
                m_authenticatorData = authenticatorData;
                m_signature = signature;
                m_userHandle = userHandle;
            }

            /**
             * Set the clientDataJson property
             *
             * @param clientDataJson the client result
             */
            @JsonProperty("clientDataJSON")
            public void setClientDataJson(String clientDataJson) {

                // The wire key is "clientDataJSON" with JSON in capitals; changing the annotation
                // would change the key the server receives.
                m_clientDataJson = clientDataJson;
            }

            /**
             * Get the clientDataJson.
             * 
             * @return the clientDataJson
             */
            @JsonProperty("clientDataJSON")
            public String getClientDataJson() {

                return m_clientDataJson;
            }

            /**
             * Set the authenticatorData property
             *
             * @param authenticatorData the authenticatorData
             */
            @JsonProperty("authenticatorData")
            public void setAuthenticatorData(String authenticatorData) {

                m_authenticatorData = authenticatorData;
            }

            /**
             * Get the authenticatorData.
             * 
             * @return the authenticatorData
             */
            @JsonProperty("authenticatorData")
            public String getAuthenticatorData() {

                return m_authenticatorData;
            }

            /**
             * Set the signature property
             *
             * @param signature the signature
             */
            @JsonProperty("signature")
            public void setSignature(String signature) {

                m_signature = signature;
            }

            /**
             * Get the signature.
             * 
             * @return the signature
             */
            @JsonProperty("signature")
            public String getSignature() {

                return m_signature;
            }

            /**
             * Set the userHandle property
             *
             * @param userHandle the userHandle
             */
            @JsonProperty("userHandle")
            public void setUserHandle(String userHandle) {

                // Sent under "userHandle" as passed to the constructor, which may be null.
                m_userHandle = userHandle;
            }

            /**
             * Get the userHandle.
             * 
             * @return the userHandle
             */
            @JsonProperty("userHandle")
            public String getUserHandle() {

                return m_userHandle;
            }

        }
    }

    /**
     * The Json for the Username
     * 
     *
     */
    public static class UsernameData implements HasToJson {

        
        /** the username */
        private final String m_username;
        /** the username tag */
        private static final String USERNAME_TAG = "username"; //$NON-NLS-1$

        /**
         * Constructor.
         * 
         * @param username the username
         */
        public UsernameData(String username) {
            
            m_username = username;
        }

        
        @Override
        public void toJson(JSONHandler t) throws IOException {

            // Writes the single object {"username": value}; start and end must stay paired or the
            // JSON will be malformed.
            t.startObject();
            t.name(USERNAME_TAG).stringValue(getUsername());
            t.endObject();
        }
        
        /**
         * Get the username.
         * 
         * @return the username
         */
        public String getUsername() {
            
            return m_username;
        }
        
    }
}
