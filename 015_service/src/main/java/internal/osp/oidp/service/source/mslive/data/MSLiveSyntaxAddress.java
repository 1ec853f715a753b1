/*
 * Turns one JSON address object into a single multi-line text value for the given attribute. Only
 * children that are JSON strings are taken; missing or non-string fields are treated as absent.
 * The lines are street, second street, a combined city, state and postal code line, then region,
 * and each ends in a newline.
 */
package internal.osp.oidp.service.source.mslive.data;

import internal.atlaslite.jcce.json.tree.JSONNode;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.source.IDataSourceAttributeSyntax;

public class MSLiveSyntaxAddress
	implements	IDataSourceAttributeSyntax
{
	private	static	final	String			FIELD_NAME_STREET			=	"street";
	private	static	final	String			FIELD_NAME_STREET_TWO		=	"street_2";
	private	static	final	String			FIELD_NAME_CITY				=	"city";
	private	static	final	String			FIELD_NAME_STATE			=	"state";
	private	static	final	String			FIELD_NAME_POSTALCODE		=	"postal_code";
	private	static	final	String			FIELD_NAME_REGION			=	"region";

	@Override
	public AttributeSourceValue	parse(JSONNode node, String attrName)
	{
		// A non-object node gives null; an object with none of the fields still gives a value,
		// holding an empty string.
		if (node.isObject())
		{
			String	street	= null;
			String	street2	= null;
			String	city	= null;
			String	state	= null;
			String	zip		= null;
			String	region	= null;
			JSONNode	nodeStreet	=	node.getChild(FIELD_NAME_STREET);
			if ((null != nodeStreet) && nodeStreet.isString())
			{
				street	= nodeStreet.getString();
			}
			JSONNode	nodeStreet2	=	node.getChild(FIELD_NAME_STREET_TWO);
			if ((null != nodeStreet2) && nodeStreet2.isString())
			{
				street2	= nodeStreet2.getString();
			}
			JSONNode	nodeCity	=	node.getChild(FIELD_NAME_CITY);
			if ((null != nodeCity) && nodeCity.isString())
			{
				city	= nodeCity.getString();
			}
			JSONNode	nodeState	=	node.getChild(FIELD_NAME_STATE);
			if ((null != nodeState) && nodeState.isString())
			{
				state	= nodeState.getString();
			}
			JSONNode	nodeZip	=	node.getChild(FIELD_NAME_POSTALCODE);
			if ((null != nodeZip) && nodeZip.isString())
			{
				zip		= nodeZip.getString();
			}
			JSONNode	nodeRegion	=	node.getChild(FIELD_NAME_REGION);
			if ((null != nodeRegion) && nodeRegion.isString())
			{
				region		= nodeRegion.getString();
			}
			StringBuilder buf = new StringBuilder();
			if (null != street)
			{
				buf.append(street).append("\n");
			}
			if (null != street2)
			{
				buf.append(street2).append("\n");
			}
			// The city line puts a comma and space before the state, and a single space before the
			// postal code, only when something precedes them; for city Paris and postal code 75001
			// with no state it reads Paris 75001.
			boolean hasCity = (null != city);
			boolean hasState = (null != state);
			boolean hasZip = (null != zip);
			if (hasCity)
			{
				buf.append(city);
			}
			if (hasState)
			{
				if (hasCity)
				{
					buf.append(", ");
				}
				buf.append(state);
			}

			if (hasZip)
			{
				if (hasCity || hasState)
				{
					buf.append(" ");
				}
				buf.append(zip);
			}
			// The line break is added once, and only if any of the three parts was present, so an
			// address with none of them gets no blank line.
			if (hasCity || hasState || hasZip)
			{
				buf.append("\n");
			}
			if (null != region)
			{
				buf.append(region).append("\n");
			}
			return(new AttributeSourceValue(attrName, buf.toString()));
		}
		return(null);
	}
}
