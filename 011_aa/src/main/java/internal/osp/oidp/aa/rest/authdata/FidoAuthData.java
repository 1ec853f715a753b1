/*
 * Models a FIDO sign reply as JSON: appId and version strings plus a nested signResponse object.
 * Jackson creates the outer object through the no-arg constructor. It fills the nested
 * FidoSignResponse through its setters, which map clientData, keyHandle, signatureData and
 * authenticatorData one to one.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FidoAuthData implements IAuthData
{
	private String m_appId;
	private String m_version;
	private FidoSignResponse m_signResponse;

	
	public FidoAuthData() {
		
	}
	
	@JsonProperty("appId")
	public String getAppId() {
		return m_appId;
	}
	
	@JsonProperty("appId")
	public void setAppId(String appId) {
		m_appId = appId;
	}


	@JsonProperty("version")
	public void setVersion(String version) {
		this.m_version = version;
	}
	
	@JsonProperty("version")
	public String getVersion() {
		return m_version;
	}

	/**
	 * The JSON name comes from the annotation and not from the method name, so this
	 * getSingResponse/setSingResponse pair is read and written as signResponse.
	 */
	@JsonProperty("signResponse")
	public FidoSignResponse getSingResponse() {
		return m_signResponse;
	}
	
	@JsonProperty("signResponse")
	public void setSingResponse(FidoSignResponse m_signResponse) {
		this.m_signResponse = m_signResponse;
	}

	/**
	 * Protected static nested type with no explicit constructor, so the implicit no-arg
	 * constructor is the one available for creating it from JSON.
	 */
	protected static class FidoSignResponse 
	{
		private String m_clientData;
		private String m_keyHandle;
		private String m_signatureData;
		private String m_authenticatorData;
		
		
		@JsonProperty("clientData")
		public String getClientData() {
			return m_clientData;
		}

		@JsonProperty("clientData")
		public void setClientData(String clientData) {
			m_clientData = clientData;
		}

		@JsonProperty("keyHandle")
		public String getKeyHandle() {
			return m_keyHandle;
		}

		@JsonProperty("keyHandle")
		public void setKeyHandle(String keyHandle) {
			m_keyHandle = keyHandle;
		}

		@JsonProperty("signatureData")
		public String getSignatureData() {
			return m_signatureData;
		}

		@JsonProperty("signatureData")
		public void setSignatureData(String signatureData) {
			m_signatureData = signatureData;
		}

		@JsonProperty("authenticatorData")
		public void setAuthenticatorData(String authenticatorData) {
			this.m_authenticatorData = authenticatorData;
		}
		
		@JsonProperty("authenticatorData")
		public String getAuthenticatorData() {
			return m_authenticatorData;
		}

	}
}
