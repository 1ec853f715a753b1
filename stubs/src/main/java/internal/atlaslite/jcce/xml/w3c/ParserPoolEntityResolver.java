// Replaces outside code: the library's entity resolver that serves local copies of schemas to the parser pool, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves external entities (schemas) by their file name to class path resources under a base
 * path. Names that are neither allowed nor additionally supported resolve to an empty source, so
 * the parser never reaches out to the network.
 */
public class ParserPoolEntityResolver implements EntityResolver
{
	private static final String EMPTY_ID = ParserPoolEntityResolver.class.getName() + ".empty";

	private final String m_basePath;

	private final Collection<String> m_names = new HashSet<>();

	/**
	 * @param basePath The class path folder the entities are read from, e.g. "/schemas/".
	 * @param allowedEntities The file names served.
	 * @param additionallySupportedEntities More file names served, may be null.
	 * @throws CoreException When no entity name is given.
	 */
	protected ParserPoolEntityResolver(String basePath, Collection<? extends String> allowedEntities,
		Collection<? extends String> additionallySupportedEntities) throws CoreException
	{
		m_basePath = basePath == null ? "/" : basePath.endsWith("/") ? basePath : basePath + '/';
		if (allowedEntities != null)
		{
			m_names.addAll(allowedEntities);
		}
		if (additionallySupportedEntities != null)
		{
			m_names.addAll(additionallySupportedEntities);
		}
		if (m_names.isEmpty())
		{
			throw new CoreException("No entities to resolve.");
		}
	}

	/** @return An input source that stands for "nothing" (an empty document). */
	public static InputSource getEmptyInputSource()
	{
		InputSource source = new InputSource(new StringReader(""));
		source.setPublicId(EMPTY_ID);
		return source;
	}

	/**
	 * @param source A source.
	 * @return Whether it is one made by {@link #getEmptyInputSource()}.
	 */
	public static boolean isEmptyInputSource(InputSource source)
	{
		return source != null && EMPTY_ID.equals(source.getPublicId());
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
	{
		return resolve(systemId);
	}

	/**
	 * Resolves and records the outcome in a log message.
	 *
	 * @param publicId The public id.
	 * @param systemId The system id (URL or file name).
	 * @param lmb The message builder.
	 * @param indent The indent level.
	 * @return The source of the local copy, or an empty source.
	 */
	protected InputSource resolveEntity(String publicId, String systemId, LogMessageBuilder lmb, int indent)
		throws SAXException, IOException
	{
		InputSource result = resolve(systemId);
		StringUtil.toStringTerse(lmb, "System id", systemId, indent);
		StringUtil.toStringTerse(lmb, "Resolved locally", Boolean.valueOf(!isEmptyInputSource(result)), indent);
		return result;
	}

	private InputSource resolve(String systemId)
	{
		if (systemId == null)
		{
			return getEmptyInputSource();
		}
		int idx = Math.max(systemId.lastIndexOf('/'), systemId.lastIndexOf('\\'));
		String name = idx >= 0 ? systemId.substring(idx + 1) : systemId;
		if (!m_names.contains(name))
		{
			return getEmptyInputSource();
		}
		InputStream in = getClass().getResourceAsStream(m_basePath + name);
		if (in == null)
		{
			return getEmptyInputSource();
		}
		InputSource source = new InputSource(in);
		source.setSystemId(systemId);
		return source;
	}
}
