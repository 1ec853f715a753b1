package internal.osp.jetty12;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;

import java.nio.file.Path;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;

/**
 * This class is intended to create a virtual resource that is based on a filesystem path and should
 * provide better conformity to Java standards for virtual resource domains.
 */
public class VirtualPathResource
  extends ResourceWrapper
  implements HasBuildString
 {// begin class VirtualPathResource

/**
 * Create an instance of {@link VirtualPathResource}
 * @param context
 * the context path
 * @param dir
 * the directory to search
 */
public VirtualPathResource(String context, Path dir)
 {super(ResourceFactory.root().newResource(dir));
  // The context is normalised to start with "/" so the prefix test in resolve compares like with
  // like. A null context stays null.
  if  ((context != null) && !context.startsWith("/"))
    context = '/' + context;
  m_context = context;
  m_dir = dir;
 }// end constructor(String,Path)

/**
 * This names the context path
 * @return
 * the value
 */
public String getContext()
 {return(m_context);}// end getContext()

/** The context path */
private final String m_context;

/** This returns the directory assigned to this resource */
protected Path getDir()
 {return(m_dir);}// end getDir()

/** The directory value */
private final Path m_dir;

/**
 * This translates the subpath by first stripping out the context - if provided - and then passing
 * remainder of path to the default implementation.
 * @param subPath
 * the requested subPath
 * @return
 * the resolved resource or null if subPath does not start with the context
 */
@Override
public Resource resolve(String subPath)
 {String context = (getContext() == null) ? "" : getContext();
  boolean whole = (subPath != null) && (context.isEmpty() || context.endsWith("/") || (subPath.length() == context.length()));
  if  ((subPath != null) && subPath.startsWith(context) && (whole || (subPath.charAt(context.length()) == '/')))
   {if  (whole)
      subPath = subPath.substring(context.length());
     else
      subPath = subPath.substring(context.length() + 1);
    if  (!subPath.startsWith("/"))
      subPath = '/' + subPath;
    return(super.resolve(subPath));
   }// end if (subpath starts with context)
  // A path outside this context gives null, which the manifold treats as no match.
  return(null);}// end resolve(String)

/**
 * Builds a string representation of this instance. Subclasses should override to supply the unique content.
 *
 * @param sb
 * the StringBuilder being populated
 * @param depth
 * the recursion depth of the current instance in the containment hierarchy
 * @return the original StringBuilder
 */
@Override
public StringBuilder buildString(StringBuilder sb, int depth)
 {sb.append(getContext()).append("->").append(getPath());
  sb.append('[').append(getDelegate()).append(']');
  return(sb);}// end buildString(StringBuilder,int)

/**
 * A convenience string representation
 */
@Override
public final String toString()
 {return(buildString(new StringBuilder(),0).toString());}// end toString()

 }// end class VirtualPathResource
