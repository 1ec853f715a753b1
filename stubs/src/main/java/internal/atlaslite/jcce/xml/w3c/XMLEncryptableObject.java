// Replaces outside code: the library's interface for objects whose XML can be encrypted, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

/**
 * An object whose element may be encrypted (e.g. a SAML assertion, attribute or name id); it
 * writes the element that gets encrypted.
 */
public interface XMLEncryptableObject extends CanAppend
{
}
