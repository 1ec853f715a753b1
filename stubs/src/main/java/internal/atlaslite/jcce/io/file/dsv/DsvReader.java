// Replaces outside code: the library's reader of delimiter-separated values, written from its callers.
package internal.atlaslite.jcce.io.file.dsv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads records of delimiter-separated values (RFC 4180 style): a record is a line; a field may
 * be quoted with '"', and then may hold delimiters, line breaks and doubled quotes.
 */
public class DsvReader
{
	private final BufferedReader m_reader;
	private final char m_delimiter;

	/**
	 * Reads comma-separated UTF-8 text.
	 *
	 * @param in The stream.
	 */
	public DsvReader(InputStream in) {
		this(in, ',', StandardCharsets.UTF_8.name());
	}

	/**
	 * @param in The stream.
	 * @param delimiter The field delimiter.
	 * @param charset Name of the character set; UTF-8 when not given.
	 */
	public DsvReader(InputStream in, char delimiter, String charset) {
		Charset cs = charset == null || charset.trim().isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(charset.trim());
		m_reader = new BufferedReader(new InputStreamReader(in, cs));
		m_delimiter = delimiter;
	}

	/**
	 * @return The fields of the next record that is not an empty line; empty at the end.
	 * @throws IOException On read failure or a quote that is not closed.
	 */
	public List<String> getRecord() throws IOException {
		List<String> fields = new ArrayList<>();
		String line;
		do {
			line = m_reader.readLine();
			if (line == null) {
				return fields;
			}
		} while (line.isEmpty());
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		while (true) {
			if (i >= line.length()) {
				if (!quoted) {
					break;
				}
				String next = m_reader.readLine();
				if (next == null) {
					throw new IOException("Quoted field is not closed");
				}
				field.append('\n');
				line = next;
				i = 0;
				continue;
			}
			char c = line.charAt(i++);
			if (quoted) {
				if (c == '"') {
					if (i < line.length() && line.charAt(i) == '"') {
						field.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == m_delimiter) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}
}
