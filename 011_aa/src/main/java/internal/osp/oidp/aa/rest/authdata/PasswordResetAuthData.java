/*
 * Carries the current password, a new password and a confirmation as plain strings under the JSON
 * members answer, new_password and confirmation. The only constructor takes all three values in
 * that order. getSensitiveMemberNames lists the same three names, so each member is reported as
 * sensitive.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

public class PasswordResetAuthData implements IAuthData
{
	private String m_password;
	private String m_newPassword;
	private String m_confirmation;

	public PasswordResetAuthData(String password, String newPassword, String confirmation) 
	{ 
		m_password = password;
		m_newPassword = newPassword;
		m_confirmation = confirmation;
	}

	@JsonProperty("answer")
	public String getPassword() {
		return m_password;
	}

	@JsonProperty("answer")
	public void setPassword(String password) {
		m_password = password;
	}

	@JsonProperty("new_password")
	public void setNewPassword(String newpass) {
		m_newPassword = newpass;
	}

	@JsonProperty("new_password")
	public String getNewPassword() {
		return m_newPassword;
	}
	
	@JsonProperty("confirmation")
	public void setConfirmation(String confirm) {
		m_confirmation = confirm;
	}

	@JsonProperty("confirmation")
	public String getConfirmation() {
		return m_confirmation;
	}
	
	@Override
	public void getSensitiveMemberNames(Collection<String> out)
	{
		out.add("answer");
		out.add("new_password");
		out.add("confirmation");
	}
}
