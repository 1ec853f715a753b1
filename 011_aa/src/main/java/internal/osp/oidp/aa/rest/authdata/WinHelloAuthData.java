/*
 * Holds a signature, an id and a user SID as the JSON members signature, id and user_sid. The
 * setter for signature is named setAddress, and Jackson binds it through its annotation rather
 * than its name.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WinHelloAuthData implements IAuthData
{
	private String m_signature;
	private String m_id;
	private String m_usersid;

	/**
	 * Leaves all three values null; the three-argument constructor sets them in the order
	 * signature, id, user SID.
	 */
	public WinHelloAuthData() {
		m_signature = null;
		m_id = null;
		m_usersid = null;
	}
	
	public WinHelloAuthData(String signature, String id, String usersid) {
		m_signature = signature;
		m_id = id;
		m_usersid = usersid;
	}

	
	@JsonProperty("signature")
	public String getSignature() {
		return m_signature;
	}

	
	@JsonProperty("signature") 
	public void setAddress(String signature) {
		m_signature = signature;
	}
	
	@JsonProperty("id") 
	public String getID() {
		return m_id;
	}
	
	@JsonProperty("id") 
	public void setID(String id) {
		m_id = id;
	}

	@JsonProperty("user_sid") 
	public String getUserSid() {
		return m_usersid;
	}
	
	@JsonProperty("user_sid") 
	public void setUserSid(String usersid) {
		m_usersid = usersid;
	}
}
