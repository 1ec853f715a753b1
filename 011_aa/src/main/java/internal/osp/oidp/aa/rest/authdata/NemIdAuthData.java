/*
 * Wraps one response string as the JSON member nemid_response. The only constructor takes that
 * string, so every instance starts with the value the caller passes, which may be null.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NemIdAuthData implements IAuthData 
{
	private String m_nemIdResponse;

	public NemIdAuthData(String response) {
		m_nemIdResponse = response;
	}
	
	@JsonProperty("nemid_response")
	public String getNemIdResponse() {
		return m_nemIdResponse;
	}

	@JsonProperty("nemid_response")
	public void setNemIdResponse(String m_nemIdResponse) {
		this.m_nemIdResponse = m_nemIdResponse;
	}
}
