// Replaces outside code: the algorithm policy interface of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jose;

/**
 * Decides whether an algorithm named in a JOSE header ("alg" or "enc") may be used.
 */
public interface JOSEAlgValidator
{
    boolean validateAlgorithm(String alg);
}
