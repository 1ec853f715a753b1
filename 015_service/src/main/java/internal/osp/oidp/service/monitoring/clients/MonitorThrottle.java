/*
 * Counts how often work was throttled because of LDAP load, under one counter name in a
 * CounterMap; reset replaces the map with a new, empty one.
 */
package internal.osp.oidp.service.monitoring.clients;

import internal.atlaslite.jcce.collections.CounterMap;

public class MonitorThrottle
{
	public static final String COUNTER_THROTTLE_LDAP = "{B} LDAP Load";
	private CounterMap m_namedValues;
	
	public MonitorThrottle()
	{
		super();
		reset();
	}

	public void reset()
	{
		m_namedValues = new CounterMap();
	}

	public void throttledDueToLdapLoad()
	{
		m_namedValues.inc(COUNTER_THROTTLE_LDAP);
	}

	public long getThrottledDueToLdapLoad()
	{
		return m_namedValues.get(COUNTER_THROTTLE_LDAP);
	}
}
