package internal.osp.oidp.aa.rest.fido2;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;

/**
 * Builds a Fido2 method data.
 * 
 *
 */
public class Fido2MethodData implements HasBuildString {

    /** the policy */
    private Policy m_policy;

    /**
     * Set the policy property
     *
     * @param policy the policy information
     */
    @JsonProperty("policy")
    public void setPolicy(Policy policy) {
        // Jackson maps the "policy" JSON key here; a response without that key leaves the policy
        // null, so callers must check before reading it.
        m_policy = policy;
    }

    /**
     * Get the policy.
     * 
     * @return the policy
     */
    @JsonProperty("policy")
    public Policy getPolicy() {
        return m_policy;
    }

    /* (non-Javadoc)
     * @see internal.atlaslite.jcce.interfaces.base.HasBuildString#buildString(java.lang.StringBuilder, int)
     */
    @Override
    public StringBuilder buildString(StringBuilder sb, int indent) {

        // buildString contributes no text and returns null instead of the builder it was given, so
        // callers cannot chain on the result.
        return null;
    }

    /**
     * The Policy class.
     * 
     *
     */
    public static class Policy {
        /** the data */
        private Data m_data;
        /** the component id */
        private String m_componentId;
        /** the forced */
        private boolean m_forced;
        /** the hidden */
        private boolean m_hidden;

        /**
         * Set the data property
         *
         * @param data the data
         */
        @JsonProperty("data")
        public void setData(Data data) {
            // Bound to the "data" key; when the key is absent the nested Data stays null.
            m_data = data;
        }

        /**
         * Get the data.
         * 
         * @return the data
         */
        @JsonProperty("data")
        public Data getData() {
            return m_data;
        }

        /**
         * Set the componentId property
         *
         * @param componentId the componentId
         */
        @JsonProperty("component_id")
        public void setComponentId(String componentId) {
            // The JSON key is "component_id" in snake case, not the Java property name, so
            // renaming this method does not change the wire format.
            m_componentId = componentId;
        }

        /**
         * Get the componentId.
         * 
         * @return the componentId
         */
        @JsonProperty("component_id")
        public String getComponentId() {
            return m_componentId;
        }

        /**
         * Set the forced property
         *
         * @param forced the forced
         */
        @JsonProperty("forced")
        public void setForced(boolean forced) {
            // Primitive boolean: a missing "forced" key leaves false, so an absent flag cannot be
            // told apart from an explicit false.
            m_forced = forced;
        }

        /**
         * Get the forced.
         * 
         * @return the forced
         */
        @JsonProperty("forced")
        public boolean getForced() {
            return m_forced;
        }

        /**
         * Set the hidden property
         *
         * @param hidden the hidden
         */
        @JsonProperty("hidden")
        public void setHidden(boolean hidden) {
            // Primitive boolean, so a missing "hidden" key reads as false.
            m_hidden = hidden;
        }

        /**
         * Get the hidden.
         * 
         * @return the hidden
         */
        @JsonProperty("hidden")
        public boolean getHidden() {
            return m_hidden;
        }
    }

    /**
     * The Data class.
     * 
     * 
     */
    public static class Data {
        /** the residentCredentials */
        private boolean m_residentCredentials;
        /** the usernamelessLogin */
        private boolean m_usernamelessLogin;
        /** the rpId */
        private String m_rpId;

        /**
         * Set the residentCredentials property
         *
         * @param residentCredentials the residentCredentials
         */
        @JsonProperty("resident_credentials")
        public void setResidentCredentials(boolean residentCredentials) {
            // Primitive boolean: a missing "resident_credentials" key reads as false.
            m_residentCredentials = residentCredentials;
        }

        /**
         * Get the residentCredentials.
         * 
         * @return the residentCredentials
         */
        @JsonProperty("resident_credentials")
        public boolean getResidentCredentials() {
            return m_residentCredentials;
        }

        /**
         * Set the usernameless_login property
         *
         * @param usernamelessLogin the usernameless_login
         */
        @JsonProperty("username_less_login")
        public void setUsernamelessLogin(boolean usernamelessLogin) {
            // The wire key is "username_less_login" with an extra underscore, which differs from
            // the Java name; both the setter and the getter must keep the same key.
            m_usernamelessLogin = usernamelessLogin;
        }

        /**
         * Get the usernamelessLogin.
         * 
         * @return the usernamelessLogin
         */
        @JsonProperty("username_less_login")
        public boolean getUsernamelessLogin() {
            return m_usernamelessLogin;
        }

        /**
         * Set the rpId property
         *
         * @param rpId the rpId
         */
        @JsonProperty("username_less_rp_id")
        public void setRpId(String rpId) {
            // The rpId travels under "username_less_rp_id", not "rp_id", so it belongs to the
            // usernameless login settings.
            m_rpId = rpId;
        }

        /**
         * Get the rpId.
         * 
         * @return the rpId
         */
        @JsonProperty("username_less_rp_id")
        public String getRpId() {
            return m_rpId;
        }
    }
}
