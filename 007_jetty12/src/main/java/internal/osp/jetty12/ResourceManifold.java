package internal.osp.jetty12;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.resource.CombinedResource;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;

/**
 * This resource is a wrapper around another resource amd allows contextual resources
 * to be mixed in with an original base resource. This class looks like a simple wrapper
 */
public class ResourceManifold
  extends Resource
 {// begin class ResourceManifold

/**
 * Create an instance of {@link ResourceManifold}
 * @param delegate
 * the resource being wrapped
 */
@SuppressWarnings("unchecked")
public ResourceManifold(Resource delegate)
 {m_baseResource = delegate;
  // The property overrides the defaults. An empty or blank value disables all forbidden paths, and
  // a comma-separated value replaces the defaults entirely.
  Collection<? extends String> forbiddenPaths = DEFAULT_FORBIDDEN_PATHS;
  String forbiddenText = System.getProperty(PROP_FORBIDDEN_PATHS);
  if  (forbiddenText != null)
   if  (!StringUtil.isDefined(forbiddenText))
     forbiddenPaths = Collections.EMPTY_LIST;
    else
     {String []forbiddens = forbiddenText.split("\\s*,\\s*");
      if  (forbiddens.length == 1)
        forbiddenPaths = Collections.singleton(forbiddens[0].trim());
       else
        {ArrayList<String> temp = new ArrayList<String>(forbiddens.length);
         for (String item : forbiddens)
          temp.add(item.trim());
         forbiddenPaths = CollectionUtil.finalize(temp);
        }// end else()
     }// end else()
  m_forbiddenPaths = forbiddenPaths;
 }// end constructor(Resource)

/** The property specifying the options */
public static final String PROP_FORBIDDEN_PATHS = "internal.osp.framework.jetty.forbiddenPaths";

/** The default set of forbidden paths */
private static final Collection<? extends String> DEFAULT_FORBIDDEN_PATHS = CollectionUtil.finalCollection("/WEB-INF", "/META-INF");

/** This returns the configured forbidden paths */
protected Collection<? extends String> getForbiddenPaths()
 {return(m_forbiddenPaths);}// end getForbiddenPaths()

/** The fixed set of paths that are forbidden */
private final Collection<? extends String> m_forbiddenPaths;

/** This tests if this is a forbidden path */
protected boolean isForbiddenPath(String path)
 {for (String path2 : getForbiddenPaths())
   if  (FileUtil.contains(path2,path))
     return(true);
  return(false);}// end isForbiddenPath(String)

/** This returns the base wrapped resource */
public Resource getBaseResource()
 {return(m_baseResource);}// end getBaseResource()

/** The base resource being wrapped */
private final Resource m_baseResource;

/** This returns the map of contextual resources */
protected Map<String,Resource> getContexts()
 {return(m_contexts);}// end getContexts()

/** The table of context prefix to resource mappings. */
private final Map<String,Resource> m_contexts = new HashMap<String,Resource>();

/** 
 * This returns the resource associated with the specified context path. 
 * @param path
 * the context path
 * @return 
 * the matching resource or null if not found 
 */
protected Resource getContext(String path)
 {return(getContexts().get(path));}// end getContext(String)

/** 
 * This adds a context path to the table. This path is compared with {@link #equals} 
 * and any new resource will be combined with prior resources if possible to make
 * a contiguous search path that is most efficient
 *
 * @param path
 * the custom prefix
 * @param resource
 * the associated resource
 */
public void addContext(String path, Resource resource)
 {Resource existing = getContexts().get(path);
  if  (existing == null)
    getContexts().put(path, resource);
   else
    {// Try to see if the paths can be merged
     // A LinkedHashMap keyed by URI keeps the original search order and drops duplicate locations.
     Map<URI,Resource> paths = new LinkedHashMap<URI,Resource>();
     if  (existing instanceof CombinedResource)
       for (Resource r : ((CombinedResource)existing).getResources())
        paths.put(r.getURI(), r);
      else
       paths.put(existing.getURI(), existing);
     int size = paths.size();
     Collection<Resource> newRs = null;
     if  (resource instanceof CombinedResource)
       newRs = ((CombinedResource)resource).getResources();
      else
       newRs = Collections.singleton(resource);
     for (Resource newR : newRs)
      if  (!paths.containsKey(newR.getURI()))
        paths.put(newR.getURI(), newR);
     // The context entry is replaced only if something new was added, so adding the same
     // directories again leaves the existing entry unchanged.
     if  (paths.size() > size)
       // Something in this resource was not yet present in the path in order, meaning that the paths differ and should be merged
       getContexts().put(path, ResourceFactory.combine(new ArrayList<Resource>(paths.values())));
    }// end else
 }// end addContext(String,Resource)

/**
 * This tests of the current resource is contained in the given one
 * @param resource
 * the potential container
 * @return
 */
@Override
public boolean isContainedIn(Resource resource)
 {for (Resource resource2 : getContexts().values())
   if  (resource2.isContainedIn(resource))
     return(true);
  // Contexts are checked before the wrapped base resource.
  return(getBaseResource().isContainedIn(resource));}// end isContainedIn(Resource)

@Override
public boolean exists()
 {for (Resource resource2 : getContexts().values())
   if  (resource2.exists())
     return(true);
  return(getBaseResource().exists());}// end exists()

@Override
public boolean isDirectory()
 {// This resource is always reported as a directory
  return(true);}// end isDirectory()

@Override
public Instant lastModified()
 {Instant lm = Instant.MIN;
  for (Resource resource2 : getContexts().values())
   {Instant lm2 = resource2.lastModified();
    if  (lm2.isAfter(lm))
      lm = lm2;
   }// end for
  final Instant blm = getBaseResource().lastModified();
  if  (blm.isBefore(lm))
    lm = blm;
  return(lm);}// end lastModified()

@Override
public long length()
 {long len = 0L;
  for (Resource resource2 : getContexts().values())
   {long len2 = resource2.length();
    if  (len2 > len)
      len = len2;
   }// end for
  long baseLen = getBaseResource().length();
  if  (baseLen < len)
    len = baseLen;
  return(len);}// end length()

@Override
public URI getURI()
 {return(getBaseResource().getURI());}// end getURI()

@Override
public Path getPath()
 {return(getBaseResource().getPath());}// end getPath()

@Override
public String getName()
 {return(getBaseResource().getName());}// end getName()

@Override
public InputStream newInputStream()
  throws IOException
 {return(getBaseResource().newInputStream());}// end newInputStream()

@Override
public ReadableByteChannel newReadableByteChannel()
  throws IOException
 {return(getBaseResource().newReadableByteChannel());}// end newReadableByteChannel()

/**
 * This returns the concatenated contents of all the contexts first then the normal
 * contents of the underlying resource
 * @return
 * the list of resources
 */
@Override
public List<Resource> list()
 {List<Resource> rc = new ArrayList<Resource>();
  // HashMap iteration order is unspecified, so the order in which contexts appear in the list is
  // not fixed.
  for (Resource resource : getContexts().values())
    rc.addAll(resource.list());
  rc.addAll(getBaseResource().list());
  return(rc);}// end list()

@Override
public boolean isReadable()
 {return(getBaseResource().isReadable());}// end isReadable()

@Override
public String getFileName()
 {return(getBaseResource().getFileName());}// end getFileName()

/**
 * This provides the ability for derivative classes to adjust the resources for context based filters
 * @param resource
 * the resource being processed
 * @return
 * the filtered or replacement resource
 */
protected Resource adjustResource(Resource resource)
 {if  (resource instanceof CombinedResource)
   {boolean hasNulls = false;
    int count = 0;
    for (Resource rsrc : resource)
     if  (rsrc != null)
       ++count;
      else
       hasNulls = true;
    if  (count == 0)
      resource = null;
     else
      if  (count == 1)
       {for (Resource rsrc : resource)
         if  (rsrc != null)
          {resource = rsrc;
           break;
          }// end if()
       }// end if (single resource)
       else
        if  (hasNulls)
         {List<Resource> list = new ArrayList<Resource>(count);
          for (Resource rsrc : resource)
           if  (rsrc != null)
             list.add(rsrc);
          resource = ResourceFactory.combine(list);
         }// end if (nulls present)
   }// end if (possible combined resource)
  return(resource);}// end adjustResource(Resource)

/** 
 * This attempts to resolve the given subpath using the contextual resources 
 * @param subpath
 * the requested subpath
 * @return
 * the resolved resource or null if no resource matches 
 */
protected Resource _resolve(String subpath)
 {for (Resource resource : getContexts().values())
    {Resource resolved = resource.resolve(subpath);
     resolved = adjustResource(resolved);
     if  ((resolved != null) && resolved.exists())
       return(resolved);
    }// end for
  // No match found yet, try main resource
  Resource fail = getBaseResource().resolve(subpath);
  if  ((fail != null) && fail.exists())
    return(fail);
  return(null);}// end _resolve(String)

/**
 * This first attempts to resolve from the mapped contexts and then falls back to the standard location if no match matches
 * @param subPath
 * the subpath to resolve
 * @return
 * a resource for this request or null if no existing resource is found
 */
@Override
public Resource resolve(String subPath)
 {Resource fail = null;
  Resource resolved = _resolve(subPath);
  if  ((resolved != null) && resolved.exists())
    return(resolved);
   else
    {// If we have more than one segment then try to resolve the first segment as a Tenant reference and the remainder as a subpath
     // If a direct match fails, a leading segment naming a known tenant is stripped and the rest
     // is retried. For example, "/acme/img/a.png" is retried as "/img/a.png" when acme is a
     // tenant.
     if  (subPath.startsWith("/"))
       subPath = subPath.substring(1);
     int pathIdx = subPath.indexOf('/');
     if  (pathIdx >= 0)
       {String tenant = subPath.substring(0,pathIdx);
        // Only the first segment is treated as a tenant, and only when OSPContext recognises it.
        if  (OSPContext.getOSPContext().getTenant(tenant) != null)
          {subPath = subPath.substring(pathIdx);
           if  (!subPath.startsWith("/"))
             subPath = '/' + subPath;
           if  (isForbiddenPath(subPath))
             return(null);
           fail = _resolve(subPath);
           if  ((fail != null) && fail.exists())
             return(fail);
          }// end if()
       }// end if (probably a tenant name given
    }// end else
  return(null);}// end resolve(String)

 }// end class ResourceManifold
