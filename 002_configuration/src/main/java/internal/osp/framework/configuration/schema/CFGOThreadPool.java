/*
 * Holds the settings for one ThreadPool element in the CFGO namespace and moves them between a DOM
 * element and typed fields. An instance starts empty, is copied from another instance, or is read
 * from an element through the shared factory. createElement writes the same attributes back, so
 * reading and writing must use the same attribute names and defaults. Setters normalise values as
 * they arrive: a non-positive core size falls back to a default, a non-positive maximum becomes
 * null, null ternary flags become UNDEFINED, and the two period values record whether they were
 * set. validate adds one cross-field check, maximum against core size, on top of the per-attribute
 * rules returned by getValidationItems.
 */
package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.ObjectUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.TemplateLongPeriodValue;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Thread pool configuration settings.
 * </p>
 */
public class CFGOThreadPool extends XMLBase {

    /**
     * The thread pool element tag name.
     */
    private static final String ELEMENT_THREADPOOL = "ThreadPool";

    /**
     * Attribute names, read in the element constructor and written back in createElement, always
     * with Namespace.NULL rather than the element's own CFGO namespace.
     */
    private static final String ATTR_CORE_POOL_SIZE = "corePoolSize";
    private static final String ATTR_MAXIMUM_POOL_SIZE = "maxPoolSize";
    private static final String ATTR_KEEP_ALIVE_TIME = "keepAliveTime";
    private static final String ATTR_CONTINUE_EXISTING_PERIODIC_TASKS_AFTER_SHUTDOWN = "continueExistingPeriodicTasksAfterShutdown";
    private static final String ATTR_EXECUTE_EXISTING_DELAYED_TASKS_AFTER_SHUTDOWN = "executeExistingDelayedTasksAfterShutdown";
    private static final String ATTR_REMOVE_ON_CANCEL = "removeOnCancel";
    private static final String ATTR_MAX_SHUTDOWN_WAIT_TIME = "maxShutdownWaitTime";

    /**
     * The default value.
     */
    private final static int DEFAULT_CORE_POOL_SIZE = 10;

    /**
     * Child definition that lets a parent element hold zero or one ThreadPool element in the CFGO
     * namespace.
     */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = //
    new ElementDefStaticChild(ELEMENT_THREADPOOL, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);

    /**
     * A single factory instance is shared by every caller of getFactory, and it is the only way
     * code outside this class reaches the private element constructor.
     */
    private static final XMLBaseFactory<CFGOThreadPool> FACTORY = //
        new XMLBaseFactoryImpl<CFGOThreadPool>(CFGOConstants.CFGO_NS, ELEMENT_THREADPOOL) {
            @Override
            public CFGOThreadPool newInstance(final Element element) {
                return new CFGOThreadPool(element);
            }
        };

    public static XMLBaseFactory<CFGOThreadPool> getFactory() {
        return FACTORY;
    }

    /**
     * The core pool size.
     */
    private int m_corePoolSize = DEFAULT_CORE_POOL_SIZE;

    /**
     * The maximum pool size.
     */
    private Integer m_maxPoolSize;

    /**
     * Keep-alive period in milliseconds. The object tracks whether a value is set, so
     * getKeepAliveTime can return null when none was given. Because the field is final, copying
     * and reading change its state in place and never replace the object.
     */
    private final TemplateLongPeriodValue m_keepAliveTime = //
    new TemplateLongPeriodValue(ATTR_KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, 0);

    /**
     * These three flags start as UNDEFINED, and their setters turn null into UNDEFINED, so they
     * are never null. buildString relies on this when it prints UNDEFINED as default.
     */
    private TernaryValue m_continueExistingPeriodicTasksAfterShutdown = TernaryValue.UNDEFINED;

    private TernaryValue m_executeExistingDelayedTasksAfterShutdown = TernaryValue.UNDEFINED;

    private TernaryValue m_removeOnCancel = TernaryValue.UNDEFINED;

    /**
     * Same set/unset pattern as the keep-alive value, used for the maximum shutdown wait.
     */
    private final TemplateLongPeriodValue m_maxShutdownWaitTime = //
    new TemplateLongPeriodValue(ATTR_MAX_SHUTDOWN_WAIT_TIME, TimeUnit.MILLISECONDS, 0);

    /**
     * Constructs an instance.
     */
    public CFGOThreadPool() {
        super(ELEMENT_THREADPOOL, CFGOConstants.CFGO_NS);
    }

    /**
     * Copy Constructor.
     * 
     * @param other
     *            The other object
     */
    public CFGOThreadPool(final CFGOThreadPool other) {
        // The base copy runs first. Each field then goes through its setter, so copied values get
        // the same normalisation as any other input.
        super(other);

        setCorePoolSize(other.getCorePoolSize());
        setMaxPoolSize(other.getMaxPoolSize());
        // The period fields are final, so the other object's state is copied into this instance's
        // own period objects and nothing is shared between the two instances.
        getKeepAliveTimeValue().copy(other.getKeepAliveTimeValue());
        setContinueExistingPeriodicTasksAfterShutdown(other.getContinueExistingPeriodicTasksAfterShutdown());
        setExecuteExistingDelayedTasksAfterShutdown(other.getExecuteExistingDelayedTasksAfterShutdown());
        setRemoveOnCancel(other.getRemoveOnCancel());
        getMaxShutdownWaitTimeValue().copy(other.getMaxShutdownWaitTimeValue());

    }

    /**
     * Constructor. Reads the configuration from the specified element.
     * 
     * @param element
     *            The element
     */
    private CFGOThreadPool(final Element element) {
        // The base reads its own part of the element before the attributes here are read.
        super(element);

        // The reader receives 10 as its default, and the setter also turns zero or less into 10,
        // so the stored core size ends up positive.
        setCorePoolSize(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_CORE_POOL_SIZE, DEFAULT_CORE_POOL_SIZE));
        // No default is passed here. Whatever comes back goes through setMaxPoolSize, which stores
        // null for a null or non-positive value.
        setMaxPoolSize(XMLUtil.getIntegerClassAttributeNS(element, Namespace.NULL, ATTR_MAXIMUM_POOL_SIZE));
        // The period value reads from the element itself, using the attribute name it was given
        // when the field was built.
        getKeepAliveTimeValue().set(element);
        // Each flag falls back to UNDEFINED, the same value its setter uses for null.
        setContinueExistingPeriodicTasksAfterShutdown(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CONTINUE_EXISTING_PERIODIC_TASKS_AFTER_SHUTDOWN, TernaryValue.UNDEFINED));
        setExecuteExistingDelayedTasksAfterShutdown(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_EXECUTE_EXISTING_DELAYED_TASKS_AFTER_SHUTDOWN, TernaryValue.UNDEFINED));
        setRemoveOnCancel(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_REMOVE_ON_CANCEL, TernaryValue.UNDEFINED));
        getMaxShutdownWaitTimeValue().set(element);
    }

    protected TemplateLongPeriodValue getKeepAliveTimeValue() {
        return m_keepAliveTime;
    }

    protected TemplateLongPeriodValue getMaxShutdownWaitTimeValue() {
        return m_maxShutdownWaitTime;
    }

    /**
     * Gets the core pool size.
     * 
     * @return The core pool size.
     */
    public int getCorePoolSize() {
        return m_corePoolSize;
    }

    /**
     * Sets the core pool size.
     * 
     * @param size
     *            The core pool size.
     */
    public void setCorePoolSize(final int size) {
        // Example: 0 or -5 become 10, and 4 stays 4. The field therefore holds a positive value,
        // which validate compares against the maximum.
        m_corePoolSize = size > 0 ? size : DEFAULT_CORE_POOL_SIZE;
    }

    /**
     * Gets the maximum pool size.
     * 
     * @return The maximum pool size.
     */
    public Integer getMaxPoolSize() {
        return m_maxPoolSize;
    }

    /**
     * Sets the maximum pool size.
     * 
     * @param maxPoolSize
     *            The maximum pool size.
     */
    public void setMaxPoolSize(final Integer maxPoolSize) {
        // null, 0 and -3 all store null, while 20 stores 20. Null is the unset state: buildString
        // shows it as default, and createElement passes it on as is.
        m_maxPoolSize = null == maxPoolSize || maxPoolSize.intValue() <= 0 ? null : maxPoolSize;
    }
    
    public Long getKeepAliveTime() {
        // Boxed so that an unset value comes back as null instead of a number. Callers must check
        // for null before unboxing.
        return getKeepAliveTimeValue().isSet() ? getKeepAliveTimeValue().get() : null;
    }
    
    /**
     * Null clears the value back to unset through reset. Any other value is stored through set.
     */
    public void setKeepAliveTime(final Long value) {
        if (null != value) {
            getKeepAliveTimeValue().set(value.longValue());
        }
        else {
            getKeepAliveTimeValue().reset();
        }
    }

    /**
     * Primitive overload. A call with a plain long argument binds here rather than to the boxed
     * version.
     */
    public void setKeepAliveTime(final long value) {
        getKeepAliveTimeValue().set(value);
    }

    public Long getMaxShutdownWaitTime() {
        // Returns null when unset, the same pattern as getKeepAliveTime.
        return getMaxShutdownWaitTimeValue().isSet() ? getMaxShutdownWaitTimeValue().get() : null;
    }
    
    /**
     * Non-null values go through the primitive overload, so both setters share one storage path.
     * Null resets the value to unset.
     */
    public void setMaxShutdownWaitTime(final Long value) {
        if (null != value) {
            setMaxShutdownWaitTime(value.longValue());
        }
        else {
            getMaxShutdownWaitTimeValue().reset();
        }
    }

    public void setMaxShutdownWaitTime(final long value) {
        getMaxShutdownWaitTimeValue().set(value);
    }

    /**
     * @return the continueExistingPeriodicTasksAfterShutdown
     */
    public TernaryValue getContinueExistingPeriodicTasksAfterShutdown() {
        return m_continueExistingPeriodicTasksAfterShutdown;
    }

    /**
     * @param value the continueExistingPeriodicTasksAfterShutdown to set
     */
    public void setContinueExistingPeriodicTasksAfterShutdown(final TernaryValue value) {
        // Null is stored as UNDEFINED, so the getter never returns null. The two setters below
        // follow the same rule.
        m_continueExistingPeriodicTasksAfterShutdown = value != null ? value : TernaryValue.UNDEFINED;
    }

    /**
     * @return the executeExistingDelayedTasksAfterShutdown
     */
    public TernaryValue getExecuteExistingDelayedTasksAfterShutdown() {
        return m_executeExistingDelayedTasksAfterShutdown;
    }

    /**
     * @param value the executeExistingDelayedTasksAfterShutdown to set
     */
    public void setExecuteExistingDelayedTasksAfterShutdown(final TernaryValue value) {
        m_executeExistingDelayedTasksAfterShutdown = value != null ? value : TernaryValue.UNDEFINED;
    }

    /**
     * @return the removeOnCancel
     */
    public TernaryValue getRemoveOnCancel() {
        return m_removeOnCancel;
    }

    /**
     * @param value the removeOnCancel to set
     */
    public void setRemoveOnCancel(final TernaryValue value) {
        m_removeOnCancel = value != null ? value : TernaryValue.UNDEFINED;
    }

    /**
     * Per-attribute rules handed to the validator by getValidationItems. Both sizes are checked
     * from 0 to Integer.MAX_VALUE, the two periods from 0 as millisecond periods, and the flags
     * default to UNDEFINED. These rules are separate from the normalisation the setters apply.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = //
    CollectionUtil.finalCollection(new AttrDefItem[] { //
        new AttrDefInteger(ATTR_CORE_POOL_SIZE, 0, Integer.MAX_VALUE).defaultValue(DEFAULT_CORE_POOL_SIZE),
        new AttrDefInteger(ATTR_MAXIMUM_POOL_SIZE, 0, Integer.MAX_VALUE).defaultValue(DEFAULT_CORE_POOL_SIZE),
        new AttrDefLong(ATTR_KEEP_ALIVE_TIME, 0L, Long.MAX_VALUE).period(TimeUnit.MILLISECONDS).defaultValue(0L),
        new AttrDefEnum(ATTR_CONTINUE_EXISTING_PERIODIC_TASKS_AFTER_SHUTDOWN, TernaryValue.UNDEFINED).defaultValue(TernaryValue.UNDEFINED),
        new AttrDefEnum(ATTR_EXECUTE_EXISTING_DELAYED_TASKS_AFTER_SHUTDOWN, TernaryValue.UNDEFINED).defaultValue(TernaryValue.UNDEFINED),
        new AttrDefEnum(ATTR_REMOVE_ON_CANCEL, TernaryValue.UNDEFINED).defaultValue(TernaryValue.UNDEFINED),
        new AttrDefLong(ATTR_MAX_SHUTDOWN_WAIT_TIME, 0L, Long.MAX_VALUE).period(TimeUnit.MILLISECONDS).defaultValue(0L)
    });

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items) {
        // The base collects its items first. When it returns null, nothing is added and null goes
        // back to the caller.
        final Collection<ValidationItem> result = super.getValidationItems(items);
        if (null != result) {
            result.addAll(VALIDATION_DEFINITIONS);
        }
        return result;
    }

    @Override
    public void validate(final ValidationMessages messages) {
        // The pushed context is closed when the block ends, so it lasts only for the checks inside
        // it.
        try (ValidationMessages contextMessages = messages.pushContext(this)) {
            super.validate(messages);

            // Only a maximum that is set gets checked. Example: core 10 with maximum 4 produces a
            // message, and core 10 with maximum 10 passes.
            if (null != getMaxPoolSize()) {
                if (getMaxPoolSize().intValue() < getCorePoolSize()) {
                    // With mitigation on, the same problem is reported as a warning instead of an
                    // error.
                    if (contextMessages.isMitigateErrors()) {
                        contextMessages.addWarning("Maximum pool size value must be greater than or equal to core pool size ("
                            + getCorePoolSize()
                            + ")." 
                            + " Core pool size will be used as maximum.");
                    } //
                    else {
                        contextMessages.addError("Maximum pool size value must be greater than or equal to core pool size ("
                            + getCorePoolSize()
                            + ").");
                    }
                }
            }
        }
    }

    /**
     * Populate the provided document with the state of this configuration object.
     * 
     * @param doc
     *            The document
     * @return The configured element
     */
    @Override
    public Element createElement(final Document doc) {
        final Element elem = super.createElement(doc);

        // The default of 10 is passed along with the value, matching the default used when
        // reading.
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_CORE_POOL_SIZE, getCorePoolSize(), DEFAULT_CORE_POOL_SIZE);
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_MAXIMUM_POOL_SIZE, getMaxPoolSize());
        // Each period value writes its own attribute, mirroring how it was read in the element
        // constructor.
        getKeepAliveTimeValue().append(elem);
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_CONTINUE_EXISTING_PERIODIC_TASKS_AFTER_SHUTDOWN, getContinueExistingPeriodicTasksAfterShutdown(), TernaryValue.UNDEFINED);
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_EXECUTE_EXISTING_DELAYED_TASKS_AFTER_SHUTDOWN, getExecuteExistingDelayedTasksAfterShutdown(), TernaryValue.UNDEFINED);
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_REMOVE_ON_CANCEL, getRemoveOnCancel(), TernaryValue.UNDEFINED);
        getMaxShutdownWaitTimeValue().append(elem);
        
        return elem;
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the same seven values that equals compares, so equal objects
        // produce equal hashes.
        int result = super.hashCode();
        result = HashCodeUtil.hash(result, getCorePoolSize());
        result = HashCodeUtil.hash(result, getMaxPoolSize());
        result = HashCodeUtil.hash(result, getKeepAliveTimeValue());
        result = HashCodeUtil.hash(result, getContinueExistingPeriodicTasksAfterShutdown());
        result = HashCodeUtil.hash(result, getExecuteExistingDelayedTasksAfterShutdown());
        result = HashCodeUtil.hash(result, getRemoveOnCancel());
        result = HashCodeUtil.hash(result, getMaxShutdownWaitTimeValue());
        
        return result;
    }

    @Override
    public boolean equals(final Object other) {
        // Both the base comparison and the type check must pass before any field is compared. The
        // casts below rely on that instanceof test.
        boolean result = super.equals(other) && other instanceof CFGOThreadPool;
        if (result) {
            result = getCorePoolSize() == ((CFGOThreadPool) other).getCorePoolSize();
            result = result && ObjectUtil.areReferencesEqual(getMaxPoolSize(), ((CFGOThreadPool) other).getMaxPoolSize());
            result = result && ObjectUtil.areReferencesEqual(getKeepAliveTimeValue(), ((CFGOThreadPool) other).getKeepAliveTimeValue());
            result = result && ObjectUtil.areReferencesEqual(getContinueExistingPeriodicTasksAfterShutdown(),
                ((CFGOThreadPool) other).getContinueExistingPeriodicTasksAfterShutdown());
            result = result && ObjectUtil.areReferencesEqual(getExecuteExistingDelayedTasksAfterShutdown(),
                ((CFGOThreadPool) other).getExecuteExistingDelayedTasksAfterShutdown());
            result = result && ObjectUtil.areReferencesEqual(getRemoveOnCancel(),
                ((CFGOThreadPool) other).getRemoveOnCancel());
            result = result && ObjectUtil.areReferencesEqual(getMaxShutdownWaitTimeValue(),
                ((CFGOThreadPool) other).getMaxShutdownWaitTimeValue());
       }

        return result;
    }
    
    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent) {
        final StringBuilder result = super.buildString(sb, indent);
        
        StringUtil.toString(result, "Core pool size", getCorePoolSize(), indent + 1);
        StringUtil.toString(result, "Max pool size", null == getMaxPoolSize() ? "default" : getMaxPoolSize(), indent + 1);
        if (!getKeepAliveTimeValue().isSet()) {
            StringUtil.toString(result, "Keepalive time", "default", indent + 1);
        }    
        else {
            StringUtil.toStringPeriod(result, "Keepalive time", getKeepAliveTime().longValue(), indent + 1);
        }   
        // An UNDEFINED flag prints as default, and any other flag prints its own value.
        StringUtil.toString(result, "Continue existing periodic tasks after shutdown",
            getContinueExistingPeriodicTasksAfterShutdown() == TernaryValue.UNDEFINED ? "default" : getContinueExistingPeriodicTasksAfterShutdown(),
            indent + 1);
        StringUtil.toString(result, "Execute existing delayed tasks after shutdown",
            getExecuteExistingDelayedTasksAfterShutdown() == TernaryValue.UNDEFINED ? "default" : getExecuteExistingDelayedTasksAfterShutdown(),
            indent + 1);
        StringUtil.toString(result, "Remove on cancel",
            getRemoveOnCancel() == TernaryValue.UNDEFINED ? "default" : getRemoveOnCancel(), indent + 1);
        if (!getMaxShutdownWaitTimeValue().isSet()) {
            StringUtil.toString(result, "Max shutdown wait time", "default", indent + 1);
        }    
        else {
            StringUtil.toStringPeriod(result, "Max shutdown wait time", getMaxShutdownWaitTime().longValue(), indent + 1);
        }   
      
        return result;
    }

}
