/*
 * Holds a status string and a cookie id, exchanged as the JSON members m_status and cookie_id.
 * Both start null because the no-arg constructor sets nothing.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Fido2 authentication data
 */
public class Fido2AuthData implements IAuthData
{
	private String m_status;
	private String m_cookieId;

	
	public Fido2AuthData() {
		
	}
	
	@JsonProperty("m_status")
	public String getStatus() {
		return m_status;
	}
	
	@JsonProperty("m_status")
	public void setStatus(String status) {
		this.m_status = status;
	}
	
	@JsonProperty("cookie_id")
	public void setCookieId(String cookieId) {
		this.m_cookieId = cookieId;
	}
	
	@JsonProperty("cookie_id")
	public String getCookieId() {
		return m_cookieId;
	}

}
