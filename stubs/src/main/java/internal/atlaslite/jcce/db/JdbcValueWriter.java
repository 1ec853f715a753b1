// Replaces outside code: the library's writer of string values into JDBC statement parameters, written from its callers.
package internal.atlaslite.jcce.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Base64;

/**
 * Sets a statement parameter of one column type from the string form of a value. Dates and
 * times are given as milliseconds since 1970, booleans as "true" or "false", binary data in Base64.
 */
public class JdbcValueWriter
{
	private final JdbcType m_type;
	private final boolean m_booleanAsNumber;

	JdbcValueWriter(JdbcType type, boolean booleanAsNumber) {
		m_type = type;
		m_booleanAsNumber = booleanAsNumber;
	}

	/**
	 * @param statement The statement.
	 * @param index The parameter index (from 1).
	 * @param value The value; null sets SQL NULL.
	 * @throws SQLException If the statement refuses the value, or the text is not of the type.
	 */
	public void writeColumn(PreparedStatement statement, int index, String value) throws SQLException {
		if (value == null) {
			statement.setNull(index, m_type.getTypeCode());
			return;
		}
		try {
			switch (m_type) {
			case BIT:
			case BOOLEAN:
				boolean b = Boolean.parseBoolean(value.trim()) || "1".equals(value.trim());
				if (m_booleanAsNumber) {
					statement.setInt(index, b ? 1 : 0);
				} else {
					statement.setBoolean(index, b);
				}
				break;
			case TINYINT:
			case SMALLINT:
			case INTEGER:
				statement.setInt(index, Integer.parseInt(value.trim()));
				break;
			case BIGINT:
				statement.setLong(index, Long.parseLong(value.trim()));
				break;
			case FLOAT:
			case REAL:
			case DOUBLE:
				statement.setDouble(index, Double.parseDouble(value.trim()));
				break;
			case NUMERIC:
			case DECIMAL:
				statement.setBigDecimal(index, new BigDecimal(value.trim()));
				break;
			case DATE:
				statement.setDate(index, new Date(Long.parseLong(value.trim())));
				break;
			case TIME:
			case TIME_WITH_TIMEZONE:
				statement.setTime(index, new Time(Long.parseLong(value.trim())));
				break;
			case TIMESTAMP:
			case TIMESTAMP_WITH_TIMEZONE:
				statement.setTimestamp(index, new Timestamp(Long.parseLong(value.trim())));
				break;
			case BINARY:
			case VARBINARY:
			case LONGVARBINARY:
			case BLOB:
				statement.setBytes(index, Base64.getDecoder().decode(value.trim()));
				break;
			case NCHAR:
			case NVARCHAR:
			case LONGNVARCHAR:
			case NCLOB:
				statement.setNString(index, value);
				break;
			default:
				statement.setString(index, value);
				break;
			}
		} catch (IllegalArgumentException e) {
			throw new SQLException("Value '" + value + "' is not of type " + m_type, e);
		}
	}
}
