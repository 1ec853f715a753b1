/*
 * Holds a signature with a digest name and a hash name as the JSON members signature, digest_name
 * and hash_name. The no-arg constructor leaves all three null, and the three-argument constructor
 * sets them in that order. No members are reported as sensitive.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TouchIDAuthData implements IAuthData
{
	private String signature;
	private String digestName;
	private String hashName;

	public TouchIDAuthData() {
		signature = null;
		digestName = null;
		hashName = null;
	}

	public TouchIDAuthData(String inSignature, String inDigestName, String inHashName) {
		signature = inSignature;
		digestName = inDigestName;
		hashName = inHashName;
	}

	
	@JsonProperty("signature")
	public String getSignature() {
		return signature;
	}

	
	@JsonProperty("signature") 
	public void setSignature(String inSignature) {
		signature = inSignature;
	}
	
	@JsonProperty("digest_name")
	public void setDigestName(String inDigestName) {
		digestName = inDigestName;
	}
	
	@JsonProperty("digest_name")
	public String getDigestName() {
		return digestName;
	}
	
	@JsonProperty("hash_name")
	public void setHashName(String inHashName) {
		hashName = inHashName;
	}
	
	@JsonProperty("hash_name")
	public String getHashName() {
		return hashName;
	}
}
