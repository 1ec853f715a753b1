// Replaces outside code: internal.atlaslite.jcce.logging.HasAuthTrackingId, written from its callers.
package internal.atlaslite.jcce.logging;

/**
 * Supplies the tracking id of the authentication being served, put in every log entry.
 */
public interface HasAuthTrackingId
{
	/** @return the tracking id, or null when there is none. */
	String getAuthTrackingId();
}
