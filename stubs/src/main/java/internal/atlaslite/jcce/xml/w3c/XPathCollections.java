// Replaces outside code: the library's helper that evaluates XPath expressions to node lists, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates compiled XPath expressions into collections.
 */
public final class XPathCollections
{
	private XPathCollections()
	{
	}

	/**
	 * @param context The context node.
	 * @param expression An expression that selects nodes.
	 * @return The selected nodes in document order.
	 * @throws IllegalArgumentException When the expression does not select nodes.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Node> Collection<T> newCollection(Node context, XPathExpression expression)
	{
		try
		{
			NodeList nodes = (NodeList) expression.evaluate(context, XPathConstants.NODESET);
			Collection<T> result = new ArrayList<>(nodes.getLength());
			for (int i = 0; i < nodes.getLength(); i++)
			{
				result.add((T) nodes.item(i));
			}
			return result;
		}
		catch (XPathExpressionException e)
		{
			throw new IllegalArgumentException("XPath expression does not select nodes.", e);
		}
	}
}
