// Replaces outside code: the library's registry of class path folders that hold XML schemas, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.io.InputStream;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xml.sax.InputSource;

/**
 * Class path folders from which the parser pool serves schemas and other external entities by
 * file name, so that validation never fetches them from the network.
 */
public final class XML
{
	private static final Collection<String> PATHS = new CopyOnWriteArrayList<>();

	private XML()
	{
	}

	/**
	 * @param path A class path folder, e.g. "/schemas/".
	 */
	public static void register(String path)
	{
		String folder = path.endsWith("/") ? path : path + '/';
		if (!PATHS.contains(folder))
		{
			PATHS.add(folder);
		}
	}

	/**
	 * @param systemId The system id of an entity.
	 * @return The local copy found under a registered folder by file name, or null.
	 */
	static InputSource resolve(String systemId)
	{
		if (systemId == null)
		{
			return null;
		}
		String name = systemId.substring(Math.max(systemId.lastIndexOf('/'), systemId.lastIndexOf('\\')) + 1);
		for (String folder : PATHS)
		{
			InputStream in = XML.class.getResourceAsStream(folder + name);
			if (in != null)
			{
				InputSource source = new InputSource(in);
				source.setSystemId(systemId);
				return source;
			}
		}
		return null;
	}
}
