/*
 * Authenticates and looks up users held in a file-backed source. The constructor sets up the auth
 * plugin manager and maps the object type attribute. It then resolves the naming attributes to
 * local names and compiles two user filters, one by name and one by unique id, each narrowed to
 * the user class when one is configured. Searches compile an expression against the source and
 * turn each returned data object into a FilePrincipal with attributes and user names, while
 * authentication is handed to the plugin manager. Principals round-trip through a byte encoding
 * that holds only the user id, and their attributes are reloaded from the source on decode.
 */
package internal.osp.oidp.service.source.file;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.expressions.select.SourceAttrValuesSingle;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.file.CFGFileAuthenticationSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthPlugin;
import internal.osp.oidp.service.source.AuthPluginManager;
import internal.osp.oidp.service.source.AuthenticationSourceBase;
import internal.osp.oidp.service.source.HasAuthPlugins;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;
import internal.osp.oidp.service.source.LocalNamespaceSchema;
import internal.osp.oidp.service.source.authplugin.AuthPluginUtil;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class FileAuthenticationSource extends AuthenticationSourceBase<CFGFileAuthenticationSource, FileSource> 
	implements IAuthenticationSourceHasAuthenticate, IAuthenticationSourceHasSearch, HasAuthPlugins
{
	private final AuthPluginManager<FilePrincipal> m_pluginManager;
	private final MatchingExpression m_userByNameFilter;
	/**
	 * Compiled once in the constructor and reused by every name and unique-id lookup.
	 */
	private final CompiledMatchingExpression m_compiledUserByNameFilter;
	private final CompiledMatchingExpression m_compiledUserByUniqueIdFilter;
	private final Collection<? extends String> m_namingAttrs;
	/**
	 * Local names of the naming attributes, in the same order as m_namingAttrs; a native name with
	 * no mapping is kept as it is.
	 */
	private final Collection<String> m_namingAttrLocalNames = new ArrayList<String>();
	private final IdentitySchema m_identitySchema;
	
	public FileAuthenticationSource(NIDPAuthenticationService auth, CFGFileAuthenticationSource cfgFileAuthSource) throws CoreException
	{
		super(auth, cfgFileAuthSource, Collections.singleton(FileSource.class));
		// Created first because the plugin setup below and every later authentication go through
		// this manager.
		m_pluginManager = new AuthPluginManager<FilePrincipal>(this, getSource(), FilePrincipal.class);

		// Set the type attribute
		if ((getSource().getObjectTypeAttrName() != null) && (!getAttributeMap().isLocalNameInMap("{$authsource.ObjectNameAttr}")))
		{
			// Use the object name attribute as the local name
			getAttributeMap().putEntry("{$authsource.ObjectNameAttr}", getSource().getObjectTypeAttrName(), true, false, false, false);
		}

		// Either lets the manager configure its plugins itself or loads the plugin list from the
		// configuration.
		if (getConfig().isPluginAutoConfig())
			getPluginManager().autoConfigure(getService().getLogging());
		else
			getPluginManager().initialize(getService().getLogging(), getConfig().getAuthPlugins());
		
		m_namingAttrs = getSource().getPrincipalNamingAttrNames();
		for(String nativeAttrName : this.getNamingAttrs())
		{
			// Runs after plugin setup, so each naming attribute resolves against the attribute map
			// as it stands at this point.
			String localName = getAttributeMap().getLocalNameFromNativeName(nativeAttrName);
			if (localName == null)
			{
				localName = nativeAttrName;
			}

			m_namingAttrLocalNames.add(localName);
		}
		
		// With naming attributes cn and mail, this builds ({$authsource.NamingAttr} = cn or
		// {$authsource.NamingAttr} = mail), so the supplied name is tested against each naming
		// attribute in turn.
		final SelectExpressionBuilder expBuilder = SelectExpressionBuilder.newMatchingInstance();
		expBuilder.lparen();
		boolean first = true;
		for (String nativeAttrName : this.getNamingAttrs())
		{
			// The or goes before every term but the first.
			if (!first)
				expBuilder.or();
			
			expBuilder.source("{$authsource.NamingAttr}").equal().target(nativeAttrName);
			first = false;
		}
		expBuilder.rparen();
		
		// The user class test is added only when the object name attribute maps to a native name
		// and a user type is configured; otherwise the filter has no type test.
		final String objectNameAttr = getAttributeMap().map("{$authsource.ObjectNameAttr}");
		if ((null != objectNameAttr) && (null != getUserClassName()))
		{
			expBuilder.and().target("{$authsource.ObjectNameAttr}").equal().value(getUserClassName());
		}
		
		// Compile now
		try
		{
			m_userByNameFilter = (MatchingExpression) expBuilder.toExpression();
			m_compiledUserByNameFilter = compile(m_userByNameFilter);

			MatchingExpression uniqueExp = getSource().getUniqueIdFilter();
			if ((null != objectNameAttr) && (null != getUserClassName()))
			{
				// The builder is reset and reused: the source's unique-id filter is wrapped and
				// given the same user class test as the name filter.
				expBuilder.reset();
				expBuilder.expression(uniqueExp);
				expBuilder.and().target("{$authsource.ObjectNameAttr}").equal().value(getUserClassName());
				uniqueExp = (MatchingExpression) expBuilder.toExpression();
			}
			m_compiledUserByUniqueIdFilter = compile(uniqueExp);
		}
		catch (final ExpressionException e)
		{
			// Any expression error aborts construction, so a constructed instance holds both
			// compiled filters.
			throw new CoreInitializationException("Error preparing expressions", e);
		}
		
		if (getService().getLogging().isLoggableTrace())
			getService().getLogging().logTrace(this.toString());

		// Built last, from the attribute map as completed by the steps above.
		m_identitySchema = new LocalNamespaceSchema(getAttributeMap(), getSource().getSchema());
	}

	@Override
	public String getUserClassName()
	{
		return getSource().getUserTypeName();
	}

	@Override
	public MatchingExpression getUserByNameFilter()
	{
		return m_userByNameFilter;
	}

	protected CompiledMatchingExpression getCompiledUserByNameFilter()
	{
		return m_compiledUserByNameFilter;
	}

	protected CompiledMatchingExpression getCompiledUserByUniqueIdFilter()
	{
		return m_compiledUserByUniqueIdFilter;
	}

	protected Collection<? extends String> getNamingAttrs()
	{
		return m_namingAttrs;
	}

	protected Collection<? extends String> getNamingAttrLocalNames()
	{
		return m_namingAttrLocalNames;
	}

	protected AuthPluginManager<FilePrincipal> getPluginManager()
	{
		return m_pluginManager;
	}

	/**
	 * Stores a new UserStoreMapEntry built from each given entry under its native name, so the
	 * attribute map does not hold the caller's entry objects.
	 */
	@Override
	public void handlePluginAttributes(Collection<? extends Map.Entry<String, ? extends UserStoreMapEntry>> colAttributes)
	{

		for (Map.Entry<String, ? extends UserStoreMapEntry> entry : colAttributes)
		{
			final String nativeName = entry.getKey();
			final UserStoreMapEntry attr = entry.getValue();
			final UserStoreMapEntry copy = new UserStoreMapEntry(attr);

			this.getAttributeMap().putEntry(nativeName, copy);

		}

	}

	@Override
	public Collection<? extends String> getAutoConfigurePackageNames()
	{
		return Collections.singleton(AuthPluginUtil.class.getPackage().getName());
	}
	
	/**
	 * Only the password factor is reported, whatever plugins are loaded.
	 */
	@Override
	public Collection<? extends AuthFactorDescription> getConfiguredAuthFactors()
	{
		return AuthPlugin.PASSWORD_FACTOR_DESCRIPTION;
	}
	
	/**
	 * Two sources count as the same only when both are file sources whose underlying file sources
	 * share an id.
	 */
	@Override
	public boolean isSameAs(IAuthenticationSource source)
	{
		if (source instanceof FileAuthenticationSource)
		{
			if (getSource().isId(((FileAuthenticationSource)source).getSource().getId()))
				return true;
		}
		
		return false;
	}

	/**
	 * The unique identifier itself serves as the GUID.
	 */
	@Override
	public Object getGUID(String uniqueIdentifier)
	{
		return uniqueIdentifier;
	}

	@Override
	public IdentitySchema getSchema()
	{
		return m_identitySchema;
	}

	/**
	 * Only file principals are passed to the plugin manager; a principal of any other type fails
	 * with false.
	 */
	@Override
	public boolean authenticate(final NIDPSession session, final NIDPPrincipal userPrincipal, final Collection<? extends AuthFactor> authFactors) throws Exception, CoreException
	{
		if (userPrincipal instanceof FilePrincipal)
		{
			return getPluginManager().authenticate(getService(), session, (FilePrincipal) userPrincipal, authFactors);
		}

		return false;
	}

	@Override
	public NIDPPrincipal getPrincipal(NIDPSession session, ObjectIdentifier objectIdentifer)
	{
		// Searches for all matches rather than the first, so an id that matches zero entries or
		// several entries yields null rather than an arbitrary principal; any error is logged and
		// also yields null.
		if ((null != objectIdentifer) && (objectIdentifer.hasStringIdentifier()))
		{
			try
			{
				final Collection<? extends NIDPPrincipal> colPrincipals =
					searchUser(session, 
								getCompiledUserByUniqueIdFilter(), 
								new UniqueIdValue(objectIdentifer.getStringIdentifier()), 
								false);
				
				if (colPrincipals.size() != 1)
					return null;
				
				return colPrincipals.iterator().next();
			}
			catch (final Throwable t)
			{
				StackUtil.logThrowable("Error getting principal", t, getService().getLogging());
			}

			return null;
		}
		
		return null;
	}

	/**
	 * Compiles against this source's attribute map and the native attributes read during searches.
	 */
	@Override
	public CompiledMatchingExpression compile(MatchingExpression matchingExpression) throws ExpressionException
	{
		return getSource().compile(matchingExpression, getAttributeMap(), AttributesUtil.getNativeSearchReadAttrs(this));
	}

	/**
	 * Each call compiles the given expression, then searches the file source and reads the native
	 * attributes needed to fill the principals.
	 */
	@Override
	public Collection<? extends NIDPPrincipal> searchUser(NIDPSession session, MatchingExpression matchingExpression, SourceAttrValues attrValues, boolean findFirst)
	{
		try
		{
			CompiledMatchingExpression cme = compile(matchingExpression);
			Collection<? extends DataObject> colUsers = 
				getSource().search(null, cme, attrValues, AttributesUtil.getNativeSearchReadAttrs(this), findFirst);
			
			if (colUsers.isEmpty())
				return Collections.emptyList();
			
			final Collection<NIDPPrincipal> colPrincipals = new ArrayList<NIDPPrincipal>(colUsers.size());
			final Collection<String> colUserNames = new ArrayList<String>(getNamingAttrLocalNames().size());
			
			for (DataObject dataObject : colUsers)
			{
				final String userIdentifier;
				// An entry without a string identifier gives a principal whose user id is null.
				if (dataObject.getIdentifier().hasStringIdentifier())
					userIdentifier = dataObject.getIdentifier().getStringIdentifier();
				else
					userIdentifier = null;
				
				final FilePrincipal filePrincipal = new FilePrincipal(getService(), getId(), userIdentifier);
				
				filePrincipal.getAttributeSource().addAttributes(AttributesUtil.toAttributeSourceValues(dataObject, this, getSource(), getSchema()));
				
				// Cleared for each entry, so names from the previous entry are not carried over
				// into this principal.
				colUserNames.clear();
				for (String attrName : getNamingAttrLocalNames())
				{
					// A naming attribute may hold several values, and all of them are collected;
					// for example, mail holding two addresses gives two user names.
					final AttributeSourceValue avaNames = filePrincipal.getAttribute(session, attrName);
					if (null != avaNames)
						colUserNames.addAll(avaNames.getDataItemValues());
				}

				filePrincipal.setUserNames(colUserNames);
				colPrincipals.add(filePrincipal);
				
				// Are we done?
				if (findFirst)
					break;
			}

			return colPrincipals;
		}
		catch (ExpressionException e)
		{
			// Expression errors are logged at severe level, and the method falls through to an
			// empty result.
			if (getService().getLogging().isLoggableSevere())
				getService().getLogging().log(getService().getLogging().buildAuthenticationLog("Error searching for user.", e, Level.SEVERE));
		}
		
		return Collections.emptyList();
	}

	@Override
	public Collection<? extends NIDPPrincipal> searchUserByNameEx(NIDPSession session, String userName, boolean findFirst)
	{
		// The user name is passed through escapeValue, which returns it as given, and is bound to
		// {$authsource.NamingAttr} for the name filter.
		return searchUser(session, getCompiledUserByNameFilter(), new UserIdValue(escapeValue(userName)), findFirst);
	}
	
	/**
	 * Searches by SearchFilter return an empty list for every input.
	 */
	@Override
	public Collection<? extends NIDPPrincipal> searchUser(NIDPSession session, SearchFilter filter, SourceAttrValues values, boolean findFirst)
	{
		return Collections.emptyList();
	}

	@Override
	public byte[] toPrincipalEncoding(NIDPSession session, NIDPPrincipal principal) throws CoreExceptionWithOutcome
	{
		// Any principal that is not a FilePrincipal, including null, raises an exception with a
		// service error outcome.
		if (!(principal instanceof FilePrincipal))
		{
			throw new CoreExceptionWithOutcome("Invalid Principal Type: Expected: " +
					FilePrincipal.class.getSimpleName() +
					", Got: " +
					((null == principal) ? "null" : principal.getClass().getSimpleName()),
					XdasOutcome.XDAS_OUT_SERVICE_ERROR);
		}

		try
		{
			final FilePrincipal filePrincipal = (FilePrincipal) principal;
			final String userId = filePrincipal.getUserIdentifier();
			final byte[] userIdData = StringUtil.toUTF8Bytes(userId);

			// Always encode user id first.
			try (final MemoryOutputStream out = new MemoryOutputStream())
			{
				// Encode the user id
				final byte[] dataLen = new byte[2];
				// Layout: two bytes holding the UTF-8 byte length of the user id, followed by
				// those bytes. For the user id bob, the length field holds 3 and the encoding is 5
				// bytes in total.
				ByteUtil.putIntToTwoBytes(dataLen, 0, userIdData.length);
				out.write(dataLen);

				out.write(userIdData);

				return out.toByteArray();
			}
		}
		catch (IOException e)
		{
			throw new CoreExceptionWithOutcome("Unexpected error encoding principal.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
		}
	}

	@Override
	public Map<String, String> fromPrincipalEncoding(byte[] abEncoding)
	{
		// Reads back the layout written by toPrincipalEncoding: a two-byte length, then that many
		// UTF-8 bytes taken as the user id. Any bytes after the user id are ignored.
		int pos = 0;
		final String userId;

		// Always extract user id first.
		final int len = ByteUtil.getIntFromTwoBytes(abEncoding, pos);
		pos += 2;
		userId = StringUtil.toUTF8String(ByteUtil.extract(abEncoding, pos, len));
		
		Map<String,String> results = new HashMap<String,String>();
		
		results.put("{$PrincipalUserId}", userId);
		
		return results;
	}

	@Override
	public NIDPPrincipal fromPrincipalEncoding(NIDPSession session, byte[] encoding)
	{
		// The decoded user id becomes both the principal's id and its user name.
		final String userId = fromPrincipalEncoding(encoding).get("{$PrincipalUserId}"); 
		FilePrincipal filePrincipal = new FilePrincipal(getService(), getId(), userId);
		
		filePrincipal.setUserName(userId);

		// Look up attributes
		try
		{
			final DataObject dataObject = 
				getSource().getAttributes(
					null, 
					filePrincipal.getObjectIdentifier(getSource()), 
					AttributesUtil.getNativeSearchReadAttrs(this));
			// A missing entry or a failed lookup leaves the principal without attributes; it is
			// still returned.
			if (null != dataObject)
			{
				filePrincipal.getAttributeSource().addAttributes(AttributesUtil.toAttributeSourceValues(dataObject, this, getSource(), getSchema()));
			}
		}
		catch (CoreException e)
		{
			StackUtil.logThrowable("Error while creating principal from encoding.", e, getService().getLogging());
		}
		
		return filePrincipal;
	}

	@Override
	public Collection<? extends String> toStringPrincipalEncoding(byte[] encoding)
	{
		// Gives a single readable line with the decoded user id, or an empty list when no id was
		// found.
		final String userId = fromPrincipalEncoding(encoding).get("{$PrincipalUserId}"); 
		
		if (null != userId)
			return Collections.singletonList("{$PrincipalUserId}: " + userId);

		return Collections.emptyList();
	}

	@Override
	public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession session, NIDPPrincipal userPrincipal, Collection<? extends String> attributeNames)
	{
		// Reads only the requested attributes; a principal of another type, or any error, gives an
		// empty list.
		if (userPrincipal instanceof FilePrincipal)
		{
			try
			{
				final DataObject dataObject = 
					getSource().getAttributes(
							null, 
							userPrincipal.getObjectIdentifier(getSource()),
							AttributesUtil.getNativeReadAttrs(this, attributeNames));
			
				return AttributesUtil.toAttributeSourceValues(dataObject, attributeNames, this, getSource(), getSchema());
			}
			catch (final Throwable t)
			{
				StackUtil.logThrowable("Error while getting attributes", t, getService().getLogging());
			}
		}

		return Collections.emptyList();
	}

	/**
	 * Values are used as given, with no escaping.
	 */
	@Override
	public String escapeValue(String value)
	{
		return value;
	}

	/**
	 * Binds a user name to the placeholder that the name filter compares with each naming
	 * attribute.
	 */
	private static class UserIdValue extends SourceAttrValuesSingle
	{
		UserIdValue(String value)
		{
			super("{$authsource.NamingAttr}", value);
		}
	}

	/**
	 * Binds an id to ${file.source.unique-id} for the unique-id lookup in getPrincipal.
	 */
	private static class UniqueIdValue extends SourceAttrValuesSingle
	{
		UniqueIdValue(String value)
		{
			super("${file.source.unique-id}", value);
		}
	}
}
