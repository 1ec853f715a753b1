package internal.osp.framework.persistence;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.persistence.CFGOPropertiesFileStorage;
import internal.osp.framework.configuration.persistence.PersistentStorage;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPServletContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

/**
 * Provides the ability to store values persistently within the local file-system.
 */
public class PropertiesFileStorage implements PersistentStorage
{
  /**
   * Create a new instance.
   *
   * @param config The configuration.
   * @param tenant The tenant to support.
   */
  public PropertiesFileStorage(final CFGOPropertiesFileStorage config, final OSPTenant tenant) throws CoreException
  {
    // The config must be assigned before initFile, which reads the filename and path from it.
    m_config = config;
    m_file = initFile(tenant.getTenantConfiguration());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId()
  {
    return getConfig().getId();
  }

  /**
   * The configuration.
   *
   * @return The config.
   */
  protected CFGOPropertiesFileStorage getConfig()
  {
    return m_config;
  }

  /**
   * The lock used to manage access to the value cache.
   *
   * @return The lock.
   */
  protected ReadWriteLock getLock()
  {
    return m_lock;
  }

  /**
   * Gets the file where the data is stored.
   *
   * @return The file.
   */
  protected File getFile()
  {
    return m_file;
  }

  /**
   * Determines the file where the data is stored, creating its directory if needed.
   *
   * @param tenant The tenant configuration.
   * @return The file.
   * @throws CoreInitializationException If the directory cannot be determined or created.
   */
  protected File initFile(final CFGOTenant tenant) throws CoreInitializationException
  {
    File dir = null;
    String filename = getConfig().getFilename();
    // A filename with a directory part overrides the configured path; a bare filename still uses
    // the computed directory below.
    if (StringUtil.isDefined(filename))
    {
      // Assume the filename is complete and determine if the directory is specified
      final File fullpath = new File(filename);
      dir = fullpath.getParentFile();
      if (dir != null)
      {
        // The path is specified. extract the filename for future processing.
        filename = fullpath.getName();
      }
    }
    // No directory indicated, need to compute one
    if (dir == null)
    {
      final String path = getConfig().getPath();
      if (!StringUtil.isDefined(path))
      {
        // No path, using logs folder. If the logs folder
        // cannot be determined, then the conf folder is used.
        final ExternalResourcesSupport ers = ExternalResourcesSupportFactory.getInstance();
        // With no configured path the log directory is preferred and the conf directory is the
        // fallback.
        dir = ers.getLogDir();
        if (dir == null)
        {
          dir = ers.getConfDir();
        }
        if (dir == null)
        {
          throw new CoreInitializationException("Unable to obtain a default directory for persistent storage file");
        }
      }
      else
      {
        dir = new File(path);
      }
    }
    // Ensure the directory exists
    if (!dir.exists())
    {
      // mkdirs returning false fails initialization, so the file is never placed somewhere
      // unexpected.
      if (!dir.mkdirs())
      {
        throw new CoreInitializationException("Unable to create directory: " + dir);
      }
    }
    else if (!dir.isDirectory())
    {
      throw new CoreInitializationException("Specified path is not a directory: " + dir);
    }
    // Determine the filename, if necessary.
    if (!StringUtil.isDefined(filename))
    {
      // The first web application context path names the file; "osp" is used when there is none,
      // giving for example "osp-t1-persistent.properties".
      String ctx = CollectionUtil.getFirst(((OSPServletContext)OSPContext.getOSPContext()).getWebAppContextPath());
      if (ctx == null)
      {
        ctx = "osp";
      }
      filename = MessageFormat.format(TEMPLATE_FILENAME, ctx, tenant.getId());
    }
    // Return a file reference.
    return new File(dir, filename);
  }

  /**
   * Obtains the underlying properties object.
   *
   * @return The object.
   * @throws IOException If an error occurs obtaining the object.
   */
  protected Properties getProperties() throws IOException
  {
    // Double-checked lazy load: the first read takes the write lock so the file is loaded only
    // once, and later calls skip locking for the cached object.
    Properties props = m_properties;
    // Check before locking
    if (props == null)
    {
      try (ReadWriteLock.LockState ls = getLock().lockForWrite())
      {
        // Check again within lock
        props = m_properties;
        if (props == null)
        {
          // Load properties
          final File file = getFile();
          props = new Properties();
          // A missing file yields empty properties; the file is first created by setValue.
          if (file.exists())
          {
            try (Reader reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), StringUtil.UTF_8))
            {
              props.load(reader);
            }
          }
          m_properties = props;
        }
      }
    }
    return props;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void shutdown()
  {
    // No-op
  }

  /**
   * Indicates whether a value with the specified name is stored.
   *
   * @param name The name of the value.
   * @return <code>true</code> if the value exists; <code>false</code> otherwise.
   * @throws IOException If an error occurs obtaining the values.
   */
  public boolean hasValue(final String name) throws IOException
  {
    final Properties props = getProperties();
    // The read lock guards against concurrent changes by setValue while reading the shared map.
    try (ReadWriteLock.LockState ls = getLock().lockForRead())
    {
      return props.containsKey(name);
    }
  }

  /**
   * Gets the names of all stored values.
   *
   * @return The names.
   * @throws IOException If an error occurs obtaining the values.
   */
  public Iterable<? extends String> getValueNames() throws IOException
  {
    final Iterable<? extends String> names;
    final Properties props = getProperties();
    try (ReadWriteLock.LockState ls = getLock().lockForRead())
    {
      // Names are copied under the read lock so the caller can iterate after it is released; null
      // keys are skipped.
      final Collection<String> tmp = new ArrayList<>(props.size());
      Object name;
      for (final Iterator<?> itr = props.keySet().iterator(); itr.hasNext();)
      {
        name = itr.next();
        if (name != null)
        {
          tmp.add(name.toString());
        }
      }
      names = tmp;
    }
    return names;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStringValue(final String name) throws IOException
  {
    final Properties props = getProperties();
    try (ReadWriteLock.LockState ls = getLock().lockForRead())
    {
      return props.getProperty(name);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setValue(final String name, final String value) throws IOException
  {
    // The write lock is taken before getProperties, which then takes it again, so the lock must
    // allow reentrant write locking by the same thread.
    try (ReadWriteLock.LockState ls = getLock().lockForWrite())
    {
      final Properties props = getProperties();
      // Modify the property within the map
      if (value != null)
      {
        props.setProperty(name, value);
      }
      else
      {
        props.remove(name);
      }
      // Update the file
      final File file = getFile();
      // The whole map is rewritten to the file on every change while the write lock is held, so
      // readers never see a map that differs from the file.
      try (Writer out = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), StringUtil.UTF_8))
      {
        props.store(out, null);
      }
    }
  }

  /**
   * The template used for computing the default filename.
   */
  private final static String TEMPLATE_FILENAME = "{0}-{1}-persistent.properties";
  /**
   * The lock used to manage access to the value cache.
   */
  private final ReadWriteLock m_lock = new ReadWriteLock();
  /**
   * The configuration.
   */
  private final CFGOPropertiesFileStorage m_config;
  /**
   * The file storing the data.
   */
  private final File m_file;
  /**
   * The properties.
   */
  private Properties m_properties;
}
