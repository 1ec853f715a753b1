// Replaces outside code: the library's member of a pool of servers, written from its callers.
package internal.atlaslite.jcce.pool.server;

import internal.atlaslite.jcce.enumerations.TernaryValue;

/**
 * A server in a pool of servers that share the load.
 */
public interface ServerPoolMember
{
	/** @return The share of the load this server is configured to take. */
	int getConfiguredLoadFactor();

	/** @return Whether the server answers: TRUE, FALSE, or UNDEFINED when it cannot be told. */
	TernaryValue performHeartbeat();

	/** Tells that a connection to this server was made. */
	void reportConnection();
}
