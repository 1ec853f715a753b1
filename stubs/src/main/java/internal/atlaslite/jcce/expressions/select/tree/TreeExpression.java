// Replaces outside code: the tree-backed select expression of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.tree;

import internal.atlaslite.jcce.expressions.select.MatchingExpression;

import java.util.Collection;

/**
 * A select (and matching) expression held as a tree of {@link ExpNode}s.
 */
public class TreeExpression implements MatchingExpression
{
    private final ExpNode m_root;

    public TreeExpression(ExpNode root)
    {
        if (root == null)
        {
            throw new IllegalArgumentException("An expression needs a root node");
        }
        m_root = root;
    }

    /** The root of the tree. */
    public ExpNode getRoot()
    {
        return m_root;
    }

    @Override
    public Collection<Collection<String>> getSourceAttributeNames()
    {
        return ExpNode.toCollections(m_root.getAttributeNameSets(true));
    }

    @Override
    public Collection<Collection<String>> getTargetAttributeNames()
    {
        return ExpNode.toCollections(m_root.getAttributeNameSets(false));
    }

    @Override
    public TreeExpression copyOf()
    {
        return new TreeExpression(m_root.copy());
    }

    @Override
    public boolean equals(Object other)
    {
        return (other != null) && (other.getClass() == getClass()) && toString().equals(other.toString());
    }

    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        return m_root.toString();
    }
}
