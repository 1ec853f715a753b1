package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
* Represents the basic data of a user for REST requests.
*/
public class UserData
   implements HasBuildString {

   /**
   * The legacy entry identifier; use getUserId instead.
   */
   private String m_id;
   
   /**
   * The entry identifier.
   */
   private String m_userId;
   
   /**
   * The authenticated Username
   */
   private String m_userName;
   
   /**
   * The repository object identifier
   */
   private String m_objId;
   
   /**
   * The authenticated loginname
   */
   private String m_loginName;

   /**
   * The authenticated repository name
   */
   private String m_repositoryName;

   /**
   * The repository identifier
   */
   private String m_repositoryId;
   
   /**
   * The repository object identifier
   */
   private String m_repositoryObjectId;

   /**
   * User mobile phone
   */
   private String m_userMobilePhone;

   /**
   * User email
   */
   private String m_userEmail;
   
   /**
   * NETBIOS username
   */
   private String m_usernameNetBios;
   
   /**
   * The AA tenant name.
   */
   private String m_tenantName;
   
   /**
   * The user role assignments.
   */
   private String m_userRoleAssignments;
   
   /**
   * The user distinguished name.
   */
   private String m_userDn;
   
   /**
   * The user common name.
   */
   private String m_userCn;
   
   /**
   * The user SID.
   */
   private String m_userSid;
   
   /**
   * The user SID as hex.
   */
   private String m_userSidHex;
   
   /**
   * The user principal name.
   */
   private String m_userUpn;
   
   /**
   * First name 
   */
   private String m_userFirstName;

   /**
   * Last name 
   */
   private String m_userLastName;
   
   /**
   * Groups of the user.
   */
   private final Collection<Group> m_groups;
   
   /**
   * Custom attributes or null if none defined.
   */
   private Map<String,String> m_customAttributes;
   
   /**
   * Constructor.
   */
   public UserData() {
      
      super();
      
      m_groups = new ArrayList<Group>();
   }

   /**
   * Get the legacy identifier; use getUserId instead.
   * 
   * @return the legacy identifier.
   */
   @JsonProperty("id")
   public String getId() {
      
      return m_id;
   }

   /**
   * Set the legacy identifier; use setUserId instead.
   * 
   * @param id the legacy identifier.
   */
   public void setId(String id) {
      
      m_id = id;
   }
   
   /**
   * Get the persistent user identifier.
   * 
   * @return the persistent user identifier.
   */
   @JsonProperty("user_id")
   public String getUserId() {
      
      // Falls back to the legacy "id" value and caches it, so a later setId no longer changes the
      // result once this getter has run with a null user id.
      if (m_userId == null && getId() != null) {
         m_userId = getId();
      }
      
      return m_userId;
   }
   
   /**
   * Set the persistent user identifier.
   * 
   * @param userId the persistent user identifier.
   */
   public void setUserId(String userId) {
      
      m_userId = userId;
   }
   
   @JsonProperty("user_name")
   public String getUserName() {
      
      return m_userName;
   }
   
   public void setUserName(String userName) {
      
      this.m_userName = userName;
   }
   
   @JsonProperty("obj_id")
   public String getObjId() {
      
      return m_objId;
   }
   
   public void setObjId(String objId) {
      
      this.m_objId = objId;
   }
   
   @JsonProperty("loginame")
   public String getLoginName() {
      
      if (m_loginName == null && StringUtil.isDefined(getUserName())) {
    	  // The login name is the part after the first backslash of the username, computed once
    	  // and cached when no login name was set. For example "CORP\jdoe" gives "jdoe". A leading
    	  // backslash (index 0) or a name without one leaves it null.
    	  int nIndex = getUserName().indexOf('\\');
    	  if ((nIndex > 0) && (nIndex < getUserName().length()))
    	  	m_loginName = getUserName().substring(nIndex + 1);
      }
      
      return m_loginName;
   }
   
   public void setLoginName(String loginName) {
      
      this.m_loginName = loginName;
   }

   @JsonProperty("repo_name")
   public String getRepositoryName() {
      
      if ((m_repositoryName == null) && (getUserName() != null)) {
        // The repository name is the part before the first backslash of the username and is cached
        // once found. For example "CORP\jdoe" gives "CORP". It stays null when there is no
        // backslash or the name starts with one.
        int nIndex = getUserName().indexOf("\\");
        if (nIndex > 0) {
          m_repositoryName = getUserName().substring(0, nIndex);
        }
      }
      return m_repositoryName;
   }
   
   public void setRepositoryName(String repositoryName) {
      
      this.m_repositoryName = repositoryName;
   }

   @JsonProperty("repo_id")
   public String getRepositoryId() {
      
      return m_repositoryId;
   }
   
   public void setRepositoryId(String repositoryId) {
      
      this.m_repositoryId = repositoryId;
   }
   
   /**
   * Get the repository object identifier, falling back to the object identifier.
   * 
   * @return the repository object identifier or null if none is available.
   */
   @JsonProperty("repo_obj_id")
   public String getRepositoryObjectId() {
      
      // Falls back to "obj_id" and caches it, so once read, a later setObjId does not change the
      // repository object identifier.
      if (m_repositoryObjectId == null && getObjId() != null) {
         m_repositoryObjectId = getObjId();
      } 
      
      return m_repositoryObjectId;
   }
   
   public void setRepositoryObjectId(String repositoryObjectId) {
      
      this.m_repositoryObjectId = repositoryObjectId;
   }
   
   /**
   * Get the user immutable identitier in Base64.
   * 
   * @return the user immutable identitier in Base64. 
   */
   public String getUserImmutableID() {
      
      String immutableId = null;
      
      if (StringUtil.isDefined(getRepositoryObjectId())) {
         // The repository object identifier is read as hex and re-encoded as Base64. For example
         // "0a0b" becomes the two bytes 0x0A 0x0B and then "Cgs=". The result is null when no
         // identifier is defined.
         immutableId = Base64Util.encode(HexUtil.hexToBytes(getRepositoryObjectId()));
      }
      
      return immutableId;      
   }

   @JsonProperty("user_mobile_phone")
   public String getUserMobilePhone() {
      
      return m_userMobilePhone;
   }
   
   public void setUserMobilePhone(String userMobilePhone) {
      
      this.m_userMobilePhone = userMobilePhone;
   }

   @JsonProperty("user_email")
   public String getUserEmail() {
      
      return m_userEmail;
   }
   
   public void setUserEmail(String userEmail) {
      
      this.m_userEmail = userEmail;
   }

   @JsonProperty("user_name_netbios")
   public String getUsernameNetBios() {
      
      return m_usernameNetBios;
   }
   
   public void setUsernameNetBios(String usernameNetBios) {
      
      this.m_usernameNetBios = usernameNetBios;
   }

   /**
   * Get the tenant name.
   * 
   * @return the tenant name.
   */
   @JsonProperty("tenant_name")
   public String getTenantName() {
      
      return m_tenantName;
   }

   /**
   * Set the tenant name.
   * 
   * @param tenantName the tenant name.
   */
   public void setTenantName(String tenantName) {
      
      this.m_tenantName = tenantName;
   }
   
   /**
   * Get the user role assignments.
   * 
   * @return the user role assignments.
   */
   @JsonProperty("user_role_assignments")
   public String getUserRoleAssignments() {
      
      return m_userRoleAssignments;
   }

   /**
   * Set the user role assignments.
   * 
   * @param userRoleAssignments the user role assignments.
   */
   public void setUserRoleAssignments(String userRoleAssignments) {
      
      this.m_userRoleAssignments = userRoleAssignments;
   }
   
   /**
   * Get the user distinguished name.
   * 
   * @return the dn
   */
   @JsonProperty("user_dn")
   public String getUserDn() {
      
      return m_userDn;
   }

   /**
   * Set the user distinguished name.
   * 
   * @param userDn the userDn
   */
   public void setUserDn(String userDn) {
      
      this.m_userDn = userDn;
   }
   
   /**
   * Get the user common name.
   * 
   * @return the userCn
   */
   @JsonProperty("user_cn")
   public String getUserCn() {
      
      return m_userCn;
   }

   /**
   * Set the user common name.
   * 
   * @param userCn the userCn
   */
   public void setUserCn(String userCn) {
      
      this.m_userCn = userCn;
   }
   
   /**
   * Get the user SID.
   * 
   * @return the m_userSid
   */
   @JsonProperty("user_sid")
   public String getUserSid() {
      
      return m_userSid;
   }

   /**
   * Set the user SID.
   * 
   * @param userSid the m_userSid
   */
   public void setUserSid(String userSid) {
      
      this.m_userSid = userSid;
   }
   
   /**
   * Get the user SID as hex.
   * 
   * @return the sid
   */
   @JsonProperty("user_sid_hex")
   public String getUserSidHex() {
      
      return m_userSidHex;
   }

   /**
   * Set the user SID as hex.
   * 
   * @param userSidHex the sid
   */
   public void setUserSidHex(String userSidHex) {
      
      this.m_userSidHex = userSidHex;
   }
   
   /**
   * Get the user principal name.
   * 
   * @return the m_userUpn
   */
   @JsonProperty("user_upn")
   public String getUserPrincipalName() {
      
      return m_userUpn;
   }

   /**
   * Set the user principal name.
   * 
   * @param userUpn the m_userUpn
   */
   public void setUserPrincipalName(String userUpn) {
      
      this.m_userUpn = userUpn;
   }
   
   /**
   * Get the user first name.
   * 
   * @return the m_userFirstName
   */
   @JsonProperty("user_first_name")
   public String getUserFirstName() {
      
      return m_userFirstName;
   }

   /**
   * Set the user first name.
   * 
   * @param userFirstName set userFirstName
   */
   public void setUserFirstName(String userFirstName) {
      
      this.m_userFirstName = userFirstName;
   }
   
   /**
   * Get the user last name.
   * 
   * @return the User lastname
   */
   @JsonProperty("user_last_name")
   public String getUserLastName() {
      
      return m_userLastName;
   }

   /**
   * Set the user last name.
   * 
   * @param userLastName set userLastName
   */
   public void setUserLastName(String userLastName) {
      
      this.m_userLastName = userLastName;
   }
   
   /**
   * Set the value of a custom attribute of the user.
   * 
   * @param name the name of the attribute.
   * @param value the value of the attribute. Must be an instance of String
   * to be added.
   */
   @JsonAnySetter
   public void setCustomAttribute(String name, Object value) {
      
      // Non-string values of unknown JSON members are silently dropped. The map is created lazily,
      // so it stays null until the first string attribute arrives.
      if (value instanceof String) {
         if (m_customAttributes == null) {
            // Attribute keys are case insensitive.
            m_customAttributes = new TreeMap<String,String>(StringUtil.CASE_IGNORE_COMPARATOR);
         }
         
         // Because the map ignores case, "Dept" and "dept" share one entry, and the later value
         // replaces the earlier one.
         m_customAttributes.put(name, value.toString());
      }
   }
   
   /**
   * Get the custom attributes of the user.
   * 
   * @return the custom attributes.
   */
   @JsonAnyGetter
   protected Map<String,String> _getCustomAttributes() {
      
      // Jackson writes these entries as top-level JSON members alongside the named properties. An
      // empty map is returned when none were set, so nothing extra is written.
      return m_customAttributes != null ? m_customAttributes : Collections.<String,String>emptyMap();
   }

   /**
   * Get the immutable custom attributes of the user.
   * 
   * @return the immutable custom attributes.
   */
   public Map<? extends String,? extends String> getCustomAttributes() {
   
      return m_customAttributes != null ?
         Collections.<String,String>unmodifiableMap(m_customAttributes) :
         Collections.<String,String>emptyMap();
   }

   /**
   * Get the immutable groups of the user.
   * 
   * @return the immutable groups.
   */
   @JsonProperty("user_groups")
   public Collection<? extends Group> getUserGroups() {
      
      return Collections.unmodifiableCollection(m_groups);
   }
   
   /**
   * Set the groups of the user.
   * 
   * @param groups the groups
   */
   public void setUserGroups(Collection<? extends Group> groups) {
      
      // The groups list is final, so setting groups copies them into it rather than replacing the
      // reference.
      CollectionUtil.copy(m_groups, groups);
   }

   /**
   * Get the names of all non-sensitive JSON data members.
   * 
   * @param memberNames the collection to add the member names to.
   */
   public static void getNonSensitiveMemberNames(Collection<String> memberNames) {
      
      // Only these members are listed as non-sensitive. Any member added here is treated as
      // non-sensitive by the requests that collect these names.
      memberNames.add("user_id");
      memberNames.add("user_name");
      memberNames.add("repo_obj_id");
      memberNames.add("user_cn");
      memberNames.add("user_dn");   }

   /**
   * @see internal.atlaslite.jcce.interfaces.base.HasBuildString#buildString(StringBuilder, int)
   */
   @Override
   public StringBuilder buildString(StringBuilder sb, int indent) {
      
      StringUtil.toStringSimpleClass(sb, this, indent);
	  
      StringUtil.toString(sb, "User identifier", getUserId(), indent + 1);
      StringUtil.toString(sb, "Username", getUserName(), indent + 1);
      // These getters may fill in derived values as a side effect, so building the string can
      // change later getter results.
      StringUtil.toString(sb, "Login name", getLoginName(), indent + 1);
      
      StringUtil.toString(sb, "Object identifier", getObjId(), indent + 1);
      StringUtil.toString(sb, "Repository name", getRepositoryName(), indent + 1);
      StringUtil.toString(sb, "Repository identifier", getRepositoryId(), indent + 1);
      
      StringUtil.toString(sb, "User first name", getUserFirstName(), indent + 1);
      StringUtil.toString(sb, "User last name", getUserLastName(), indent + 1);
      StringUtil.toString(sb, "User email", getUserEmail(), indent + 1);
      StringUtil.toString(sb, "User mobile phone", getUserMobilePhone(), indent + 1);

      StringUtil.toString(sb, "User DN", getUserDn(), indent + 1);
      StringUtil.toString(sb, "User CN", getUserCn(), indent + 1);
      StringUtil.toString(sb, "User SID", getUserSid(), indent + 1);
      StringUtil.toString(sb, "User SID hex", getUserSidHex(), indent + 1);
      StringUtil.toString(sb, "User principal name", getUserPrincipalName(), indent + 1);
      StringUtil.toString(sb, "User name NETBIOS", getUsernameNetBios(), indent + 1);
      
      if (!CollectionUtil.isEmpty(getCustomAttributes())) {
         StringUtil.label(sb, "Custom attributes", indent + 1);
         for (Map.Entry<? extends String, ? extends String> attributeEntry : getCustomAttributes().entrySet()) {
            sb.append(StringUtil.getSpaces(indent + 2));
            sb.append(attributeEntry.getKey()).append('=').append(attributeEntry.getValue()).append('\n');
         }
      }
      StringUtil.toString(sb, getUserGroups(), indent + 1);
      
      return sb;
   }

   /**
   * @see java.lang.Object#toString()
   */
   @Override
   public final String toString() {
      
      // This is final so that every subclass's string form comes from buildString.
      return buildString(new StringBuilder(), 0).toString();
   }
   
}
