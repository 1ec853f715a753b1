/*
 * Auth plug-in that checks whether an account lies inside its validity window, using a "not
 * before" and a "not after" date attribute of the principal. The constructor resolves each of the
 * two attributes once. It uses an explicitly configured local name, or failing that the single
 * data source attribute marked for that use, and keeps the result as a ValidAttr pair of local
 * name and map entry. At authentication time each resolved attribute is read from the principal,
 * decoded as an XML date and compared to the current time. An unresolved, missing or unreadable
 * date imposes no limit.
 */
package internal.osp.oidp.service.source.authplugin;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlDateInvalidException;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.exception.OSPAuthenticationException;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.CFGAuthPlugin;
import internal.osp.oidp.configuration.authsource.plugin.CFGDateValidityAuthPlugin;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.userstore.UserStoreAttributeMap;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthPlugin;
import internal.osp.oidp.service.source.DataSourceWithPluginSupport;
import internal.osp.oidp.service.source.DataSourceWithPluginSupport.AuthAttrInfo;
import internal.osp.oidp.service.source.DataSourceWithPluginSupport.AuthAttrUse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

public class DateValidityAuthPlugin implements AuthPlugin<NIDPPrincipal>
{
	/**
	 * Local name used when the not-before native attribute has no entry in the user store map. It
	 * is the class name followed by ".account-not-before-attr".
	 */
	private static final String LOCAL_NOT_BEFORE_ATTR_NAME =
			DateValidityAuthPlugin.class.getName() + '.' + "account-not-before-attr";

	/**
	 * Not-after counterpart of the default local name above; getNeededAttributes compares against
	 * it to decide what to request.
	 */
	private static final String LOCAL_NOT_AFTER_ATTR_NAME =
			DateValidityAuthPlugin.class.getName() + '.' + "account-not-after-attr";

	/**
	 * Either field may be null when its attribute could not be resolved, but the constructor fails
	 * unless at least one is set.
	 */
	private final ValidAttr m_notBeforeAttr;
	private final ValidAttr m_notAfterAttr;

	@SuppressWarnings("nls")
	public DateValidityAuthPlugin(final NIDPLogging logging, final CFGDateValidityAuthPlugin configuration,
			final UserStoreAttributeMap userStoreMap, final DataSourceWithPluginSupport dataSource) throws CoreException
	{
		m_notBeforeAttr = getValidAttrData(configuration.getNotBeforeLocalAttr(), LOCAL_NOT_BEFORE_ATTR_NAME,
				AuthAttrUse.AccountNotBefore, configuration, userStoreMap, dataSource);

		m_notAfterAttr = getValidAttrData(configuration.getNotAfterLocalAttr(), LOCAL_NOT_AFTER_ATTR_NAME,
				AuthAttrUse.AccountNotAfter, configuration, userStoreMap, dataSource);

		// With both attributes unresolved, authenticate would check nothing, so loading fails
		// instead.
		if (m_notBeforeAttr == null && m_notAfterAttr == null)
		{
			throw new CoreException(
					new LoggableMessage(
							"One or both of the account validity attribute types \"not before\" and \"not after\" must be explicitly "
									+ "specified or able to be determined from the data source configuration.",
							Level.SEVERE)); //$NON-NLS-1$
		}
	}

	protected ValidAttr getNotBeforeAttr()
	{
		return m_notBeforeAttr;
	}

	protected ValidAttr getNotAfterAttr()
	{
		return m_notAfterAttr;
	}

	/**
	 * Resolves one validity attribute for the given use. With a configured local name, that name
	 * must exist in the user store map, and its native name must match one of the data source
	 * attributes offered for this use; otherwise loading fails. Without a configured name,
	 * resolution succeeds only if exactly one candidate exists: zero or two candidates yield null
	 * rather than a guess.
	 */
	@SuppressWarnings("nls")
	private static ValidAttr getValidAttrData(final String localAttrName, final String defaultLocalName,
			final AuthAttrUse use, final CFGAuthPlugin configuration, final UserStoreAttributeMap userStoreMap,
			final DataSourceWithPluginSupport dataSource) throws CoreException
	{
		String localAttrNameFinal = null;
		UserStoreMapEntry attrMD = null;

		final Collection<? extends AuthAttrInfo> authAttrs = getAttrInfo(use, dataSource);
		if (StringUtil.isDefined(localAttrName))
		{
			UserStoreMapEntry existingMapEntry = userStoreMap.getEntry(localAttrName);
			if (existingMapEntry == null)
			{
				throw new CoreException(new LoggableMessage("The local attribute name '" + localAttrName
						+ "' specified by the configuration is not available in the authentication source attribute map.",
						Level.SEVERE)); //$NON-NLS-1$
			}

			AuthAttrInfo foundAttrInfo = null;
			for (final AuthAttrInfo authAttrInfo : authAttrs)
			{
				if (authAttrInfo.getName().equals(existingMapEntry.getNativeName()))
				{
					foundAttrInfo = authAttrInfo;
					break;
				}
			}

			if (foundAttrInfo == null || foundAttrInfo.getUse() != use)
			{
				throw new CoreException(
						new LoggableMessage(
								"The specified account date attribute '" + localAttrName
										+ "' is not supported as an account date attribute by the data source.", //$NON-NLS-1$ //$NON-NLS-2$
								Level.SEVERE));
			}

			localAttrNameFinal = localAttrName;
			attrMD = new UserStoreMapEntry(existingMapEntry);
		}
		else
		{
			if (authAttrs.size() != 1)
				return null;

			final AuthAttrInfo foundAttrInfo = authAttrs.iterator().next();
			// An unmapped native attribute gets the default local name and a new entry built from
			// its native name. A mapped one reuses the local name the map already assigns to that
			// native name.
			final UserStoreMapEntry existingMapEntry = userStoreMap.getEntryByNativeName(foundAttrInfo.getName());
			if (existingMapEntry == null)
			{
				localAttrNameFinal = defaultLocalName;
				attrMD = new UserStoreMapEntry(foundAttrInfo.getName(), false);
			}
			else
			{
				localAttrNameFinal = userStoreMap.getLocalNameFromNativeName(existingMapEntry.getNativeName());
				attrMD = new UserStoreMapEntry(existingMapEntry);
			}
		}

		return new ValidAttr(localAttrNameFinal, attrMD);
	}

	/**
	 * Filters the data source's available auth attributes down to those declared for the given
	 * use, keeping their order; the result may be empty.
	 */
	private static Collection<? extends AuthAttrInfo> getAttrInfo(final AuthAttrUse use,
			final DataSourceWithPluginSupport dataSource)
	{
		final Collection<AuthAttrInfo> authAttrs = new ArrayList<>();
		for (final AuthAttrInfo authAttrInfo : dataSource.getAvailableAuthAttrs())
		{
			if (authAttrInfo.getUse() == use)
				authAttrs.add(authAttrInfo);
		}
		return authAttrs;
	}

	public static CFGDateValidityAuthPlugin autoConfigure(final NIDPLogging logging,
			final UserStoreAttributeMap userStoreMap, final DataSourceWithPluginSupport dataSource)
	{
		CFGDateValidityAuthPlugin autoConfig = null;
		// Return non-null if the data source supports either account date attribute. The constructor
		// throws an exception if neither can be determined when the auth plugin is loaded.
		final Collection<? extends AuthAttrInfo> notBeforeAttrs =
				getAttrInfo(AuthAttrUse.AccountNotBefore, dataSource);
		final Collection<? extends AuthAttrInfo> notAfterAttrs =
				getAttrInfo(AuthAttrUse.AccountNotAfter, dataSource);
		// Mirrors the exactly-one rule of getValidAttrData: two candidates for one use and none
		// for the other yield null.
		if (notBeforeAttrs.size() == 1 || notAfterAttrs.size() == 1)
		{
			final String autoCfgDsId = AuthPluginUtil.getAutoId(dataSource, PasswordAuthPlugin.class);
			autoConfig = new CFGDateValidityAuthPlugin(autoCfgDsId, autoCfgDsId);
		}
		return autoConfig;
	}

	/**
	 * Both bounds are inclusive: the account is refused only when now is strictly before
	 * not-before or strictly after not-after. With now at 2000 ms, a not-after of 1000 ms fails
	 * the check, while a not-after of 2000 ms passes it.
	 */
	@Override
	public boolean authenticate(final NIDPAuthenticationService service, final NIDPSession session,
			final NIDPPrincipal principal, final Collection<? extends AuthFactor> factors)
			throws OSPAuthenticationException
	{
		boolean validatedSuccessfully = true;
		long now = System.currentTimeMillis();

		// Long.MIN_VALUE as the fallback means an absent not-before date can never reject.
		final long notBeforeDate = getDate(getNotBeforeAttr(), service, session, principal, Long.MIN_VALUE);
		if (now < notBeforeDate)
			validatedSuccessfully = false;

		// The not-after date is read only when the not-before check passed, which saves an
		// attribute lookup on failure.
		if (validatedSuccessfully)
		{
			final long notAfterDate = getDate(getNotAfterAttr(), service, session, principal, Long.MAX_VALUE);
			if (now > notAfterDate)
				validatedSuccessfully = false;
		}
		return validatedSuccessfully;
	}

	/**
	 * Reads the principal's attribute under the resolved local name and converts it to epoch
	 * milliseconds. A null ValidAttr, a missing attribute, an undefined string or an undecodable
	 * date all return defaultValue; the undecodable case also logs a warning that names the value.
	 */
	private static long getDate(final ValidAttr validAttr, final NIDPAuthenticationService service,
			final NIDPSession session, final NIDPPrincipal principal, final long defaultValue)
	{
		long date = defaultValue;
		if (validAttr != null)
		{
			AttributeSourceValue attrVal = principal.getAttribute(session, validAttr.getLocalName());
			if (attrVal != null)
			{
				String val = attrVal.getDataItemValue();
				if (StringUtil.isDefined(val))
				{
					try
					{
						date = XMLUtil.xmlDecodeDate(val).getTime();
					}
					catch (XmlDateInvalidException e)
					{
						LogEntry log = service.getLogging()
								.buildAuthenticationLog("Invalid date value '" + val + "'.", e, Level.WARNING);
						service.getLogging().log(log);
					}
				}
			}
		}
		return date;
	}

	/**
	 * Lists only attributes resolved under the default local names, since those are absent from
	 * the user store map and must be fetched for the plug-in; mapped attributes are left out. The
	 * returned collection cannot be modified.
	 */
	@Override
	public Collection<? extends Map.Entry<String, ? extends UserStoreMapEntry>> getNeededAttributes()
	{
		final Collection<Map.Entry<String, UserStoreMapEntry>> neededAttributes = new ArrayList<>();
		if (getNotBeforeAttr() != null && LOCAL_NOT_BEFORE_ATTR_NAME.equals(getNotBeforeAttr().getLocalName()))
		{
			neededAttributes.add(CollectionUtil.newEntry(getNotBeforeAttr().getLocalName(),
					getNotBeforeAttr().getAttrMD()));
		}

		if (getNotAfterAttr() != null && LOCAL_NOT_AFTER_ATTR_NAME.equals(getNotAfterAttr().getLocalName()))
		{
			neededAttributes.add(CollectionUtil.newEntry(getNotAfterAttr().getLocalName(),
					getNotAfterAttr().getAttrMD()));
		}
		return Collections.unmodifiableCollection(neededAttributes);
	}

	@Override
	public Collection<? extends CFGAuthPlugin.Operation> getOperations()
	{
		// The plug-in takes part only in the account-active check, not in factor validation.
		return Collections.singleton(CFGAuthPlugin.Operation.CheckAccountActive);
	}

	@Override
	public Collection<? extends AuthFactorDescription> getHandledFactors()
	{
		// Claims no authentication factors.
		return Collections.emptyList();
	}

	/**
	 * Returns a signature for this plug-in class.
	 */
	public static Signature getSignature()
	{
		return AuthPluginUtil.getSignature();
	}

	/**
	 * Pairs the local name a date value is read under with the map entry naming the native
	 * attribute.
	 */
	private static class ValidAttr
	{
		private final String m_localName;
		private final UserStoreMapEntry m_attrMD;

		@SuppressWarnings("hiding")
		ValidAttr(final String localName, final UserStoreMapEntry attrMD)
		{
			m_localName = localName;
			m_attrMD = attrMD;
		}

		public String getLocalName()
		{
			return m_localName;
		}

		public UserStoreMapEntry getAttrMD()
		{
			return m_attrMD;
		}

		@Override
		public String toString()
		{
			return getLocalName() + "->" + getAttrMD().getNativeName(); //$NON-NLS-1$
		}
	}
}
