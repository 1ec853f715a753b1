// Replaces outside code: internal.atlaslite.jcce.logging.DriverSet, written from its callers.
package internal.atlaslite.jcce.logging;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.driver.IAuditingDriverEx;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * The drivers that log entries and audit events go to. Drivers are made by class name from their
 * configuration; a driver whose configuration allows sharing is shared with other driver sets of
 * the same context whose configuration is equal.
 */
public class DriverSet
{
	private final String m_configurationFolder;
	private final List<Handle> m_handles = new CopyOnWriteArrayList<Handle>();

	/**
	 * @param configurationFolder the folder of the logging configuration, may be null.
	 */
	public DriverSet(String configurationFolder)
	{
		m_configurationFolder = configurationFolder;
	}

	public String getConfigurationFolder()
	{
		return m_configurationFolder;
	}

	/**
	 * Makes (or shares) the driver of the configuration and adds it to the set.
	 *
	 * @param loader loads the driver class; null for this class's loader.
	 * @param className the driver class; it has a public constructor (configuration, DriverContext).
	 * @return the handle that removes the driver again.
	 */
	public DriverHandle register(ClassLoader loader, String className, ConfigDriver config, DriverContext context) throws CoreException
	{
		IAuditingDriverEx driver = context.acquireShared(config);
		if (driver == null)
		{
			driver = newDriver(loader, className, config, context);
			if (config.isAllowSharing())
				context.addShared(driver);
		}
		Handle handle = new Handle(config.getId(), driver, context);
		m_handles.add(handle);
		return handle;
	}

	private static IAuditingDriverEx newDriver(ClassLoader loader, String className, ConfigDriver config, DriverContext context)
		throws CoreException
	{
		try
		{
			Class<?> cls = Class.forName(className, true, (loader != null) ? loader : DriverSet.class.getClassLoader());
			if (!IAuditingDriverEx.class.isAssignableFrom(cls))
				throw new CoreInitializationException("Logging driver class " + className + " does not implement " + IAuditingDriverEx.class.getName());
			for (Constructor<?> ctor : cls.getConstructors())
			{
				Class<?>[] p = ctor.getParameterTypes();
				if (p.length == 2 && p[0].isInstance(config) && p[1].isAssignableFrom(DriverContext.class))
					return (IAuditingDriverEx) ctor.newInstance(config, context);
			}
			throw new CoreInitializationException("Logging driver class " + className + " has no constructor for " + config.getClass().getName());
		}
		catch (InvocationTargetException e)
		{
			if (e.getCause() instanceof CoreException)
				throw (CoreException) e.getCause();
			throw new CoreInitializationException("Error creating logging driver " + className, e.getCause());
		}
		catch (ReflectiveOperationException | LinkageError e)
		{
			throw new CoreInitializationException("Unable to create logging driver " + className, e);
		}
	}

	/**
	 * Removes the drivers of the handles; a driver no longer used by any set is shut down.
	 */
	public void deRegister(Collection<? extends DriverHandle> handles) throws CoreException
	{
		for (DriverHandle h : new ArrayList<DriverHandle>(handles))
		{
			if (h instanceof Handle && m_handles.remove(h))
			{
				Handle handle = (Handle) h;
				if (handle.m_context.releaseShared(handle.m_driver))
					handle.m_driver.shutdown();
			}
		}
	}

	public Collection<DriverHandle> getAllDriverHandles()
	{
		return new ArrayList<DriverHandle>(m_handles);
	}

	/** @return the driver's monitoring data (its id, class and use count first). */
	public Map<String, Object> populateMonitorData(DriverHandle handle)
	{
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		if (handle instanceof Handle)
		{
			IAuditingDriverEx driver = ((Handle) handle).m_driver;
			data.put("id", handle.getId());
			data.put("class", driver.getClass().getName());
			data.put("usageCount", handle.getUsageCount());
			driver.populateMonitorData(data);
		}
		return data;
	}

	public void resetMonitorData()
	{
		for (Handle h : m_handles)
			h.m_driver.resetMonitorData();
	}

	/** @return the most verbose level of the drivers, OFF when there is none. */
	public Level getLevel()
	{
		Level level = Level.OFF;
		for (Handle h : m_handles)
		{
			Level l = h.m_driver.getLevel();
			if (l != null && l.intValue() < level.intValue())
				level = l;
		}
		return level;
	}

	/** Sets the level of every driver. */
	public void setLogLevel(Level level)
	{
		for (Handle h : m_handles)
			h.m_driver.setLevel(level);
	}

	/** Sets every driver to ALL, remembering its level. */
	public void setAllLoggersToMostVerboseLevel()
	{
		for (Handle h : m_handles)
		{
			if (h.m_originalLevel == null)
				h.m_originalLevel = h.m_driver.getLevel();
			h.m_driver.setLevel(Level.ALL);
		}
	}

	/** Gives the drivers back the levels they had before {@link #setAllLoggersToMostVerboseLevel()}. */
	public void revertAllLoggersToOriginalLevel() throws CoreException
	{
		for (Handle h : m_handles)
		{
			if (h.m_originalLevel != null)
			{
				h.m_driver.setLevel(h.m_originalLevel);
				h.m_originalLevel = null;
			}
		}
	}

	public boolean isLoggable(Level level)
	{
		for (Handle h : m_handles)
		{
			if (h.m_driver.isLoggable(level))
				return true;
		}
		return false;
	}

	public void log(LogEntry entry)
	{
		for (Handle h : m_handles)
		{
			if (entry.getLevel() == null || h.m_driver.isLoggable(entry.getLevel()))
				h.m_driver.log(entry);
		}
	}

	public boolean isAuditable(XdasTaxonomy taxonomy, Level level)
	{
		for (Handle h : m_handles)
		{
			if (h.m_driver.isAuditable(taxonomy, level))
				return true;
		}
		return false;
	}

	public void audit(AuditEvent event)
	{
		for (Handle h : m_handles)
		{
			if (h.m_driver.isAuditable(event.getXdasTaxonomy(), event.getLevel()))
				h.m_driver.audit(event);
		}
	}

	private static final class Handle implements DriverHandle
	{
		private final String m_id;
		private final IAuditingDriverEx m_driver;
		private final DriverContext m_context;
		private Level m_originalLevel;

		Handle(String id, IAuditingDriverEx driver, DriverContext context)
		{
			m_id = id;
			m_driver = driver;
			m_context = context;
		}

		@Override
		public String getId()
		{
			return m_id;
		}

		@Override
		public int getUsageCount()
		{
			return m_context.getUsageCount(m_driver);
		}
	}
}
