// Replaces outside code: the library's cardinality of a schema child element, written from its callers.
package internal.atlaslite.jcce.enumerations;

/**
 * How often a child element may occur.
 */
public enum Cardinality
{
	ZEROORONE,
	ZEROORMORE,
	ONEORMORE;
}
