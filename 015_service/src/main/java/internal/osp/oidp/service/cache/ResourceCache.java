/*
 * A TimedCacheMap of cached resources that is shared across a cluster. When the service has a
 * cluster channel, each put and each remove that finds an entry is broadcast to peers as a
 * ResourceNotificationMessage. Messages from peers are applied through the superclass methods, so
 * they are not sent back out. Every stored expiration except 0 and Long.MAX_VALUE is extended by
 * the cluster's maximum clock skew. The constructor registers this object as producer and
 * consumer, and close unregisters them.
 */
package internal.osp.oidp.service.cache;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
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
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

/**
 * ResourceCache implements a cache that regularly cleans itself up and sends
 * cluster updates and receives cluster updates based on activity from
 * other nodes.
 */
class ResourceCache extends TimedCacheMap<String, CachedResource> implements HasClusterMessageProducer<ResourceNotificationMessage>, HasClusterMessageConsumer<ResourceNotificationMessage>
{
	/**
	 * May be null. In that case no cluster handles are registered and no skew is added.
	 */
	private final NIDPAuthenticationService m_service;
	/**
	 * Non-null only when the service's tenant has a cluster channel, and all sending depends on
	 * it. A non-null channel also means the service is non-null, so the logging calls that follow
	 * can use it.
	 */
	private final RegistrationHandle m_channelHandle;
	private final RegistrationHandle m_producerHandle;
	private final RegistrationHandle m_consumerHandle;
	/**
	 * Read once at construction from the osp.cluster.debug system property; turns on the FINER
	 * notification logging.
	 */
	private final boolean m_debug;

	/**
	 * Constructor.
	 */
	ResourceCache(NIDPAuthenticationService service)
	{
		this(service, 16);
	}

	/**
	 * Constructor.
	 * 
	 * @param initialCapacity the starting capacity of the hash map.
	 */
	ResourceCache(NIDPAuthenticationService service, int initialCapacity)
	{
		super(initialCapacity);
		this.m_service = service;
		RegistrationHandle channel = null;
		RegistrationHandle producer = null;
		RegistrationHandle consumer = null;
		if (service != null)
		{
			channel = getService().getTenant().getClusterChannelHandle();
			// The producer and consumer are registered only when a channel exists; otherwise the
			// cache stays local.
			if (channel != null)
			{
				producer = ClusterMessagingManager.getInstance().registerProducer(this, getService().getTenant().getId());
				consumer = ClusterMessagingManager.getInstance().registerConsumer(
					this,
					ResourceNotificationMessage.type(),
					ResourceNotificationMessage.subtype(),
					getService().getTenant().getId()
				);
			}
		}
		m_channelHandle = channel;
		m_producerHandle = producer;
		m_consumerHandle = consumer;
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
	public void put(String key, CachedResource value, long expiration)
	{
		// Add some fuzz factor to allow for timing slop between separate systems in a cluster
		long adjustedExpiration = expiration;
		// 0 and Long.MAX_VALUE pass through unchanged; adding to Long.MAX_VALUE would overflow to
		// a negative time. For example, an expiration of 1,000,000 with a skew of 5,000 is stored
		// as 1,005,000.
		if (getService() != null && adjustedExpiration != 0 && expiration < Long.MAX_VALUE)
			adjustedExpiration += getService().getClusterMaxSkew();
		// Only the local copy gets the adjusted time.
		super.put(key, value, adjustedExpiration);
		if (getChannelHandle() != null)
		{
			if (isDebug() && getService().getLogging().isLoggableFiner())
			{
				try (LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
				{
					StringUtil.labelTerse(log, "Sending cluster notification for new resource", 0);
					StringUtil.toStringTerse(log, "Key", key, 1);
					StringUtil.toStringVerbose(log, value, 1);
				}					
			}
			// The message takes its expiration from the resource's own getExpiration, not from
			// adjustedExpiration. Each receiver adds its own skew, so the skew does not build up
			// from node to node.
			ClusterMessagingManager.getInstance().sendMessage(
				getChannelHandle(),
				new ResourceNotificationMessage(getService(), key, value)
			);
		}
	}

	@Override
	public CachedResource remove(String key)
	{
		CachedResource value = super.remove(key);
		// No message is sent when the key was absent and super.remove returned null.
		if (value != null && getChannelHandle() != null)
		{
			if (isDebug() && getService().getLogging().isLoggableFiner())
			{
				try (LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
				{
					StringUtil.labelTerse(log, "Sending cluster notification for removed resource", 0);
					StringUtil.toStringTerse(log, "Key", key, 1);
				}					
			}
			// An empty value tells the peers that the resource was removed
			ClusterMessagingManager.getInstance().sendMessage(
				getChannelHandle(),
				new ResourceNotificationMessage(getService(), key, new CachedResource(ByteUtil.EMPTY_ARRAY, value.getMediaType(), value.getExpiration(), value.isClientNoStore(), value.isOspPrivate()))
			);
		}
		// The removed resource, or null if there was none.
		return value;
	}

	/**
	 * Runs cleanup first so that expired entries are not resent. Each message is tagged with
	 * responseTo so the receiver can match it to its request.
	 */
	public void sendClusterUpdate(String responseTo)
	{
		cleanup();
		if (getChannelHandle() != null)
		{
			// Get a copy of all entries so that we do not hold the lock while we send them out
			final Collection<? extends Map.Entry<? extends String, ? extends CachedResource>> resources = super.entries();
			for (Map.Entry<? extends String, ? extends CachedResource> entry : resources)
			{
				ResourceNotificationMessage message = new ResourceNotificationMessage(getService(), entry.getKey(), entry.getValue());
				message.setInResponseTo(responseTo);
				ClusterMessagingManager.getInstance().sendMessage(
					getChannelHandle(),
					message
				);
			}
		}
	}

	/**
	 * Only the producer and consumer registrations are released; the channel handle belongs to the
	 * tenant.
	 */
	public void close()
	{
		if (getConsumerHandle() != null)
			getConsumerHandle().unregister();
		if (getProducerHandle() != null)
			getProducerHandle().unregister();
	}

	/**
	 * Applies a peer's change through the superclass, so nothing is broadcast back. A resource
	 * with an empty value means a removal, which matches what remove sends. Any other value is
	 * stored with this node's skew added to the message expiration.
	 */
	@Override
	public void consumeMessage(ResourceNotificationMessage message)
	{
		// Internal add or remove without sending this back onto the cluster
		long adjustedExpiration = message.getExpiration();
		if (getService() != null && adjustedExpiration != 0 && adjustedExpiration < Long.MAX_VALUE)
			adjustedExpiration += getService().getClusterMaxSkew();	// Keep it around longer in case another server has out of whack time
		if (!ArrayUtil.isEmpty(message.getResource().getValue()))
			super.put(message.getKey(), message.getResource(), adjustedExpiration);
		else
			super.remove(message.getKey());

		// Log if desired - only when cluster debugging and finer logging are on
		if (isDebug() && getService().getLogging().isLoggableFiner())
		{
			try (LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
			{
				if (!ArrayUtil.isEmpty(message.getResource().getValue()))
					StringUtil.labelTerse(log, "Processed cluster notification for new resource", 0);
				else
					StringUtil.labelTerse(log, "Processed cluster notification for removed resource", 0);
				StringUtil.toStringTerse(log, "Key", message.getKey(), 1);
				StringUtil.toStringVerbose(log, message.getResource(), 1);
			}					
		}
	}

	/**
	 * Combines the message type and subtype into the single int the messaging manager uses for
	 * registration.
	 */
	public int produces()
	{
		return HasClusterMessageProducer.getMonolithicType(
			ResourceNotificationMessage.type(),
			ResourceNotificationMessage.subtype()
		);
	}

	/**
	 * Only IOException from reading the stream is wrapped as InvalidClusterMessageException; other
	 * ClusterMessageExceptions pass through unchanged.
	 */
	@Override
	public ResourceNotificationMessage produce(ProducerMessageParams params, BinaryInputStream stream) throws ClusterMessageException
	{
		try
		{
			return ResourceNotificationMessage.produce(getService(), params, stream);
		}
		catch (IOException e)
		{
			throw new InvalidClusterMessageException("Unexpected error reading resource-message-specific data", e);
		}
	}

	/**
	 * Needs a non-null service.
	 */
	public CryptoProvider getProvider()
	{
		return getService().getTenant().getCryptoProvider();
	}

	public Class<? extends ResourceNotificationMessage> getMessageClass()
	{
		return ResourceNotificationMessage.class;
	}

	public String getMessageDescription()
	{
		return "Cached resource entry notification";
	}
}
