// Replaces outside code: the library's reader of JDBC column values as strings, written from its callers.
package internal.atlaslite.jcce.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

/**
 * Reads a column of one type as the string form {@link JdbcValueWriter} writes.
 */
public class JdbcValueReader
{
	private final JdbcType m_type;

	JdbcValueReader(JdbcType type) {
		m_type = type;
	}

	/**
	 * @param index The column index (from 1).
	 * @param resultSet The result set, on a row.
	 * @return The value as a string; null for SQL NULL.
	 * @throws SQLException If the column cannot be read.
	 */
	public String readColumn(int index, ResultSet resultSet) throws SQLException {
		switch (m_type) {
		case BIT:
		case BOOLEAN: {
			boolean b = resultSet.getBoolean(index);
			return resultSet.wasNull() ? null : Boolean.toString(b);
		}
		case DATE: {
			java.sql.Date d = resultSet.getDate(index);
			return d == null ? null : Long.toString(d.getTime());
		}
		case TIME:
		case TIME_WITH_TIMEZONE: {
			java.sql.Time t = resultSet.getTime(index);
			return t == null ? null : Long.toString(t.getTime());
		}
		case TIMESTAMP:
		case TIMESTAMP_WITH_TIMEZONE: {
			java.sql.Timestamp t = resultSet.getTimestamp(index);
			return t == null ? null : Long.toString(t.getTime());
		}
		case BINARY:
		case VARBINARY:
		case LONGVARBINARY:
		case BLOB: {
			byte[] bytes = resultSet.getBytes(index);
			return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
		}
		case NCHAR:
		case NVARCHAR:
		case LONGNVARCHAR:
		case NCLOB:
			return resultSet.getNString(index);
		default:
			return resultSet.getString(index);
		}
	}
}
