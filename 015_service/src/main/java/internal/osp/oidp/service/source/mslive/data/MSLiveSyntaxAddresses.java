/*
 * Parses an addresses object holding optional personal and business sub-objects, formats each with
 * MSLiveSyntaxAddress, and returns their values together under one attribute, personal first.
 */
package internal.osp.oidp.service.source.mslive.data;

import internal.atlaslite.jcce.json.tree.JSONNode;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.source.IDataSourceAttributeSyntax;

import java.util.ArrayList;
import java.util.Collection;

public class MSLiveSyntaxAddresses	implements	IDataSourceAttributeSyntax
{
	private	static	final	String			CONTAINER_NAME_PERSONAL		=	"personal";
	private	static	final	String			CONTAINER_NAME_BUSINESS		=	"business";

	@Override
	public AttributeSourceValue	parse(JSONNode node, String attrName)
	{
		if (node.isObject())
		{
			AttributeSourceValue personal	= null;
			AttributeSourceValue business	= null;

			JSONNode child	=	node.getChild(CONTAINER_NAME_PERSONAL);
			// A sub-object that is missing or is not a JSON object is skipped.
			if ((null != child) && child.isObject())
			{
				personal	=	(new MSLiveSyntaxAddress()).parse(child, attrName);
			}

			child	=	node.getChild(CONTAINER_NAME_BUSINESS);
			if ((null != child) && child.isObject())
			{
				business	=	(new MSLiveSyntaxAddress()).parse(child, attrName);
			}

			Collection<String> values	=	new ArrayList<String>();

			if (null != personal)
			{
				values.addAll(personal.getDataItemValues());
			}
			if (null != business)
			{
				values.addAll(business.getDataItemValues());
			}

			// With neither sub-object the value holds an empty list; a non-object input node gives
			// null instead.
			return(new AttributeSourceValue(attrName, values));
		}
		return(null);
	}
}
