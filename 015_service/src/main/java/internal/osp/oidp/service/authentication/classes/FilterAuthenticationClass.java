package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.oidp.configuration.auth.CFGDuplicateResolution;
import internal.osp.oidp.configuration.auth.PrincipalSelection;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.configuration.xml.schema.CFGUserLookup;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Resolves users through compiled PrincipalFinder filters: one general filter plus optional
 * per-source filters, and a parallel pair built for duplicate resolution when a duplicate
 * resolution config is present. The class also serves as its own SourceAttrValues, reading values
 * from the current request's parameters.
 */
public abstract class FilterAuthenticationClass<G extends PrincipalSelection & CFGContractExecutable, C extends FilterAuthClassContext>
		extends ContractExecutableBase<G, C>
		implements SourceAttrValues {
	/**
	 * The {@link FilterAuthClassContext} field in which the currently active duplicate resolution screen stage is stored.
	 */
	public static final String ATTR_DUPLICATE_RESOLUTION_STATE = FilterAuthenticationClass.class.getSimpleName() + ".dup-res-state";
	/**
	 * The {@link FilterAuthClassContext} field to store the values for populating the pre-selected options of the duplicate
	 * resolution form.
	 */
	public static final String ATTR_DUPLICATE_RESOLUTION_FORM_DATA = FilterAuthenticationClass.class.getSimpleName() + ".dup-res-form-data";
	/**
	 * The attribute name, in the general auth result group, where data for the duplicate resolution screen is temporarily
	 * stored.
	 */
	public static final String ATTR_DUPLICATE_RESOLUTION_DATA = FilterAuthenticationClass.class.getSimpleName() + ".dup-res-data";

	/* Class Members */

	/**
	 * A data structure that is suitable for rendering form data into the duplicate resolution screen.
	 */
	public static class DuplicateResolutionFormData
			implements HasBuildString {
		private final String m_displayName;
		private final String m_formId;

		public DuplicateResolutionFormData(AuthClassContext authContext, CFGDuplicateResolution config) {
			m_displayName = config.getDisplayName(authContext.getService(), authContext.getLocale());
			m_formId = config.getEffectiveFormId();
		}

		public String getDisplayName() {
			return m_displayName;
		}

		public String getFormId() {
			return m_formId;
		}

		//Object

		@Override
		public StringBuilder buildString(StringBuilder out, int indent) {
			StringUtil.toStringSimpleClass(out, this, indent);
			StringUtil.toString(out, "Display name", getDisplayName(), indent + 1);
			StringUtil.toString(out, "Form identifier", getFormId(), indent + 1);

			return out;
		}

		@Override
		public final String toString() {
			return this.buildString(new StringBuilder(), 0).toString();
		}
	}

	/**
	 * This is primarily a wrapper around the current {@link #getValues(String) values}, but it allows for a different value to
	 * be used when evaluating duplicate resolution.
	 */
	protected class SecondaryNamingValues
			implements SourceAttrValues {
		private final Collection<? extends String> m_primaryAttrValue;
		private final Collection<? extends String> m_secondaryAttrValue;

		public SecondaryNamingValues(String primaryAttrValue, String secondaryAttrValue) {
			m_primaryAttrValue = (primaryAttrValue != null) ? Collections.singleton(primaryAttrValue) : Collections.emptyList();
			m_secondaryAttrValue = (secondaryAttrValue != null) ? Collections.singleton(secondaryAttrValue) : Collections.emptyList();
		}

		protected Collection<? extends String> getPrimaryAttrValue() {
			return m_primaryAttrValue;
		}

		/**
		 * Get the secondary naming value supplied by the duplicate resolution form.
		 */
		protected Collection<? extends String> getSecondaryAttrValue() {
			return m_secondaryAttrValue;
		}

		//SourceAttrValues

		@Override
		public Collection<? extends String> getValues(String attrName) {
			if (attrName != null) {
				// Both the request field name and the process-data token map to the primary naming
				// value, so a duplicate resolution filter still matches on the name the user first
				// entered.
				if (attrName.equals("Ecom_User_ID") || attrName.equals("{$authsource.NamingAttr}")) {
					//If we see this attribute then always return the actual naming attribute value.
					return this.getPrimaryAttrValue();
				}
				// getDuplicateConfig() is not null-checked here, so this wrapper is only usable
				// when a duplicate resolution config exists.
				if (attrName.equals(FilterAuthenticationClass.this.getDuplicateConfig().getEffectiveFormId())) {
					//If we see the secondary attribute then use the value from the form.  Don't bother checking if it has a
					//native name because we're either going to use the values from the form or fail to authenticate.
					return this.getSecondaryAttrValue();
				}
			}

			//Otherwise, return access to attributes the same as we would have if we didn't have the secondary naming value.
			return FilterAuthenticationClass.this.getValues(attrName);
		}

		//Object

		@Override
		public String toString() {
			return this.getPrimaryAttrValue() + "," + this.getSecondaryAttrValue();
		}
	}

	/* Members */

	private final KeyLibrary m_keys;
	private final PrincipalFinder m_generalFilter;
	private final Map<String, PrincipalFinder> m_sourceFilters;
	private final PrincipalFinder m_generalDuplicateResolutionFilter;
	private final Map<String, PrincipalFinder> m_sourceDuplicateResolutionFilters;

	/* Constructor */

	protected FilterAuthenticationClass(G config, NIDPAuthenticationService service, Properties namedArgs,
			Collection<? extends AuthenticationSourceReference> fallbackSourceReferences) {
		super(config, service, namedArgs, fallbackSourceReferences);

		// A key library passed in the named arguments takes precedence over the tenant's; m_keys
		// stays null if neither is available.
		KeyLibrary keys = (KeyLibrary)namedArgs.get("internal.osp.framework.key-library");
		if ((keys == null) && (service.getTenant() != null)) {
			//Fall back to the tenant's key library.
			keys = service.getTenant().getKeyLibrary();
		}
		m_keys = keys;

		PrincipalFinder generalFilter = null;
		Map<String, PrincipalFinder> sourceFilters = null;
		// Any failure while building filters is logged, not rethrown, so construction still
		// succeeds. Filters built before the failure are kept and the rest stay null or absent.
		try {
			// Lookup order is: the "UserLookup" decorator, then a single undecorated lookup, then
			// (per source only) "additional-criteria" combined with the source's by-name filter.
			generalFilter = this.getFilter(service, "UserLookup");
			if (generalFilter == null) {
				generalFilter = this.getFilter(service, null);   //Try again with no decorator.
			}
			for (AuthenticationSourceReference ref : this.getAuthenticationSources()) {
				PrincipalFinder sourceFilter = this.getFilter(service, ref.getAuthenticationSource(),
						"UserLookup");
				if (sourceFilter == null) {
					sourceFilter = this.getFilter(service, ref.getAuthenticationSource(), null);    //Try again with no decorator.
				}
				// This branch throws IllegalArgumentException if the source cannot search or the
				// lookup has no expression, and that lands in the catch below, skipping all
				// remaining sources.
				if (sourceFilter == null) {
					//Try again with the additional criteria decorator and combine it with the authentication source's filter.
					sourceFilter = this.getFilter(service, ref.getAuthenticationSource(),
							"additional-criteria", true);
				}
				// Sources with no matching lookup get no entry, and getSourceFilter returns null
				// for them.
				if (sourceFilter == null) {
					continue;
				}
				if (sourceFilters == null) {
					sourceFilters = new HashMap<>();
				}

				sourceFilters.put(ref.getId(), sourceFilter);
			}
		} catch (Throwable t) {
			StackUtil.logThrowable("Unable to initialize principal filter.", t, service.getLogging());
		}
		m_generalFilter = generalFilter;
		m_sourceFilters = ((sourceFilters != null) ? Collections.unmodifiableMap(sourceFilters) : Collections.<String, PrincipalFinder> emptyMap());

		PrincipalFinder generalDuplicateResolutionFilter = null;
		Map<String, PrincipalFinder> sourceDuplicateResolutionFilters = null;
		// This must run after m_generalFilter and m_sourceFilters are assigned, because
		// newSecondaryNamingFilter reads them through the getters.
		if (this.getDuplicateConfig() != null) {
			try {
				//Try with matchingExpression = (userLookup matchingExpression)&&(formField=name)
				MatchingExpression expr = this.newSecondaryNamingFilter();
				if (expr != null) {
					generalDuplicateResolutionFilter = PrincipalFinder.newInstance(expr);
				}
			} catch (Throwable t) {
				StackUtil.logThrowable("Error creating general duplicate resolution filter.", t, service.getLogging());
			}

			// Per-source duplicate filters are built only when no general one could be made. The
			// two kinds are never both populated.
			if (generalDuplicateResolutionFilter == null) {
				//Try with for each source   matchingExpression = (userLookup matchingExpression)&&(formField=name)
				for (AuthenticationSourceReference ref : this.getAuthenticationSources()) {
					IAuthenticationSource source = ref.getAuthenticationSource();
					// Each source has its own try, so one failing source does not stop the others
					// from getting a filter.
					try {
						if (source instanceof IAuthenticationSourceHasSearch) {
							MatchingExpression expr = this.newSecondaryNamingFilter(source);
							if (expr != null) {
								PrincipalFinder filter = PrincipalFinder.newInstance(expr, source);
								if (sourceDuplicateResolutionFilters == null) {
									sourceDuplicateResolutionFilters = new HashMap<>();
								}
								sourceDuplicateResolutionFilters.put(ref.getId(), filter);
							}
						}
					} catch (Throwable t) {
						StackUtil.logThrowable("Error creating duplicate resolution filter for " + source.getLoggableName(), t,
								service.getLogging());
					}
				}
			}
		}
		m_generalDuplicateResolutionFilter = generalDuplicateResolutionFilter;
		if (sourceDuplicateResolutionFilters != null) {
			m_sourceDuplicateResolutionFilters = Collections.unmodifiableMap(sourceDuplicateResolutionFilters);
		} else {
			m_sourceDuplicateResolutionFilters = Collections.emptyMap();
		}
	}

	/* Methods */

	protected KeyLibrary getKeys() {
		return m_keys;
	}

	/**
	 * Get the duplicate resolution configuration.  This returns null if duplicates should not be handled.
	 */
	protected CFGDuplicateResolution getDuplicateConfig() {
		return this.getConfig().getDuplicateResolution();
	}

	/**
	 * Check if we need to get all principals from authentication sources.
	 */
	protected boolean isFindAllPrincipals() {
		return (this.getDuplicateConfig() != null);
	}

	/**
	 * Get the general filter to use when attempting to resolve duplicate users.
	 */
	protected PrincipalFinder getDuplicateResolutionFilter() {
		return m_generalDuplicateResolutionFilter;
	}

	/**
	 * Get the filter to use for the given source when attempting to resolve duplicate users.
	 */
	protected PrincipalFinder getDuplicateResolutionFilter(String sourceId) {
		return m_sourceDuplicateResolutionFilters.get(sourceId);
	}

	/**
	 * Get a compiled user filter from the service's "UserLookup" section.
	 */
	protected PrincipalFinder getFilter(NIDPAuthenticationService service, String decorator)
			throws Exception {
		return this.getFilter(service, null, decorator);
	}

	/**
	 * Get a compiled user filter from the name auth source's "UserLookup" section.
	 *
	 * @see #getFilter(NIDPAuthenticationService, IAuthenticationSource, String, boolean)
	 */
	protected PrincipalFinder getFilter(NIDPAuthenticationService service, IAuthenticationSource authSource, String decorator)
			throws Exception {
		return this.getFilter(service, authSource, decorator, false);
	}

	/**
	 * Get a compiled user filter from either the service's "UserLookup" or the name auth source's "UserLookup" section.
	 *
	 * @param additionalCriteria
	 *            If true, then the authentication source's user by name matching expression is combined with the User Lookup's
	 *            filter and the resulting expression is what is modeled via a new {@link PrincipalFinder}.  If false, then the
	 *            {@link PrincipalFinder} just models the User Lookup's filter.
	 * @throws IllegalArgumentException
	 *             If the additional criteria option is used but the authentication source does not support search or the User
	 *             Lookup has no matching expression.
	 */
	protected PrincipalFinder getFilter(NIDPAuthenticationService service, IAuthenticationSource authSource, String decorator,
			boolean additionalCriteria)
			throws Exception {
		PrincipalFinder filter = null;
		String lookupId = null;
		Collection<? extends CFGOReference> lookupRefs = Collections.emptyList();
		if (authSource != null) {
			//Get User Lookup elements from scoped authentication source id.
			for (CFGOReference ref : this.getConfig().getAuthenticationSourceReferences()) {
				// Only the first reference whose id matches the source is used. If none matches,
				// lookupRefs stays empty and null is returned.
				if (authSource.getId().equals(ref.getRefId())) {
					lookupRefs = ref.getChildReferences(ReferenceType.USER_LOOKUP);
					break;
				}
			}
		} else {
			//Get User Lookup elements from general element.
			lookupRefs = this.getConfig().getUserLookups();
		}
		if (StringUtil.isDefined(decorator)) {
			//Get User Lookup by decorator name.
			for (CFGOReference uselRef : lookupRefs) {
				if (decorator.equals(uselRef.getDecorator())) {
					lookupId = uselRef.getRefId();
					break;
				}
			}
		} else {
			//Get User Lookup when there is only one and it has no decorator.
			if (lookupRefs.size() == 1) {
				CFGOReference uselRef = CollectionUtil.getFirst(lookupRefs);
				if (!StringUtil.isDefined(uselRef.getDecorator())) {
					lookupId = uselRef.getRefId();
				}
			}
		}

		if (StringUtil.isDefined(lookupId)) {
			CFGUserLookup userLookup = service.getConfigurationManager().getUserLookup(lookupId);
			if (userLookup != null) {
				if (additionalCriteria) {
					if (!(authSource instanceof IAuthenticationSourceHasSearch)) {
						throw new IllegalArgumentException(
								"Authentication source must not be null and must support search when specifying an additional-criteria filter.");
					}
					MatchingExpression userLookupMatchingExpression = userLookup.getMatchingExpression();
					if (userLookupMatchingExpression == null) {
						throw new IllegalArgumentException("UserLookup must have a MatchingExpression.");
					}

					MatchingExpression authSourceNameExpression = ((IAuthenticationSourceHasSearch)authSource).getUserByNameFilter();
					SelectExpressionBuilder builder = SelectExpressionBuilder.newMatchingInstance();
					// The order is the source's by-name expression AND the lookup's expression.
					builder.expression(authSourceNameExpression).and().expression(userLookupMatchingExpression);
					filter = PrincipalFinder.newInstance((MatchingExpression)builder.toExpression(), authSource);
				} else {
					filter = PrincipalFinder.newInstance(userLookup, authSource);
				}
			}
		}
		return filter;
	}

	/**
	 * Get the general filter for this auth class.
	 */
	protected PrincipalFinder getGeneralFilter() {
		return m_generalFilter;
	}

	/**
	 * Get the filter for the given source id, or null if the source id has no specific filter.
	 */
	protected PrincipalFinder getSourceFilter(String sourceId) {
		return m_sourceFilters.get(sourceId);
	}

	/**
	 * Check if there are any name auth source specific filters.
	 */
	protected boolean anySourceFilters() {
		return !m_sourceFilters.isEmpty();
	}

	/**
	 * Get the filter to use for the given activation context.  This takes into consideration whether a general filter is
	 * applicable, and it returns it only if it is.
	 */
	protected PrincipalFinder checkForFilter(C context) {
		return this.checkForFilter(context, (SourceAttrValues)this);
	}

	/**
	 * Same as {@link #checkForFilter(FilterAuthClassContext)}, but the values from the given object are used for, for instance,
	 * checking the condition and replacing parameter values.
	 */
	protected PrincipalFinder checkForFilter(C context, SourceAttrValues generalFilterDataSource) {
		PrincipalFinder filter = this.getGeneralFilter();
		if (filter != null) {
			// A filter whose required values are missing from the data source is treated as absent
			// rather than run with gaps.
			if (!filter.haveNecessaryValues(context, generalFilterDataSource)) {
				filter = null;
			}
		}
		return filter;
	}

	/**
	 * Same as {@link #checkForFilter(FilterAuthClassContext, SourceAttrValues)}, but a particular filter can be selected for
	 * either regular or duplicate principal resolution.
	 *
	 * @param getDuplicateResolutionFilter
	 *            When true, the duplicate resolution filter for this type of authentication class is used.
	 */
	protected PrincipalFinder checkForFilter(C context, SourceAttrValues generalFilterDataSource, boolean getDuplicateResolutionFilter) {
		if (!getDuplicateResolutionFilter) {
			return this.checkForFilter(context, generalFilterDataSource);
		}

		//Regular duplicate resolution.
		PrincipalFinder filter = this.getDuplicateResolutionFilter();
		if (filter != null) {
			if (!filter.haveNecessaryValues(context, generalFilterDataSource)) {
				filter = null;
			}
		}
		return filter;
	}

	/**
	 * Check if there are any name auth source specific filters for the type of filter indicated by
	 * <code>getDuplicateResolutionFilter</code>.
	 */
	protected boolean anySourceFilters(boolean getDuplicateResolutionFilter) {
		if (!getDuplicateResolutionFilter) {
			return this.anySourceFilters();
		}

		return !m_sourceDuplicateResolutionFilters.isEmpty();
	}

	/**
	 * Get the source specific filter for the type of filter indicated by <code>getDuplicateResolutionFilter</code>.
	 */
	protected PrincipalFinder getSourceFilter(AuthenticationSourceReference ref, boolean getDuplicateResolutionFilter) {
		if (!getDuplicateResolutionFilter) {
			return this.getSourceFilter(ref.getId());
		}

		return this.getDuplicateResolutionFilter(ref.getId());
	}

	//SourceAttrValues

	@Override
	public Collection<? extends String> getValues(final String externalName) {
		String compareName = externalName;
		if ("{$authsource.NamingAttr}".equals(externalName)) {
			//If getValues was called with only this bit of process data then attempt to retrieve the corresponding incoming
			//request parameter value.
			compareName = "Ecom_User_ID";
		}
		// The second argument to getParameter is passed as true. An absent parameter yields an
		// empty collection, never null.
		String paramValue = OSPRequestContext.getThreadLocal().getParameter(compareName, true);
		return (paramValue != null) ? Collections.singleton(paramValue) : Collections.<String> emptyList();
	}

	/* Helpers */

	/**
	 * Build an expression that looks like: <base filter> && (<naming attribute> = <secondary naming attribute>)
	 */
	private MatchingExpression newSecondaryNamingFilter()
			throws ExpressionParseException {
		MatchingExpression filter = null;

		if (this.getDuplicateConfig() != null) {
			if ((this.getGeneralFilter() != null) && (this.getGeneralFilter().getMatchingExpression() != null)) {
				Collection<? extends AuthenticationSourceReference> srds = this.getAuthenticationSources();
				for (AuthenticationSourceReference ref : srds) {
					// If any one source lacks the duplicate attribute, by mapped or native name,
					// no general filter is built, and the constructor falls back to per-source
					// filters.
					if ((ref.getAuthenticationSource().getAttributeMap().getEntry(this.getDuplicateConfig().getAttrName()) == null)
							&& (ref.getAuthenticationSource().getAttributeMap().getEntryByNativeName(this.getDuplicateConfig().getAttrName()) == null)) {
						return filter;
					}
				}

				SelectExpressionBuilder builder = SelectExpressionBuilder.newMatchingInstance();
				// Form field value equals the configured attribute; for example, (general
				// expression) && (formId = attrName).
				builder.expression(this.getGeneralFilter().getMatchingExpression()).and().source(
						this.getDuplicateConfig().getEffectiveFormId()).equal().target(this.getDuplicateConfig().getAttrName());
				filter = (MatchingExpression)builder.toExpression();
			}
		}

		return filter;
	}

	/**
	 * Build an expression that looks like: <base filter> && (<naming attribute> = <secondary naming attribute>)
	 */
	private MatchingExpression newSecondaryNamingFilter(IAuthenticationSource source)
			throws ExpressionParseException {
		if (this.getDuplicateConfig() != null) {
			// The attribute may be known by either its mapped name or its native name.
			if ((source.getAttributeMap().getEntry(this.getDuplicateConfig().getAttrName()) != null)
					|| (source.getAttributeMap().getEntryByNativeName(this.getDuplicateConfig().getAttrName()) != null)) {
				MatchingExpression filter = null;

				PrincipalFinder sourceFilter = this.getSourceFilter(source.getId());
				if (sourceFilter != null) {
					filter = sourceFilter.getMatchingExpression();
				}
				// With no source-specific lookup, the source's own by-name filter becomes the
				// base. The cast relies on the caller having checked for
				// IAuthenticationSourceHasSearch.
				if (filter == null) {
					filter = ((IAuthenticationSourceHasSearch)source).getUserByNameFilter();
				}

				SelectExpressionBuilder builder = SelectExpressionBuilder.newMatchingInstance();
				builder.expression(filter).and().source(this.getDuplicateConfig().getEffectiveFormId()).equal().target(
						this.getDuplicateConfig().getAttrName());
				return (MatchingExpression)builder.toExpression();
			}
		}

		return null;
	}

	/* Statics */

	/**
	 * Indicate whether the given string is non-empty and contains none of the characters &lt; &gt; # % &amp; ' " \ / ( ).
	 */
	public static boolean isSafe(String s) {
		if (s == null) {
			return false;
		}

		if (s.isEmpty()) {
			return false;
		}

		// The string is rejected when it contains any of these characters; null and empty are also
		// rejected above.
		return !StringUtil.containsAnyOf(s, new char[] { '<', '>', '#', '%', '&', '\'', '"', '\\', '/', '(', ')' });
	}
}
