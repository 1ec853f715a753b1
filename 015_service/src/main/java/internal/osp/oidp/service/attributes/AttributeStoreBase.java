/*
 * Base for attribute stores that tie a configuration to a data source and hand reads to a source
 * object and writes to a sink object. The constructor first gives the superclass the required data
 * sources, converted by AttributeSinkBase.getRequiredDataSourceImpls. It then asks the subclass
 * for the source implementation and after that the sink; both are kept for the store's lifetime.
 * getAttributes and setAttributes forward unchanged to them. healthCheckEx builds a component,
 * folds in the data source's health, and lets subclasses add checks through performHealthCheck. It
 * adds a success description only if the status is still PASSED at the end.
 */
package internal.osp.oidp.service.attributes;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.configuration.attr.store.CFGAttrStore;
import internal.osp.oidp.service.DataSourceMappingBase;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.health.HealthCheck;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.IDataSourceHasSetAttributes;

import java.util.Collection;
import java.util.Locale;

public abstract class AttributeStoreBase<C extends CFGAttrStore, D extends IDataSource & IDataSourceHasSetAttributes> extends DataSourceMappingBase<C, D> implements IAttributeStore
{
   private final IAttributeSource m_sourceImpl;
   private final IAttributeSink m_sinkImpl;

   protected AttributeStoreBase(NIDPAuthenticationService nidpAuthService, C storeCfg, Collection<? extends Class<?>> requiredDataSources) throws CoreInitializationException
   {
      super(nidpAuthService, storeCfg, AttributeSinkBase.getRequiredDataSourceImpls(requiredDataSources));

      // These factory methods run inside the base constructor, before any subclass field
      // initializer or constructor body runs, so overrides must rely on their arguments and not on
      // subclass fields.
      m_sourceImpl = newSourceImpl(nidpAuthService, storeCfg);
      m_sinkImpl = newSinkImpl(nidpAuthService, storeCfg);
   }

   /**
    * Each factory is called once during construction, and the object it returns serves every later
    * read or write.
    */
   protected abstract IAttributeSource newSourceImpl(NIDPAuthenticationService nidpAuthService, C storeConfig) throws CoreInitializationException;
   protected abstract IAttributeSink newSinkImpl(NIDPAuthenticationService nidpAuthService, C storeConfig) throws CoreInitializationException;

   protected IAttributeSource getSourceImpl()
   {
      return m_sourceImpl;
   }

   protected IAttributeSink getSinkImpl()
   {
      return m_sinkImpl;
   }

   @Override
   public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession session, NIDPPrincipal principal, Collection<? extends String> requestedNames) throws CoreExceptionWithOutcome
   {
      return getSourceImpl().getAttributes(session, principal, requestedNames);
   }

   @Override
   public AttributeSinkResultSet setAttributes(NIDPSession session, NIDPPrincipal principal, Collection<? extends AttributeSourceValue> dataToSet)
   {
      return getSinkImpl().setAttributes(session, principal, dataToSet);
   }

   /**
    * Hook that does nothing by default. Overrides can add child components or lower the status,
    * and any status other than PASSED afterwards suppresses the success description.
    */
   protected void performHealthCheck(OSPHealthComponent healthComponent, Locale locale, boolean verbose, LogMessageBuilder log, int logIndent2)
   {
   }

   @Override
   public OSPHealthComponent healthCheckEx(Locale locale, boolean verbose, LogMessageBuilder log, int logIndent)
   {
      OSPHealthComponent healthComponent = HealthCheck.initHealthComponent(getService(), "AttributeStore", locale, this);

      // our data source health
      OSPHealthComponent dataSrcHealth = getSource().healthCheckEx(locale, verbose, log, logIndent);
      // A null result from the data source is skipped and leaves the store's status as
      // initialized.
      if (dataSrcHealth != null)
      {
         healthComponent.addHealthComponent(dataSrcHealth);

         // Any status other than PASSED is copied onto the store's component, together with a
         // description naming both the store and the data source.
         if (dataSrcHealth.getStatus() != OSPHealthComponent.Status.PASSED)
         {
            healthComponent.setStatus(dataSrcHealth.getStatus());
            healthComponent.addDescription(ResourceManager.getInstance().getString(getService(),
               OIDPEndUserResDesc.HEALTH_ATTRSTORE_DATASOURCE_BAD_HEALTH, locale, new String[] { getDisplayName(), getSource().getDisplayName() }));
         }
      }

      // Runs after the data source check, so overrides see the status that check set.
      performHealthCheck(healthComponent, locale, verbose, log, logIndent);

      if (healthComponent.getStatus() == OSPHealthComponent.Status.PASSED)
         healthComponent.addDescription(ResourceManager.getInstance().getString(getService(),
            OIDPEndUserResDesc.HEALTH_ATTRSTORE_SUCCESS, locale, new String[] { getDisplayName() }));

      return healthComponent;
   }
}
