/*
 * Holds one string bound to the JSON member bio_wsq and reports no sensitive members.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HANISAuthData implements IAuthData
{
	private String m_bioWsq;	
	
	@JsonProperty("bio_wsq")
	public String getBioWsq() {
		return m_bioWsq;
	}
	@JsonProperty("bio_wsq")
	public void setBioWsq(String bioWsq) {
		m_bioWsq = bioWsq;
	}
}
