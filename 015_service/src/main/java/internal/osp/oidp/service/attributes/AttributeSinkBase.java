/*
 * Base for attribute sinks that write attribute values to a data source, which must implement
 * IDataSourceHasSetAttributes. The public setAttributes resolves the principal's object identifier
 * and asks the subclass for a data-source context. It then writes each value in its own call and
 * reports one result per value, or a single "[all]" result when there are no values or no
 * identifier. healthCheckEx nests the data source's health under this sink, then runs a subclass
 * hook before deciding on the success message.
 */
package internal.osp.oidp.service.attributes;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.configuration.attr.sink.CFGAttrSink;
import internal.osp.oidp.service.DataSourceMappingBase;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.health.HealthCheck;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.IDataSourceHasSetAttributes;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

public abstract class AttributeSinkBase<C extends CFGAttrSink, D extends IDataSourceHasSetAttributes>
        extends DataSourceMappingBase<C, D>
        implements IAttributeSink
{
    //
    // Construction
    //
    
    protected AttributeSinkBase(
            NIDPAuthenticationService service,
            C configuration,
            Collection<? extends Class<?>> requiredDataSourceImpls) throws CoreInitializationException
    {
        super(service, configuration, getRequiredDataSourceImpls(requiredDataSourceImpls));
    }
    
    /**
     * Makes sure IDataSourceHasSetAttributes is among the required types. An empty input gives a
     * singleton of it, and an input already containing it is returned as is. Otherwise it is
     * prepended to a copy, so {A} becomes [IDataSourceHasSetAttributes, A]. It must be static to
     * be callable inside the super(...) argument.
     */
    public static Collection<? extends Class<?>> getRequiredDataSourceImpls(
            Collection<? extends Class<?>> requiredDataSourceImpls)
    {
        if (CollectionUtil.isEmpty(requiredDataSourceImpls))
        {
            // No need to allocate a new collection.
            return Collections.singleton(IDataSourceHasSetAttributes.class);
        }

        if (requiredDataSourceImpls.contains(IDataSourceHasSetAttributes.class))
        {
            return requiredDataSourceImpls;
        }

        Collection<Class<?>> result = new ArrayList<>(requiredDataSourceImpls.size() + 1);
        result.add(IDataSourceHasSetAttributes.class);
        result.addAll(requiredDataSourceImpls);

        return result;
    }
    
    //
    // IAttributeSink
    //
    
    protected ObjectIdentifier getObjectIdentifier(
            NIDPSession session, NIDPPrincipal principal) throws CoreExceptionWithOutcome
    {
        ObjectIdentifier identifier = null;
        // A null principal yields a null identifier, which setAttributes reports as an UnknownUser
        // result instead of failing.
        if (principal != null)
        {
            identifier = principal.getObjectIdentifier(getSource());
        }
        
        return identifier;
    }
    
    protected abstract DataSourceContext getDataSourceContext(
            NIDPSession session, NIDPPrincipal principal, IDataSource dataSource);
    
    protected AttributeSinkResultSet setAttributes(
            ObjectIdentifier objectIdentifier,
            DataSourceContext context,
            Collection<? extends AttributeSourceValue> values)
    {
        AttributeSinkResultSet resultSet = new AttributeSinkResultSet();
        
        // The empty-values check comes before the identifier check, so a call with no values
        // reports DataNotAvailable even when the user is unknown.
        if (!CollectionUtil.isEmpty(values))
        {
            if (objectIdentifier != null)
            {
                for (AttributeSourceValue value : values)
                {
                    // Each result is keyed by the value's name and this sink's id. Its status
                    // stays as constructed unless the write throws.
                    AttributeSinkResult result = new AttributeSinkResult(value.getName(), this.getId());

                    try
                    {
                        // Each value is written in a separate call as a one-entry collection,
                        // converted by AttributesUtil.getNativeWriteAttrs with this sink passed
                        // in. This way one failing attribute does not stop the rest.
                        getSource().setAttributes(
                                context, objectIdentifier, AttributesUtil.getNativeWriteAttrs(
                                        Collections.singleton(
                                                CollectionUtil.newEntry(value.getName(), value.getDataItemValues())),
                                                this));
                    }
                    catch (Throwable e)
                    {
                        // Throwable is caught, not just Exception, so even an Error from the data
                        // source becomes a Failure result carrying the exception text instead of
                        // escaping the loop.
                        result
                        .setStatus("Failure")
                        .setStatusMessage("Error: " + e.toString());
                    }
                    
                    resultSet.add(result);
                }
            }
            else
            {
                resultSet.add(new AttributeSinkResult("[all]", this.getId())
                        .setStatus("UnknownUser")
                        .setStatusMessage("Unable to determine object identifier."));
            }
        }
        else
        {
            resultSet.add(new AttributeSinkResult("[all]", this.getId())
                    .setStatus("DataNotAvailable")
                    .setStatusMessage("No attribute names."));
        }
        
        return resultSet;
    }
    
    @Override
    public AttributeSinkResultSet setAttributes(
            NIDPSession session, NIDPPrincipal principal,
            Collection<? extends AttributeSourceValue> values)
    {
        ObjectIdentifier objectIdentifier = null;
        try
        {
            objectIdentifier = getObjectIdentifier(session, principal);
        }
        catch (CoreExceptionWithOutcome ex)
        {
            // A failed identifier lookup is logged, not rethrown. objectIdentifier stays null, so
            // the call still returns an UnknownUser result, and the subclass is still asked for a
            // context.
            StackUtil.logThrowable(
                    "Error getting principal identifier for set attributes",
                    ex, getService().getLogging());
        }
        
        return setAttributes(objectIdentifier, getDataSourceContext(session, principal, getSource()), values);
    }
    
    //
    // IHealthCheckCapable
    //
    
    protected void performHealthCheck(
            OSPHealthComponent healthComponent, Locale locale, boolean checkConnections,
            LogMessageBuilder buildLog, int depth)
    {
    }
    
    @Override
    public OSPHealthComponent healthCheckEx(
            Locale locale, boolean checkConnections,
            LogMessageBuilder buildLog, int depth)
    {
        OSPHealthComponent healthComponent =
                HealthCheck.initHealthComponent(
                        getService(),
                        "AttributeSink",
                        locale,
                        this);
        
        // The data source's own health check runs with the same arguments. A null result adds
        // nothing and leaves this component's status unchanged.
        OSPHealthComponent healthSinkDataSource =
                getSource().healthCheckEx(locale, checkConnections, buildLog, depth);

        if (healthSinkDataSource != null)
        {
            healthComponent.addHealthComponent(healthSinkDataSource);
            
            // Any non-PASSED data-source status is copied onto this sink, with a description
            // naming both the sink and the data source.
            if (healthSinkDataSource.getStatus() != OSPHealthComponent.Status.PASSED)
            {
                healthComponent.setStatus(healthSinkDataSource.getStatus());
                healthComponent.addDescription(
                        ResourceManager.getInstance().getString(
                                getService(),
                                OIDPEndUserResDesc.HEALTH_ATTRSINK_DATASOURCE_BAD_HEALTH,
                                locale,
                                new String[] { this.getDisplayName(), getSource().getDisplayName() }));
            }
        }
        
        // The subclass hook runs after the data-source check and before the success test. If it
        // sets a status other than PASSED, the success description is not added; the default hook
        // does nothing.
        performHealthCheck(healthComponent, locale, checkConnections, buildLog, depth);
        
        if (healthComponent.getStatus() == OSPHealthComponent.Status.PASSED)
        {
            healthComponent.addDescription(
                ResourceManager.getInstance().getString(
                        getService(),
                        OIDPEndUserResDesc.HEALTH_ATTRSINK_SUCCESS,
                        locale, 
                        new String[] { getDisplayName() }));
        }
        
        return healthComponent;
    }
}
