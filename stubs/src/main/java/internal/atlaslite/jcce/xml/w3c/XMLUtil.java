// Replaces outside code: the library's static helpers for reading and writing org.w3c.dom XML, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.resolver.VariableReferenceResolver;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.exception.XmlAttributeMissingException;
import internal.atlaslite.jcce.xml.exception.XmlDateInvalidException;
import internal.atlaslite.jcce.xml.exception.XmlElementMissingException;
import internal.atlaslite.jcce.xml.exception.XmlElementTextMissingException;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterInstances;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterText;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Static helpers over org.w3c.dom: namespace-aware attribute and child element access with
 * typed values and defaults, parsing and serialization. {@link XMLBase} extends this class so
 * that configuration objects can call the helpers unqualified.
 */
public class XMLUtil
{
	/** The namespace of namespace declarations. */
	public static final Namespace XMLNS_NS = Namespace.get("http://www.w3.org/2000/xmlns/", "xmlns");

	/** The namespace of the xml: attributes. */
	public static final Namespace XML_NS = Namespace.get("http://www.w3.org/XML/1998/namespace", "xml");

	private static final String STICKY_KEY = XMLUtil.class.getName() + ".sticky";

	private static final Pattern PERIOD = Pattern.compile("\\s*(-?\\d+)\\s*(ms|s|m|h|d|w)?\\s*", Pattern.CASE_INSENSITIVE);

	private static final Pattern SUFFIXED = Pattern.compile("\\s*(-?\\d+)\\s*([kmgt])?b?\\s*", Pattern.CASE_INSENSITIVE);

	protected XMLUtil()
	{
	}

	// ---------------------------------------------------------------- documents and parsing

	/** @return A new empty namespace-aware document. */
	public static Document newDocument()
	{
		return XMLParserPoolInstance.getPool().newDocument();
	}

	/**
	 * @param in The XML bytes.
	 * @return The parsed document.
	 * @throws XmlParseException When the XML is not well formed.
	 */
	public static Document documentFromInputStream(InputStream in) throws XmlParseException
	{
		return documentFromInputStream(in, false);
	}

	/**
	 * @param in The XML bytes.
	 * @param validating Whether to validate against the schemas the document names.
	 * @return The parsed document.
	 * @throws XmlParseException When the XML is not well formed or not valid.
	 */
	public static Document documentFromInputStream(InputStream in, boolean validating) throws XmlParseException
	{
		return XMLParserPoolInstance.getPool().parse(in, validating);
	}

	/**
	 * @param xml The XML text.
	 * @return The parsed document.
	 * @throws XmlParseException When the XML is not well formed.
	 */
	public static Document getDocumentFromString(String xml) throws XmlParseException
	{
		return XMLParserPoolInstance.getPool().parse(new StringReader(xml), false);
	}

	/**
	 * Reads an XML message whose character set is given by an HTTP content type.
	 *
	 * @param pool The parser pool.
	 * @param contentType The content type, may be null (then the XML declaration decides).
	 * @param in The bytes.
	 * @param validating Whether to validate.
	 * @return The document.
	 * @throws XmlParseException When the XML cannot be read.
	 */
	public static Document readXML(XMLParserPoolInstance pool, String contentType, InputStream in, boolean validating)
		throws XmlParseException
	{
		Charset charset = null;
		if (contentType != null)
		{
			Matcher m = Pattern.compile("charset\\s*=\\s*\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
			if (m.find())
			{
				try
				{
					charset = Charset.forName(m.group(1));
				}
				catch (RuntimeException e)
				{
					charset = null;
				}
			}
		}
		return charset == null ? pool.parse(in, validating) : pool.parse(new InputStreamReader(in, charset), validating);
	}

	/**
	 * Reads a configuration document, replacing $name$ references in attribute values and text
	 * by the values of the properties.
	 *
	 * @param in The bytes.
	 * @param properties The properties, may be null (then nothing is replaced).
	 * @return The document.
	 * @throws XmlParseException When the XML cannot be read.
	 */
	public static Document loadConfigStream(InputStream in, Properties properties) throws XmlParseException
	{
		Document document = documentFromInputStream(in);
		if (properties != null && !properties.isEmpty() && document.getDocumentElement() != null)
		{
			replaceProperties(document.getDocumentElement(), properties);
		}
		return document;
	}

	private static void replaceProperties(Node node, Properties properties)
	{
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
			{
				Node attr = attrs.item(i);
				attr.setNodeValue(replaceProperties(attr.getNodeValue(), properties));
			}
		}
		else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
		{
			node.setNodeValue(replaceProperties(node.getNodeValue(), properties));
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			replaceProperties(child, properties);
		}
	}

	private static String replaceProperties(String value, Properties properties)
	{
		return value != null && VariableReferenceResolver.anyReferences(value) ? VariableReferenceResolver.resolveReferences(value, properties) : value;
	}

	/**
	 * @param text Some text.
	 * @return Whether the text looks like an XML document (starts with a tag).
	 */
	public static boolean isLikelyXml(String text)
	{
		if (text == null)
		{
			return false;
		}
		String trimmed = text.trim();
		if (!trimmed.isEmpty() && trimmed.charAt(0) == '\uFEFF')
		{
			trimmed = trimmed.substring(1);
		}
		return trimmed.startsWith("<") && trimmed.endsWith(">");
	}

	/**
	 * Builds a document from an object that writes itself to an XML stream.
	 *
	 * @param source The object.
	 * @return The document.
	 * @throws XMLStreamException When writing fails.
	 */
	public static Document toDocument(HasToXmlStream source) throws XMLStreamException
	{
		Document document = newDocument();
		XMLStreamWriter writer = XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(new DOMResult(document));
		writer.writeStartDocument();
		source.toXml(writer);
		writer.writeEndDocument();
		writer.close();
		return document;
	}

	// ---------------------------------------------------------------- serialization

	private static Transformer newTransformer(boolean indent, boolean omitDeclaration, String encoding)
		throws TransformerException
	{
		Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding == null ? "UTF-8" : encoding);
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
		transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		if (indent)
		{
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		return transformer;
	}

	/**
	 * Writes a node with the given settings.
	 *
	 * @param node The document or element.
	 * @param out The stream.
	 * @param config The settings.
	 * @throws XmlTransformException When writing fails.
	 */
	public static void toStream(Node node, OutputStream out, XmlSerializationConfig config) throws XmlTransformException
	{
		XmlSerializationConfig cfg = config == null ? new XmlSerializationConfig() : config;
		Node source = node;
		if (cfg.isCleanupNamespaceDecls() && node.getNodeType() == Node.ELEMENT_NODE)
		{
			source = node.cloneNode(true);
			cleanupNamespaceDecls((Element) source);
		}
		try
		{
			newTransformer(cfg.isIndent(), cfg.isOmitDeclaration(), cfg.getEncoding()).transform(new DOMSource(source), new StreamResult(out));
		}
		catch (TransformerException e)
		{
			throw new XmlTransformException("Error serializing XML.", e);
		}
	}

	/**
	 * @param node The document or element.
	 * @param out The stream (UTF-8 with declaration, not indented).
	 * @throws XmlTransformException When writing fails.
	 */
	public static void toStream(Node node, OutputStream out) throws XmlTransformException
	{
		toStream(node, out, false);
	}

	/**
	 * @param node The document or element.
	 * @param out The stream (UTF-8 with declaration).
	 * @param indent Whether to indent.
	 * @throws XmlTransformException When writing fails.
	 */
	public static void toStream(Node node, OutputStream out, boolean indent) throws XmlTransformException
	{
		toStream(node, out, new XmlSerializationConfig().indent(indent));
	}

	/**
	 * @param document The document.
	 * @param out The stream (UTF-8, not indented).
	 * @throws XmlTransformException When writing fails.
	 */
	public static void documentToStream(Document document, OutputStream out) throws XmlTransformException
	{
		toStream(document, out, false);
	}

	/**
	 * @param document The document.
	 * @param out The stream.
	 * @param config The settings.
	 * @throws XmlTransformException When writing fails.
	 */
	public static void documentToStream(Document document, OutputStream out, XmlSerializationConfig config) throws XmlTransformException
	{
		toStream(document, out, config);
	}

	/**
	 * @param node The document or element.
	 * @return The XML text without declaration; "" for null.
	 * @throws XmlTransformException When the node cannot be written.
	 */
	public static String documentToString(Node node) throws XmlTransformException
	{
		if (node == null)
		{
			return "";
		}
		try
		{
			StringWriter sw = new StringWriter();
			newTransformer(false, true, "UTF-8").transform(new DOMSource(node), new StreamResult(sw));
			return sw.toString();
		}
		catch (TransformerException e)
		{
			throw new XmlTransformException("Error serializing XML.", e);
		}
	}

	/**
	 * @param node The document or element.
	 * @param indent The indent level each line starts with.
	 * @return Indented XML text.
	 */
	public static String documentToPrettyString(Node node, int indent)
	{
		StringBuilder sb = new StringBuilder();
		appendPretty(sb, node, indent, null);
		return sb.toString();
	}

	/**
	 * Writes a node into an XML stream.
	 *
	 * @param writer The stream writer.
	 * @param node The document or element.
	 * @throws XmlTransformException When writing fails.
	 */
	public static void toXml(XMLStreamWriter writer, Node node) throws XmlTransformException
	{
		try
		{
			Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			Node source = node.getNodeType() == Node.DOCUMENT_NODE ? ((Document) node).getDocumentElement() : node;
			transformer.transform(new DOMSource(source), new StAXResult(new FragmentWriter(writer)));
		}
		catch (TransformerException e)
		{
			throw new XmlTransformException("Error writing XML to stream.", e);
		}
	}

	/**
	 * Appends an indented rendering of XML, with the text of elements matched by the named
	 * display filters replaced by asterisks.
	 *
	 * @param out The destination.
	 * @param node The node.
	 * @param indent The indent level.
	 * @param filters Names of registered display filters, may be null.
	 */
	public static void appendPrettyString(Appendable out, Node node, int indent, String[] filters)
	{
		StringBuilder sb = new StringBuilder();
		appendPretty(sb, node, indent, XMLDisplayFilterInstances.getInstance().getFilters(filters));
		try
		{
			out.append(sb);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Same as {@link #appendPrettyString(Appendable, Node, int, String[])}, for verbose logging.
	 */
	public static void appendPrettyStringVerbose(Appendable out, Node node, int indent, String[] filters)
	{
		appendPrettyString(out, node, indent, filters);
	}

	private static void appendPretty(StringBuilder sb, Node node, int indent, Collection<XMLDisplayFilterText> filters)
	{
		if (node == null)
		{
			return;
		}
		if (node.getNodeType() == Node.DOCUMENT_NODE)
		{
			appendPretty(sb, ((Document) node).getDocumentElement(), indent, filters);
			return;
		}
		if (node.getNodeType() != Node.ELEMENT_NODE)
		{
			return;
		}
		Element element = (Element) node;
		pad(sb, indent);
		sb.append('<').append(element.getTagName());
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr attr = (Attr) attrs.item(i);
			sb.append(' ').append(attr.getName()).append("=\"").append(fixForXML(attr.getValue())).append('"');
		}
		Collection<Element> children = getChildElements(element);
		String text = children.isEmpty() ? element.getTextContent() : null;
		if (children.isEmpty() && (text == null || text.trim().isEmpty()))
		{
			sb.append("/>\n");
			return;
		}
		sb.append('>');
		if (children.isEmpty())
		{
			boolean hidden = false;
			if (filters != null)
			{
				for (XMLDisplayFilterText filter : filters)
				{
					hidden |= filter.matches(element);
				}
			}
			sb.append(hidden ? "********" : fixForXML(text.trim()));
		}
		else
		{
			sb.append('\n');
			for (Element child : children)
			{
				appendPretty(sb, child, indent + 1, filters);
			}
			pad(sb, indent);
		}
		sb.append("</").append(element.getTagName()).append(">\n");
	}

	private static void pad(StringBuilder sb, int indent)
	{
		for (int i = 0; i < indent; i++)
		{
			sb.append("  ");
		}
	}

	// ---------------------------------------------------------------- names and namespaces

	/**
	 * @param node A node.
	 * @return Its namespace (NULL when it has none).
	 */
	public static Namespace getNamespace(Node node)
	{
		return node == null ? Namespace.NULL : Namespace.get(node.getNamespaceURI(), node.getPrefix());
	}

	/**
	 * @param element An element.
	 * @return Its qualified name.
	 */
	public static QName getQName(Element element)
	{
		return new QName(localName(element), getNamespace(element));
	}

	private static String localName(Node node)
	{
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private static boolean matches(Node node, Namespace ns, String localName)
	{
		return node.getNodeType() == Node.ELEMENT_NODE && (localName == null || "*".equals(localName) || localName.equals(localName(node)))
			&& (ns == null || ns.matches(node.getNamespaceURI()));
	}

	/**
	 * @param value A prefixed name such as "samlp:Success".
	 * @return The part after the colon.
	 */
	public static String stripNS(String value)
	{
		if (value == null)
		{
			return null;
		}
		int idx = value.indexOf(':');
		return idx >= 0 && value.indexOf("://") < 0 && !value.startsWith("urn:") ? value.substring(idx + 1) : value;
	}

	/**
	 * @param element An element.
	 * @return Its document.
	 */
	public static Document getOwnerDocument(Element element)
	{
		return element.getOwnerDocument();
	}

	/**
	 * Declares a namespace with its preferred prefix on an element.
	 *
	 * @param element The element.
	 * @param ns The namespace.
	 * @return The element.
	 */
	public static Element declareNamespace(Element element, Namespace ns)
	{
		if (ns != null && !ns.isNull() && !ns.isAny())
		{
			String prefix = ns.getPrefix().getValue();
			element.setAttributeNS(XMLNS_NS.getURIValue(), prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, ns.getURI().getValue());
		}
		return element;
	}

	/**
	 * Declares a namespace that {@link #cleanupNamespaceDecls(Element)} keeps even when unused
	 * (e.g. one only named in attribute values such as xsi:type).
	 *
	 * @param element The element.
	 * @param ns The namespace.
	 * @return The element.
	 */
	public static Element declareStickyNamespace(Element element, Namespace ns)
	{
		declareNamespace(element, ns);
		if (ns != null && !ns.isNull())
		{
			Attr attr = element.getAttributeNodeNS(XMLNS_NS.getURIValue(), ns.getPrefix().isDefault() ? "xmlns" : ns.getPrefix().getValue());
			if (attr != null)
			{
				attr.setUserData(STICKY_KEY, Boolean.TRUE, null);
			}
		}
		return element;
	}

	/**
	 * Removes namespace declarations that repeat a declaration of an ancestor, and declarations
	 * whose prefix nothing in the subtree uses (sticky ones aside).
	 *
	 * @param element The root of the subtree.
	 */
	public static void cleanupNamespaceDecls(Element element)
	{
		cleanup(element);
	}

	private static void cleanup(Element element)
	{
		NamedNodeMap attrs = element.getAttributes();
		Collection<Attr> remove = new ArrayList<>();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr attr = (Attr) attrs.item(i);
			if (!XMLNS_NS.matches(attr.getNamespaceURI()) || Boolean.TRUE.equals(attr.getUserData(STICKY_KEY)))
			{
				continue;
			}
			String prefix = "xmlns".equals(attr.getName()) ? null : attr.getLocalName();
			Node parent = element.getParentNode();
			String inherited = parent != null && parent.getNodeType() == Node.ELEMENT_NODE ? parent.lookupNamespaceURI(prefix) : null;
			if (attr.getValue().equals(inherited) || !usesPrefix(element, prefix == null ? "" : prefix))
			{
				remove.add(attr);
			}
		}
		for (Attr attr : remove)
		{
			element.removeAttributeNode(attr);
		}
		for (Element child : getChildElements(element))
		{
			cleanup(child);
		}
	}

	private static boolean usesPrefix(Element element, String prefix)
	{
		String own = element.getPrefix() == null ? "" : element.getPrefix();
		if (own.equals(prefix))
		{
			return true;
		}
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr attr = (Attr) attrs.item(i);
			if (!prefix.isEmpty() && !XMLNS_NS.matches(attr.getNamespaceURI()) && (prefix.equals(attr.getPrefix())
				|| attr.getValue().startsWith(prefix + ':')))
			{
				return true;
			}
		}
		for (Element child : getChildElements(element))
		{
			if (usesPrefix(child, prefix))
			{
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- element creation

	/**
	 * @param document The document.
	 * @param qname The name.
	 * @return A new element (not attached) with the namespace's preferred prefix.
	 */
	public static Element createElement(Document document, QName qname)
	{
		return createElementNS(document, qname.getNamespace(), qname.getLocalName());
	}

	/**
	 * @param document The document.
	 * @param ns The namespace.
	 * @param localName The local name.
	 * @return A new element (not attached).
	 */
	public static Element createElementNS(Document document, Namespace ns, String localName)
	{
		if (ns == null || ns.isNull() || ns.isAny())
		{
			return document.createElementNS(null, localName);
		}
		return document.createElementNS(ns.getURI().getValue(), ns.constructQName(localName));
	}

	/**
	 * Creates an element and appends it as last child.
	 *
	 * @param parent A document or element.
	 * @param ns The namespace.
	 * @param localName The local name.
	 * @return The new element.
	 */
	public static Element appendChildNS(Node parent, Namespace ns, String localName)
	{
		Document document = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
		Element element = createElementNS(document, ns, localName);
		parent.appendChild(element);
		return element;
	}

	/**
	 * @param parent A document or element.
	 * @param qname The name.
	 * @return The new element, appended as last child.
	 */
	public static Element appendChildNS(Node parent, QName qname)
	{
		return appendChildNS(parent, qname.getNamespace(), qname.getLocalName());
	}

	/**
	 * Inserts a node as first child (imported when it belongs to another document).
	 *
	 * @param parent The parent.
	 * @param child The child.
	 * @return The inserted node.
	 */
	public static Node appendFirstChild(Node parent, Node child)
	{
		Document document = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
		Node node = child.getOwnerDocument() == document ? child : document.importNode(child, true);
		return parent.insertBefore(node, parent.getFirstChild());
	}

	/**
	 * Removes all children of a node.
	 *
	 * @param node The node.
	 */
	public static void removeChildren(Node node)
	{
		while (node.getFirstChild() != null)
		{
			node.removeChild(node.getFirstChild());
		}
	}

	/**
	 * Removes a child element together with the whitespace text that precedes it, so that the
	 * indentation of the rest stays intact.
	 *
	 * @param parent The parent.
	 * @param child The child to remove.
	 */
	public static void removeWithWhitespace(Element parent, Element child)
	{
		Node previous = child.getPreviousSibling();
		if (previous != null && previous.getNodeType() == Node.TEXT_NODE && previous.getNodeValue().trim().isEmpty())
		{
			parent.removeChild(previous);
		}
		parent.removeChild(child);
	}

	// ---------------------------------------------------------------- child elements

	/**
	 * @param parent A document or element.
	 * @return Its child elements in document order.
	 */
	public static Collection<Element> getChildElements(Node parent)
	{
		Collection<Element> result = new ArrayList<>();
		if (parent != null)
		{
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					result.add((Element) child);
				}
			}
		}
		return result;
	}

	/**
	 * @param parent An element.
	 * @param localName The local name, any namespace.
	 * @return The matching child elements.
	 */
	public static Collection<Element> getChildElements(Element parent, String localName)
	{
		return getChildElementsNS(parent, Namespace.ANY, localName);
	}

	/**
	 * @param parent An element.
	 * @param ns The namespace (ANY for all).
	 * @param localName The local name.
	 * @return The matching child elements.
	 */
	public static Collection<Element> getChildElementsNS(Node parent, Namespace ns, String localName)
	{
		Collection<Element> result = new ArrayList<>();
		for (Element child : getChildElements(parent))
		{
			if (matches(child, ns, localName))
			{
				result.add(child);
			}
		}
		return result;
	}

	/**
	 * @param parent An element.
	 * @param qname The name.
	 * @return The matching child elements.
	 */
	public static Collection<Element> getChildElementsNS(Node parent, QName qname)
	{
		return getChildElementsNS(parent, qname.getNamespace(), qname.getLocalName());
	}

	/**
	 * @param parent An element.
	 * @param ns The namespace.
	 * @param localName The local name.
	 * @return The first matching child element, or null.
	 */
	public static Element getChildElementNS(Node parent, Namespace ns, String localName)
	{
		if (parent != null)
		{
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (matches(child, ns, localName))
				{
					return (Element) child;
				}
			}
		}
		return null;
	}

	/**
	 * @param parent An element.
	 * @param qname The name.
	 * @return The first matching child element, or null.
	 */
	public static Element getChildElementNS(Node parent, QName qname)
	{
		return getChildElementNS(parent, qname.getNamespace(), qname.getLocalName());
	}

	/**
	 * @param parent An element.
	 * @param ns The namespace.
	 * @param localName The local name.
	 * @return The first matching child element.
	 * @throws XmlElementMissingException When there is none.
	 */
	public static Element t_getChildElementNS(Node parent, Namespace ns, String localName) throws XmlElementMissingException
	{
		Element result = getChildElementNS(parent, ns, localName);
		if (result == null)
		{
			throw new XmlElementMissingException(localName);
		}
		return result;
	}

	/**
	 * @param parent An element.
	 * @param ns The namespace.
	 * @param localName The local name.
	 * @return The first matching descendant element, or null.
	 */
	public static Element getChildElementByTagNameNS(Element parent, Namespace ns, String localName)
	{
		Element child = getChildElementNS(parent, ns, localName);
		return child != null ? child : getFirstElementByTagNameNS(parent, new QName(localName, ns));
	}

	/**
	 * @param root A document or element.
	 * @param qname The name.
	 * @return The first matching element in the subtree (the root included), or null.
	 */
	public static Element getFirstElementByTagNameNS(Node root, QName qname)
	{
		if (root == null)
		{
			return null;
		}
		if (matches(root, qname.getNamespace(), qname.getLocalName()))
		{
			return (Element) root;
		}
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
		{
			Element found = getFirstElementByTagNameNS(child, qname);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * @param parent A document or element.
	 * @return The first child element, or null.
	 */
	public static Element getFirstChildElement(Node parent)
	{
		if (parent != null)
		{
			for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					return (Element) child;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- text

	/**
	 * @param element An element or other node, may be null.
	 * @return Its text content, or null when it has none (or for null).
	 */
	public static String getText(Node element)
	{
		if (element == null)
		{
			return null;
		}
		String text = element.getTextContent();
		return text == null || text.isEmpty() ? null : text;
	}

	/**
	 * @param element An element.
	 * @return Its text content.
	 * @throws XmlElementTextMissingException When it has none.
	 */
	public static String t_getText(Element element) throws XmlElementTextMissingException
	{
		String text = getText(element);
		if (text == null)
		{
			throw new XmlElementTextMissingException(element == null ? null : localName(element));
		}
		return text;
	}

	/**
	 * @param element An element.
	 * @return Its trimmed text content ("" when none).
	 */
	public static String getElementTextContent(Element element)
	{
		String text = element == null ? null : element.getTextContent();
		return text == null ? "" : text.trim();
	}

	/**
	 * Replaces the content of an element by a text.
	 *
	 * @param element The element.
	 * @param text The text, null leaves the element as it is.
	 * @return The element.
	 */
	public static Element setText(Element element, String text)
	{
		if (text != null)
		{
			removeChildren(element);
			element.appendChild(element.getOwnerDocument().createTextNode(text));
		}
		return element;
	}

	/**
	 * @param parent An element.
	 * @param ns The namespace.
	 * @param localName The child name.
	 * @return The text of the first matching child, or null.
	 */
	public static String getNS(Element parent, Namespace ns, String localName)
	{
		Element child = getChildElementNS(parent, ns, localName);
		return child == null ? null : child.getTextContent();
	}

	/**
	 * @param parent An element.
	 * @param qname The child name.
	 * @return The text of the first matching child, or null.
	 */
	public static String getNS(Element parent, QName qname)
	{
		return getNS(parent, qname.getNamespace(), qname.getLocalName());
	}

	/**
	 * @param parent An element.
	 * @param ns The namespace.
	 * @param localName The child name.
	 * @return The texts of all matching children.
	 */
	public static Collection<? extends String> getAllNS(Element parent, Namespace ns, String localName)
	{
		Collection<String> result = new ArrayList<>();
		for (Element child : getChildElementsNS(parent, ns, localName))
		{
			result.add(child.getTextContent());
		}
		return result;
	}

	/**
	 * @param parent An element.
	 * @param ns The namespace.
	 * @param localName The child name.
	 * @return The texts of all matching children.
	 */
	public static Collection<String> getChildValuesNS(Element parent, Namespace ns, String localName)
	{
		Collection<String> result = new ArrayList<>();
		for (Element child : getChildElementsNS(parent, ns, localName))
		{
			result.add(child.getTextContent());
		}
		return result;
	}

	/**
	 * Appends a child element holding a text.
	 *
	 * @param parent The parent.
	 * @param ns The namespace.
	 * @param localName The child name.
	 * @param value The text; null appends nothing.
	 * @return The new child, or null.
	 */
	public static Element setNS(Element parent, Namespace ns, String localName, String value)
	{
		if (value == null)
		{
			return null;
		}
		return setText(appendChildNS(parent, ns, localName), value);
	}

	/**
	 * Appends one child element per text.
	 *
	 * @param parent The parent.
	 * @param ns The namespace.
	 * @param localName The child name.
	 * @param values The texts, may be null.
	 */
	public static void setAllNS(Element parent, Namespace ns, String localName, Collection<? extends String> values)
	{
		if (values != null)
		{
			for (String value : values)
			{
				setNS(parent, ns, localName, value);
			}
		}
	}

	/**
	 * Appends one child element per text.
	 *
	 * @param parent The parent.
	 * @param ns The namespace.
	 * @param localName The child name.
	 * @param values The texts, may be null.
	 */
	public static void appendChildrenNS(Element parent, Namespace ns, String localName, Collection<? extends String> values)
	{
		setAllNS(parent, ns, localName, values);
	}

	// ---------------------------------------------------------------- attributes (read)

	private static String attrNS(Namespace ns)
	{
		return ns == null || ns.isNull() ? null : ns.getURI().getValue();
	}

	private static Attr findAttr(Element element, Namespace ns, String localName)
	{
		if (element == null)
		{
			return null;
		}
		if (ns != null && ns.isAny())
		{
			NamedNodeMap attrs = element.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
			{
				if (localName.equals(localName(attrs.item(i))))
				{
					return (Attr) attrs.item(i);
				}
			}
			return null;
		}
		Attr attr = element.getAttributeNodeNS(attrNS(ns), localName);
		if (attr == null && attrNS(ns) == null)
		{
			attr = element.getAttributeNode(localName);
		}
		return attr;
	}

	/**
	 * @param element An element, may be null.
	 * @param ns The attribute namespace (NULL for unqualified).
	 * @param localName The attribute name.
	 * @return The value, or null when absent.
	 */
	public static String getAttributeNS(Element element, Namespace ns, String localName)
	{
		Attr attr = findAttr(element, ns, localName);
		return attr == null ? null : attr.getValue();
	}

	/**
	 * @return The value, or the default when absent.
	 */
	public static String getAttributeNS(Element element, Namespace ns, String localName, String defaultValue)
	{
		String value = getAttributeNS(element, ns, localName);
		return value == null ? defaultValue : value;
	}

	/**
	 * @return The value.
	 * @throws XmlAttributeMissingException When absent.
	 */
	public static String t_getAttributeNS(Element element, Namespace ns, String localName) throws XmlAttributeMissingException
	{
		String value = getAttributeNS(element, ns, localName);
		if (value == null)
		{
			throw new XmlAttributeMissingException(localName);
		}
		return value;
	}

	/**
	 * @return Whether the attribute is present.
	 */
	public static boolean hasAttributeNS(Element element, Namespace ns, String localName)
	{
		return findAttr(element, ns, localName) != null;
	}

	/**
	 * Reads true/false, 1/0, yes/no, on/off.
	 *
	 * @return The value, or the default when absent or unreadable.
	 */
	public static boolean getBooleanAttributeNS(Element element, Namespace ns, String localName, boolean defaultValue)
	{
		Boolean value = parseBoolean(getAttributeNS(element, ns, localName));
		return value == null ? defaultValue : value.booleanValue();
	}

	/**
	 * @param text A text.
	 * @return The boolean it spells, or null.
	 */
	public static Boolean parseBoolean(String text)
	{
		if (text == null)
		{
			return null;
		}
		String value = text.trim().toLowerCase(Locale.ROOT);
		if ("true".equals(value) || "1".equals(value) || "yes".equals(value) || "on".equals(value))
		{
			return Boolean.TRUE;
		}
		if ("false".equals(value) || "0".equals(value) || "no".equals(value) || "off".equals(value))
		{
			return Boolean.FALSE;
		}
		return null;
	}

	/**
	 * @return The value, or the default when absent or not a number.
	 */
	public static int getIntegerAttributeNS(Element element, Namespace ns, String localName, int defaultValue)
	{
		Integer value = getIntegerClassAttributeNS(element, ns, localName);
		return value == null ? defaultValue : value.intValue();
	}

	/**
	 * @return The value, or null when absent or not a number.
	 */
	public static Integer getIntegerClassAttributeNS(Element element, Namespace ns, String localName)
	{
		String text = getAttributeNS(element, ns, localName);
		try
		{
			return text == null ? null : Integer.valueOf(text.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * @return The value, or the default when absent or not a number.
	 */
	public static long getLongAttributeNS(Element element, Namespace ns, String localName, long defaultValue)
	{
		String text = getAttributeNS(element, ns, localName);
		try
		{
			return text == null ? defaultValue : Long.parseLong(text.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Reads an enumeration by XML spelling ({@link XMLEnum}) or constant name, ignoring case.
	 *
	 * @param defaultValue The default, not null (it gives the type).
	 * @return The constant, or the default when absent or unknown.
	 */
	public static <E extends Enum<E>> E getEnumAttributeNS(Element element, Namespace ns, String localName, E defaultValue)
	{
		return parseEnum(getAttributeNS(element, ns, localName), defaultValue);
	}

	/**
	 * @param text The text, may be null.
	 * @param defaultValue The default, not null.
	 * @return The constant spelled by the text, or the default.
	 */
	public static <E extends Enum<E>> E parseEnum(String text, E defaultValue)
	{
		if (text == null)
		{
			return defaultValue;
		}
		String value = text.trim();
		for (E constant : defaultValue.getDeclaringClass().getEnumConstants())
		{
			if (constant instanceof XMLEnum && value.equalsIgnoreCase(((XMLEnum<?>) constant).toXml()))
			{
				return constant;
			}
		}
		for (E constant : defaultValue.getDeclaringClass().getEnumConstants())
		{
			if (value.equalsIgnoreCase(constant.name()))
			{
				return constant;
			}
		}
		return defaultValue;
	}

	/**
	 * @param value An enumeration constant.
	 * @return Its XML spelling ({@link XMLEnum}) or name.
	 */
	public static String enumToXml(Enum<?> value)
	{
		return value instanceof XMLEnum ? ((XMLEnum<?>) value).toXml() : value.name();
	}

	/**
	 * Reads an xs:dateTime attribute.
	 *
	 * @return Milliseconds since the epoch, 0 when absent or unreadable.
	 */
	public static long getDateAttributeNS(Element element, Namespace ns, String localName)
	{
		return getDateAttributeNS(element, ns, localName, 0L);
	}

	/**
	 * @return Milliseconds since the epoch, or the default when absent or unreadable.
	 */
	public static long getDateAttributeNS(Element element, Namespace ns, String localName, long defaultValue)
	{
		String text = getAttributeNS(element, ns, localName);
		if (text == null)
		{
			return defaultValue;
		}
		try
		{
			return xmlDecodeTime(text);
		}
		catch (XmlDateInvalidException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Parses a period: a number in the given unit, or a number with a suffix ms, s, m, h, d or w.
	 *
	 * @param text The text.
	 * @param unit The unit of the result.
	 * @return The period in the unit, or null when unreadable.
	 */
	public static Long parsePeriod(String text, TimeUnit unit)
	{
		if (text == null)
		{
			return null;
		}
		Matcher m = PERIOD.matcher(text);
		if (!m.matches())
		{
			return null;
		}
		long value = Long.parseLong(m.group(1));
		String suffix = m.group(2);
		if (suffix == null)
		{
			return Long.valueOf(value);
		}
		TimeUnit from;
		switch (suffix.toLowerCase(Locale.ROOT))
		{
			case "ms":
				from = TimeUnit.MILLISECONDS;
				break;
			case "s":
				from = TimeUnit.SECONDS;
				break;
			case "m":
				from = TimeUnit.MINUTES;
				break;
			case "h":
				from = TimeUnit.HOURS;
				break;
			case "d":
				from = TimeUnit.DAYS;
				break;
			default:
				from = TimeUnit.DAYS;
				value = value * 7;
				break;
		}
		return Long.valueOf(unit.convert(value, from));
	}

	/**
	 * @return The period in the unit, or the default when absent or unreadable.
	 */
	public static int getIntegerPeriodAttributeNS(Element element, Namespace ns, String localName, TimeUnit unit, int defaultValue)
	{
		Long value = parsePeriod(getAttributeNS(element, ns, localName), unit);
		return value == null ? defaultValue : (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value.longValue()));
	}

	/**
	 * @return The period in the unit, or the default when absent or unreadable.
	 */
	public static long getLongPeriodAttributeNS(Element element, Namespace ns, String localName, TimeUnit unit, long defaultValue)
	{
		Long value = parsePeriod(getAttributeNS(element, ns, localName), unit);
		return value == null ? defaultValue : value.longValue();
	}

	private static Long parseSuffixed(String text, long base)
	{
		if (text == null)
		{
			return null;
		}
		Matcher m = SUFFIXED.matcher(text);
		if (!m.matches())
		{
			return null;
		}
		long value = Long.parseLong(m.group(1));
		if (m.group(2) != null)
		{
			int power = "kmgt".indexOf(m.group(2).toLowerCase(Locale.ROOT)) + 1;
			for (int i = 0; i < power; i++)
			{
				value *= base;
			}
		}
		return Long.valueOf(value);
	}

	/**
	 * Reads a size that may carry a suffix K, M, G or T (powers of 1024, optional B).
	 *
	 * @return The size, or the default when absent or unreadable.
	 */
	public static long getLongSuffixedAttributeNS(Element element, Namespace ns, String localName, long defaultValue)
	{
		Long value = parseSuffixed(getAttributeNS(element, ns, localName), 1024L);
		return value == null ? defaultValue : value.longValue();
	}

	/**
	 * Reads a count that may carry a suffix K, M or G (powers of 1000).
	 *
	 * @return The count, or the default when absent or unreadable.
	 */
	public static int getIntegerUnitsAttributeNS(Element element, Namespace ns, String localName, int defaultValue)
	{
		Long value = parseSuffixed(getAttributeNS(element, ns, localName), 1000L);
		return value == null ? defaultValue : (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value.longValue()));
	}

	// ---------------------------------------------------------------- attributes (write)

	/**
	 * Sets an attribute; a null value removes it.
	 *
	 * @param element The element.
	 * @param ns The attribute namespace (NULL for unqualified).
	 * @param localName The attribute name.
	 * @param value The value.
	 */
	public static void setAttributeNS(Element element, Namespace ns, String localName, String value)
	{
		if (value == null)
		{
			Attr attr = findAttr(element, ns, localName);
			if (attr != null)
			{
				element.removeAttributeNode(attr);
			}
		}
		else if (ns == null || ns.isNull() || ns.isAny())
		{
			element.setAttributeNS(null, localName, value);
		}
		else
		{
			element.setAttributeNS(ns.getURI().getValue(), ns.constructQName(localName), value);
		}
	}

	/** Sets the attribute unless the value equals the default. */
	public static void setAttributeNS(Element element, Namespace ns, String localName, String value, String defaultValue)
	{
		setAttributeNS(element, ns, localName, value == null || value.equals(defaultValue) ? null : value);
	}

	public static void setAttributeNS(Element element, Namespace ns, String localName, int value)
	{
		setAttributeNS(element, ns, localName, Integer.toString(value));
	}

	/** Sets the attribute unless the value equals the default. */
	public static void setAttributeNS(Element element, Namespace ns, String localName, int value, int defaultValue)
	{
		setAttributeNS(element, ns, localName, value == defaultValue ? null : Integer.toString(value));
	}

	public static void setAttributeNS(Element element, Namespace ns, String localName, long value)
	{
		setAttributeNS(element, ns, localName, Long.toString(value));
	}

	/** Sets the attribute unless the value equals the default. */
	public static void setAttributeNS(Element element, Namespace ns, String localName, long value, long defaultValue)
	{
		setAttributeNS(element, ns, localName, value == defaultValue ? null : Long.toString(value));
	}

	public static void setAttributeNS(Element element, Namespace ns, String localName, boolean value)
	{
		setAttributeNS(element, ns, localName, Boolean.toString(value));
	}

	/** Sets the attribute unless the value equals the default. */
	public static void setAttributeNS(Element element, Namespace ns, String localName, boolean value, boolean defaultValue)
	{
		setAttributeNS(element, ns, localName, value == defaultValue ? null : Boolean.toString(value));
	}

	/** A null value removes the attribute. */
	public static void setAttributeNS(Element element, Namespace ns, String localName, Integer value)
	{
		setAttributeNS(element, ns, localName, value == null ? null : value.toString());
	}

	/** A null value removes the attribute. */
	public static void setAttributeNS(Element element, Namespace ns, String localName, Long value)
	{
		setAttributeNS(element, ns, localName, value == null ? null : value.toString());
	}

	/** A null value removes the attribute. */
	public static void setAttributeNS(Element element, Namespace ns, String localName, Boolean value)
	{
		setAttributeNS(element, ns, localName, value == null ? null : value.toString());
	}

	/** Writes the XML spelling of a constant; null removes the attribute. */
	public static void setAttributeNS(Element element, Namespace ns, String localName, XMLEnum<?> value)
	{
		setAttributeNS(element, ns, localName, value == null ? null : value.toXml());
	}

	/** Writes the XML spelling of a constant unless it equals the default. */
	public static void setAttributeNS(Element element, Namespace ns, String localName, XMLEnum<?> value, XMLEnum<?> defaultValue)
	{
		setAttributeNS(element, ns, localName, value == null || value == defaultValue ? null : value.toXml());
	}

	/**
	 * Writes any other value: an {@link XMLEnum} by its XML spelling, another enumeration constant
	 * by name, anything else by its string form; null removes the attribute.
	 */
	public static void setAttributeNS(Element element, Namespace ns, String localName, Object value)
	{
		setAttributeNS(element, ns, localName, value == null ? null
			: value instanceof XMLEnum ? ((XMLEnum<?>) value).toXml() : value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
	}

	/** Like {@link #setAttributeNS(Element, Namespace, String, Object)}, unless the value equals the default. */
	public static void setAttributeNS(Element element, Namespace ns, String localName, Object value, Object defaultValue)
	{
		setAttributeNS(element, ns, localName, value == null || value.equals(defaultValue) ? null : value);
	}

	/** Writes an xs:dateTime unless the value equals the default. */
	public static void setDateAttributeNS(Element element, Namespace ns, String localName, long value, long defaultValue)
	{
		setAttributeNS(element, ns, localName, value == defaultValue ? null : xmlEncodeDate(value));
	}

	/** Writes a period in the unit unless it equals the default. */
	public static void setPeriodAttributeNS(Element element, Namespace ns, String localName, TimeUnit unit, long value, long defaultValue)
	{
		setAttributeNS(element, ns, localName, value, defaultValue);
	}

	/** Writes a count unless it equals the default. */
	public static void setUnitsAttributeNS(Element element, Namespace ns, String localName, long value, long defaultValue)
	{
		setAttributeNS(element, ns, localName, value, defaultValue);
	}

	/**
	 * Writes a size unless it equals the default, with the largest suffix K, M, G or T that
	 * divides it.
	 */
	public static void setSuffixedAttributeNS(Element element, Namespace ns, String localName, long value, long defaultValue)
	{
		if (value == defaultValue)
		{
			setAttributeNS(element, ns, localName, (String) null);
			return;
		}
		String text = Long.toString(value);
		long scaled = value;
		for (String suffix : new String[] { "K", "M", "G", "T" })
		{
			if (scaled == 0 || scaled % 1024 != 0)
			{
				break;
			}
			scaled /= 1024;
			text = scaled + suffix;
		}
		setAttributeNS(element, ns, localName, text);
	}

	// ---------------------------------------------------------------- dates

	/**
	 * @param time Milliseconds since the epoch.
	 * @return The xs:dateTime in UTC, e.g. 2024-01-31T12:00:00.000Z.
	 */
	public static String xmlEncodeDate(long time)
	{
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC));
	}

	/**
	 * @return The xs:dateTime, or null when the time equals the default.
	 */
	public static String xmlEncodeDate(long time, long defaultValue)
	{
		return time == defaultValue ? null : xmlEncodeDate(time);
	}

	/**
	 * @param text An xs:dateTime (a missing zone is taken as UTC).
	 * @return The date.
	 * @throws XmlDateInvalidException When the text is not a date/time.
	 */
	public static Date xmlDecodeDate(String text) throws XmlDateInvalidException
	{
		return new Date(xmlDecodeTime(text));
	}

	/**
	 * @param text An xs:dateTime (a missing zone is taken as UTC).
	 * @return Milliseconds since the epoch.
	 * @throws XmlDateInvalidException When the text is not a date/time.
	 */
	static long xmlDecodeTime(String text) throws XmlDateInvalidException
	{
		if (text == null)
		{
			throw new XmlDateInvalidException("Missing date/time value.");
		}
		String value = text.trim();
		try
		{
			return OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli();
		}
		catch (DateTimeParseException e)
		{
			try
			{
				return java.time.LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
			}
			catch (DateTimeParseException e2)
			{
				try
				{
					return java.time.LocalDate.parse(value.endsWith("Z") ? value.substring(0, value.length() - 1) : value)
						.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
				}
				catch (DateTimeParseException e3)
				{
					throw new XmlDateInvalidException("Invalid date/time value '" + text + "'.", e);
				}
			}
		}
	}

	// ---------------------------------------------------------------- escaping

	/**
	 * @param text Plain text.
	 * @return The text with XML special characters escaped.
	 */
	public static String fixForXML(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @param text Escaped XML text.
	 * @return The plain text (predefined and numeric character references resolved).
	 */
	public static String fixFromXML(String text)
	{
		if (text == null || text.indexOf('&') < 0)
		{
			return text;
		}
		Matcher m = Pattern.compile("&(lt|gt|amp|quot|apos|#\\d+|#x[0-9a-fA-F]+);").matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find())
		{
			String ref = m.group(1);
			String replacement;
			switch (ref)
			{
				case "lt":
					replacement = "<";
					break;
				case "gt":
					replacement = ">";
					break;
				case "amp":
					replacement = "&";
					break;
				case "quot":
					replacement = "\"";
					break;
				case "apos":
					replacement = "'";
					break;
				default:
					int cp = ref.startsWith("#x") ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
					replacement = new String(Character.toChars(cp));
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// ---------------------------------------------------------------- stream writer

	/**
	 * Starts an element, declaring its namespace when the writer does not know it yet.
	 */
	public static void startElementNS(XMLStreamWriter writer, Namespace ns, String localName) throws XMLStreamException
	{
		if (ns == null || ns.isNull() || ns.isAny())
		{
			writer.writeStartElement(localName);
			return;
		}
		String uri = ns.getURI().getValue();
		String prefix = ns.getPrefix().getValue();
		boolean declared = uri.equals(writer.getNamespaceContext().getNamespaceURI(prefix));
		writer.writeStartElement(prefix, localName, uri);
		if (!declared)
		{
			if (prefix.isEmpty())
			{
				writer.writeDefaultNamespace(uri);
			}
			else
			{
				writer.writeNamespace(prefix, uri);
			}
		}
	}

	/** Ends the current element. */
	public static void endElementNS(XMLStreamWriter writer) throws XMLStreamException
	{
		writer.writeEndElement();
	}

	/** Writes an attribute; a null value writes nothing. */
	public static void setAttributeNS(XMLStreamWriter writer, Namespace ns, String localName, String value) throws XMLStreamException
	{
		if (value == null)
		{
			return;
		}
		if (ns == null || ns.isNull() || ns.isAny())
		{
			writer.writeAttribute(localName, value);
		}
		else
		{
			writer.writeAttribute(ns.getPrefix().getValue(), ns.getURI().getValue(), localName, value);
		}
	}

	/** Writes the XML spelling of a constant; null writes nothing. */
	public static void setAttributeNS(XMLStreamWriter writer, Namespace ns, String localName, XMLEnum<?> value) throws XMLStreamException
	{
		setAttributeNS(writer, ns, localName, value == null ? null : value.toXml());
	}

	/** Writes an element holding a text; a null value writes nothing. */
	public static void setNS(XMLStreamWriter writer, Namespace ns, String localName, String value) throws XMLStreamException
	{
		if (value == null)
		{
			return;
		}
		startElementNS(writer, ns, localName);
		writer.writeCharacters(value);
		endElementNS(writer);
	}

	/** Writes one element per text; null values write nothing. */
	public static void setAllNS(XMLStreamWriter writer, Namespace ns, String localName, Collection<? extends String> values) throws XMLStreamException
	{
		if (values != null)
		{
			for (String value : values)
			{
				setNS(writer, ns, localName, value);
			}
		}
	}

	/**
	 * Passes everything but the document start and end on to the wrapped writer, so that a
	 * tree can be written into a writer that is already inside a document.
	 */
	private static final class FragmentWriter implements XMLStreamWriter
	{
		private final XMLStreamWriter m_writer;

		FragmentWriter(XMLStreamWriter writer)
		{
			m_writer = writer;
		}

		@Override
		public void writeStartElement(String localName) throws XMLStreamException
		{
			m_writer.writeStartElement(localName);
		}

		@Override
		public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
		{
			m_writer.writeStartElement(namespaceURI, localName);
		}

		@Override
		public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
		{
			m_writer.writeStartElement(prefix, localName, namespaceURI);
		}

		@Override
		public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException
		{
			m_writer.writeEmptyElement(namespaceURI, localName);
		}

		@Override
		public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
		{
			m_writer.writeEmptyElement(prefix, localName, namespaceURI);
		}

		@Override
		public void writeEmptyElement(String localName) throws XMLStreamException
		{
			m_writer.writeEmptyElement(localName);
		}

		@Override
		public void writeEndElement() throws XMLStreamException
		{
			m_writer.writeEndElement();
		}

		@Override
		public void writeEndDocument()
		{
		}

		@Override
		public void close()
		{
		}

		@Override
		public void flush() throws XMLStreamException
		{
			m_writer.flush();
		}

		@Override
		public void writeAttribute(String localName, String value) throws XMLStreamException
		{
			m_writer.writeAttribute(localName, value);
		}

		@Override
		public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException
		{
			m_writer.writeAttribute(prefix, namespaceURI, localName, value);
		}

		@Override
		public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException
		{
			m_writer.writeAttribute(namespaceURI, localName, value);
		}

		@Override
		public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException
		{
			m_writer.writeNamespace(prefix, namespaceURI);
		}

		@Override
		public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException
		{
			m_writer.writeDefaultNamespace(namespaceURI);
		}

		@Override
		public void writeComment(String data) throws XMLStreamException
		{
			m_writer.writeComment(data);
		}

		@Override
		public void writeProcessingInstruction(String target) throws XMLStreamException
		{
			m_writer.writeProcessingInstruction(target);
		}

		@Override
		public void writeProcessingInstruction(String target, String data) throws XMLStreamException
		{
			m_writer.writeProcessingInstruction(target, data);
		}

		@Override
		public void writeCData(String data) throws XMLStreamException
		{
			m_writer.writeCData(data);
		}

		@Override
		public void writeDTD(String dtd)
		{
		}

		@Override
		public void writeEntityRef(String name) throws XMLStreamException
		{
			m_writer.writeEntityRef(name);
		}

		@Override
		public void writeStartDocument()
		{
		}

		@Override
		public void writeStartDocument(String version)
		{
		}

		@Override
		public void writeStartDocument(String encoding, String version)
		{
		}

		@Override
		public void writeCharacters(String text) throws XMLStreamException
		{
			m_writer.writeCharacters(text);
		}

		@Override
		public void writeCharacters(char[] text, int start, int len) throws XMLStreamException
		{
			m_writer.writeCharacters(text, start, len);
		}

		@Override
		public String getPrefix(String uri) throws XMLStreamException
		{
			return m_writer.getPrefix(uri);
		}

		@Override
		public void setPrefix(String prefix, String uri) throws XMLStreamException
		{
			m_writer.setPrefix(prefix, uri);
		}

		@Override
		public void setDefaultNamespace(String uri) throws XMLStreamException
		{
			m_writer.setDefaultNamespace(uri);
		}

		@Override
		public void setNamespaceContext(javax.xml.namespace.NamespaceContext context) throws XMLStreamException
		{
			m_writer.setNamespaceContext(context);
		}

		@Override
		public javax.xml.namespace.NamespaceContext getNamespaceContext()
		{
			return m_writer.getNamespaceContext();
		}

		@Override
		public Object getProperty(String name)
		{
			return m_writer.getProperty(name);
		}
	}

}
