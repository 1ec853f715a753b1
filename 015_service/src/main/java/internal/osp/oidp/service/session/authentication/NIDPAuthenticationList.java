package internal.osp.oidp.service.session.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.HasIsEmpty;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.util.NameValuePair;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.xml.HasToXmlConcise;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * The list of trusted authentications to current service providers for a session induced by this service.
 */
public abstract class NIDPAuthenticationList implements HasBuildString, HasIsEmpty, HasToXmlConcise {
    /** The element for a provider authentication. */
    protected static final String ELM_PROVIDER_AUTH = "ProviderAuthentication";

    protected static final String ATTR_CLASS = "class";

    private static final String LEGACY_ATTR_INSTANCE_COOKIE = "instCookie";

    private static final String ATTR_INSTANCE_COOKIE = "ic";

    /** The list. */
    private final Collection<TrustedProviderAuthentication> m_List = new ArrayList<>();

    /** The service pointer, used to get at config. */
    private final NIDPAuthenticationService m_Service;

    /** The instance cookie. Increments whenever the list changes. */
    private int m_iInstanceCookie;

    protected NIDPAuthenticationList(final NIDPAuthenticationService service) {
        super();

        m_Service = service;
        m_iInstanceCookie = 0;
    }

    /**
     * Construct from the given XML.
     *
     * @param service Service pointer, used to get at config
     *
     * @param eBase Element to be parsed.
     * @param bIgnoreTrustCert Whether to ignore trust certificate problems
     * @param logb Log message builder to use
     * @param iVerboseLevel Indentation level
     *
     * @throws CoreReflectionException if a problem occurs locating or instantiating a class reference
     */
    @SuppressWarnings("unchecked")
    protected NIDPAuthenticationList(final NIDPAuthenticationService service, final Element eBase, final boolean bIgnoreTrustCert, final LogMessageBuilder logb, final int iVerboseLevel) throws CoreReflectionException {
        this(service);

        if (eBase != null) {
            // The full XML form keeps the instance cookie under the legacy attribute name. It
            // defaults to 0 when absent, which together with no entries makes the list count as
            // empty.
            m_iInstanceCookie = XMLUtil.getIntegerAttributeNS(eBase, Namespace.NULL, LEGACY_ATTR_INSTANCE_COOKIE, 0); // yeah, use the legacy
            // Look for ProviderAuthentication elements directly below the passed element.
            for (final Element eAuth : (Collection<Element>) (Collection<?>) XMLUtil.getChildElements(eBase, ELM_PROVIDER_AUTH)) {
                // Each child element names its implementation class, which is loaded by
                // reflection. That class must declare a public constructor taking exactly
                // (NIDPAuthenticationService, Element, boolean, LogMessageBuilder, int), or
                // construction fails.
                final String aclAuth = XMLUtil.getAttributeNS(eAuth, Namespace.NULL, ATTR_CLASS);

                // Instantiate the authentication object.
                try {
                    add(ClassUtil.getClassFromName(this, aclAuth, TrustedProviderAuthentication.class).getConstructor (NIDPAuthenticationService.class, Element.class, boolean.class, LogMessageBuilder.class, int.class).newInstance(service, eAuth, bIgnoreTrustCert, logb, iVerboseLevel));
                } catch (InstantiationException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    // Any reflection failure aborts the whole list rather than skipping one entry,
                    // so a single bad element makes the stored list unreadable.
                    throw new CoreReflectionException("Error instantiating TrustedProviderAuthentication instance " + aclAuth, e);
                }
            }
        }
    }

    /**
     * Construct from the given concise XML.
     *
     * @param service Service pointer, used to get at config
     *
     * @param eBase Element to be parsed.
     * @param ignoreTrust Whether to ignore trust certificate problems
     * @param concise Marks the concise form; callers pass true
     * @param logb Log message builder to use
     * @param iVerboseLevel Indentation level
     *
     * @throws CoreException if construction from XML fails
     */
    protected NIDPAuthenticationList(final NIDPAuthenticationService service, final Element eBase, @SuppressWarnings("unused") final boolean ignoreTrust, @SuppressWarnings("unused") final boolean concise, @SuppressWarnings("unused") final LogMessageBuilder logb, @SuppressWarnings("unused") final int iVerboseLevel) throws CoreException {
        this(service);

        if (eBase != null) {
            // The concise form stores the cookie under a separate short attribute name. Reading
            // the legacy name here would silently yield 0.
            m_iInstanceCookie = XMLUtil.getIntegerAttributeNS(eBase, Namespace.NULL, ATTR_INSTANCE_COOKIE, 0); // yes, concise

            for (final TrustedProviderAuthentication auth : TrustedProviderAuthentication.fromXmlConciseMultiple(service, eBase)) {
                // This goes through add, so entries with the same provider and identity are
                // collapsed here too. Each accepted entry also bumps the cookie on top of the
                // stored value.
                add(auth);
            }
        }
    }

    public NIDPAuthenticationService getService() {
        return m_Service;
    }

    public int getInstanceCookie() {
        return m_iInstanceCookie;
    }

    @Override
    public boolean isEmpty() {
        // A list is empty only if it holds no entries and has never changed. Once anything has
        // been added or removed the cookie is non-zero, so the list keeps counting as non-empty,
        // and is still written out, even with no entries left.
        return m_List.isEmpty() && 0 == getInstanceCookie();
    }

    public int getProviderAuthenticationCount() {
        return m_List.size();
    }

    /**
     * Add the given trusted provider authentication to the list.
     *
     * @param auth The authentication to add
     */
    public void add(final TrustedProviderAuthentication auth) {
        // An entry with the same provider ID and identity ID is kept and the new one is dropped.
        // The cookie changes only on a real insertion. When either ID is null the lookup returns
        // null, so such entries are always appended.
        if ((get(auth.getProviderID(), auth.getIdentityID())) != null) {
            return;
        }

        m_List.add(auth);
        m_iInstanceCookie++;
    }

    public Collection<? extends TrustedProviderAuthentication> getProviders() {
        // A read-only view of the live list, so it reflects later removals. Loops over it must not
        // call methods that remove entries.
        return Collections.unmodifiableCollection(m_List);
    }

    /**
     * Remove the trusted provider authentication at the given index.
     *
     * @param uiIndex The index
     *
     * @return The authentication removed, if any
     */
    public NIDPAuthentication remove(int uiIndex) {
        // The backing collection has no index access, so both index methods walk an iterator to
        // the position. An index out of range returns null and changes nothing.
        if ((uiIndex <  getProviders().size()) && (uiIndex >= 0)) {
            TrustedProviderAuthentication authentication;
            final Iterator<TrustedProviderAuthentication> itMI = m_List.iterator();
            for (; uiIndex-- > 0;) {
                itMI.next();
            }

            authentication = itMI.next();
            // The entry is removed even when its provider is no longer valid. In that case the
            // caller gets null, as if nothing had been there.
            itMI.remove();
            m_iInstanceCookie++;

            if (!authentication.isValidProvider()) {
                authentication = null;
            }

            return authentication;
        }

        return null;
    }

    /**
     * Remove the trusted provider authentication for the given provider ID.
     *
     * @param strProviderID The providier ID
     *
     * @return The authentication removed, if any
     */
    public TrustedProviderAuthentication remove(final String strProviderID) {
        final int index = findByID(strProviderID);

        if (index == -1) {
            return null;
        }

        m_iInstanceCookie++;
        // The cookie is bumped here and again inside remove(int), so one removal advances it by
        // two.
        return (TrustedProviderAuthentication) remove(index);
    }

    /**
     * Remove the trusted provider authentication for the given user name and provider ID.
     *
     * @param strIdentityID The user name
     * @param strProviderID The provider ID
     *
     * @return The authentication removed, if any
     */
    public TrustedProviderAuthentication remove(final String strIdentityID, final String strProviderID) {
        // Remove first matching set
        int iIndex = 0;
        TrustedProviderAuthentication auth = null;

        // Null from get means that entry was just dropped as invalid, so the index is not
        // advanced. After the increment the entry just read sits at iIndex - 1.
        while (iIndex < m_List.size()) {
            auth = (TrustedProviderAuthentication) get(iIndex);
            if (auth == null) {
                continue;
            }
            iIndex++;
            final String strAuthIdentityID = auth.getIdentityID();
            final String strAuthProviderID = auth.getProviderID();

            if (strAuthIdentityID != null && strAuthIdentityID.equals(strIdentityID) && strAuthProviderID != null && strAuthProviderID.equals(strProviderID)) {
                m_iInstanceCookie++;
                // The cookie is bumped here and again inside remove(int).
                remove(iIndex - 1);
                return auth;
            }
        }
        return null;
    }

    /**
     * Retrieve the trusted authentication for the given index position.
     *
     * @param uiIndex The index
     *
     * @return The authentication present at that index position
     */
    public NIDPAuthentication get(int uiIndex) {
        if ((uiIndex >= 0) && (uiIndex < m_List.size())) {
            TrustedProviderAuthentication authentication;
            final Iterator<TrustedProviderAuthentication> itMI = m_List.iterator();
            for (; uiIndex-- > 0;) {
                itMI.next();
            }

            authentication = itMI.next();

            // A read has a side effect: an entry whose provider is no longer valid is removed and
            // null is returned. After such a call, later entries shift down by one index, and the
            // list size shrinks.
            if (!authentication.isValidProvider()) {
                m_iInstanceCookie++;
                itMI.remove();
                authentication = null;
            }

            return authentication;
        }

        return null;
    }

    /**
     * Retrieve the trusted authentication for the given provider ID.
     *
     * @param strProviderID The provider ID
     *
     * @return The authentication
     */
    public TrustedProviderAuthentication get(final String strProviderID) {
        // findByID returns -1 when nothing matches, which get(int) turns into null.
        return (TrustedProviderAuthentication) get(findByID(strProviderID));
    }

    /**
     * Retrieve the trusted authentications for the given statement URI.
     *
     * @param strEL The statement URI
     *
     * @return A list of NIDPAuthentications
     */
    public List<TrustedProviderAuthentication> getByStatementUri(final String strEL) {
        final List<TrustedProviderAuthentication> ret = new ArrayList<>();

        if (null != strEL) {
            for (final TrustedProviderAuthentication tpa : getProviders()) {
                // An entry qualifies when it holds any statement for the URI. A null URI yields an
                // empty list, never null.
                if (null != tpa.getByStatementUri(strEL)) {
                    ret.add(tpa);
                }
            }
        }

        return ret;
    }

    /**
     * Retrieve the trusted authentication for the given provider ID and target user.
     *
     * @param strProviderID The provider ID
     * @param strIdentityID The target user
     *
     * @return The authentication
     */
    public TrustedProviderAuthentication get(final String strProviderID, final String strIdentityID) {
        if (strProviderID == null || strIdentityID == null) {
            return null;
        }
        // Scanning from the end means an entry removed by get only shifts indexes that have
        // already been visited, so the remaining indexes stay valid.
        for (int nAuth = m_List.size() - 1; nAuth >= 0; --nAuth) {
            final TrustedProviderAuthentication auth = (TrustedProviderAuthentication) get(nAuth);
            if (auth == null) {
                continue;
            }
            if (strProviderID.equals(auth.getProviderID()) && strIdentityID.equals(auth.getIdentityID())) {
                return auth;
            }
        }
        return null;
    }

    public Collection<? extends TrustedProviderAuthentication> getAll() {
        return getProviders();
    }

    /**
     * Determine if there is a current authentication in the list.  Search through the list but to check
     * context status, not for matches.  Do a find if you want matches.
     *
     * @return Does the find succeed?
     */
    public boolean hasCurrent() {
        boolean bFound = false;

        // Again scanned from the end, so removing entry nAuth does not move the entries still to
        // be checked.
        for (int nAuth = m_List.size() - 1; nAuth >= 0; --nAuth) {
            final TrustedProviderAuthentication auth = (TrustedProviderAuthentication) get(nAuth);
            if (auth == null) {
                continue;
            }

            // Realms are checked before the context test, so the context test sees the entry as
            // updated by checkRealms.
            ActivityRealm.checkRealms(auth);

            if (auth.getFirstContext() != null) {
                bFound = true;
            } else {
                m_iInstanceCookie++;
                // Entries left with no context are dropped from the list while it is being
                // searched. This method is a cleanup pass as well as a test.
                CollectionUtil.remove(m_List, nAuth);
            }
        }
        return bFound;
    }

    /**
     * Find the latest expiration of all providers.
     *
     * @return The expiration, or -1 if there are no providers
     */
    public long getLongestProviderExpireTime() {
        // With no entries, or none still valid, the result stays -1. For example, expirations of
        // 100 and 250 yield 250.
        long lExp = -1;
        final int iAuth = m_List.size();

        // Scanned from the end, so an entry dropped by get only shifts indexes that have already
        // been visited.
        for (int nAuth = iAuth - 1; nAuth >= 0; --nAuth) {
            final TrustedProviderAuthentication auth = (TrustedProviderAuthentication) get(nAuth);
            if (auth == null) {
                continue;
            }

            final long lAuth = auth.getExpiration();
            if (lExp < lAuth) {
                lExp = lAuth;
            }
        }
        return lExp;
    }

    private int findByID(final String strProviderID) {
        for (int nAuth = m_List.size() - 1; nAuth >= 0; --nAuth) {
            final TrustedProviderAuthentication auth = (TrustedProviderAuthentication) get(nAuth);
            if (auth == null) {
                continue;
            }

            final String strAuthID = auth.getProviderID();

            // A null ID matches only an entry whose provider ID is also null. A non-null ID never
            // matches a null one.
            if (strProviderID != null && strAuthID != null) {
                if (strProviderID.equals(auth.getProviderID())) {
                    return nAuth;
                }
            } else {
                if (strAuthID == null && strProviderID == null) {
                    return nAuth;
                }
            }
        }

        return -1;
    }

    /**
     * Is this an authentication against the indexed trusted provider?
     *
     * @param service Service pointer, used to get at config
     *
     * @param strProviderID The provider ID to check for
     * @param strIndex The index to check for
     *
     * @return Yes/No
     */
    public boolean isIndexedAuthentication(final NIDPAuthenticationService service, final String strProviderID, final String strIndex) {
        // Try-with-resources closes the log builder on every return path, including the early
        // returns below.
        try (final LogMessageBuilder logb = new LogMessageBuilder(Level.FINER, Level.FINEST, service.getLogging())) {
            logb.append("Indexed authentication?\n");
            StringUtil.toStringTerse(logb, "Provider", strProviderID != null ? strProviderID : "none", 1);
            StringUtil.toStringTerse(logb, "Index", strIndex != null ? strIndex : "none", 1);
            if (strProviderID == null || strIndex == null) {
                return false;
            }
            StringUtil.toStringTerse(logb, "Candidate count", getProviders().size(), 1);
            for (int nAuth = getProviders().size() - 1; nAuth >= 0; --nAuth) {
                final TrustedProviderAuthentication auth = (TrustedProviderAuthentication) get(nAuth);
                StringUtil.toStringVerbose(logb, "Candidate", null != auth ? auth.getProviderID() : "Not present", 1);
                if (auth == null) {
                    continue;
                }
                StringUtil.toStringVerbose(logb, "Index", auth.getSessionIndex(), 2);
                // Only an entry for the same provider is compared by session index. The first
                // index match, searching from the newest entry, wins.
                if (strProviderID.equals(auth.getProviderID())) {
                    if (strIndex.equals(auth.getSessionIndex())) {
                        StringUtil.toStringVerbose(logb, "Match", true, 2);
                        return true;
                    }

                    StringUtil.toStringVerbose(logb, "Match", false, 2);
                }
            }
            return false;
        }

    }

    public boolean hasRequiredHttpLogouts() {
        for (int nAuth = m_List.size() - 1; nAuth >= 0; --nAuth) {
            final TrustedProviderAuthentication auth = (TrustedProviderAuthentication) get(nAuth);
            // Any remaining entry that cannot be logged out over SOAP needs a browser-based
            // logout.
            if ((auth != null) && !auth.canDoSoapLogout()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove authentications that support SOAP logouts.
     * <br>
     * @return Collection of the removed authentications, if any. Never null.
     */
    public Collection<? extends TrustedProviderAuthentication> removeSOAPLogout() {
        return removeLogouts(true);
    }

    /**
     * Remove authentications that support HTTP logouts.
     * <br>
     * @return Collection of the removed authentications, if any. Never null.
     */
    public Collection<? extends TrustedProviderAuthentication> removeHttpLogout() {
        return removeLogouts(false);
    }

    private Collection<? extends TrustedProviderAuthentication> removeLogouts(final boolean bSoap) {
        final List<TrustedProviderAuthentication> ret = new ArrayList<>();
        // Null from get means that entry was just dropped as invalid. The next entry now sits at
        // the same index, so the index is not advanced. A removal below has the same effect.
        for (int nAuth = 0; m_List.size() > nAuth;) {
            final TrustedProviderAuthentication auth = (TrustedProviderAuthentication) get(nAuth);
            if (auth == null) {
                continue;
            }
            if (bSoap && auth.canDoSoapLogout() || !bSoap && auth.canDoHttpLogout()) {
                ret.add(auth);
                remove(nAuth);
            } else {
                nAuth++;
            }
        }
        return ret;

    }

    /**
     * @param request The client request
     * @param response To write the response to
     * @param nisess The session for which we are logging out
     * @return Whether a foreground HTTP logout was initiated
     * @throws Exception Logout failure
     */
    public boolean logoutAll(final HttpServletRequest request, final HttpServletResponse response, final NIDPSession nisess) throws Exception {
        // SOAP logouts run first, so only entries that remain afterwards are considered for
        // foreground HTTP logout.
        logoutSOAPBasedAuthentications(request, response, nisess, null);
        if (request != null && response != null && !isEmpty()) {
            try (final LogMessageBuilder logb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
                TrustedProviderAuthentication auth;
                StringUtil.labelTerse(logb, "Examining trusted provider authentications that require foreground HTTP communication", 0);
                StringUtil.toStringVerbose(logb, "Authentications count", getProviders().size(), 1);
                if (!getProviders().isEmpty()) {
                    do {
                        // Entries are taken off the front one by one. Each entry leaves the list
                        // whether or not its logout is attempted.
                        auth = (TrustedProviderAuthentication) remove(0);
                        if (auth == null) {
                            continue;
                        }
                        if (logb.isLoggableVerbose()) {
                            StringUtil.labelVerbose(logb, "Authentication", 1);
                            StringUtil.toStringVerbose(logb, auth, 2);
                        } else {
                            StringUtil.toStringAbbreviatedTerse(logb, "Authentication", auth, 1);
                        }
                        if (!auth.canDoHttpLogout()) {
                            StringUtil.messageTerse(logb, "Skipping foreground logout because provider does not support it", 2);
                        } else {
                            StringUtil.messageTerse(logb, "Initiating foreground logout", 2);
                            // The pending log output is flushed before the logout writes to the
                            // response.
                            logb.close();
                            logb.clear();
                            if (auth.doHttpLogout(request, response, nisess)) {
                                final Properties properties = NIDPSession.gatherAuditInformation(getService(), nisess, auth, nisess.getPrincipal(), !(this instanceof NIDPConsumedAuthentications));
                                if (getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION)) {
                                    nisess.auditLogout(getService(), properties, false);
                                }
                                // Only one foreground logout can drive the response. The method
                                // returns at the first one started, leaving the remaining entries
                                // in the list for a later call.
                                return true;
                            }
                            if (getProviders().size() > 0) {
                                StringUtil.labelTerse(logb, "Continuing examination of trusted provider authentications that require foreground HTTP communication", 0);
                                StringUtil.toStringVerbose(logb, "Remaining authentications count", getProviders().size(), 1);
                            }
                        }
                    } while (getProviders().size() > 0);
                }
            }
        }
        return false;
    }

    public Element toXML(final Element eBase) {
        // The full form writes the cookie under the legacy name, matching what the XML constructor
        // reads.
        XMLUtil.setAttributeNS(eBase, Namespace.NULL, LEGACY_ATTR_INSTANCE_COOKIE, m_iInstanceCookie, 0); // Yeah, use the legacy
        // Add the authentications directly to the passed element.
        final int iAuth = getProviderAuthenticationCount();
        // Invalid entries are dropped from the list and not written. The next entry then sits at
        // the same index, so the index is not advanced.
        for (int nAuth = 0; nAuth < getProviderAuthenticationCount();) {
            final TrustedProviderAuthentication auth = (TrustedProviderAuthentication) get(nAuth);
            if (auth == null) {
                continue;
            }
            nAuth++;
            auth.toXML(eBase);
        }

        return eBase;
    }

    @Override
    public Element toXmlConcise(final Element eBase) throws CoreException, XmlTransformException {
        // Written under the concise name that the concise constructor reads back.
        XMLUtil.setAttributeNS(eBase, Namespace.NULL, ATTR_INSTANCE_COOKIE, getInstanceCookie(), 0); // this is distinct from LEGACY
        // Add the authentications directly to the passed element.
        for (final TrustedProviderAuthentication auth : getProviders()) {
            // Unlike toXML, this iterates the read-only view, so entries whose provider is no
            // longer valid are written as they are and not pruned.
            auth.toXmlConcise(eBase);
        }

        return eBase;
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int iVerboseLevel) {
        StringUtil.toStringSimpleClass(sb, this, iVerboseLevel);
        if (!getProviders().isEmpty()) {
            StringUtil.toString(sb, getProviders(), iVerboseLevel + 1);
        } else {
            StringUtil.message(sb, "No provider authentications", iVerboseLevel + 1);
        }
        return sb;
    }

    /**
     * Perform a SOAP logout against the trusted providers in this list.
     *
     * @param request The client request
     * @param response To write the response to
     * @param nisession The session for which we are logging out
     * @param targetProviderIDs The trusted provider IDs relevant to this flow, or null
     * @return All authentications affected
     */
    public abstract Collection<? extends TrustedProviderAuthentication> logoutSOAPBasedAuthentications(final HttpServletRequest request, final HttpServletResponse response, final NIDPSession nisession, final Collection<NameValuePair> targetProviderIDs);

    @Override
    public final String toString() {
        // Final so that all text output goes through buildString.
        return buildString(new StringBuilder(), 0).toString();
    }
}
