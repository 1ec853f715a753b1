// Replaces outside code: the identity schema interface of an identity schema library, written from its callers.
package internal.atlaslite.jcce.identity;

import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;

import java.util.Collection;

/**
 * The attributes of an identity data source: their value types (as an evaluation schema) and
 * which attributes hold which kind of identity data.
 */
public interface IdentitySchema extends EvaluationSchema
{
    /** The classifier of the attribute, or null when it is not classified. */
    IdentityDataClassifier getClassifier(String attrName);

    /**
     * The attributes classified as the given kind of identity data, in order of preference. (The
     * type parameter lets callers take the result as a collection of String while implementations
     * return a collection of some String type.)
     */
    <T extends String> Collection<T> getAttributes(IdentityDataClassifier classifier);
}
