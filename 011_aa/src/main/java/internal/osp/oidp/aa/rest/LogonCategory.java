/*
 * Mutable Jackson bean for a logon category holding an id, a name and a description. Each field
 * has a getter and setter pair bound to the same JSON key. buildString prints all three one
 * nesting level below the class name.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

public class LogonCategory implements HasBuildString
{
	private String m_id;
	private String m_name;
	private String m_description;

	@JsonProperty("id")
	public String getId()
	{
		return m_id;
	}

	@JsonProperty("name")
	public String getName()
	{
		return m_name;
	}

	/**
	 * The JSON key and the accessor names use "desc", while the backing field is m_description.
	 */
	@JsonProperty("desc")
	public String getDesc()
	{
		return m_description;
	}

	@JsonProperty("id")
	public void setId(String id)
	{
		m_id = id;
	}

	@JsonProperty("name")
	public void setName(String name)
	{
		m_name = name;
	}

	@JsonProperty("desc")
	public void setDesc(String desc)
	{
		m_description = desc;
	}


	@Override
	public StringBuilder buildString(StringBuilder sb, int nesting)
	{
		StringUtil.toStringSimpleClass(sb, this, nesting);
		StringUtil.toString(sb, "id", getId(), nesting + 1);
		StringUtil.toString(sb, "name", getName(), nesting + 1);
		StringUtil.toString(sb, "desc", getDesc(), nesting + 1);

		return sb;
	}

	@Override
	public final String toString()
	{
		// Final, so any change to the text goes through buildString, starting at nesting 0.
		return buildString(new StringBuilder(), 0).toString();
	}
}
