package internal.osp.oidp.service.cache;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.cluster.ClusterMessageException;
import internal.osp.framework.cluster.ClusterMessagingManager;
import internal.osp.framework.cluster.ClusterMessagingManager.RegistrationHandle;
import internal.osp.framework.cluster.HasClusterMessageConsumer;
import internal.osp.framework.cluster.HasClusterMessageProducer;
import internal.osp.framework.cluster.InvalidClusterMessageException;
import internal.osp.framework.cluster.ProducerMessageParams;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Memory-based implementation of an anti-replay cache.  Keeps its lock during all modifications so that only one thread can be
 * performing any add or remove (including cleanup) at a time; this helps ensure the single-cleanup strategy.
 */
class MemoryAntiReplayCache implements AntiReplayCache, HasClusterMessageProducer<AntiReplayNotificationMessage>, HasClusterMessageConsumer<AntiReplayNotificationMessage>
{
	/**
	 * Sizes each per-expiration key set small, since few keys are expected to share the exact same
	 * millisecond expiration.
	 */
	private static final int DEFAULT_SAME_EXP_CAPACITY = 2;
	/**
	 * At 64K entries or more the snapshot in sendClusterUpdate uses a linked list rather than one
	 * large contiguous array.
	 */
	private static final int LINKED_LIST_THRESHOLD = 64 * 1024;

	// The event time cache - a sorted tree based on (time_t * 1000) epoch time in milliseconds
	private final ReadWriteLock	m_lock;			// Used to make add atomic to cleanup
	/**
	 * Sorted by expiration so cleanup can walk from the oldest entry and stop at the first one
	 * still in the future.
	 */
	private final SortedMap<Long, Collection<String>> m_keyedByExp;
	/**
	 * Reverse index of each key to its stored expiration; it must always hold exactly the keys
	 * found in the sets of m_keyedByExp.
	 */
	private final Map<String, Long> m_keyedById;
	
	private final NIDPAuthenticationService m_service;
	private final RegistrationHandle m_channelHandle;
	private final RegistrationHandle m_producerHandle;
	private final RegistrationHandle m_consumerHandle;
	private final boolean m_debug;

	/**
	 * Constructor.
	 * 
	 * @param service  The authentication service; may be null.
	 */
	public MemoryAntiReplayCache(NIDPAuthenticationService service)
	{
		super();
		m_lock = new ReadWriteLock();
		m_service = service;
		m_keyedByExp = new TreeMap<>();
		m_keyedById = new HashMap<>();
		RegistrationHandle channel = null;
		RegistrationHandle producer = null;
		RegistrationHandle consumer = null;
		if (service != null)
		{
			// Cluster messaging is set up only when a service is given and its tenant has a
			// channel; otherwise the cache stays local and every handle is null.
			channel = getService().getTenant().getClusterChannelHandle();
			if (channel != null)
			{
				producer = ClusterMessagingManager.getInstance().registerProducer(this, getService().getTenant().getId());
				consumer = ClusterMessagingManager.getInstance().registerConsumer(
					this,
					AntiReplayNotificationMessage.type(),
					AntiReplayNotificationMessage.subtype(),
					getService().getTenant().getId()
				);
			}
		}
		m_channelHandle = channel;
		m_producerHandle = producer;
		m_consumerHandle = consumer;
		// Read once at construction, so changing the system property later has no effect on this
		// instance.
		m_debug = PropertiesUtil.getBooleanProperty(System.getProperties(), "osp.cluster.debug", false);
	}

	protected NIDPAuthenticationService getService()
	{
		return m_service;
	}

	protected RegistrationHandle getChannelHandle()
	{
		return m_channelHandle;
	}

	protected RegistrationHandle getProducerHandle()
	{
		return m_producerHandle;
	}

	protected RegistrationHandle getConsumerHandle()
	{
		return m_consumerHandle;
	}

	protected boolean isDebug()
	{
		return m_debug;
	}
	
	@Override
	public void cleanup()
	{
		// This routine must ensure that only 1 cleanup method is running in all threads at the same time
		final long now = System.currentTimeMillis();
		// The write lock keeps cleanup exclusive with add and remove, so only one thread at a time
		// prunes the two maps.
		try (ReadWriteLock.LockState lock = m_lock.lockForWrite())
		{
			_cleanup(now);
		}
	}

	/**
	 * The caller must hold the write lock. Entries expiring exactly at now are removed, since the
	 * test is <= now.
	 */
	private void _cleanup(long now)
	{
		// Cleanup all of the expired entries
		Map.Entry<Long, Collection<String>> entry;
		Iterator<Map.Entry<Long, Collection<String>>> iter = m_keyedByExp.entrySet().iterator();
		// Stops at the first unexpired expiration; the ascending tree order guarantees every later
		// entry is unexpired too.
		while (iter.hasNext() && ((entry = iter.next()) != null) && (entry.getKey().longValue() <= now))
		{
			for (String key : entry.getValue())
				m_keyedById.remove(key);
			// Removes the bucket through the iterator, so the tree is never changed behind the
			// loop.
			iter.remove();
		}
	}
	
	@Override
	public void add(String key, long expiration)
	{
		// Null or undefined keys are ignored and never broadcast.
		if (StringUtil.isDefined(key))
		{
			_add(key, expiration);
			// Broadcasts the unadjusted expiration; each receiver adds its own skew in _add, so
			// the skew is never applied twice.
			if (getChannelHandle() != null)
			{
				if (isDebug() && getService().getLogging().isLoggableFiner())
				{
					try (LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
					{
						StringUtil.labelTerse(log, "Sending cluster notification for new anti-replay value", 0);
						StringUtil.toStringTerse(log, "Key", key, 1);
						StringUtil.toStringLogDateVerbose(log, "Expiration", expiration, 1);
					}					
				}
				ClusterMessagingManager.getInstance().sendMessage(
					getChannelHandle(),
					new AntiReplayNotificationMessage(getService(), key, expiration)
				);
			}	
		}
	}

	/**
	 * Shared by local adds and cluster notifications; it never sends a message, so received
	 * entries are not echoed back.
	 */
	private void _add(final String key, long expiration)
	{
		if (getService() != null)
			expiration += getService().getClusterMaxSkew();	// Keep it around longer in case another server has out of whack time
		final long now = System.currentTimeMillis();
		try (ReadWriteLock.LockState lock = m_lock.lockForWrite())
		{
			_cleanup(now);																	// Cleanup all of the expired entries prior to multiple accesses doing it
			// Entries already past their adjusted expiration are dropped, so contains() stays
			// false for them.
			if (expiration > now)															// Skip the add if the expiration is already in the past
			{
				Collection<String> keys = m_keyedByExp.get(expiration);
				if (keys == null)
				{
					keys = new HashSet<>(CollectionUtil.getHashInitialCapacity(DEFAULT_SAME_EXP_CAPACITY));
					m_keyedByExp.put(expiration, keys);
				}
				keys.add(key);
				// A key added again with a new expiration is moved out of its old bucket, so the
				// two maps stay in step.
				Long previous = m_keyedById.put(key, expiration);
				if ((previous != null) && (previous.longValue() != expiration))
				{
					Collection<String> oldKeys = m_keyedByExp.get(previous);
					if (oldKeys != null)
					{
						oldKeys.remove(key);
						if (oldKeys.isEmpty())
							m_keyedByExp.remove(previous);
					}
				}
			}
		}
	}

	@Override
	public boolean contains(String key)
	{
		try (ReadWriteLock.LockState lock = m_lock.lockForRead())
		{
			// A read lock is enough here since no expired entries are pruned; an expired key stays
			// visible until the next write operation.
			return m_keyedById.containsKey(key);
		}
	}

	@Override
	public boolean remove(String key)
	{
		final long now = System.currentTimeMillis();
		try (ReadWriteLock.LockState lock = m_lock.lockForWrite())
		{
			// Expired entries are pruned first, so a key whose time has passed returns false.
			_cleanup(now);																	// Cleanup all of the expired entries prior to multiple accesses doing it
			Long expiration = m_keyedById.remove(key);
			if (expiration != null)
			{
				Collection<String> keys = m_keyedByExp.get(expiration);
				if (keys != null)
				{
					keys.remove(key);
					// Empty buckets are deleted so the tree holds only expirations that still have
					// keys.
					if (keys.isEmpty())
						m_keyedByExp.remove(expiration);
				}
				return true;
			}
			else
				return false;
		}
	}

	@Override
	public int size()
	{
		try (ReadWriteLock.LockState lock = m_lock.lockForRead())
		{
			return m_keyedById.size();
		}
	}

	@Override
	public void sendClusterUpdate(String responseTo)
	{
		// Pruning first keeps expired entries out of the broadcast.
		cleanup();	// Prior to sending any cluster updates so that others do not have to do cleanup proportional to our size
		if (getChannelHandle() != null)
		{
			// Get the list of all events so that we do not hold the lock so long while we send it out
			final Collection<Map.Entry<String, Long>> events;
			// Only the copy is made under the read lock; the messages are sent afterwards without
			// holding it.
			try (ReadWriteLock.LockState lock = m_lock.lockForRead())
			{
				if (m_keyedById.size() < LINKED_LIST_THRESHOLD)
					events = new ArrayList<>(m_keyedById.size());
				else
					events = new LinkedList<>();
				// The copied expirations already include this node's skew, and receivers add their
				// own on top.
				events.addAll(m_keyedById.entrySet());
			}

			// Send all of the events
			for (Map.Entry<String, Long> entry : events)
			{
				AntiReplayNotificationMessage message = new AntiReplayNotificationMessage(getService(), entry.getKey(), entry.getValue());
				// Tags each entry with the request it answers, so the peer can match the reply.
				message.setInResponseTo(responseTo);
				ClusterMessagingManager.getInstance().sendMessage(
					getChannelHandle(),
					message
				);
			}
		}
	}

	@Override
	public void close()
	{
		// Unregisters only what the constructor registered; both handles stay null when there is
		// no cluster channel.
		if (getConsumerHandle() != null)
			getConsumerHandle().unregister();
		if (getProducerHandle() != null)
			getProducerHandle().unregister();
	}

	@Override
	public void consumeMessage(AntiReplayNotificationMessage message)
	{
		// Internal add without sending this back onto the cluster
		_add(message.getKey(), message.getExpiration());

		// Log if desired - only when cluster debugging and finer logging are on
		if (isDebug() && getService().getLogging().isLoggableFiner())
		{
			try (LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
			{
				StringUtil.labelTerse(log, "Processed cluster notification for new anti-replay value", 0);
				StringUtil.toStringTerse(log, "Key", message.getKey(), 1);
				StringUtil.toStringLogDateVerbose(log, "Expiration", message.getExpiration(), 1);
			}					
		}
	}

	public int produces()
	{
		return HasClusterMessageProducer.getMonolithicType(
			AntiReplayNotificationMessage.type(),
			AntiReplayNotificationMessage.subtype()
		);
	}

	@Override
	public AntiReplayNotificationMessage produce(ProducerMessageParams params, BinaryInputStream stream) throws ClusterMessageException
	{
		try
		{
			return AntiReplayNotificationMessage.produce(getService(), params, stream);
		}
		catch (IOException e)
		{
			// I/O failures while decoding are reported as an invalid cluster message.
			throw new InvalidClusterMessageException("Unexpected error reading anti-replay-message-specific data", e);
		}
	}

	public CryptoProvider getProvider()
	{
		return getService().getTenant().getCryptoProvider();
	}

	public Class<? extends AntiReplayNotificationMessage> getMessageClass()
	{
		return AntiReplayNotificationMessage.class;
	}

	public String getMessageDescription()
	{
		return "Anti-replay cache entry notification";
	}
}
