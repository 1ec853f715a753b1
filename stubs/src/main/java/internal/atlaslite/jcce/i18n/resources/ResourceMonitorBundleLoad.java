// Replaces outside code: internal.atlaslite.jcce.i18n.resources.ResourceMonitorBundleLoad, written from its callers.
package internal.atlaslite.jcce.i18n.resources;

/**
 * One attempt by the resource manager to load a bundle file, kept for monitoring.
 */
public class ResourceMonitorBundleLoad
{
	private final long m_time;
	private final String m_type;
	private final boolean m_success;
	private final String m_path;

	public ResourceMonitorBundleLoad(long time, String type, boolean success, String path)
	{
		m_time = time;
		m_type = type;
		m_success = success;
		m_path = path;
	}

	/** @return when the load happened, in milliseconds since the epoch. */
	public long getTime()
	{
		return m_time;
	}

	/** @return "classpath" or "file". */
	public String getType()
	{
		return m_type;
	}

	public boolean isSuccess()
	{
		return m_success;
	}

	public String getPath()
	{
		return m_path;
	}
}
