package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.delivery.DeliveryConfiguration;
import internal.atlaslite.jcce.delivery.DeliveryQueueConfiguration;
import internal.atlaslite.jcce.delivery.DeliveryStrategy;
import internal.atlaslite.jcce.delivery.ElementFactory;
import internal.atlaslite.jcce.delivery.FilePersistentDeliveryConfiguration;
import internal.atlaslite.jcce.delivery.HasDeliveryConfiguration;
import internal.atlaslite.jcce.delivery.HasToOctetString;
import internal.atlaslite.jcce.delivery.PersistentDeliveryConfiguration;
import internal.atlaslite.jcce.encoding.HashDigests;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.logging.driver.configuration.CacheSizeLimitAction;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration for audit record delivery
 * 
 */
public class CFGODelivery extends XMLBase implements HasDeliveryConfiguration
{
	/**
	 * XML element type name
	 */
	private static final String TAG_NAME = "Delivery";
	/** XML attribute identifiers */
	private static final String ATTR_STRATEGY = "strategy";
	
	/** Default policy */
	private static final DeliveryStrategy DEFAULT_STRATEGY = DeliveryStrategy.PERSISTENT;	
	
	/** Owner of this element */
	private final HasId					m_owner;
	/** Delivery strategy */
	private DeliveryStrategy			m_strategy;
	/** Queue configuration */
	private CFGOQueue					m_queueConfig;
	/** Persistence configuration */
	private CFGOPersistence				m_persistenceConfig;
	/** Cache file configuration */
	private CFGOCacheFile				m_cacheFileConfig;
	
	/**
	 * Gets a factory for instances of {@code CFGODelivery}.
	 * 
	 * @param owner The {@code HasId} container for the element instance being constructed.
	 * @return {@link XMLBaseFactory} object for creating instances of {@code CFGODelivery}.
	 */
	public static XMLBaseFactory<CFGODelivery> getFactory(final HasId owner)
	{
		// The anonymous factory captures owner, so every element parsed through it shares that
		// owner.
		return new XMLBaseFactoryImpl<CFGODelivery>(CFGOConstants.CFGO_NS, CFGODelivery.TAG_NAME)
		{
			@Override
			public CFGODelivery newInstance(final Element element)
				{return new CFGODelivery(owner, element);}
		};
	}	
	
	/**
	 * Constructs an instance of {@code CFGODelivery} with default values.
	 * 
	 * @param owner The {@code HasId} container of this element.
	 */	
	public CFGODelivery(final HasId owner)
	{
		super(CFGODelivery.TAG_NAME, CFGOConstants.CFGO_NS);
		m_owner = owner;
		
		// Each setter replaces null with a default or an empty child. After construction the
		// getters never return null, which isEmpty, createElement, equals and the inner config
		// classes all rely on.
		setStrategy(null);
		setQueueConfig(null);
		setPersistenceConfig(null);
		setCacheFileConfig(null);
	}
	
	/**
	 * Constructs an instance of {@code CFGODelivery} using the supplied XML data.
	 * 
	 * @param owner The {@code HasId} container of this element.
	 * @param element The DOM XML element to be parsed.
	 */
	private CFGODelivery(final HasId owner, final Element element)
	{
		super(element);
		m_owner = owner;
		
		// The default when the attribute is absent must match DEFAULT_STRATEGY, as used in isEmpty
		// and createElement, so that a parse followed by a write round-trips.
		setStrategy(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_STRATEGY, CFGODelivery.DEFAULT_STRATEGY));
		// Each child is optional. When a child is absent, newInstance's result passes through the
		// setter, which supplies an empty child for a null value.
		setQueueConfig(newInstance(element, CFGOQueue.getFactory()));
		setPersistenceConfig(newInstance(element, CFGOPersistence.getFactory()));
		setCacheFileConfig(newInstance(element, CFGOCacheFile.getFactory()));
	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param owner The {@code HasId} container of this element.
	 * @param delivery The {@code CFGODelivery} to duplicate.
	 */
	public CFGODelivery(final HasId owner, final CFGODelivery delivery)
	{
		super(delivery);
		m_owner = owner;
		
		setStrategy(delivery.getStrategy());
		// The child configurations are deep-copied, so changing the copy never affects the source.
		// The cache file gets the new owner through setCacheFileConfig.
		setQueueConfig(new CFGOQueue(delivery.getQueueConfig()));
		setPersistenceConfig(new CFGOPersistence(delivery.getPersistenceConfig()));
		setCacheFileConfig(new CFGOCacheFile(delivery.getCacheFileConfig()));
	}
	
	/**
	 * Gets the owner for this element.
	 * 
	 * @return The {@code HasId} container of this element.
	 */
	protected HasId getOwner()
		{return m_owner;}
	
	public boolean isEmpty()
	{
		// This is true only when every value equals its default. A parent can use it to leave this
		// element out of the written XML.
		return (getStrategy() == DEFAULT_STRATEGY) &&
			   getQueueConfig().isEmpty() &&
			   getPersistenceConfig().isEmpty() &&
			   getCacheFileConfig().isEmpty();
	}

	/**
	 * Gets the delivery strategy.
	 * 
	 * @return The delivery strategy.
	 *                       
	 * @see DeliveryStrategy
	 */
	public DeliveryStrategy getStrategy()
		{return m_strategy;}
	
	/**
	 * Sets the delivery strategy.
	 * 
	 * @param strategy The delivery strategy to be set. A null value causes the default
	 *                 value to be set.
	 * @see DeliveryStrategy
	 */
	public void setStrategy(final DeliveryStrategy strategy)
		{m_strategy = (strategy != null) ? (strategy) : (CFGODelivery.DEFAULT_STRATEGY);}
	
	/**
	 * Gets the queue configuration
	 * 
	 * @return The queue configuration.
	 */
	public CFGOQueue getQueueConfig()
		{return m_queueConfig;}
	
	/**
	 * Sets the queue configuration.
	 * 
	 * @param queue The queue configuration to be set. A null value causes empty
	 *              configuration to be set.
	 */
	public void setQueueConfig(final CFGOQueue queue)
		{m_queueConfig = (queue != null) ? (queue) : (new CFGOQueue());}
	
	/**
	 * Gets the persistence configuration
	 * 
	 * @return The persistence configuration.
	 */
	public CFGOPersistence getPersistenceConfig()
		{return m_persistenceConfig;}
	
	/**
	 * Sets the persistence configuration.
	 * 
	 * @param persistence The persistence configuration to be set. A null value causes empty
	 *                    configuration to be set.
	 */
	public void setPersistenceConfig(final CFGOPersistence persistence)
		{m_persistenceConfig = (persistence != null) ? (persistence) : (new CFGOPersistence());}	
	
	/**
	 * Gets the cache file configuration
	 * 
	 * @return The cache file configuration.
	 */
	public CFGOCacheFile getCacheFileConfig()
		{return m_cacheFileConfig;}
	
	/**
	 * Sets the cache file configuration.
	 * 
	 * @param file The cache file configuration to be set. A null value causes empty
	 *             configuration to be set.
	 */
	public void setCacheFileConfig(final CFGOCacheFile file)
	{
		m_cacheFileConfig = (file != null) ? (file) : (new CFGOCacheFile());
		// The owner is reassigned on every call, including when a caller passes an existing
		// CFGOCacheFile. The CFGOCacheFile copy constructor does not copy the owner, so this line
		// gives copies their owner. getEffectiveIdentifier needs it when no explicit identifier is
		// set.
		m_cacheFileConfig.setOwner(getOwner());
	}
	
	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public <T> DeliveryConfiguration getDeliveryConfiguration(final ElementFactory<T> factory)
	{
		// IMMEDIATE exposes only the strategy. The transient strategies also expose the queue
		// settings. The persistent strategies add persistence and cache-file settings on top of
		// the queue settings.
		switch (getStrategy())
		{
			case IMMEDIATE:
				return new BaseConfigImpl();
			case TRANSIENT:
			case IMMEDIATE_WITH_TRANSIENT_FALLBACK:
				return new QueueConfigImpl();
			case PERSISTENT:
			case IMMEDIATE_WITH_PERSISTENT_FALLBACK:
			{
				// This is a runtime check on the element class. It stands in for the compile-time
				// bound that FilePersistentConfigImpl needs, so an unsuitable factory fails here
				// instead of later during persistence.
				if (!HasToOctetString.class.isAssignableFrom(factory.getElementClass()))
					throw new IllegalArgumentException("Audit record element class must implement " + HasToOctetString.class.getName());
				
				// Element class checked above; raw type needed as T is unbounded here
				return new FilePersistentConfigImpl(factory);
			}
			// This branch is reached only if DeliveryStrategy gains a constant that is not handled
			// above.
			default:
				throw new IllegalStateException("Unimplemented delivery strategy");
		}		
	}
	
	/** Validation definition for the element */
	private static final Collection<? extends ValidationItem> VALIDATION_ITEMS;
	static
	{
		VALIDATION_ITEMS = CollectionUtil.finalCollection(new AttrDefEnum(ATTR_STRATEGY, CFGODelivery.DEFAULT_STRATEGY).defaultValue(CFGODelivery.DEFAULT_STRATEGY),
														  new ElementDefStaticChild(CFGOQueue.getFactory().getQName(), Cardinality.ZEROORONE),
														  new ElementDefStaticChild(CFGOPersistence.getFactory().getQName(), Cardinality.ZEROORONE),
														  new ElementDefStaticChild(CFGOCacheFile.getFactory().getQName(), Cardinality.ZEROORONE));
	}
	
	//-- XMLBase implementation --------------------------------------------------
	@Override
	public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
	{
		// A null collection from the superclass is passed through unchanged and nothing is added.
		final Collection<ValidationItem> validationItems = super.getValidationItems(items);
		
		if (validationItems != null)
			validationItems.addAll(CFGODelivery.VALIDATION_ITEMS);
		
		return validationItems;
	}
	
	@Override
	public void validate(final ValidationMessages messages)
	{
		// The try-with-resources closes the pushed context on exit, even if a child's validation
		// throws, so later messages are not attributed to this element.
		try (final ValidationMessages context = messages.pushContext(this))
		{
			super.validate(context);
			validate(context, getQueueConfig());
			validate(context, getPersistenceConfig());
			validate(context, getCacheFileConfig());
		}
	}
	
	@Override
	public Element createElement(final Document document)
	{
		final Element element = super.createElement(document);
		
		// The attribute is written only when the strategy differs from DEFAULT_STRATEGY. The
		// parsing constructor restores the default when the attribute is absent.
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_STRATEGY, getStrategy(), CFGODelivery.DEFAULT_STRATEGY);
		// A child whose values are all defaults can be left out, and parsing recreates it as an
		// empty child.
		appendIfNotEmpty(element, getQueueConfig());
		appendIfNotEmpty(element, getPersistenceConfig());
		appendIfNotEmpty(element, getCacheFileConfig());
		
		return element;
	}
	
	@Override
	public int hashCode()
		{return HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(super.hashCode(), getStrategy()),
																		 getQueueConfig()),
													   getPersistenceConfig()),
								  getCacheFileConfig());
		}
	
	@Override
	public boolean equals(final Object obj)
		{return super.equals(obj) && (obj instanceof CFGODelivery) &&
				(getStrategy() == ((CFGODelivery)obj).getStrategy()) &&
				ObjectUtil.areReferencesEqual(getQueueConfig(), ((CFGODelivery)obj).getQueueConfig()) &&
				ObjectUtil.areReferencesEqual(getPersistenceConfig(), ((CFGODelivery)obj).getPersistenceConfig()) &&
				ObjectUtil.areReferencesEqual(getCacheFileConfig(), ((CFGODelivery)obj).getCacheFileConfig());
		}
	
	@Override
	public StringBuilder buildString(final StringBuilder builder, final int indent)
	{
		final StringBuilder sb = super.buildString(builder, indent);
		
		StringUtil.toString(sb, "Strategy", getStrategy(), indent + 1);
		StringUtil.toString(sb, getQueueConfig(), indent + 1);
		StringUtil.toString(sb, getPersistenceConfig(), indent + 1);
		StringUtil.toString(sb, getCacheFileConfig(), indent + 1);
		
		return sb;
	}
	
	/**
	 * Implementation of base {@code DeliveryConfiguration}.
	 */
    private class BaseConfigImpl implements DeliveryConfiguration
    {
    	/**
    	 * This reads the strategy from the enclosing instance each time it is called, so later
    	 * changes to CFGODelivery are visible through a configuration object already handed out.
    	 */
    	@Override
    	public DeliveryStrategy getStrategy()
    		{return CFGODelivery.this.getStrategy();}
    }
    
    /**
     * Implementation of {@code DeliveryQueueConfiguration}.
     */
    private class QueueConfigImpl extends BaseConfigImpl implements DeliveryQueueConfiguration
    {
    	//-- QueueConfiguration implementation ---------------------------------------
    	@Override
    	public int getMaximumCapacity()
    		{return CFGODelivery.this.getQueueConfig().getMaxCapacity();}
    	
        @Override    	
    	public CacheSizeLimitAction getCacheSizeLimitAction()
    		{return CFGODelivery.this.getQueueConfig().getLimitAction();}
    	
    	@Override
    	public long getExecutionInterval()
    		{return CFGODelivery.this.getQueueConfig().getExecutionInterval();}
    	
    	@Override
    	public boolean isAllowApplicationSharedDelivery()
        	{return CFGODelivery.this.getQueueConfig().isAllowApplicationSharedDelivery();}

    	@Override
    	public boolean isAllowContainerSharedDelivery()
    		{return CFGODelivery.this.getQueueConfig().isAllowContainerSharedDelivery();}
    }
    
    /**
     * Implementation of {@code PersistentDeliveryConfiguration}.
     */
    private class PersistentConfigImpl<T> extends QueueConfigImpl implements PersistentDeliveryConfiguration<T>
    {
    	/** Element factory */
    	private final ElementFactory<T>	m_elementFactory;
    	
    	/**
    	 * Constructor
    	 * 
    	 * @param factory Element factory
    	 */
    	private PersistentConfigImpl(final ElementFactory<T> factory)
    	{
    		super();
    		m_elementFactory = factory;
    	}
    	
    	//-- PersistentConfiguration implementation ----------------------------------
    	@Override
    	public int getInitialCapacity()
    		{return CFGODelivery.this.getPersistenceConfig().getInitialCapacity();}
    	
    	@Override
    	public long getMaximumStorageSize()
    		{return CFGODelivery.this.getPersistenceConfig().getMaxStorageSize();}
    	
    	@Override
    	public boolean isDeleteOnExit()
    		{return CFGODelivery.this.getPersistenceConfig().isDeleteOnExit();}
    	
    	@Override
    	public ElementFactory<T> getElementFactory()
    		{return m_elementFactory;}
    }
    
    /**
     * Implementation of {@code FilePersistentDeliveryConfiguration}.
     */
    private class FilePersistentConfigImpl<T extends HasToOctetString> extends PersistentConfigImpl<T> implements FilePersistentDeliveryConfiguration<T>
    {
    	/**
    	 * Constructor
    	 * 
    	 * @param factory Element factory
    	 */
    	private FilePersistentConfigImpl(final ElementFactory<T> factory)
    	{
    		// The bound on T is enforced only by the check in getDeliveryConfiguration, because
    		// this class is built there through a raw type.
    		super(factory);
    	}
    	
    	//-- FilePersistentConfiguration implementation ------------------------------
    	@Override
    	public File getPath() throws CoreInitializationException
    	{
			final String path = CFGODelivery.this.getCacheFileConfig().getPath();
			
			// An undefined path yields null rather than a File, leaving the path unset in the
			// delivery configuration.
			return StringUtil.isDefined(path) ? (new File(path)) : (null);
    	}
    	
    	@Override
    	public String getIdentifier()
    		{return CFGODelivery.this.getCacheFileConfig().getEffectiveIdentifier();}
    }
	
	//-- XML element definition --------------------------------------------------
	/**
	 * Delivery queue configuration
	 */
	public static class CFGOQueue extends XMLBase
	{
		/* XML element type name */
		private static final String TAG_NAME = "Queue";
		/** XML attribute identifiers */
		private static final String ATTR_MAX_CAPACITY = "maxCapacity";
		private static final String ATTR_LIMIT_ACTION = "limitAction";
		private static final String ATTR_EXECUTION_INTERVAL = "executionInterval";
		private static final String ATTR_ALLOW_SHARED_APPLICATION_DELIVERY = "allowApplicationSharedDelivery";
		private static final String ATTR_ALLOW_SHARED_CONTAINER_DELIVERY = "allowContainerSharedDelivery";
				
		/**
		 * Factory for instances of this element type.
		 */
		private static final XMLBaseFactory<CFGOQueue> FACTORY = new XMLBaseFactoryImpl<CFGOQueue>(CFGOConstants.CFGO_NS, CFGOQueue.TAG_NAME)
		{
			@Override
			public CFGOQueue newInstance(final Element element)
				{return new CFGOQueue(element);}
		};		
		/**
		 * Gets a factory for instances of {@code CFGOQueue}.
		 * 
		 * @return {@link XMLBaseFactory} object for creating instances of {@code CFGOQueue}.
		 */
		public static XMLBaseFactory<CFGOQueue> getFactory()
			{return FACTORY;}		
		
		/** Maximum capacity */
		private int						   m_maxCapacity;
		/** Limit action */
		private CacheSizeLimitAction	   m_limitAction;
		/** Execution interval */
		private long					   m_executionInterval;
		/** Whether shared application delivery is allowed */
		private boolean					   m_allowApplicationSharedDelivery = true;
		/** Whether shared container delivery is allowed */
		private boolean					   m_allowContainerSharedDelivery   = true;
				
	
		/**
		 * Constructor
		 */
		public CFGOQueue()
		{
			super(CFGOQueue.TAG_NAME, CFGOConstants.CFGO_NS);
			
			// The setter stores any value below 1 as 0, and 0 means no limit. For example, -5 is
			// stored as 0.
			setMaxCapacity(0);
			setLimitAction(null);
			// The setter turns 0 into 1000 ms, so a default-constructed queue has the same
			// interval as a parsed element without the attribute, and isEmpty returns true for it.
			setExecutionInterval(0);
		}
		
		/**
		 * Copy constructor
		 * 
		 * @param queue Instance to duplicate.
		 */
		public CFGOQueue(final CFGOQueue queue)
		{
			// The copy sets every field explicitly. A new field added here must also be added to
			// equals, hashCode, isEmpty and createElement.
			super(queue);
			
			setMaxCapacity(queue.getMaxCapacity());
			setLimitAction(queue.getLimitAction());
			setExecutionInterval(queue.getExecutionInterval());
			setAllowApplicationSharedDelivery(queue.isAllowApplicationSharedDelivery());
			setAllowContainerSharedDelivery(queue.isAllowContainerSharedDelivery());
		}
		
		/**
		 * Constructor
		 * 
		 * @param element The element to be parsed.
		 */
		private CFGOQueue(final Element element)
		{
			super(element);
			
			setMaxCapacity(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_CAPACITY, 0));
			setLimitAction(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_LIMIT_ACTION, DeliveryQueueConfiguration.DEFAULT_LIMIT_ACTION));
			// The 1000 ms default here must stay equal to the value in isEmpty, createElement, the
			// validation item and setExecutionInterval.
			setExecutionInterval(XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_EXECUTION_INTERVAL, 1000L));
			setAllowApplicationSharedDelivery(XMLUtil.getBooleanAttributeNS(element, 	Namespace.NULL, ATTR_ALLOW_SHARED_APPLICATION_DELIVERY, true));
			setAllowContainerSharedDelivery(XMLUtil.getBooleanAttributeNS(element, 	   Namespace.NULL, ATTR_ALLOW_SHARED_CONTAINER_DELIVERY, true));
		}
		
		public boolean isEmpty()
		{
			// This mirrors the defaults used when parsing, so a queue element that was not set
			// writes nothing.
			return (getMaxCapacity() == 0) &&
				   (getLimitAction() == DeliveryQueueConfiguration.DEFAULT_LIMIT_ACTION) &&
				   (getExecutionInterval() == 1000L) && 
				    isAllowApplicationSharedDelivery() &&
				    isAllowContainerSharedDelivery();
		}
	
		/**
		 * Gets the maximum number of elements allowed on the queue.
		 * 
		 * @return The maximum capacity. A value less than 1 indicates no limit.
		 */
		public int getMaxCapacity()
			{return m_maxCapacity;}
		
		/**
		 * Sets the maximum capacity of the queue.
		 * 
		 * @param capacity The maximum capacity to be set. A value less than 1 indicates that
		 *                 the queue has no limit.
		 */
		public void setMaxCapacity(final int capacity)
			{m_maxCapacity = (capacity > 0) ? (capacity) : (0);}
		
		/**
		 * Gets the action to execute when the queue is at maximum capacity.
		 * 
		 * @return The limit action.
		 * 
		 * @see CacheSizeLimitAction
		 */
		public CacheSizeLimitAction getLimitAction()
			{return m_limitAction;}
		
		/**
		 * Sets the action to execute when the queue is at maximum capacity.
		 * 
		 * @param action The limit action to be set. A null value sets the default action.
		 * 
		 * @see CacheSizeLimitAction
		 */
		public void setLimitAction(final CacheSizeLimitAction action)
			{m_limitAction = (action != null) ? (action) : (DeliveryQueueConfiguration.DEFAULT_LIMIT_ACTION);}
		
		/**
		 * Gets the interval between queue executions in milliseconds.
		 * 
		 * @return The execution interval in milliseconds.
		 */
		public long getExecutionInterval()
			{return m_executionInterval;}
		
		/**
		 * Sets the interval between queue executions in milliseconds.
		 * 
		 * @param interval The execution interval in milliseconds. A value less than one causes
		 *                 the default interval to be used (1000 milliseconds, currently).
		 */
		public void setExecutionInterval(final long interval)
			{m_executionInterval = (interval > 0) ? (interval) : (1000L);}
	
		
		/**
		 * Gets whether the use of an application shared queue is allowed.
		 * @return true if sharing the application queue is allowed; otherwise false.
		 */
		public boolean isAllowApplicationSharedDelivery()
		{
			return m_allowApplicationSharedDelivery;
		}
		
		/**
		 * Sets whether the use of an application shared queue is allowed.
		 * @param allowApplicationSharedDelivery true if sharing the application queue is allowed;
		 * otherwise false. Default is true.
		 */
		public void setAllowApplicationSharedDelivery(final boolean allowApplicationSharedDelivery)
		{
			m_allowApplicationSharedDelivery = (allowApplicationSharedDelivery);
		}
		
		/**
		 * Gets whether the use of the container shared queue is allowed.
		 * @return true if sharing the container queue is allowed; otherwise false.
		 */
		public boolean isAllowContainerSharedDelivery()
		{
			return m_allowContainerSharedDelivery;
		}
		
		/**
		 * Sets whether the use of the container shared queue is allowed.
		 *
		 * @param allowContainerSharedDelivery true if sharing the container queue is allowed;
		 * otherwise false. Default is true.
		 */
		public void setAllowContainerSharedDelivery(final boolean allowContainerSharedDelivery)
		{
			m_allowContainerSharedDelivery = (allowContainerSharedDelivery);
		}
		
		/** Validation definition for the element */
		private static final Collection<? extends ValidationItem> VALIDATION_ITEMS;
		static
		{
			// Validation rejects an explicit maxCapacity below 1, but the model itself still
			// treats 0 as unlimited.
			VALIDATION_ITEMS = CollectionUtil.finalCollection(new AttrDefInteger(ATTR_MAX_CAPACITY, 1, Integer.MAX_VALUE).defaultValue(0),
					 										  new AttrDefEnum(ATTR_LIMIT_ACTION, DeliveryQueueConfiguration.DEFAULT_LIMIT_ACTION).defaultValue(DeliveryQueueConfiguration.DEFAULT_LIMIT_ACTION),
					 										  new AttrDefLong(ATTR_EXECUTION_INTERVAL, 0, Long.MAX_VALUE).defaultValue(1000L),
					 										  new AttrDefBoolean(ATTR_ALLOW_SHARED_APPLICATION_DELIVERY).defaultValue(true),
					 										  new AttrDefBoolean(ATTR_ALLOW_SHARED_CONTAINER_DELIVERY).defaultValue(true));
		}
		
		//-- XMLBase implementation --------------------------------------------------
		@Override
		public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
		{
			final Collection<ValidationItem> validationItems = super.getValidationItems(items);
			
			if (validationItems != null)
				validationItems.addAll(CFGOQueue.VALIDATION_ITEMS);
			
			return validationItems;
		}
		
		@Override
		public Element createElement(final Document document)
		{
			final Element element = super.createElement(document);
	
			// Each attribute is written only when it differs from its default. For example, an
			// interval of 1000 is left out.
			XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_CAPACITY, getMaxCapacity(), 0);
			XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LIMIT_ACTION, getLimitAction(), DeliveryQueueConfiguration.DEFAULT_LIMIT_ACTION);
			XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_EXECUTION_INTERVAL, getExecutionInterval(), 1000L);
			XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOW_SHARED_APPLICATION_DELIVERY, isAllowApplicationSharedDelivery(), true);
			XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOW_SHARED_CONTAINER_DELIVERY, isAllowContainerSharedDelivery(), true);
			
			return element;
		}
		
		@Override
		public int hashCode()
			{return HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(super.hashCode(), getMaxCapacity()),
																 getLimitAction()),
													   getExecutionInterval()),
										 isAllowApplicationSharedDelivery()),
							isAllowContainerSharedDelivery());
			}
		
		@Override
		public boolean equals(final Object obj)
			{return super.equals(obj) && (obj instanceof CFGOQueue) &&
					(getMaxCapacity() == ((CFGOQueue)obj).getMaxCapacity()) &&
					(getLimitAction() == ((CFGOQueue)obj).getLimitAction()) &&
					(getExecutionInterval() == ((CFGOQueue)obj).getExecutionInterval()) &&
					(isAllowApplicationSharedDelivery()) == ((CFGOQueue)obj).isAllowApplicationSharedDelivery() &&
					(isAllowContainerSharedDelivery()) == ((CFGOQueue)obj).isAllowContainerSharedDelivery();
			}
		
		@Override
		public StringBuilder buildString(final StringBuilder builder, final int indent)
		{
			final StringBuilder sb = super.buildString(builder, indent);
			
			// A stored 0 is shown as "unlimited" rather than as the number.
			StringUtil.toString(sb, "Maximum capacity", (getMaxCapacity() > 0) ? (Integer.toString(getMaxCapacity())) : ("unlimited"), indent + 1);
			StringUtil.toString(sb, "Limit action", getLimitAction(), indent + 1);
			StringUtil.toStringPeriod(sb, "Execution interval", getExecutionInterval(), indent + 1);
			StringUtil.toString(sb, "Allow application shared delivery",
								isAllowApplicationSharedDelivery(), true, indent + 1);
			StringUtil.toString(sb, "Allow container shared delivery",
								isAllowContainerSharedDelivery(), true, indent + 1);
			return sb;
		}
	}
	
	/**
	 * Delivery persistence configuration
	 */
	public static class CFGOPersistence extends XMLBase
	{
		/* XML element type name */
		private static final String TAG_NAME = "Persistence";
		/** XML attribute identifiers */
		private static final String ATTR_INITIAL_CAPACITY = "initialCapacity";
		private static final String ATTR_MAX_STORAGE_SIZE = "maxStorageSize";
		private static final String ATTR_DELETE_ON_EXIT = "deleteOnExit";
		
		/**
		 * Factory for instances of this element type.
		 */
		private static final XMLBaseFactory<CFGOPersistence> FACTORY = new XMLBaseFactoryImpl<CFGOPersistence>(CFGOConstants.CFGO_NS, CFGOPersistence.TAG_NAME)
		{
			@Override
			public CFGOPersistence newInstance(final Element element)
				{return new CFGOPersistence(element);}
		};		
		/**
		 * Gets a factory for instances of {@code CFGOPersistence}.
		 * 
		 * @return {@link XMLBaseFactory} object for creating instances of {@code CFGOPersistence}.
		 */
		public static XMLBaseFactory<CFGOPersistence> getFactory()
			{return FACTORY;}		
		
		/** Initial capacity */
		private int	     m_initialCapacity;
		/** Maximum storage size */
		private long	     m_maxStorageSize;
		/** Delete on exit flag */
		private boolean	 m_deleteOnExit = false;
		
	
		/**
		 * Constructor
		 */
		public CFGOPersistence()
		{
			super(CFGOPersistence.TAG_NAME, CFGOConstants.CFGO_NS);
			
			// The setters turn these zeros into the defaults, 128 and 1073741824. A
			// default-constructed instance therefore matches a parsed element with no attributes,
			// and isEmpty returns true for it.
			setInitialCapacity(0);
			setMaxStorageSize(0);
		}
		
		/**
		 * Copy constructor
		 * 
		 * @param persistence Instance to duplicate.
		 */
		public CFGOPersistence(final CFGOPersistence persistence)
		{
			super(persistence);
			
			setInitialCapacity(persistence.getInitialCapacity());
			setMaxStorageSize(persistence.getMaxStorageSize());
			setDeleteOnExit(persistence.isDeleteOnExit());
		}
		
		/**
		 * Constructor
		 * 
		 * @param element The element to be parsed.
		 */
		private CFGOPersistence(final Element element)
		{
			super(element);
			
			setInitialCapacity(XMLUtil.getIntegerUnitsAttributeNS(element, Namespace.NULL, ATTR_INITIAL_CAPACITY, 128));
			// 1073741824 bytes is 1024 × 1024 × 1024, that is 1 GiB. The suffixed form lets the
			// attribute use a size suffix instead of a plain byte count.
			setMaxStorageSize(XMLUtil.getLongSuffixedAttributeNS(element, Namespace.NULL, ATTR_MAX_STORAGE_SIZE, 1073741824L));
			setDeleteOnExit(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_DELETE_ON_EXIT, false));
		}
		
		public boolean isEmpty()
		{
			// These defaults must stay equal to those in the parsing constructor, the setters,
			// createElement and the validation items. Otherwise an unchanged element is written
			// out or reported as not empty.
			return (getInitialCapacity() == 128) &&
				   (getMaxStorageSize() == 1073741824L) &&
				    !isDeleteOnExit();
		}
	
		/**
		 * Gets the initial capacity
		 * 
		 * @return The initial capacity.
		 */
		public int getInitialCapacity()
			{return m_initialCapacity;}
		
		/**
		 * Sets the initial capacity
		 * 
		 * @param capacity The initial configuration to be set. A value less than 1 causes
		 *                 the default value to be set.
		 */
		public void setInitialCapacity(final int capacity)
			{m_initialCapacity = (capacity > 0) ? (capacity) : (128);}
		
		/**
		 * Gets the maximum storage size, in bytes, of the persistent cache file.
		 * 
		 * @return The storage size in bytes.
		 */
		public long getMaxStorageSize()
			{return m_maxStorageSize;}
		
		/**
		 * Sets the maximum storage size, in bytes.
		 * 
		 * @param size The storage size to be set. A value less than 1 causes the default
		 *             value to be set.
		 */
		public void setMaxStorageSize(final long size)
			{m_maxStorageSize = (size > 0) ? (size) : (1073741824L);}
		
		/**
		 * Gets the delete on exit flag
		 * 
		 * @return true if the persistence file should be deleted on shutdown; otherwise, false.
		 */
		public boolean isDeleteOnExit()
			{return m_deleteOnExit;}
		
		/**
		 * Sets the delete on exit flag.
		 * 
		 * @param deleteOnExit true if the persistence file should be deleted on shutdown; otherwise, false.
		 */
		public void setDeleteOnExit(final boolean deleteOnExit)
			{m_deleteOnExit = deleteOnExit;}
		
		/** Validation definition for the element */
		private static final Collection<? extends ValidationItem> VALIDATION_ITEMS;
		static
		{
			// maxStorageSize has a validated minimum of 10*1024 = 10240 bytes. Values between 1
			// and 10239 pass the setter unchanged and are rejected only by validation.
			VALIDATION_ITEMS = CollectionUtil.finalCollection(new AttrDefInteger(ATTR_INITIAL_CAPACITY, 1, Integer.MAX_VALUE)
														  				.allowSuffix().defaultValue(128),
					 										  new AttrDefLong(ATTR_MAX_STORAGE_SIZE, 10*1024, Long.MAX_VALUE)
					 										  				.allowSuffix().isByteCount().defaultValue(1073741824L),
					 										  new AttrDefBoolean(ATTR_DELETE_ON_EXIT).defaultValue(false));
		}
		
		
		//-- XMLBase implementation --------------------------------------------------
		@Override
		public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
		{
			final Collection<ValidationItem> validationItems = super.getValidationItems(items);
			
			if (validationItems != null)
				validationItems.addAll(CFGOPersistence.VALIDATION_ITEMS);
			
			return validationItems;
		}
		
		@Override
		public Element createElement(final Document document)
		{
			final Element element = super.createElement(document);
	
			// The units and suffixed writers match the readers used in the parsing constructor, so
			// a value written here parses back to the same number.
			XMLUtil.setUnitsAttributeNS(element, Namespace.NULL, ATTR_INITIAL_CAPACITY, getInitialCapacity(), 128);
			XMLUtil.setSuffixedAttributeNS(element, Namespace.NULL, ATTR_MAX_STORAGE_SIZE, getMaxStorageSize(), 1073741824L);
			XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DELETE_ON_EXIT, isDeleteOnExit(), false);
			
			return element;
		}
		
		@Override
		public int hashCode()
			{return HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(super.hashCode(), getInitialCapacity()),
																 		  getMaxStorageSize()),
													   isDeleteOnExit());
			}
		
		@Override
		public boolean equals(final Object obj)
			{return super.equals(obj) && (obj instanceof CFGOPersistence) &&
					(getInitialCapacity() == ((CFGOPersistence)obj).getInitialCapacity()) &&
					(getMaxStorageSize() == ((CFGOPersistence)obj).getMaxStorageSize()) &&
					(isDeleteOnExit() == ((CFGOPersistence)obj).isDeleteOnExit());
			}
		
		@Override
		public StringBuilder buildString(final StringBuilder builder, final int indent)
		{
			final StringBuilder sb = super.buildString(builder, indent);
			
			StringUtil.toStringUnits(sb, "Initial capacity", getInitialCapacity(), indent + 1);
			StringUtil.toStringSize(sb, "Maximum storage size", getMaxStorageSize(), indent + 1);
			StringUtil.toString(sb, "Delete on exit", isDeleteOnExit(), indent + 1);
			
			return sb;
		}
	}
	
	/**
	 * Cache file configuration
	 */
	public static class CFGOCacheFile extends XMLBase
	{
		/* XML element type name */
		private static final String TAG_NAME = "CacheFile";
		/** XML attribute identifiers */
		private static final String ATTR_PATH = "path";
		private static final String ATTR_ID = "id";
		
		/**
		 * Factory for instances of this element type.
		 */
		private static final XMLBaseFactory<CFGOCacheFile> FACTORY = new XMLBaseFactoryImpl<CFGOCacheFile>(CFGOConstants.CFGO_NS, CFGOCacheFile.TAG_NAME)
		{
			@Override
			public CFGOCacheFile newInstance(final Element element)
				{return new CFGOCacheFile(element);}
		};		
		/**
		 * Gets a factory for instances of {@code CFGOCacheFile}.
		 * 
		 * @return {@link XMLBaseFactory} object for creating instances of {@code CFGOCacheFile}.
		 */
		public static XMLBaseFactory<CFGOCacheFile> getFactory()
			{return FACTORY;}		
		
		/** Element owner */
		private HasId	 m_owner;
		/** File path */
		private String   m_path;
		/** File identifier */
		private String   m_identifier;
	
		/**
		 * Constructor
		 */
		public CFGOCacheFile()
			{super(CFGOCacheFile.TAG_NAME, CFGOConstants.CFGO_NS);}
		
		/**
		 * Copy constructor
		 * 
		 * @param file Instance to duplicate.
		 */
		public CFGOCacheFile(final CFGOCacheFile file)
		{
			// The owner is not copied. It is supplied later by CFGODelivery.setCacheFileConfig.
			super(file);
			
			setPath(file.getPath());
			setIdentifier(file.getIdentifier());
		}
		
		/**
		 * Constructor
		 * 
		 * @param element The element to be parsed.
		 */
		private CFGOCacheFile(final Element element)
		{
			super(element);
			
			// An absent path or id attribute leaves the value undefined. getEffectiveIdentifier
			// then falls back to the owner's ID.
			setPath(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PATH));
			setIdentifier(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ID));
		}
		
		/**
		 * Gets the owner for this element.
		 * 
		 * @return The {@code HasId} container of this element.
		 */
		protected HasId getOwner()
			{return m_owner;}
		
		/**
		 * Sets the owner for this element.
		 * 
		 * @param owner The {@code HasId} container of this element.
		 */
		protected void setOwner(final HasId owner)
			{m_owner = owner;}
		
		/**
		 * The element is empty only when neither the path nor the explicit identifier is defined.
		 * A derived identifier does not count.
		 */
		public boolean isEmpty()
			{return !StringUtil.isDefined(getPath()) && !StringUtil.isDefined(getIdentifier());}
	
		/**
		 * Gets the file path
		 * 
		 * @return The file path.
		 */
		public String getPath()
			{return m_path;}
		
		/**
		 * Sets the file path
		 * 
		 * @param path The file path to be set.
		 */
		public void setPath(final String path)
			{m_path = StringUtil.notEmpty(path);}
	
		/**
		 * Gets the caching element identifier, used either to look up the path of an existing
		 * persistence file or as a distinguishing identifier for associating the file with identical
		 * elements.  If no identifier is explicitly defined, the value of the owner's 
		 * identifier field is hashed (using the MD5 algorithm) and converted to a hex string.
		 * 
		 * @return The caching element identifier.
		 * @throws IllegalStateException If no identifier is defined and no owner identifier is available.
		 */
		public String getEffectiveIdentifier()
		{
			// The explicit identifier wins. Only when none is defined is one derived from the
			// owner, so the owner and its ID are needed only in that case.
			String identifier = getIdentifier();
			
			if (!StringUtil.isDefined(identifier))
			{
				// The owner is set only through setOwner. CFGODelivery.setCacheFileConfig calls
				// it, so a CFGOCacheFile that was never attached to a CFGODelivery has no owner
				// and throws here.
				if (getOwner() == null)
					throw new IllegalStateException("No owner specified");
				
				// An owner without a usable ID cannot yield a stable identifier, so this fails
				// fast instead of hashing an empty value.
				if (!StringUtil.isDefined(getOwner().getId()))
					throw new IllegalStateException("No owner identifier available");
				
				// Get a digest of the owner identifier
				final HashAlgorithm algorithm = HashAlgorithm.MD5;
				// The identifier is the MD5 digest of the UTF-8 bytes of the owner's ID, written
				// as hex. An MD5 digest is always 16 bytes, so the result has a fixed length
				// whatever the ID's length. The same owner ID always gives the same identifier.
				byte[] digest;
				// A missing MD5 provider becomes an unchecked IllegalStateException, so callers of
				// this getter do not have to handle a checked exception.
				try {digest = HashDigests.digest(StringUtil.toUTF8Bytes(getOwner().getId()), algorithm);}
				catch(final NoSuchAlgorithmException e) {throw new IllegalStateException("Unable to get digest algorithm " + algorithm.getName());}
				
				// Convert the digest to hex
				identifier = HexUtil.bytesToHex(digest);
			}
			
			// This value is computed on each call and not stored back. getIdentifier keeps
			// returning null, so createElement, equals and hashCode see only the explicit value.
			return identifier;
		}
		
		/**
		 * Gets the explicitly defined caching element identifier, used either to look up the path
		 * of an existing persistence file or as a distinguishing identifier for associating the file
		 * with identical elements.
		 * 
		 * @return The caching element identifier.
		 */
		public String getIdentifier()
			{return m_identifier;}
		
		/**
		 * Sets the caching element identifier, used either to look up the path of an existing
		 * persistence file or as a distinguishing identifier for associating the file with identical
		 * elements.
		 * 
		 * @param identifier The caching element identifier or {@code null} to use the owner's ID to 
		 * generate the identifier.
		 */
		public void setIdentifier(final String identifier)
			{m_identifier = identifier;}
		
		/** Validation definition for the element */
		private static final Collection<? extends ValidationItem> VALIDATION_ITEMS;
		static
		{
			VALIDATION_ITEMS = CollectionUtil.finalCollection(new AttrDefString(ATTR_PATH),
					 										  new AttrDefString(ATTR_ID));
		}
		
		//-- XMLBase implementation --------------------------------------------------
		@Override
		public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
		{
			final Collection<ValidationItem> validationItems = super.getValidationItems(items);
			
			if (validationItems != null)
				validationItems.addAll(CFGOCacheFile.VALIDATION_ITEMS);
			
			return validationItems;
		}
		
		@Override
		public Element createElement(final Document document)
		{
			final Element element = super.createElement(document);
	
			// Only the explicit identifier is written, never the derived one, so parsing the
			// written XML again yields the same fallback to the owner.
			XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PATH, getPath());
			XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ID, getIdentifier());
			
			return element;
		}
		
		@Override
		public int hashCode()
			{return HashCodeUtil.hash(HashCodeUtil.hash(super.hashCode(), getPath()), getIdentifier());}
		
		/**
		 * equals compares only the path and the explicit identifier. Two cache files with
		 * different owners can be equal even though their effective identifiers differ.
		 */
		@Override
		public boolean equals(final Object obj)
			{return super.equals(obj) && (obj instanceof CFGOCacheFile) &&
					 StringUtil.areReferencesEqual(getPath(), ((CFGOCacheFile)obj).getPath()) &&
					 StringUtil.areReferencesEqual(getIdentifier(), ((CFGOCacheFile)obj).getIdentifier());
			}
		
		@Override
		public StringBuilder buildString(final StringBuilder builder, final int indent)
		{
			final StringBuilder sb = super.buildString(builder, indent);
			
			StringUtil.toString(sb, "Path", getPath(), indent + 1);
			StringUtil.toString(sb, "Identifier", getIdentifier(), indent + 1);
			
			return sb;
		}
	}	
}
