/*
 * Returns an attribute's values as strings, looked up by full name.
 */
package internal.osp.oidp.service.source;

import java.util.Collection;

public interface HasDataSourceAttributes {
    public Collection<? extends String> getAttribute(String fullName);
}
