/*
 * Maps a PKI challenge string and identifiers for a key pair, subject and serials to and from JSON
 * through Jackson; each getter and setter pair shares one JSON name, and null properties are left
 * out when serializing.
 */
package internal.osp.oidp.aa.rest.pki;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holds PKI challenge data exchanged as JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PkiChallenge 
	{
	///////////////////////////
	// JSON attributes
	///////////////////////////
	
	private String m_challenge;
	private String m_keypairId;
	private String m_subject;
	private String m_serial;
	private String m_certSerial;
	
	//////////////////////////////
	// (JsonProperty) Accessor Methods
	//////////////////////////////
	
	@JsonProperty("challenge") 
	public String getChallenge()
		{  return m_challenge;  }
	
	@JsonProperty("challenge")
	public void setChallenge(String value)
		{  m_challenge = value;  }

	/**
	 * The JSON key is all lower case, keypairid, unlike the camel-case Java property name.
	 */
	@JsonProperty("keypairid")
	public String getKeypairId()
		{  return m_keypairId;  }
	
	@JsonProperty("keypairid")
	public void setKeypairId(String value)
		{  m_keypairId = value;  }

	@JsonProperty("subject")
	public String getSubject()
		{  return m_subject;  }
	
	@JsonProperty("subject")
	public void setSubject(String value)
		{  m_subject = value;  }

	/**
	 * The serial and certSerial keys are held in separate fields and never share a value.
	 */
	@JsonProperty("serial")
	public void setSerial(String value)
		{  m_serial = value;  }
	
	@JsonProperty("serial")
	public String getSerial()
		{  return m_serial;  }

	/**
	 * Unlike keypairid, this JSON key keeps its camel case.
	 */
	@JsonProperty("certSerial")
	public void setCertSerial(String value)
		{  m_certSerial = value;  }
	
	@JsonProperty("certSerial") 
	public String getCertSerial()
		{  return m_certSerial;  }
	}
