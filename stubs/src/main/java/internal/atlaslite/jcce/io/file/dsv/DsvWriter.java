// Replaces outside code: the library's writer of delimiter-separated values, written from its callers.
package internal.atlaslite.jcce.io.file.dsv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Writes records of comma-separated UTF-8 values that {@link DsvReader} reads: fields holding a
 * comma, a quote or a line break are quoted, with quotes doubled.
 */
public class DsvWriter
	implements AutoCloseable
{
	private static final char DELIMITER = ',';

	private final Writer m_writer;

	/**
	 * @param out The stream; closing the writer closes it.
	 */
	public DsvWriter(OutputStream out) {
		m_writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
	}

	/**
	 * Writes a record as one line.
	 *
	 * @param fields The fields; null is written as empty.
	 * @throws IOException On write failure.
	 */
	public void appendRecord(Collection<String> fields) throws IOException {
		boolean first = true;
		for (String field : fields) {
			if (!first) {
				m_writer.write(DELIMITER);
			}
			first = false;
			String value = field == null ? "" : field;
			if (value.indexOf(DELIMITER) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
				m_writer.write('"');
				m_writer.write(value.replace("\"", "\"\""));
				m_writer.write('"');
			} else {
				m_writer.write(value);
			}
		}
		m_writer.write('\n');
	}

	@Override
	public void close() throws IOException {
		m_writer.close();
	}
}
