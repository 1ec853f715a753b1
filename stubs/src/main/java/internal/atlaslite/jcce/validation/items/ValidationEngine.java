// Replaces outside code: the library's engine that checks XML elements against schema items, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Applies schema items to elements and marks the nodes they cover, so that what no item covers
 * (unknown attributes or elements, e.g. misspellings) can be reported afterwards.
 */
public final class ValidationEngine
{
	private static final String VALIDATED = ValidationEngine.class.getName() + ".validated";

	private static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";

	private ValidationEngine()
	{
	}

	/**
	 * Checks an element against items; the element itself is marked as validated.
	 *
	 * @param element The element.
	 * @param items The items (overrides among them apply to the attribute definitions).
	 * @param messages Where problems are reported.
	 */
	public static void validate(Element element, Collection<? extends ValidationItem> items, ValidationMessages messages)
	{
		markValidated(element);
		Map<String, AttrDefOverride> overrides = new HashMap<>();
		for (ValidationItem item : items)
		{
			if (item instanceof AttrDefOverride)
			{
				overrides.put(((AttrDefOverride) item).getName(), (AttrDefOverride) item);
			}
		}
		// An attribute defined more than once (e.g. by a base class and again by a subclass) is
		// checked once, by its last definition.
		Map<String, ValidationItem> attributes = new LinkedHashMap<>();
		for (ValidationItem item : items)
		{
			if (item instanceof AttrDefItem)
			{
				attributes.put(((AttrDefItem) item).getQName().toString(), item);
			}
		}
		for (ValidationItem item : items)
		{
			if (item != null && (!(item instanceof AttrDefItem) || attributes.get(((AttrDefItem) item).getQName().toString()) == item))
			{
				item.validate(element, messages, overrides);
			}
		}
	}

	/**
	 * Marks a node as covered by validation.
	 *
	 * @param node The element, attribute or text.
	 */
	public static void markValidated(Node node)
	{
		node.setUserData(VALIDATED, Boolean.TRUE, null);
	}

	/**
	 * @param node A node.
	 * @return Whether validation covered it.
	 */
	public static boolean isValidated(Node node)
	{
		return Boolean.TRUE.equals(node.getUserData(VALIDATED));
	}

	/**
	 * Reports every element and attribute in the tree that validation did not cover. Namespace
	 * declarations and xsi: attributes are never reported.
	 *
	 * @param root The root of the tree.
	 * @param messages Where findings are added.
	 * @param level The level of the findings.
	 * @param ignored Namespaces whose elements and attributes are not reported, may be null.
	 */
	public static void reportAllUnvalidated(Element root, ValidationMessages messages, ValidationMessage.Level level,
		Collection<? extends Namespace> ignored)
	{
		if (root != null)
		{
			report(root, "/" + root.getNodeName(), messages, level, ignored);
		}
	}

	private static boolean isIgnored(Node node, Collection<? extends Namespace> ignored)
	{
		if (ignored != null)
		{
			for (Namespace ns : ignored)
			{
				if (ns.matches(node.getNamespaceURI()))
				{
					return true;
				}
			}
		}
		return false;
	}

	private static void report(Element element, String path, ValidationMessages messages, ValidationMessage.Level level,
		Collection<? extends Namespace> ignored)
	{
		if (isIgnored(element, ignored))
		{
			return;
		}
		if (!isValidated(element))
		{
			messages.add(level, "Element " + path + " was not validated (unknown or misplaced).", null);
			return;
		}
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr attr = (Attr) attrs.item(i);
			if (!isValidated(attr) && !XMLUtil.XMLNS_NS.matches(attr.getNamespaceURI()) && !XSI_URI.equals(attr.getNamespaceURI())
				&& !isIgnored(attr, ignored))
			{
				messages.add(level, "Attribute '" + attr.getName() + "' of " + path + " was not validated (unknown).", null);
			}
		}
		for (Element child : XMLUtil.getChildElements(element))
		{
			report(child, path + '/' + child.getNodeName(), messages, level, ignored);
		}
	}
}
