package internal.osp.jetty11.container;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import org.eclipse.jetty.util.resource.PathResource;
import org.eclipse.jetty.util.resource.Resource;

/*======================================================================================================================
| Class VirtualPathResource.
\---------------------------------------------------------------------------------------------------------------------*/
/**
 *  The <code>VirtualPathResource</code> class extends the PathResource object to provide a version which is
 * "context-aware".
 */

class VirtualPathResource
  extends PathResource
{
  /**
   *  Constructor performing basic initialization/assignment of
   * internal state (bean properties).
   *
   * @param p_context The original context path.
   * @param p_dir The file system directory for the resource.
   */
  VirtualPathResource(String p_context,
                              File p_dir)
  {
    super(p_dir);
    // The context is normalized to start with "/", so "js" and "/js" behave alike.
    if ( (p_context != null) && (!p_context.startsWith("/")) )
    {
      p_context = "/" + p_context;
    } // END IF
    m_context = p_context;
    m_dir = p_dir;
  }

  /*--------------------------------------------------------------------------------------------------------------------
   | Bean Properties.
   \------------------------------------------------------------------------------------------------------------------*/
  // The context.
  private final String m_context;

  /**
   *  Returns the context (eg: '/js').
   *
   * @return The context.
   */
  String getContext()
  {
    return m_context;
  }

  private final File m_dir;

  /**
   *  Returns the directory for the resource.
   * 
   * @return The directory.
   */
  protected File getDir()
  {
    return m_dir;
  }

  /*--------------------------------------------------------------------------------------------------------------------
   | Overridden method(s).
   \------------------------------------------------------------------------------------------------------------------*/
  /**
   *  Adds a path.
   *
   * @param p_path The path to add.
   * @return The resource for the path (a non-existent resource if the path is outside the context).
   * @throws IOException If issues.
   * @throws MalformedURLException If issues.
   */
  @Override
  public Resource addPath(String p_path)
    throws IOException,
           MalformedURLException
  {
    // If the path is not a subset of the context path, no path is returned.    
    if ( (p_path != null) && (p_path.startsWith(getContext()))
         && (getContext().endsWith("/") || (p_path.length() == getContext().length())
             || (p_path.charAt(getContext().length()) == '/')) )
    {
      // This path is valid - generate to the base class.
      String path = "/".equals(getContext()) ? p_path : p_path.substring(getContext().length());
      if (!path.startsWith("/"))
      {
        path = "/" + path;
      } // END IF

      // Be careful to use this sub-resource's path, hence super.addPath(path) instead of addPath(path).
      return (super.addPath(path));
    } // END IF

    // Return a non-existant resource to prevent an overriding system from defeating our override.
    return (new PathResource(new File(getDir(),"{non-existant}")));
  }
}
