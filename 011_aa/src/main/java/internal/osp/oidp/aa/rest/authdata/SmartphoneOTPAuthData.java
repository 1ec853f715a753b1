/*
 * Holds one OTP token string under the JSON member totp, set through either constructor or the
 * setter, and reports totp as its sensitive member.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

public class SmartphoneOTPAuthData implements IAuthData
{
	private String m_totp;
	
	public SmartphoneOTPAuthData() {
		m_totp = null;
	}
	
	public SmartphoneOTPAuthData(String otpToken) {
		m_totp = otpToken;
	}
	
	@JsonProperty("totp")
	public String getTOTP() {
		return m_totp;
	}

	@JsonProperty("totp") 
	public void setTOTP(String otpToken) {
		m_totp = otpToken;
	}

	
	@Override
	public void getSensitiveMemberNames(Collection<String> out)
	{
		out.add("totp");
	}
}
