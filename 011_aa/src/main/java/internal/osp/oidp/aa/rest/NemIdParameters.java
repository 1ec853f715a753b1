/*
 * Holds seven string values that Jackson maps to and from upper-case JSON member names such as
 * SP_CERT and DIGEST_SIGNATURE. Each setter and getter pair carries the same @JsonProperty name,
 * so a value is read and written under one key. Nothing is checked or changed on the way in or
 * out, and any value never set stays null.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Has no explicit constructor, so Jackson can create instances through the implicit no-argument
 * constructor and then fill each member through its setter.
 */
public class NemIdParameters
{
	private String m_spCert;
	private String m_signProperties;
	private String m_clientFlow;
	private String m_timestamp;
	private String m_language;
	private String m_paramsDigest;
	private String m_digestSignature;

	/**
	 * The name here must match the one on the getter, or reading and writing would use different
	 * JSON keys.
	 */
	@JsonProperty("SP_CERT")
	public void setSpCert(String spCert)
	{
		m_spCert = spCert;

		return;
	}

	@JsonProperty("SP_CERT")
	public String getSpCert()
	{
		return m_spCert;
	}

	@JsonProperty("SIGN_PROPERTIES")
	public void setSignProperties(String signProperties)
	{
		m_signProperties = signProperties;

		return;
	}

	@JsonProperty("SIGN_PROPERTIES")
	public String getSignProperties()
	{
		return m_signProperties;
	}

	@JsonProperty("CLIENTFLOW")
	public void setClientFlow(String clientFlow)
	{
		m_clientFlow = clientFlow;

		return;
	}

	@JsonProperty("CLIENTFLOW")
	public String getClientFlow()
	{
		return m_clientFlow;
	}

	@JsonProperty("TIMESTAMP")
	public void setTimestamp(String timestamp)
	{
		m_timestamp = timestamp;

		return;
	}

	@JsonProperty("TIMESTAMP")
	public String getTimestamp()
	{
		return m_timestamp;
	}

	@JsonProperty("LANGUAGE")
	public void setLanguage(String language)
	{
		m_language = language;

		return;
	}

	@JsonProperty("LANGUAGE")
	public String getLanguage()
	{
		return m_language;
	}

	@JsonProperty("PARAMS_DIGEST")
	public void setParamsDigest(String paramsDigest)
	{
		m_paramsDigest = paramsDigest;

		return;
	}

	@JsonProperty("PARAMS_DIGEST")
	public String getParamsDigest()
	{
		return m_paramsDigest;
	}

	@JsonProperty("DIGEST_SIGNATURE")
	public void setDigestSignature(String digestSignature)
	{
		m_digestSignature = digestSignature;

		return;
	}

	@JsonProperty("DIGEST_SIGNATURE")
	public String getDigestSignature()
	{
		return m_digestSignature;
	}
}
