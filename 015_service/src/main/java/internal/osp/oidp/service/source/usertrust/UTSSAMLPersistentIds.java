package internal.osp.oidp.service.source.usertrust;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.ConfigXmlIdCollection;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.principal.store.InstanceData;
import internal.osp.oidp.service.principal.store.InstanceDataFactory;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collection of SAML persistent identifiers, one per identity provider when filled through
 * setPersistentId.
 */
public class UTSSAMLPersistentIds
	extends ConfigXmlIdCollection<UTSSAMLPersistentId>
	implements InstanceData<UTSSAMLPersistentIds>
{
	private static final String TAG_NAME = "sids";

	private static final UTSInstanceDataFactory<UTSSAMLPersistentIds> FACTORY = new UTSInstanceDataFactory<UTSSAMLPersistentIds>(
		TAG_NAME,
		UTSSAMLPersistentIds.class
		)
	{
		@Override
		public UTSSAMLPersistentIds newInstance(
			final Element elt
			)
		{
			return new UTSSAMLPersistentIds(
				elt
				);
		}
	};
	public static UTSInstanceDataFactory<UTSSAMLPersistentIds> getFactory()
	{
		return FACTORY;
	}

	public UTSSAMLPersistentIds()
	{
		super(
			TAG_NAME,
			UTSConstants.UTS_NS
			);
	}
	public UTSSAMLPersistentIds(
		final UTSSAMLPersistentIds other
		)
	{
		super(
			other
			);
	}
	private UTSSAMLPersistentIds(
		final Element elt
		)
	{
		super(
			elt
			);
	}

	protected XMLBaseFactory<UTSSAMLPersistentId> getItemFactory(
		)
	{
		return UTSSAMLPersistentId.getFactory(
			);
	}

	/**
	 * Returns the identifier of the first entry for providerId, or null when none exists or
	 * providerId is not defined.
	 */
	public String findPersistentId(
		final String providerId
		)
	{
		if (StringUtil.isDefined(
			providerId
			))
		{
			for (final UTSSAMLPersistentId sid : getValues(
				))
			{
				if (providerId.equals(
					sid.getProviderId(
						)
					))
				{
					return sid.getId(
						);
				}
			}
		}

		// The identity provider isn't registered.
		return null;
	}

	/**
	 * Note the argument order: identifier first, provider second. Nothing changes if either is not
	 * defined; otherwise the provider's old entries are replaced by one new entry.
	 */
	public void setPersistentId(
		final String id,
		final String providerId
		)
	{
		if (StringUtil.isDefined(
			id
			) && StringUtil.isDefined(
				providerId
				))
		{
			// Remove the persistent identifier, if exist, for the given identity provider. Addition
			// of one will result in just one.
			removePersistentId(
				providerId
				);

			// Add a new persistent identifier for the given identity provider.
			addValue(
				new UTSSAMLPersistentId(
					providerId,
					id
					)
				);
		}
	}

	/**
	 * Removes every entry for providerId, not just the first, and returns the first one removed,
	 * or null if nothing matched.
	 */
	public UTSSAMLPersistentId removePersistentId(
		final String providerId
		)
	{
		if (StringUtil.isDefined(
			providerId
			))
		{
			// Save the persistent identifier for the given identity provider, if it exists.
			Collection<UTSSAMLPersistentId> sids = null;
			// Matches are collected first and removed afterwards so the collection is not changed
			// while it is being iterated.
			for (final UTSSAMLPersistentId sid : getValues(
				))
			{
				if (providerId.equals(
					sid.getProviderId(
						)
					))
				{
					// The list is created only once a match turns up, so a call with no match
					// allocates nothing.
					if (sids == null)
					{
						sids = new ArrayList<UTSSAMLPersistentId>(
							);
					}

					// Save the persistent identifier to be removed later.
					sids.add(
						sid
						);
				}
			}

			if (sids != null)
			{
				// Remove the saved persistent identifier for the given identity provider.
				for (final UTSSAMLPersistentId sid : sids)
				{
					removeValue(
						sid
						);
				}

				// Finally, return the first removed persistent identifier for the given identity provider.
				return CollectionUtil.getFirst(
					sids
					);
			}
		}

		// The identity provider isn't registered.
		return null;
	}

	@Override
	public String getDataName(
		)
	{
		return getFactory(
			).getDataName(
				);
	}

	@Override
	public QName getXmlName(
		)
	{
		return getFactory(
			).getQName(
				);
	}

	@Override
	public Element toXml(
		final Document doc
		)
	{
		return createElement(
			doc
			);
	}

	@Override
	public InstanceDataFactory<? extends UTSSAMLPersistentIds> getInstanceFactory(
		)
	{
		return getFactory(
			);
	}
}
