/*
 * Keeps an in-memory cache of attribute values for one store and serves them as an attribute
 * source. The cache map is case-insensitive by name. Values come in through add, copy, merge, move
 * and the two XML parsers. They leave through lookups, removals, size trimming and the two XML
 * writers. Two derived views, an attribute map and an identity schema, are built lazily from the
 * cache. While they are allocated, each addition patches them. Each removal instead resets them,
 * so they are rebuilt on next use. Identity classifiers travel in XML as a Base64Url byte string.
 * In the concise form, JSON-encoded values are also compacted.
 */
package internal.osp.oidp.service.attributes.cache;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.json.JSONConciseSerializer;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeMap;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.attributes.IAttributeSource;
import internal.osp.oidp.service.attributes.MapEntry;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.xml.HasToXmlConcise;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.w3c.dom.Element;

public class CacheAttributeSource extends CoreIdentifiers 
    implements IAttributeSource, HasToXmlConcise
    {
    /**
     * Service given at construction. Its logging backs the builders opened by the convenience
     * overloads, and its atomized strings drive the concise JSON conversion.
     */
    private final NIDPAuthenticationService m_service;
    // Order is not maintained in the cache
    private final Map<String, AttributeSourceValue> m_hmCache =  new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);

    /**
     * Attribute map built on the first getAttributeMap call from whatever the cache holds then.
     * Once allocated, it is patched in place by every addition path and discarded by every removal
     * path through reset.
     */
    private final LazyAllocator<AttributeMap<MapEntry>> m_attrMap =
        new LazyAllocator<>(new LazyAllocator.HasAllocate<AttributeMap<MapEntry>>()
        {
            public AttributeMap<MapEntry> allocate()
            {
            // Each entry is keyed by the cache key but carries the stored value's own name and
            // flags. The two can differ when addAttribute stored a value under a key other than
            // its name.
            AttributeMap<MapEntry> attrMap = new AttributeMap<>("Attribute Map for cache attribute source", getId());
            Iterator<Map.Entry<String, AttributeSourceValue>> it = m_hmCache.entrySet().iterator();
            Map.Entry<String, AttributeSourceValue> nxt;
            while (it.hasNext())
                {
                nxt = it.next();
                attrMap.putEntry(nxt.getKey(), new MapEntry(nxt.getValue().getName(), nxt.getValue().isCachable(), nxt.getValue().isPrivate()));
                }
            return attrMap;
            }
        });

    /**
     * Identity schema created on first getSchema call. Its constructor scans the cache, so a reset
     * followed by a later get yields a schema matching the current contents.
     */
    private final LazyAllocator<IdentitySchemaImpl> m_identitySchema =
        new LazyAllocator<>(new LazyAllocator.HasAllocate<IdentitySchemaImpl>()
        {
        public IdentitySchemaImpl allocate()
        {
        return new IdentitySchemaImpl();
        }
        });

    /**
     * The LEGACY_ names are read and written only by parse and toXML, and the short names only by
     * parseConcise and toXmlConcise. ATTR_CACHABLE, ATTR_PRIVATE and ATTR_IDENTITY_CLASSIFIER are
     * shared by both forms, and ATTR_ENCODING appears only in the concise one.
     */
    private static final String LEGACY_TAG_NAME_ATTRIBUTES = "Atrs";
    private static final String TAG_NAME_ATTRIBUTES = "ac";
    private static final String LEGACY_TAG_NAME_ATTRIBUTE = "Atr";
    private static final String TAG_NAME_ATTRIBUTE = "a";
    private static final String LEGACY_ATTR_NAME = "nm";
    private static final String ATTR_NAME = "n";
    private static final String ATTR_CACHABLE = "c";
    private static final String ATTR_PRIVATE = "p";
    private static final String ATTR_IDENTITY_CLASSIFIER = "i";
    private static final String ATTR_ENCODING = "e";
    private static final String LEGACY_TAG_NAME_VALUE = "Vl";
    /**
     * ATTR_VALUE names the XML attribute that holds a lone value. TAG_NAME_VALUE names the child
     * elements used otherwise, and the two share one spelling.
     */
    private static final String ATTR_VALUE = "v";
    private static final String TAG_NAME_VALUE = "v";

    /**
     * High bit of the serialized type byte; when set, an encoded priority follows the subtype
     * byte. Both parsers clear it before mapping the type, so a type value already using this bit
     * would not come back intact.
     */
    private static final int FLAG_PRIORITY = 0x00000080;

    /**
     * Delimiters tested by isWellKnownAttributeFormat; a name such as "{$mail}" matches, "mail"
     * does not.
     */
    public static final String WELLKNOWN_ATTR_PREFIX = "{$";
    public static final String WELLKNOWN_ATTR_SUFFIX = "}";

    /**
     * Given to values that have no classifier of their own but pass isLikelyEmail. The schema
     * constructor also compares explicit classifiers against it to decide whether the heuristic
     * scan runs at all.
     */
    private static final IdentityDataClassifier EMAIL_CLASSIFIER =
        new IdentityDataClassifier(IdentityDataType.CONTACT, IdentityDataSubtype.EMAIL);
    /**
     * Used with matches(), so the pattern must cover the whole name. In effect it accepts any name
     * containing lower-case "mail", such as "Email" or "mailbox", but not "MAIL", since the
     * pattern is case-sensitive.
     */
    private static final Pattern MAIL_NAME_PATTERN = Pattern.compile(".*mail.*");

    /**
     * The store id and name go to CoreIdentifiers; getId supplies both the store identifier and
     * the source id of the attribute map.
     */
    public CacheAttributeSource(NIDPAuthenticationService service, String sStoreId, String sName)
        {
        super(sStoreId, sName);
        m_service = service;
        }

    protected NIDPAuthenticationService getService()
        {
        return m_service;
        }

    public boolean isEmpty()
        {
        return m_hmCache.isEmpty();
        }

    public int size()
        {
        return m_hmCache.size();
        }

    /**
     * Both lazy views are reset along with the map; otherwise they would keep reporting entries
     * derived from the cleared values.
     */
    public void clearCache()
        {
        m_hmCache.clear();
        m_attrMap.reset();
        m_identitySchema.reset();
        }

    public String getStoreIdentifier()
            throws CoreExceptionWithOutcome
        {
        return getId();
        }

    /**
     * The first call builds the map; later calls return the same instance, which additions keep in
     * step until a removal resets it.
     */
    public AttributeMap<? extends MapEntry> getAttributeMap() 
        {
        return m_attrMap.get();
        }

    /**
     * Built on demand from the current cache; see IdentitySchemaImpl for how explicit and guessed
     * classifiers are combined.
     */
    public IdentitySchema getSchema()
            throws CoreExceptionWithOutcome
        {
        return m_identitySchema.get();
        }


    /**
     * Input that CollectionUtil.isEmpty rejects returns before any logger is opened. Otherwise a
     * FINEST builder from the service's logging wraps the indented overload and is closed
     * afterwards.
     */
    public void addAttributes(Collection<? extends AttributeSourceValue> values)
        {
        if (CollectionUtil.isEmpty(values))
            {
            return;
            }

        try (LogMessageBuilder logger = new LogMessageBuilder(Level.FINEST, getService().getLogging()))
            {
            addAttributes(values, logger, 0);
            }
        }

    /**
     * Each value is stored under its own name and replaces any value whose name matches
     * case-insensitively, so a later duplicate in the same collection wins. The derived views are
     * patched only if already allocated; unallocated ones will pick the values up when first
     * built.
     */
    public void addAttributes(Collection<? extends AttributeSourceValue> values, LogMessageBuilder logger, int indent)
        {
        if (CollectionUtil.isEmpty(values))
            {
            return;
            }

        StringUtil.labelTerse(logger, "Add attributes to cache", indent);

        Iterator<? extends AttributeSourceValue> it = values.iterator();
        AttributeSourceValue nxt;
        while (it.hasNext())
            {
            nxt = it.next();
            m_hmCache.put(nxt.getName(), nxt);
            if (m_attrMap.isAllocated())
                {
                m_attrMap.get().putEntry(nxt.getName(), new MapEntry(nxt.getName(), nxt.isCachable(), nxt.isPrivate()));
                }
            // An explicit classifier takes precedence; the email guess is applied only to
            // unlabeled values. This path adds the guess whether or not another attribute already
            // carries an explicit email classifier.
            if (m_identitySchema.isAllocated())
                {
                if (nxt.getIdentityDataClassifier() != null)
                    {
                    m_identitySchema.get().addAttr(nxt.getName(), nxt.getIdentityDataClassifier());
                    }
                else if (isLikelyEmail(nxt.getName(), nxt))
                    {
                    // attribute isn't explicitly labeled as identity data, but suspected to be an email
                    m_identitySchema.get().addAttr(nxt.getName(), EMAIL_CLASSIFIER);
                    }
                }

            // Logs one line per value: the indented name, then the classifier's serialized form in
            // brackets when one is present.
            logger.append(StringUtil.getSpaces(indent + 1)).append(nxt.getName());
            if (nxt.getIdentityDataClassifier() != null)
                {
                logger.append(" [").append(nxt.getIdentityDataClassifier().toSerializedForm()).append(']');
                }
            logger.append('\n');
            }
        }

    /**
     * Copies every entry, cachable or not, into acdest under the same key through
     * acdest.addAttribute. That replaces same-named entries there and patches acdest's allocated
     * views. The value objects are handed over as they are, so both caches then hold the same
     * instances. An empty source returns before any logging.
     */
    public void copyAttributes(CacheAttributeSource acdest)
        {
        if (m_hmCache.isEmpty())
            {
            return;
            }

        try (LogMessageBuilder logger = new LogMessageBuilder(Level.FINEST, getService().getLogging()))
            {
            logger.append("Copying ").append(m_hmCache.size())
                .append(" attributes from this cache to the destination cache that has ").append(acdest.size())
                .append(" attributes.\n");
    
            Iterator<Map.Entry<String, AttributeSourceValue>> it = m_hmCache.entrySet().iterator();
            Map.Entry<String, AttributeSourceValue> entry;
            while (it.hasNext())
                {
                entry = it.next();
                acdest.addAttribute(entry.getKey(), entry.getValue(), logger, 1);
                }

            logger.append("The destination cache now has ").append(acdest.size()).append(" attributes.\n");
            }
        }

    /**
     * Merges in any attributes from the passed-in source attribute cache. Attributes already present here get the
     * union of both value sets; attributes only present in the source are copied in.
     */
    public void mergeAttributes(CacheAttributeSource acMerge)
        {
        // Opens a two-level builder from the service's logging around the indented overload, which
        // does all the work.
        try (LogMessageBuilder logger = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
            {
            mergeAttributes(acMerge, logger, 0);
            }
        }

    /**
     * Merges in any attributes from the passed-in source attribute cache. Attributes already present here get the
     * union of both value sets; attributes only present in the source are copied in.
     */
    public void mergeAttributes(CacheAttributeSource acMerge, LogMessageBuilder logger, int indent)
        {
        // A null source does nothing. The source map is walked directly, and lookups here are
        // case-insensitive, so a source key differing only in case counts as already present.
        if (acMerge != null)
            {
            StringUtil.labelTerse(logger, "Merge attributes", indent);
            AttributeSourceValue asvOld;
            Iterator<Map.Entry<String, AttributeSourceValue>> it = acMerge.m_hmCache.entrySet().iterator();
            Map.Entry<String, AttributeSourceValue> entry;
            while (it.hasNext())
                {
                entry = it.next();
                asvOld = m_hmCache.get(entry.getKey());
                if (null != asvOld)
                    {
                    // Only asvOld's value set is replaced on this branch; the derived views are
                    // left alone. For old values [a, b] and incoming [b, c], the set ends as [a,
                    // b, c]. The counts 2 and 3 differ, so the merge is logged.
                    int countPreMerge = asvOld.getDataItemValues().size();
                    // In the interests of preserving order, we copy the old values to a new LinkedHashSet, and then
                    // add the new ones to that Set, which (if they're dupes) will be ignored, but orders the unique values 
                    // in order of first occurrence
                    Collection<String> values = new LinkedHashSet<>(asvOld.getDataItemValues());
                    values.addAll(entry.getValue().getDataItemValues());
                    asvOld.setDataItemValue(values);
                    int countPostMerge = asvOld.getDataItemValues().size();
                    // Logged only when the union grew, so merging a subset or an identical set
                    // stays silent.
                    if (logger.isLoggableTerse() && countPreMerge != countPostMerge)
                        {
                        StringUtil.toStringTerse(logger, "Merging", entry.getKey(), indent+1);
                        StringUtil.toStringVerbose(logger, "Pre-merge value count", countPreMerge, indent+2);
                        StringUtil.toStringVerbose(logger, "Post-merge value count", countPostMerge, indent+2);
                        }
                    }
                else
                    {
                    // The copy is stored under the source key, while the derived views are patched
                    // under the copy's own name, mirroring addAttribute.
                    StringUtil.toStringTerse(logger, "Copying", entry.getKey(), indent+1);
                    // copy rather than share the source's value
                    AttributeSourceValue asvNew = new AttributeSourceValue(entry.getValue());
                    m_hmCache.put(entry.getKey(), asvNew);
                    if (m_attrMap.isAllocated())
                        {
                        m_attrMap.get().putEntry(asvNew.getName(), new MapEntry(asvNew.getName(), asvNew.isCachable(), asvNew.isPrivate()));
                        }
                    if (m_identitySchema.isAllocated())
                        {
                        if (asvNew.getIdentityDataClassifier() != null)
                            {
                            m_identitySchema.get().addAttr(asvNew.getName(), asvNew.getIdentityDataClassifier());
                            }
                        else if (isLikelyEmail(asvNew.getName(), asvNew))
                            {
                            // attribute isn't explicitly labeled as identity data, but suspected to be an email
                            m_identitySchema.get().addAttr(asvNew.getName(), EMAIL_CLASSIFIER);
                            }
                        }
                    }
                }
            }
        }

    /**
     * Moves only cachable entries; non-cachable ones stay here. Each moved value object goes to
     * acdest.addAttribute unchanged and is then deleted through the iterator. That is the way to
     * remove from m_hmCache during this loop without a ConcurrentModificationException. Both views
     * are reset after each removal so they are rebuilt without the moved names. An empty cache
     * returns before any logging.
     */
    public void moveAttributes(CacheAttributeSource acdest)
        {
        if (m_hmCache.isEmpty())
            {
            return;
            }

        try (LogMessageBuilder logger = new LogMessageBuilder(Level.FINEST, getService().getLogging()))
            {
            logger.append("Moving up to ").append(m_hmCache.size())
                .append(" cachable attributes from this cache to the destination cache that has ").append(acdest.size())
                .append(" attributes.\n");

            Iterator<Map.Entry<String, AttributeSourceValue>> it = m_hmCache.entrySet().iterator();
            Map.Entry<String, AttributeSourceValue> entry;
            while (it.hasNext())
                {
                entry = it.next();
                if (entry.getValue().isCachable())
                    {
                    acdest.addAttribute(entry.getKey(), entry.getValue(), logger, 1);;
                    it.remove();
                    m_attrMap.reset();
                    m_identitySchema.reset();
                    }
                }

            logger.append("The destination cache now has ").append(acdest.size()).append(" attributes.");
            }
        }

    /**
     * Wraps the indented overload in a FINEST builder from the service's logging.
     */
    public void addAttribute(String sName, AttributeSourceValue asv)
        {
        try (LogMessageBuilder logger = new LogMessageBuilder(Level.FINEST, getService().getLogging()))
            {
            addAttribute(sName, asv, logger, 0);
            }
        }

    /**
     * Stores asv under sName, which need not equal asv.getName(), while the derived views are
     * patched under asv.getName(). put returns whatever was stored under the same case-insensitive
     * key, and that previous value is used only to log the replacement.
     */
    public void addAttribute(String sName, AttributeSourceValue asv, LogMessageBuilder logger, int indent)
        {
        AttributeSourceValue asvOld = m_hmCache.put(sName, asv);

        if (m_attrMap.isAllocated())
            {
            m_attrMap.get().putEntry(asv.getName(), new MapEntry(asv.getName(), asv.isCachable(), asv.isPrivate()));
            }
        if (m_identitySchema.isAllocated())
            {
            if (asv.getIdentityDataClassifier() != null)
                {
                m_identitySchema.get().addAttr(asv.getName(), asv.getIdentityDataClassifier());
                }
            else if (isLikelyEmail(asv.getName(), asv))
                {
                // attribute isn't explicitly labeled as identity data, but suspected to be an email
                m_identitySchema.get().addAttr(asv.getName(), EMAIL_CLASSIFIER);
                }
            }

        StringUtil.toStringTerse(logger, "Adding cached attribute", asv.getName(), indent);
        if (asvOld != null)
            {
            StringUtil.toStringVerbose(logger, "Replaced previously-cached attribute", asvOld.getName(), indent + 1);
            }
        }

    /**
     * The session and principal are not consulted. A cache hit is passed, with the name as
     * requested, through AttributesUtil.mapToRequestedName, and a miss returns null.
     */
    public AttributeSourceValue getAttribute(NIDPSession session, NIDPPrincipal principal, String sAttrName)
        {
        AttributeSourceValue asv = m_hmCache.get(sAttrName); 
        if (null != asv)
            {
            asv = AttributesUtil.mapToRequestedName(sAttrName, asv);
            }

        return asv;
        }

    /**
     * Returns the cached values in request order, skipping names not cached; a name requested
     * twice yields two results. An empty request returns an immutable empty list before any
     * logging. In verbose logging the "Found" label is written once, before the first hit,
     * followed by a value count per hit.
     */
    public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession session, NIDPPrincipal principal, Collection<? extends String> colAttrNames, LogMessageBuilder logger, int indent)
        {
        if (CollectionUtil.isEmpty(colAttrNames))
            {
            return Collections.emptyList();
            }

        StringUtil.labelTerse(logger, "Get attributes", indent);
        if (logger.isLoggableTerse())
            {
            StringUtil.toStringTerse(logger, "Requested", StringUtil.toSingleString(colAttrNames), indent+1);
            }

        // Sized for the case where every requested name is found.
        Collection<AttributeSourceValue> colAttrs = new ArrayList<>(colAttrNames.size());
		 
        boolean foundLabelOutput = false;

        AttributeSourceValue asv;
        Collection<? extends String> colValues;
        for (String sAttrName : colAttrNames)
            {
            asv = getAttribute(session, principal, sAttrName);
            if (null != asv)
                {
                colAttrs.add(asv);

                // This loop is logging intensive so optimize to only execute if loggable
                if (logger.isLoggableVerbose())
                    {
                    if (! foundLabelOutput)
                        {
                        StringUtil.labelVerbose(logger, "Found", indent+1);
                        foundLabelOutput = true;
                        }
                    logger.append(StringUtil.getSpaces(indent+2)).append(sAttrName).append(": ");
                    colValues = asv.getDataItemValues();
                    // A value with three items logs "3 values", one with none logs "empty".
                    if (colValues.size() == 1)
                        {
                        logger.append("single value");
                        }
                    else if (colValues.size() > 1)
                        {
                        logger.append(colValues.size()).append(" values");
                        }
                    else
                        {
                        logger.append("empty");
                        }
                    logger.append('\n');
                    }
                }
            } // end for

        // This loop is logging intensive so optimize to only execute if loggable
        if (logger.isLoggableTerse() && ! logger.isLoggableVerbose())
            {
            logger.append(StringUtil.getSpaces(indent+1));
            logger.append("Found: ");
            // firstDone starts true and is cleared after the first name, so the separator goes
            // before every name but the first. Found names x and y give "Found: x, y".
            boolean firstDone = true;
            for (AttributeSourceValue asvCur : colAttrs)
                {
                if (! firstDone)
                    {
                    logger.append(", ");
                    }
                logger.append(asvCur.getName());
                firstDone = false;
                }
            logger.append('\n');
            }

        return colAttrs;
        }

    /**
     * Picks the service for logging from the principal first, then the session, not from this
     * cache's own service. With neither, the no-op NULL_INSTANCE logger is passed and the lookup
     * still runs.
     */
    public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession session, NIDPPrincipal principal, Collection<? extends String> colAttrNames)
        {
        NIDPAuthenticationService service = null;
        if (null != principal)
            {
            service = principal.getService();
            }
        if (null == service && null != session)
            {
            service = session.getService();
            }

        if (null != service)
            {
            try (LogMessageBuilder logger = new LogMessageBuilder(Level.FINER, Level.FINEST, service.getLogging()))
                {
                return getAttributes(session, principal, colAttrNames, logger, 0);
                }
            }
        else
            {
            return getAttributes(session, principal, colAttrNames, LogMessageBuilder.NULL_INSTANCE, 0);
            }
        }

    /**
     * The views are reset even when nothing matched. The result is true only when a value was
     * stored under the case-insensitive key. The session argument is not used.
     */
    public boolean removeAttribute(NIDPSession sess, String sAttrID)
        {
        getService().getLogging().logTrace("Removing cached attribute: " + sAttrID);
        m_attrMap.reset();
        m_identitySchema.reset();
        return m_hmCache.remove(sAttrID) != null;
        }

    /**
     * A null name is answered false without consulting the map.
     */
    public boolean isObtainableAttribute(String sAttrName)
        {
        return (null != sAttrName && m_hmCache.containsKey(sAttrName));
        }

    /**
     * Read-only live view of the keys, in the map's case-insensitive sort order; later additions
     * and removals show through it.
     */
    public Collection<? extends String> getObtainableAttributes()
        {
        return Collections.unmodifiableCollection(m_hmCache.keySet());
        }

    /**
     * Only cachable values count, which are the same ones trimToApproximateCharacterSize may
     * evict.
     */
    public long getApproximateCharacterSize()
        {
        long size = 0;
        for (AttributeSourceValue asv : m_hmCache.values())
            {
            if (asv.isCachable())
                {
                size += asv.getApproximateCharacterSize();
                }
            }

        return size;
        }

    /**
     * Sums the zipped estimate of each cachable value; each value writes its own log lines at
     * indent + 1 after the verbose header.
     */
    public long getZippedApproximateCharacterSize(LogMessageBuilder logger, int indent)
        {
        if (logger.isLoggableVerbose())
            {
            logger.append(StringUtil.getSpaces(indent))
                .append("Get CacheAttributeSource approximate zipped size:\n");
            }
        
        long size = 0;
        for (AttributeSourceValue asv : m_hmCache.values())
            {
            if (asv.isCachable())
                {
                size += asv.getZippedApproximateCharacterSize(logger, indent+1);
                }
            }

        return size;
        }

    /**
     * Evicts cachable values, largest zipped size first, until the zipped total fits lMaxSize or
     * nothing cachable is left, and returns the size it last measured. Non-cachable values are
     * never evicted or counted here. For example, with a limit of 100 and zipped sizes 80 and 50,
     * the total 130 is too big, 80 goes, and 50 is returned.
     */
    public long trimToApproximateCharacterSize(long lMaxSize, LogMessageBuilder logger, int indent)
        {
        if (logger.isLoggableVerbose())
            {
            logger.append(StringUtil.getSpaces(indent)).append("CacheAttributeSource trim to approximate character size:\n");
            }
        StringUtil.toStringVerbose(logger, "Target size", lMaxSize, indent+1);

        // A non-positive limit or an empty cache clears the whole cache, non-cachable values
        // included, resets both views and reports 0.
        if (0 >= lMaxSize || m_hmCache.isEmpty())
            {
            clearCache();
            return 0;
            }

        // The unzipped total is checked first; if it already fits, that total is returned and no
        // zipped sizes are computed.
        long lCurrentSize = getApproximateCharacterSize();
        StringUtil.toStringVerbose(logger, "Approximate unzipped size", lCurrentSize, indent+1);
        if (lCurrentSize > lMaxSize)
            {
            lCurrentSize = getZippedApproximateCharacterSize(logger, indent+1);
            StringUtil.toStringVerbose(logger, "Initial approximate zipped size", lCurrentSize, indent+1);

            AttributeSourceValue asvLargest;
            String sLargestKey = null;
            long lLargestSize;
            long lCurValueSize;
            while (lCurrentSize > lMaxSize)
                {
                   // Iterate, searching for the largest cached attr
                asvLargest = null;
                lLargestSize = 0;
                for (Map.Entry<String, AttributeSourceValue> entryCur : m_hmCache.entrySet())
                    {
                    AttributeSourceValue asv = entryCur.getValue();
                    if (asv.isCachable())
                        {
                        lCurValueSize = asv.getZippedApproximateCharacterSize(logger, indent+1);
                        // With >=, ties go to the later entry in key order, and a cachable value
                        // of zipped size 0 can still be picked. The scan therefore finds a
                        // candidate while any cachable entry remains.
                        if (lCurValueSize >= lLargestSize)
                            {
                            asvLargest = asv;
                            sLargestKey = entryCur.getKey();
                            lLargestSize = lCurValueSize;
                            }
                        }
                    }

                if (null == asvLargest)
                    {
                    // If we get here, we've exhausted the cachable entries
                    return lCurrentSize;
                    }

                // Remove this largest entry and move on...
                if (logger.isLoggableVerbose())
                    {
                    logger.append(StringUtil.getSpaces(indent+1)).append("Removing attribute '")
                        .append(asvLargest.getName()).append("', approximate zipped size: ")
                        .append(lLargestSize).append('\n');
                    }
                // Removed by the key it was stored under, which can differ from the value's name.
                m_hmCache.remove(sLargestKey);
                m_attrMap.reset();
                m_identitySchema.reset();
                // The total is recomputed over all remaining cachable values, not by subtraction,
                // so each eviction costs a full sweep of zipped sizes.
                lCurrentSize = getZippedApproximateCharacterSize(logger, indent+1);
                StringUtil.toStringVerbose(logger, "Subsequent approximate zipped size", lCurrentSize, indent+1);
                }
            }

        return lCurrentSize;
        }

    /**
     * Wraps the indented overload in a two-level builder from the service's logging.
     */
    public void parse(Element e)
        {
        try (LogMessageBuilder logger = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
            {
            parse(e, logger, 0);
            }
        }

    /**
     * Reads only the legacy layout: one LEGACY_TAG_NAME_ATTRIBUTES child holding
     * LEGACY_TAG_NAME_ATTRIBUTE elements, each with its name in LEGACY_ATTR_NAME and values in
     * LEGACY_TAG_NAME_VALUE children. Missing flags default to cachable and not private, matching
     * toXML, which writes them only when they differ. Results go through addAttributes, so they
     * replace same-named cached values and patch allocated views.
     */
    public void parse(Element e, LogMessageBuilder logger, int indent)
        {
        Element eAtrs = XMLUtil.getChildElementNS(e, Namespace.NULL, LEGACY_TAG_NAME_ATTRIBUTES);
        if (null != eAtrs)
            {
            Collection<Element> colAtrElems = XMLUtil.getChildElements(eAtrs, LEGACY_TAG_NAME_ATTRIBUTE);
            if (! colAtrElems.isEmpty())
                {
                Collection<AttributeSourceValue> colAttrs = new ArrayList<>(colAtrElems.size());
                for (Element eAtr : colAtrElems)
                    {
                    String sAtrName = XMLUtil.getAttributeNS(eAtr, Namespace.NULL, LEGACY_ATTR_NAME);
                    Collection<? extends String> colValues = XMLUtil.getAllNS(eAtr, Namespace.NULL, LEGACY_TAG_NAME_VALUE);
                    AttributeSourceValue asv = new AttributeSourceValue(sAtrName, colValues);
                    asv.setCachable(XMLUtil.getBooleanAttributeNS(eAtr, Namespace.NULL, ATTR_CACHABLE, true));
                    asv.setPrivate(XMLUtil.getBooleanAttributeNS(eAtr, Namespace.NULL, ATTR_PRIVATE, false));
                    // The classifier is stored as: type byte (with the priority flag), subtype byte, optional priority
                    String sExtantClassifier = XMLUtil.getAttributeNS(eAtr, Namespace.NULL, ATTR_IDENTITY_CLASSIFIER);
                    if (StringUtil.isDefined(sExtantClassifier))
                        {
                        try (BinaryInputStream bis = new BinaryInputStream(
                                new MemoryInputStream(Base64Url.decode(sExtantClassifier))))
                            {
                            // With bytes 0x83, a subtype byte, then an encoded 5: iType carries
                            // the flag, so the priority 5 is read and iType becomes 3. Without the
                            // flag, the priority stays Integer.MAX_VALUE, the value the writers
                            // treat as having no priority.
                            int iType = bis.read();
                            int iSubtype = bis.read();
                            int iPriority = Integer.MAX_VALUE;

                            if (0 != (iType & FLAG_PRIORITY))
                                {
                                iPriority = bis.readEncodedLength();
                                iType &= ~FLAG_PRIORITY;
                                }

                            asv.setIdentityDataClassifier(new IdentityDataClassifier(
                                IdentityDataType.UNKNOWN.fromIntValue(iType),
                                IdentityDataSubtype.UNKNOWN.fromIntValue(iSubtype),
                                iPriority));
                            }
                        catch (IOException | IllegalArgumentException ex)
                            {
                            // One malformed classifier aborts the whole parse. No attribute from
                            // this element is added, since addAttributes runs only after the loop.
                            throw new IllegalStateException("Unexpected error decoding identity data classifier.", ex);
                            }
                        }
                    colAttrs.add(asv);
                    }
    
                addAttributes(colAttrs, logger, indent);
                }
            }
        }

    /**
     * Writes every value, non-cachable ones included; toXmlConcise has the opposite default.
     */
    public void toXML(Element e)
        {
        toXML(e, false);
        }

    /**
     * @param e               XML element to add attributes to
     * @param bCachableOnly   If true, write only cacheable, i.e. non-transient, attributes.
     */
    public void toXML(Element e, boolean bCachableOnly)
        {
        // Nothing is written for an empty cache, or when only cachable values are wanted and none
        // exist, so an empty container element never appears.
        if (!m_hmCache.isEmpty())
            {
            boolean doWrite = true;
            if (bCachableOnly)
                {
                doWrite = false;
                for (AttributeSourceValue asv : m_hmCache.values())
                    {
                    if (asv.isCachable())
                        {
                        doWrite = true;
                        break;
                        }
                    }
                }

            if (doWrite)
                {
                Element eAtrs = XMLUtil.appendChildNS(e, Namespace.NULL, LEGACY_TAG_NAME_ATTRIBUTES);
                // One buffer, created when the first classifier needs it and reset before each
                // later one, so bytes from an earlier attribute never carry into the next
                // encoding.
                MemoryOutputStream mosIDC = null;
                Iterator<Map.Entry<String, AttributeSourceValue>> it = m_hmCache.entrySet().iterator();
                Map.Entry<String, AttributeSourceValue> entry;

                while (it.hasNext())
                    {
                    entry = it.next();

                    if (!bCachableOnly || entry.getValue().isCachable())
                        {
                        Element eAtr = XMLUtil.appendChildNS(eAtrs, Namespace.NULL, LEGACY_TAG_NAME_ATTRIBUTE);
                        XMLUtil.setAttributeNS(eAtr, Namespace.NULL, LEGACY_ATTR_NAME, entry.getKey());
                        if (!entry.getValue().isCachable())
                            {
                            XMLUtil.setAttributeNS(eAtr, Namespace.NULL, ATTR_CACHABLE, "0");
                            }
                        if (entry.getValue().isPrivate())
                            {
                            XMLUtil.setAttributeNS(eAtr, Namespace.NULL, ATTR_PRIVATE, "1");
                            }
                        if (entry.getValue().getIdentityDataClassifier() != null)
                            {
                            if (mosIDC == null)
                                {
                                mosIDC = new MemoryOutputStream(16);
                                }

                            try
                                {
                                mosIDC.reset();
                                try (BinaryOutputStream bos = new BinaryOutputStream(mosIDC))
                                    {
                                    // Type 3 with priority 5 writes 0x83, the subtype byte, then 5
                                    // in encoded-length form. With priority Integer.MAX_VALUE,
                                    // only the two bytes are written and the flag stays clear.
                                    int iType = entry.getValue().getIdentityDataClassifier().getType().toIntValue();
                                    if (entry.getValue().getIdentityDataClassifier().getPriority() != Integer.MAX_VALUE)
                                        {
                                        iType |= FLAG_PRIORITY;
                                        }
                                    int iSubtype = entry.getValue().getIdentityDataClassifier().getSubtype().toIntValue();

                                    bos.write(iType);
                                    bos.write(iSubtype);

                                    if (entry.getValue().getIdentityDataClassifier().getPriority() != Integer.MAX_VALUE)
                                        {
                                        bos.writeEncodedLength(entry.getValue().getIdentityDataClassifier().getPriority());
                                        }
                                    }

                                XMLUtil.setAttributeNS(eAtr, Namespace.NULL, ATTR_IDENTITY_CLASSIFIER,
                                    Base64Url.encode(mosIDC.toByteArray()));
                                }
                            catch (IOException ex)
                                {
                                throw new IllegalStateException("Unexpected error serializing identity data classifier");
                                }
                            }

                        // Every value gets its own child element in the value's iteration order;
                        // the legacy form has no single-value shortcut.
                        for (String sValue : entry.getValue().getDataItemValues())
                            {
                            XMLUtil.setText(XMLUtil.appendChildNS(eAtr, Namespace.NULL, LEGACY_TAG_NAME_VALUE),
                                sValue);
                            }
                        }
                    }
                }
            }
        }

    /**
     * Defaults to cachable values only, unlike toXML.
     */
    public Element toXmlConcise(Element e) 
        {
        return toXmlConcise(e, true);
        }

      
    /**
     * Returns the created container element, or null when nothing was written. The encoding type
     * is recorded only when it is not NONE, so parseConcise falls back to NONE when the attribute
     * is absent.
     */
    public Element toXmlConcise(Element e, boolean bCachableOnly)
        {
        if (!m_hmCache.isEmpty())
            {
            boolean doWrite = true;
            if (bCachableOnly)
                {
                doWrite = false;
                for (AttributeSourceValue asv : m_hmCache.values())
                    {
                    if (asv.isCachable())
                        {
                        doWrite = true;
                        break;
                        }
                    }
                }

            if (doWrite)
                {
                Element eAtrs = XmlConciseUtil.appendChildNS(e, Namespace.NULL, TAG_NAME_ATTRIBUTES);
                MemoryOutputStream mosIDC = null;
                Iterator<Map.Entry<String, AttributeSourceValue>> it = m_hmCache.entrySet().iterator();
                Map.Entry<String, AttributeSourceValue> entry;

                // One factory per call, so the JSON parser factory is created at most once per
                // serialization and only if a JSON-encoded value is actually converted.
                ConciseValueParserFactory parserFactory = new ConciseValueParserFactory();
                
                while (it.hasNext())
                    {
                    entry = it.next();

                    if (!bCachableOnly || entry.getValue().isCachable())
                        {
                        Element eAtr = XmlConciseUtil.appendChildNS(eAtrs, Namespace.NULL, TAG_NAME_ATTRIBUTE);
                        XmlConciseUtil.setAttributeNS(eAtr, Namespace.NULL, ATTR_NAME, entry.getKey());
                        if (!entry.getValue().isCachable())
                            {
                            XmlConciseUtil.setAttributeNS(eAtr, Namespace.NULL, ATTR_CACHABLE, "0");
                            }
                        if (entry.getValue().isPrivate())
                            {
                            XmlConciseUtil.setAttributeNS(eAtr, Namespace.NULL, ATTR_PRIVATE, "1");
                            }

                        if (entry.getValue().getEncodingType() != EncodingType.NONE)
                            {
                            XmlConciseUtil.setAttributeNS(eAtr, Namespace.NULL, ATTR_ENCODING,  entry.getValue().getEncodingType());
                            }

                        if (entry.getValue().getIdentityDataClassifier() != null)
                            {
                            if (mosIDC == null)
                                {
                                mosIDC = new MemoryOutputStream(16);
                                }

                            try
                                {
                                mosIDC.reset();
                                try (BinaryOutputStream bos = new BinaryOutputStream(mosIDC))
                                    {
                                    int iType = entry.getValue().getIdentityDataClassifier().getType().toIntValue();
                                    if (entry.getValue().getIdentityDataClassifier().getPriority() != Integer.MAX_VALUE)
                                        {
                                        iType |= FLAG_PRIORITY;
                                        }
                                    int iSubtype = entry.getValue().getIdentityDataClassifier().getSubtype().toIntValue();

                                    bos.write(iType);
                                    bos.write(iSubtype);

                                    if (entry.getValue().getIdentityDataClassifier().getPriority() != Integer.MAX_VALUE)
                                        {
                                        bos.writeEncodedLength(entry.getValue().getIdentityDataClassifier().getPriority());
                                        }
                                    }

                                XmlConciseUtil.setAttributeNS(eAtr, Namespace.NULL, ATTR_IDENTITY_CLASSIFIER,
                                    Base64Url.encode(mosIDC.toByteArray()));
                                }
                            catch (IOException ex)
                                {
                                throw new IllegalStateException("Unexpected error serializing identity data classifier");
                                }
                            }

                        Collection<? extends String> values =  entry.getValue().getDataItemValues();
                        // A single value goes into the ATTR_VALUE attribute, and zero or several
                        // values become TAG_NAME_VALUE children. So ["x"] gives v="x", while ["x",
                        // "y"] gives two child elements.
                        if ( values.size() == 1)
                            {
                            XmlConciseUtil.setAttributeNS(eAtr, Namespace.NULL, ATTR_VALUE,  toConciseValue(CollectionUtil.getFirst(values), entry.getValue(), parserFactory));
                            }
                        else
                            {
                            for (String sValue : entry.getValue().getDataItemValues())
                                {
                                XmlConciseUtil.setText(XmlConciseUtil.appendChildNS(eAtr, Namespace.NULL, TAG_NAME_VALUE), toConciseValue(sValue, entry.getValue(), parserFactory));
                                }
                            }
                        }
                    }
                return eAtrs;
                }
            }
        
        return null;
        }
    
    /**
     * Mirrors toXmlConcise. The encoding is read first because each value's conversion back from
     * concise JSON depends on it. Results go through addAttributes, replacing same-named cached
     * values.
     */
    public void  parseConcise(Element e, LogMessageBuilder logger, int indent)
        {
        Element eAtrs = XmlConciseUtil.getChildElementNS(e, Namespace.NULL, TAG_NAME_ATTRIBUTES);
        if (null != eAtrs)
            {
            Collection<Element> colAtrElems = XmlConciseUtil.getChildElements(eAtrs, TAG_NAME_ATTRIBUTE);
            if (! colAtrElems.isEmpty())
                {
                ConciseValueParserFactory parserFactory = new ConciseValueParserFactory();
                
                Collection<AttributeSourceValue> colAttrs = new ArrayList<>(colAtrElems.size());
                for (Element eAtr : colAtrElems)
                    {
                    EncodingType encoding = XmlConciseUtil.getAttributeNS(eAtr, Namespace.NULL, ATTR_ENCODING, EncodingType.NONE);

                    String sAtrName = XmlConciseUtil.getAttributeNS(eAtr, Namespace.NULL, ATTR_NAME);
                    String  sSingle =  XmlConciseUtil.getAttributeNS(eAtr, Namespace.NULL, ATTR_VALUE);
                    Collection<? extends String> colValues;
                    // When the single-value attribute is present, it is used and any child value
                    // elements are ignored.
                    if ( sSingle != null)
                        {
                        colValues =  Collections.singleton(fromConciseValue(sSingle,encoding, parserFactory));
                        }
                    else
                        {
                        colValues =  fromConciseValues(XmlConciseUtil.getAllNS(eAtr, Namespace.NULL, TAG_NAME_VALUE), encoding, parserFactory);
                        }
                    
                    AttributeSourceValue asv = new AttributeSourceValue(sAtrName, colValues, encoding);
                    asv.setCachable(XmlConciseUtil.getBooleanAttributeNS(eAtr, Namespace.NULL, ATTR_CACHABLE, true));
                    asv.setPrivate(XmlConciseUtil.getBooleanAttributeNS(eAtr, Namespace.NULL, ATTR_PRIVATE, false));
                    // The classifier is stored as: type byte (with the priority flag), subtype byte, optional priority
                    String sExtantClassifier = XmlConciseUtil.getAttributeNS(eAtr, Namespace.NULL, ATTR_IDENTITY_CLASSIFIER);
                    if (StringUtil.isDefined(sExtantClassifier))
                        {
                        try (BinaryInputStream bis = new BinaryInputStream(
                                new MemoryInputStream(Base64Url.decode(sExtantClassifier))))
                            {
                            int iType = bis.read();
                            int iSubtype = bis.read();
                            int iPriority = Integer.MAX_VALUE;

                            if (0 != (iType & FLAG_PRIORITY))
                                {
                                iPriority = bis.readEncodedLength();
                                iType &= ~FLAG_PRIORITY;
                                }

                            asv.setIdentityDataClassifier(new IdentityDataClassifier(
                                IdentityDataType.UNKNOWN.fromIntValue(iType),
                                IdentityDataSubtype.UNKNOWN.fromIntValue(iSubtype),
                                iPriority));
                            }
                        catch (IOException | IllegalArgumentException ex)
                            {
                            // A malformed classifier aborts the whole parse before addAttributes
                            // runs, so none of the parsed values is added.
                            throw new IllegalStateException("Unexpected error decoding identity data classifier.", ex);
                            }
                        }
                    colAttrs.add(asv);
                    }
    
                addAttributes(colAttrs, logger, indent);
                }
            }
        }

    /**
     * @inheritDoc
     */
    public OSPHealthComponent healthCheckEx(Locale locale, boolean bVerbose, LogMessageBuilder logger, int indent)
        {
        return null;
        }

    @Override
    public StringBuilder buildString(StringBuilder sb, int indent)
        {
        sb = super.buildString(sb, indent);
        StringUtil.toString(sb, "Attribute Name", getObtainableAttributes(), indent+1);
        return sb;
        }

    /**
     * True only for a non-empty name with both delimiters. "{$mail}" and "{$}" pass; "mail" and
     * "{$mail" do not.
     */
    public static boolean isWellKnownAttributeFormat(String sAttrNameFormat)
        {
        if (null != sAttrNameFormat && 0 != sAttrNameFormat.length())
            {
            if (sAttrNameFormat.startsWith(WELLKNOWN_ATTR_PREFIX) && sAttrNameFormat.endsWith(WELLKNOWN_ATTR_SUFFIX))
                {
                return true;
                }
            }

        return false;
        }

    /**
     * Requires the cache key or the value's own name to match MAIL_NAME_PATTERN, and every value
     * to parse as an InternetAddress with something before its last '@'. A value set with no items
     * passes on the name test alone.
     */
    private static boolean isLikelyEmail(String name, AttributeSourceValue value)
        {
        if (!MAIL_NAME_PATTERN.matcher(name).matches() && !MAIL_NAME_PATTERN.matcher(value.getName()).matches())
            // name or display name suggests this might be for email
            {
            return false;
            }

        for (String val : value.getDataItemValues())
            {
            try
                {
                InternetAddress addr = new InternetAddress(val);
                // lastIndexOf returns -1 when there is no '@' and 0 when it comes first, as in
                // "@host"; both fail. "user@host" gives 4 and passes.
                if (addr.getAddress().lastIndexOf('@') <= 0)
                    {
                    return false;
                    }
                }
            catch (AddressException ex)
                {
                return false;
                }
            }

        return true;
        }

    /**
     * Orders name/priority entries by ascending priority through subtraction, so lower numbers
     * come first in the schema's getAttributes(classifier).
     */
    private static final Comparator<? super Map.Entry<String, Integer>> PRIORITY_COMPARATOR =
        new Comparator<Map.Entry<String, Integer>>()
{
public int compare(Map.Entry<String, Integer> mei1, Map.Entry<String, Integer> mei2)
        {
        return mei1.getValue() - mei2.getValue();
        }
};

    /**
     * Holds two indexes filled only through addAttr: classifier to a priority-ordered set of
     * names, and name to its classifier. Classifiers are keyed with
     * IdentityDataClassifier.TYPE_COMPARATOR, so classifiers equal under it share one name set.
     * Name lookups ignore case.
     */
    private class IdentitySchemaImpl implements IdentitySchema
        {
        private final Map<IdentityDataClassifier, Collection<Map.Entry<String, Integer>>> m_idcToNames = new TreeMap<>(IdentityDataClassifier.TYPE_COMPARATOR);
        private final Map<String, IdentityDataClassifier> m_nameToIdc = new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);

        /**
         * Built from the outer cache's current contents, using cache keys rather than value names.
         * Explicit classifiers go in first. Only when none of them equals EMAIL_CLASSIFIER does
         * the second pass tag every entry passing isLikelyEmail as email. One explicit email
         * attribute therefore suppresses all guesses at construction.
         */
        private IdentitySchemaImpl()
            {
            boolean emailClassifierFound = false;
            for (Map.Entry<String, AttributeSourceValue> entry : m_hmCache.entrySet())
                {
                if (entry.getValue().getIdentityDataClassifier() != null)
                    {
                    addAttr(entry.getKey(), entry.getValue().getIdentityDataClassifier());
                    emailClassifierFound |= EMAIL_CLASSIFIER.equals(entry.getValue().getIdentityDataClassifier());
                    }
                }

            if (! emailClassifierFound)
                {
                // No explicit classifier found; see if there's a likely-looking attribute
                for (Map.Entry<String, AttributeSourceValue> entry : m_hmCache.entrySet())
                    {
                    if (isLikelyEmail(entry.getKey(), entry.getValue()))
                        // either the name or the display name (or both) contain "mail"
                        // and the value looks email-like
                        {
                        addAttr(entry.getKey(), EMAIL_CLASSIFIER);
                        }
                    }
                }
            }

        /**
         * Creates the priority-ordered set for a classifier on first use. The name map keeps only
         * the most recent classifier given for a name.
         */
        private void addAttr(String name, IdentityDataClassifier classifier)
            {
            Collection<Map.Entry<String, Integer>> names = m_idcToNames.get(classifier);
            if (names == null)
                {
                names = new TreeSet<>(PRIORITY_COMPARATOR);
                m_idcToNames.put(classifier, names);
                }

            names.add(CollectionUtil.newEntry(name, classifier.getPriority()));

            m_nameToIdc.put(name, classifier);
            }

        /**
         * Every cached value is typed as a string for expression evaluation, whatever the name.
         */
        public EvaluationSchema.ValueType getValueType(String name)
            {
            return EvaluationSchema.ValueType.STRING;
            }

        public ValueConverter<Long> getNumberConverter(String name)
            {
            return null;  // No cached attributes are treated as numeric
            }

        public ValueConverter<BigInteger> getBigIntegerConverter(String name)
            {
            return null;  // No cached attributes are treated as numeric
            }

        public IdentityDataClassifier getClassifier(String name)
            {
            return m_nameToIdc.get(name);
            }

        /**
         * Returns a new list of names in ascending priority, or an immutable empty list when
         * nothing is recorded for the classifier.
         */
        public Collection<? extends String> getAttributes(IdentityDataClassifier classifier)
            {
            Collection<String> names = null;
            Collection<Map.Entry<String, Integer>> prioritizedNames = m_idcToNames.get(classifier);
            if (prioritizedNames != null)
                {
                names = new ArrayList<>(prioritizedNames.size());
                for (Map.Entry<String, Integer> entry : prioritizedNames)
                    {
                    names.add(entry.getKey());
                    }
                }

            return names != null ? names : Collections.<String>emptyList();
            }
        }

    /**
     * Lazily creates a concise-mode JSON parser factory using the service's atomized strings, then
     * reuses it for every value in one serialization or parse pass.
     */
    private class ConciseValueParserFactory {
        
        JSONParserFactory  m_parserFactory;
        
        public JSONParser newParser(String value) {
        if (m_parserFactory == null) {
            m_parserFactory =  JSONParserFactory.newInstance().setConciseMode(getService().getAtomizedStrings());
        }
        return m_parserFactory.newParser(new StringReader(value));
        }

    }

    /**
     * Only JSON-encoded values are converted, by parsing them and re-serializing through
     * JSONConciseSerializer with the service's atomized strings. Any failure leaves the value
     * exactly as given.
     */
    private  String toConciseValue(String value, AttributeSourceValue attributeValue, ConciseValueParserFactory parserFactory) {     
        
        if (attributeValue.getEncodingType() == EncodingType.JSON) {
          try {
               JSONParser parser = parserFactory.newParser(value);
               StringWriter stringWriter = new StringWriter();                
               parser.setHandler( new JSONConciseSerializer(stringWriter, getService().getAtomizedStrings()));
               parser.parse();
               value = stringWriter.toString();  
            }
        catch (Throwable t) {
            // invalid JSON, no conversion needed
            }
        }
        return value;
        }
        
    /**
     * Reverses toConciseValue: a JSON-encoded value is parsed in concise mode and written back in
     * the standard form by JSONSerializer. On failure, the value is returned as given.
     */
    private static String fromConciseValue(String value,  EncodingType  encoding, ConciseValueParserFactory parserFactory) {

        if (encoding == EncodingType.JSON)
            {
            try {
                StringWriter stringWriter = new StringWriter(); 
                JSONSerializer serializer = new JSONSerializer(stringWriter);
                JSONParser parser = parserFactory.newParser(value);
                parser.setHandler( serializer);
                parser.parse();
                stringWriter.flush();
                value = stringWriter.toString();
                }
            catch (Throwable t) {
                // invalid JSON, no conversion needed
                }
            }
        
        return value;
        }
    
    /**
     * Non-JSON encodings return the input collection itself. JSON values are expanded one by one
     * into a new list in the same order.
     */
    private static Collection<? extends String> fromConciseValues(Collection<? extends String> values, EncodingType encoding, ConciseValueParserFactory parserFactory) 
        {
        if (encoding == EncodingType.JSON) 
            {
            Collection<String> expanded = new ArrayList<>(values.size());
            for (String  value : values)
                {
                expanded.add(fromConciseValue(value, encoding, parserFactory));
                }
            values = expanded;
            }
        return values;
        }
    
    }
