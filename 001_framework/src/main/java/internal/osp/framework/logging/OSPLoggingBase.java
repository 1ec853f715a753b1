/*
 * Extends the base logger so that each audit event carries the current request's audit data and an
 * event name resolved through OSPLogging. Every constructor funnels into the collection-based one.
 * That constructor merges the caller's class names with a fixed set of logging implementation
 * class names, then passes them up with a tracking-id supplier. Both the event enrichment and the
 * supplier read OSPRequestContext.getThreadLocal() at call time. When no context is bound to the
 * thread, the request data is skipped and the supplier returns null.
 */
package internal.osp.framework.logging;

import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.AuditSink;
import internal.atlaslite.jcce.logging.HasAuthTrackingId;
import internal.atlaslite.jcce.logging.LoggingBase;
import internal.atlaslite.jcce.logging.LoggingSink;
import internal.atlaslite.jcce.logging.entry.schema.EventFields;
import internal.atlaslite.jcce.logging.entry.schema.PreambleFields;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenantLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.logging.Level;

/**
 * Concrete loggers pass their own sinks, preamble and observer name; the implementation class list
 * and tracking-id supplier are fixed here.
 */
public abstract class OSPLoggingBase extends LoggingBase
{
	// #################################################
	// # Instance - Construction
	// #################################################
	
	protected OSPLoggingBase(LoggingSink loggingSink, AuditSink auditSink, String preamble, String observerName)
	{
		// A null class gives a null name collection, which adjustClassNames replaces with just the
		// four required names.
		this((Class<?>) null, loggingSink, auditSink, preamble, observerName);
	}
	
	protected OSPLoggingBase(Class<?> clazz, LoggingSink loggingSink, AuditSink auditSink, String preamble, String observerName)
	{
		// A single class becomes a one-element set of its name, which is then merged with the
		// required names.
		this((clazz == null) ? null : Collections.singleton(clazz.getName()), loggingSink, auditSink, preamble, observerName);
	}
	
	protected OSPLoggingBase(Collection<? extends String> implClassNames, LoggingSink loggingSink, AuditSink auditSink, String preamble, String observerName)
	{
		// adjustClassNames and TXN_SUPPLIER are static because they must be usable before super()
		// runs; the supplier is one object shared by all instances.
		super(OSPLoggingBase.adjustClassNames(implClassNames), loggingSink, auditSink, preamble, observerName, TXN_SUPPLIER);
	}
	
	// #################################################
	// # Instance
	// #################################################
	
	@Override
	public AuditEvent buildAuditEvent(XdasTaxonomy taxonomy, Level auditLevel)
	{
		// The base event is built first so the request data and event name below are layered on
		// top of it.
		final AuditEvent event = super.buildAuditEvent(taxonomy, auditLevel);
		
		OSPRequestContext context = OSPRequestContext.getThreadLocal();
		if (context != null)
			event.copyFrom(context.getAuditData());
		
		// When the resolved event name differs from the taxonomy's enum name, it is also stored as
		// log data; if they match, only the event-name field is set.
		String eventName = OSPLogging.getEventName(taxonomy);
		event.put(EventFields.FIELD_EVENTNAME, eventName);
		if (!taxonomy.name().equals(eventName))
			event.put(EventFields.FIELD_LOGDATA, eventName);
		
		return event;
	}
	
	// #################################################
	// # Class Static
	// #################################################
	
	/** Always add in the current class as well as OSPCommonLogger, SystemLoggerImpl, and OSPTenantLogger to the list of implementation classes. */
	private static Collection<? extends String> adjustClassNames(Collection<? extends String> otherClasses)
	{		
		// Now adjust the class names
		Collection<? extends String> requiredClassNames = OSPLoggingBase.IMPLEMENTING_CLASSES;
		// The caller's collection is returned as-is only when it already holds all required names;
		// otherwise a new HashSet is built, so duplicates collapse and order is not kept.
		if (CollectionUtil.isEmpty(otherClasses) || !otherClasses.containsAll(requiredClassNames))
		{
			Collection<String> newClassNames = new HashSet<String>();
			if (otherClasses != null)
				newClassNames.addAll(otherClasses);
			newClassNames.addAll(requiredClassNames);
			otherClasses = newClassNames;
		}
		return otherClasses;
	}
	
	// #################################################
	// # Class Static
	// #################################################
	private static final HasAuthTrackingId TXN_SUPPLIER = new HasAuthTrackingId() 
	{
		// Runs on whichever thread logs, so it yields the tracking id of the request that thread
		// is serving, or null outside a request or when the audit data has no such value.
		@Override public String getAuthTrackingId()
		{
			String value = null;
			OSPRequestContext context = OSPRequestContext.getThreadLocal();
			if (context != null)
				value = (String) context.getAuditData().getValue(PreambleFields.FIELD_AUTH_TRACKING);
			return value;
		}
	};
	
	/** The list of classes that implement the logging. */
	private static final Collection<? extends String> IMPLEMENTING_CLASSES = CollectionUtil.finalCollection
	(
		OSPCommonLogger.class.getName(),
		SystemLoggerImpl .class.getName(),
		OSPLoggingBase   .class.getName(),
		OSPTenantLogger  .class.getName()
	);

}
