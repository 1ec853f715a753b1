package internal.osp.jetty11.container;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;

/*======================================================================================================================
| Class ResourceManifold.
\---------------------------------------------------------------------------------------------------------------------*/
/**
 *  The <code>ResourceManifold</code> class provides a structure which supports textual resource diversion from the
 * startup-provided directories.
 */

class ResourceManifold
  extends Resource
{
  /*--------------------------------------------------------------------------------------------------------------------
   | Public constants(s)
   \------------------------------------------------------------------------------------------------------------------*/
  /** The system property for configuring the base forbidden paths. */
  public static final String PROP_FORBIDDEN_PATHS = "internal.osp.framework.jetty.forbiddenPaths";

  /**
   *  Constructor performing basic initialization/assignment of internal state (bean properties).
   *
   * @param p_baseResource The base resource of the resource manifold.
   */
  ResourceManifold(Resource p_baseResource)
  {
    super();
    m_baseResource = p_baseResource;
    Collection<? extends String> forbiddenPaths = DEFAULT_FORBIDDEN_PATHS;

    String prop = System.getProperty(PROP_FORBIDDEN_PATHS);
    // The property unset keeps the defaults; set but blank disables all forbidden paths; otherwise
    // it is a comma-separated list, e.g. "/WEB-INF, /private" gives two entries.
    if (prop != null)
    {
      if (!StringUtil.isDefined(prop))
      {
        forbiddenPaths = Collections.emptyList();
      }
      else
      {
        String[] paths = prop.split("\\s*,\\s*");
        if (paths.length == 1)
        {
          forbiddenPaths = Collections.singleton(paths[0].trim());
        }
        else
        {
          Collection<String> pathList = new ArrayList<>(paths.length);
          for (String path : paths)
          {
            pathList.add(path.trim());
          }
          forbiddenPaths = CollectionUtil.finalize(pathList);
        }
      }
    }
    m_forbiddenPaths = forbiddenPaths;
  }

  /*--------------------------------------------------------------------------------------------------------------------
   | Bean Properties.
   \------------------------------------------------------------------------------------------------------------------*/
  // The base resource.
  private final Resource m_baseResource;

  /**
   *  Returns the base resource.
   *
   * @return The base resource.
   */
  Resource getBaseResource()
  {
    return m_baseResource;
  }

  // The forbidden paths currently active.  
  private final Collection<? extends String> m_forbiddenPaths;

  /**
   *  Returns the forbidden paths.
   * 
   * @return The forbidden paths (by default will be "/WEB-INF" and "/META-INF").
   */
  protected Collection<? extends String> getForbiddenPaths()
  {
    return (m_forbiddenPaths);
  }

  /**
   *  Checks to see if the specified path is forbidden.
   *
   * @param p_path The path to check.
   * @return True if the path is for internal-use only, false if it is valid for access.
   */
  protected boolean isForbiddenPath(String p_path)
  {
    for (String path : getForbiddenPaths())
    {
      if (FileUtil.contains(path, p_path))
      {
        // Path match.
        return (true);
      } // END IF
    } // END FOR
    return (false);
  }

  /** The real paths (identified by context). */
  private final Map<String, ResourceCollection> m_contexts = new HashMap<String, ResourceCollection>();

  /**
   *  Returns the real paths (identified by context).
   *
   * @return The real paths (identified by context) keyed by the context.
   */
  protected Map<String, ResourceCollection> getContexts()
  {
    return m_contexts;
  }

  /**
   *  Returns the resource collection for the specified context.
   *
   * @param p_ctxt The context for which the collection is desired.
   * @return The collection of resources for the context.
   */
  protected ResourceCollection getContext(String p_ctxt)
  {
    return getContexts().get(p_ctxt);
  }

  /**
   *  Adds a context.
   *
   * @param p_context The context to add.
   * @param p_resources The resources within the context.
   */
  void addContext(String p_context,
                  ResourceCollection p_resources)
  {
    ResourceCollection rc = getContexts().get(p_context);
    if (rc == null)
    {
      // The first collection for a context is stored as given; later ones are merged into it.
      getContexts().put(p_context,p_resources);
    }
    else
    {
      // The merge keys on URI and keeps insertion order, so earlier resources keep priority and
      // duplicates are dropped.
      Map<URI, Resource> rcMap = new LinkedHashMap<>();
      for (Resource r : rc.getResources())
      {
        rcMap.put(r.getURI(),r);
      } // END FOR
      for (Resource r : p_resources.getResources())
      {
        if (!rcMap.containsKey(r.getURI()))
        {
          rcMap.put(r.getURI(),r);
        } // END IF
      } // END FOR
      // The collection is only rewritten when something new was added.
      if (rcMap.size() > rc.getResources().size())
      {
        rc.setResources(rcMap.values().toArray(new Resource[rcMap.size()]));
      } // END IF
    } // END IF-ELSE
  }

  /*--------------------------------------------------------------------------------------------------------------------
   | Overridden methods.
   \------------------------------------------------------------------------------------------------------------------*/
  /**
   *  Adds a path.
   *
   * @param p_path The path to add.
   * @return The resulting resource
   */
  @Override
  public Resource addPath(String p_path)
    throws IOException,
           MalformedURLException
  {
    // Paths holding "/../" are refused before any lookup, so no mapped directory can be escaped
    // that way.
    if ( (StringUtil.isDefined(p_path)) && (p_path.contains("/../")) )
    {
      // This is a bad path form.
      throw new MalformedURLException();
    } // END IF

    // Seek out the best path match.
    int sIndex = p_path.indexOf('/',1);

    if (sIndex > 0)
    {
      // Obtain the context section of the resource.
      String context = p_path.substring(0,sIndex);
      Resource ctxRsc = m_contexts.get(context);

      // See if the context is defined.
      if (ctxRsc != null)
      {
        // The forbidden check uses the part after the context, so "/js/WEB-INF/x" is refused just
        // like "/WEB-INF/x".
        if (isForbiddenPath(p_path.substring(sIndex)))
        {
          // This is a security sensitive path.
          return (null);
        } // END IF

        Resource r = ctxRsc.addPath(p_path);
        // A miss in a mapped context falls through to the base resource rather than returning the
        // missing entry.
        if (r.exists())
        {
          // We have a hit - return the value.
          return (r);
        } // END IF
      } // END IF
    } // END IF

    // The base lookup repeats the forbidden check, and a forbidden path yields null, not a missing
    // resource.
    if (isForbiddenPath(p_path))
    {
      // This is a security sensitive path.
      return (null);
    } // END IF
    // Directories without a context prefix are kept under "/" and are searched before the base.
    ResourceCollection rootRsc = getContext("/");
    Resource r = (rootRsc != null) ? rootRsc.addPath(p_path) : null;
    if ( (r == null) || (!r.exists()) )
    {
      r = getBaseResource().addPath(p_path);
    } // END IF
    return (r);
  }

  /**
   *  Checks to see if the resource is contained within the specified resource.
   *
   * @param p_resource The resource to check for containment.
   * @return true if this resource is contained within it, false if not.
   */
  @Override
  public boolean isContainedIn(Resource p_resource)
    throws MalformedURLException
  {
    // Is this really correct for false positives?  I suppose that we're OK.
    for (Iterator<ResourceCollection> itr = getContexts().values().iterator(); itr.hasNext();)
    {
      Resource rsc = itr.next();
      if (rsc.isContainedIn(p_resource))
      {
        return (true);
      } // END IF
    } // END FOR

    // Check the base resource.
    return (getBaseResource().isContainedIn(p_resource));
  }

  /**
   *  Closes the resource.
   * This is called by the system when the system is done with the resource-base path (thus allowing the
   * resource to establish a temporary hold on a resource).
   */
  @Override
  public void close()
  {
    // Close the context resources.
    for (Iterator<ResourceCollection> itr = getContexts().values().iterator(); itr.hasNext();)
    {
      Resource rsc = itr.next();
      rsc.close();
    } // END FOR

    // Close the base resource.
    getBaseResource().close();
  }

  /**
   *  Determines the existence of the resource.
   *
   * @return True if the resource exists, false if not.
   */
  @Override
  public boolean exists()
  {
    // Check the context resources.
    for (Iterator<ResourceCollection> itr = getContexts().values().iterator(); itr.hasNext();)
    {
      Resource rsc = itr.next();
      if (rsc.exists())
      {
        return (true);
      } // END IF
    } // END FOR

    // Check the base resource.
    return (getBaseResource().exists());
  }

  /**
   *  Checks (always true).
   *
   * @return Returns true.
   */
  @Override
  public boolean isDirectory()
  {
    // The manifold always acts as a directory root, whatever its members hold.
    return (true);
  }

  /**
   *  Determines the last modified of the last modified directory entry.
   *
   * @return The last modified of the last modified directory entry.
   */
  @Override
  public long lastModified()
  {
    long latest = 0L;

    // Check the context resources.
    for (Iterator<ResourceCollection> itr = getContexts().values().iterator(); itr.hasNext();)
    {
      Resource rsc = itr.next();
      long rscTime = rsc.lastModified();
      if (rscTime > latest)
      {
        latest = rscTime;
      } // END IF
    } // END FOR

    // Check the base resource.
    long rscTime = getBaseResource().lastModified();
    if (rscTime > latest)
    {
      latest = rscTime;
    } // END IF
    return (latest);
  }

  /**
   *  Determines the maximum length.
   *
   * @return The maximum.
   */
  @Override
  public long length()
  {
    long maxLength = 0L;

    // Check the context resources.
    for (Iterator<ResourceCollection> itr = getContexts().values().iterator(); itr.hasNext();)
    {
      Resource rsc = itr.next();
      long rscLen = rsc.length();
      if (rscLen > maxLength)
      {
        maxLength = rscLen;
      } // END IF
    } // END FOR

    // Check the base resource.
    long rscLen = getBaseResource().length();
    if (rscLen > maxLength)
    {
      maxLength = rscLen;
    } // END IF
    return (maxLength);
  }

  /**
   *  Returns the URI of this resource.
   *
   * @return The URI for this resource.
   */
  @Override
  public URI getURI()
  {
    // Identity (URI, file, name and streams) comes from the base resource alone; context resources
    // do not take part.
    return (getBaseResource().getURI());
  }

  /**
   *  Returns the File for this resource.
   *
   * @return The underlying file.
   * @exception IOException If the base has issues.
   */
  @Override
  public File getFile()
    throws IOException
  {
    return (getBaseResource().getFile());
  }

  /**
   *  Retrieves the name of the resource.
   *
   * @return The name of the resource.
   */
  @Override
  public String getName()
  {
    return (getBaseResource().getName());
  }

  /**
   *  Retrieves the input stream for the resource.
   *
   * @return An input stream to the resource.
   * @throw IOException      if an I/O error occurs.
   */
  @Override
  public InputStream getInputStream()
    throws IOException
  {
    return (getBaseResource().getInputStream());
  }

  /**
   *  Retrieve the readable byte channel for the resource.
   * This method is not valid for directories.
   *
   * @return An readable byte channel to the resource.
   * @throws IOException if an I/O error occurs.
   */
  @Override
  public ReadableByteChannel getReadableByteChannel()
    throws IOException
  {
    return (getBaseResource().getReadableByteChannel());
  }

  /**
   *  Deletes the resource.
   * 
   * @return The success of the delete (the AND of all component contexts).
   * @throws SecurityException If the deletion is not permitted.
   */
  @Override
  public boolean delete()
    throws SecurityException
  {
    boolean success = true;

    // Delete the context resources.
    for (Iterator<ResourceCollection> itr = getContexts().values().iterator(); itr.hasNext();)
    {
      Resource rsc = itr.next();
      if (!rsc.delete())
      {
        success = false;
      } // END IF
    } // END FOR
    // Only the context resources are deleted; the base resource is left in place.
    return (success);
  }

  /**
   *  Renames the resource (not supported, always returns false).
   * 
   * @return Always false (ALWAYS).
   * @throws SecurityException If the rename is not permitted.
   */
  @Override
  public boolean renameTo(Resource p_resource)
    throws SecurityException
  {
    return (false);
  }

  /**
   *  Retrieves the list of static resources.
   *
   * @return An array of strings representing the resources of files.
   */
  @Override
  public String[] list()
  {
    Collection<String> topList = new ArrayList<String>();

    // Check the context resources.
    for (Iterator<ResourceCollection> itr = getContexts().values().iterator(); itr.hasNext();)
    {
      Resource rsc = itr.next();
      // Names from contexts come first, then the base; the same name may appear more than once.
      topList.addAll(Arrays.asList(rsc.list()));
    } // END FOR

    // Check the base resource.
    topList.addAll(Arrays.asList(getBaseResource().list()));
    return (topList.toArray(new String[topList.size()]));
  }

  /*--------------------------------------------------------------------------------------------------------------------
   | Private static(s)/constants.
   \------------------------------------------------------------------------------------------------------------------*/
  private static final Collection<? extends String> DEFAULT_FORBIDDEN_PATHS = CollectionUtil.finalCollection(new String[]{"/WEB-INF", "/META-INF"});
}
