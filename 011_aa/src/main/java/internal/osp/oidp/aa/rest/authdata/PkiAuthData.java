/*
 * Holds the fields of a PKI exchange as JSON: a signature with its padding and hash, a card reader
 * id, card certificate and UID, a key pair id and a subject. Class-level NON_NULL inclusion leaves
 * out every string that was not set. readerid is a primitive int, so it is written in every case,
 * as 0 if never set.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PkiAuthData implements IAuthData
{
	private String m_signature;
	private String m_padding;
	private String m_hash;
	
	/**
	 * Primitive int, so NON_NULL cannot omit it, and input without readerid leaves it at 0.
	 */
	private int m_readerId;
	private String m_cardCert;
	private String m_cardUid;
	private String m_keypairId;

	private String m_subject;
	
	@JsonProperty("signature")
	public String getSignature() {
		return m_signature;
	}

	@JsonProperty("signature")
	public void setSignature(String signeddata) {
		m_signature = signeddata;
	}

	@JsonProperty("padding")
	public String getPadding() {
		return m_padding;
	}
	
	@JsonProperty("padding")
	public void setPadding(String padding) {
		this.m_padding = padding;
	}
	
	@JsonProperty("hash")
	public String getHash() {
		return m_hash;
	}

	@JsonProperty("hash")
	public void setHash(String hash) {
		this.m_hash = hash;
	}

	@JsonProperty("readerid")
	public void setReaderId(int readerId) {
		this.m_readerId = readerId;
	}

	@JsonProperty("readerid")
	public int getReaderId() {
		return m_readerId;
	}

	/**
	 * The JSON name here is cardCert in camel case, unlike card_cert in CardAuthData.
	 */
	@JsonProperty("cardCert")
	public void setCardCert(String cert) {
		this.m_cardCert = cert;
	}

	@JsonProperty("cardCert")
	public String getCardCert() {
		return m_cardCert;
	}
	
	@JsonProperty("cardUid")
	public void setCardUid(String uid) {
		m_cardUid = uid;
	}

	@JsonProperty("cardUid")
	public String getCardUid() {
		return m_cardUid;
	}
	
	@JsonProperty("keypairid")
	public void setKeypairId(String id) {
		m_keypairId = id;
	}

	@JsonProperty("keypairid")
	public String getKeypairId() {
		return m_keypairId;
	}

	@JsonProperty("subject")
	public void setSubject(String subject) {
		m_subject = subject;
	}
	
	@JsonProperty("subject")
	public String getSubject() {
		return m_subject;
	}
}
