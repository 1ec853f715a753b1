/*
 * Holds one user's answer for an OAuth client: a client id plus sorted lists of granted and denied
 * integer ids. It converts this to and from an XML element that carries the three values as
 * attributes. Both constructors go through the same setters, so ids parsed from XML are filtered
 * and sorted exactly like ids passed in code. createElement writes comma-joined lists that the
 * element constructor parses back.
 */
package internal.osp.oidp.service.source.usertrust;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UTSOAuthUserAnswer
	extends XMLBase
{
	private static final String TAG_NAME = "OAuthUserAnswer";

	private static final String ATTR_APP_REF_ID = "appRefId";
	private static final String ATTR_GRANTED_IDS = "grantedIds";
	private static final String ATTR_DENIED_IDS = "deniedIds";

	/**
	 * Parser that the answers collection uses to rebuild each child element through the private
	 * element constructor.
	 */
	private static final XMLBaseFactory<UTSOAuthUserAnswer> FACTORY = new UTSBaseFactory<UTSOAuthUserAnswer>(
		TAG_NAME
		)
	{
		@Override
		public UTSOAuthUserAnswer newInstance(
			final Element elt
			)
		{
			return new UTSOAuthUserAnswer(
				elt
				);
		}
	};
	public static XMLBaseFactory<UTSOAuthUserAnswer> getFactory()
	{
		return FACTORY;
	}

	private final String m_clientId;
	private final List<Integer> m_grantedIds = new ArrayList<Integer>();
	private final List<Integer> m_deniedIds = new ArrayList<Integer>();

	public UTSOAuthUserAnswer(
		final String clientId,
		final Collection<? extends Integer> grantedIds,
		final Collection<? extends Integer> deniedIds
		)
	{
		super(
			TAG_NAME,
			UTSConstants.UTS_NS
			);

		m_clientId = clientId;

		setGrantedIds(
			grantedIds
			);

		setDeniedIds(
			deniedIds
			);
	}
	private UTSOAuthUserAnswer(
		final Element elt
		)
	{
		super(
			elt
			);

		// The client id comes from the appRefId attribute, the same attribute createElement writes
		// it to.
		m_clientId = XMLUtil.getAttributeNS(
			elt,
			Namespace.NULL,
			ATTR_APP_REF_ID
			);

		setGrantedIds(
			StringUtil.fromIntegerList(
				XMLUtil.getAttributeNS(
					elt,
					Namespace.NULL,
					ATTR_GRANTED_IDS
					),
				","
				)
			);

		setDeniedIds(
			StringUtil.fromIntegerList(
			XMLUtil.getAttributeNS(
				elt,
				Namespace.NULL,
				ATTR_DENIED_IDS
				),
				","
				)
			);
	}

	public String getClientId(
		)
	{
		return m_clientId;
	}

	public Collection<? extends Integer> getGrantedIds(
		)
	{
		// Read-only view of the live list, so later setter calls show through it.
		return Collections.unmodifiableCollection(
			m_grantedIds
			);
	}
	public void setGrantedIds(
		final Collection<? extends Integer> grantedIds
		)
	{
		// Replaces rather than merges. The list is emptied first, negative ids are dropped,
		// duplicates are kept and the result is sorted, so input 4,-1,2,4 becomes 2,4,4. Each
		// element is unboxed to int, so a null element throws.
		m_grantedIds.clear(
			);

		if (!CollectionUtil.isEmpty(
			grantedIds
			))
		{
			for (final int id : grantedIds)
			{
				if (id >= 0)
				{
					m_grantedIds.add(
						id
						);
				}
			}

			Collections.sort(
				m_grantedIds
				);
		}
	}
	public void addGrantedId(
		final int grantedId
		)
	{
		if (grantedId >= 0)
		{
			// Ids already granted are skipped, so repeated calls add no duplicates; sorting keeps
			// the list ascending.
			if (!getGrantedIds(
				).contains(
					grantedId
					))
			{
				m_grantedIds.add(
					grantedId
					);

				Collections.sort(
					m_grantedIds
					);
			}

			// Granting an id always withdraws any denial of it, even when the id was already
			// granted. Integer.valueOf selects remove(Object) rather than remove by index: with
			// granted 2,5 and denied 3,7, adding 3 gives granted 2,3,5 and denied 7.
			m_deniedIds.remove(
				Integer.valueOf(
					grantedId
					)
				);
		}
	}

	public Collection<? extends Integer> getDeniedIds(
		)
	{
		return Collections.unmodifiableCollection(
			m_deniedIds
			);
	}
	public void setDeniedIds(
		final Collection<? extends Integer> deniedIds
		)
	{
		m_deniedIds.clear(
			);

		if (!CollectionUtil.isEmpty(
			deniedIds
			))
		{
			for (final int id : deniedIds)
			{
				if (id >= 0)
				{
					m_deniedIds.add(
						id
						);
				}
			}

			Collections.sort(
				m_deniedIds
				);
		}
	}

	@Override
	public Element createElement(
		final Document doc
		)
	{
		final Element elt = super.createElement(
			doc
			);

		XMLUtil.setAttributeNS(
			elt,
			Namespace.NULL,
			ATTR_APP_REF_ID,
			getClientId(
				)
			);

		// Lists are joined with a comma, the same separator passed to fromIntegerList when
		// reading.
		XMLUtil.setAttributeNS(
			elt,
			Namespace.NULL,
			ATTR_GRANTED_IDS,
			StringUtil.toSingleString(
				getGrantedIds(
					),
				","
				)
			);

		XMLUtil.setAttributeNS(
			elt,
			Namespace.NULL,
			ATTR_DENIED_IDS,
			StringUtil.toSingleString(
				getDeniedIds(
					),
				","
				)
			);

		return elt;
	}

	@Override
	public int hashCode(
		)
	{
		// The base hash and the client id are combined first, then both lists are folded in with
		// hashIgnoreOrder; these are the same values equals compares.
		return (
			HashCodeUtil.hashIgnoreOrder(
				HashCodeUtil.hashIgnoreOrder(
					HashCodeUtil.hash(
						super.hashCode(
							),
						getClientId(
							)
						),
					getGrantedIds(
						)
					),
				getDeniedIds(
					)
				)
			);
	}

	@Override
	public boolean equals(
		final Object o
		)
	{
		// The base comparison runs first; after it, the client id and both id lists must match.
		return (
			super.equals(
				o
				) &&
			(o instanceof UTSOAuthUserAnswer) &&

			StringUtil.areReferencesEqual(
				getClientId(
					),
				((UTSOAuthUserAnswer)o).getClientId(
					)
				) &&
			CollectionUtil.equals(
				getGrantedIds(
					),
				((UTSOAuthUserAnswer)o).getGrantedIds(
					)
				) &&
			CollectionUtil.equals(
				getDeniedIds(
					),
				((UTSOAuthUserAnswer)o).getDeniedIds(
					)
				)
			);
	}

	@Override
	public StringBuilder buildString(
		final StringBuilder sb,
		final int indent
		)
	{
		final StringBuilder result = super.buildString(
			sb,
			indent
			);

		StringUtil.toString(
			result,
			"OAuth client identifier",
			getClientId(
				),
			indent + 1
			);

		StringUtil.toString(
			result,
			"Granted auth grant identifiers",
			StringUtil.toSingleString(
				getGrantedIds(
					),
				","
				),
			indent + 1
			);

		StringUtil.toString(
			result,
			"Denied auth grant identifiers",
			StringUtil.toSingleString(
				getDeniedIds(
					),
				","
				),
			indent + 1
			);

		return result;
	}
}
