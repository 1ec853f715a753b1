// Replaces outside code: the library's builder of file paths, written from its callers.
package internal.atlaslite.jcce.io.file;

import java.io.File;

/**
 * Builds a file path segment by segment.
 */
public class FilePathBuilder
{
	private File m_file;

	/**
	 * @param start The first part of the path.
	 */
	public FilePathBuilder(File start) {
		m_file = start;
	}

	/**
	 * @param start The first part of the path.
	 */
	public FilePathBuilder(String start) {
		m_file = new File(start);
	}

	/**
	 * @param segment A further part; it may hold separators ('/' or the platform's).
	 * @return This builder.
	 */
	public FilePathBuilder append(String segment) {
		m_file = new File(m_file, segment.replace('/', File.separatorChar));
		return this;
	}

	/** @return The path as it was built. */
	public File toFile() {
		return m_file;
	}

	/** @return The path made absolute and without "." and ".." segments. */
	public File toAbsoluteFile() {
		return m_file.toPath().toAbsolutePath().normalize().toFile();
	}
}
