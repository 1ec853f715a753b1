/*
 * Resolves paths under the current request's tenant directory, as recorded by the default servlet.
 */
package internal.osp.jetty12.ee10.container;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.jetty12.ResourceManifold;

import org.eclipse.jetty.util.resource.Resource;

class ResourceManifold_ee10
  extends ResourceManifold
{

  ResourceManifold_ee10(Resource baseResource)
  {
    super(baseResource);
  }

  @Override
  public Resource resolve(String path)
  {
    if (
         (path != null)
      && StringUtil.isDefined(JettyDefaultServlet.getTenantName())
    ) {
      if (!path.startsWith("/"))
        path = "/" + path;

      // E.g. tenant id "t1" and path "css/a.css" become "/t1/css/a.css"; a null path or undefined
      // tenant passes through unchanged.
      path = "/" + JettyDefaultServlet.getTenantName() + path;
    }

    return (super.resolve(path));
  }

}
