// Replaces outside code: internal.atlaslite.jcce.logging.DriverContext, written from its callers.
package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.logging.driver.IAuditingDriverEx;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What drivers get from their environment: a logger for their own problems, a directory for
 * their files, and the table of drivers that driver sets created with this context may share.
 */
public class DriverContext
{
	private final CommonLogger m_logger;
	private final File m_workDirectory;
	private final List<SharedDriver> m_shared = new ArrayList<SharedDriver>();

	public DriverContext(CommonLogger logger)
	{
		this(logger, null);
	}

	/**
	 * @param logger logs the drivers' own problems.
	 * @param workDirectory where drivers put files that their configuration does not place;
	 *        null for the system temporary directory.
	 */
	public DriverContext(CommonLogger logger, File workDirectory)
	{
		m_logger = (logger == null) ? NullCommonLogger.INSTANCE : logger;
		m_workDirectory = (workDirectory == null) ? new File(System.getProperty("java.io.tmpdir")) : workDirectory;
	}

	public CommonLogger getLogger()
	{
		return m_logger;
	}

	public File getWorkDirectory()
	{
		return m_workDirectory;
	}

	/** @return a shared driver that can serve the configuration (its use count raised), or null. */
	synchronized IAuditingDriverEx acquireShared(ConfigDriver config)
	{
		if (!config.isAllowSharing())
			return null;
		for (SharedDriver s : m_shared)
		{
			if (s.m_driver.getConfig().isAllowSharing() && s.m_driver.isShareable(config))
			{
				s.m_users++;
				return s.m_driver;
			}
		}
		return null;
	}

	synchronized void addShared(IAuditingDriverEx driver)
	{
		SharedDriver s = new SharedDriver(driver);
		s.m_users = 1;
		m_shared.add(s);
	}

	/** @return true when the driver is no longer used and should be shut down. */
	synchronized boolean releaseShared(IAuditingDriverEx driver)
	{
		for (SharedDriver s : m_shared)
		{
			if (s.m_driver == driver)
			{
				if (--s.m_users <= 0)
				{
					m_shared.remove(s);
					return true;
				}
				return false;
			}
		}
		return true;
	}

	synchronized int getUsageCount(IAuditingDriverEx driver)
	{
		for (SharedDriver s : m_shared)
		{
			if (s.m_driver == driver)
				return s.m_users;
		}
		return 1;
	}

	private static final class SharedDriver
	{
		private final IAuditingDriverEx m_driver;
		private int m_users;

		SharedDriver(IAuditingDriverEx driver)
		{
			m_driver = driver;
		}
	}
}
