/*
 * Auth plug-in that validates a password factor against the password data stored on the principal.
 * The constructor picks the data source's first suitable password attribute and records whether it
 * holds a salted hash and which digest applies. It then binds that attribute to a local attribute
 * name. authenticate reads every stored value under that name and compares the supplied password
 * in the matching form, returning on the first match. Password attributes the user store map does
 * not cover are requested through getNeededAttributes under a default local name.
 */
package internal.osp.oidp.service.source.authplugin;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.crypto.PasswordHash;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.encoding.HashDigests;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.exception.OSPAuthenticationException;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.CFGAuthPlugin;
import internal.osp.oidp.configuration.authsource.plugin.CFGPasswordAuthPlugin;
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

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

public class PasswordAuthPlugin implements AuthPlugin<NIDPPrincipal>
{
	/**
	 * Local name used when the user store map has no entry for the native password attribute;
	 * getNeededAttributes checks for it.
	 */
	private static final String LOCAL_PASSWORD_ATTR_NAME =
			PasswordAuthPlugin.class.getName() + '.' + "password-attr"; //$NON-NLS-1$

	private final String m_localPasswordAttrName;
	private final UserStoreMapEntry m_nativePasswordAttrMD;

	/**
	 * True only for PBKDF2 data. In that case m_algorithm is null, and a salted verifier replaces
	 * the digest comparison.
	 */
	private final boolean m_saltedHash;
	private final HashAlgorithm m_algorithm;

	@SuppressWarnings("nls")
	public PasswordAuthPlugin(final NIDPLogging logging, final CFGPasswordAuthPlugin configuration,
			final UserStoreAttributeMap userStoreMap, final DataSourceWithPluginSupport dataSource) throws CoreException
	{
		// Failing here stops the plug-in from loading when the data source exposes no usable
		// password attribute.
		final AttrInfo passwordData = getPasswordDataAttr(dataSource);
		if (passwordData == null)
		{
			throw new CoreException(new LoggableMessage(
					"No suitable password data native attribute found in data source.", Level.SEVERE));
		}

		m_saltedHash = passwordData.isSaltedHash();
		m_algorithm = passwordData.getAlgorithm();

		String localAttrName;
		UserStoreMapEntry nativePasswordAttrMD = null;

		// A mapped native attribute keeps the map's local name. An unmapped one gets the default
		// name and a new entry, which getNeededAttributes will then request.
		UserStoreMapEntry attrMD = userStoreMap.getEntryByNativeName(passwordData.getName());
		if (attrMD == null)
		{
			localAttrName = LOCAL_PASSWORD_ATTR_NAME;
			nativePasswordAttrMD = new UserStoreMapEntry(passwordData.getName(), false);
		}
		else
		{
			nativePasswordAttrMD = new UserStoreMapEntry(attrMD);
			localAttrName = userStoreMap.getLocalNameFromNativeName(nativePasswordAttrMD.getNativeName());
		}

		m_localPasswordAttrName = localAttrName;
		m_nativePasswordAttrMD = nativePasswordAttrMD;
	}

	/**
	 * Returns an entry only when the constructor would find a password attribute, otherwise null.
	 * Both of its id arguments are the generated auto id.
	 */
	public static CFGPasswordAuthPlugin autoConfigure(final NIDPLogging logging,
			final UserStoreAttributeMap userStoreMap, final DataSourceWithPluginSupport dataSource)
	{
		@SuppressWarnings("hiding")
		CFGPasswordAuthPlugin passwordAuthInfo = null;
		if (getPasswordDataAttr(dataSource) != null)
		{
			final String autoCfgDsId = AuthPluginUtil.getAutoId(dataSource, PasswordAuthPlugin.class);
			passwordAuthInfo = new CFGPasswordAuthPlugin(autoCfgDsId, autoCfgDsId);
		}
		return passwordAuthInfo;
	}

	/**
	 * Scans in the data source's order and returns the first match. PBKDF2 yields a salted entry
	 * with no algorithm. An identifier that fromXml maps to an algorithm other than NONE yields an
	 * unsalted hash, and an identifier equal to NONE's XML form yields plain text. Password
	 * attributes with any other identifier are skipped.
	 */
	private static AttrInfo getPasswordDataAttr(final DataSourceWithPluginSupport dataSource)
	{
		for (final AuthAttrInfo authAttrInfo : dataSource.getAvailableAuthAttrs())
		{
			if (authAttrInfo.getUse() != AuthAttrUse.AuthFactor)
				continue;

			if (authAttrInfo.getDescription().getType() == AuthFactor.Type.Password)
			{
				if ("PBKDF2".equalsIgnoreCase(authAttrInfo.getDescription().getIdentifier())) //$NON-NLS-1$
				{
					return new AttrInfo(authAttrInfo.getName(), true, null);
				}

				final HashAlgorithm hashAlgorithm = HashAlgorithm.NONE.fromXml(
						authAttrInfo.getDescription().getIdentifier());
				if (hashAlgorithm != HashAlgorithm.NONE
						|| HashAlgorithm.NONE.toXml().equalsIgnoreCase(authAttrInfo.getDescription().getIdentifier()))
				{
					return new AttrInfo(authAttrInfo.getName(), false, hashAlgorithm);
				}
			}
		}
		return null;
	}

	@Override
	public boolean authenticate(final NIDPAuthenticationService service, final NIDPSession session,
			final NIDPPrincipal principal, final Collection<? extends AuthFactor> factors)
			throws OSPAuthenticationException
	{
		boolean validatedSuccessfully = true;
		// Only the first password factor not yet handled is considered; if there is none, the
		// method returns true without reading any attribute.
		AuthFactor passwordFactor = getPassword(factors);
		if (passwordFactor != null)
		{
			Collection<? extends String> pwdHashes = null;

			if (StringUtil.isDefined(getLocalPasswordAttrName()))
			{
				final AttributeSourceValue passwordAttrVal = principal.getAttribute(session,
						getLocalPasswordAttrName());

				if (passwordAttrVal != null)
					pwdHashes = passwordAttrVal.getDataItemValues();
			}

			if (pwdHashes != null)
			{
				// Marking the factor handled keeps getPassword from selecting this factor again.
				passwordFactor.setHandled();

				try
				{
					String clearTextPwdUTF8 = null;
					String hashedPwdB64 = null;
					String hashedPwdHex = null;

					// The supplied password is prepared once, before the loop: as a UTF-8 string
					// for plain text, or as a digest in both Base64 and hex for unsalted hashes.
					// Salted values are verified against each stored value in turn, so nothing is
					// precomputed for them.
					if (!isSaltedHash() && getAlgorithm() == HashAlgorithm.NONE)
					{
						clearTextPwdUTF8 = StringUtil.toUTF8String(passwordFactor.getData());
					}
					else if (!isSaltedHash())
					{
						final byte[] passwordHash = HashDigests.digest(passwordFactor.getData(), getAlgorithm());
						hashedPwdB64 = Base64Util.encode(passwordHash);
						hashedPwdHex = HexUtil.bytesToHex(passwordHash);
					}

					final PasswordHash pwdHasher = isSaltedHash() ? new PasswordHash() : null;
					// Null stored values are skipped; each remaining one is compared, and the
					// first match returns true at once.
					for (final String pwdHash : pwdHashes)
					{
						if (null == pwdHash)
							continue;

						if (isSaltedHash())
						{
							// A fresh PasswordHolder is built for each stored value and closed by
							// try-with-resources after its verify call.
							try (PasswordHolder passwordHolder = new PasswordHolder(
									ArrayUtil.toCharArray(
											passwordFactor.getData())))
							{
								if (pwdHasher.verify(passwordHolder, pwdHash))
									return true;
							}
						}
						else
						{
							if (clearTextPwdUTF8 != null && clearTextPwdUTF8.equals(pwdHash))
								return true;

							// The Base64 form must match exactly, while the hex form is compared
							// case-insensitively, since either letter case encodes the same bytes.
							if (hashedPwdB64 != null && hashedPwdB64.equals(pwdHash))
								return true;

							if (hashedPwdHex != null && hashedPwdHex.equalsIgnoreCase(pwdHash))
								return true;
						}
					}

					// Fall through if neither clear text nor hashed versions matched
					final OSPRequestContext currentRequestContext = OSPRequestContext.getThreadLocal();
					// When this thread has a request context with a service, securityDelay is
					// called on that authentication service before false is returned.
					if (currentRequestContext != null && currentRequestContext.serviceExists())
					{
						final NIDPAuthenticationService auth =
								(NIDPAuthenticationService)currentRequestContext.getService();
						auth.securityDelay();
					}

					return false;
				}
				catch (final NoSuchAlgorithmException e)
				{
					// An unsupported digest algorithm fails the authentication and logs a warning
					// with the principal's GUID.
					validatedSuccessfully = false;
					LogEntry log =
							service.getLogging().buildAuthenticationLog(
									"Error while attempting to authenticate principal '" + //$NON-NLS-1$
											principal.getGuid() + "' by password.", //$NON-NLS-1$
									e,
									Level.WARNING);
					service.getLogging().log(log);
				}
			}
			else
			{
				LogEntry log = service.getLogging().buildAuthenticationLog(
						"Unable to find object for identifier '" + principal.getGuid() + "'.", //$NON-NLS-1$
						Level.WARNING);
				service.getLogging().log(log);
			}
		}
		return validatedSuccessfully;
	}

	@Override
	public Collection<? extends Map.Entry<String, ? extends UserStoreMapEntry>> getNeededAttributes()
	{
		// The password attribute is requested only when it fell back to the default local name,
		// because it was absent from the user store map.
		if (LOCAL_PASSWORD_ATTR_NAME.equals(getLocalPasswordAttrName()))
		{
			return Collections.singletonList(
					CollectionUtil.newEntry(getLocalPasswordAttrName(), m_nativePasswordAttrMD));
		}
		return Collections.emptyList();
	}

	@Override
	public Collection<? extends CFGAuthPlugin.Operation> getOperations()
	{
		return CFGAuthPlugin.VALIDATE_FACTOR;
	}

	@Override
	public Collection<? extends AuthFactorDescription> getHandledFactors()
	{
		return CFGAuthPlugin.PASSWORD_DESCRIPTION;
	}

	protected boolean isSaltedHash()
	{
		return m_saltedHash;
	}

	// may return NONE if the password is in plain text. Check saltedHash property
	protected HashAlgorithm getAlgorithm()
	{
		return m_algorithm;
	}

	protected String getLocalPasswordAttrName()
	{
		return m_localPasswordAttrName;
	}

	/**
	 * Takes the native name from the stored map entry, so it names the data source attribute even
	 * when a mapped local name is in use.
	 */
	protected String getNativePasswordAttrName()
	{
		return m_nativePasswordAttrMD.getNativeName();
	}

	/**
	 * Returns the first factor that is of password type and not yet handled, or null when there is
	 * none, including for an empty collection.
	 */
	protected AuthFactor getPassword(final Collection<? extends AuthFactor> factors)
	{
		for (final AuthFactor factor : factors)
		{
			if (!factor.isHandled() && factor.getType() == AuthFactor.Type.Password)
				return factor;
		}
		return null;
	}

	/**
	 * Returns a signature for this plug-in class.
	 */
	public static Signature getSignature()
	{
		return AuthPluginUtil.getSignature();
	}

	/**
	 * Result of the password attribute scan: native name, salted flag and digest algorithm, where
	 * the algorithm is null for salted data.
	 */
	private static class AttrInfo
	{
		private final String m_name;
		private final boolean m_saltedHash;
		private final HashAlgorithm m_algorithm;

		@SuppressWarnings("hiding")
		AttrInfo(final String name, final boolean saltedHash, final HashAlgorithm algorithm)
		{
			m_name = name;
			m_saltedHash = saltedHash;
			m_algorithm = algorithm;
		}

		public String getName()
		{
			return m_name;
		}

		public boolean isSaltedHash()
		{
			return m_saltedHash;
		}

		public HashAlgorithm getAlgorithm()
		{
			return m_algorithm;
		}
	}
}
