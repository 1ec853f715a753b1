/*
 * Holds the list of logon chains from the "chains" JSON member. getChains returns a read-only view
 * of the list, and setChains refills that same list through CollectionUtil.copy.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class LogonChains implements HasBuildString
{
	/**
	 * The list is final and only refilled, so a view returned earlier by getChains shows later
	 * setChains contents.
	 */
	private final Collection<LogonChain> m_chains;

	public LogonChains()
	{
		m_chains = new ArrayList<>();
	}

	@JsonProperty("chains")
	public Collection<? extends LogonChain> getChains()
	{
		return Collections.unmodifiableCollection(m_chains);
	}

	public void setChains(final Collection<? extends LogonChain> chains)
	{
		CollectionUtil.copy(m_chains, chains);
	}

	@Override
	public StringBuilder buildString(final StringBuilder sb, final int nesting)
	{
		StringUtil.toStringSimpleClass(sb, this, nesting);
		// The chains are printed one level below the class line.
		StringUtil.toString(sb, getChains(), nesting + 1);

		return sb;
	}

	@Override
	public final String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}
}
