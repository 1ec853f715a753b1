// Replaces outside code: internal.atlaslite.jcce.logging.driver.shared.impl.AbstractAuditingDriver, written from its callers.
package internal.atlaslite.jcce.logging.driver.shared.impl;

import internal.atlaslite.jcce.delivery.DeliveryConfiguration;
import internal.atlaslite.jcce.delivery.DeliveryQueueConfiguration;
import internal.atlaslite.jcce.delivery.DeliveryStrategy;
import internal.atlaslite.jcce.delivery.FilePersistentDeliveryConfiguration;
import internal.atlaslite.jcce.delivery.HasDeliveryConfiguration;
import internal.atlaslite.jcce.delivery.OctetStringElement;
import internal.atlaslite.jcce.delivery.PersistentDeliveryConfiguration;
import internal.atlaslite.jcce.delivery.SenderFactory;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.driver.IAuditingDriverEx;
import internal.atlaslite.jcce.logging.driver.configuration.CacheSizeLimitAction;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.logging.Level;

/**
 * Base of the auditing drivers. An audit event that passes the level and the driver's filter is
 * turned into octets ({@link #toAuditData(LogEntry)}) and delivered by the senders of
 * {@link #getSenderFactory()} as the configuration's delivery strategy says: at once, through a
 * memory queue emptied by a delivery thread, or through a queue also kept in a file (so records
 * survive a restart), possibly only as a fallback when sending at once fails.
 *
 * @param <C> the configuration type.
 * @param <K> the measure of one successful send recorded by the status recorder.
 * @param <S> the status snapshot type.
 */
public abstract class AbstractAuditingDriver<C extends ConfigDriver, K, S> implements IAuditingDriverEx
{
	private static final long DEFAULT_INTERVAL = 1000L;

	private final C m_config;
	private final DriverContext m_context;
	private final StatusRecorder<K, S> m_recorder;
	private volatile Level m_level;
	private final DeliveryStrategy m_strategy;
	private final int m_capacity;
	private final CacheSizeLimitAction m_limitAction;
	private final long m_interval;
	private final File m_queueFile;
	private final long m_maxStorage;
	private final boolean m_deleteOnExit;
	private final Deque<OctetStringElement> m_queue = new ArrayDeque<OctetStringElement>();
	private final Object m_immediateLock = new Object();
	private SenderFactory.Sender<OctetStringElement> m_immediateSender;
	private Thread m_deliveryThread;
	private volatile boolean m_stopped;

	protected AbstractAuditingDriver(C config, DriverContext context) throws CoreInitializationException
	{
		m_config = config;
		m_context = context;
		m_level = (config.getLevel() == null) ? Level.ALL : config.getLevel();
		m_recorder = newRecorder();
		DeliveryConfiguration dc = (config instanceof HasDeliveryConfiguration)
				? ((HasDeliveryConfiguration) config).getDeliveryConfiguration(OctetStringElement.FACTORY) : null;
		m_strategy = (dc == null || dc.getStrategy() == null) ? DeliveryStrategy.IMMEDIATE : dc.getStrategy();
		if (dc instanceof DeliveryQueueConfiguration)
		{
			DeliveryQueueConfiguration qc = (DeliveryQueueConfiguration) dc;
			m_capacity = qc.getMaximumCapacity();
			m_limitAction = (qc.getCacheSizeLimitAction() == null) ? DeliveryQueueConfiguration.DEFAULT_LIMIT_ACTION : qc.getCacheSizeLimitAction();
			m_interval = (qc.getExecutionInterval() > 0) ? qc.getExecutionInterval() : DEFAULT_INTERVAL;
		}
		else
		{
			m_capacity = 0;
			m_limitAction = DeliveryQueueConfiguration.DEFAULT_LIMIT_ACTION;
			m_interval = DEFAULT_INTERVAL;
		}
		if (m_strategy.isPersistent() && dc instanceof FilePersistentDeliveryConfiguration)
		{
			FilePersistentDeliveryConfiguration<?> fc = (FilePersistentDeliveryConfiguration<?>) dc;
			File dir = fc.getPath();
			if (dir == null)
				dir = context.getWorkDirectory();
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new CoreInitializationException("Unable to create the delivery queue directory " + dir);
			String name = (fc.getIdentifier() == null) ? config.getId() : fc.getIdentifier();
			m_queueFile = new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_") + ".queue");
			m_maxStorage = fc.getMaximumStorageSize();
			m_deleteOnExit = fc.isDeleteOnExit();
			loadQueue();
		}
		else
		{
			m_queueFile = null;
			m_maxStorage = (dc instanceof PersistentDeliveryConfiguration) ? ((PersistentDeliveryConfiguration<?>) dc).getMaximumStorageSize() : 0;
			m_deleteOnExit = false;
		}
	}

	/** @return a new recorder of the delivery status. */
	protected abstract StatusRecorder<K, S> newRecorder();

	/** @return the factory of the senders that deliver the records. */
	protected abstract SenderFactory<OctetStringElement> getSenderFactory();

	/** @return true when the entry is not recorded by this driver. */
	protected abstract boolean isFiltered(LogEntry entry);

	/** @return the octets delivered for the entry. */
	protected abstract byte[] toAuditData(LogEntry entry) throws IOException;

	/** Adds the driver's own monitoring data. */
	protected abstract void addMonitorData(Map<String, Object> data, S status);

	@Override
	public C getConfig()
	{
		return m_config;
	}

	protected DriverContext getContext()
	{
		return m_context;
	}

	protected StatusRecorder<K, S> getRecorder()
	{
		return m_recorder;
	}

	/** @return the vendor named in records; by default the implementation vendor of the driver's package. */
	protected String getDeviceVendor()
	{
		Package p = getClass().getPackage();
		return (p == null) ? null : p.getImplementationVendor();
	}

	/** @return the product named in records; by default the implementation title of the driver's package. */
	protected String getDeviceProduct()
	{
		Package p = getClass().getPackage();
		return (p == null) ? null : p.getImplementationTitle();
	}

	/** @return the product version named in records; by default the implementation version of the driver's package. */
	protected String getDeviceVersion()
	{
		Package p = getClass().getPackage();
		return (p == null) ? null : p.getImplementationVersion();
	}

	/** @return the category named in records; by default the configuration's driver id. */
	protected String getDeviceCategory()
	{
		return m_config.getId();
	}

	@Override
	public boolean isShareable(ConfigDriver config)
	{
		return m_config.configEquals(config);
	}

	@Override
	public Level getLevel()
	{
		return m_level;
	}

	@Override
	public void setLevel(Level level)
	{
		m_level = (level == null) ? m_config.getLevel() : level;
	}

	/** An auditing driver records no plain log entries. */
	@Override
	public boolean isLoggable(Level level)
	{
		return false;
	}

	/** Audit events given as log entries are recorded; other entries are not. */
	@Override
	public void log(LogEntry entry)
	{
		if (entry instanceof AuditEvent)
			audit((AuditEvent) entry);
	}

	@Override
	public boolean isAuditable(XdasTaxonomy taxonomy, Level level)
	{
		return !m_stopped && m_config.isEnabled() && (level == null || level.intValue() >= m_level.intValue());
	}

	@Override
	public void audit(AuditEvent event)
	{
		if (!isAuditable(event.getXdasTaxonomy(), event.getLevel()) || isFiltered(event))
			return;
		byte[] data;
		try
		{
			data = toAuditData(event);
		}
		catch (IOException | RuntimeException e)
		{
			m_recorder.recordFailure(e);
			return;
		}
		deliver(new OctetStringElement(data));
	}

	private void deliver(OctetStringElement element)
	{
		if (m_strategy.isImmediateFirst())
		{
			try
			{
				synchronized (m_immediateLock)
				{
					if (m_immediateSender == null)
						m_immediateSender = getSenderFactory().newSender();
					m_immediateSender.send(element);
				}
				return;
			}
			catch (IOException | RuntimeException e)
			{
				if (m_strategy == DeliveryStrategy.IMMEDIATE)
				{
					m_recorder.recordDropped(1);
					return;
				}
			}
		}
		enqueue(element);
	}

	private void enqueue(OctetStringElement element)
	{
		synchronized (m_queue)
		{
			while (isFull(element))
			{
				if (m_limitAction == CacheSizeLimitAction.DROP_NEWEST)
				{
					m_recorder.recordDropped(1);
					return;
				}
				if (m_limitAction == CacheSizeLimitAction.BLOCK && m_deliveryThread != null && !m_stopped)
				{
					try
					{
						m_queue.wait(m_interval);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						m_recorder.recordDropped(1);
						return;
					}
					continue;
				}
				m_queue.pollFirst();
				m_recorder.recordDropped(1);
			}
			m_queue.addLast(element);
			m_recorder.recordQueued(m_queue.size());
			if (m_queueFile != null)
				appendToFile(element);
			startDeliveryThread();
			m_queue.notifyAll();
		}
	}

	private boolean isFull(OctetStringElement element)
	{
		if (m_queue.isEmpty())
			return false;
		if (m_capacity > 0 && m_queue.size() >= m_capacity)
			return true;
		return m_queueFile != null && m_maxStorage > 0 && m_queueFile.length() + element.length() + 4 > m_maxStorage;
	}

	private void startDeliveryThread()
	{
		if (m_deliveryThread == null && !m_stopped)
		{
			m_deliveryThread = new Thread(this::deliveryLoop, "audit-delivery-" + m_config.getId());
			m_deliveryThread.setDaemon(true);
			m_deliveryThread.start();
		}
	}

	private void deliveryLoop()
	{
		SenderFactory.Sender<OctetStringElement> sender = null;
		try
		{
			while (true)
			{
				synchronized (m_queue)
				{
					if (m_queue.isEmpty())
					{
						if (m_stopped)
							return;
						m_queue.wait(m_interval);
						continue;
					}
				}
				if (sender == null)
					sender = getSenderFactory().newSender();
				if (!drain(sender))
				{
					sender.close();
					sender = null;
					if (m_stopped)
						return;
					Thread.sleep(m_interval);
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		catch (IOException | RuntimeException e)
		{
			m_recorder.recordFailure(e);
		}
		finally
		{
			closeQuietly(sender);
		}
	}

	/** @return false when a send failed (the record stays queued). */
	private boolean drain(SenderFactory.Sender<OctetStringElement> sender)
	{
		boolean sentAny = false;
		try
		{
			while (true)
			{
				OctetStringElement next;
				synchronized (m_queue)
				{
					next = m_queue.peekFirst();
					if (next == null)
						return true;
				}
				sender.send(next);
				sentAny = true;
				synchronized (m_queue)
				{
					if (m_queue.peekFirst() == next)
						m_queue.pollFirst();
					m_recorder.recordQueued(m_queue.size());
					m_queue.notifyAll();
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			return false;
		}
		finally
		{
			if (sentAny && m_queueFile != null)
			{
				synchronized (m_queue)
				{
					rewriteFile();
				}
			}
		}
	}

	private void loadQueue()
	{
		if (!m_queueFile.isFile())
			return;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(m_queueFile))))
		{
			while (true)
			{
				int len;
				try
				{
					len = in.readInt();
				}
				catch (EOFException e)
				{
					break;
				}
				byte[] data = new byte[len];
				in.readFully(data);
				m_queue.addLast(OctetStringElement.FACTORY.newElement(data));
			}
		}
		catch (IOException e)
		{
			m_recorder.recordFailure(e);
		}
		if (!m_queue.isEmpty())
		{
			m_recorder.recordQueued(m_queue.size());
			startDeliveryThread();
		}
	}

	private void appendToFile(OctetStringElement element)
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(m_queueFile, true))))
		{
			byte[] data = element.toOctetString();
			out.writeInt(data.length);
			out.write(data);
		}
		catch (IOException e)
		{
			m_recorder.recordFailure(e);
		}
	}

	private void rewriteFile()
	{
		File tmp = new File(m_queueFile.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp))))
		{
			for (OctetStringElement e : m_queue)
			{
				byte[] data = e.toOctetString();
				out.writeInt(data.length);
				out.write(data);
			}
		}
		catch (IOException e)
		{
			m_recorder.recordFailure(e);
			return;
		}
		if (!tmp.renameTo(m_queueFile))
		{
			m_queueFile.delete();
			tmp.renameTo(m_queueFile);
		}
	}

	@Override
	public void populateMonitorData(Map<String, Object> data)
	{
		data.put("Level", m_level.getName());
		data.put("Delivery strategy", m_strategy.name());
		addMonitorData(data, m_recorder.getStatus());
	}

	@Override
	public void resetMonitorData()
	{
		m_recorder.reset();
	}

	/**
	 * Stops the delivery thread after it has tried once more to deliver what is queued; with a
	 * file queue that is to be deleted on exit, the file is removed.
	 */
	@Override
	public void shutdown()
	{
		Thread thread;
		synchronized (m_queue)
		{
			m_stopped = true;
			thread = m_deliveryThread;
			m_queue.notifyAll();
		}
		if (thread != null)
		{
			try
			{
				thread.join(Math.max(m_interval * 2, 5000L));
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		synchronized (m_immediateLock)
		{
			closeQuietly(m_immediateSender);
			m_immediateSender = null;
		}
		if (m_queueFile != null && m_deleteOnExit)
			m_queueFile.delete();
	}

	private static void closeQuietly(SenderFactory.Sender<?> sender)
	{
		if (sender != null)
		{
			try
			{
				sender.close();
			}
			catch (IOException e)
			{
				// nothing more can be done with a sender that fails to close
			}
		}
	}
}
