/*
 * Holds a password as a PasswordHolder under the JSON member answer. PasswordHolderSerializer
 * writes it, PasswordHolderDeserializer reads it, and answer is reported as the sensitive member.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import internal.atlaslite.jcce.crypto.PasswordHolder;

import java.util.Collection;

public class PasswordAuthData implements IAuthData
{
	private PasswordHolder m_password;

	public PasswordAuthData() { 
	
	}

	public PasswordAuthData(PasswordHolder pwd) { 
		m_password = pwd;
	}

	@JsonProperty("answer")
	@JsonSerialize(using=PasswordHolderSerializer.class)
	public PasswordHolder getPassword() {
		return m_password;
	}

	@JsonProperty("answer")
	@JsonDeserialize(using=PasswordHolderDeserializer.class)
	public void setPassword(PasswordHolder pwd) {
		m_password = pwd;
	}
	
	@Override
	public void getSensitiveMemberNames(Collection<String> out)
	{
		out.add("answer");
	}
}
