// Replaces outside code: internal.atlaslite.jcce.delivery.HasToOctetString, written from its callers.
package internal.atlaslite.jcce.delivery;

/**
 * A record that can be stored as octets.
 */
public interface HasToOctetString
{
	byte[] toOctetString();
}
