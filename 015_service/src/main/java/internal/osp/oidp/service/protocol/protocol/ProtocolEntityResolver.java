package internal.osp.oidp.service.protocol.protocol;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.NullCommonLogger;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.ParserPoolEntityResolver;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The OSP IDP specializations for our entity resolution rules.
 */
public abstract class ProtocolEntityResolver
		extends ParserPoolEntityResolver
{
	/**
	 * Turn on easily accessible verbose resolution.
	 */
	public final static String PROP_DEBUG_MESSAGES = ProtocolEntityResolver.class
																								.getName() +
																							 ".debug";

	/**
	 * Lazy allocation of the names of all entities we host locally.
	 */
	private final static LazyAllocator<Collection<? extends String>> LOCAL_ENTITIES
			= new LazyAllocator<>(new LazyAllocator.HasAllocate<Collection<? extends String>>() {

		@Override
		public Collection<? extends String> allocate()
		{
			try {
				// Scans the webapp's WEB-INF/classes/schemas directory once, on first use; the
				// result is never refreshed afterwards.
				final FilePathBuilder fpb = new FilePathBuilder(OSPContext.getOSPContext()
																														.getPath());
				fpb.append("WEB-INF").append("classes").append("schemas");
				final File schemaDir = fpb.toAbsoluteFile();

				// A missing or unreadable directory yields an empty set, so no system id counts as
				// local, rather than failing.
				if(schemaDir.isDirectory() &&
				   schemaDir.canExecute() &&
				   schemaDir.canRead()) {
					final Collection<String> entityNames = new HashSet<>();
					for(final File file : FileUtil.list(schemaDir)) {
						// Only bare file names are kept, so a match is by the last path segment
						// alone; a name found under any host or path matches.
						entityNames.add(file.getName());
					}
					return CollectionUtil.finalHashSet(entityNames);

				} else {
					return Collections.emptyList();
				}

			}
			catch(final Throwable t) {
				// Any failure here is rethrown unchecked to whichever caller first asks for the
				// set.
				throw new IllegalStateException("Error initializing names of local copies of "
				                                + "external entities", t);
			}
		}
	});

	/**
	 * Lock to govern access to IS_LOCAL_CACHE.
	 */
	private final static ReadWriteLock LOCAL_CACHE_LOCK = new ReadWriteLock();

	/**
	 * Cache for the results of call to haveLocalCopyOfEntity().
	 */
	private final static Map<String,Boolean> IS_LOCAL_CACHE
			= new HashMap<>();

	/**
	 * Turn on easily accessible verbose resolution.
	 */
	private final static boolean DEBUG = PropertiesUtil.getBooleanProperty(
			System.getProperties(),
			PROP_DEBUG_MESSAGES,
			false);

	/**
	 * The protocol in question.
	 */
	private final String m_protocolId;

	/**
	 * The protected constructor.
	 * @param protocolId The protocol identifier for which this entity resolver
	 *   is being constructed.
	 *
	 * @param basePath The class path folder the entities are read from.
	 *
	 * @param allowedEntities The entity file names served.
	 *
	 * @param additionallySupportedEntities The entities for which there are
	 *   local copies.
	 */
	protected ProtocolEntityResolver(
			final String protocolId,
			final String basePath,
			final Collection<? extends String> allowedEntities,
			final Collection<? extends String> additionallySupportedEntities)
		throws CoreException
	{
		super(basePath, allowedEntities, additionallySupportedEntities);
		m_protocolId = protocolId;
	}

	/**
	 * Returns the protocol identifier for which this entity resolver is
	 * resolving entities.
	 */
	protected String getProtocolId()
	{
		return m_protocolId;
	}

	/**
	 * Utility function to determine if we have a local copy of the requested
	 * external entity.
	 * @param systemId The system identifier for which we're searching.
	 */
	protected static boolean haveLocalCopyOfEntity(final String systemId)
	{
		if(StringUtil.isDefined(systemId)) {
			// Quick and dirty - do we have an entry in the cache?
			try(final ReadWriteLock.LockState ls = LOCAL_CACHE_LOCK.lockForRead()) {
				// Cached answers, both positive and negative, are kept for the life of the
				// process, and the map is never pruned.
				final Boolean b = IS_LOCAL_CACHE.get(systemId);
				if(b != null) {
					return b.booleanValue();
				}
			}

			// No quick and dirty because we don't have the answer.
			// Parse assuming it's a URI or some other invalid "standard" format
			// - we filter out exploding the request in that case.
			String lastEntityName = null;
			// Anything other than http, https or file, including plain paths, takes the manual
			// split below.
			final GenericURI uri = new GenericURI(systemId);
			if("http".equalsIgnoreCase(uri.getScheme()) ||
			   "https".equalsIgnoreCase(uri.getScheme()) ||
			   "file".equalsIgnoreCase(uri.getScheme())) {
				final List<String> parts = uri.getPathComponents();
				if(parts.size() > 0) {
					lastEntityName = parts.get(parts.size() - 1);
				}

			} else {
				final int i1 = systemId.lastIndexOf('/');
				final int i2 = systemId.lastIndexOf('\\');
				// A forward slash wins even when a backslash comes later; for "a\\b/c" the name is
				// "c".
				final int idx = i1 >= 0 ? i1 : i2;
				if(idx >= 0 &&
				   (systemId.length() - (idx + 1)) > 0) {
					lastEntityName = systemId.substring(idx + 1);
				}
			}

			boolean isLocal = false;
			if(StringUtil.isDefined(lastEntityName)) {
				isLocal = LOCAL_ENTITIES.get().contains(lastEntityName);
			}
			// Two threads may both compute the same id between the read and write locks; both
			// store the same value, so the repeat does no harm.
			try(final ReadWriteLock.LockState ls = LOCAL_CACHE_LOCK.lockForWrite()) {
				IS_LOCAL_CACHE.put(
						systemId,
						Boolean.valueOf(isLocal));
			}
			return isLocal;
		}
		return false;
	}

	/**
	 * The annotation sits above the doc comment, so javadoc tools do not attach this comment to
	 * the method.
	 */
	@Override
	/**
	 * The protocols resolve entities by default.
	 */
	public InputSource resolveEntity(
			final String publicId,
			final String systemId)
		throws SAXException,
		       IOException
	{
		final CommonLogger logger;
		// Debug logging is set once from a system property at class load; otherwise messages go to
		// a logger that discards them.
		if(DEBUG) {
			if(OSPRequestContext.getThreadLocal() != null &&
		     OSPRequestContext.getThreadLocal().getService() instanceof NIDPAuthenticationService) {
				logger = ((NIDPAuthenticationService)OSPRequestContext.getThreadLocal().getService()).getLogging();
			} else {
				logger = OSPLogging.getLogger();
			}
		} else {
			logger = NullCommonLogger.INSTANCE;
		}
		try(final LogMessageBuilder lmb = new LogMessageBuilder(
				Level.FINER,
				Level.FINEST,
				logger)) {
			StringUtil.labelTerse(
					lmb,
					"Protocol entity resolver",
					0);
			StringUtil.toStringTerse(
					lmb,
					"Protocol identifier",
					getProtocolId(),
					1);
			// If we don't find it by normal processing, there is one more case
			// we allow: If we have it locally, even though it's not registered for
			// the protocol in question, it's okay for the protocol to try and
			// resolve the entity.
			final InputSource is = super.resolveEntity(publicId, systemId, lmb, 1);
			// Only reached when normal resolution found nothing; a local schema file then gets an
			// empty source instead of its contents.
			if(is == null || isEmptyInputSource(is)) {
				// An empty or absent system id is not rejected here; whatever the superclass
				// returned is passed back unchanged.
				if(StringUtil.isDefined(systemId)) {
					if(!haveLocalCopyOfEntity(systemId)) {
						StringUtil.messageTerse(
								lmb,
								"Error because we have no local copy of the requested entity "
								+ "and external entities are disallowed",
								1);
						// Any other external reference aborts the parse, so external entities are
						// never fetched from here.
						throw new SAXParseException(
								"External entity references not allowed",
								publicId,
								systemId,
								0,
								0);

					} else {
						StringUtil.messageTerse(
								lmb,
								"Not an error because we have a local copy even though it's not "
								+ "registered for this protocol",
								1);
						return getEmptyInputSource();
					}
				}
			}
			return is;
		}
	}
}
