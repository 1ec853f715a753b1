/*
 * Carries a card UID and an optional card certificate under the JSON members card_uid and
 * card_cert. The three constructors let callers set neither value, only the UID, or both. Any
 * value a constructor omits stays null.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CardAuthData implements IAuthData
{
	private String m_cardUID;
	private String m_cardCert;
	
	public CardAuthData() {
		m_cardUID = null;
		m_cardCert = null;
	}
	
	public CardAuthData(String cardUID) {
		m_cardUID = cardUID;
		m_cardCert = null;
	}
	
	public CardAuthData(String cardUID, String cardCert) {
		m_cardUID = cardUID;
		m_cardCert = cardCert;
	}
	
	@JsonProperty("card_uid") 
	public String getCardUID() {
		return m_cardUID;
	}
	
	@JsonProperty("card_uid") 
	public void setCardUID(String cardUID) {
		m_cardUID = cardUID;
	}
	
	@JsonProperty("card_cert")
	public String getCardCert() {
		return m_cardCert;
	}
	
	@JsonProperty("card_cert")
	public void setCardCert(String cardCert) {
		m_cardCert = cardCert;
	}
}
