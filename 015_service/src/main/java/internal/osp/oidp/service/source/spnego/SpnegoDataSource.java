/*
 * Defines an abstract data source whose attributes are computed from the principal string alone,
 * without any lookup. getAttributesImpl splits "name@realm" or "realm\name" into a name and a
 * realm and returns only the attributes asked for. A fixed identity schema treats every attribute
 * as a string and classifies the name and the full principal as usernames. Subclasses list their
 * auth factors and authenticate raw input bytes, reporting the outcome as an AuthResult that pairs
 * an AuthState with an optional Principal.
 */
package internal.osp.oidp.service.source.spnego;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.datasource.spnego.CFGSpnegoDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.DataSourceImpl;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataObjectImpl;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;

import java.math.BigInteger;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;

public abstract class SpnegoDataSource<C extends CFGSpnegoDataSource>
extends DataSourceImpl<C> {
	/**
	 * The name part of the principal, the realm part, and the full principal string, in that
	 * order.
	 */
	public static final String NATIVE_PRINCIPAL_NAME_ATTR = "{$principalName}";
	public static final String NATIVE_PRINCIPAL_REALM_ATTR = "{$principalRealm}";
	public static final String NATIVE_PRINCIPAL_ATTR = "{$principal}";
	
	/**
	 * These three are the only attributes getAttributesImpl can return; SpnegoAuthenticationSource
	 * passes them to its base.
	 */
	private static final Collection<? extends String> SUPPORTED_ATTRS = CollectionUtil.finalHashSet(NATIVE_PRINCIPAL_NAME_ATTR, NATIVE_PRINCIPAL_REALM_ATTR, NATIVE_PRINCIPAL_ATTR);
	/**
	 * The name attribute ranks 1 and the full principal ranks 2; the realm has no entry, so
	 * getClassifier returns null for it.
	 */
	private static final Map<? extends String, ? extends IdentityDataClassifier> IDENTITY_CLASSIFICATION 
		= CollectionUtil.finalHashMap
			(CollectionUtil.newEntry(NATIVE_PRINCIPAL_NAME_ATTR, new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.USERNAME, 1)),
			 CollectionUtil.newEntry(NATIVE_PRINCIPAL_ATTR, new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.USERNAME, 2))
			);
	
	private static class SpnegoIdentitySchema
	implements IdentitySchema {
		private final Map<IdentityDataClassifier, Collection<? extends String>> m_byClassifier;
		
		SpnegoIdentitySchema() {
			// Keys are compared with TYPE_COMPARATOR, so lookups in getAttributes match
			// classifiers by that comparator rather than by equals.
			m_byClassifier = new TreeMap<IdentityDataClassifier, Collection<? extends String>>(IdentityDataClassifier.TYPE_COMPARATOR);
			
			// One USERNAME classifier from IDENTITY_CLASSIFICATION maps to both the name and the
			// full principal attributes.
			m_byClassifier.put(CollectionUtil.getFirst(IDENTITY_CLASSIFICATION.values()), new DeuceSet<String>(NATIVE_PRINCIPAL_NAME_ATTR, NATIVE_PRINCIPAL_ATTR));
		}

		@Override
		public EvaluationSchema.ValueType getValueType(String nativeAttributeName) {
			// Every native attribute is a string, which is why the two converter methods return
			// null.
			return EvaluationSchema.ValueType.STRING;
		}

		@Override
		public ValueConverter<Long> getNumberConverter(String nativeAttributeName) {
			return null;
		}

		@Override
		public ValueConverter<BigInteger> getBigIntegerConverter(String nativeAttributeName) {
			return null;
		}

		@Override
		public IdentityDataClassifier getClassifier(String nativeAttributeName) {
			return IDENTITY_CLASSIFICATION.get(nativeAttributeName);
		}

		@Override
		public Collection<? extends String> getAttributes(IdentityDataClassifier category) {
			// A category with no entry, such as one for the realm, gives an empty collection
			// instead of null.
			return CollectionUtil.emptyIfNull(m_byClassifier.get(category));
		}
	}
	
	private final IdentitySchema m_identitySchema;
	
	protected SpnegoDataSource(C configuration, NIDPAuthenticationService authenticationService, Properties infoProperties) {
		super(configuration, authenticationService, infoProperties);
		
		m_identitySchema = new SpnegoIdentitySchema();
	}

	@Override
	public String getPrincipalGuidAttrName() {
		// The full "name@realm" string serves as the unique id, while only the name part names the
		// principal.
		return NATIVE_PRINCIPAL_ATTR;
	}

	@Override
	public Collection<? extends String> getPrincipalNamingAttrNames() {
		return Collections.singleton(NATIVE_PRINCIPAL_NAME_ATTR);
	}

	public abstract Collection<? extends AuthFactorDescription> getConfiguredAuthFactors();
	
	/**
	 * Takes the raw token bytes; the result carries the state and, on success, a Principal.
	 */
	public abstract AuthResult authenticate(byte[] inputData, AuthClassContext context) throws CoreException;
	
	/**
	 * Package-private, so only code in this package, such as the authentication source
	 * constructor, reads the shared set.
	 */
	static Collection<? extends String> getNativeAttrNames() {
		return SUPPORTED_ATTRS;
	}

	@Override
	public String getStoreIdentifier() throws CoreExceptionWithOutcome {
		return getId();
	}

	@Override
	protected IdentitySchema getNativeIdentitySchema() throws CoreExceptionWithOutcome {
		return m_identitySchema;
	}
	
	@Override
	protected DataObject getAttributesImpl(DataSourceContext context, ObjectIdentifier objectIdentifier, Collection<? extends String> attrNames) throws CoreException {
		// Throws for a missing or non-string identifier, whereas a string that fails the check
		// below only yields null.
		if ((objectIdentifier == null) || !objectIdentifier.hasStringIdentifier()) throw new CoreException(new LoggableMessage("Null or unsupported object identifier", Level.SEVERE));
		
		String principalUserID = objectIdentifier.getStringIdentifier();
		
		// A string that StringUtil.isDefined rejects means no data object at all.
		if (!StringUtil.isDefined(principalUserID)) return null;
		
		String principalName = null;
		String principalRealm = null;
		// StringTokenizer skips empty tokens, so "@EXAMPLE.COM" counts as one token and falls to
		// the backslash branch, ending up as the name "@EXAMPLE.COM".
		StringTokenizer tokens = new StringTokenizer(principalUserID, "@");
		
		if (tokens.countTokens() > 1) {
			principalName = tokens.nextToken();
			
			if (tokens.hasMoreTokens()) principalRealm = tokens.nextToken();
		} else {
			// The delimiter is a single backslash, for the "realm\name" form.
			tokens = new StringTokenizer(principalUserID, "\\");
			
			if (tokens.countTokens() > 1) {
				// For "CORP\alice" the realm comes first, as "CORP", and the name second, as
				// "alice".
				principalRealm = tokens.nextToken();
				
				principalName = tokens.nextToken();
			} else {
				// With no separator the whole string is the name and the realm stays null.
				principalName = tokens.nextToken();
			}
		}
		
		// Keys ignore case, so a name requested in other casing still matches the constant.
		Map<String, Collection<String>> attrs = new TreeMap<String, Collection<String>>(StringUtil.CASE_IGNORE_COMPARATOR);
		
		// Only the requested attributes are included, each as a single value.
		if (attrNames.contains(NATIVE_PRINCIPAL_ATTR)) attrs.put(NATIVE_PRINCIPAL_ATTR, Collections.singleton(principalUserID)); 
		if (attrNames.contains(NATIVE_PRINCIPAL_NAME_ATTR)) attrs.put(NATIVE_PRINCIPAL_NAME_ATTR, Collections.singleton(principalName)); 
		// The realm is added only when a separator supplied one and it is defined, so a bare
		// "alice" yields no realm attribute.
		if (StringUtil.isDefined(principalRealm) && attrNames.contains(NATIVE_PRINCIPAL_REALM_ATTR)) attrs.put(NATIVE_PRINCIPAL_REALM_ATTR, Collections.singleton(principalRealm));
		
		// The returned object is identified by the full original string, not by the parsed name.
		return new DataObjectImpl(new StringObjectIdentifier(principalUserID), attrs, false);
	}

	public static class AuthResult
	implements HasBuildString {
		private final AuthState m_state;
		/**
		 * Null when the one-argument constructor is used.
		 */
		private final Principal m_principal;
		
		public AuthResult(AuthState state) {
			this(state, null);
		}
		
		public AuthResult(AuthState state, Principal principal) {
			m_state = state;
			m_principal = principal;
		}
		
		public AuthState getState() {return m_state;}
		
		public Principal getPrincipal() {return m_principal;}
		
		@Override
		public StringBuilder buildString(StringBuilder sb, int indentLevel) {
			StringUtil.toStringSimpleClass(sb, this, indentLevel);
			
			StringUtil.toString(sb, "State", getState(), indentLevel + 1);
			StringUtil.toString(sb, "Principal", getPrincipal(), indentLevel + 1);
			
			return sb;
		}
		
		@Override
		public String toString() {
			return buildString(new StringBuilder(), 0).toString();
		}
	}
}
