package internal.osp.common.util;

import java.util.Properties;

/**
 * Builds a copy of a set of properties with entries added, for passing
 * extended properties in one expression; the original is not changed.
 */
public class PropertiesAdder extends Properties {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param properties properties to copy; may be <code>null</code>
     */
    public PropertiesAdder(Properties properties) {
        if (properties != null) {
            // Only the entries of the given properties are copied; their defaults are not entries
            // and are not carried over.
            putAll(properties);
        }
    }

    /**
     * Adds an entry (a <code>null</code> value removes it).
     *
     * @param key   key
     * @param value value
     * @return this
     */
    public PropertiesAdder add(Object key, Object value) {
        // Hashtable rejects null values, so a null value removes the key instead of being put.
        if (value == null) {
            remove(key);
        } else {
            put(key, value);
        }
        return this;
    }
}
