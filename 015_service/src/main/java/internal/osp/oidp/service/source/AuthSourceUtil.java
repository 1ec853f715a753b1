package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValuesMap;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.oidp.configuration.authsource.CFGAuthSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.principal.store.InstanceDataStore;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for various common functions used by authentication sources.
 */
public abstract class AuthSourceUtil
  {
        
  /** The classifier this class uses to identify email attributes from other auth sources. */
  public static final IdentityDataClassifier EMAIL_CLASSIFIER = new IdentityDataClassifier(IdentityDataType.CONTACT, IdentityDataSubtype.EMAIL);
  /** The classifier this class uses to identify the preferred name from other auth sources. */
  public static final IdentityDataClassifier PREFERRED_NAME_CLASSIFIER = new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.PREFERRED_NAME);
  
  /**
   * Resolves the instance data store for an authentication source.
   *  
   * @param     service                 The authentication service that is being configured
   * @param     authSourceCFG           The configuration for the authentication source being configured.
   * @param     dataSource              The data source.
   * 
   * @return    The instance data store that was found. May be null.
   * 
   * @throws    CoreInitializationException Thrown if there was a problem with configuration.
   */        
  public static InstanceDataStore initInstanceDataStore(NIDPAuthenticationService service, CFGAuthSource authSourceCFG, IDataSource dataSource) throws CoreInitializationException {
    // A defined reference id that fails to resolve is a configuration error, while an undefined id
    // falls back to the data source's default store, which may be null.
    InstanceDataStore instanceDataStore = null;
    String instanceDataStoreId = authSourceCFG.getInstanceDataStoreRefId();
    if (StringUtil.isDefined(instanceDataStoreId)) {
      instanceDataStore = service.getConfigurationManager().getInstanceStore(instanceDataStoreId);
      if (instanceDataStore==null) {
        // Fail at initialization rather than run with a missing store the configuration explicitly
        // asked for.
        throw new CoreInitializationException("Authentication Source '" + StringUtil.buildLoggableName(authSourceCFG) + "': Instance data store referenced by '" + instanceDataStoreId + "' cannot be resolved.");
      }
    }
    else {
      instanceDataStore = dataSource.getDefaultInstanceDataStore(); // May return null... which is valid!
    }
    return instanceDataStore;
  }
  
  /**
   * Searches the auth source for principals matching a given email address if the auth source
   * implements the IAuthenticationSourceHasSearch interface. This is useful when a user is logging
   * in with an email address.
   * 
   * @param     session                 The session. May be null.
   * @param     authSource              The auth source to search.
   * @param     emailAddress            The email address to search for.
   *  
   * @return    The matching principal or principals. Function returns an empty list if nothing found or
   *            the auth source does not implement the IAuthenticationSourceHasSearch interface.
   *  
   * @throws    CoreExceptionWithOutcome Thrown if the auth source throws an error doing the search
   *            or there is a problem searching the auth source.
   */
  @SuppressWarnings("unchecked")
  public static Collection<? extends NIDPPrincipal> findPrincipalByEmail(NIDPSession session, IAuthenticationSource authSource, String emailAddress) throws CoreExceptionWithOutcome {
    // Returned unchanged when the source cannot search, the address is undefined, or the schema
    // has no email attributes, so callers never receive null from this path.
    Collection<? extends NIDPPrincipal> matchingPrincipalOrPrincipals = Collections.emptyList();
    if (authSource instanceof IAuthenticationSourceHasSearch) {
      if (StringUtil.isDefined(emailAddress)) {
        try {
          // Get all native name attributes from the schema on which the data source should search for the email
          Collection<String> emailNativeAttributes = authSource.getSchema().getAttributes(EMAIL_CLASSIFIER);
          // Are there any? If not, we don't search for email attributes
          if (!CollectionUtil.isEmpty(emailNativeAttributes)) {
            // Construct an expression that looks for matching data on any of the email attributes
            // First, build the expression to be: a = b OR c = b OR...where 'a' is generated label for the email mapping attribute (e.g. 'email1')
            // and b is the value of the user that was provided as a token
            SelectExpressionBuilder seb = SelectExpressionBuilder.newMatchingInstance();
            // Index used both to decide when to insert OR and to give each email attribute a
            // distinct label, e.g. two attributes yield "email0 = attrA OR email1 = attrB".
            int emailMapAttrCount = 0;
            // Construct the values
            Map<String, Collection<String>> srcAttrNameToTgtValsMap = new HashMap<String, Collection<String>>(CollectionUtil.getHashInitialCapacity(emailNativeAttributes.size()));
            // Every label maps to the same single email value, so a principal matches if any of
            // its email attributes holds the address.
            for (String emailNativeAttr : emailNativeAttributes) {
              // Add separating OR operator except for first entry
              if (emailMapAttrCount>0) {
                // OR goes between terms only; emitting it before the first term would leave a
                // leading operator in the expression.
                seb.or();
              }
              // Generate an arbitrary source (left side) label that both the expression and the source attributes will know about
              String emailMapLabel = "email" + emailMapAttrCount;
              // Add to the select expression. The target is the native name of the specified email attribute
              seb.source(emailMapLabel).equal().target(emailNativeAttr);
              // Adds to the source value map, which is the thing that gets populated into the source attribute values of the expression
              // for substitution into the DS search term
              srcAttrNameToTgtValsMap.put(emailMapLabel, Collections.singleton(emailAddress));
              // Count how many email attribute mappings we have
              emailMapAttrCount++;
            }  
            // The builder was created as a matching instance, which is why this cast is expected
            // to hold.
            MatchingExpression matchExpr = (MatchingExpression)seb.toExpression();
            // Perform a user match operation.
            matchingPrincipalOrPrincipals = ((IAuthenticationSourceHasSearch)authSource).searchUser(session, matchExpr, new SourceAttrValuesMap(srcAttrNameToTgtValsMap), true);
          }
        }
        catch (ExpressionParseException epe) {
          // Parse failures are wrapped so callers only deal with CoreExceptionWithOutcome,
          // reported as a service failure.
          throw new CoreExceptionWithOutcome("Unexpected error searching for user by email", XdasOutcome.XDAS_OUT_SERVICE_FAILURE, epe);
        }
      }
    }
    // May hold more than one principal when several entries share the address; choosing among them
    // is left to the caller.
    return matchingPrincipalOrPrincipals;
  }
  
  
}
