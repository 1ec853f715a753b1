// Replaces outside code: the library's store of named strings kept in XML, written from its callers.
package internal.atlaslite.jcce.store;

import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.AtomizedStrings;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A store of named strings, safe for concurrent use, that is written into and read from an XML
 * element as a child <code>&lt;StorageCache&gt;</code> with an <code>&lt;Item name="..."&gt;value&lt;/Item&gt;</code>
 * for each item; the concise form is <code>&lt;sc&gt;&lt;i n="..."&gt;value&lt;/i&gt;&lt;/sc&gt;</code>
 * with atomized names.
 */
public class StorageCacheImpl
	implements StorageCache, HasLoggableName
{
	private static final String ELEMENT = "StorageCache";
	private static final String ELEMENT_ITEM = "Item";
	private static final String ATTR_NAME = "name";
	private static final String ELEMENT_CONCISE = "sc";
	private static final String ELEMENT_ITEM_CONCISE = "i";
	private static final String ATTR_NAME_CONCISE = "n";

	private final Map<String, String> m_items = new LinkedHashMap<>();

	@Override
	public synchronized String getItem(String name) {
		return m_items.get(name);
	}

	@Override
	public synchronized void putItem(String name, String value) {
		m_items.put(name, value);
	}

	@Override
	public synchronized String removeItem(String name) {
		return m_items.remove(name);
	}

	/** @return A copy of the items. */
	@Override
	public synchronized Iterable<Map.Entry<String, String>> items() {
		return new ArrayList<>(new LinkedHashMap<>(m_items).entrySet());
	}

	/** Replaces the items by those of another store. */
	public void setFrom(StorageCacheImpl other) {
		Map<String, String> items;
		synchronized (other) {
			items = new LinkedHashMap<>(other.m_items);
		}
		synchronized (this) {
			m_items.clear();
			m_items.putAll(items);
		}
	}

	@Override
	public synchronized String getLoggableName() {
		return "Storage cache (" + m_items.size() + " items)";
	}

	/** Appends the class name and one "name: value" line per item. */
	@Override
	public StringBuilder buildString(StringBuilder sb, int indent) {
		StringUtil.toStringSimpleClass(sb, this, indent);
		for (Map.Entry<String, String> item : items()) {
			StringUtil.toString(sb, item.getKey(), item.getValue(), indent + 1);
		}
		return sb;
	}

	/** Appends the items to an element; nothing when there are none. */
	public void toXml(Element parent) {
		write(parent, ELEMENT, ELEMENT_ITEM, ATTR_NAME, null);
	}

	/** Appends the items to an element in the concise form; nothing when there are none. */
	public void toXmlConcise(AtomizedStrings atoms, Element parent) {
		write(parent, ELEMENT_CONCISE, ELEMENT_ITEM_CONCISE, ATTR_NAME_CONCISE, atoms);
	}

	/** @return The store written into the element by {@link #toXml(Element)}; empty when there is none. */
	public static StorageCacheImpl fromXml(Element parent) {
		return read(parent, ELEMENT, ELEMENT_ITEM, ATTR_NAME, null);
	}

	/** @return The store written into the element by {@link #toXmlConcise(AtomizedStrings, Element)}; empty when there is none. */
	public static StorageCacheImpl fromXmlConcise(AtomizedStrings atoms, Element parent) {
		return read(parent, ELEMENT_CONCISE, ELEMENT_ITEM_CONCISE, ATTR_NAME_CONCISE, atoms);
	}

	private void write(Element parent, String elementName, String itemName, String attrName, AtomizedStrings atoms) {
		Collection<Map.Entry<String, String>> items = (Collection<Map.Entry<String, String>>) items();
		if (items.isEmpty()) {
			return;
		}
		Element cache = parent.getOwnerDocument().createElementNS(null, elementName);
		for (Map.Entry<String, String> item : items) {
			Element e = parent.getOwnerDocument().createElementNS(null, itemName);
			e.setAttributeNS(null, attrName, atoms == null ? item.getKey() : atoms.toAtom(item.getKey()));
			if (item.getValue() != null) {
				e.setTextContent(item.getValue());
			}
			cache.appendChild(e);
		}
		parent.appendChild(cache);
	}

	private static StorageCacheImpl read(Element parent, String elementName, String itemName, String attrName, AtomizedStrings atoms) {
		StorageCacheImpl result = new StorageCacheImpl();
		Element cache = child(parent, elementName);
		if (cache != null) {
			for (Node n = cache.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && itemName.equals(localName(n))) {
					Element e = (Element) n;
					String name = e.getAttributeNS(null, attrName);
					result.m_items.put(atoms == null ? name : atoms.fromAtom(name), e.getTextContent());
				}
			}
		}
		return result;
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(localName(n))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String localName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}
}
