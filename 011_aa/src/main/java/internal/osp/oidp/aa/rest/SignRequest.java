package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;

import java.io.IOException;

/**
* Represents a U2F key authentication request.
*/
public class SignRequest implements HasToJson {

   /**
   * Member field name.
   */
   private final String KEY_HANDLE = "keyHandle";

   /**
   * Member field name.
   */
   private final String APP_ID = "appId";

   /**
   * Member field name.
   */
   private final String CHALLENGE = "challenge";

   /**
   * Member field name.
   */
   private final String VERSION = "version";
   
   /**
   * The application identifier.
   */
   private String m_appId;
   
   /**
   * The challenge.
   */
   private String m_challenge;
   
   /**
   * The key handle to unwrap the key with.
   */
   private String m_keyHandle;
   
   /**
   * The version.
   */
   private String m_version;

   /**
   * Get the U2F application identifier.
   * 
   * @return the U2F application identifier.
   */
   @JsonProperty("appId")
   public String getAppId() {
      
      return m_appId;
   }

   /**
   * Set the U2F application identifier.
   * 
   * @param appId the U2F application identifier.
   */
   @JsonProperty("appId")
   public void setAppId(String appId) {
      
      this.m_appId = appId;
   }

   /**
   * Get the U2F challenge.
   * 
   * @return the U2F challenge.
   */
   @JsonProperty("challenge")
   public String getChallenge() {
      
      return m_challenge;
   }

   /**
   * Set the U2F challenge.
   * 
   * @param challenge the U2F challenge.
   */
   @JsonProperty("challenge")
   public void setChallenge(String challenge) {
      
      this.m_challenge = challenge;
   }

   /**
   * Get the U2F key handle.
   * 
   * @return the U2F key handle.
   */
   @JsonProperty("keyHandle")
   public String getKeyHandle() {
      
      return m_keyHandle;
   }

   /**
   * Set the U2F key handle.
   * 
   * @param keyHandle the U2F key handle.
   */
   @JsonProperty("keyHandle")
   public void setKeyHandle(String keyHandle) {
      
      this.m_keyHandle = keyHandle;
   }

   /**
   * Get the U2F request version.
   * 
   * @return the U2F request version.
   */
   @JsonProperty("version")
   public String getVersion() {
      
      return m_version;
   }

   /**
   * Set the U2F request version.
   * 
   * @param version the U2F request version.
   */
   @JsonProperty("version")
   public void setVersion(String version) {
      
      this.m_version = version;
   }

   /**
   * @see internal.atlaslite.jcce.json.HasToJson#toJson(JSONHandler)
   */
   @Override
   public void toJson(JSONHandler jsonHandler)
      throws IOException {

      // The fields are written in this fixed order, and null values are passed to stringValue
      // unchanged.
      jsonHandler.startObject();
      
      jsonHandler.name(APP_ID);
      jsonHandler.stringValue(getAppId());
      
      jsonHandler.name(KEY_HANDLE);
      jsonHandler.stringValue(getKeyHandle());
      
      jsonHandler.name(CHALLENGE);
      jsonHandler.stringValue(getChallenge());

      jsonHandler.name(VERSION);
      jsonHandler.stringValue(getVersion());

      jsonHandler.endObject();
   }
   
}
