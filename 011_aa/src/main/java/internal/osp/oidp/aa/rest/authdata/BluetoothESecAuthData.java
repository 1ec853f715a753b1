/*
 * Holds five values exchanged as JSON: an integer version and the strings message, encrypted_key,
 * iv and tag. Class-level NON_NULL inclusion drops any string member that is null when serialized.
 * Version is a primitive int, so it can never be null and is written in every case.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Bluetooth authentication data
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BluetoothESecAuthData implements IAuthData
{
	private int m_version;
	private String m_message;
	private String m_encryptedKey;
	private String m_iv;
	private String m_tag;
	
	/**
	 * Package-private, so other packages can't call it directly. Version starts at 1 and the
	 * strings start at null, so a fresh instance serializes as just {"version":1}.
	 */
	BluetoothESecAuthData() {
		m_version = 1;
		m_message = null;
		m_encryptedKey = null;
		m_iv = null;
		m_tag = null;
	}
	
	@JsonProperty("version")
	public int getVersion() {
		return m_version;
	}
	@JsonProperty("version")
	public void setVersion(int version) {
		this.m_version = version;
	}
	
	@JsonProperty("message")
	public String getMessage() {
		return m_message;
	}
	@JsonProperty("message")
	public void setMessage(String message) {
		this.m_message = message;
	}
	
	@JsonProperty("encrypted_key")
	public void setEncryptedKey(String encryptedKey) {
		this.m_encryptedKey = encryptedKey;
	}
	@JsonProperty("encrypted_key")
	public String getEncryptedKey() {
		return m_encryptedKey;
	}
	
	@JsonProperty("iv")
	public void setIv(String iv) {
		this.m_iv = iv;
	}
	@JsonProperty("iv")
	public String getIv() {
		return m_iv;
	}
	
	@JsonProperty("tag")
	public void setTag(String tag) {
		this.m_tag = tag;
	}
	@JsonProperty("tag")
	public String getTag() {
		return m_tag;
	}
}
