/*
 * Identifies a data object. The default getStringIdentifier throws, so callers check
 * hasStringIdentifier before calling it.
 */
package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;

/**
 * @noinspection UnusedDeclaration
 */
public interface ObjectIdentifier
    extends HasBuildString
{
    boolean hasStringIdentifier();

    default String getStringIdentifier()
    {
        throw (new UnsupportedOperationException());
    }
}
