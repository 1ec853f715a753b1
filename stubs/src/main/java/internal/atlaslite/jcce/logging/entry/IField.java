// Replaces outside code: internal.atlaslite.jcce.logging.entry.IField, written from its callers.
package internal.atlaslite.jcce.logging.entry;

import internal.atlaslite.jcce.logging.entry.metadata.FieldMetadata;

/**
 * A field of a log entry.
 */
public interface IField
{
	String getIdentifier(FieldNameFormat format);

	IFieldGroup getGroup();

	/** @return the type of the field's values. */
	Class<?> getType();

	FieldMetadata getMetadata();
}
