/*
 * Wraps one face image string, read and written as the JSON member face_img; no members are
 * reported as sensitive.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FaceAuthData implements IAuthData
{
	private String m_faceImage;
	
	@JsonProperty("face_img")
	public String getFaceImage() {
		return m_faceImage;
	}

	@JsonProperty("face_img") 
	public void setFaceImage(String faceImage) {
		m_faceImage = faceImage;
	}
}
