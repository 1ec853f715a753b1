/*
 * Finds the one data-source object that a configured mapping matches for a session and principal.
 * The constructor selects either the configured native search filter or an expression compiled
 * against the mapper's attribute map, and selects the factory that supplies the AttributeManager
 * used to read attribute values. Each search builds a RequestSourceAttrs that feeds values into
 * the source's search, resolves a DataSourceContext from the principal, the source or the session,
 * and reduces the results to a single object. If no object matches, the search returns null; if
 * several match, it throws.
 */
package internal.osp.oidp.service.attributes.mapping;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationObject;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.attr.mapping.CFGMappingAttrDataBase;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.attributes.HasAttributeMapping;
import internal.osp.oidp.service.attributes.IAttributeSource;
import internal.osp.oidp.service.policy.RequestSourceObject;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.HasDataSourceContext;
import internal.osp.oidp.service.source.data.IDataSourceHasNativeSearch;
import internal.osp.oidp.service.source.data.IDataSourceHasSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class MappingImpl
{
   private final NIDPAuthenticationService m_service;

   /**
    * Supplies the attribute map and native names for compiling the expression, and the native read
    * attributes for each search.
    */
   private final HasAttributeMapping<?> m_mapper;
   /**
    * Chosen by the constructor's isSource flag; produces the manager that getAttributeManager
    * hands out.
    */
   private final AttributeManagerFactory m_attrManagerFactory;
   private final IDataSourceHasSearch m_source;

   /**
    * The constructor sets this field or m_filter, and always sets the other to null; search uses
    * the expression whenever this field is non-null.
    */
   private final CompiledMatchingExpression m_compiledExpression;
   private final SearchFilter m_filter;

   /**
    * Holds the manager created by the allocate callback below rather than building it in the
    * constructor.
    */
   private final LazyAllocator<AttributeManager> m_attributeManager;

   protected NIDPAuthenticationService getService()
   {
      return m_service;
   }

   protected HasAttributeMapping<?> getMapper()
   {
      return m_mapper;
   }

   protected IDataSourceHasSearch getSource()
   {
      return m_source;
   }

   public CompiledMatchingExpression getCompiledExpression()
   {
      return m_compiledExpression;
   }

   public SearchFilter getFilter()
   {
      return m_filter;
   }

   protected AttributeManager getAttributeManager()
   {
      return m_attributeManager.get();
   }

   /**
    * T must be both a mapper and an identified object, because SourceManagerFactory uses the
    * mapper's id to decide where to stop collecting sources.
    */
   public <T extends HasAttributeMapping<?> & HasId> MappingImpl(NIDPAuthenticationService service, T mapper, CFGMappingAttrDataBase dataConfig,
                                                                 IDataSourceHasSearch source, boolean isSource) throws CoreInitializationException
   {
      // The callback reads m_attrManagerFactory, which is assigned only at the end of the
      // constructor, so the manager must not be requested before construction completes.
      m_attributeManager = new LazyAllocator<AttributeManager>(new LazyAllocator.HasAllocate<AttributeManager>()
      {
         @Override
         public AttributeManager allocate()
         {
            return m_attrManagerFactory.newManager(getService());
         }
      });
      m_service = service;
      m_mapper = mapper;
      m_source = source;
      // A configured search filter takes precedence, and the expression is compiled only when
      // there is no filter. A compile failure becomes a CoreInitializationException, so a mapping
      // with a bad expression cannot be built.
      if (dataConfig.getSearchFilter() != null)
      {
         m_filter = dataConfig.getSearchFilter();
         m_compiledExpression = null;
      }
      else
      {
         m_filter = null;
         try
         {
            m_compiledExpression = source.compile(dataConfig.getExpression(), mapper.getAttributeMap(), mapper.getAttributeMap().getNativeNames());
         }
         catch (ExpressionException e)
         {
            throw new CoreInitializationException("Error compiling expression for data source", e);
         }
      }
      // A source mapping reads attributes only from the sources configured ahead of its own. A
      // sink mapping reads through the service's full attribute manager.
      if (isSource)
         m_attrManagerFactory = new SourceManagerFactory(mapper);
      else
         m_attrManagerFactory = new SinkManagerFactory();
   }

   /**
    * Resolves the attribute names referenced by the expression or filter into values for one
    * session and principal. The request-scoped evaluation object is captured once, in the
    * constructor.
    */
   protected class RequestSourceAttrs implements SourceAttrValues
   {
      private final NIDPSession m_session;
      private final NIDPPrincipal m_principal;
      private final EvaluationObject m_evaluationObject;

      protected NIDPSession getSession()
      {
         return m_session;
      }

      protected NIDPPrincipal getPrincipal()
      {
         return m_principal;
      }

      protected EvaluationObject getEvaluationObject()
      {
         return m_evaluationObject;
      }

      public RequestSourceAttrs(NIDPSession session, NIDPPrincipal principal)
      {
         m_session = session;
         m_principal = principal;
         // Without a request context on this thread there is no evaluation object, so getValues
         // skips its request fallback.
         OSPRequestContext context = OSPRequestContext.getThreadLocal();
         if (context != null)
            m_evaluationObject = new RequestSourceObject(getService(), context.getRequest(), session, session.getData(context.getRequest()));
         else m_evaluationObject = null;
      }

      /**
       * Values come from the first of these sources that yields them: principal user names for the
       * naming token, the attribute manager, then the request evaluation object.
       */
      @Override
      public Collection<? extends String> getValues(String attrName)
      {
         // The token is compared ignoring case. With a null principal it yields an empty list and
         // never reaches the attribute manager.
         if ("{$authsource.NamingAttr}".equalsIgnoreCase(attrName))
         {
            if (getPrincipal() != null)
               return getPrincipal().getUserNames();
         }
         else
         {
            // An attribute that is absent or whose value is empty falls through to the request
            // evaluation object instead of ending the lookup.
            AttributeSourceValue value = getAttributeManager().getAttribute(getSession(), getPrincipal(), attrName);
            if (value != null && !value.isValueEmpty())
               return value.getDataItemValues();
            if (getEvaluationObject() != null)
               return getEvaluationObject().getStringValue(attrName);
         }
         // When no lookup produced values, an empty list is returned.
         return Collections.emptyList();
      }
   }

   public SourceAttrValues newSourceAttrValues(NIDPSession session, NIDPPrincipal principal)
   {
      return new RequestSourceAttrs(session, principal);
   }

   private interface AttributeManagerFactory
   {
      AttributeManager newManager(NIDPAuthenticationService service);
   }

   /**
    * Builds a fresh manager over the service's sources that come before the owner, so a mapping
    * cannot read its own attribute source.
    */
   private static class SourceManagerFactory implements AttributeManagerFactory
   {
      private final HasId m_owner;

      public SourceManagerFactory(HasId owner)
      {
         m_owner = owner;
      }

      @Override
      public AttributeManager newManager(NIDPAuthenticationService service)
      {
         AttributeManager result = new AttributeManager(service);
         Collection<IAttributeSource> sources = new ArrayList<IAttributeSource>();
         // Sources are copied in order until one has the owner's id. For example, with sources A,
         // B, owner, D the manager sees only A and B; if no id matches, every source is copied.
         for (IAttributeSource source : service.getAttributeManager().getSources())
         {
            if (source.getId().equals(m_owner.getId()))
               break;
            sources.add(source);
         }
         result.init(sources, Collections.emptyList());
         return result;
      }

   }

   /**
    * Returns the service's own shared manager instead of creating one.
    */
   private static class SinkManagerFactory implements AttributeManagerFactory
   {
      @Override
      public AttributeManager newManager(NIDPAuthenticationService service)
      {
         return service.getAttributeManager();
      }

   }

   /**
    * Searches without requesting any extra attributes to read.
    */
   public DataObject search(NIDPSession session, NIDPPrincipal principal) throws CoreExceptionWithOutcome
   {
      return search(session, principal, Collections.<String> emptyList());
   }

   private DataObject search(SourceAttrValues attrValues, DataSourceContext dsContext, Collection<? extends String> searchAttrs) throws CoreExceptionWithOutcome
   {
      Collection<? extends DataObject> results;
      // The compiled expression goes to the IDataSourceHasSearch search. Otherwise the source is
      // cast to IDataSourceHasNativeSearch, which getDataSourceImplClasses declares as the
      // required interface whenever a filter is configured.
      if (getCompiledExpression() != null)
         results = getSource().search(dsContext, getCompiledExpression(), attrValues, AttributesUtil.getNativeReadAttrs(getMapper(), searchAttrs), true);
      else results = ((IDataSourceHasNativeSearch) getSource()).search(dsContext, getFilter(), attrValues, AttributesUtil.getNativeReadAttrs(getMapper(), searchAttrs), true);
      // Exactly one result is returned. Two or more raise an error with an invalid-identity
      // outcome, and zero yields null.
      if (results.size() == 1)
         return CollectionUtil.getFirst(results);
      else if (!results.isEmpty())
         throw new CoreExceptionWithOutcome("Multiple matching objects found in data source " + getSource().getStoreIdentifier(), XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
      return null;
   }

   public DataObject search(NIDPSession session, NIDPPrincipal principal, Collection<? extends String> searchAttrs) throws CoreExceptionWithOutcome
   {
      // A new attribute-value reader and context are built for every call, so nothing
      // request-specific is kept between searches.
      return search(newSourceAttrValues(session, principal), getDataSourceContext(session, principal, getSource()), searchAttrs);
   }

   /**
    * Precedence runs from a context supplied by the principal, to one supplied by the data source,
    * to the session itself, which the assignment shows is a DataSourceContext.
    */
   public DataSourceContext getDataSourceContext(NIDPSession session, NIDPPrincipal principal, IDataSource ds)
   {
      DataSourceContext result = null;

      if (principal instanceof HasDataSourceContext)
         result = ((HasDataSourceContext) principal).getDataSourceContext(session, principal, ds);

      if (result == null && ds instanceof HasDataSourceContext)
         result = ((HasDataSourceContext) ds).getDataSourceContext(session, principal, ds);

      if (result == null)
         result = session;

      return result;
   }

   /**
    * Mirrors the constructor's choice, so configuration can require a source that supports the
    * search kind the mapping will use.
    */
   public static Collection<? extends Class<?>> getDataSourceImplClasses(CFGMappingAttrDataBase attrMapData)
   {
      if (attrMapData.getSearchFilter() != null)
         return Collections.singleton(IDataSourceHasNativeSearch.class);
      return Collections.singleton(IDataSourceHasSearch.class);
   }

}
