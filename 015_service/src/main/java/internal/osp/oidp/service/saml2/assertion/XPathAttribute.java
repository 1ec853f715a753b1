package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SAML attribute whose name is an XPath expression, together with the namespaces its prefixes
 * are bound to.
 */
public class XPathAttribute
	extends SAML2Attribute
{
	// map from namespace prefix to XMLNS declaration.
	private final Map<NamespacePrefix, Namespace> m_xpathNamespaces = new HashMap<NamespacePrefix, Namespace>();
	/**
	 * Cached name with known prefixes replaced by namespace URIs; null until first computed.
	 */
	private String m_xpathNormalizedName;
	private boolean m_hasCurrentPrefixes;
	
	public XPathAttribute(String name, Namespace xpathns, NIDPAuthenticationService service, Properties props)
	{
		super(name, service, props);
		super.setAttributeNameFormat("http://www.w3.org/TR/1999/RECXPath-199911169");
		
		addXPathPrefixNamespace(xpathns);
		
		m_hasCurrentPrefixes = false;
		m_xpathNormalizedName = null;
	}
	
	protected XPathAttribute(Element element, NIDPAuthenticationService service, Properties props)
	{
		super(element, service, props);
		
		if (isXPathProfile())
		{
			parsePrefixNameSpaces(element);
		}
		
		m_hasCurrentPrefixes = false;
		m_xpathNormalizedName = null;
	}
	
	public void addXPathPrefixNamespace(Namespace namespace)
	{
		// A later namespace for the same prefix replaces the earlier one.
		m_xpathNamespaces.put(namespace.getPrefix(), namespace);
	}
	
	public Namespace getXPathPrefixNamespace(NamespacePrefix prefix)
	{
		return m_xpathNamespaces.get(prefix);
	}
	
	public Namespace getXPathPrefixNamespace(String prefix)
	{
		return getXPathPrefixNamespace(NamespacePrefix.get(prefix));
	}
	
	/**
	 * XPath names are compared after their known namespace prefixes have been replaced
	 * by the namespace URIs, so that prefixes bound to the same namespace compare equal.
	 */
	@Override
	public int nameCompare(SAML2Attribute attribute)
	{
		if (!attribute.isXPathProfile())
		{
			return super.nameCompare(attribute);
		}
		
		// Names are compared as their normalized strings, so different prefixes bound to one URI
		// compare equal.
		return getNormalizedName().compareTo(((XPathAttribute) attribute).getNormalizedName());
	}
	
	private String getNormalizedName()
	{
		// Computed once. Namespaces added afterwards do not change the cached value.
		if (m_xpathNormalizedName == null)
		{
			processXPathPrefixes();
		}
		
		return m_xpathNormalizedName;
	}

	/**
	 * Return all of the XPath prefixes found in the attribute name, or
	 * an empty collection if none are found.
	 */
	public Collection<? extends NamespacePrefix> getXPathPrefixes()
	{
		// While this flag is false the name is re-parsed on every call.
		if (!m_hasCurrentPrefixes)
		{
			return processXPathPrefixes();
		}
		
		return Collections.unmodifiableCollection(m_xpathNamespaces.keySet());
	}
	
	private Collection<? extends NamespacePrefix> processXPathPrefixes()
	{
		// Each component of the expression is delimited by "/" in the attribute name.
		// A component carries a prefix when a ":" follows the start of the component.
		// This is not intended to be a validation exercise.
		
		// A collection of prefixes, in the order found
		Collection<NamespacePrefix> prefixes = new ArrayList<NamespacePrefix>();
		Set<NamespacePrefix> parsed = new HashSet<NamespacePrefix>();
		String name = getAttributeName();
		int len = name.length();
		
		int first = 0;
		int i = 0;
		//normalized name defaults to raw name, set prior to while loop.
		m_xpathNormalizedName = getAttributeName();
		// Example for "/a:b/c:d": left=1, right=2 gives "a"; then first=4, left=5, right=6 gives
		// "c"; then first=-1 and the loop ends.
		while ((first < len) && (first != -1))
		{
			// The prefix must appear in the token to the immediate right of the "/" separator.
			int left = (name.charAt(first) == '/') ? (first+1) : first;
			i = name.indexOf('/', left);
				
			int right = name.indexOf(':', left);
			if ((right != -1) && (left < right) && ((i == -1) || (right < i)))
			{
				NamespacePrefix prefix = NamespacePrefix.get(name.substring(left,right));
				
				// A prefix repeated in the name is listed and normalized once.
				if (!parsed.contains(prefix))
				{
					parsed.add(prefix);
					prefixes.add(prefix);
					Namespace prefixNamespace = getXPathPrefixNamespace(prefix);
					
					if (prefixNamespace != null)
					{
						//capture the result... we have the namespace for normalization
						m_xpathNormalizedName =
							m_xpathNormalizedName.replaceAll('/' + prefix.getValue() + ':', prefixNamespace .getURI().getValue());
					}
				}
			}
			
			// Move on to the next token
			if (i == -1)
			{
				// We've arrived at the end of the expression.
				first = -1;
			}
			else
			{
				// Set up for the next "token".
				first = i;
			}
		}
		
		return prefixes;
	}
	
	/**
	 * Creates the element and declares on it all of the known XPath prefix namespaces.
	 */
	@Override
	public Element createElement(Document doc)
	{
		Element e = super.createElement(doc);
		// declare the namespaces
		for (Namespace prefixNamespace : m_xpathNamespaces.values())
		{
			XMLUtil.declareNamespace(e, prefixNamespace);
		}
		
		return e;
	}
		
	/**
	 * Parse the DOM tree for the attribute and collect
	 * the necessary namespaces into the XPath namespace
	 * collection.
	 *
	 * Mechanics
	 * <ul>
	 * <li> Parse and isolate each prefix from the expression</li>
	 * <li> Look up the namespace declaration of each prefix on the element and its ancestors</li>
	 * </ul>
	 */
	private void parsePrefixNameSpaces(Element source)
	{
		Collection<? extends NamespacePrefix> prefixes = getXPathPrefixes();
		
		// Now go find the namespace declarations of the prefixes in the DOM tree.
		Element currNode = source;
		
		int found = 0;
		// Stops when every prefix has a namespace or the walk leaves the element tree.
		while (currNode != null && found < prefixes.size())
		{
			// Recount on each element; prefixes already known count as found.
			found = 0;
			
			for (NamespacePrefix prefix : prefixes)
			{
				// Namespaces already known, such as one passed to the constructor, count as found
				// without a lookup.
				if (m_xpathNamespaces.containsKey(prefix))
				{
					found++;
					continue;
				}
				
				String prefixValue = XMLUtil.getAttributeNS(currNode, XMLUtil.XMLNS_NS, prefix.getValue());
				if (!StringUtil.isDefined(prefixValue))
				{
					// Search for it as a non-namespace aware prefixed attribute
					prefixValue = XMLUtil.getAttributeNS(currNode, Namespace.NULL, "xmlns:" + prefix.getValue());
				}
				
				if (StringUtil.isDefined(prefixValue))
				{
					addXPathPrefixNamespace(Namespace.get(prefixValue, prefix.getValue()));
					found++;
				}
			}
			
			// We've found what's needed if all of the prefixes were found.
			// Otherwise, continue up the tree until the prefix definitions
			// are found or an element has no element parent.
			Node parent = currNode.getParentNode();
			// Reaching the Document node or any other non-element parent ends the search, leaving
			// unresolved prefixes without a namespace.
			switch (parent.getNodeType())
			{
				case Node.ELEMENT_NODE:
					//only "legal" condition, make the parent the current node
					currNode = (Element) parent;
					break;
					
				default:
					//we need to terminate for any other node type
					currNode = null;
			}
		}
	}
}
