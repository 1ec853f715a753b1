// Replaces outside code: internal.atlaslite.jcce.logging.driver.shared.impl.FieldNameFormatConfiguration, written from its callers.
package internal.atlaslite.jcce.logging.driver.shared.impl;

import internal.atlaslite.jcce.logging.entry.FieldNameFormat;

/**
 * Settings shared by the drivers for naming fields.
 */
public final class FieldNameFormatConfiguration
{
	/** The field name format used when none is configured. */
	public static final FieldNameFormat FIELD_NAME_FORMAT_DEFAULT = FieldNameFormat.READABLE;

	private FieldNameFormatConfiguration()
	{
	}
}
