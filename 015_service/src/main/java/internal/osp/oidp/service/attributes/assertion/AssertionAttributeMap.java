package internal.osp.oidp.service.attributes.assertion;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.attributes.AttributeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* <p>A mapping is provided for translating one name into another.<br/>
*  If no mapped name is given for an attribute, then the attribute name itself is used.<br/>
* </p>
*/
public class AssertionAttributeMap extends AttributeMap<AssertionMapEntry> {
	/**
	 * One shared mutable instance: a put() on it changes the map for every holder of EMPTY_MAP.
	 */
	public static final AssertionAttributeMap EMPTY_MAP = new AssertionAttributeMap("Empty map used only in case of configuration error", "{empty-map}");

	/** Maps each source entry to its local name. */
	private final Map<AssertionMapEntry, String> m_sourceToLocal = new HashMap<>();

	/** Maps each SAML name to its local name.
	 *  The key is the SAML name. */
	private final Map<String, String> m_samlToLocal = new HashMap<>();

	private String m_authTrackingIdAttrName;

	public AssertionAttributeMap(final String displayName, final String id) {
		super(displayName, id);
	}

	public AssertionAttributeMap(final AssertionAttributeMap original) {
		this(original, original.getDisplayName(), original.getId());
	}

	/**
	 * A null or empty display name or id falls back to the original's value. Every entry is copied
	 * through the AssertionMapEntry copy constructor, so later edits to the copy's entries do not
	 * reach the original.
	 */
	public AssertionAttributeMap(final AssertionAttributeMap original, final String displayName, final String id) {
		super(StringUtil.isDefined(displayName) ? displayName : original.getDisplayName(), StringUtil.isDefined(id) ? id : original.getId());

		setAuthTrackingIdAttrName(original.getAuthTrackingIdAttrName());

		// Entries are added with putEntry, not put(), so this loop fills m_sourceToLocal and
		// m_samlToLocal itself.
		for (Map.Entry<String, AssertionMapEntry> entry : original.getEntries()) {
			final AssertionMapEntry copy = new AssertionMapEntry(entry.getValue());
			putEntry(entry.getKey(), copy);
			m_sourceToLocal.put(copy, entry.getKey());
			m_samlToLocal.put(copy.getNativeName(), entry.getKey());
		}
	}

	public String getAuthTrackingIdAttrName() { return m_authTrackingIdAttrName; }
	public void setAuthTrackingIdAttrName(final String value) { m_authTrackingIdAttrName = StringUtil.notEmpty(value); }

	/**
	 * Returns null when no tracking attribute name is set or when no entry is stored under that
	 * name.
	 */
	public Map.Entry<? extends String, ? extends AssertionMapEntry> getAuthTrackingIdInfo() {
		AssertionMapEntry authTrackingIdInfo = null;
		if (StringUtil.isDefined(getAuthTrackingIdAttrName())) {
			authTrackingIdInfo = getEntry(getAuthTrackingIdAttrName());

			if (authTrackingIdInfo != null) { return CollectionUtil.newEntry(getAuthTrackingIdAttrName(), authTrackingIdInfo); }
		}

		return null;
	}

	public void put(final String attrName, final String samlLocalName) {
		this.put(attrName, samlLocalName, null, null);
		return;
	}

	public void put(final String attrName, final String samlLocalName, final String samlNamespace) {
		this.put(attrName, samlLocalName, samlNamespace, null);
	}

	public void put(final String attrName, final String samlLocalName, final String samlNamespace, final String nameFormat) {
		AssertionMapEntry value;

		// A blank SAML local name falls back to the local attribute name itself.
		final String samlName = StringUtil.isDefined(samlLocalName) ? samlLocalName : attrName;

		// This is reached only when attrName is also null or empty. The entry then keeps that name
		// and gets no namespace.
		if (null == samlName || 0 == samlName.length()) {
			value = new AssertionMapEntry(attrName, null, nameFormat);
		} else {
			value = new AssertionMapEntry(samlName, samlNamespace, nameFormat);
		}

		putEntry(attrName, value);

		// Both reverse maps keep the last writer. m_samlToLocal is keyed by native name alone, so
		// entries that differ only by namespace overwrite each other there.
		m_sourceToLocal.put(value, attrName);
		m_samlToLocal.put(value.getNativeName(), attrName);

		return;
	}

	/**
	 * Find local name by source name.
	 * @param sourceName Source name.
	 * @return Local name or null if there's no data about local name.
	 */
	public String lookupLocalAttributeName(final AssertionMapEntry sourceName) { return m_sourceToLocal.get(sourceName); }

	/**
	 * Find local name by SAML name.
	 * @param samlName SAML attribute name.
	 * @return Local name or null if there's no data about that SAML name.
	 */
	public String lookupLocalAttributeName(final String samlName) { return m_samlToLocal.get(samlName); }
	
	/**
	 * Find all source names mapped to a local name.
	 * @param localName Local name.
	 * @return Source names.
	 */
	public Collection<? extends AssertionMapEntry> lookupAllSourceAttributesMappedToLocalName(final String localName) {
		// A null name gives an empty, unmodifiable list. Otherwise a new list is returned, in
		// HashMap order.
		if (localName == null) {
			return Collections.emptyList();
		}
		
		final List<AssertionMapEntry> attrNames = new ArrayList<AssertionMapEntry>();
		
		for (Map.Entry<AssertionMapEntry,String> entry : this.m_sourceToLocal.entrySet()) {
			if (localName.equals(entry.getValue())) {
				attrNames.add(entry.getKey());
			}
		}
		return attrNames;
	}

	/**
	 * Retrieve info about an attribute by its local name.
	 * @param attrName Local attribute name.
	 * @return Info about an attribute.
	 */
	public AssertionMapEntry lookupAttributeName(final String attrName) { return getEntry(attrName); }

	/**
	 * Return the mapped entry for an attribute identified by a source name, or <tt>null</tt>
	 * if there is none.<br/>
	 * Similar to {@link #lookupAttributeName(String)} but also considers names combined with
	 * the namespace.
	 * @param nativeName Source attribute name.
	 * @param namespace Namespace piece from attribute's name.
	 * @return Best match entry, or <tt>null</tt>.
	 */
	public AssertionMapEntry getExternalAttributeEntry(final String nativeName, final String namespace) {
		// Two keys are tried in order. First, nativeName split at its last "/". Second, the
		// composite of namespace and name split the same way. For "cn" and "urn:x", the keys are
		// ("cn", no namespace) and then "urn:x/cn" split into native "cn" and namespace "urn:x".
		AssertionMapEntry result = AssertionMapEntry.getAssertionAttributeName(nativeName);

		if (null != lookupLocalAttributeName(result)) {
			return result;
		}

		result = AssertionMapEntry.getAssertionAttributeName(AssertionMapEntry.getCompositeName(nativeName, namespace));

		if (null != lookupLocalAttributeName(result)) {
			return result;
		}

		return null;
	}

	@Override
	public StringBuilder buildString(final StringBuilder output, final int indent) {
		
		final StringBuilder result = super.buildString(output, indent);

		StringUtil.toString(result, "Authentication tracking identifier attribute name", getAuthTrackingIdAttrName(), indent + 1);

		if (!m_sourceToLocal.isEmpty()) {
			StringUtil.label(result, "Source to local", indent + 1);

			for (Map.Entry<AssertionMapEntry, String> entry : m_sourceToLocal.entrySet()) {
				result.append(StringUtil.getIndent(indent + 2)).append(entry.getKey().getNativeName()).append("->").append(entry.getValue()).append('\n');
			}
		}

		return result;
	}
}
