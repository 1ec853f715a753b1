// Replaces outside code: the library's shared pool of namespace-aware XML parsers, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.xml.exception.XmlParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The process-wide XML parser pool. Parsers are namespace aware, never load external entities
 * on their own (registered {@link EntityResolver}s supply local copies of schemas) and, when
 * validating, check the document against the XML schemas it names.
 */
public final class XMLParserPoolInstance
{
	private static final XMLParserPoolInstance INSTANCE = new XMLParserPoolInstance();

	private static final int MAX_IDLE = 16;

	private final Deque<DocumentBuilder> m_plain = new ArrayDeque<>();

	private final Deque<DocumentBuilder> m_validating = new ArrayDeque<>();

	private final Map<Class<?>, LazyAllocator<? extends EntityResolver>> m_resolvers = new ConcurrentHashMap<>();

	private XMLParserPoolInstance()
	{
	}

	/** @return The shared pool. */
	public static XMLParserPoolInstance getPool()
	{
		return INSTANCE;
	}

	/**
	 * Adds a resolver that supplies external entities (schemas) during parsing.
	 *
	 * @param key The class the resolver is registered under (registering again replaces it).
	 * @param resolver Allocates the resolver on first use.
	 */
	public void registerResolver(Class<?> key, LazyAllocator<? extends EntityResolver> resolver)
	{
		m_resolvers.put(key, resolver);
	}

	/** @return A new empty document. */
	public Document newDocument()
	{
		DocumentBuilder builder = take(false);
		try
		{
			return builder.newDocument();
		}
		finally
		{
			give(builder, false);
		}
	}

	/**
	 * @param in The bytes.
	 * @param validating Whether to check against schemas.
	 * @return The document.
	 * @throws XmlParseException When the XML is not well formed or not valid.
	 */
	public Document parse(InputStream in, boolean validating) throws XmlParseException
	{
		return parse(new InputSource(in), validating);
	}

	/**
	 * @param in The characters.
	 * @param validating Whether to check against schemas.
	 * @return The document.
	 * @throws XmlParseException When the XML is not well formed or not valid.
	 */
	public Document parse(Reader in, boolean validating) throws XmlParseException
	{
		return parse(new InputSource(in), validating);
	}

	/**
	 * @param in The source.
	 * @param validating Whether to check against schemas.
	 * @return The document.
	 * @throws XmlParseException When the XML is not well formed or not valid.
	 */
	public Document parse(InputSource in, boolean validating) throws XmlParseException
	{
		DocumentBuilder builder = take(validating);
		try
		{
			return builder.parse(in);
		}
		catch (SAXException | IOException e)
		{
			throw new XmlParseException("Error parsing XML: " + e.getMessage(), e);
		}
		finally
		{
			give(builder, validating);
		}
	}

	private DocumentBuilder take(boolean validating)
	{
		Deque<DocumentBuilder> idle = validating ? m_validating : m_plain;
		DocumentBuilder builder;
		synchronized (idle)
		{
			builder = idle.poll();
		}
		if (builder == null)
		{
			builder = create(validating);
		}
		builder.setEntityResolver(this::resolve);
		builder.setErrorHandler(STRICT);
		return builder;
	}

	private void give(DocumentBuilder builder, boolean validating)
	{
		builder.reset();
		Deque<DocumentBuilder> idle = validating ? m_validating : m_plain;
		synchronized (idle)
		{
			if (idle.size() < MAX_IDLE)
			{
				idle.push(builder);
			}
		}
	}

	private static DocumentBuilder create(boolean validating)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
			factory.setNamespaceAware(true);
			factory.setExpandEntityReferences(false);
			factory.setXIncludeAware(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			if (validating)
			{
				factory.setValidating(true);
				factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", XMLConstants.W3C_XML_SCHEMA_NS_URI);
			}
			else
			{
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			}
			return factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException | IllegalArgumentException e)
		{
			throw new IllegalStateException("No usable XML parser.", e);
		}
	}

	/**
	 * Asks the registered resolvers in turn; the first one that supplies a non-empty source
	 * wins. Without one the entity resolves to nothing, so no external resource is fetched.
	 */
	private InputSource resolve(String publicId, String systemId) throws SAXException, IOException
	{
		for (LazyAllocator<? extends EntityResolver> allocator : m_resolvers.values())
		{
			EntityResolver resolver = allocator.get();
			InputSource source = resolver == null ? null : resolver.resolveEntity(publicId, systemId);
			if (source != null && !ParserPoolEntityResolver.isEmptyInputSource(source))
			{
				return source;
			}
		}
		InputSource local = XML.resolve(systemId);
		return local != null ? local : ParserPoolEntityResolver.getEmptyInputSource();
	}

	private static final ErrorHandler STRICT = new ErrorHandler()
	{
		@Override
		public void warning(SAXParseException exception)
		{
		}

		@Override
		public void error(SAXParseException exception) throws SAXException
		{
			throw exception;
		}

		@Override
		public void fatalError(SAXParseException exception) throws SAXException
		{
			throw exception;
		}
	};
}
