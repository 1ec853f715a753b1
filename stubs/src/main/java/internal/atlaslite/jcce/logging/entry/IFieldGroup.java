// Replaces outside code: internal.atlaslite.jcce.logging.entry.IFieldGroup, written from its callers.
package internal.atlaslite.jcce.logging.entry;

import java.util.Collection;

/**
 * A named group of log fields.
 */
public interface IFieldGroup
{
	String getIdentifier(FieldNameFormat format);

	Collection<IField> getGroupMembers();
}
