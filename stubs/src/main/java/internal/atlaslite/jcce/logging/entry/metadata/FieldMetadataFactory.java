// Replaces outside code: internal.atlaslite.jcce.logging.entry.metadata.FieldMetadataFactory, written from its callers.
package internal.atlaslite.jcce.logging.entry.metadata;

import internal.atlaslite.jcce.logging.entry.FieldIdentifiers;
import internal.atlaslite.jcce.logging.entry.IField;

import java.util.Date;
import java.util.Map;

/**
 * Makes field metadata; only the value types a log entry can render are accepted.
 */
public final class FieldMetadataFactory
{
	private FieldMetadataFactory()
	{
	}

	/**
	 * @return the metadata, or null when the type is not one of String, Number, Boolean, Date,
	 *         Enum or Map.
	 */
	public static FieldMetadata create(IField field, FieldIdentifiers identifiers, Class<?> type)
	{
		if (type == null || identifiers == null)
			return null;
		if (String.class == type || Number.class.isAssignableFrom(type) || Boolean.class == type || Date.class == type
				|| type.isEnum() || Map.class.isAssignableFrom(type))
			return new FieldMetadata(field, identifiers, type);
		return null;
	}
}
