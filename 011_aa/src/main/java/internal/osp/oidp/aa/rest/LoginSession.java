/*
 * A JSON bean for a login session's user id, user name and repository name, filled by Jackson
 * through the annotated accessors with unknown members skipped. getNonSensitiveMemberNames lists
 * the same JSON names for callers that keep a collection of non-sensitive member names.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;

/**
 * The data of a login session as read from the server: the user it belongs to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginSession implements HasBuildString
{
	private String m_userId;
	private String m_username;
	private String m_repositoryName;

	/**
	 * Adds the names of the non-sensitive members to a collection of names.
	 */
	public static void getNonSensitiveMemberNames(Collection<String> names)
	{
		// These strings must match the @JsonProperty names below, or a renamed member drops out of
		// the list. With a List argument, calling twice adds each name twice; a Set keeps one of
		// each.
		names.add("user_id");
		names.add("user_name");
		names.add("repo_name");
	}

	@JsonProperty("user_id")
	public String getUserId()
	{
		return m_userId;
	}

	@JsonProperty("user_id")
	public void setUserId(String userId)
	{
		m_userId = userId;
	}

	@JsonProperty("user_name")
	public String getUsername()
	{
		return m_username;
	}

	@JsonProperty("user_name")
	public void setUsername(String username)
	{
		m_username = username;
	}

	@JsonProperty("repo_name")
	public String getRepositoryName()
	{
		return m_repositoryName;
	}

	@JsonProperty("repo_name")
	public void setRepositoryName(String repositoryName)
	{
		m_repositoryName = repositoryName;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		// Writes the class name, then the three members at indent + 1, in the order id, name,
		// repository.
		StringUtil.toStringSimpleClass(sb, this, indent);
		StringUtil.toString(sb, "User identifier", getUserId(), indent + 1);
		StringUtil.toString(sb, "Username", getUsername(), indent + 1);
		StringUtil.toString(sb, "Repository name", getRepositoryName(), indent + 1);
		return sb;
	}

	@Override
	public final String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}
}
