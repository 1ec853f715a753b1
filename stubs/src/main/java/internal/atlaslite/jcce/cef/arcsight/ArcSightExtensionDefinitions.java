// Replaces outside code: internal.atlaslite.jcce.cef.arcsight.ArcSightExtensionDefinitions, written from its callers.
package internal.atlaslite.jcce.cef.arcsight;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Definitions of the CEF format as read by ArcSight: the version, the time format, and the
 * custom extension fields with the label fields that name them (cs1 with cs1Label, ...).
 */
public interface ArcSightExtensionDefinitions
{
	/** The CEF version written in the header. */
	int CEF_VERSION = 0;

	/** The format of time values in extension fields. */
	String DATE_FORMAT = "MMM dd yyyy HH:mm:ss.SSS zzz";

	/** Each custom extension field with the field that holds its label. */
	Map<String, String> CUSTOM_FIELDS_TO_LABELS = Collections.unmodifiableMap(Labels.build());

	/** The label fields of the custom extension fields. */
	Collection<String> CUSTOM_LABEL_FIELDS = Collections.unmodifiableCollection(CUSTOM_FIELDS_TO_LABELS.values());

	/** Builds the custom field table. */
	final class Labels
	{
		private Labels()
		{
		}

		static Map<String, String> build()
		{
			Map<String, String> m = new LinkedHashMap<String, String>();
			for (int i = 1; i <= 6; i++)
				m.put("cs" + i, "cs" + i + "Label");
			for (int i = 1; i <= 3; i++)
				m.put("cn" + i, "cn" + i + "Label");
			for (int i = 1; i <= 4; i++)
			{
				m.put("cfp" + i, "cfp" + i + "Label");
				m.put("c6a" + i, "c6a" + i + "Label");
			}
			for (int i = 1; i <= 2; i++)
			{
				m.put("deviceCustomDate" + i, "deviceCustomDate" + i + "Label");
				m.put("flexString" + i, "flexString" + i + "Label");
			}
			m.put("flexDate1", "flexDate1Label");
			return m;
		}
	}
}
