/*
 * Writes attribute values to the object named by objID. Each entry pairs an attribute name with
 * its values, and failures surface as CoreExceptionWithOutcome.
 */
package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.osp.oidp.service.source.IDataSource;

import java.util.Collection;
import java.util.Map;

/**
 * @noinspection unused
 */
public interface IDataSourceHasSetAttributes
    extends IDataSource
{
    void setAttributes(DataSourceContext c, ObjectIdentifier objID,
                       Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> attributes)
        throws CoreExceptionWithOutcome;
}
