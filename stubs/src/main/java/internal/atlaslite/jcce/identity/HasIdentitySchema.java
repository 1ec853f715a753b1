// Replaces outside code: the "has an identity schema" interface of an identity schema library, written from its callers.
package internal.atlaslite.jcce.identity;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;

/**
 * A source of identity data that describes its attributes with a schema.
 */
public interface HasIdentitySchema
{
    IdentitySchema getSchema() throws CoreExceptionWithOutcome;
}
