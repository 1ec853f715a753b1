/*
 * Presents a native identity schema under local attribute names by translating through a
 * user-store attribute map. Each query maps a local name to its native name, passing unmapped
 * names through unchanged, and asks the native schema. The map can override the native answer:
 * classifiers set on map entries win, and classifier attribute lists come from the map first.
 * Number converters and classifier lists are cached per name or classifier. The converter cache is
 * created lazily with double-checked locking and guarded by locking on the map itself. The
 * classifier cache is guarded by a read/write lock. Native date converters are wrapped so a
 * standard local parser is tried first.
 */
package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.expressions.select.eval.DateTimeValueConverter;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.DateTimeToNumber;
import internal.atlaslite.jcce.expressions.select.eval.convert.TimeOfDayToNumber;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.osp.oidp.service.attributes.userstore.UserStoreAttributeMap;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LocalNamespaceSchema implements IdentitySchema {
    private final UserStoreAttributeMap m_map;
    private final IdentitySchema m_nativeSchema;
    private final ReadWriteLock m_lock = new ReadWriteLock();
    /**
     * Cached attribute lists per classifier, created lazily under the write lock and read under
     * the read lock, ordered by the classifier type comparator.
     */
    private Map<IdentityDataClassifier, Collection<? extends String>> m_byClassifier;
    // keyed by local attribute name; a null value means no converter is available
    private volatile Map<String, ValueConverter<Long>> m_numberConverters;

    /**
     * Both arguments are kept by reference, and every later lookup goes through them.
     */
    public LocalNamespaceSchema(UserStoreAttributeMap map, IdentitySchema nativeSchema) {
        m_map = map;
        m_nativeSchema = nativeSchema;
    }

    protected ReadWriteLock getLock() {
        return m_lock;
    }

    protected UserStoreAttributeMap getAttributeMap() {
        return m_map;
    }

    protected IdentitySchema getNativeSchema() {
        return m_nativeSchema;
    }

    /**
     * Names with no map entry are returned as given, so a native name passed here comes back
     * unchanged.
     */
    protected String localToNative(String localName) {
        UserStoreMapEntry e = getAttributeMap().getEntry(localName);
        if(e != null) {
            localName = e.getNativeName();
        }
        return localName;
    }

    /**
     * The reverse of localToNative: native names with no local mapping are returned unchanged.
     */
    protected String nativeToLocal(String nativeName) {
        String localName = getAttributeMap().getLocalNameFromNativeName(nativeName);
        if(localName == null) localName = nativeName;
        return localName;
    }

    @Override
    public EvaluationSchema.ValueType getValueType(String name) {
        return getNativeSchema().getValueType(localToNative(name));
    }

    @Override
    @SuppressWarnings("unchecked")
    public ValueConverter<Long> getNumberConverter(String name) {
        // The first call creates the cache. The second read inside the synchronized block ensures
        // only one thread installs it, and the volatile field makes it visible to other threads.
        Map<String, ValueConverter<Long>> converters = m_numberConverters;
        if (converters == null) {
            synchronized (this) {
                converters = m_numberConverters;
                if (converters == null) {
                    // Sized from the number of map entries, since at most one converter is cached
                    // per local name.
                    converters = new HashMap(CollectionUtil.getHashInitialCapacity(getAttributeMap().getEntries().size()));
                    m_numberConverters = converters;
                }
            }
        }
        // the native lookup is done outside of the synchronized block
        ValueConverter<Long> converter = converters.get(name);
        // A null from get means either no entry yet or a cached "no converter" marker; containsKey
        // under the map's lock tells the two apart.
        if (converter == null) {
            synchronized (converters) {
                if (converters.containsKey(name)) {
                    return null; // we know the converter is undefined for our purposes
                }
            }
            // Several threads may run this native lookup for the same name at once; the checks
            // below decide which result is stored.
            converter = getNativeSchema().getNumberConverter(localToNative(name));
            if (converter == null) {
                synchronized (converters) {
                    // Storing null records the miss, so later calls for this name return null
                    // without asking the native schema again.
                    converters.put(name, null);
                }
                return converter;
            }
            // date converters are wrapped so the local format is tried first
           synchronized (converters) {
                // Only the first thread to reach this point stores its converter, and a date
                // converter is wrapped before being stored.
                if (!converters.containsKey(name)) {
                    if (converter instanceof DateTimeValueConverter) {
                        converter = new DateConverterOverride((DateTimeValueConverter) converter);
                    }
                    converters.put(name, converter);
                }
                return converter;
            }
        }
        return converter;
    }

    @Override
    public ValueConverter<BigInteger> getBigIntegerConverter(String attrName) {
        return getNativeSchema().getBigIntegerConverter(localToNative(attrName));
    }

    @Override
    public IdentityDataClassifier getClassifier(String name) {
        // A name is tried as a local name first, then as a native name. A classifier set on the
        // matching map entry is returned without consulting the native schema.
        UserStoreMapEntry entry = getAttributeMap().getEntry(name);
        if(entry == null) entry = getAttributeMap().getEntryByNativeName(name); // the name may also be a native name
        if(entry != null && entry.getIdentityData() != null) return entry.getIdentityData();
        return getNativeSchema().getClassifier(localToNative(name));
    }

    @Override
    public Collection<? extends String> getAttributes(IdentityDataClassifier classifier) {
        /* The list is computed outside of any lock.  Concurrent callers may compute
           the same list more than once; the first one stored in m_byClassifier is kept.
        */
        Collection<? extends String> list = null;
        try (ReadWriteLock.LockState state = getLock().lockForRead()) {
            if (m_byClassifier != null) {
                list = m_byClassifier.get(classifier);
            }
        }
        // Map overrides take precedence. Only when no map entry carries this classifier are the
        // native schema's names translated to local names.
        if (list == null) {
            list = getMapOverrides(classifier);
            if(CollectionUtil.isEmpty(list)) {
                Collection<? extends String> nativeList = getNativeSchema().getAttributes(classifier);
                if(!CollectionUtil.isEmpty(nativeList)) {
                    List<String> newList = new ArrayList<>(nativeList.size());
                    for (String nativeName : nativeList) {
                        newList.add(nativeToLocal(nativeName));
                    }
                    list = Collections.unmodifiableCollection(newList);
                }
                else {
                    list = Collections.emptyList();
                }
            }
            // The write lock is taken only after the list has been built, so building it never
            // blocks other readers.
            try (ReadWriteLock.LockState state = getLock().lockForWrite()) {
                if (m_byClassifier == null) {
                    m_byClassifier = new TreeMap<>(IdentityDataClassifier.TYPE_COMPARATOR);
                }
                Collection<? extends String> list2 = m_byClassifier.get(classifier);
                // If another thread stored a list between the read and the write lock, that list
                // is kept and returned, so all callers share one instance.
                if (list2 == null) {
                    m_byClassifier.put(classifier, list);
                } else {
                    list = list2;
                }
            }
        }
        return list;
    }

    /**
     * Collects the local names of map entries whose identity data equals the classifier; a null
     * classifier matches nothing and gives an empty list.
     */
    protected Collection<String> getMapOverrides(IdentityDataClassifier classifier) {
        final List<Map.Entry<String, UserStoreMapEntry>> l = new ArrayList<>();
        for(Map.Entry<String, UserStoreMapEntry> entry : getAttributeMap().getEntries()) {
            if(classifier != null && classifier.equals(entry.getValue().getIdentityData())) l.add(entry);
        }
        // Empty and single results come back as immutable lists; only the several-entry case
        // returns a new ArrayList.
        if(l.isEmpty()) return Collections.emptyList();
        else if(l.size() == 1) return Collections.singletonList(CollectionUtil.getFirst(l).getKey());
        else {
            // Several matching entries are ordered by PRIORITY_COMPARATOR applied to their
            // identity data, so callers receive the local names in priority order.
            l.sort((e1, e2) -> {
                    return IdentityDataClassifier.PRIORITY_COMPARATOR.compare(e1.getValue().getIdentityData(),
                            e2.getValue().getIdentityData());
            });
            List<String> newL = new ArrayList<String>(l.size());
            for(Map.Entry<String, UserStoreMapEntry> e : l) newL.add(e.getKey());
            return newL;
        }
    }

    /**
     * Wraps a native date converter: values are converted with the
     * standard local converter first, and the native converter is only
     * used when the local one returns no value.
     */
    private static class DateConverterOverride implements DateTimeValueConverter {

        private final DateTimeValueConverter m_nativeConverter;
        private final DateTimeValueConverter m_localConverter;

        DateConverterOverride(DateTimeValueConverter nativeConverter) {
            super();

            m_nativeConverter = nativeConverter;

            // The local converter matches the native converter's kind: time-of-day-only natives
            // get the time-of-day parser, and all others get the full date-time parser.
            if (getNativeConverter().isTimeOfDayOnly()) {
                m_localConverter = TimeOfDayToNumber.TIME_OF_DAY_TO_NUMBER;
            } else {
                m_localConverter = DateTimeToNumber.DATE_TIME_CONVERTER;
            }
        }


        protected DateTimeValueConverter getNativeConverter() {
            return m_nativeConverter;
        }
        protected DateTimeValueConverter getLocalConverter() {
            return m_localConverter;
        }

        /**
         * @see internal.atlaslite.jcce.expressions.select.eval.ValueConverter#convert(java.lang.String)
         */
        @Override
        public Long convert(String value) {

            Long returnValue = null;

            // A null input gives null without calling either converter.
            if (value != null) {
                returnValue = getLocalConverter().convert(value);
                if (returnValue == null) {
                    // only try with the native one if the local one returned
                    // no value.
                    returnValue = getNativeConverter().convert(value);
                }
            }
            return returnValue;
        }

        /* (non-Javadoc)
         * @see internal.atlaslite.jcce.expressions.select.eval.DateTimeValueConverter#isStandardFormat()
         */
        @Override
        public boolean isStandardFormat() {
            // Reports the local converter's format flag, not the native converter's.
            return getLocalConverter().isStandardFormat();
        }

        /* (non-Javadoc)
         * @see internal.atlaslite.jcce.expressions.select.eval.DateTimeValueConverter#isTimeOfDayOnly()
         */
        @Override
        public boolean isTimeOfDayOnly() {
            // Taken from the local converter, which the constructor chose to match the native
            // converter's time-of-day setting.
            return getLocalConverter().isTimeOfDayOnly();
        }
    }
}
