/*
 * Serves as the base for attribute sources that read user attributes from a configured data
 * source. The public getAttributes resolves the principal to an object identifier and asks the
 * subclass for a data source context. The protected overload then maps the requested names to
 * native read attributes, reads a DataObject from the source and converts it back into
 * AttributeSourceValue objects. Errors from the source reach callers only as
 * CoreExceptionWithOutcome. healthCheckEx nests the data source's health under an
 * "AttributeSource" component, then runs a subclass hook.
 */
package internal.osp.oidp.service.attributes;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.configuration.attr.source.CFGAttrSource;
import internal.osp.oidp.service.DataSourceMappingBase;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.health.HealthCheck;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

public abstract class AttributeSourceBase<C extends CFGAttrSource, D extends IDataSource> extends DataSourceMappingBase<C, D>
		implements IAttributeSource
{
	protected AttributeSourceBase(NIDPAuthenticationService cService, C cConfigurationObject, Collection<? extends Class<?>> colDataSourceClasses)
			throws CoreInitializationException
	{
		super(cService, cConfigurationObject, colDataSourceClasses);
	}

	/**
	 * Returns null when there is no principal. Otherwise the principal supplies the identifier it
	 * holds for this source.
	 */
	protected ObjectIdentifier getObjectIdentifier(NIDPSession cSession, NIDPPrincipal cPrincipal) throws CoreExceptionWithOutcome
	{
		ObjectIdentifier cObjectIdentifier = null;
		if (cPrincipal != null)
		{
			cObjectIdentifier = cPrincipal.getObjectIdentifier(getSource());
		}
		return cObjectIdentifier;
	}

	/**
	 * Subclasses build the context for one read. It is only called once an object identifier has
	 * been found.
	 */
	protected abstract DataSourceContext getDataSourceContext(NIDPSession cSession, NIDPPrincipal cPrincipal, IDataSource cDataSource);

	@Override
	public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession cSession, NIDPPrincipal cPrincipal,
			Collection<? extends String> colAttributeNames) throws CoreExceptionWithOutcome
	{
		ObjectIdentifier cObjectIdentifier = getObjectIdentifier(cSession, cPrincipal);
		if (cObjectIdentifier != null)
		{
			// The context is built from getSource(), the same data source that the protected
			// overload then reads from.
			return getAttributes(cObjectIdentifier, getDataSourceContext(cSession, cPrincipal, getSource()), colAttributeNames);
		}
		// A missing principal or identifier yields an empty result rather than an exception.
		return Collections.emptyList();
	}

	protected Collection<? extends AttributeSourceValue> getAttributes(ObjectIdentifier cObjectIdentifier, DataSourceContext cDataSourceContext,
			Collection<? extends String> colAttributeNames) throws CoreExceptionWithOutcome
	{
		DataObject cDataObject;
		try
		{
			// Requested names are turned into the source's native attribute names before the read.
			// The result is converted back with the same names, so values are reported under the
			// names the caller asked for.
			cDataObject = getSource().getAttributes(cDataSourceContext, cObjectIdentifier,
					AttributesUtil.getNativeReadAttrs(this, colAttributeNames));
			if (cDataObject != null)
			{
				// Conversion uses this source's schema together with the data source.
				return AttributesUtil.toAttributeSourceValues(cDataObject, colAttributeNames, this, getSource(), this.getSchema());
			}
		}
		catch (CoreException cEx)
		{
			// Exceptions that already carry an outcome are rethrown unchanged, so their outcome is
			// kept. Any other CoreException is wrapped with XDAS_OUT_FAILURE and keeps the
			// original as its cause.
			if (cEx instanceof CoreExceptionWithOutcome)
			{
				throw (CoreExceptionWithOutcome) cEx;
			}
			throw new CoreExceptionWithOutcome("Error getting attributes from data source", XdasOutcome.XDAS_OUT_FAILURE, cEx);
		}
		// Also reached when the data source returns no DataObject, so callers get an empty
		// collection in that case too.
		return Collections.emptyList();
	}

	// Hook for subclasses to add their own checks to the health component
	protected void performHealthCheck(OSPHealthComponent cHealthComponent, Locale cLocale, boolean bLogFailures, LogMessageBuilder cLmb, int iAuxLevel)
	{
	}

	@Override
	public OSPHealthComponent healthCheckEx(Locale cLocale, boolean bLogFailures, LogMessageBuilder cLmb, int iAuxLevel)
	{
		OSPHealthComponent cHealthComponent = HealthCheck.initHealthComponent(getService(), "AttributeSource", cLocale, this);

		// The data source's own health component is nested under this one whenever it is not null.
		OSPHealthComponent cDataSourceHealthComponent = getSource().healthCheckEx(cLocale, bLogFailures, cLmb, iAuxLevel);

		if (cDataSourceHealthComponent != null)
		{
			cHealthComponent.addHealthComponent(cDataSourceHealthComponent);
			// Any status other than PASSED is copied up to this component. A description naming
			// this source and its data source explains that the data source is unhealthy.
			if (cDataSourceHealthComponent.getStatus() != OSPHealthComponent.Status.PASSED)
			{
				cHealthComponent.setStatus(cDataSourceHealthComponent.getStatus());
				cHealthComponent.addDescription(ResourceManager.getInstance().getString(this.getService(),
						OIDPEndUserResDesc.HEALTH_ATTRSOURCE_DATASOURCE_BAD_HEALTH, cLocale,
						new String[] { getDisplayName(), getSource().getDisplayName() }));
			}
		}

		// The subclass hook runs after the data source check, so it sees the status that check
		// already set and can lower it further.
		performHealthCheck(cHealthComponent, cLocale, bLogFailures, cLmb, iAuxLevel);

		// The success description is added only if the component is still PASSED after both the
		// data source check and the hook.
		if (cHealthComponent.getStatus() == OSPHealthComponent.Status.PASSED)
		{
			cHealthComponent.addDescription(ResourceManager.getInstance().getString(this.getService(), OIDPEndUserResDesc.HEALTH_ATTRSOURCE_SUCCESS,
					cLocale, new String[] { getDisplayName() }));
		}

		return cHealthComponent;
	}
}
