package internal.osp.oidp.service.source.reflect;

import internal.osp.oidp.service.policy.RequestSourceObject;

/**
 * Interface implemented by {@link DataSourceContext} implementations providing direct access to a
 * {@link RequestSourceObject} instance.
 */
public interface HasRequestSourceObject {
   /**
    * Gets the contained {@link RequestSourceObject}.
    *
    * @return {@link RequestSourceObject}
    */
   public RequestSourceObject getRequestSourceObject();
}
