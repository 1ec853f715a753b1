/*
 * Data source that holds no data. Every attribute lookup yields null, its identity schema is the
 * null schema, and its health check does nothing. It reports one placeholder attribute name as
 * both the principal GUID attribute and the only naming attribute. Construction just hands the
 * configuration, service and security properties to the DataSourceImpl base.
 */
package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.identity.NullIdentitySchema;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.configuration.datasource.CFGNullDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;

/**
 * This is a null data source implementation.
 */
public class NullDataSource extends DataSourceImpl<CFGNullDataSource>
{
	/**
	 * Placeholder name reported wherever an attribute name is required; no attribute data stands
	 * behind it.
	 */
	private static final String NULL_ATTR_NAME = "{$null}";

	/**
	 * Single-element collection holding the placeholder, shared by every instance as its list of
	 * naming attributes.
	 */
	private static final Collection<? extends String> NULL_ATTR_NAMES = Collections.singleton(NULL_ATTR_NAME);

	public NullDataSource(final CFGNullDataSource configuration, final NIDPAuthenticationService service,
			final Properties securityProperties)
	{
		super(configuration, service, securityProperties);
	}

	@Override
	public String getPrincipalGuidAttrName()
	{
		return NULL_ATTR_NAME;
	}

	@Override
	public Collection<? extends String> getPrincipalNamingAttrNames()
	{
		return NULL_ATTR_NAMES;
	}

	/**
	 * The class name serves as the store identifier, so all instances report the same value.
	 */
	@Override
	public String getStoreIdentifier() throws CoreExceptionWithOutcome
	{
		return getClass().getName();
	}

	/**
	 * Returns null for any identifier and attribute list, so no lookup ever finds an object.
	 */
	@Override
	protected DataObject getAttributesImpl(final DataSourceContext context, final ObjectIdentifier identifier,
			final Collection<? extends String> attributeNames) throws CoreException
	{
		return null;
	}

	@Override
	protected IdentitySchema getNativeIdentitySchema() throws CoreExceptionWithOutcome
	{
		return NullIdentitySchema.INSTANCE;
	}

	/**
	 * Leaves the health component and log message untouched, and does nothing with the
	 * connection-test flag.
	 */
	@Override
	protected void performHealthCheck(final OSPHealthComponent healthComponent, final Locale locale,
			final boolean performConnectionTest, final LogMessageBuilder logMessage, final int nestingDepth)
	{
	}
}
