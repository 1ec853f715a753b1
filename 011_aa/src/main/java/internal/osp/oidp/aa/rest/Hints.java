/*
 * A JSON bean for the two URL members of a hints object, filled by Jackson through the annotated
 * accessors. buildString produces an indented dump that toString reuses.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * The "hints" member of a logon session: the URLs the user is sent to for out-of-band methods.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Hints implements HasBuildString
{
	private String m_url;
	/**
	 * Bound to "url_in_current_site". Because the Java name differs from the JSON name, only the
	 * annotations keep the mapping if the accessors are renamed.
	 */
	private String m_urlInCurrentSite;

	@JsonProperty("url")
	public String getUrl()
	{
		return m_url;
	}

	@JsonProperty("url")
	public void setUrl(String url)
	{
		m_url = url;
	}

	@JsonProperty("url_in_current_site")
	public String getUrlInCurrentSite()
	{
		return m_urlInCurrentSite;
	}

	@JsonProperty("url_in_current_site")
	public void setUrlInCurrentSite(String urlInCurrentSite)
	{
		m_urlInCurrentSite = urlInCurrentSite;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		// Class name at the given indent, each member one level deeper; null members are passed to
		// StringUtil as they are.
		StringUtil.toStringSimpleClass(sb, this, indent);
		StringUtil.toString(sb, "URL", getUrl(), indent + 1);
		StringUtil.toString(sb, "URL in current site", getUrlInCurrentSite(), indent + 1);
		return sb;
	}

	@Override
	public final String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}
}
