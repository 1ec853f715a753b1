/*
 * Pairs a provider id with a persistent identifier and maps the pair to an element: the provider
 * goes in the pid attribute and the identifier in the element text. Both fields are final and set
 * only by the constructors. Equality and hashing use just these two strings.
 */
package internal.osp.oidp.service.source.usertrust;

import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UTSSAMLPersistentId
	extends XMLBase
	implements HasId
{
	private static final String TAG_NAME = "sid";

	private static final String ATTR_PROVIDER_ID = "pid";

	private static final XMLBaseFactory<UTSSAMLPersistentId> FACTORY = new UTSBaseFactory<UTSSAMLPersistentId>(
		TAG_NAME
		)
	{
		@Override
		public UTSSAMLPersistentId newInstance(
			final Element elt
			)
		{
			return new UTSSAMLPersistentId(
				elt
				);
		}
	};
	public static XMLBaseFactory<UTSSAMLPersistentId> getFactory()
	{
		return FACTORY;
	}

	private final String m_providerId;
	private final String m_id;

	public UTSSAMLPersistentId(
		final String providerId,
		final String id
		)
	{
		super(
			TAG_NAME,
			UTSConstants.UTS_NS
			);

		m_providerId = providerId;
		m_id = id;
	}
	/**
	 * Copies both strings through the getters and lets the base class copy its own state.
	 */
	public UTSSAMLPersistentId(
		final UTSSAMLPersistentId other
		)
	{
		super(
			other
			);

		m_providerId = other.getProviderId(
			);
		m_id = other.getId(
			);
	}
	private UTSSAMLPersistentId(
		final Element elt
		)
	{
		super(
			elt
			);

		m_providerId = XMLUtil.getAttributeNS(
			elt,
			Namespace.NULL,
			ATTR_PROVIDER_ID
			);
		// The identifier is the element's text, not an attribute, matching what createElement
		// writes.
		m_id = XMLUtil.getText(
			elt
			);
	}

	@Override
	public String getId(
		)
	{
		return m_id;
	}

	public String getProviderId(
		)
	{
		return m_providerId;
	}

	/**
	 * Uses only the provider and identifier, matching equals, which ignores the base state.
	 */
	@Override
	public int hashCode(
		)
	{
		// Seeding with 0 instead of the base hash puts two ids with equal strings but different
		// base state in the same bucket.
		return (
			HashCodeUtil.hash(
				HashCodeUtil.hash(
					0,
					getProviderId(
						)
					),
				getId(
					)
				)
			);
	}

	@Override
	public boolean equals(
		final Object o
		)
	{
		// Only instances of this class or its subclasses can match; any other type, including
		// null, yields false.
		if (this == o)
		{
			return true;
		}

		if (o instanceof UTSSAMLPersistentId)
		{
			return (
				StringUtil.areReferencesEqual(
					getProviderId(
						),
					((UTSSAMLPersistentId)o).getProviderId(
						)
					) &&
				StringUtil.areReferencesEqual(
					getId(
						),
					((UTSSAMLPersistentId)o).getId(
						)
					)
				);
		}

		return false;
	}

	@Override
	public Element createElement(
		final Document doc
		)
	{
		final Element elt = super.createElement(
			doc
			);

		// The provider goes to the pid attribute and the identifier to the element text, mirroring
		// what the element constructor reads.
		XMLUtil.setAttributeNS(
			elt,
			Namespace.NULL,
			ATTR_PROVIDER_ID,
			getProviderId(
				)
			);

		XMLUtil.setText(
			elt,
			getId(
				)
			);

		return elt;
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

		// Both values are printed one level deeper than the base output.
		StringUtil.toString(
			result,
			"Provider",
			getProviderId(
				),
			indent + 1
			);

		StringUtil.toString(
			result,
			"Identifier",
			getId(
				),
			indent + 1
			);

		return result;
	}
}
