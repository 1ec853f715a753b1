package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.Emitter;
import internal.atlaslite.jcce.expressions.select.Expression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionFactory;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.NullSourceAttrValues;
import internal.atlaslite.jcce.expressions.select.Operator;
import internal.atlaslite.jcce.expressions.select.ParsedPartialMatchOperand;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.expressions.select.SourceAttrValuesSingle;
import internal.atlaslite.jcce.expressions.select.tree.ExpLogicalNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpOperand;
import internal.atlaslite.jcce.expressions.select.tree.TreeFactory;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.xml.schema.CFGUserLookup;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**An interface for finding a principal in an authentication source.
 * 
 *
 */
public abstract class PrincipalFinder
implements HasBuildString, HasLoggableName
{
  private static final PrincipalFinder BY_NAME = new ByNamePrincipalFinder();
  
  /**Do a static constructor as if by {@link #newInstance(MatchingExpression, IAuthenticationSource)} except the returned instance will be uncompiled.
   * Note that this usually means a new copy is returned, and the returned value must not be cached and used in lieu of future calls.
   */
  public static PrincipalFinder newInstance(MatchingExpression matchingExpression)
  throws Exception
  { return newInstance(matchingExpression, null);  
  }
  
  /**Do a static constructor
   * @param matchingExpression The matching expression for this user lookup
   * @param authSource The source to compile {@link matchingExpression} against. If null, the {@link matchingExpression} will be used uncompiled
   * Otherwise if null an uncompiled expression will be used. Note that this means a new copy of
   * {@link matchingExpression} will be used each time for {@link #getMatchingExpression()} and the returned value must not be cached and used in
   * lieu of future calls.
   *  
   * @return The new instance.
   */
  public static PrincipalFinder newInstance(MatchingExpression matchingExpression, IAuthenticationSource authSource)
  throws Exception
  {
    // The lookup is only a carrier for the expression; its constructor arguments are not used
    // beyond that here.
    CFGUserLookup lookup = new CFGUserLookup("dummy","dummy");
    lookup.setMatchingExpression(matchingExpression);
    return newInstance(lookup, authSource);
  }  
  
  /**Do a static constructor. Convenience for {@link #newInstance(CFGUserLookup)}.
   * @param filter The filter.
   */
  public static PrincipalFinder newInstance(SearchFilter filter)
  throws Exception
  { 
    CFGUserLookup lookup = new CFGUserLookup("dummy","dummy");
    lookup.setSearchFilter(filter);
    return newInstance(lookup, null);  
  }
  
  /**Turn a user lookup description into an instance. See {@link #newInstance(CFGUserLookup, IAuthenticationSource)} for details.
   */
  public static PrincipalFinder newInstance(CFGUserLookup lookup) 
  throws Exception
  { return newInstance(lookup, null);
  }
  
  /**Turn a user lookup description into an instance.
   * @param lookup The lookup
   * @param authSource The authentication source to compile {@link matchingExpression} against. If null, an uncompiled expression will be used and 
   * a new copy of the the matching expression produced per {@link #getMatchingExpression()}. A null value is used in the case of a search filter.
   * @return The new instance
   * @throws CoreException if the expression cannot be compiled or the lookup is invalid
   */
  public static PrincipalFinder newInstance(CFGUserLookup lookup, IAuthenticationSource authSource)
  throws CoreException
  { PrincipalFinder finder;
    // A matching expression takes precedence over a search filter when a lookup defines both.
    if (null != lookup.getMatchingExpression())
    { if (null == authSource)
        finder = new UncompiledExpressionPrincipalFinder(lookup.getMatchingExpression());
      else
        try
        { finder = new CompiledMatchingExpressionPrincipalFinder(lookup.getMatchingExpression(), authSource);
        }
        catch (ExpressionException e)
        { throw new CoreException("Error compiling principal search expression", e);
        }
    }
    else if (null != lookup.getSearchFilter())
      finder = new SearchFilterPrincipalFinder(lookup.getSearchFilter());
    else
      throw new CoreException(new LoggableMessage("Invalid user lookup: invalid or no expression defined.", Level.SEVERE));
    return finder;
  }
  
  /**Do a static constructor.
   * @return The new instance which simply uses the name as the naming attribute.
   */
  public static PrincipalFinder newInstance()
  { return BY_NAME;
  }
  
  /**@return true if we have enough values to support {@link #findPrincipals(AuthClassContext, IAuthenticationSource, SourceAttrValues, boolean)}.
   * You should only use {@link #findPrincipals(AuthClassContext, IAuthenticationSource, SourceAttrValues, boolean)} if this method returns true.
   */
  public abstract boolean haveNecessaryValues(AuthClassContext context, SourceAttrValues values);
  /**@return The matching expression, if there is one.
   */
  public abstract MatchingExpression getMatchingExpression();  
  /**@return Find user(s) in the authentication source using this finder.
   * @param context The current authentication context for which the search is being performed.
   * @param authSource The authentication source to return principals in.
   * @param values Values to use.
   * @param includeAll Include the user even if disabled.
   * @return COllection of principals. If anything goes wrong returns an empty collection.
   */
  public Collection<? extends NIDPPrincipal> findPrincipals(AuthClassContext context, IAuthenticationSource authSource, SourceAttrValues values, boolean includeAll)
  { return findPrincipals(context.getSession(), authSource, values, includeAll);
  }
  /**@return Find user(s) in the authentication source using this finder.
   * @param session The current session for which the search is being performed.
   * @param authSource The authentication source to return principals in.
   * @param values Values to use.
   * @param includeAll Include the user even if disabled.
   * @return COllection of principals. If anything goes wrong returns an empty collection.
   */
  public abstract Collection<? extends NIDPPrincipal> findPrincipals(NIDPSession session, IAuthenticationSource authSource, SourceAttrValues values, boolean includeAll);
  /**@return Find user(s) in the authentication source.
   * @param session The current session for which the search is being performed.
   * @param authSource The authentication source to return principals in.
   * @param name The naming attribute value of the source. Usually this is treated like a user name.
   * @param includeAll Include the user even if disabled.
   * @return COllection of principals. If anything goes wrong returns an empty collection.
   */
  public Collection<? extends NIDPPrincipal> findPrincipals(NIDPSession session, IAuthenticationSource authSource, String name, boolean includeAll)
  { return findPrincipals(session, authSource, new SourceAttrValuesSingle("{$authsource.NamingAttr}", name), includeAll);
  }
  
  
  /**{@inheritDoc}
   * <p>
   * This default implementation simply recursively calls {@link StringUtil#toStringSimpleClass(StringBuilder, Object, int)}.
   */
  @Override
  public StringBuilder buildString(StringBuilder sb, int depth)
  { StringUtil.toStringSimpleClass(sb, this, depth);
    return sb;
  }
  
  @Override
  public final String toString()
  { return buildString(new StringBuilder(), 0).toString();
  }
  
  /**Find principals by simply using the name as a naming attribute value.
   * See {@link PrincipalFinder#newInstance()}/
   */
  private static class ByNamePrincipalFinder
  extends PrincipalFinder
  { 
    @Override
    public String getLoggableName()
    { return "By-name principal finder";
    }
    @Override
    public boolean haveNecessaryValues(AuthClassContext context, SourceAttrValues values)
    { return null!=values && !CollectionUtil.isEmpty(values.getValues("{$authsource.NamingAttr}"));
    }
    @Override
    public MatchingExpression getMatchingExpression()
    { return null;
    }
    @Override
    public Collection<? extends NIDPPrincipal> findPrincipals(NIDPSession session, IAuthenticationSource authSource, SourceAttrValues values, boolean includeAll)
    { String name = null;
      // Only the first value of the naming attribute is used.
      if(null != values)
        name = (String)CollectionUtil.getFirst(values.getValues("{$authsource.NamingAttr}"));
      Collection<? extends NIDPPrincipal> principals;
      // An undefined name or a source without search returns an empty collection instead of
      // failing.
      if (StringUtil.isDefined(name) && authSource instanceof IAuthenticationSourceHasSearch)
        principals = ((IAuthenticationSourceHasSearch)authSource).searchUserByNameEx(session, name, includeAll);
      else
        principals = Collections.emptyList();
      return principals;
    }
  }

  
  /**Implementation of {@link PrincipalFinder} backed by a single matching expression.
   */
  private static abstract class MatchingExpressionPrincipalFinder
  extends PrincipalFinder
  {
    private MatchingExpression m_expression;
    
    /**See {@link PrincipalFinder#newInstance(CFGUserLookup)}.
     */
    protected MatchingExpressionPrincipalFinder(MatchingExpression expression)
    { m_expression = expression;
    }
    
    @Override
    public MatchingExpression getMatchingExpression()
    { return m_expression;
    }
    
    /**@return a compiled expression for use by {@link #findPrincipals(NIDPSession, IAuthenticationSource, SourceAttrValues, boolean)}.
     * @throws ExpressionException 
     */
    protected abstract CompiledMatchingExpression getCompiledExpression(IAuthenticationSource authSource) throws ExpressionException;
    
    @Override
    public boolean haveNecessaryValues(AuthClassContext context, SourceAttrValues values)
    { boolean rc = false;
// Each entry is one alternative set of source attribute names; the result is true as soon as one
// set has values for every name, and false if none does or there are no sets.
outer:
      for (Collection<String> names: getMatchingExpression().getSourceAttributeNames())
      { rc = true;
        for (String name: names)
        { if (CollectionUtil.isEmpty(values.getValues(name)))
          { rc = false;
            continue outer;
          }
        }
        // The current set is fully satisfied, so no further sets need checking.
        break;
      }
      return rc;
    }
    
    @Override
    public Collection<? extends NIDPPrincipal> findPrincipals(NIDPSession session, IAuthenticationSource authSource, SourceAttrValues values, boolean includeAll)
    { try
      { if (authSource instanceof IAuthenticationSourceHasSearch)
          return ((IAuthenticationSourceHasSearch)authSource).searchUser(session, getCompiledExpression(authSource), values, includeAll);
        else
          return Collections.emptyList();
      }
      catch (ExpressionException e)
      { session.getService().getLogging().log(Level.SEVERE,"Error compiling matching expression.", e);
      }
      // Reached only when compiling fails; the error is logged and no principals are returned.
      return Collections.emptyList();
    }
    
    @Override
    public StringBuilder buildString(StringBuilder sb, int depth)
    { sb = super.buildString(sb, depth);
      StringUtil.toString(sb, "Expression", getMatchingExpression(), depth+1);
      return sb;
    }
  }
  
  /**Implementation that finds the principal via an uncompiled matching expression
   */
  private static class UncompiledExpressionPrincipalFinder
  extends MatchingExpressionPrincipalFinder
  {
    private final ReadWriteLock m_lock = new ReadWriteLock();
    private final Map<String,CompiledMatchingExpression> m_compiledCache = new HashMap<String,CompiledMatchingExpression>();
    
    UncompiledExpressionPrincipalFinder(MatchingExpression expression)
    { super(expression);
    }

    /**@return the lock that {@link #m_compiledCache} should be accessed with.
     * Read lock for reading and write lock for writing.
     */
    protected ReadWriteLock getLock()
    { return m_lock;
    }
    
    @Override
    protected CompiledMatchingExpression getCompiledExpression(IAuthenticationSource authSource)
    throws ExpressionException
    { CompiledMatchingExpression rc;
      // Compiled expressions are cached per source id, so one uncompiled finder can serve several
      // sources while compiling once for each.
      try (ReadWriteLock.LockState lock = getLock().lockForRead())
      { rc = m_compiledCache.get(authSource.getId());
      }
      // Compile under the write lock only on a cache miss; the second lookup stops two threads
      // that both missed from compiling and storing twice.
      if (null == rc)
      { try (ReadWriteLock.LockState lock = getLock().lockForWrite())
        { // Double-check that another thread didn't obtain the write lock before this method and populate the cache already.
          rc = m_compiledCache.get(authSource.getId());
          if (null == rc)
          { rc = authSource.compile(adjustForMetaNames(getMatchingExpression(), authSource));
            m_compiledCache.put(authSource.getId(), rc);
          }
        }
      }
      return rc;
    }
    
    @Override
    public String getLoggableName()
    { return getMatchingExpression().toString();
    }
  }
  
  //--------------------------------
  // STATICS
  //--------------------------------
  
  private static MatchingExpression adjustForMetaNames(MatchingExpression expression, IAuthenticationSource authSource)
  throws ExpressionException
  { boolean metaName = false;
    // Only rewrite the expression when some target attribute name maps to a classifier; otherwise
    // it is returned unchanged and no schema lookup is made.
    for (Iterator<? extends Collection<String>> it = expression.getTargetAttributeNames().iterator(); it.hasNext() && !metaName; )
      for (String name: it.next())
        if (AttributeManager.attrNameToClassifier(name) != null)
        { metaName = true;
          break;
        }
    if (metaName)
    { IdentitySchema schema;
      try
      { schema = authSource.getSchema();
      }
      catch (CoreExceptionWithOutcome e)
      { throw new ExpressionException("Unexpected error obtaining source identity schema", e);
      }
      TreeFactory<MatchingExpression> factory = TreeFactory.newMatchingInstance();
      // Re-emitting the expression through the adjuster factory rebuilds the tree with meta names
      // replaced by the source's attribute names.
      Emitter emitter = new Emitter(NullSourceAttrValues.INSTANCE, new AdjusterFactory(factory, schema));
      expression = factory.fromTree((ExpNode)emitter.emit(expression));
    }
    return expression;  
  }
  
  /**{@link ExpressionFactory} to substitute attribute meta names for destination values.
   */
  static class AdjusterFactory
  implements ExpressionFactory
  {
    private final TreeFactory<MatchingExpression> m_factory;
    private final IdentitySchema m_schema;
    AdjusterFactory(TreeFactory<MatchingExpression> factory, IdentitySchema schema)
    { m_factory = factory;
      m_schema = schema;
    }
    protected TreeFactory<MatchingExpression> getFactory()
    { return m_factory;
    }
    protected IdentitySchema getSchema()
    { return m_schema;
    }
    @Override
    public Expression newLiteralOperand(String value)
    throws ExpressionException
    { return getFactory().newConstantOperand(value);
    }
    @Override
    public Expression newSrcAttrOperand(String name, Collection<? extends String> sourceAttrNames)
    throws ExpressionException
    { return getFactory().newSourceAttrOperand(name);
    }
    @Override
    public Expression newDestAttrOperand(String name)
    throws ExpressionException
    { IdentityDataClassifier classifier = AttributeManager.attrNameToClassifier(name);
      // A meta name mapping to no schema attributes stays as written, one attribute replaces it
      // directly, and several become a placeholder that the enclosing operator expands into an OR.
      Expression rc;
      if (null == classifier)
        rc = getFactory().newTargetAttrOperand(name);
      else
      { Collection<String> destAttrNames = getSchema().getAttributes(classifier);
        if (CollectionUtil.isEmpty(destAttrNames))
          // Just treat as a normal name.
          rc = getFactory().newTargetAttrOperand(name);
        else if (destAttrNames.size() == 1)
          rc = getFactory().newTargetAttrOperand(CollectionUtil.getFirst(destAttrNames));
        else
          rc = new MultiTargetAttrs(destAttrNames);
      }
      return rc;
    }
    @Override
    public Expression newPartialMatchOperand(ParsedPartialMatchOperand operand)
    throws ExpressionException
    { return getFactory().newConstantOperand(operand.toString());
    }
    @Override
    public Expression newUnaryExpression(Operator operator, Expression expression)
    throws ExpressionException
    { Expression rc; 
      switch (operator)
      { case NOT_NULL:
          if (expression instanceof MultiTargetAttrs)
          { // Needs to be an OR expression.
            ExpLogicalNode node = getFactory().newLogicalNode(Operator.OR);
            for (String name: ((MultiTargetAttrs)expression).getTargetAttrNames())
              node.appendChild(getFactory().newUnaryOperandNode(operator,getFactory().newTargetAttrOperand(name)));
            rc = node;
          }
          else
            rc = getFactory().newUnaryOperandNode(operator,(ExpOperand)expression);
          break;
        case NOT:
          // NOT is not expanded, so it expects a plain operand rather than a multi-attribute
          // placeholder.
          rc = getFactory().newUnaryOperandNode(operator,(ExpOperand)expression);
          break;
        default:
         throw new IllegalStateException("Unsupported operator '"+operator+"' for unary expression.");
      }
      return rc;
    }
    @Override
    public Expression newBinaryExpression(Expression left, Operator operator, Expression right)
    throws ExpressionException
    { Expression rc;
      switch (operator)
      { case GREATER_THAN:
        case GREATER_THAN_OR_EQUAL:
        case LESS_THAN:
        case LESS_THAN_OR_EQUAL:
        case EQUAL:
        case PARTIAL_MATCH:
          // A comparison against several attributes is expanded into an OR of the same comparison
          // against each, on whichever side holds the placeholder.
          if (right instanceof MultiTargetAttrs)
          { // Needs to be an OR expression.
            ExpLogicalNode node = getFactory().newLogicalNode(Operator.OR);
            for (String name: ((MultiTargetAttrs)right).getTargetAttrNames())
              node.appendChild(getFactory().newRelationalNode((ExpOperand)left, operator, getFactory().newTargetAttrOperand(name)));
            rc = node;
          }
          else if (left instanceof MultiTargetAttrs)
          { // Needs to be an OR expression.
            ExpLogicalNode node = getFactory().newLogicalNode(Operator.OR);
            for (String name: ((MultiTargetAttrs)left).getTargetAttrNames())
              node.appendChild(getFactory().newRelationalNode(getFactory().newTargetAttrOperand(name), operator, (ExpOperand)right));
            rc = node;
          }
          else
            rc = getFactory().newRelationalNode((ExpOperand)left, operator, (ExpOperand)right);
          break;
        case AND:
        case OR:
          ExpLogicalNode node = getFactory().newLogicalNode(operator);
          node.appendChild((ExpNode)left);
          node.appendChild((ExpNode)right);
          rc = node;
          break;
        default:
          throw new IllegalStateException("Unsupported operator '"+operator+"' for binary expression.");
      }
      return rc;
    }
    
    /**Internal class to hold target attribute names that are used in place of the user-provided meta name.
     */
    private static class MultiTargetAttrs
    implements Expression
    {
      private final Collection<? extends String> m_targetAttrNames;
      private MultiTargetAttrs(Collection<? extends String> targetAttrNames)
      { m_targetAttrNames = targetAttrNames;
      }
      public Collection<? extends String> getTargetAttrNames()
      { return m_targetAttrNames;
      }
    }
  }
  
  /**Implementation of {@link PrincipalFinder} backed by a compiled expression.
   */
  private static class CompiledMatchingExpressionPrincipalFinder
  extends MatchingExpressionPrincipalFinder
  {
    private final CompiledMatchingExpression m_compiledExpression;
    
    /**See {@link PrincipalFinder#newInstance(CFGUserLookup)}.
     */
    protected CompiledMatchingExpressionPrincipalFinder(MatchingExpression expression, IAuthenticationSource authSource)
    throws ExpressionException
    { super(expression);
      m_compiledExpression = authSource.compile(adjustForMetaNames(expression, authSource));
    }
    
    @Override
    protected CompiledMatchingExpression getCompiledExpression(IAuthenticationSource authSource)
    throws ExpressionException
    { return m_compiledExpression;
    }
    
    @Override
    public String getLoggableName()
    { String rc;
      try
      { rc = getCompiledExpression(null).toString();
      }
      catch (ExpressionException e)
      { rc = "";
      }
      return rc;
    }
  }
  
  /**Implementation of {@link PrincipalFinder} backed by a search filter.
   */
  private static class SearchFilterPrincipalFinder
  extends PrincipalFinder
  {
    private final SearchFilter m_filter;

    /**See {@link PrincipalFinder#newInstance(CFGUserLookup)}.
     */
    SearchFilterPrincipalFinder(SearchFilter filter)
    { m_filter = filter;
    }
    
    protected SearchFilter getFilter()
    { return m_filter;
    }

    @Override
    public MatchingExpression getMatchingExpression()
    { return null;
    }

    @Override
    public boolean haveNecessaryValues(AuthClassContext context, SourceAttrValues values)
    { boolean rc = true;
      // Every value name the filter uses must have at least one value; a filter with no value
      // names always qualifies.
      for (Iterator<String> it = getFilter().getValueNames().iterator(); it.hasNext(); )
        if (CollectionUtil.isEmpty(values.getValues(it.next())))
        { rc = false;
          break;
        }
      return rc;
    }

    @Override
    public Collection<? extends NIDPPrincipal> findPrincipals(NIDPSession session, IAuthenticationSource authSource, SourceAttrValues values, boolean includeAll)
    { if (authSource instanceof IAuthenticationSourceHasSearch)
        return ((IAuthenticationSourceHasSearch)authSource).searchUser(session, getFilter(), values, includeAll);
      return Collections.emptyList();
    }
    @Override
    public StringBuilder buildString(StringBuilder sb, int depth)
    { sb = super.buildString(sb, depth);
      StringUtil.toString(sb, "Filter", getFilter(), depth+1);
      return sb;
    }
    @Override
    public String getLoggableName()
    { return getFilter().toString();
    }
  }
}
