/*
 * Holds the decoded reply of a status REST call: a status text, a version string and two mode
 * flags. Each time the version string is set, it is also turned into a ParsedVersion, and
 * setVersion is where the raw string and its parsed form are kept in step. ParsedVersion tries a
 * five-number pattern first and falls back to a three-number legacy pattern, leaving -1 in every
 * number it could not fill. Both classes render themselves through buildString, and toString
 * starts that rendering at indent zero.
 */
package internal.osp.oidp.aa.configuration.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The response of a Status REST request.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Status implements HasBuildString
{
	/** The OK status */
	public static final String STATUS_OK = "OK";

	/** legacy regex pattern for extracting the three numbers from the version */
	private static final Pattern LEGACY_VERSION_PATTERN = Pattern.compile("(?:([^-]+)-)?([0-9]+)\\.([0-9]+)-([0-9]+)(?:-(.+))?");
	
	/** regex pattern for extracting the numbers from the version */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(?:([^-]+)-)?([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)-([0-9]+)(?:-(.+))?");

	/** The status */
	private String m_status;

	/** the version */
	private String m_version;

	/** true if we are in FIPS mode */
	private boolean m_fipsMode;

	/** true if we are in multi-tenancy mode */
	private boolean m_multiTenacyMode;

	/**
	 * Starts as the parse of an empty string, which matches neither pattern, so getParsedVersion
	 * returns an invalid but non-null value before any version is set.
	 */
	private ParsedVersion m_parsedVersion = new ParsedVersion("");

	@JsonProperty("status")
	public String getStatus()
	{
		return m_status;
	}

	protected void setStatus(String status)
	{
		m_status = status;
	}

	@JsonProperty("version")
	public String getVersion()
	{
		return m_version;
	}

	public Status.ParsedVersion getParsedVersion()
	{
		return m_parsedVersion;
	}

	/**
	 * Replaces the parsed form without touching m_version, so after this call the two need not
	 * agree.
	 */
	public void setParsedVersion(Status.ParsedVersion parsedVersion)
	{
		m_parsedVersion = parsedVersion;
	}

	protected void setVersion(String version)
	{
		m_version = version;

		// When the version is not defined, an empty string is parsed instead, giving the same
		// invalid result as the field's starting value.
		if (StringUtil.isDefined(version))
		{
			m_parsedVersion = new ParsedVersion(version);
		}
		else
		{
			m_parsedVersion = new ParsedVersion("");
		}
	}

	@JsonProperty("fips_mode")
	public boolean isFipsMode()
	{
		return m_fipsMode;
	}

	protected void setFipsMode(boolean fipsMode)
	{
		m_fipsMode = fipsMode;
	}

	@JsonProperty("multitenancy_mode")
	public boolean isMultiTenacyMode()
	{
		return m_multiTenacyMode;
	}

	protected void setMultiTenacyMode(boolean multiTenacyMode)
	{
		m_multiTenacyMode = multiTenacyMode;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		StringUtil.toStringSimpleClass(sb, this, indent);

		StringUtil.toString(sb, "Status", getStatus(), indent + 1);
		StringUtil.toString(sb, "Version", getVersion(), indent + 1);
		StringUtil.toString(sb, "FIPS mode", isFipsMode(), indent + 1);
		StringUtil.toString(sb, "Multitenacy mode", isMultiTenacyMode(), indent + 1);
		
		StringUtil.toString(sb, getParsedVersion(), indent + 1);
		
		return sb;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}

	/**
	 * A class for parsing of the version.  The patterns supported are:
	 * <String>-<MajorVersion>.<MinorVersion>.<ThirdNumber>.<FourthNumber>-<BuildNumber>
	 * and the legacy <String>-<MajorVersion>.<MinorVersion>-<BuildNumber>, each with an optional -<Suffix>.
	 * <p>The parsed version of a Status is never null but is invalid if no version was set.</p> 
	 */
	public static class ParsedVersion implements HasBuildString, HasLoggableName
	{
		private final String m_prefix;

		private final int m_majorVersion;

		private final int m_minorVersion;
		
		private final int m_thirdNumber;
		
		private final int m_fourthNumber;
		
		private final int m_buildNumber;

		private final String m_suffix;

		protected ParsedVersion(String version)
		{
			int majorVersion = -1;
			int minorVersion = -1;
			
			int thirdNumber = -1;
			int fourthNumber = -1;
			
			int buildNumber = -1;

			String prefix = null;
			String suffix = null;

			Matcher m = VERSION_PATTERN.matcher(version);

			// matches() must consume the whole string, so text after the build number that is not
			// introduced by a hyphen makes the pattern fail.
			if (m.matches())
			{
				prefix = m.group(1);
				majorVersion = StringUtil.parseInt(m.group(2), -1);
				minorVersion = StringUtil.parseInt(m.group(3), -1);
				thirdNumber = StringUtil.parseInt(m.group(4), -1);
				fourthNumber = StringUtil.parseInt(m.group(5), -1);
				buildNumber = StringUtil.parseInt(m.group(6), -1);
				suffix = m.group(7);
			}
			else
			{
				// check for the legacy format
				Matcher matcher = LEGACY_VERSION_PATTERN.matcher(version);
				
				if (matcher.matches())
				{
					prefix = matcher.group(1);
					majorVersion = StringUtil.parseInt(matcher.group(2), -1);
					minorVersion = StringUtil.parseInt(matcher.group(3), -1);
					
					buildNumber = StringUtil.parseInt(matcher.group(4), -1);
					suffix = matcher.group(5);
				}
			}

			m_prefix = prefix;
			m_majorVersion = majorVersion;
			m_minorVersion = minorVersion;
			m_thirdNumber = thirdNumber;
			m_fourthNumber = fourthNumber;
			m_buildNumber = buildNumber;
			m_suffix = suffix;
		}

		public boolean isValid()
		{
			// Major must be above zero, while minor and build may be zero, so "0.5-1" parses but
			// is invalid. The third and fourth numbers are not checked, which lets a legacy
			// version be valid.
			return getMajorVersion() > 0 && getMinorVersion() >= 0 && getBuildNumber() >= 0;
		}

		public String getPrefix()
		{
			return m_prefix;
		}

		public int getMajorVersion()
		{
			return m_majorVersion;
		}

		public int getMinorVersion()
		{
			return m_minorVersion;
		}

		public int getThirdNumber()
		{
			return m_thirdNumber;
		}

		public int getFourthNumber()
		{
			return m_fourthNumber;
		}

		public int getBuildNumber()
		{
			return m_buildNumber;
		}

		public String getSuffix()
		{
			return m_suffix;
		}

		@Override
		public String getLoggableName()
		{
			StringBuilder str = new StringBuilder();

			if (StringUtil.isDefined(getPrefix()))
			{
				str.append(getPrefix()).append('-');
			}

			str.append(getMajorVersion()).append('.').append(getMinorVersion()).append('-').append(getBuildNumber());

			if (StringUtil.isDefined(getSuffix()))
			{
				str.append('-').append(getSuffix());
			}

			return str.toString();
		}
		
		@Override
		public StringBuilder buildString(StringBuilder sb, int indent)
		{
			// The class header goes at the given indent and every field one level deeper, matching
			// the layout of the outer buildString.
			StringUtil.toStringSimpleClass(sb, this, indent);
			
			StringUtil.toString(sb, "Valid", isValid(), indent + 1);
			StringUtil.toString(sb, "Prefix", getPrefix(), indent + 1);
			StringUtil.toString(sb, "Major version", getMajorVersion(), indent + 1);
			StringUtil.toString(sb, "Minor version", getMinorVersion(), indent + 1);
			StringUtil.toString(sb, "Third number", getThirdNumber(), indent + 1);
			StringUtil.toString(sb, "Fourth number", getFourthNumber(), indent + 1);
			StringUtil.toString(sb, "Build number", getBuildNumber(), indent + 1);
			StringUtil.toString(sb, "Suffix", getSuffix(), indent + 1);
			
			return sb;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public final String toString()
		{
			return buildString(new StringBuilder(), 0).toString();
		}
	}
}
