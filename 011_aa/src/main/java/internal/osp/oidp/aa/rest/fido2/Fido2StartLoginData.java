package internal.osp.oidp.aa.rest.fido2;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;

/**
 * Builds a Fido2 method challenge / rp data.
 * 
 *
 */
public class Fido2StartLoginData implements HasBuildString {

    /** the challenge */
    private String m_challenge;
    /** the logonProcessId */
    private String m_logonProcessId;
    /** the rp */
    private RelyingParty m_relyingParty;
    
    /**
     * Set the challenge property
     *
     * @param challenge the challenge
     */
    @JsonProperty("challenge")
    public void setChallenge(String challenge) {
        // Bound to the "challenge" key and kept as a string exactly as received.
        m_challenge = challenge;
    }

    /**
     * Get the challenge.
     * 
     * @return the challenge
     */
    @JsonProperty("challenge")
    public String getChallenge() {
        return m_challenge;
    }

    /**
     * Set the logonProcessId property
     *
     * @param logonProcessId the logonProcessId for the request
     */
    @JsonProperty("fido2_logon_process_id")
    public void setLogonProcessId(String logonProcessId) {
        // Bound to "fido2_logon_process_id"; this value becomes the extra path component of the
        // later usernameless response request.
        m_logonProcessId = logonProcessId;
    }

    /**
     * Get the logonProcessId.
     * 
     * @return the logonProcessId
     */
    @JsonProperty("fido2_logon_process_id")
    public String getLogonProcessId() {
        return m_logonProcessId;
    }

    /**
     * Set the relyingParty property
     *
     * @param relyingParty the relying party
     */
    @JsonProperty("rp")
    public void setRelyingParty(RelyingParty relyingParty) {
        // Bound to the nested "rp" object; if the key is absent the relying party stays null.
        m_relyingParty = relyingParty;
    }

    /**
     * Get the relyingParty.
     * 
     * @return the relyingParty
     */
    @JsonProperty("rp")
    public RelyingParty getRelyingParty() {
        return m_relyingParty;
    }
    
    /**
     * The RelyingParty class
     * 
     *
     */
    public static class RelyingParty {

        /** the rp id */
        private String m_id;
        /** the rp name */
        private String m_name;
        
        /**
         * Set the id property
         *
         * @param id the rp id
         */
        @JsonProperty("id")
        public void setId(String id) {
            // Bound to "id" inside the "rp" object.
            m_id = id;
        }

        /**
         * Get the rp id.
         * 
         * @return the rp id
         */
        @JsonProperty("id")
        public String getId() {
            return m_id;
        }

        /**
         * Set the name property
         *
         * @param name the rp name
         */
        @JsonProperty("name")
        public void setName(String name) {
            m_name = name;
        }

        /**
         * Get the rp name.
         * 
         * @return the rp name
         */
        @JsonProperty("name")
        public String getName() {
            return m_name;
        }
        
    }
    
    /* (non-Javadoc)
     * @see internal.atlaslite.jcce.interfaces.base.HasBuildString#buildString(java.lang.StringBuilder, int)
     */
    @Override
    public StringBuilder buildString(StringBuilder sb, int indent) {

        // buildString writes nothing and returns null instead of the builder it was given.
        return null;
    }
}
