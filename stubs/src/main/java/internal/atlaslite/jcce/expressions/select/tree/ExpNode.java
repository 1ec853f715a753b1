// Replaces outside code: the expression tree node of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.tree;

import internal.atlaslite.jcce.expressions.select.Expression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A node of the tree form of a select expression. Trees are built with a {@link TreeFactory} and
 * wrapped into an expression with {@link TreeFactory#fromTree(ExpNode)}.
 */
public abstract class ExpNode implements Expression
{
    ExpNode()
    {
    }

    /** A deep copy of the node. */
    public abstract ExpNode copy();

    /**
     * The alternative sets of source (or target) attribute names the node needs: each set is
     * enough on its own.
     */
    abstract Set<Set<String>> getAttributeNameSets(boolean source);

    /** Appends the text form of the node. */
    public abstract StringBuilder buildString(StringBuilder sb);

    @Override
    public String toString()
    {
        return buildString(new StringBuilder()).toString();
    }

    /** Every combination of one set of each of the two alternatives (the names needed by both). */
    static Set<Set<String>> combine(Set<Set<String>> left, Set<Set<String>> right)
    {
        Set<Set<String>> result = new LinkedHashSet<Set<String>>();
        for (Set<String> l : left)
        {
            for (Set<String> r : right)
            {
                Set<String> set = new LinkedHashSet<String>(l);
                set.addAll(r);
                result.add(set);
            }
        }
        return result;
    }

    /** The single alternative that needs no names. */
    static Set<Set<String>> none()
    {
        Set<Set<String>> result = new LinkedHashSet<Set<String>>();
        result.add(new LinkedHashSet<String>());
        return result;
    }

    /** The alternatives as the callers see them: empty when no names are needed at all. */
    static Collection<Collection<String>> toCollections(Set<Set<String>> sets)
    {
        if ((sets.size() == 1) && sets.iterator().next().isEmpty())
        {
            return Collections.emptyList();
        }
        Collection<Collection<String>> result = new ArrayList<Collection<String>>(sets.size());
        for (Set<String> set : sets)
        {
            result.add(Collections.unmodifiableSet(set));
        }
        return Collections.unmodifiableCollection(result);
    }
}
