// Replaces outside code: the library's JDBC column types, written from its callers.
package internal.atlaslite.jcce.db;

import java.sql.Types;

/**
 * The column types of JDBC ({@link Types}).
 */
public enum JdbcType
{
	BIT(Types.BIT),
	TINYINT(Types.TINYINT),
	SMALLINT(Types.SMALLINT),
	INTEGER(Types.INTEGER),
	BIGINT(Types.BIGINT),
	FLOAT(Types.FLOAT),
	REAL(Types.REAL),
	DOUBLE(Types.DOUBLE),
	NUMERIC(Types.NUMERIC),
	DECIMAL(Types.DECIMAL),
	CHAR(Types.CHAR),
	VARCHAR(Types.VARCHAR),
	LONGVARCHAR(Types.LONGVARCHAR),
	DATE(Types.DATE),
	TIME(Types.TIME),
	TIMESTAMP(Types.TIMESTAMP),
	BINARY(Types.BINARY),
	VARBINARY(Types.VARBINARY),
	LONGVARBINARY(Types.LONGVARBINARY),
	NULL(Types.NULL),
	OTHER(Types.OTHER),
	JAVA_OBJECT(Types.JAVA_OBJECT),
	DISTINCT(Types.DISTINCT),
	STRUCT(Types.STRUCT),
	ARRAY(Types.ARRAY),
	BLOB(Types.BLOB),
	CLOB(Types.CLOB),
	REF(Types.REF),
	DATALINK(Types.DATALINK),
	BOOLEAN(Types.BOOLEAN),
	ROWID(Types.ROWID),
	NCHAR(Types.NCHAR),
	NVARCHAR(Types.NVARCHAR),
	LONGNVARCHAR(Types.LONGNVARCHAR),
	NCLOB(Types.NCLOB),
	SQLXML(Types.SQLXML),
	REF_CURSOR(Types.REF_CURSOR),
	TIME_WITH_TIMEZONE(Types.TIME_WITH_TIMEZONE),
	TIMESTAMP_WITH_TIMEZONE(Types.TIMESTAMP_WITH_TIMEZONE);

	private final int m_typeCode;

	private JdbcType(int typeCode) {
		m_typeCode = typeCode;
	}

	/** @return The {@link Types} code. */
	public int getTypeCode() {
		return m_typeCode;
	}

	/**
	 * @param typeCode A {@link Types} code, as {@link java.sql.ResultSetMetaData#getColumnType(int)} gives it.
	 * @return Its type; OTHER for a code not known.
	 */
	public static JdbcType fromTypeCode(int typeCode) {
		for (JdbcType type : values()) {
			if (type.m_typeCode == typeCode) {
				return type;
			}
		}
		return OTHER;
	}
}
