package internal.osp.jetty12;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;

import org.eclipse.jetty.util.resource.Resource;

/**
 * This class overrides the default behaviour of the Resource class to allow the wrapping of additional
 * contexts for more complex operations. By default this class delegates the operations to a wrapped
 * resource and subclasses are expected to override the behaviour to resolve things that differ from
 * the wrapped resource.
 */
public class ResourceWrapper
  extends Resource
 {// begin class ResourceWrapper

/**
 * Create an instance of {@link ResourceWrapper}
 * @param delegate
 * the resource being wrapped
 */
public ResourceWrapper(Resource delegate)
 {m_delegate = delegate;}// end constructor(Resource)

/** This returns the delegate resource */
protected Resource getDelegate()
 {return(m_delegate);}// end getDelegate()

/**
 * Every operation forwards to the wrapped resource so that a subclass only overrides what should
 * differ; iteration forwards as well, so combined delegates still expose their members.
 */
@Override
public void forEach(Consumer<? super Resource> action)
 {getDelegate().forEach(action);}// end forEach(Consumer<? super Resource>)

@Override
public Spliterator<Resource> spliterator()
 {return(getDelegate().spliterator());}// end spliterator()

@Override
public Path getPath()
 {return getDelegate().getPath();}// end getPath()

@Override
public boolean isContainedIn(Resource resource)
 {return getDelegate().isContainedIn(resource);}// end isContainedIn(Resource)

@Override
public boolean contains(Resource resource)
 {return getDelegate().contains(resource);}// end contains(Resource)

@Override
public Path getPathTo(Resource resource)
 {return getDelegate().getPathTo(resource);}// end getPathTo(Resource)

@Override
public Iterator<Resource> iterator()
 {return(getDelegate().iterator());}// end iterator()

@Override
public boolean exists()
 {return getDelegate().exists();}// end exists()

@Override
public boolean isDirectory()
 {return getDelegate().isDirectory();}// end isDirectory()

@Override
public boolean isReadable()
 {return getDelegate().isReadable();}// end isReadable()

@Override
public Instant lastModified()
 {return getDelegate().lastModified();}// end lastModified()

@Override
public long length()
 {return getDelegate().length();}// end length()

@Override
public URI getURI()
 {return getDelegate().getURI();}// end getURI()

@Override
public String getName()
 {return getDelegate().getName();}// end getName()

@Override
public String getFileName()
 {return getDelegate().getFileName();}// end getFileName()

@Override
public InputStream newInputStream() throws IOException
 {return getDelegate().newInputStream();}// end newInputStream()

@Override
public ReadableByteChannel newReadableByteChannel() throws IOException
 {return getDelegate().newReadableByteChannel();}// end newReadableByteChannel()

@Override
public List<Resource> list()
 {return getDelegate().list();}// end list()

/**
 * Subclasses override this to change how paths are mapped; the results it returns come from the
 * delegate, not from the wrapper.
 */
@Override
public Resource resolve(String path)
 {return getDelegate().resolve(path);}// end resolve(String)

@Override
public boolean isAlias()
 {return getDelegate().isAlias();}// end isAlias()

@Override
public URI getRealURI()
 {return getDelegate().getRealURI();}// end getRealURI()

@Override
public void copyTo(Path destination) throws IOException
 {getDelegate().copyTo(destination);}// end copyTo(Path)

@Override
public Collection<Resource> getAllResources()
 {return getDelegate().getAllResources();}// end getAllResources()

/** The wrapped resource */
private final Resource m_delegate;

 }// end class ResourceWrapper
