/*
 * A JSON bean for one group entry with a name and a DN, plus an indented text dump through
 * buildString that toString reuses.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * A group of a user, as listed in the "user_groups" member of the user data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group implements HasBuildString
{
	/**
	 * Null until the "name" member is read. Unknown members in the JSON are skipped by the class
	 * annotation rather than failing the parse.
	 */
	private String m_name;
	private String m_dn;

	@JsonProperty("name")
	public String getName()
	{
		return m_name;
	}

	@JsonProperty("name")
	public void setName(String name)
	{
		m_name = name;
	}

	@JsonProperty("dn")
	public String getDn()
	{
		return m_dn;
	}

	@JsonProperty("dn")
	public void setDn(String dn)
	{
		m_dn = dn;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		// Writes the class name at the given indent, then each member one level deeper; toString
		// starts at indent 0.
		StringUtil.toStringSimpleClass(sb, this, indent);
		StringUtil.toString(sb, "Name", getName(), indent + 1);
		StringUtil.toString(sb, "DN", getDn(), indent + 1);
		return sb;
	}

	@Override
	public final String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}
}
