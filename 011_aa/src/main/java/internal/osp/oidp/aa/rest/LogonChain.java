package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.auth.NaafMethodInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A logon chain whose methods are held twice, as identifiers and as method instances; the two
 * collections are meant to stay in step.
 */
public class LogonChain implements HasBuildString
{
	private final Collection<String> m_methodIds;
	private final Collection<NaafMethodInstance> m_methods;
	private boolean m_enabled;
	private int m_position;
	private boolean m_trusted;
	private String m_name;
	private String m_shortName;
	private String m_riskLevel;

	public LogonChain()
	{
		m_methodIds = new ArrayList<>();
		m_methods = new ArrayList<>();
	}

	/**
	 * The JSON "methods" member carries identifiers, not instances; the returned view cannot be
	 * modified by callers.
	 */
	@JsonProperty("methods")
	public Collection<? extends String> getMethodIds()
	{
		return Collections.unmodifiableCollection(m_methodIds);
	}

	@JsonProperty("methods")
	public void setMethodIds(final Collection<? extends String> methodIds)
	{
		// The identifiers are copied twice here; the second copy gives the same contents.
		internalSetMethodIds(methodIds);
		CollectionUtil.copy(m_methodIds, methodIds);

		// Set the method instances based on the method identifiers.
		if (!CollectionUtil.isEmpty(methodIds))
		{
			// Convert the method identifiers into method instances.
			final Collection<NaafMethodInstance> methodInstances = new ArrayList<>(methodIds.size());
			// Each identifier becomes an instance through NaafMethodInstance.getInstance, so the
			// order of the identifiers is kept.
			for (final String methodId : methodIds)
			{
				methodInstances.add(NaafMethodInstance.getInstance(methodId));
			}

			// Set the method instances.
			internalSetMethods(methodInstances); // Don't make this call to setMethods(), as it will attempt to set the method IDs all over again!
		}
		else
		{
			// The method IDs array is empty, so just empty out the method instances array.
			internalSetMethods(null); // Don't make this call to setMethods(), as it will attempt to set the method IDs all over again!
		}
	}

	/**
	 * Copies the identifiers only, leaving the instances alone; setMethods calls this so the two
	 * setters do not call each other.
	 */
	protected void internalSetMethodIds(final Collection<? extends String> methodIds)
	{
		CollectionUtil.copy(m_methodIds, methodIds);
	}

	public Collection<? extends NaafMethodInstance> getMethods()
	{
		return Collections.unmodifiableCollection(m_methods);
	}

	public void setMethods(final Collection<? extends NaafMethodInstance> methods)
	{
		// The instances are stored first, then the identifiers are derived from them, one for each
		// instance in order.
		internalSetMethods(methods);
		if (!CollectionUtil.isEmpty(methods))
		{
			// Convert the method instances into method identifiers.
			final Collection<String> methodIds = new ArrayList<>(methods.size());
			for (final NaafMethodInstance method : methods)
			{
				methodIds.add(method.getMethodIdentifier());
			}

			// Set the method identifiers.
			internalSetMethodIds(methodIds); // Don't make this call to setMethodIds(), as it will attempt to set the method instances all over again!
		}
		else
		{
			// The methods array is empty, so just empty out the method IDs array.
			internalSetMethodIds(null); // Don't make this call to setMethodIds(), as it will attempt to set the method instances all over again!
		}
	}

	/**
	 * Sets the methods collection.
	 * @param methods The methods collection.
	 */
	protected void internalSetMethods(final Collection<? extends NaafMethodInstance> methods)
	{
		// Copies the instances only; setMethodIds calls this for the same reason that setMethods
		// calls internalSetMethodIds.
		CollectionUtil.copy(m_methods, methods);
	}

	/**
	 * Gets whether or not this is a trusted chain.
	 * @return <code>true</code> if this trusted chain, or <code>false</code> otherwise.
	 */
	@JsonProperty("is_trusted")
	public boolean isTrusted()
	{
		return m_trusted;
	}

	/**
	 * Sets whether or not this is a trusted chain.
	 * @param trusted <code>true</code> if this trusted chain, or <code>false</code> otherwise.
	 */
	public void setTrusted(final boolean trusted)
	{
		m_trusted = trusted;
	}

	/**
	 * Gets the name.
	 * @return The name.
	 */
	@JsonProperty("name")
	public String getName()
	{
		return m_name;
	}

	/**
	 * Sets the name.
	 * @param name The name.
	 */
	public void setName(final String name)
	{
		m_name = name;
	}

	/**
	 * Gets the short name.
	 * @return The short name.
	 */
	@JsonProperty("short_name")
	public String getShortName()
	{
		return m_shortName;
	}

	/**
	 * Sets the short name.
	 * @param shortName The short name.
	 */
	public void setShortName(final String shortName)
	{
		m_shortName = shortName;
	}

	/**
	 * Gets the enabled state.
	 * @return The enabled state.
	 */
	@JsonProperty("is_enabled")
	public boolean isEnabled()
	{
		return m_enabled;
	}

	/**
	 * Sets the enabled state.
	 * @param enabled The enabled state.
	 */
	public void setEnabled(final boolean enabled)
	{
		m_enabled = enabled;
	}

	/**
	 * Gets the chain position.
	 * @return The chain position.
	 */
	@JsonProperty("position")
	public int getPosition()
	{
		return m_position;
	}

	/**
	 * Sets the chain position.
	 * @param position The chain position.
	 */
	public void setPosition(final int position)
	{
		m_position = position;
	}

	@JsonProperty("risk_level")
	public String getRiskLevel()
	{
		return m_riskLevel;
	}

	public void setRiskLevel(final String riskLevel)
	{
		m_riskLevel = riskLevel;
	}

	@Override
	public StringBuilder buildString(final StringBuilder sb, final int nesting)
	{
		StringUtil.toStringSimpleClass(sb, this, nesting);
		StringUtil.toString(sb, "Position", getPosition(), nesting + 1);
		StringUtil.toString(sb, "Enabled", isEnabled(), nesting + 1);
		// The Methods block is printed only when there are instances, and it lists each one by its
		// identifier.
		if (!getMethods().isEmpty())
		{
			sb.append(StringUtil.getSpaces(nesting + 1)).append("Methods:\n");
			for (final NaafMethodInstance method : getMethods())
			{
				sb.append(StringUtil.getSpaces(nesting + 2)).append(method.getMethodIdentifier()).append('\n');
			}
		}
		StringUtil.toString(sb, "Trusted", isTrusted(), nesting + 1);
		StringUtil.toString(sb, "Name", getName(), nesting + 1);
		StringUtil.toString(sb, "Short name", getShortName(), nesting + 1);
		StringUtil.toString(sb, "Risk level", getRiskLevel(), nesting + 1);
		return sb;
	}

	@Override
	public final String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}
}
