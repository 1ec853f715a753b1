// Replaces outside code: the operand node of an expression library's expression tree, written from its callers.
package internal.atlaslite.jcce.expressions.select.tree;

/**
 * A node that can stand as the operand of an operator. Constants and attributes are the leaf
 * operands ({@link ExpValueOperand}); comparisons and logical nodes are operands of the logical
 * operators above them.
 */
public abstract class ExpOperand extends ExpNode
{
    ExpOperand()
    {
    }

    @Override
    public abstract ExpOperand copy();
}
