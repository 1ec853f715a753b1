package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.osp.oidp.service.source.IDataSource;

import java.util.Collection;
import java.util.Map;

public interface IDataSourceHasCreateObject
    extends IDataSource
{
    /**
     * A pseudo-Authentication Factor ID for carrying optional attributes for the data source if the object is created
     * as a result of an authentication action.
     */
    String AUTH_FACTOR_ATTR_NAME = "{$AFAN}";

    /**
     * Convenience form with logging disabled, starting at log level 0.
     */
    default DataObject createObject(final ObjectIdentifier id,
                                    final String domainId,
                                    final Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> attributes,
                                    final DataSourceContext context)
        throws CoreException
    {
        // The null log builder is closed after the call, as any LogMessageBuilder would be.
        try (LogMessageBuilder lmb = LogMessageBuilder.NULL_INSTANCE)
        {
            return (createObject(id, domainId, attributes, context, lmb, 0));
        }
    }

    /**
     * lmb gathers log output and ll is the nesting level for indentation; the default method
     * passes NULL_INSTANCE and 0.
     */
    DataObject createObject(ObjectIdentifier id,
                            String domainId,
                            Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> attributes,
                            DataSourceContext context,
                            LogMessageBuilder lmb, int ll)
        throws CoreException;

    /**
     * Returns the attribute names that should be used for naming the principal.
     *
     * @return The attribute names that should be used for naming the principal.
     */
    Collection<? extends String> getCreatePrincipalNamingAttrNames();
}
