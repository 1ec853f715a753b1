package internal.osp.oidp.service.attributes;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IAuthenticationSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttributeManager implements HasBuildString {

	/**
	 * Matches the whole name case-insensitively, for example "Identity[email.work]"; the type and
	 * subtype parts allow only letters and hyphens.
	 */
	private static final Pattern IDENTITY_PATTERN = Pattern.compile("(?i)identity\\[([a-z\\-]+)\\.([a-z\\-]+)\\]");
	/** @param attrName The name of the attribute, may be null or empty.
	 * @return Identity classifier for a name of the form identity[type.subtype], or null. */
	public static IdentityDataClassifier attrNameToClassifier(String attrName) {
		if (StringUtil.isDefined(attrName)) {
			Matcher matcher = IDENTITY_PATTERN.matcher(attrName);
			if (matcher.matches()) {
				IdentityDataType type = IdentityDataType.UNKNOWN.fromXml(matcher.group(1));
				IdentityDataSubtype subtype = IdentityDataSubtype.UNKNOWN.fromXml(matcher.group(2));
				// Both parts must be known; an unknown type or subtype makes the name a plain
				// attribute name rather than an identity name.
				if (IdentityDataType.UNKNOWN != type && IdentityDataSubtype.UNKNOWN != subtype)
					return new IdentityDataClassifier(type, subtype);
			}
		}
		return null;
	}
	/** @param classifier Never null.
	 * @return Name of the form identity[type.subtype]. */
	public static String classifierToAttrName(IdentityDataClassifier classifier) {
		// Inverse of attrNameToClassifier for known type and subtype; the parts are written in
		// their XML form.
		StringBuilder sb = new StringBuilder();
		sb.append("identity[")
				.append(classifier.getType().toXml()).append('.')
				.append(classifier.getSubtype().toXml())
				.append(']');
		return sb.toString();
	}

	public AttributeManager(NIDPAuthenticationService service) {
		m_service = service;
	}
	protected NIDPAuthenticationService getService() {return m_service;}
	private final NIDPAuthenticationService m_service;

	/** @return When false, the first matching source name provides the value; when true, the values of all matching names are combined. */
	public boolean isCombineIdentityValues() {return m_combineIdentityValues.get();}
	public void setCombineIdentityValues(boolean combineIdentityValues) {m_combineIdentityValues.set(combineIdentityValues);}
	/**
	 * Read at every value match, so a change takes effect for the next match without locking.
	 */
	private AtomicBoolean m_combineIdentityValues = new AtomicBoolean(false);

	/** @return Never null, not mutable. */
	public Collection<? extends IAttributeSource> getSources() {
		// A read-only view over the live list, so later calls to init show through it.
		return Collections.unmodifiableCollection(m_alSources);
	}
	protected Collection<? extends IAttributeSink> getSinks() {
		return m_alSinks;
	}

	/**
	 * Builds a manager that shares the service and sinks of the given one, with its sources
	 * followed by the added sources, so added sources have lower priority.
	 */
	public AttributeManager(AttributeManager am, Collection<? extends IAttributeSource> sourcesAdd) {
		this(am.getService());
		Collection<IAttributeSource> sources = new ArrayList<>();
		sources.addAll(am.getSources());
		if (null != sourcesAdd)
			sources.addAll(sourcesAdd);
		// Sinks come from the protected getter, so the new manager holds its own copy of the list,
		// not the same list.
		init(sources, am.getSinks());
	}

	/**
	 * Replaces both lists with copies of the given collections.
	 */
	public void init(Collection<? extends IAttributeSource> sources, Collection<? extends IAttributeSink> sinks) {
		CollectionUtil.copy(m_alSources, sources);
		CollectionUtil.copy(m_alSinks, sinks);
	}

	/** @param session Never null.
	 * @param principal May be null.
	 * @param localName Requested name, may be an identity[type.subtype] name.
	 * @return True if an attribute that is not private can be obtained. */
	public boolean isObtainablePublicAttribute(NIDPSession session, NIDPPrincipal principal, String localName) {
		return isObtainableAttribute(session, principal, localName, false);
	}
	/** @param session Never null.
	 * @param principal May be null.
	 * @param localName Requested name, may be an identity[type.subtype] name.
	 * @return True if the principal's attribute source, its authority or one of the member sources
	 * (checked in that order) can provide the attribute, private ones included. */
	public boolean isObtainableAttribute(NIDPSession session, NIDPPrincipal principal, String localName) {
		return isObtainableAttribute(session, principal, localName, true);
	}

	protected boolean isObtainableAttribute(
			NIDPSession session,
			NIDPPrincipal principal,
			String localName,
			boolean privateAccess)
	{
		if (!StringUtil.isDefined(localName))
			return false;
		if (null == principal)
			return false;
		try
		{
			// The order here matches the read order used by getSources: the principal's own
			// source, its authority, then the member sources; the first that can provide the name
			// answers true.
			if (null != isObtainableAttribute(localName, principal.getAttributeSource(), privateAccess))
				return true;
			IAuthenticationSource as = principal.getAuthority();
			if (null != as && null != isObtainableAttribute(localName, as, privateAccess))
				return true;
			for (IAttributeSource source : getSources()) {
					if (null != isObtainableAttribute(localName, source, privateAccess))
						return true;
			}
		}
		catch (CoreExceptionWithOutcome e) {
			StackUtil.logThrowable("Unexpected error", e, getService().getLogging());
		}
		return false;
	}

	/** @param session May be null.
	 * @param principal May be null.
	 * @return Not null. Obtainable attributes that have not been marked
	 * {@link MapEntry#isPrivate() private}. */
	public Collection<? extends String> getObtainablePublicAttributes(NIDPSession session, NIDPPrincipal principal) {
		return getObtainableAttributes(session, principal, false);
	}
	/** @param session May be null.
	 * @param principal May be null.
	 * @return Not null. All obtainable attribute names, private ones included. */
	public Collection<? extends String> getObtainableAttributes(NIDPSession session, NIDPPrincipal principal) {
		return getObtainableAttributes(session, principal, true);
	}

	protected Collection<? extends String> getObtainableAttributes(
			NIDPSession	session,
			NIDPPrincipal principal,
			boolean privateAccess)
	{
		if (null == session || null == principal)
			return Collections.emptyList();
		// Names from several sources are merged ignoring case, so "Mail" and "mail" from different
		// sources appear once, in sorted order.
		TreeSet<String> tsObtainable = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
		if (null != principal.getAttributeSource())
			getObtainableAttributes(tsObtainable, principal.getAttributeSource(), privateAccess);
		if (null != principal.getAuthority())
			getObtainableAttributes(tsObtainable, principal.getAuthority(), privateAccess);
		for (IAttributeSource source : getSources())
			getObtainableAttributes(tsObtainable, source, privateAccess);
		return tsObtainable;
	}

	/** @param localName May be null or empty.
	 * @return The source names that can provide the attribute from the given source, or null if it cannot. */
	private AttrMd isObtainableAttribute(String localName, IAttributeSource as, boolean privateAccess) throws CoreExceptionWithOutcome {
		if (!StringUtil.isDefined(localName)) return null;
		Collection<? extends String> clNames = null;
		IdentityDataClassifier identity = attrNameToClassifier(localName);
		if (null != identity) {
			// Identity names are resolved through the source's schema. Without private access,
			// only schema names that have a map entry and are not private are kept, and an empty
			// result counts as not obtainable.
			Collection<? extends String> names = as.getSchema().getAttributes(identity);
			if (!CollectionUtil.isEmpty(names)) {
				if (privateAccess)
					clNames = names;
				else {
					List<String> listNames = new ArrayList<>(names);
					Iterator<String> iter = listNames.iterator();
					// Keep only names that are mapped and not private
					while (iter.hasNext()) {
						String remoteName = iter.next();
						MapEntry entry = as.getAttributeMap().getEntry(remoteName);
						if (null == entry || entry.isPrivate())
							iter.remove();
					}
					if (!CollectionUtil.isEmpty(listNames))
						clNames = listNames;
				}
				if (null != clNames)
					return new AttrMd(localName, clNames, identity);
			}
			// An identity name never falls through to the plain-name checks below, even when the
			// schema gives no names.
			return null;
		}
		// A plain name with private access is obtainable when the source reports it so; otherwise
		// it must have a map entry that is not private.
		if (privateAccess && as.isObtainableAttribute(localName))
			return new AttrMd(localName, Collections.singleton(localName), null);
		MapEntry entry = as.getAttributeMap().getEntry(localName);
		if (null != entry && !entry.isPrivate())
			return new AttrMd(localName, Collections.singleton(localName), null);
		return null;
	}

	private void getObtainableAttributes(
			Collection<String> names,
			IAttributeSource source,
			boolean privateAccess)
	{
		// With private access every obtainable name is added; otherwise only names whose map entry
		// exists and is not private.
		if (privateAccess)
			names.addAll(source.getObtainableAttributes());
		else {
			for (String name : source.getObtainableAttributes()) {
				MapEntry entry = source.getAttributeMap().getEntry(name);
				if (null != entry && !entry.isPrivate())
					names.add(name);
			}
		}
	}

	/** @param session May be null.
	 * @param principal May be null.
	 * @param localName May be null or empty.
	 * @return The value of an attribute that is not private, or null. */
	public AttributeSourceValue getPublicAttribute(NIDPSession session, NIDPPrincipal principal, String localName) {
		try (LogMessageBuilder lmb = new LogMessageBuilder(java.util.logging.Level.FINER, java.util.logging.Level.FINEST, getService().getLogging())) {
			return getPublicAttribute(session, principal, localName, lmb, 0);
		}
	}
	/** @param session May be null.
	 * @param principal May be null.
	 * @param localName May be null or empty.
	 * @param lmb [In/Out] Never null. Deep logging support.
	 * @param ind [In] The indent level.
	 * @return The value of an attribute that is not private, or null. */
	public AttributeSourceValue getPublicAttribute(NIDPSession session, NIDPPrincipal principal, String localName, LogMessageBuilder lmb, int ind) {
		return getAttribute(session, principal, localName, false, lmb, ind);
	}

	/** @param session May be null.
	 * @param principal May be null.
	 * @param localName May be null or empty.
	 * @return The attribute value, private ones included, or null. */
	public AttributeSourceValue getAttribute(
			NIDPSession session,
			NIDPPrincipal principal,
			String localName)
	{
		try (LogMessageBuilder lmb = new LogMessageBuilder(java.util.logging.Level.FINER, java.util.logging.Level.FINEST, getService().getLogging())) {
			return getAttribute(session, principal, localName, lmb, 0);
		}
	}
	/** @param session May be null.
	 * @param principal May be null.
	 * @param localName May be null or empty.
	 * @param lmb [In/Out] Never null. Deep logging support.
	 * @param ind [In] The indent level.
	 * @return The attribute value, private ones included, or null. */
	public AttributeSourceValue getAttribute(NIDPSession session, NIDPPrincipal principal, String localName, LogMessageBuilder lmb, int ind) {
		return getAttribute(session, principal, localName, true, lmb, ind);
	}

	protected AttributeSourceValue getAttribute(
			NIDPSession session,
			NIDPPrincipal principal,
			String localName,
			boolean privateAccess,
			LogMessageBuilder lmb,
			int ind)
	{
		StringUtil.toStringTerse(lmb, "Getting value for attribute. Local name", localName, ind);
		if (StringUtil.isDefined(localName) && null != session && null != principal) {
			StringUtil.toStringTerse(lmb, "Session type", session.getType(), ind + 1);
			boolean sessionAuth = session.isAuthenticated(lmb, ind + 2);
			StringUtil.toStringTerse(lmb, "Session authenticated", sessionAuth, ind + 1);
			// Sources come from getSources(session, principal, names), so the principal's own
			// attribute source is asked first, then the authority only when the name needs it,
			// then the member sources; the first source that yields values ends the search.
			for (IAttributeSource source : getSources(session, principal, Collections.singleton(localName))) {
				try
				{
					AttrMd attrMap = isObtainableAttribute(localName, source, privateAccess);
					if (null == attrMap) continue;
					StringUtil.toStringAbbreviatedTerse(lmb, "Reported available from attribute source", source, ind + 1);
					Collection<? extends AttributeSourceValue> values = source.getAttributes(session, principal, attrMap.getSourceNames());
					if (CollectionUtil.isEmpty(values)) continue;
					AttributeSourceValue locationValue = null;
					if (lmb.isLoggableVerbose()) {
						if (1 == values.size()) {
							AttributeSourceValue value = (AttributeSourceValue) CollectionUtil.getFirst(values);
							StringUtil.labelVerbose(lmb, "Value found", ind + 1);
							StringUtil.toStringVerbose(lmb, "Empty", value.isValueEmpty(), false, ind + 2);
							StringUtil.toStringVerbose(lmb, "Value count", value.getDataItemValues().size(), 0, ind + 2);
						} else {
							StringUtil.labelVerbose(lmb, "Candidate values found", ind + 1);
							for (AttributeSourceValue value : values) {
								StringUtil.labelVerbose(lmb, value.getName(), ind + 2);
								StringUtil.toStringVerbose(lmb, "Empty", value.isValueEmpty(), false, ind + 3);
								StringUtil.toStringVerbose(lmb, "Value count", value.getDataItemValues().size(), 0, ind + 3);
							}
						}
					}
					boolean written = false;
					// Source names are tried in order; without combining, the first match wins.
					Iterator<? extends String> iterStripped = attrMap.getSourceNames().iterator();
					// With combining off, the loop stops at the first source name in schema order
					// that has a value, so the order of names returned by the schema decides which
					// value wins. With combining on, every matching name adds its data items to
					// the first value found, so two names holding one value each give one value
					// holding two.
					while (iterStripped.hasNext() && !written) {
						String sourceValueName = iterStripped.next();
						for (AttributeSourceValue origValue : values) {
							if (sourceValueName.equalsIgnoreCase(origValue.getName())) {
								AttributeSourceValue value = origValue;
								// A value read under a source name is re-wrapped under the
								// requested local name, so callers always see the name they asked
								// for. The comparison here is case sensitive, so a value that
								// differs only in case is also re-wrapped.
								if (!value.getName().equals(localName))
									value = new AttributeSourceValue(localName, value);
								// A classifier already set on the value is kept; the requested
								// identity classifier fills it only when it is missing.
								if (null != attrMap.getIdentityDataClassifier() && null == value.getIdentityDataClassifier())
									value.setIdentityDataClassifier(attrMap.getIdentityDataClassifier());
								if (isCombineIdentityValues()) {
									if (null == locationValue)
										locationValue = value;
									else
										locationValue.addDataItemValues(value.getDataItemValues());
								} else {
									locationValue = value;
									written = true;
									break;
								}
							}
						}
					}
					// Cache the value on the principal's own attribute source
					if (source != principal.getAttributeSource())
						principal.getAttributeSource().addAttribute(localName, locationValue, lmb, ind + 2);
					// Returning here ends the search even if combining found nothing in this
					// source, because the earlier checks only skip sources that report the name
					// unobtainable or return no values at all.
					return locationValue;
				}
				catch (CoreException e) {
					StackUtil.logThrowable(lmb, "Unexpected error", e, ind + 1);
				}
			}
			StringUtil.messageTerse(lmb, "Value not found in any available attribute source", ind + 1);
		} else {
			StringUtil.labelTerse(lmb, "No value available", ind + 1);
			StringUtil.toStringTerse(lmb, "Local name null or empty", !StringUtil.isDefined(localName), ind + 2);
			StringUtil.toStringTerse(lmb, "Session exists", null != session, ind + 2);
			StringUtil.toStringTerse(lmb, "Principal exists",null != principal, ind + 2);
		}
		return null;
	}

	/** @param session May be null.
	 * @param principal May be null.
	 * @param localNames Names, may be null or empty.
	 * @return Not null. May be empty. This method returns data that is not {@link MapEntry#isPrivate() private}. */
	public Map<String, AttributeSourceValue> getPublicAttributes(NIDPSession session, NIDPPrincipal principal, Collection<? extends String> localNames) {
		return getAttributes(session, principal, localNames, false);
	}
	/** @param session May be null.
	 * @param principal May be null.
	 * @param localNames Names, may be null or empty.
	 * @return Not null. May be empty. This method returns private and non-private attributes. */
	public Map<String, AttributeSourceValue> getAttributes(NIDPSession session, NIDPPrincipal principal, Collection<? extends String> localNames) {
		try (LogMessageBuilder lmb = new LogMessageBuilder(java.util.logging.Level.FINER, java.util.logging.Level.FINEST, getService().getLogging())) {
			return getAttributes(session, principal, localNames, lmb, 0);
		}
	}
	/** @param session May be null.
	 * @param principal May be null.
	 * @param localNames Names, may be null or empty.
	 * @param lmb [In/Out] Never null. Deep logging support.
	 * @param ind [In] The indent level.
	 * @return Not null. May be empty. This method returns private and non-private attributes. */
	public Map<String, AttributeSourceValue> getAttributes(NIDPSession session, NIDPPrincipal principal, Collection<? extends String> localNames, LogMessageBuilder lmb, int ind) {
		return getAttributes(session, principal, localNames, true, lmb, ind);
	}

	/** @param session May be null.
	 * @param principal May be null.
	 * @param localNames Names, may be null or empty.
	 * @param privateAccess false to prevent private attributes.
	 * @return Not null. May be empty. */
	protected Map<String, AttributeSourceValue> getAttributes(
			NIDPSession session,
			NIDPPrincipal principal,
			Collection<? extends String> localNames,
			boolean privateAccess)
	{
		try (LogMessageBuilder lmb = new LogMessageBuilder(java.util.logging.Level.FINER, java.util.logging.Level.FINEST, getService().getLogging())) {
			return getAttributes(session, principal, localNames, privateAccess, lmb, 0);
		}
	}

	protected Map<String, AttributeSourceValue> getAttributes(
			NIDPSession session,
			NIDPPrincipal principal,
			Collection<? extends String> unfilteredLocalNames,
			boolean privateAccess,
			LogMessageBuilder lmb,
			int ind)
	{
		if (lmb.isLoggableTerse()) {
			StringUtil.labelTerse(lmb, "Attribute manager get attributes", ind);
			StringUtil.toStringTerse(lmb, "Names", StringUtil.toSingleString(unfilteredLocalNames, ","), ind + 1);
		}
		if (!CollectionUtil.isEmpty(unfilteredLocalNames) && null != session && null != principal) {
			StringUtil.toStringTerse(lmb, "Session type", session.getType(), ind + 1);
			boolean sessionAuth = session.isAuthenticated(lmb, ind + 2);
			StringUtil.toStringTerse(lmb, "Session authenticated", sessionAuth, ind + 1);
			Collection<? extends IAttributeSource> sources = getSources(session, principal, unfilteredLocalNames);
			if (lmb.isLoggableVerbose()) {
				StringUtil.toStringVerbose(lmb, "Requested attribute count", unfilteredLocalNames.size(), ind + 1);
				StringUtil.toStringVerbose(lmb, "Attribute source count", sources.size(), ind + 1);
				int sourcePriority = 0;
				for (IAttributeSource source : sources) {
					StringUtil.toStringAbbreviatedVerbose(lmb, "Source", source, ind + 2);
					StringUtil.toStringVerbose(lmb, "Priority", sourcePriority, ind + 3);
					TreeSet<String> canGetAttributes = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
					getObtainableAttributes(canGetAttributes, source, privateAccess);
					StringUtil.toStringVerbose(lmb, "Attributes potentially available", StringUtil.toSingleString(canGetAttributes), ind + 3);
					sourcePriority++;
				}
			}
			// Keys compare without case, so a name requested as "Mail" and found as "mail" counts
			// as found and is not asked for again.
			Map<String, AttributeSourceValue> map = new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);
			// Sources are read in priority order, and each later source is asked only for names
			// still missing from the map. For example, if names a, b and c are requested and the
			// first source returns a, the second source is asked for b and c only; once all are
			// found the loop stops.
			for (IAttributeSource source : sources) {
				// Only ask each source for names not yet found
				Set<String> wantedNames = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
				wantedNames.addAll(unfilteredLocalNames);
				wantedNames.removeAll(map.keySet());
				if (wantedNames.isEmpty()) break;
				// Stays null until a name is obtainable, so a source that can provide none of the
				// wanted names is skipped without being read.
				Collection<AttrMd> al = null;
				for (String name : wantedNames) {
					try
					{
							AttrMd adMapAttr = isObtainableAttribute(name, source, privateAccess);
							if (null != adMapAttr) {
								if (null == al)
									al = new ArrayList<>();
								al.add(adMapAttr);
							}
					}
					catch (CoreExceptionWithOutcome e) {
						StackUtil.logThrowable(lmb, "Unexpected error", e, ind + 1);
					}
				}
				if (null == al) continue;
				try
				{
					StringUtil.toStringAbbreviatedVerbose(lmb, "Read from source", source, ind + 1);
					// The set is reused to hold the source-side names: identity names expand here
					// to every schema attribute that can supply them, so one requested name can
					// become several names sent to the source.
					wantedNames.clear();
					for (AttrMd adEntry : al) {
						wantedNames.addAll(adEntry.getSourceNames());
					}
					// At verbose level the per-source lists were already logged above, so the
					// source-side names are logged only at terse level.
					if (!lmb.isLoggableVerbose() && lmb.isLoggableTerse()) {
						StringUtil.toString(lmb, "Attributes potentially available", StringUtil.toSingleString(wantedNames, ","), ind + 2);
					}
					Collection<? extends AttributeSourceValue> values = source.getAttributes(session, principal, wantedNames, lmb, ind + 2);
					if (!values.isEmpty()) {
						boolean first = true;
						for (AttrMd adEntry : al) {
							AttributeSourceValue locationValue = null;
							boolean written = false;
							// Source names are tried in order; without combining, the first match wins.
							Iterator<? extends String> iterStripped = adEntry.getSourceNames().iterator();
							while (iterStripped.hasNext() && !written) {
								String strippedName = iterStripped.next();
								for (AttributeSourceValue origValue : values) {
									if (strippedName.equalsIgnoreCase(origValue.getName())) {
										AttributeSourceValue value = origValue;
										// Unlike the single-attribute path, this comparison
										// ignores case, so a value whose source name differs from
										// the request only in case keeps its own name.
										if (!adEntry.getRequestedName().equalsIgnoreCase(strippedName))
											value = new AttributeSourceValue(adEntry.getRequestedName(), value);
										if (null != adEntry.getIdentityDataClassifier() && null == value.getIdentityDataClassifier())
											value.setIdentityDataClassifier(adEntry.getIdentityDataClassifier());
										if (isCombineIdentityValues()) {
											if (null == locationValue)
												locationValue = value;
											else
												locationValue.addDataItemValues(value.getDataItemValues());
										} else {
											locationValue = value;
											written = true;
											break;
										}
									}
								}
							}
							if (null != locationValue) {
								if (lmb.isLoggableVerbose()) {
									if (first) {
										StringUtil.labelVerbose(lmb, "Attributes returned from source", ind + 2);
										first = false;
									}
									lmb.append(StringUtil.getSpaces(ind + 3)).append(locationValue.getName()).append(": ");
									if (1 == locationValue.getDataItemValues().size())
										lmb.append("single value");
									else if (locationValue.getDataItemValues().size() > 1)
										lmb.append(locationValue.getDataItemValues().size()).append(" values");
									else
										lmb.append("Empty");
									lmb.append('\n');
								}
								// The map key is the value's name, which after re-wrapping is the
								// requested name, or the source name when it differs only in case.
								map.put(locationValue.getName(), locationValue);
								// Cache the value on the principal's own attribute source
								if (source != principal.getAttributeSource())
									principal.getAttributeSource().addAttribute(locationValue.getName(), locationValue, lmb, ind + 3);
							}
						}
					}
					else {
						StringUtil.messageTerse(lmb, "No values found", ind + 1);
					}
				}
				catch (CoreException e) {
					StackUtil.logThrowable(lmb, "Unexpected error", e, ind + 1);
				}
			}
			if (lmb.isLoggableTerse() && !lmb.isLoggableVerbose()) {
				StringUtil.toStringTerse(lmb, "Number of returned attributes", map.size(), ind + 1);
			}
			// Lists requested names no source returned, compared without case.
			if (lmb.isLoggableVerbose()) {
				Set<String> unfetchedNames = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
				unfetchedNames.addAll(unfilteredLocalNames);
				unfetchedNames.removeAll(map.keySet());
				if (!unfetchedNames.isEmpty())
					StringUtil.toStringLabeledVerbose(lmb, "Requested attributes not found", unfetchedNames, ind + 1);
			}
			return map;
		}
		if (lmb.isLoggableTerse()) {
			StringUtil.labelTerse(lmb, "No values available", ind + 1);
			StringUtil.toStringTerse(lmb, "Any attributes requested", !CollectionUtil.isEmpty(unfilteredLocalNames), ind + 1);
			StringUtil.toStringTerse(lmb, "Session exists", null != session, ind + 1);
			StringUtil.toStringTerse(lmb, "Principal exists", null != principal, ind + 1);
		}
		return Collections.emptyMap();
	}

	/** @param session May be null.
	 * @param principal May be null.
	 * @param attributeNames May be null or empty.
	 * @return Not null. The principal's attribute source first, then the authority when no names are given
	 * or one of the names maps to an entry that is not both search-read and cachable,
	 * followed by the member attribute sources. */
	public Collection<? extends IAttributeSource> getSources(NIDPSession session, NIDPPrincipal principal, Collection<? extends String> attributeNames) {
		// Capacity allows for the member sources plus the principal's attribute source; the
		// authority may add one more entry.
		Collection<IAttributeSource> collection = new ArrayList<>(getSources().size() + 1);
		if (null != principal)
			collection.add(principal.getAttributeSource());
		if (null != principal) {
			boolean addAuthority = false;
			IAuthenticationSource authority = principal.getAuthority();
			if (null != authority) {
				if (!CollectionUtil.isEmpty(attributeNames)) {
					for (String attributeName : attributeNames) {
						UserStoreMapEntry me = authority.getAttributeMap().getEntry(attributeName);
						// The authority is added when at least one requested name maps to an entry
						// that is not both search-read and cachable; names with no entry in the
						// authority's map never add it. With no names given the authority is
						// always added.
						if (null != me && !(me.isSearchRead() && me.isCachable())) {
							addAuthority = true;
							break;
						}
					}
				} else {
					addAuthority = true;
				}
			}
			if (addAuthority)
				collection.add(authority);
		}
		collection.addAll(getSources());
		return collection;
	}
	/** @param session May be null.
	 * @param principal May be null.
	 * @return Not null. Not mutable. All member sinks. */
	private Collection<? extends IAttributeSink> getSinks(
			NIDPSession session,
			NIDPPrincipal principal)
	{
		return CollectionUtil.unmodifiableCollection(m_alSinks);
	}

	/**
	 * Writes an attribute to every sink that accepts it.
	 * @param session Never null.
	 * @param principal May be null.
	 * @param attribute Attribute, may be null.
	 * @return AttributeSinkResultSet.
	 */
	public AttributeSinkResultSet setAttribute(NIDPSession session, NIDPPrincipal principal, AttributeSourceValue attribute)
	{
		try (LogMessageBuilder lmb = new LogMessageBuilder(java.util.logging.Level.FINER, java.util.logging.Level.FINEST, getService().getLogging()))
		{
			StringUtil.labelTerse(lmb, "Set attribute", 0);
			boolean				sessAuth = session.isAuthenticated(lmb, 1);
			// A null attribute and an unauthenticated session both give the same "Zero Attributes
			// Provided" result, so the cause shows only in the log.
			if (null == attribute || !sessAuth)
			{
				StringUtil.messageTerse(lmb, "No values written.", 1);
				StringUtil.toStringTerse(lmb, "Have attributes", null != attribute, 2);
				StringUtil.toStringTerse(lmb, "Session authenticated", sessAuth, 2);
				return new AttributeSinkResultSet(new AttributeSinkResult("Zero Attributes Provided", getClass().getName()));
			}
			StringUtil.toStringTerse(lmb, "Name", attribute.getName(), 1);
			AttributeSinkResultSet	assr = new AttributeSinkResultSet();
			// Without a principal nothing is written; one result with status "UnknownUser" names
			// the attribute.
			if (null == principal)
			{
				StringUtil.messageTerse(lmb, "No values written", 1);
				StringUtil.toStringTerse(lmb, "Have principal", null != principal, 2);
				AttributeSinkResult	as = new AttributeSinkResult(attribute.getName(), getClass().getName());
				as.setStatus("UnknownUser");
				assr.add(as);
				return assr;
			}
			// Every sink that accepts the name is written, not only the first, so one attribute
			// can produce several results.
			for (IAttributeSink sink: getSinks(session, principal))
				if (sink.isWritableAttribute(attribute.getName()))
				{
					StringUtil.toStringAbbreviatedTerse(lmb, "Write to sink", sink, 1);
					assr.add(sink.setAttribute(session, principal, attribute));
				}
			// An empty result set means no sink accepted the name; a "NoSink" result is added so
			// the caller always gets at least one result.
			if (0 == assr.size())
			{
				lmb.append(StringUtil.getSpaces(1)).append("No sink found for attribute.\n");
				AttributeSinkResult	as = new AttributeSinkResult(attribute.getName(), getClass().getName());
				as.setStatus("NoSink");
				assr.add(as);
			}
			return assr;
		}
	}
	/**
	 * Loops through sinks and writes each attribute to the sinks that accept it.
	 * @param session Never null.
	 * @param principal May be null.
	 * @param attributes May be null or empty.
	 * @return AttributeSinkResultSet.
	 */
	public AttributeSinkResultSet setAttributes(NIDPSession session, NIDPPrincipal principal, Collection<? extends AttributeSourceValue> attributes)
	{
		try (LogMessageBuilder lmb = new LogMessageBuilder(java.util.logging.Level.FINER, java.util.logging.Level.FINEST, getService().getLogging()))
		{
			StringUtil.labelTerse(lmb, "Set attributes", 0);
			boolean				sessAuth = session.isAuthenticated(lmb, 1);
			if (CollectionUtil.isEmpty(attributes) || !sessAuth)
			{
				StringUtil.messageTerse(lmb, "No values written", 1);
				StringUtil.toStringTerse(lmb, "Have attributes", !CollectionUtil.isEmpty(attributes), 2);
				StringUtil.toStringTerse(lmb, "Session authenticated", sessAuth, 2);
				// Unlike setAttribute, the result reason tells an empty request apart from an
				// unauthenticated session.
				String reason = CollectionUtil.isEmpty(attributes) ? "Zero Attributes Provided" : "Session is not authenticated";
				return new AttributeSinkResultSet(new AttributeSinkResult(reason, getClass().getName()));
			}
			AttributeSinkResultSet	assr = new AttributeSinkResultSet();
			if (null == principal)
			{
				StringUtil.messageTerse(lmb, "No values written", 1);
				StringUtil.toStringTerse(lmb, "Have principal", null != principal, 2);
				for (AttributeSourceValue attribute: attributes)
				{
					AttributeSinkResult	as = new AttributeSinkResult(attribute.getName(), getClass().getName());
					as.setStatus("UnknownUser");
					assr.add(as);
				}
				return assr;
			}
			Collection<? extends IAttributeSink> sinks = getSinks(session, principal);
			// One collection of writable attributes per sink, in sink order
			Collection<Collection<AttributeSourceValue>> sinkAttrs = new ArrayList<>(sinks.size());
			// The attributes are grouped per sink before any write, so each sink receives one call
			// with all the attributes it accepts, and the log can report the grouping first.
			for (IAttributeSink sink: sinks)
			{
				Collection<AttributeSourceValue> cAttrs = new ArrayList<>();
				sinkAttrs.add(cAttrs);
				for (AttributeSourceValue attribute: attributes)
					if (sink.isWritableAttribute(attribute.getName()))
						cAttrs.add(attribute);
			}
			StringUtil.toStringTerse(lmb, "Requested attribute count", attributes.size(), 1);
			StringUtil.toStringTerse(lmb, "Attribute sink count", sinks.size(), 1);
			if (lmb.isLoggableVerbose())
			{
				Iterator<? extends IAttributeSink>		iter1 = sinks.iterator();
				Iterator<Collection<AttributeSourceValue>> iter2 = sinkAttrs.iterator();
				int			pr = 0;
				while (iter1.hasNext() && iter2.hasNext())
				{
					IAttributeSink						sink = iter1.next();
					Collection<AttributeSourceValue>	cAttrs = iter2.next();
					StringUtil.toStringAbbreviatedVerbose(lmb, "Sink", sink, 2);
					StringUtil.toStringVerbose(lmb, "Priority", pr, 3);
					StringUtil.toStringVerbose(lmb, "Attribute count", cAttrs.size(), 3);
					if (!cAttrs.isEmpty())
					{
						Collection<String>	cs = new ArrayList<>();
						for (AttributeSourceValue attribute : cAttrs)
							cs.add(attribute.getName());
						StringUtil.toStringVerbose(lmb, "Attributes", StringUtil.toSingleString(cs), 3);
					}
					pr++;
				}
			}
			Iterator<? extends IAttributeSink>		iter1 = sinks.iterator();
			Iterator<Collection<AttributeSourceValue>>	iter2 = sinkAttrs.iterator();
			// The two iterators advance together; sinkAttrs was built with one entry per sink in
			// the same order, so each sink is paired with its own attributes. Sinks that accept
			// none are not called.
			while (iter1.hasNext() && iter2.hasNext())
			{
				IAttributeSink	sink = iter1.next();
				Collection<AttributeSourceValue>	cAttrs = iter2.next();
				if (!cAttrs.isEmpty())
					assr.merge(sink.setAttributes(session, principal, cAttrs));
			}
			// Attributes that no sink reported on get a "NoSink" result, so every requested
			// attribute appears in the set.
			assr.completeSet(attributes, "NoSink", "", getClass().getName());
			return assr;
		}
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int ind)
	{
		StringUtil.toStringSimpleClass(sb, this, ind);
		if (!getSources().isEmpty())
		{
			sb.append(StringUtil.getSpaces(ind + 1)).append("Sources:\n");
			for (IAttributeSource as: getSources())
				sb.append(StringUtil.getSpaces(ind + 2)).append(as.getLoggableName()).append('\n');
		}
		if (!getSinks().isEmpty())
		{
			sb.append(StringUtil.getSpaces(ind + 1)).append("Sinks:\n");
			for (IAttributeSink as: getSinks())
				sb.append(StringUtil.getSpaces(ind + 2)).append(as.getLoggableName()).append('\n');
		}
		return sb;
	}

	@Override
	public String toString() { return buildString(new StringBuilder(), 0).toString(); }

	/** A requested attribute name with the source names that can provide it. */
	private class AttrMd implements HasBuildString {
		private AttrMd(
				String requestedAttributeName,
				Collection<? extends String> sourceNames,
				IdentityDataClassifier identity)
		{
			m_requestedName = requestedAttributeName;
			// Stores the collection as given; for identity names with private access this is the
			// schema's own collection.
			m_sourceNames = sourceNames;
			m_identityDataClassifier = identity;
		}

		public String getRequestedName() {return m_requestedName;}
		public Collection<? extends String> getSourceNames() {return m_sourceNames;}
		public IdentityDataClassifier getIdentityDataClassifier() {return m_identityDataClassifier;}
		private final String m_requestedName;
		private final Collection<? extends String> m_sourceNames;
		private final IdentityDataClassifier m_identityDataClassifier;

		@Override
		public StringBuilder buildString(StringBuilder sb, int ind) {
			StringUtil.toStringSimpleClass(sb, this, ind);
			StringUtil.toString(sb, "Requested name", getRequestedName(), ind + 1);
			StringUtil.toString(sb, "Source names", StringUtil.toSingleString(getSourceNames()), ind + 1);
			StringUtil.toStringAbbreviated(sb, "Classifier", getIdentityDataClassifier(), ind + 1);
			return sb;
		}

		@Override
		public final String toString() {return buildString(new StringBuilder(64), 0).toString();}
	}

	private final Collection<IAttributeSource> m_alSources = new ArrayList<>();
	private final Collection<IAttributeSink> m_alSinks = new ArrayList<>();
}
