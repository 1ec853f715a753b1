/*
 * Jackson bean for logon hints, which carry image parameters (height, width, ratio, format) and a
 * policy (liveness detection flag and maximum liveness attempts). Each part is a nested static
 * class whose fields bind to snake_case JSON keys through annotated setter and getter pairs. A
 * part missing from the JSON leaves its field null, and a missing primitive member stays 0 or
 * false. buildString prints both parts one level below the class line.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

public class LogonHints implements HasBuildString
{
	private ImageParams m_imageParams;
	private Policy m_policy;

	@JsonProperty("image_params")
	public void setImageParams(final ImageParams imageParams)
	{
		m_imageParams = imageParams;
	}

	@JsonProperty("image_params")
	public ImageParams getImageParams()
	{
		return m_imageParams;
	}

	@JsonProperty("policy")
	public void setPolicy(final Policy policy)
	{
		m_policy = policy;
	}

	@JsonProperty("policy")
	public Policy getPolicy()
	{
		return m_policy;
	}

	/**
	 * Static nested, so Jackson can create it without an enclosing LogonHints instance.
	 */
	public static class ImageParams
	{
		private int m_height;
		private int m_width;
		/**
		 * The ratio is an int like height and width, and stays 0 when the JSON omits it.
		 */
		private int m_ratio;
		private String m_format;

		@JsonProperty("height")
		public void setHeight(final int height)
		{
			m_height = height;
		}

		@JsonProperty("height")
		public int getHeight()
		{
			return m_height;
		}

		@JsonProperty("width")
		public void setWidth(final int width)
		{
			m_width = width;
		}

		@JsonProperty("width")
		public int getWidth()
		{
			return m_width;
		}

		@JsonProperty("ratio")
		public void setRatio(final int ratio)
		{
			m_ratio = ratio;
		}

		@JsonProperty("ratio")
		public int getRatio()
		{
			return m_ratio;
		}

		@JsonProperty("format")
		public void setFormat(final String format)
		{
			m_format = format;
		}

		@JsonProperty("format")
		public String getFormat()
		{
			return m_format;
		}
	}

	/**
	 * Static nested for the same reason as ImageParams, so Jackson can create it on its own.
	 */
	public static class Policy
	{
		private boolean m_livenessDetection;
		/**
		 * Stays 0 if "max_liveness_attempts" is absent.
		 */
		private int m_maxLivenessAttempts;

		@JsonProperty("liveness_detection")
		public void setLivenessDetection(final boolean livenessDetection)
		{
			m_livenessDetection = livenessDetection;
		}

		/**
		 * Named get rather than is, but the annotation still binds it to "liveness_detection".
		 */
		@JsonProperty("liveness_detection")
		public boolean getLivenessDetection()
		{
			return m_livenessDetection;
		}

		@JsonProperty("max_liveness_attempts")
		public void setMaxLivenessAttempts(final int maxLivenessAttempts)
		{
			m_maxLivenessAttempts = maxLivenessAttempts;
		}

		@JsonProperty("max_liveness_attempts")
		public int getMaxLivenessAttempts()
		{
			return m_maxLivenessAttempts;
		}
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int nesting)
	{
		StringUtil.toStringSimpleClass(sb, this, nesting);
		// Either part may be null when the server sent no hints for it.
		StringUtil.toString(sb, "Image Parameters", getImageParams(), nesting + 1);
		StringUtil.toString(sb, "Policy", getPolicy(), nesting + 1);

		return sb;
	}
}
