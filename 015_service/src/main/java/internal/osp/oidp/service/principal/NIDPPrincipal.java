/*
 * Represents one user across authentication and federation. It holds a GUID, the reference id of
 * the authentication source it came from, an ordered list of user names, a per-principal attribute
 * cache, and two maps of federated identities, provided and consumed, keyed by identity ID. Each
 * map entry is an IdentityHolder with one persistent and one temporary slot. Merge, commit, become
 * and addSession move identities and attributes between principal objects for the same user. The
 * principal is written and read in a legacy XML form and a concise short-tag form, and as an
 * encrypted Base64Util string built from either form. Subclasses supply update,
 * getUniqueIdentifier, getDefaultElementName and the public constructors that the readers call by
 * reflection.
 */
package internal.osp.oidp.service.principal;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.exception.CoreClassAssignmentException;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.cache.CacheAttributeSource;
import internal.osp.oidp.service.attributes.cache.IWellKnownAttributeSource;
import internal.osp.oidp.service.attributes.userstore.UserStoreAttributeMap;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.HasDataSourceAttributes;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;
import internal.osp.oidp.service.source.reflect.HasObjectIdentifierTransformation;
import internal.osp.oidp.service.xml.HasToXmlConcise;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Subclasses need public constructors taking (NIDPAuthenticationService, Element) and
 * (NIDPAuthenticationService, Element, boolean). fromSecureString, fromSecureStringConcise and
 * fromElementConcise look these up with getConstructor, so without them reading fails with
 * IllegalStateException or CoreRequestException.
 */
public abstract class NIDPPrincipal implements IWellKnownAttributeSource,
		HasBuildString, HasLoggableName, HasToXmlConcise {
    /**
     * Placeholder names that getWellKnownAttribute resolves from this principal's own fields
     * rather than from the attribute cache.
     */
    public static final String WELL_KNOWN_ATTR_USERNAME = "{$UserName}";
    public static final String WELL_KNOWN_ATTR_USERIDENTIFIER = "{$UserIdentifier}";
    public static final String WELL_KNOWN_ATTR_USERGUID = "{$UserGUID}";
    /**
     * Fixed set of the three placeholder names, checked by isObtainableWellKnownAttribute and
     * appended by getObtainableWellKnownAttributes.
     */
    private final static Collection<? extends String> WELL_KNOWN_ATTRIBUTES = CollectionUtil
            .finalHashSet(new String[] {WELL_KNOWN_ATTR_USERNAME,
                    WELL_KNOWN_ATTR_USERIDENTIFIER, WELL_KNOWN_ATTR_USERGUID});
    /**
     * Long names of the legacy XML form, written by toXMLInternal and IdentityHolder.append and
     * read by the (service, Element) constructor.
     */
    public final static String LEGACY_TAG_PRINCIPAL = "Principal";
    public final static String LEGACY_ATTR_JAVA_CLASS = "javaClass";
    private final static String LEGACY_USERNAME_ELEMENT = "username";
    private final static String LEGACY_ATTR_AUTH_ID = "authID";
    private final static String LEGACY_ATTR_GUID = "guid";
    /**
     * Short names of the concise form. The gu attribute stores the list index of the user name
     * equal to the GUID, and that name is then not written as a u entry.
     */
    private final static String TAG_PRINCIPAL = "p";
    private final static String TAG_USERNAME = "u";
    private final static String ATTR_JAVA_CLASS = "jc";
    private final static String ATTR_AUTH_ID = "ai";
    private final static String ATTR_GUID = "id";
    private final static String ATTR_GUID_IS_USERNAME = "gu";
    private final NIDPAuthenticationService m_service;
    private final CacheAttributeSource m_attributeCache;
    /**
     * Order matters: index 0 is the preferred name that getUserName returns. addUserName does not
     * filter duplicates or nulls.
     */
    private final List<String> m_alUserNames = new ArrayList<>();
    /**
     * Keyed by identity ID. Each holder carries at most one persistent and one temporary identity,
     * and a holder with both slots empty is removed or skipped when writing.
     */
    private final Map<String, IdentityHolder> m_ProvidedIdentities = new HashMap<>();
    private final Map<String, IdentityHolder> m_ConsumedIdentities = new HashMap<>();
    /**
     * Part of the principal's identity: isSamePrincipal compares it, getId joins it with the
     * source id, and become overwrites it.
     */
    private String m_Guid;
    /**
     * Source reference id, resolved to an IAuthenticationSource on each getAuthority call.
     * Together with the GUID it decides isSamePrincipal.
     */
    private String m_strAuthenticationSourceRefId;
    /**
     * Consecutive failed logins; setFailedLoginAttempts keeps it at zero or above.
     */
    private int m_iFailedLoginAttempts = 0;

    /**
     * Selects which of the two identity maps getIdentityMap returns and which tag an
     * IdentityHolder is written under.
     */
    private enum IdentityType {
        PROVIDED, CONSUMED
    }

    /**
     * Subclass hook that commit calls last, after identities have been copied, to pull subclass
     * state from source. commit does not use the boolean result.
     */
    public abstract boolean update(NIDPPrincipal source);

    /**
     * Base for every other constructor: it binds the attribute cache to the source id. It does not
     * assign m_strAuthenticationSourceRefId, so each constructor that delegates here sets that
     * field itself.
     */
    private NIDPPrincipal(NIDPAuthenticationService service,
            String strAuthenticationSourceID) {
        m_service = service;
        m_attributeCache = new CacheAttributeSource(service,
                strAuthenticationSourceID, "Cache for principal");
}

    /**
     * Builds a fresh principal with the given GUID in the given source, with no user names, an
     * empty cache and empty identity maps.
     */
    protected NIDPPrincipal(NIDPAuthenticationService service,
            String strAuthenticationSourceID, String guid) {
        this(service, strAuthenticationSourceID);
        m_Guid = guid;
        m_strAuthenticationSourceRefId = strAuthenticationSourceID;
}

    /**
     * Rebuilds a principal from the legacy XML written by toXMLInternal. It reads the authID and
     * guid attributes, the cached attributes, the username children in document order, and then
     * the ProvidedIdentities and ConsumedIdentities children. fromSecureString reaches it through
     * a subclass constructor with the same parameters.
     */
    protected NIDPPrincipal(NIDPAuthenticationService service, Element elmCache) {
        this(service, XMLUtil.getAttributeNS(elmCache, Namespace.NULL,
                LEGACY_ATTR_AUTH_ID));
        m_Guid = XMLUtil.getAttributeNS(elmCache, Namespace.NULL,
                LEGACY_ATTR_GUID);
		m_strAuthenticationSourceRefId = XMLUtil.getAttributeNS(elmCache,
				Namespace.NULL, LEGACY_ATTR_AUTH_ID);
        m_attributeCache.parse(elmCache, LogMessageBuilder.NULL_INSTANCE, 0);
        Collection<Element> userNames = XMLUtil.getChildElementsNS(elmCache,
                XMLUtil.getNamespace(elmCache), LEGACY_USERNAME_ELEMENT);
        // Document order is kept, so the first username element becomes the preferred name again.
        if (!CollectionUtil.isEmpty(userNames)) {
            for (Element username : userNames) {
                addUserName(XMLUtil.getText(username));
            }
        }
        parseIdentities(elmCache, m_ProvidedIdentities, "ProvidedIdentities");
        parseIdentities(elmCache, m_ConsumedIdentities, "ConsumedIdentities");
    }

    /**
     * Rebuilds a principal from the concise form written by toXmlConciseInternal. The boolean only
     * selects this overload; its value is not read.
     */
    protected NIDPPrincipal(NIDPAuthenticationService service,
            Element elmCache, boolean concise) {
        this(service, XmlConciseUtil.getAttributeNS(elmCache,
                Namespace.NULL, ATTR_AUTH_ID));
        m_Guid = XmlConciseUtil.getAttributeNS(elmCache, Namespace.NULL,
                ATTR_GUID);
        // Is -1 when gu is absent, which means the GUID was not among the user names when the form
        // was written.
        int guid_is_userName_index = XmlConciseUtil.getIntegerAttributeNS(
                elmCache, Namespace.NULL, ATTR_GUID_IS_USERNAME, -1);
        m_strAuthenticationSourceRefId = XmlConciseUtil.getAttributeNS(
                elmCache, Namespace.NULL, ATTR_AUTH_ID);
        m_attributeCache
                .parseConcise(elmCache, LogMessageBuilder.NULL_INSTANCE, 0);
        Collection<Element> userNames = XmlConciseUtil.getChildElementsNS(
                elmCache, XmlConciseUtil.getNamespace(elmCache),
                TAG_USERNAME);
        if (!CollectionUtil.isEmpty(userNames)) {
            // Puts the GUID back at its original index. Example: names [a, GUID, b] are written as
            // u=a, u=b with gu=1. At i=0, a is added; at i=1, the GUID is added before b, which
            // restores [a, GUID, b]. The check after the loop covers a GUID that was last, such as
            // [a, GUID] with gu=1 and one u entry.
            int i = 0;
            for (Element username : userNames) {
                if (i == guid_is_userName_index) {
                    addUserName(getGuid());
                }
                addUserName(XmlConciseUtil.getText(username));
                ++i;
            }
            if (i == guid_is_userName_index) {
                addUserName(getGuid());
            }
        } else if (guid_is_userName_index != -1) {
            // GUID was username
            addUserName(getGuid());
        }
        // Runs after names and attributes are read but before identities, so a subclass can set up
        // state that identity parsing depends on. A checked failure here becomes an
        // IllegalStateException.
        try {
            preIdentityParse(service, elmCache);
        } catch (CoreException e) {
			throw new IllegalStateException("Unexpected error", e);
        }
        parseIdentitiesConcise(service, elmCache, m_ProvidedIdentities,
                IdentityHolder.TAG_PROVIDED_IDENTITIES);
        parseIdentitiesConcise(service, elmCache, m_ConsumedIdentities,
                IdentityHolder.TAG_CONSUMED_IDENTITIES);
}

    /**
     * Default does nothing; only the concise constructor calls it.
     */
    protected void preIdentityParse(NIDPAuthenticationService service,
            Element elmCache) throws CoreException {
    }

    /**
     * Final, so every data source sees the same identifier. The default comes from
     * getObjectIdentifier and is replaced only when the data source implements
     * HasObjectIdentifierTransformation; that interface also receives this principal.
     */
    public final ObjectIdentifier getObjectIdentifier(IDataSource dataSource) {
        ObjectIdentifier objectIdentifier = getObjectIdentifier();
        if (dataSource instanceof HasObjectIdentifierTransformation) {
			objectIdentifier = ((HasObjectIdentifierTransformation) dataSource)
					.transformObjectIdentifier(objectIdentifier, this);
		}
        return objectIdentifier;
    }

    /**
     * Default wraps getUniqueIdentifier in a StringObjectIdentifier. A subclass can override it to
     * supply another identifier type.
     */
    protected ObjectIdentifier getObjectIdentifier() {
        return new StringObjectIdentifier(getUniqueIdentifier());
    }

	/**
	 * Log identifier is the GUID, so it is null for a principal whose GUID is unset.
	 */
	public String getLogIdentifier() {
		return getGuid();
    }

    public NIDPAuthenticationService getService() {
        return m_service;
    }

    public CacheAttributeSource getAttributeSource() {
        return m_attributeCache;
    }

    /**
     * Delegates to the attribute cache and passes this principal along with the session, so the
     * cache can resolve values against this user.
     */
    public AttributeSourceValue getAttribute(NIDPSession session,
            String attrName) {
        return getAttributeSource().getAttribute(session, this,
                attrName);
}

	public Collection<? extends AttributeSourceValue> getAttributes(
			NIDPSession session, Collection<? extends String> attributeNames) {
		return getAttributeSource().getAttributes(session, this,
				attributeNames);
}

    /**
     * True only for the three placeholder names; a null name is rejected before the set lookup.
     */
    @Override
    public boolean isObtainableWellKnownAttribute(String wellKnownAttr) {
		return wellKnownAttr != null && WELL_KNOWN_ATTRIBUTES.contains(wellKnownAttr);
}

    /**
     * Maps a placeholder to a value stored under the caller's attrName. It returns null when the
     * placeholder is unknown or the backing value is missing, for example {$UserName} on a
     * principal with no names. {$UserName} yields the whole name list, not only the preferred
     * name.
     */
    @SuppressWarnings("deprecation")
    @Override
    public AttributeSourceValue getWellKnownAttribute(String attrName,
            String wellKnownAttr) {
		if (WELL_KNOWN_ATTR_USERIDENTIFIER.equals(wellKnownAttr)
				&& getUserIdentifier() != null) {
			return new AttributeSourceValue(attrName, getUserIdentifier());
        }
        if (WELL_KNOWN_ATTR_USERNAME.equals(wellKnownAttr)
                && !m_alUserNames.isEmpty()) {
			return new AttributeSourceValue(attrName, m_alUserNames);
        }
        if (WELL_KNOWN_ATTR_USERGUID.equals(wellKnownAttr) && m_Guid != null) {
			return new AttributeSourceValue(attrName, m_Guid);
        }
        return null;
    }

    /**
     * Entries of the argument are carried into the returned list, and the three placeholder names
     * are appended after them.
     */
    @Override
	public Collection<String> getObtainableWellKnownAttributes(
			Collection<? extends String> ignored) {
		Collection<String> ret = CollectionUtil
				.assignArrayListNoNull(ignored);
		ret.addAll(WELL_KNOWN_ATTRIBUTES);
		return ret;
}

    /**
     * Uses the non-volatile mode: values already obtainable from the cache are not overwritten.
     */
    public void applyCachedAttributes(
            Collection<? extends AttributeSourceValue> attrs) {
		applyCachedAttributes(attrs, false);
}

    /**
     * With volatile_ true, all values go to the cache in one addAttributes call. Otherwise each
     * value is added only when isObtainableAttribute is false for its name, so values already
     * cached win. Null or empty input changes nothing.
     */
    public void applyCachedAttributes(
            Collection<? extends AttributeSourceValue> attrs, boolean volatile_) {
        if (!CollectionUtil.isEmpty(attrs)) {
            try (LogMessageBuilder msg = LogMessageBuilder.NULL_INSTANCE) {
                if (volatile_) {
					getAttributeSource().addAttributes(attrs, msg, 0);
                } else {
                    for (AttributeSourceValue value : attrs) {
						if (!getAttributeSource()
								.isObtainableAttribute(value.getName())) {
							getAttributeSource()
									.addAttribute(value.getName(), value, msg,
											0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies into the cache only map entries flagged as search-read. Each entry's native name is
     * looked up in the search result, and the values are stored under the map key with the entry's
     * properties. Entries with no values in the result are skipped.
     */
    public void setSearchReadAttributes(HasDataSourceAttributes result,
            UserStoreAttributeMap attrMap) {
        Collection<AttributeSourceValue> attrValues = new ArrayList<>();
        for (Map.Entry<String, UserStoreMapEntry> entry : attrMap.getEntries()) {
            if (entry.getValue().isSearchRead()) {
                Collection<? extends String> remoteValues = result
                        .getAttribute(entry.getValue().getNativeName());
                if (!CollectionUtil.isEmpty(remoteValues)) {
                    AttributeSourceValue value = new AttributeSourceValue(
                            entry.getKey(), remoteValues);
                    value.setPropertiesFromMapEntry(entry.getValue());
                    attrValues.add(value);
                }
            }
        }
        getAttributeSource().addAttributes(attrValues);
}

    /**
     * Replaces every name. When StringUtil.isDefined rejects the argument, the list stays empty
     * and getUserName returns null.
     */
    public void setUserName(String userName) {
        m_alUserNames.clear();
        if (StringUtil.isDefined(userName)) {
			addUserName(userName);
		}
    }

    /**
     * Replaces the list and keeps the caller's order. Unlike setUserName, it does not check
     * individual entries.
     */
    public void setUserNames(Collection<? extends String> userNames) {
        m_alUserNames.clear();
        if (!CollectionUtil.isEmpty(userNames)) {
            for (String userName : userNames) {
				addUserName(userName);
			}
        }
    }

    /**
     * Appends at the end, so it changes the preferred name only when the list was empty.
     */
    public void addUserName(String userName) {
        m_alUserNames.add(userName);
    }

    /**
     * Moves a matching name to the front and returns true. It acts only when there are at least
     * two names and one matches, ignoring case; the stored entry is replaced by the caller's
     * spelling. Example: [alice, Bob] with BOB becomes [BOB, alice]. A single-name list always
     * returns false.
     */
    public boolean setPreferredUserName(String preferredUserName) {
		if (getUserNames().size() > 1 && StringUtil.isStringIn(preferredUserName,
				getUserNames(), true)) {
            String previousPreferredName = CollectionUtil.getFirst(getUserNames());
            for (Iterator<String> userIt = m_alUserNames.iterator(); userIt
                    .hasNext();) {
                String userName = userIt.next();
                if (userName.equalsIgnoreCase(preferredUserName)) {
                    // Returning right after add(0, ...) keeps the iterator from being used again
                    // after the list has changed structurally, which would throw
                    // ConcurrentModificationException.
                    userIt.remove();
					m_alUserNames.add(0, preferredUserName);
                    // Logs only when the matched name was not already the preferred one.
                    if (getService().getLogging().isLoggableInfo()
							&& !userName.equals(previousPreferredName)) {
						getService().getLogging().logTrace(
								"Username '" + preferredUserName
										+ "' set as preferred user name. "
										+ "Removed '"
										+ previousPreferredName
										+ "' as preferred user name.");
					}
                    return true;
                }
            }
		}
		return false;
}

    public abstract String getUniqueIdentifier();

    /**
     * Defaults to the preferred user name. A subclass override also changes the {$UserIdentifier}
     * value and the first choice in appendLoggableName.
     */
    public String getUserIdentifier() {
        return getUserName();
    }

    /**
     * Get the first value from getUserNames, if it is available
     *
     * @return User's preferred user name, if not null
     */
    public String getUserName() {
        if (!m_alUserNames.isEmpty()) {
			return m_alUserNames.get(0);
		}
        return null;
    }

    /**
     * Read-only view backed by the live list, so it reflects later changes. Callers that modify
     * the list while holding the view must not keep iterating over it.
     */
    public Collection<? extends String> getUserNames() {
		return Collections.unmodifiableCollection(m_alUserNames);
    }

    public String getGuid() {
        return m_Guid;
    }

    public void setGuid(String strGuid) {
        m_Guid = strGuid;
    }

    public String getAuthId() {
        return m_strAuthenticationSourceRefId;
    }

    /**
     * Joins source id and GUID with '-'. For example, source ldap1 and GUID abc give ldap1-abc,
     * and an unset part prints as null. become stores this value as the new GUID.
     */
    public String getId() {
        return getAuthId() + '-' + m_Guid;
    }

    /**
     * Null when the source id is unset or does not resolve in the configuration.
     */
    public String getAuthorityName() {
        IAuthenticationSource authSource = getAuthority();
		if (authSource == null) {
			return null;
		}
		return authSource.getDisplayName();
}

    /**
     * Looked up through the configuration manager on every call. A null result is what become,
     * cacheIdentity and the XML writers treat as an unknown source.
     */
    public IAuthenticationSource getAuthority() {
		return getService().getConfigurationManager().getAuthSource(
				m_strAuthenticationSourceRefId);
}

    /**
     * Sets the number of consecutive failed login attempts the user has made
     * with this credential
     *
     * @param failedLoginAttempts the number of failed attempts
     */
    public void setFailedLoginAttempts(final int failedLoginAttempts) {
		// Negative counts are stored as 0.
		m_iFailedLoginAttempts = failedLoginAttempts >= 0 ? failedLoginAttempts
				: 0;
}

    /**
     * Gets the number of consecutive failed login attempts the user has made
     * with this credential
     *
     * @return the number of failed attempts
     */
    public int getFailedLoginAttempts() {
        return m_iFailedLoginAttempts;
    }

    /**
     * Takes over a remote principal's identity only when this principal has no resolvable
     * authority and the remote one has. The GUID becomes the remote getId(), that is source id,
     * '-' and GUID. The source id is copied, and commit then copies the identities and calls
     * update. Otherwise it returns false and changes nothing.
     */
    public boolean become(NIDPPrincipal remotePrincipal) {
		if (getAuthority() == null && remotePrincipal.getAuthority() != null) {
            m_Guid = remotePrincipal.getId();
			m_strAuthenticationSourceRefId = remotePrincipal.getAuthId();
            commit(remotePrincipal);
			return true;
		}
		return false;
    }

    /**
     * Wraps the four-argument merge in a log builder at FINER/FINEST on the service log, closed by
     * try-with-resources.
     */
    public void merge(final NIDPPrincipal source, boolean assignMapEntryName) {
        try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER,
                Level.FINEST, getService().getLogging())) {
			merge(source, assignMapEntryName, msg, 0);
        }
    }

    /**
     * Does nothing for null or the same principal, meaning the same object or an equal source id
     * and GUID. Otherwise each source identity is wrapped in a new NIDPIdentity and added,
     * replacing any identity here in the same map and slot. The source attributes are then merged
     * into this cache. Unlike commitIdentities, existing identities are overwritten.
     */
    public void merge(final NIDPPrincipal source, boolean assignMapEntryName,
            LogMessageBuilder msg, int indents) {
        if (source == null || isSamePrincipal(source)) {
			return;
		}
        StringUtil.labelTerse(msg, "Merge principals", indents);
        if (msg.isLoggableVerbose()) {
            StringUtil.labelVerbose(msg, "Destination", indents + 1);
            StringUtil.toStringVerbose(msg, this, indents + 2);
            StringUtil.labelVerbose(msg, "Source", indents + 1);
            StringUtil.toStringVerbose(msg, source, indents + 2);
        } else
			if (msg.isLoggableTerse()) {
				StringUtil.toStringAbbreviatedTerse(msg, "Destination", this, indents + 1);
				StringUtil.toStringAbbreviatedTerse(msg, "Source", source, indents + 1);
            }
        for (NIDPIdentity identity : source.getIdentities()) {
			addIdentity(new NIDPIdentity(identity), assignMapEntryName, msg,
					indents + 1);
        }
        getAttributeSource().mergeAttributes(source.getAttributeSource(), msg,
                indents + 1);
}

    /**
     * Copies over identities that this principal lacks, writing log messages to the null builder.
     */
    public void commitIdentities(final NIDPPrincipal source) {
        commitIdentities(source, LogMessageBuilder.NULL_INSTANCE, 0);
}

    /**
     * Unlike merge, an identity whose local ID already exists in either map is left alone; the
     * others are cached as copies. An exception while caching one identity is logged, and the loop
     * carries on with the next.
     */
    public void commitIdentities(final NIDPPrincipal source,
            LogMessageBuilder msg, int indents) {
        StringUtil.labelTerse(msg, "Commit identities", indents);
        Collection<? extends NIDPIdentity> identities = source.getIdentities();
        if (CollectionUtil.isEmpty(identities)) {
            StringUtil.messageTerse(msg, "No identities", indents + 1);
        } else {
            StringUtil.labelTerse(msg, "Identities", indents + 2);
            int i = 1;
            for (NIDPIdentity identity : identities) {
                if (msg.isLoggableVerbose()) {
                    StringUtil.toStringVerbose(msg, identity, indents + 3);
                } else {
                    StringUtil.toStringAbbreviatedTerse(msg, Integer.toString(i), identity,
                            indents + 3);
                }
                // Lookup is by local ID (getId), not by identity ID. A null local ID always counts
                // as not yet cached.
                if (getIdentityByLocalID(identity.getId()) == null) {
                    StringUtil.messageTerse(msg, "Not yet cached", indents + 3);
                    try {
                        // cacheIdentity still drops the copy when it has no identity ID.
                        cacheIdentity(identity.copyThis(), true);
                    } catch (Throwable t) {
                        StackUtil.logThrowable(
                                "Unexpected error caching identity", t,
                                getService().getLogging());
                    }
                } else {
                    StringUtil.messageTerse(msg, "Already cached", indents + 3);
                }
                ++i;
            }
        }
    }

    /**
     * Identities are copied before the subclass update hook runs on source.
     */
    public void commit(final NIDPPrincipal source, LogMessageBuilder msg,
            int indents) {
        StringUtil.labelTerse(msg, "Commit principal", indents);
        commitIdentities(source, msg, indents + 1);
		update(source);
    }

    public void commit(final NIDPPrincipal source) {
        commit(source, LogMessageBuilder.NULL_INSTANCE, 0);
}

    /**
     * Same object, or both the source id and the GUID match per StringUtil.areReferencesEqual. A
     * null argument gives false through the helpers.
     */
    public boolean isSamePrincipal(NIDPPrincipal other) {
        return this == other || isSameAuthority(other) && isSameGUID(other);
    }

    private boolean isSameGUID(NIDPPrincipal other) {
		return other != null
				&& StringUtil.areReferencesEqual(getGuid(), other.getGuid());
    }

    private boolean isSameAuthority(NIDPPrincipal other) {
		return other != null
				&& StringUtil.areReferencesEqual(getAuthId(), other.getAuthId());
    }

    /**
     * Consumed identities are searched first, so a consumed identity wins when both maps hold the
     * same local ID. A null ID returns null without scanning.
     */
    public NIDPIdentity getIdentityByLocalID(final String identityId) {
		if (identityId == null) {
			return null;
		}

        NIDPIdentity consumedIdentity = getByLocalID(m_ConsumedIdentities,
                identityId);
		if (consumedIdentity != null) {
			return consumedIdentity;
		}

        return getByLocalID(m_ProvidedIdentities, identityId);
}

	/**
	 * Linear scan over the persistent and temporary identities of every holder in the map.
	 */
	private NIDPIdentity getByLocalID(Map<String, IdentityHolder> map,
			final String identityId) {
        for (NIDPIdentity identity : getIdentities(map)) {
            if (identity.getId() != null && identity.getId().equals(identityId)) {
				return identity;
            }
        }
        return null;
    }

    /**
     * Flattens holders, putting persistent before temporary within each holder. The order across
     * holders follows HashMap iteration, which is unspecified.
     */
    private Collection<? extends NIDPIdentity> getIdentities(
            Map<String, IdentityHolder> map) {
		Collection<NIDPIdentity> ret = new ArrayList<>();
        for (IdentityHolder holder : map.values()) {
            if (holder.getPersistent() != null) {
				ret.add(holder.getPersistent());
            }
            if (holder.getTemporary() != null) {
				ret.add(holder.getTemporary());
            }
        }
        return ret;
}

	/**
	 * Returns a new list with consumed identities first and provided ones after. Changing the list
	 * does not touch the maps, which is why removeIdentity can loop over it while removing.
	 */
	public Collection<? extends NIDPIdentity> getIdentities() {
		Collection<NIDPIdentity> ret = new ArrayList<>(
				getIdentities(m_ConsumedIdentities));
		ret.addAll(getIdentities(m_ProvidedIdentities));
		return ret;
}

    /**
     * Stores the identity in the provided or consumed map under its identity ID, creating the
     * holder when missing. The identity fills the persistent or temporary slot according to
     * isTemporary and replaces whatever was there. assignMapEntryName is not read here.
     */
    public void cacheIdentity(final NIDPIdentity identity,
            boolean assignMapEntryName) {
        if (identity.getIdentityID() == null) {
            // Identities without an identity ID are not cached
            return;
        }
        // Patch user ID's and cluster
        if (getAuthority() != null) {
            // When the authority resolves, the identity's GUID becomes the authority's mapping of
            // this principal's GUID, and its cluster DN becomes the source id.
            identity.setGuid(getAuthority().getGUID(getGuid()));
            identity.setClusterDN(getAuthId());
        }
		IdentityType type = identity.isProvidedIdentity()
				? IdentityType.PROVIDED : IdentityType.CONSUMED;
        Map<String, IdentityHolder> map = getIdentityMap(type);
        IdentityHolder holder = map.get(identity.getIdentityID());
        if (holder == null) {
			holder = new IdentityHolder(type, identity.getIdentityID());
            map.put(identity.getIdentityID(), holder);
        }
        if (identity.isTemporary()) {
			holder.setTemporary(identity);
        } else {
            holder.setPersistent(identity);
        }
    }

    /**
     * Wraps the four-argument addIdentity in a FINER/FINEST log builder that is closed when done.
     */
    public void addIdentity(final NIDPIdentity identity,
            boolean assignMapEntryName) {
        try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER,
                Level.FINEST, getService().getLogging())) {
			addIdentity(identity, assignMapEntryName, msg, 0);
        }
    }

	/**
	 * Add an identity to this principal, replacing any cachable identity of the
	 * same kind that is stored under the same identity ID.
	 */
    public void addIdentity(final NIDPIdentity identity,
            boolean assignMapEntryName, LogMessageBuilder msg, int indents) {
        // Identities without an identity ID are ignored. Non-cachable identities are only logged,
        // never stored.
        String identityID = identity.getIdentityID();
        if (identityID == null) {
            return;
        }
        StringUtil.labelTerse(msg, "Add identity to principal", indents);
        StringUtil.toStringAbbreviatedTerse(msg, "Principal", this, indents + 1);
        StringUtil.toStringAbbreviatedTerse(msg, "Identity", identity, indents + 1);
		// The entry removed first is the one in the same map and slot as the new identity. Removal
		// of a persistent, consumed, provisioned identity can clear the rest of the principal's
		// identities too (see removeIdentity), and only the new identity is cached after that.
		boolean wasPersistent = !identity.isTemporary();
        if (identity.isCachable()) {
            removeIdentity(identityID, identity.isProvidedIdentity(),
                    wasPersistent);
            cacheIdentity(identity, assignMapEntryName);
        }
    }

    /**
     * The name argument is ignored, and the flags are passed in the order that the three-argument
     * overload expects.
     */
    public NIDPIdentity getIdentity(String name, String identity,
            boolean forcePersist, boolean provider) {
		return getIdentity(identity, provider, forcePersist);
}

    /**
     * Returns the persistent or temporary slot for an identity ID. It returns null for an
     * undefined ID, a missing holder or an empty slot.
     */
    public NIDPIdentity getIdentity(String identity, boolean provider,
            boolean persistent) {
		if (!StringUtil.isDefined(identity)) {
			return null;
		}
        IdentityType type = provider ? IdentityType.PROVIDED
                : IdentityType.CONSUMED;
        IdentityHolder holder = getIdentityMap(type).get(identity);
        if (holder == null) {
			return null;
		}

		return persistent ? holder.getPersistent() : holder.getTemporary();
}

    /**
     * Clears one slot and drops the holder once both slots are empty. For a non-temporary
     * identity, it fetches the descriptor for the identity's protocol and picks the IdP side for
     * provided identities or the SP side otherwise. It stops if the identity's provider ID is not
     * in the getTrustedProviders list. If it is found, the call was for a consumed identity, and
     * the removed identity is provisioned, every remaining identity of the principal is removed as
     * well.
     */
    public void removeIdentity(String identity, boolean provider,
            boolean persistent) {
        if (identity == null) {
            return;
        }
        IdentityType type = provider ? IdentityType.PROVIDED
                : IdentityType.CONSUMED;
        Map<String, IdentityHolder> map = getIdentityMap(type);
        IdentityHolder holder = map.get(identity);
        if (holder == null) {
            return;
        }
		NIDPIdentity it = persistent ? holder.getPersistent() : holder
				.getTemporary();
        if (it == null) {
            return;
        }
		if (persistent) {
            holder.setPersistent(null);
        } else {
            holder.setTemporary(null);
        }
        // Empty holders are dropped so that lookups and XML writers never see a key with no
        // identities.
        if (holder.isEmpty()) {
            map.remove(identity);
        }
        // The descriptor is cast to TrustedProviderProtocol, so a descriptor of another type
        // throws ClassCastException here, after the slot has already been cleared.
        if (!it.isTemporary()) {
            // Identity was not temporary
            TrustedProviderProtocol pt = (TrustedProviderProtocol) getService()
                    .getDescriptor(it.getProtocol());
            Collection<? extends TrustedProvider> providers = (it.isProvidedIdentity()
					? pt.getPrimaryMeIDP() : pt.getPrimaryMeSP())
                    .getTrustedProviders();
            TrustedProvider provider2 = null;
            for (TrustedProvider provider3 : providers) {
                if (provider3.getProviderID().equals(it.getProvider())) {
					provider2 = provider3;
					break;
                }
            }
            if (provider2 == null) {
				return;
			}
			if (!provider && it.isProvisioned()) {
                // A provisioned identity was removed; clear out others
                for (NIDPIdentity id : getIdentities()) {
                    removeIdentity(id.getIdentityID(), id.isProvidedIdentity(),
							!id.isTemporary());
                }
            }
        }
    }

	public NIDPIdentity setNewProvidedIdentityName(String defaultMappingKey)
			throws Exception {
        // The fresh identifier is a tenant UUID encoded in Base64. It becomes the identity's new
        // local ID, and defaultMappingKey is used only as the lookup key.
        byte[] bytNameIdentifier = OSPRequestContext.getThreadLocal()
                .getTenant().newUUID();
		// Works on the persistent slot, marked as a new registration. It returns null when the key
		// has no holder or the holder has no persistent identity.
		return setIdentityIdentifier(m_ProvidedIdentities, defaultMappingKey,
                Base64Util.encode(bytNameIdentifier), true, true);
    }

	public NIDPIdentity setNewConsumedIdentityName(String defaultMappingKey)
			throws Exception {
        byte[] bytNameIdentifier = OSPRequestContext.getThreadLocal()
                .getTenant().newUUID();
		return setIdentityIdentifier(m_ConsumedIdentities, defaultMappingKey,
                Base64Util.encode(bytNameIdentifier), true, true);
    }

	/**
	 * Restores a known identifier instead of generating one, so newRegistration is false and
	 * consumed identities may lose a matching SP-provided identifier.
	 */
	public NIDPIdentity restoreProvidedNameIdentifier(String defaultMappingKey,
			String nameIdentifier) throws Exception {
		return setIdentityIdentifier(m_ProvidedIdentities, defaultMappingKey,
				nameIdentifier, true, false);
}

	public NIDPIdentity restoreConsumedNameIdentifier(String defaultMappingKey,
			String nameIdentifier) throws Exception {
		return setIdentityIdentifier(m_ConsumedIdentities, defaultMappingKey,
				nameIdentifier, true, false);
	}

	/**
	 * Changes the local ID of the identity stored under defaultMappingKey and, for consumed
	 * identities, keeps the SP-provided identifier in step. Example: a consumed identity with
	 * local ID X and no SP identifier, registered anew with Y, ends with local ID Y and SP
	 * identifier X. A later restore to X then clears the SP identifier and sets the local ID back
	 * to X.
	 */
	private NIDPIdentity setIdentityIdentifier(
			Map<String, IdentityHolder> identities, String defaultMappingKey,
			String newLocalID, boolean persistent, boolean newRegistration)
			throws Exception {
		IdentityHolder holder = identities.get(defaultMappingKey);
		if (holder == null) {
			return null;
		}
		NIDPIdentity identity = persistent ? holder.getPersistent() : holder
				.getTemporary();
		if (identity == null) {
			return null;
		}
		String oldLocalId = identity.getId();
		// Provided identities skip this block and only have their local ID changed.
		if (identity.isConsumedIdentity()) {
			if (newRegistration && !identity.hasSPProvidedIdentifier()) {
				// Registering as a new user; keep the old local identifier as
				// the remote identifier
				updateRemoteIdentifier(identity, oldLocalId);
			} else if (!newRegistration
					&& identity.getSPProvidedIdentifier().equals(newLocalID)) {
				// The restored identifier is the SP-provided one; clear it
				updateRemoteIdentifier(identity, null);
			}
		}
        updateIdentifier(identity, oldLocalId, newLocalID);
        return identity;
}

	/**
	 * Finds the identity by its current local ID in either map. Provided identities, and consumed
	 * ones that already carry an SP-provided identifier, get the new name as that identifier while
	 * their local ID stays. Any other consumed identity gets the new name as its local ID. It
	 * returns null when no identity has oldLocalId.
	 */
	public NIDPIdentity setRegisteredName(String oldLocalId,
			String newLocalID) throws Exception {
        NIDPIdentity identity = getIdentityByLocalID(oldLocalId);
        if (identity == null) {
			return null;
		}
        // Question of whether local or remote ID is registered name
        if (!identity.isConsumedIdentity() || identity.hasSPProvidedIdentifier()) {
            // Registered name is held as the remote identifier
            updateRemoteIdentifier(identity, newLocalID);
        } else {
			updateIdentifier(identity, oldLocalId, newLocalID);
        }
        return identity;
}

	private void updateIdentifier(NIDPIdentity identity, String oldLocalId,
			String newLocalID) throws Exception {
		identity.setId(newLocalID);
    }

    private void updateRemoteIdentifier(NIDPIdentity identity,
            String newRemoteID) throws Exception {
        identity.setSPProvidedIdentifier(newRemoteID);
    }

    public void addSession(NIDPSession session) {
		addSession(session, LogMessageBuilder.NULL_INSTANCE, 0);
}

    /**
     * Synchronized on this principal. If the session holds a different object for the same user
     * (same source id and GUID), that object's missing identities are committed into this one
     * first. This principal then becomes the session's principal in every case. A session with no
     * principal skips the commit.
     */
    public synchronized void addSession(NIDPSession session,
            LogMessageBuilder msg, int indents) {
        StringUtil.labelTerse(msg, "Add principal to session", indents);
		if (isSamePrincipal(session.getPrincipal())
				&& this != session.getPrincipal()) {
            StringUtil.messageTerse(msg, "Existing session principal represents the same entity",
					indents + 1);
            StringUtil.messageTerse(msg, "Transfer any identities that this principal does not already have",
					indents + 1);
			commit(session.getPrincipal(), msg, indents + 2);
        }
        session.setPrincipal(this);
}

    private Map<String, IdentityHolder> getIdentityMap(IdentityType type) {
		return type == IdentityType.PROVIDED ? m_ProvidedIdentities
				: m_ConsumedIdentities;
}

    /**
     * Builds the log name from the user identifier, else the unique identifier, else the GUID,
     * followed by ';' and the source id when that is set. Example: user jdoe in source ldap1 gives
     * jdoe;ldap1.
     */
    protected void appendLoggableName(StringBuilder sb) {
		if (getUserIdentifier() != null) {
			sb.append(getUserIdentifier());
        } else if (getUniqueIdentifier() != null) {
            sb.append(getUniqueIdentifier());
        } else if (getGuid() != null) {
            sb.append(getGuid());
        }
		if (getAuthId() != null) {
			sb.append(';').append(getAuthId());
        }
    }

	@Override
    public String getLoggableName() {
        StringBuilder sb = new StringBuilder(256);
        appendLoggableName(sb);
        return sb.toString();
    }

	/**
	 * Multi-line dump: GUID, source id, log and user identifiers, then each identity map with its
	 * size and each holder printed under its lookup key.
	 */
	@Override
    public StringBuilder buildString(StringBuilder builder, int indents) {
        StringUtil.toStringSimpleClass(builder, this, indents);
		StringUtil.toString(builder, "GUID", getGuid(), indents + 1);
        StringUtil.toString(builder, "Authentification source identifier",
                getAuthId(), indents + 1);
        StringUtil.toString(builder, "Result of getLogIdentifier()",
                getLogIdentifier(), indents + 1);
        StringUtil.toString(builder, "Result of getUserIdentifier()",
                getUserIdentifier(), indents + 1);
        StringUtil.toString(builder, "Provided identities",
                Integer.valueOf(m_ProvidedIdentities.size()), indents + 1);
        for (Map.Entry<String, IdentityHolder> entry : m_ProvidedIdentities
                .entrySet()) {
            StringUtil.toString(builder, "Lookup key", entry.getKey(),
                    indents + 2);
            StringUtil.toString(builder, (HasBuildString) entry.getValue(), indents + 3);
        }
        StringUtil.toString(builder, "Consumed identities",
                Integer.valueOf(m_ConsumedIdentities.size()), indents + 1);
        for (Map.Entry<String, IdentityHolder> entry : m_ConsumedIdentities
                .entrySet()) {
            StringUtil.toString(builder, "Lookup key", entry.getKey(),
                    indents + 2);
            StringUtil.toString(builder, (HasBuildString) entry.getValue(), indents + 3);
        }
        return builder;
    }

    /**
     * Final, so subclasses change the text only through buildString.
     */
    public final String toString(int indents) {
        return buildString(new StringBuilder(), indents).toString();
    }

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * Reverses toSecureStringConcise. It decodes with Base64Util and decrypts with the
	 * RESERVED_ID_ENCRYPTION_STRONGEST key, then reads the marker and gunzips when needed. It
	 * reads the class name and checks it against expectedClass, parses the XML, and calls the
	 * (service, Element, boolean) constructor. Crypto, key, parse and I/O failures become
	 * CoreInvalidDataException; reflection failures become IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	public static final <T extends NIDPPrincipal> T fromSecureStringConcise(
			final NIDPAuthenticationService service,
            final String secureString, Class<? extends T> expectedClass)
					throws CoreReflectionException, CoreInvalidDataException {
        try {
			byte[] bytes = Base64Util.decode(secureString);
            bytes = service.getTenant().getCryptoProvider().decrypt(bytes, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
            // A leading 'z' marks compressed contents, 'u' uncompressed ones
            boolean compressed = bytes[0] == 'z';
            // Skips the marker byte. The rest is either a gzip stream or directly the class name
            // followed by the XML.
            MemoryInputStream mis = new MemoryInputStream(bytes, 1,
                    bytes.length - 1);
            try (BinaryInputStream bis = new BinaryInputStream(
                    compressed ? new GZIPInputStream(mis) : mis)) {
                // The class name is read and checked against expectedClass before any constructor
                // runs, so a payload for another principal type is rejected with
                // CoreClassAssignmentException.
                Class<?> cls = ClassUtil.getClassFromName(bis.readString(),
                        NIDPPrincipal.class);
                if (!expectedClass.isAssignableFrom(cls)) {
                    throw new CoreClassAssignmentException(Level.SEVERE,
                            cls.getName(), expectedClass.getName(),
                            new ClassCastException(
                                    "Unexpected principal type. Expecting "
                                            + expectedClass.getName()
                                            + "; got " + cls.getName() + '.'));
                }
                // getConstructor finds only public constructors, so the subclass constructor must
                // be public.
                final Constructor<?> constructor = cls.getConstructor(
                        NIDPAuthenticationService.class, Element.class,
                        boolean.class);
                // The XML document follows the class name in the same stream.
                final Document doc = XMLUtil.documentFromInputStream(bis);
                return (T) constructor.newInstance(service,
                        doc.getDocumentElement(), true);
            }
        } catch (CryptoException | NoSuchKeyException | XmlParseException
                | IOException e) {
            throw new CoreInvalidDataException(
                    "Error instantiating instance of " + expectedClass.getName(),
                    e);
        } catch (NoSuchMethodException | InvocationTargetException
                | IllegalAccessException | InstantiationException e) {
            throw new IllegalStateException(
                    "Unexpected error instantiating instance of "
                            + expectedClass.getName(),
                    e);
        }
    }

	/**
	 * Same steps as fromSecureStringConcise, except that it expects the legacy XML written by
	 * toSecureString and calls the (service, Element) constructor.
	 */
	@SuppressWarnings("unchecked")
	public static final <T extends NIDPPrincipal> T fromSecureString(
            final NIDPAuthenticationService service,
            final String secureString, Class<? extends T> expectedClass)
            throws CoreReflectionException, CoreInvalidDataException {
        try {
			byte[] bytes = Base64Util.decode(secureString);
            bytes = service.getTenant().getCryptoProvider().decrypt(bytes, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
            // A leading 'z' marks compressed contents, 'u' uncompressed ones
            boolean compressed = bytes[0] == 'z';
            MemoryInputStream mis = new MemoryInputStream(bytes, 1,
                    bytes.length - 1);
            try (BinaryInputStream bis = new BinaryInputStream(
                    compressed ? new GZIPInputStream(mis) : mis)) {
                Class<?> cls = ClassUtil.getClassFromName(bis.readString(),
                        NIDPPrincipal.class);
                if (!expectedClass.isAssignableFrom(cls)) {
                    throw new CoreClassAssignmentException(Level.SEVERE,
                            cls.getName(), expectedClass.getName(),
                            new ClassCastException(
                                    "Unexpected principal type. Expecting "
                                            + expectedClass.getName()
                                            + "; got " + cls.getName() + '.'));
                }
                // The two-argument constructor is the legacy reader; a subclass without it fails
                // here with IllegalStateException.
                final Constructor<?> constructor = cls.getConstructor(
                        NIDPAuthenticationService.class, Element.class);
                final Document doc = XMLUtil.documentFromInputStream(bis);
                return (T) constructor.newInstance(service,
                        doc.getDocumentElement());
            }
        } catch (CryptoException | NoSuchKeyException | XmlParseException
                | IOException e) {
            throw new CoreInvalidDataException(
                    "Error instantiating instance of " + expectedClass.getName(),
                    e);
        } catch (NoSuchMethodException | InvocationTargetException
                | IllegalAccessException | InstantiationException e) {
            throw new IllegalStateException(
                    "Unexpected error instantiating instance of "
                            + expectedClass.getName(),
                    e);
        }
    }

    /**
     * Builds the payload as marker 'u', then the class name, then the concise XML, all without a
     * jc attribute. It then builds 'z' followed by gzip of everything after the marker, keeps the
     * shorter of the two, encrypts it and encodes it with Base64Util. Example: a 900-byte raw form
     * and a 300-byte gzipped form send the gzipped one.
     */
    public final String toSecureStringConcise() {
        try {
            Properties parms = new Properties();
            parms.put("AuthService", getService());
            // cachableOnly false, so all cached attributes go into the payload, not only the
            // cachable ones.
            Element elm = toXmlConciseInternal(
                    XmlConciseUtil.appendChildNS(XmlConciseUtil.newDocument(),
                            Namespace.NULL, TAG_PRINCIPAL),
                    false);
            final MemoryOutputStream mos = new MemoryOutputStream();
			try (BinaryOutputStream bos = new BinaryOutputStream(mos)) {
                // The marker must stay first, because the readers test only byte 0 for 'z' and
                // skip it before reading.
                bos.writeByte('u');
				bos.writeString(getClass().getName());
                XmlConciseUtil.documentToStream(elm.getOwnerDocument(), bos);
            }
			// Raw bytes after the 'u' marker become the gzip input.
			byte[] rawBytes = mos.toByteArray();
			MemoryInputStream mis = new MemoryInputStream(rawBytes, 1,
					rawBytes.length - 1);
            // The buffer is reused for the compressed form. Closing the GZIPOutputStream in
            // try-with-resources writes the gzip trailer before toByteArray is read.
            mos.reset();
            mos.write('z');
            try (GZIPOutputStream gzos = new GZIPOutputStream(mos)) {
                FileUtil.readAll(gzos, mis);
            }
            byte[] zippedBytes = mos.toByteArray();
			// A strict comparison keeps the raw form on a tie.
			byte[] relevantBytes = zippedBytes.length < rawBytes.length
					? zippedBytes : rawBytes;
            // The readers must use the same key identifier, or decryption fails with
            // CoreInvalidDataException.
            return Base64Util.encode(getService().getTenant().getCryptoProvider()
					.encrypt(relevantBytes, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST));
        } catch (CoreException | IOException | CryptoException
                | NoSuchKeyException e) {
            throw new IllegalStateException(
					"Unexpected exception creating secure representation of "
							+ getLoggableName());
        }
    }

    /**
     * Legacy counterpart of toSecureStringConcise, with the same marker, compression and
     * encryption steps.
     */
    public final String toSecureString() {
        try {
            Properties parms = new Properties();
            parms.put("AuthService", getService());
            // checkAccess false writes identifying fields without the SystemAccess check, and
            // cachableOnly false writes every cached attribute.
            Element elm = toXMLInternal(null, false, parms, false);
			final MemoryOutputStream mos = new MemoryOutputStream();
			try (BinaryOutputStream bos = new BinaryOutputStream(mos)) {
                bos.writeByte('u');
                bos.writeString(this.getClass().getName());
                XMLUtil.documentToStream(elm.getOwnerDocument(), bos);
            }
            byte[] rawBytes = mos.toByteArray();
            MemoryInputStream mis = new MemoryInputStream(rawBytes, 1,
					rawBytes.length - 1);
            mos.reset();
            mos.write('z');
            try (GZIPOutputStream gzos = new GZIPOutputStream(mos)) {
                FileUtil.readAll(gzos, mis);
            }
            byte[] zippedBytes = mos.toByteArray();
			byte[] relevantBytes = zippedBytes.length < rawBytes.length
					? zippedBytes : rawBytes;
            return Base64Util.encode(getService().getTenant().getCryptoProvider()
					.encrypt(relevantBytes, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST));
        } catch (IOException | XmlTransformException | CryptoException
                | NoSuchKeyException e) {
            throw new IllegalStateException(
					"Unexpected exception creating secure representation of "
							+ getLoggableName());
        }
    }

    /**
     * Root element name used when toXMLInternal has to create its own document.
     */
    protected abstract QName getDefaultElementName();

	/**
	 * The public legacy writers always pass checkAccess true; only toSecureString skips the check.
	 */
	public final Element toXML(Properties prop) {
		return toXML(null, prop);
}

	public final Element toXML(Element elm, Properties prop) {
		return toXML(elm, prop, false);
	}

	public final Element toXML(Element elm, Properties prop, boolean cachableOnly) {
		return toXMLInternal(elm, true, prop, cachableOnly);
	}

    /**
     * Writes into elm, or into a new document rooted at getDefaultElementName. Source id, user
     * names and GUID are written only when access is allowed, but attributes and identities are
     * always written. The caller gets back the element it passed, or the new root.
     */
    protected Element toXMLInternal(Element elm, boolean checkAccess,
			Properties prop, boolean cachableOnly) {
        if (elm == null) {
            Document doc = XMLUtil.newDocument();
            elm = XMLUtil.createElement(doc, getDefaultElementName());
            doc.appendChild(elm);
        }
        // When checkAccess is false (the toSecureString path), the access check is skipped and
        // identifying fields are always written. When checkAccess is true, prop must hold
        // "SystemAccess", which is cast to Long.
        if (!checkAccess
                || getService().getTenant().getKeys().allowAccess(
                        (Long) prop.get("SystemAccess"))) {
			// The authID attribute is written only when the source id resolves, so a principal
			// with an unknown source is read back with a null source id.
			if (getAuthority() != null) {
                XMLUtil.setAttributeNS(elm, Namespace.NULL,
						LEGACY_ATTR_AUTH_ID, m_strAuthenticationSourceRefId);
            }
            Document doc = elm.getOwnerDocument();
            for (String userName : getUserNames()) {
                Element username = XMLUtil.createElementNS(doc, Namespace.NULL,
                        LEGACY_USERNAME_ELEMENT);
                XMLUtil.setText(username, userName);
                elm.appendChild(username);
            }
			XMLUtil.setAttributeNS(elm, Namespace.NULL, LEGACY_ATTR_GUID,
                    m_Guid);
        }
		getAttributeSource().toXML(elm, cachableOnly);
        appendIdentities(elm, m_ProvidedIdentities);
        appendIdentities(elm, m_ConsumedIdentities);
        return elm;
    }

    /**
     * Concise counterpart of toXMLInternal. The access check reads SystemAccess from the service's
     * security properties rather than from a caller-supplied map. A user name equal to the GUID is
     * recorded only as its index in gu, which the concise constructor uses to put it back in
     * place.
     */
    protected Element toXmlConciseInternal(Element elm, boolean cachableOnly)
            throws XmlTransformException, CoreException {
        if (getService().getTenant().getKeys().allowAccess(
                (Long) getService().getSecurityProperties().get(
                        "SystemAccess"))) {
            if (getAuthority() != null) {
                XmlConciseUtil.setAttributeNS(elm, Namespace.NULL,
                        ATTR_AUTH_ID, getAuthId());
            }
            XmlConciseUtil.setAttributeNS(elm, Namespace.NULL, ATTR_GUID,
					m_Guid);
			// The index counts every name, including the one skipped. Example: [a, GUID, b] writes
			// u=a, u=b and gu=1.
			int i = 0;
            for (String userName : getUserNames()) {
                if (userName.equals(getGuid())) {
					XmlConciseUtil.setAttributeNS(elm, Namespace.NULL,
							ATTR_GUID_IS_USERNAME, i);
                } else {
					XmlConciseUtil.setNS(elm, Namespace.NULL, TAG_USERNAME,
                            userName);
                }
                ++i;
            }
        }
		getAttributeSource().toXmlConcise(elm, cachableOnly);
        appendIdentitiesConcise(elm, m_ProvidedIdentities);
        appendIdentitiesConcise(elm, m_ConsumedIdentities);
        return elm;
    }

	/**
	 * Default concise output includes only cachable attributes.
	 */
	@Override
	public Element toXmlConcise(Element elm) throws CoreException,
			XmlTransformException {
		return toXmlConcise(elm, true);
	}

    /**
     * Appends a p element that carries the class name in jc, which fromElementConcise needs to
     * choose the constructor.
     */
    public Element toXmlConcise(Element elm, boolean cachableOnly)
            throws CoreException, XmlTransformException {
        Element me = XmlConciseUtil.appendChildNS(elm, Namespace.NULL,
                TAG_PRINCIPAL);
		XmlConciseUtil.setAttributeNS(me, Namespace.NULL, ATTR_JAVA_CLASS,
				getClass().getName());
        toXmlConciseInternal(me, cachableOnly);
        return me;
    }

	/**
	 * Returns null when elm has no p child, or when that child has no class name.
	 */
	public static NIDPPrincipal fromXmlConcise(
			NIDPAuthenticationService service, Element elm)
					throws CoreException {
        Element child = XmlConciseUtil.getChildElementNS(elm, Namespace.NULL,
                TAG_PRINCIPAL);
        NIDPPrincipal ret = null;
        if (child != null) {
			ret = fromElementConcise(service, child);
        }
		return ret;
}

	/**
	 * Builds one principal per p child and skips children without a class name. It returns an
	 * empty list when there are no children.
	 */
	public static Collection<? extends NIDPPrincipal> fromConciseXmlMultiple(
            NIDPAuthenticationService service, Element elm)
            throws CoreException {
		Collection<Element> children = XmlConciseUtil.getChildElementsNS(elm,
				Namespace.NULL, TAG_PRINCIPAL);
        if (!CollectionUtil.isEmpty(children)) {
			Collection<NIDPPrincipal> ret = new ArrayList<>(children.size());
			for (Element child : children) {
				NIDPPrincipal item = fromElementConcise(service, child);
                if (item != null) {
					ret.add(item);
                }
            }
            return ret;
        }
        return Collections.<NIDPPrincipal> emptyList();
        }

	/**
	 * Instantiates the class named in jc through its public (service, Element, boolean)
	 * constructor. Any reflection failure becomes a CoreRequestException with a service-error
	 * outcome and status 500. A missing jc is logged as a warning and yields null.
	 */
	private static NIDPPrincipal fromElementConcise(
            NIDPAuthenticationService service, Element elm)
            throws CoreRequestException {
        NIDPPrincipal ret = null;
        String jclass = XmlConciseUtil.getAttributeNS(elm, Namespace.NULL,
                ATTR_JAVA_CLASS);
        if (StringUtil.isDefined(jclass)) {
            try {
                ret = ClassUtil.getClassFromName(
                        service, jclass, NIDPPrincipal.class).
                        getConstructor(NIDPAuthenticationService.class,
                                Element.class, boolean.class).
                        newInstance(service, elm, true);
            } catch (CoreReflectionException | InvocationTargetException
                    | NoSuchMethodException
                    | SecurityException | InstantiationException
                    | IllegalAccessException | IllegalArgumentException sy) {
                throw new CoreRequestException(
                        "Error constructing principal instance.",
                        XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500, sy);
            }
        } else {
            service.getLogging().logWarning(
                    "No class name on NIDPPrincipal XML representation");
        }
        return ret;
    }

	/**
	 * Writes every non-empty holder in legacy form under the given parent.
	 */
	@Deprecated
	private void appendIdentities(final Element parent,
			final Map<? extends String, ? extends IdentityHolder> ids) {
        for (Map.Entry<? extends String, ? extends IdentityHolder> entry : ids
                .entrySet()) {
			final IdentityHolder holder = entry.getValue();
			if (!holder.isEmpty()) {
				holder.append(parent);
            }
        }
    }

	/**
	 * Concise counterpart: each non-empty holder writes its own pi or ci element.
	 */
	private void appendIdentitiesConcise(final Element parent,
            final Map<? extends String, ? extends IdentityHolder> ids)
            throws XmlTransformException, CoreException {
        for (Map.Entry<? extends String, ? extends IdentityHolder> entry : ids
                .entrySet()) {
			final IdentityHolder holder = entry.getValue();
			if (!holder.isEmpty()) {
				holder.toXmlConcise(parent);
            }
        }
    }

	/**
	 * Keeps only holders that have a defined key and at least one identity. A later element with
	 * the same key replaces an earlier one.
	 */
	@Deprecated
	private void parseIdentities(final Element parent,
			final Map<String, IdentityHolder> ids, String rootTagName) {
        Collection<Element> children = XMLUtil.getChildElementsNS(parent,
                XMLUtil.getNamespace(parent), rootTagName);
        for (Element child : children) {
            IdentityHolder holder = new IdentityHolder(child);
            if (StringUtil.isDefined(holder.getKey()) && !holder.isEmpty()) {
                ids.put(holder.getKey(), holder);
            }
        }
    }

	/**
	 * Same filtering as parseIdentities, using the concise holder constructor so that identities
	 * are bound to this principal.
	 */
	private
    void parseIdentitiesConcise(NIDPAuthenticationService service,
			final Element parent,
			final Map<String, IdentityHolder> ids, String rootTagName) {
        for (Element child : XmlConciseUtil.getChildElementsNS(parent,
                XmlConciseUtil.getNamespace(parent), rootTagName)) {
			IdentityHolder holder = new IdentityHolder(service, child);
            if (StringUtil.isDefined(holder.getKey()) && !holder.isEmpty()) {
                ids.put(holder.getKey(), holder);
            }
        }
    }

    /**
     * Non-static inner class, so the concise reader and writer can pass the enclosing principal to
     * NIDPIdentity. It groups the persistent and temporary identities stored under one identity
     * ID, and its type decides the tag it is written under.
     */
    private class IdentityHolder implements HasBuildString, CanAppend,
            HasLoggableName, HasToXmlConcise {
		private final static String LEGACY_TAG_PROVIDED_IDENTITIES = "ProvidedIdentities";
		private final static String LEGACY_TAG_CONSUMED_IDENTITIES = "ConsumedIdentities";
		private final static String LEGACY_ATTR_KEY = "key";
		/**
		 * Factory names for the persistent (Identity0) and temporary (Identity1) identity in the
		 * legacy form.
		 */
		private final static String ATTR_IDENTITY_0 = "Identity0";
		private final static String ATTR_IDENTITY_1 = "Identity1";
		// Abbreviated concise representation
		private final static String TAG_PROVIDED_IDENTITIES = "pi";
		private final static String TAG_CONSUMED_IDENTITIES = "ci";
		private final static String ATTR_KEY = "k";
        private final IdentityType m_type;
        private final String m_key;
        private NIDPIdentity m_persistent;
        private NIDPIdentity m_temporary;

        /**
         * Creates an empty holder; cacheIdentity fills one slot right after creating it.
         */
        IdentityHolder(IdentityType type, String key) {
            this(type, key, null, null);
        }

		IdentityHolder(IdentityType type, String key,
                NIDPIdentity persistent, NIDPIdentity temporary) {
            m_type = type;
			m_key = key;
            m_persistent = persistent;
            m_temporary = temporary;
        }

        /**
         * Legacy reader. An element named ProvidedIdentities gives PROVIDED and any other name
         * gives CONSUMED. Both identities are built from the same child list by the Identity0 and
         * Identity1 factories.
         */
        IdentityHolder(Element elm) {
            super();
			m_type = LEGACY_TAG_PROVIDED_IDENTITIES.equals(elm.getLocalName())
					? IdentityType.PROVIDED : IdentityType.CONSUMED;
			m_key = XMLUtil.getAttributeNS(elm, Namespace.NULL,
					LEGACY_ATTR_KEY);
            Collection<Element> children = XMLUtil.getChildElements(elm);
			setPersistent(
					NIDPIdentity.<NIDPIdentity> getFactory(ATTR_IDENTITY_0)
							.newInstance(children));
			setTemporary(
                    NIDPIdentity.<NIDPIdentity> getFactory(ATTR_IDENTITY_1)
                            .newInstance(children));
		}

        /**
         * Concise reader. The element name pi gives PROVIDED, and anything else gives CONSUMED.
         */
        IdentityHolder(NIDPAuthenticationService service, Element elm) {
            super();
		m_type = TAG_PROVIDED_IDENTITIES.equals(elm.getLocalName())
					? IdentityType.PROVIDED : IdentityType.CONSUMED;
            m_key = XmlConciseUtil.getAttributeNS(elm, Namespace.NULL,
                    ATTR_KEY);
			Collection<? extends NIDPIdentity> elmIdentities = NIDPIdentity
					.fromXmlConciseMultiple(NIDPPrincipal.this, elm);
			// Slots are chosen by each identity's own isTemporary flag, not by position. If two
			// identities have the same flag, the later one wins.
			for (NIDPIdentity identity : elmIdentities) {
				if (identity.isTemporary()) {
					setTemporary(identity);
				} else {
					setPersistent(identity);
				}
			}
		}

        public IdentityType getType() {
            return m_type;
        }

        public String getKey() {
            return m_key;
        }

        public NIDPIdentity getPersistent() {
            return m_persistent;
        }

        public void setPersistent(NIDPIdentity persistent) {
            m_persistent = persistent;
		}

		public NIDPIdentity getTemporary() {
            return m_temporary;
        }

        public void setTemporary(NIDPIdentity temporary) {
            m_temporary = temporary;
        }

        /**
         * Empty holders are removed from the maps, skipped when writing and dropped when parsing.
         */
        public boolean isEmpty() {
			return getPersistent() == null && getTemporary() == null;
        }

		/**
		 * Example: key k1 in the consumed map with only a persistent identity gives
		 * k1;CONSUMED;persistent= followed by that identity's loggable name.
		 */
		@Override
        public String getLoggableName() {
            StringBuilder sb = new StringBuilder();
			sb.append(getKey()).append(';').append(getType());
			if (getPersistent() != null) {
				sb.append(";persistent=")
						.append(getPersistent().getLoggableName());
            }
			if (getTemporary() != null) {
				sb.append(";temporary=")
						.append(getTemporary().getLoggableName());
            }
            return sb.toString();
        }

        /**
         * Legacy writer. The key attribute lets parseIdentities rebuild the map entry, and the two
         * attribute names tell the factories which slot each identity belongs to.
         */
        public Element append(Node parent) {
			Element ret = XMLUtil.appendChildNS(parent, Namespace.NULL,
					getType() == IdentityType.PROVIDED
							? LEGACY_TAG_PROVIDED_IDENTITIES
							: LEGACY_TAG_CONSUMED_IDENTITIES);
			XMLUtil.setAttributeNS(ret, Namespace.NULL, LEGACY_ATTR_KEY,
                    getKey());
			if (getPersistent() != null) {
				getPersistent().toXML(ret, ATTR_IDENTITY_0);
            }
			if (getTemporary() != null) {
				getTemporary().toXML(ret, ATTR_IDENTITY_1);
            }
			return ret;
		}

        /**
         * Both identities are written as siblings under one pi or ci element; the concise reader
         * tells them apart by isTemporary.
         */
        @Override
        public Element toXmlConcise(Element parent)
                throws XmlTransformException, CoreException {
            Element ret = XmlConciseUtil.appendChildNS(parent, Namespace.NULL,
				getType() == IdentityType.PROVIDED ? TAG_PROVIDED_IDENTITIES
						: TAG_CONSUMED_IDENTITIES);
            XmlConciseUtil.setAttributeNS(ret, Namespace.NULL, ATTR_KEY,
                    getKey());
			if (getPersistent() != null) {
				getPersistent().toXmlConcise(NIDPPrincipal.this, ret);
            }
			if (getTemporary() != null) {
				getTemporary().toXmlConcise(NIDPPrincipal.this, ret);
            }
			return ret;
		}

		/**
		 * Prints only the slots that are set, so an empty holder adds nothing.
		 */
		@Override
        public StringBuilder buildString(StringBuilder sb, int indents) {
			if (getPersistent() != null) {
				StringUtil.label(sb, "Persistent", indents);
				StringUtil.toString(sb, getPersistent(), indents + 1);
            }
			if (getTemporary() != null) {
				StringUtil.label(sb, "Temporary", indents);
				StringUtil.toString(sb, getTemporary(), indents + 1);
            }
            return sb;
        }

		@Override
        public final String toString() {
            return buildString(new StringBuilder(), 0).toString();
        }
    }
}
