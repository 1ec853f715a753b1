/*
 * Carries a fingerprint capture as JSON. The outer object has one member, capture, which holds a
 * FingerprintCaptuteData with a status, image geometry, the image itself and an ISO string. The
 * nested class uses NON_NULL inclusion and boxed Integer fields, so numbers that were never set
 * are left out of the output instead of being written as 0. getSensitiveMemberNames names the
 * nested Image member, not the outer capture member.
 */
package internal.osp.oidp.aa.rest.authdata;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

/**
 * Only "Image" is reported as sensitive, matching the JSON member "Image"; the case must match
 * wherever names are compared.
 */
public class FingerprintAuthData implements IAuthData
{
	private FingerprintCaptuteData m_capture;
	
	@JsonProperty("capture")
	public FingerprintCaptuteData getCapture() {
		return m_capture;
	}
	
	@JsonProperty("capture")
	public void setCapture(FingerprintCaptuteData capture) {
		m_capture = capture;
	}
	
	@JsonInclude(JsonInclude.Include.NON_NULL)	
	protected static class FingerprintCaptuteData
	{
		private String m_captureStatus;		
		/**
		 * Boxed Integer rather than int, so a number missing from the input stays null and
		 * NON_NULL then omits it. With int, it would come out as 0.
		 */
		private Integer m_width;
		private Integer m_height;
		private Integer m_dpi;
		private Integer m_bitsPerPixel;
		private Integer m_bytesPerLine;
		private String m_image;
		private String m_iso;
		
		/**
		 * Explicit no-arg constructor used when the nested object is created from its JSON
		 * members.
		 */
		public FingerprintCaptuteData() {
			
		}
		
		@JsonProperty("captureStatus")
		public String getCaptureStatus() {
			return m_captureStatus;
		}
		
		@JsonProperty("captureStatus")
		public void setCaptureStatus(String captureStatus) {
			m_captureStatus = captureStatus;
		}

		@JsonProperty("Width")
		public Integer getWidth() {
			return m_width;
		}

		@JsonProperty("Width")
		public void setWidth(Integer width) {
			m_width = width;
		}

		@JsonProperty("Height")
		public Integer getHeight() {
			return m_height;
		}
		
		@JsonProperty("Height")
		public void setHeight(Integer height) {
			m_height = height;
		}

		@JsonProperty("Dpi")
		public Integer getDpi() {
			return m_dpi;
		}
		@JsonProperty("Dpi")
		public void setDpi(Integer dpi) {
			m_dpi = dpi;
		}

		
		@JsonProperty("BitsPerPixel")
		public Integer getBitsPerPixel() {
			return m_bitsPerPixel;
		}
		
		@JsonProperty("BitsPerPixel")
		public void setBitsPerPixel(Integer bitsPerPixel) {
			m_bitsPerPixel = bitsPerPixel;
		}
		
		@JsonProperty("BytesPerLine")
		public Integer getBytesPerLine() {
			return m_bytesPerLine;
		}
		
		@JsonProperty("BytesPerLine")
		public void setBytesPerLine(Integer bytesPerLine) {
			m_bytesPerLine = bytesPerLine;
		}
		
		@JsonProperty("Image")
		public String getImage() {
			return m_image;
		}
		
		@JsonProperty("Image")
		public void setImage(String image) {
			m_image = image;
		}
		
		@JsonProperty("ISO")
		public String getIso() {
			return m_iso;
		}
		
		@JsonProperty("ISO")
		public void setIso(String iso) {
			m_iso = iso;
		}
	}

	/**
	 * Adds only the bare name Image. The outer member capture is not listed, so the reported name
	 * refers to the member inside the nested object.
	 */
	@Override
	public void getSensitiveMemberNames(Collection<String> out)
	{
		out.add("Image");
	}
}
