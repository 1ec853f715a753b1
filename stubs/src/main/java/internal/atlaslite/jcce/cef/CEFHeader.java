// Replaces outside code: internal.atlaslite.jcce.cef.CEFHeader, written from its callers.
package internal.atlaslite.jcce.cef;

/**
 * The header fields of a Common Event Format (CEF) message.
 */
public interface CEFHeader
{
	String getDeviceVendor();

	String getDeviceProduct();

	String getDeviceVersion();

	/** @return the id of the kind of event. */
	String getDeviceEventClassId();

	/** @return the readable name of the event. */
	String getName();

	/** @return the severity, a number 0-10 or one of Low, Medium, High, Very-High. */
	String getSeverity();
}
