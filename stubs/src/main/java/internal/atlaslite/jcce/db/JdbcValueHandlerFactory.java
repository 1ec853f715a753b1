// Replaces outside code: the library's source of JDBC value readers and writers for a database product, written from its callers.
package internal.atlaslite.jcce.db;

import java.util.Locale;

/**
 * Gives the readers and writers of column values for a database product. Products without a
 * boolean column type (Oracle) get booleans written as 1 and 0.
 */
public class JdbcValueHandlerFactory
{
	private final boolean m_booleanAsNumber;

	private JdbcValueHandlerFactory(boolean booleanAsNumber) {
		m_booleanAsNumber = booleanAsNumber;
	}

	/**
	 * @param databaseType The configured database product, such as "oracle"; may be null.
	 * @return The factory for it.
	 */
	public static JdbcValueHandlerFactory getInstance(String databaseType) {
		return new JdbcValueHandlerFactory(databaseType != null && databaseType.toLowerCase(Locale.ROOT).contains("oracle"));
	}

	/** @return The writer of values of a column type (VARCHAR for null). */
	public JdbcValueWriter newWriter(JdbcType type) {
		return new JdbcValueWriter(type == null ? JdbcType.VARCHAR : type, m_booleanAsNumber);
	}

	/** @return The reader of values of a column type (VARCHAR for null). */
	public JdbcValueReader newReader(JdbcType type) {
		return new JdbcValueReader(type == null ? JdbcType.VARCHAR : type);
	}
}
