// Replaces outside code: the one-algorithm policy of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jose;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * Allows only the given algorithm(s).
 */
public class SingleAlgValidator implements JOSEAlgValidator
{
    private final Collection<String> m_algs;

    public SingleAlgValidator(String... algs)
    {
        m_algs = new HashSet<String>(Arrays.asList(algs));
    }

    @Override
    public boolean validateAlgorithm(String alg)
    {
        return m_algs.contains(alg);
    }
}
