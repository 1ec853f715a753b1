/*
 * Acts as an authentication source with no user store behind it: every principal it returns comes
 * from getPrincipal, which builds a new TransientPrincipal from a string identifier and sets that
 * string as its user name. Name searches pass the single naming-attribute filter built in the
 * constructor to searchUser, which turns the first defined value into such a principal. The only
 * attribute it can answer is the one mapped to the naming attribute, and the value it gives is the
 * principal's GUID. A principal is serialized as just its GUID string, and decoding feeds that
 * string back through getPrincipal.
 */
package internal.osp.oidp.service.source.selection;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.expressions.select.SourceAttrValuesSingle;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.identity.NullIdentitySchema;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.configuration.authsource.selection.CFGSelectionAuthenticationSource;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapEntry;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.userstore.UserStoreAttributeMap;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.principal.TransientPrincipal;
import internal.osp.oidp.service.principal.store.InstanceDataStore;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Instances hold only final fields set in the constructor, and none of the methods below change
 * them afterward.
 */
public class SelectionAuthenticationSource implements IAuthenticationSourceHasSearch {
	///////////////////////////////////////////////////////////
	// Static Data
	///////////////////////////////////////////////////////////

	private static final String PRINCIPAL_CLASS_NAME = "{$principal}";
	/**
	 * Returned by getStoreIdentifier for every instance, so all selection sources report the same
	 * store identifier whatever their configured id.
	 */
	private static final String STORE_ID = "{$selection}";

	///////////////////////////////////////////////////////////
	// Member Data
	///////////////////////////////////////////////////////////

	private final NIDPAuthenticationService m_service;

	private final CFGSelectionAuthenticationSource m_config;
	/**
	 * Built once from the configured attribute mapping; getAttributes uses it to decide which
	 * requested names map to the naming attribute.
	 */
	private final UserStoreAttributeMap m_attrMap;
	/**
	 * Uses the naming attribute as both source and target; searchUserByNameEx pairs it with one
	 * value under that same attribute name, which is what lets searchUser find the value.
	 */
	private final MatchingExpression m_byNameFilter;

	///////////////////////////////////////////////////////////
	// Core Construction and Initialization
	///////////////////////////////////////////////////////////

	public SelectionAuthenticationSource(NIDPAuthenticationService service, CFGSelectionAuthenticationSource config)
		throws CoreInitializationException {
		m_service = service;
		m_config = config;

		// Each configured mapping entry is copied in with all its flags; how two entries with the
		// same local name are handled is left to putEntry.
		m_attrMap = new UserStoreAttributeMap(getConfig().getId(), getConfig().getDisplayName());
		for (CFGAttributeMapEntry next : getConfig().getAttributeMapping().getMapEntries()) {
			m_attrMap.putEntry(next.getLocalAttrName(), next.getNativeAttrName(), next.isReadWithSearch(),
				next.isCachable(), next.isPrivate(), next.isRequired(), next.getIdentityClassifier());
		}

		try {
			SelectExpressionBuilder exp = SelectExpressionBuilder.newMatchingInstance();
			exp.source("{$authsource.NamingAttr}").equal().target("{$authsource.NamingAttr}");

			// The cast relies on newMatchingInstance producing a MatchingExpression.
			m_byNameFilter = (MatchingExpression) exp.toExpression();
		} catch (ExpressionException e) {
			// A failure here aborts construction, so an instance never exists without its name
			// filter.
			throw new CoreInitializationException("Unexpected error creating search expressions", e);
		}
	}

	protected NIDPAuthenticationService getService() {
		return m_service;
	}

	protected CFGSelectionAuthenticationSource getConfig() {
		return m_config;
	}

	///////////////////////////////////////////////////////////
	// IComponent
	///////////////////////////////////////////////////////////

	@Override
	public String getId() {
		return getConfig().getId();
	}

	///////////////////////////////////////////////////////////
	// IAuthenticationSource
	///////////////////////////////////////////////////////////

	@Override
	public String getDisplayName() {
		return getConfig().getDisplayName();
	}

	@Override
	public String getLoggableName() {
		return getConfig().getLoggableName();
	}

	@Override
	public String getUserClassName() {
		return PRINCIPAL_CLASS_NAME;
	}

	@Override
	public boolean isSameAs(IAuthenticationSource source) {
		// Sameness is decided by id alone, compared with StringUtil.areReferencesEqual.
		return StringUtil.areReferencesEqual(getId(), source.getId());
	}

	@Override
	public String getStoreIdentifier() throws CoreExceptionWithOutcome {
		return STORE_ID;
	}

	@Override
	public Object getGUID(String guid) {
		// The string is handed back unchanged as the GUID object, with no parsing or checking.
		return guid;
	}

	@Override
	public InstanceDataStore getInstanceDataStore() {
		return null;
	}

	@Override
	public UserStoreAttributeMap getAttributeMap() {
		return m_attrMap;
	}

	/**
	 * Returns null for a null identifier or for one with no string form. Otherwise each call
	 * creates a new TransientPrincipal with no lookup or cache, so two calls with the same
	 * identifier give two distinct objects.
	 */
	@Override
	public NIDPPrincipal getPrincipal(NIDPSession session, ObjectIdentifier identifier)
		throws CoreExceptionWithOutcome {
		NIDPPrincipal candidate = null;

		if (identifier != null) {
			if (identifier.hasStringIdentifier()) {
				candidate = new TransientPrincipal(getService(), getId(), identifier.getStringIdentifier());
				candidate.setUserName(identifier.getStringIdentifier());
			}
		}

		return candidate;
	}

	/**
	 * Nothing is compiled: the expression is wrapped so that callers get a
	 * CompiledMatchingExpression that forwards its attribute-name queries to the original.
	 */
	@Override
	public CompiledMatchingExpression compile(MatchingExpression expression)
		throws ExpressionException {
		return new EncapsulatedMatchingExpression(expression);
	}

	@Override
	public String escapeValue(String value) {
		return value; // No search filtering, no escaping to perform.
	}

	@Override
	public IdentitySchema getSchema() throws CoreExceptionWithOutcome {
		return NullIdentitySchema.INSTANCE;
	}

	/**
	 * Each requested name is looked up first as a local name, then as a native name. Only an entry
	 * whose native name equals the naming attribute, ignoring case, yields a value: the
	 * principal's GUID under the name exactly as requested. Example: if local name uid maps to the
	 * naming attribute, a request for uid and mail returns one value, uid with the GUID. A null or
	 * empty request returns an immutable empty list.
	 */
	@Override
	public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession session, NIDPPrincipal principal,
		Collection<? extends String> rquestAttrNames)
		throws CoreExceptionWithOutcome {
		Collection<AttributeSourceValue> attributes = null;

		if (!CollectionUtil.isEmpty(rquestAttrNames)) {
			// Selectors can only provide name
			for (String nextAttrName : rquestAttrNames) {
				UserStoreMapEntry entry = getAttributeMap().getEntry(nextAttrName);
				if (entry == null) {
					entry = getAttributeMap().getEntryByNativeName(nextAttrName);
				}

				if (entry != null
					&& "{$authsource.NamingAttr}".equalsIgnoreCase(entry.getNativeName())) {
					// The list is allocated only once a match is found; the request size serves as
					// its upper bound.
					if (attributes == null) {
						attributes = new ArrayList<>(rquestAttrNames.size());
					}

					attributes.add(new AttributeSourceValue(nextAttrName, principal.getGuid()));
				}
			}
		}

		return attributes != null ? attributes : Collections.emptyList();
	}

	///////////////////////////////////////////////////////////
	// IAuthenticationSourceHasSearch
	///////////////////////////////////////////////////////////

	@Override
	public MatchingExpression getUserByNameFilter() {
		return m_byNameFilter;
	}

	/**
	 * Runs the generic searchUser with the by-name filter and the name stored under the naming
	 * attribute. A search for user1 therefore returns a singleton holding a transient principal
	 * named user1. escapeValue leaves the name unchanged.
	 */
	@Override
	public Collection<? extends NIDPPrincipal> searchUserByNameEx(NIDPSession session, String name, boolean pointSearch) {
		return searchUser(session, getUserByNameFilter(), new SourceAttrValuesSingle("{$authsource.NamingAttr}",
			escapeValue(name)), pointSearch);
	}

	/**
	 * Scans the expression's source attribute names one group after another. It returns a
	 * singleton for the first attribute whose first value is defined, using that value as the
	 * principal's identifier. If getPrincipal throws, the next attribute is tried. A null
	 * expression, null values or no defined value give an empty list. The target side of the
	 * expression is never evaluated.
	 */
	@Override
	public Collection<? extends NIDPPrincipal> searchUser(NIDPSession session, MatchingExpression expression,
		SourceAttrValues values, boolean pointSearch) {
		if (expression != null && values != null) {
			for (Collection<String> next : expression.getSourceAttributeNames()) {
				for (String nextAttrName : next) {
					String attrValue = CollectionUtil.getFirst(values.getValues(nextAttrName));
					if (StringUtil.isDefined(attrValue)) {
						try {
							return Collections.singleton(getPrincipal(session,
								new StringObjectIdentifier(attrValue)));
						} catch (CoreExceptionWithOutcome ignore) {
						}
					}
				}
			}
		}
		return Collections.emptyList();
	}

	@Override
	public Collection<? extends NIDPPrincipal> searchUser(NIDPSession session, SearchFilter filter,
		SourceAttrValues values, boolean pointSearch) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Encodes only the principal's GUID, as one string. The writer is closed before toByteArray is
	 * called, so the bytes are taken only after writing has finished. An IOException becomes a
	 * failure outcome.
	 */
	@Override
	public byte[] toPrincipalEncoding(NIDPSession session, NIDPPrincipal principal)
		throws CoreExceptionWithOutcome {
		try (MemoryOutputStream data = new MemoryOutputStream(32)) {
			try (BinaryOutputStream out = new BinaryOutputStream(data)) {
				out.writeString(principal.getGuid());
			} catch (IOException e) {
				throw new CoreExceptionWithOutcome(XdasOutcome.XDAS_OUT_FAILURE, e);
			}
			return data.toByteArray();
		}
	}

	/**
	 * Decodes the GUID and rebuilds the principal through getPrincipal, so a round trip yields a
	 * fresh transient principal, not the original object. An encoding with no defined GUID gives
	 * null.
	 */
	@Override
	public NIDPPrincipal fromPrincipalEncoding(NIDPSession session, byte[] encoding)
		throws CoreExceptionWithOutcome {
		NIDPPrincipal user = null;

		Map<String, String> map = fromPrincipalEncoding(encoding);
		String guid = map.get("{$PrincipalUserGUID}");
		if (StringUtil.isDefined(guid)) {
			user = getPrincipal(session, new StringObjectIdentifier(guid));
		}

		return user;
	}

	/**
	 * The inverse of toPrincipalEncoding: it reads one string back. The result is an immutable map
	 * holding the GUID under the fixed key, or an empty map when the string is not defined. Read
	 * errors become a failure outcome.
	 */
	@Override
	public Map<String, String> fromPrincipalEncoding(byte[] encoding)
		throws CoreExceptionWithOutcome {
		Map<String, String> map = null;
		try (BinaryInputStream in = new BinaryInputStream(new MemoryInputStream(encoding))) {
			// Read in the GUID
			String guid = in.readString();
			if (StringUtil.isDefined(guid)) {
				map = Collections.singletonMap("{$PrincipalUserGUID}", guid);
			}
		} catch (IOException e) {
			throw new CoreExceptionWithOutcome(XdasOutcome.XDAS_OUT_FAILURE, e);
		}

		return map != null ? map : Collections.emptyMap();
	}

	/**
	 * Renders the decoded GUID as one label-and-value line; an encoding without a GUID gives an
	 * empty collection.
	 */
	@Override
	public Collection<? extends String> toStringPrincipalEncoding(byte[] encoding)
		throws CoreExceptionWithOutcome {
		Collection<String> strings = Collections.emptyList();

		Map<String, String> map = fromPrincipalEncoding(encoding);
		String guid = map.get("{$PrincipalUserGUID}");
		if (StringUtil.isDefined(guid)) {
			strings = Collections.singleton("{$PrincipalUserGUID}: " + guid);
		}

		return strings;
	}

	///////////////////////////////////////////////////////////
	// IHealthCheckable
	///////////////////////////////////////////////////////////

	@Override
	public OSPHealthComponent healthCheckEx(Locale loale, boolean includeDetail, LogMessageBuilder errors, int options) {
		return null;
	}

	///////////////////////////////////////////////////////////
	// ToString
	///////////////////////////////////////////////////////////

	@Override
	public StringBuilder buildString(StringBuilder out, int sectionCount) {
		StringUtil.toStringSimpleClass(out, this, sectionCount);
		return out;
	}

	///////////////////////////////////////////////////////////
	// Inner Classes
	///////////////////////////////////////////////////////////

	private static class EncapsulatedMatchingExpression implements CompiledMatchingExpression {
		/**
		 * The wrapper adds nothing beyond delegating to this expression.
		 */
		private final MatchingExpression m_exp;

		private EncapsulatedMatchingExpression(MatchingExpression exp) {
			m_exp = exp;
		}

		private EncapsulatedMatchingExpression(EncapsulatedMatchingExpression right) {
			// Used by copyOf: the new wrapper holds whatever the wrapped expression's own copyOf
			// returns, not the same reference.
			m_exp = (MatchingExpression) right.m_exp.copyOf();
		}

		@Override
		public Collection<? extends Collection<String>> getSourceAttributeNames() {
			return m_exp.getSourceAttributeNames();
		}

		@Override
		public Collection<? extends Collection<String>> getTargetAttributeNames() {
			return m_exp.getTargetAttributeNames();
		}

		@Override
		public SelectExpression copyOf() {
			return new EncapsulatedMatchingExpression(this);
		}
	}
}
