package internal.osp.oidp.aa.rest.fido2;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;

import java.util.List;

/**
 * Builds a Fido2 method / webAuthN data.
 *
 *
 */
public class Fido2ResponseData implements HasBuildString {

    /** the status */
    private String m_status;
    /** the errorMessage */
    private String m_errorMessage;
    /** the users */
    private List<Users> m_users;
    
    /**
     * Set the status property
     *
     * @param status the status information
     */
    @JsonProperty("status")
    public void setStatus(String status) {
        // Bound to the "status" key; a response without it leaves the status null.
        m_status = status;
    }

    /**
     * Get the status.
     * 
     * @return the status
     */
    @JsonProperty("status")
    public String getStatus() {
        return m_status;
    }

    /**
     * Set the errorMessage property
     *
     * @param errorMessage the errorMessage
     */
    @JsonProperty("errorMessage")
    public void setErrorMessage(String errorMessage) {
        // The key is camel case "errorMessage", unlike the snake case keys used by the other
        // request types in this package.
        m_errorMessage = errorMessage;
    }

    /**
     * Get the errorMessage.
     * 
     * @return the errorMessage
     */
    @JsonProperty("errorMessage")
    public String getErrorMessage() {
        return m_errorMessage;
    }

    /**
     * Set the users property
     *
     * @param users the users
     */
    @JsonProperty("users")
    public void setUsers(List<Users> users) {
        // The list is stored as given, so a response without "users" leaves it null rather than
        // empty; callers must handle null.
        m_users = users;
    }

    /**
     * Get the users.
     * 
     * @return the users
     */
    @JsonProperty("users")
    public List<Users> getUsers() {
        return m_users;
    }
    
    /**
     * The users class
     * 
     *
     */
    public static class Users {

        /** the users id */
        private String m_id;
        /** the users name */
        private String m_name;

        /**
         * Set the id property
         *
         * @param id the users id
         */
        @JsonProperty("id")
        public void setId(String id) {
            // Bound to the "id" key of each entry in the users array.
            m_id = id;
        }

        /**
         * Get the users id.
         * 
         * @return the users id
         */
        @JsonProperty("id")
        public String getId() {
            return m_id;
        }

        /**
         * Set the name property
         *
         * @param name the user name
         */
        @JsonProperty("name")
        public void setName(String name) {
            m_name = name;
        }

        /**
         * Get the user name.
         * 
         * @return the user name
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

        // buildString writes nothing and returns null rather than the supplied builder.
        return null;
    }
}
