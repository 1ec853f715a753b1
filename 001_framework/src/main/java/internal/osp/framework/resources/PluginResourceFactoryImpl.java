package internal.osp.framework.resources;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.osp.framework.logging.OSPLogging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Implementation of {@link PluginResourceFactory}.
 *
 */
public abstract class PluginResourceFactoryImpl implements PluginResourceFactory
{
	/**
	 * Collection of directories identified.
	 */
	private final Collection< ? extends String > m_dirs;

	/**
	 * Constructor
	 */
	protected PluginResourceFactoryImpl()
	{
		this( null );
	}

	/**
	 * Constructor
	 * 
	 * @param dirs
	 *            Collection of directories identified for this plugin
	 */
	protected PluginResourceFactoryImpl( final Collection< ? extends String > dirs )
	{
		// With no extra directories, the shared default collection is used as is; otherwise a
		// LinkedHashSet keeps the defaults first, in order, and drops duplicates of them.
		Collection< ? extends String > use = DEFAULT_DIRS;
		if ( !CollectionUtil.isEmpty( dirs ) )
		{
			final Collection< String > concat = new LinkedHashSet< String >( DEFAULT_DIRS );
			concat.addAll( dirs );
			use = concat;
		}
		m_dirs = use;
	}

	/**
	 * Get identified directories.
	 * 
	 * @return Collection of directory names.
	 */
	protected Collection< ? extends String > getDirs()
	{
		return m_dirs;
	}

	@Override
	public Collection< ? extends FileInfo > getFiles()
	{
		final Class< ? extends PluginResourceFactoryImpl > clazz = getClass();
		try
		{
			CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
			if ( codeSource != null )
			{
				// Prefixing the code source location with "jar:" addresses the archive holding
				// this class as a zip file system, so the listing below runs over jar entries
				// rather than the disk.
				URI uri = new URI( "jar:" + codeSource.getLocation().toString() );
				FileSystem fs;
				boolean shared = false;
				try
				{
					// Another caller may already hold a file system open for the same jar URI;
					// newFileSystem then throws, and the existing instance is reused instead.
					fs = FileSystems.newFileSystem( uri, Collections.< String , Object > emptyMap() );
				}
				catch ( FileSystemAlreadyExistsException e )
				{
					fs = FileSystems.getFileSystem( uri );
					shared = true;
				}
				// Closing the wrapper here counts as one use ending, not a hard close. The jar
				// file system stays open until every FileInfo stream handed out below has reached
				// end-of-file or been closed.
				try ( MonitoredFileSystem mfs = new MonitoredFileSystem( fs ) )
				{
					if ( shared )
					{
						// A reused file system belongs to its opener; an extra use keeps the count
						// above zero so this wrapper never closes it.
						mfs.incrementUseCount();
					}
					final Collection< FileInfo > infos = new ArrayList< FileInfo >();
					// Each directory is walked independently, so a file lying under two listed
					// directories is returned once per directory.
					for ( final String dir : getDirs() )
					{
						infos.addAll( getFiles( dir, mfs ) );
					}
					return infos;
				}
			}
		}
		catch ( URISyntaxException e )
		{
			// Do nothing.
		}
		catch ( IOException e )
		{
			// Do nothing.
		}
		// A null code source, a malformed URI or an I/O failure all end here, so callers see an
		// empty collection rather than an exception.
		return Collections.< FileInfo > emptyList();
	}

	/**
	 * Get identified files using the directory and the {@link MonitoredFileSystem}.
	 * 
	 * @param dir
	 *            Identified directory.
	 * @param fs
	 *            {@link MonitoredFileSystem}.
	 * @return Collection of files associated with the root directory and
	 *         {@link MonitoredFileSystem}
	 */
	protected Collection< ? extends FileInfo > getFiles( final String dir, final MonitoredFileSystem fs )
	{
		try
		{
			final Path start = fs.getPath( dir );
			// Integer.MAX_VALUE walks the whole subtree without a depth limit. A missing start
			// directory raises NoSuchFileException, which yields an empty result.
			try ( Stream< Path > stream = Files.walk( start, Integer.MAX_VALUE ) )
			{
				Iterator< Path > iterator = stream.iterator();
				if ( iterator.hasNext() )
				{
					FileInfo info;
					final Collection< FileInfo > infos = new ArrayList< FileInfo >();
					do
					{
						final Path path = iterator.next();

						// The walk yields the start directory itself first; comparing it to the
						// directory string keeps it out of the results. Nested directories are
						// skipped as well, since they cannot be opened as streams.
						if ( !dir.equals( path.toString() ) && !Files.isDirectory( path ) )
						{
							// Every stream opened here adds one use to the wrapper and keeps the
							// jar file system open until that stream is exhausted or closed.
							InputStream inputStream = fs.newInputStream( path );
							if ( inputStream != null )
							{
								info = new FileInfo( path.toString(), inputStream );
								infos.add( info );
							}
						}
					}
					while ( iterator.hasNext() );
					return infos;
				}
			}
			catch ( NoSuchFileException e )
			{
				// Directory was not found.
			}
		}
		catch ( Throwable e )
		{
			StackUtil.logThrowable( "Error attempting to iterate .jar resources.", e, OSPLogging.getLogger() );
		}
		return Collections.< FileInfo > emptyList();
	}

	/**
	 * The {@link MonitoredFileSystem} watches for {@link InputStream}
	 * instantiation and on termination (i.e. <code>-1</code> is read) or
	 * {@link FileSystem} {@link #close} then the {@link FileSystem} is closed.
	 * <p>
	 * Each {@link InputStream} opened through this {@link FileSystem} counts as
	 * a use, and so does the {@link FileSystem} itself. When the last use ends,
	 * the delegate {@link FileSystem#close()} is invoked.
	 * <p>
	 * If no files are found (e.g. no files in a given requested directory), then
	 * only the {@link FileSystem} itself is counted, and closing it closes the
	 * delegate.
	 * <p>
	 * Either way, the {@link FileSystem} is closed after all {@link #close},
	 * {@link InputStream#close()} and last {@link InputStream#read} returning
	 * <code>-1</code>, as these operations count usage of the
	 * {@link MonitoredFileSystem}.
	 * </p>
	 * 
	 * @see FileSystems#newFileSystem(URI, java.util.Map)
	 * 
	 */
	private static class MonitoredFileSystem extends FileSystem
	{
		/**
		 * Delegate FileSystem.
		 */
		private final FileSystem m_delegate;

		/**
		 * Use count.
		 */
		private final AtomicInteger m_useCount = new AtomicInteger( 1 );

		/**
		 * Constructor
		 * 
		 * @param delegate
		 *            {@link FileSystem} to wrap and monitor.
		 */
		MonitoredFileSystem( final FileSystem delegate )
		{
			m_delegate = delegate;
		}

		/**
		 * Get the {@link FileSystem} being delegated to.
		 * 
		 * @return {@link FileSystem} being delegated to.
		 */
		protected FileSystem getDelegate()
		{
			return m_delegate;
		}

		/**
		 * Increment use count.
		 */
		protected void incrementUseCount()
		{
			m_useCount.incrementAndGet();
		}

		/**
		 * Decrement use count, closing the delegate when it reaches 0.
		 * 
		 * @return Use count after decrementing.
		 * @throws IOException
		 *             Thrown if closing the delegate fails.
		 */
		protected int decrementUseCount() throws IOException
		{
			final int useCount = m_useCount.decrementAndGet();
			// The delegate closes only at exactly zero. Later extra decrements go negative and
			// never close the delegate a second time.
			if ( useCount == 0 )
			{
				getDelegate().close();
			}
			return useCount;
		}

		@Override
		public int hashCode()
		{
			return getDelegate().hashCode();
		}

		@Override
		public boolean equals( final Object obj )
		{
			// Both equality and hashing defer to the delegate, so the wrapper compares equal to
			// whatever the delegate does, though a delegate compared against the wrapper does not
			// necessarily agree.
			return getDelegate().equals( obj );
		}

		@Override
		public FileSystemProvider provider()
		{
			return getDelegate().provider();
		}

		@Override
		public void close() throws IOException
		{
			decrementUseCount();
		}

		@Override
		public boolean isOpen()
		{
			return getDelegate().isOpen();
		}

		@Override
		public boolean isReadOnly()
		{
			return getDelegate().isReadOnly();
		}

		@Override
		public String getSeparator()
		{
			return getDelegate().getSeparator();
		}

		@Override
		public Iterable< Path > getRootDirectories()
		{
			return getDelegate().getRootDirectories();
		}

		@Override
		public Iterable< FileStore > getFileStores()
		{
			return getDelegate().getFileStores();
		}

		@Override
		public String toString()
		{
			return getDelegate().toString();
		}

		@Override
		public Set< String > supportedFileAttributeViews()
		{
			return getDelegate().supportedFileAttributeViews();
		}

		@Override
		public Path getPath( final String first, final String... more )
		{
			return getDelegate().getPath( first, more );
		}

		@Override
		public PathMatcher getPathMatcher( final String syntaxAndPattern )
		{
			return getDelegate().getPathMatcher( syntaxAndPattern );
		}

		@Override
		public UserPrincipalLookupService getUserPrincipalLookupService()
		{
			return getDelegate().getUserPrincipalLookupService();
		}

		@Override
		public WatchService newWatchService() throws IOException
		{
			return getDelegate().newWatchService();
		}

		/**
		 * Open an {@link InputStream} on the path that counts as a use of this
		 * {@link MonitoredFileSystem}.
		 * 
		 * @param path
		 *            Path of the file to open.
		 * @param options
		 *            Options for opening the file.
		 * @return Monitored {@link InputStream}.
		 * @throws IOException
		 *             Thrown if the file cannot be opened.
		 * @see Files#newInputStream(java.nio.file.Path,
		 *      java.nio.file.OpenOption[])
		 */
		public InputStream newInputStream( final Path path, final OpenOption... options ) throws IOException
		{
			// The wrapping constructor registers one use on this file system before the stream is
			// returned.
			return new MonitoringInputStream( Files.newInputStream( path, options ) );
		}

		/**
		 * This {@link InputStream} wraps an existing {@link InputStream} and binds
		 * it to the enclosing {@link MonitoredFileSystem}.
		 * 
		 */
		private class MonitoringInputStream extends InputStream
		{
			/**
			 * Delegate InputStream.
			 */
			private final InputStream m_delegate;

			/**
			 * Use count.
			 */
			private int m_useCount = 1;

			/**
			 * Bind an {@link InputStream} to a {@link MonitoredFileSystem}.
			 * <p>
			 * If this is the only {@link InputStream} instantiated on the
			 * {@link MonitoredFileSystem}, then on closing of this
			 * {@link MonitoringInputStream}, then the {@link MonitoredFileSystem}
			 * will in turn be closed.
			 * </p>
			 * 
			 * @param delegate
			 *            {@link InputStream} to wrap.
			 */
			MonitoringInputStream( final InputStream delegate )
			{
				m_delegate = delegate;
				MonitoredFileSystem.this.incrementUseCount();
			}

			/**
			 * Get the {@link InputStream} being delegated to.
			 * 
			 * @return {@link InputStream} being delegated to.
			 */
			protected InputStream getDelegate()
			{
				return m_delegate;
			}

			/**
			 * Decrement use count for this {@link InputStream}.
			 * <p>
			 * If use count reaches 0, then this {@link InputStream} will in turn
			 * decrement the use count of the {@link MonitoredFileSystem}.
			 * </p>
			 * 
			 * @return Use count after decrementing.
			 * @throws IOException
			 *             Thrown if any I/O errors occur.
			 */
			protected int decrementUseCount() throws IOException
			{
				// A stream's count starts at 1, so only the first end-of-file or close releases
				// its use of the file system; a read hitting -1 followed by close releases it once
				// in total.
				if ( --m_useCount == 0 )
				{
					MonitoredFileSystem.this.decrementUseCount();
				}
				return m_useCount;
			}

			/**
			 * Handle the read by optionally decrementing use count on this
			 * {@link InputStream} upon reading an end-of-file
			 * (<code>-1</code>) result.
			 * 
			 * @param read
			 *            Byte(s) read.
			 * @return Return the value that is passed within <code>read</code>.
			 * @throws IOException
			 *             Thrown if any I/O errors occur.
			 */
			protected int handleReadResult( final int read ) throws IOException
			{
				if ( read == -1 )
				{
					decrementUseCount();
				}
				return read;
			}

			@Override
			public int read() throws IOException
			{
				return handleReadResult( getDelegate().read() );
			}

			@Override
			public int hashCode()
			{
				return getDelegate().hashCode();
			}

			@Override
			public int read( final byte[] b ) throws IOException
			{
				return handleReadResult( getDelegate().read( b ) );
			}

			@Override
			public boolean equals( final Object obj )
			{
				return getDelegate().equals( obj );
			}

			@Override
			public int read( final byte[] b, final int off, final int len ) throws IOException
			{
				return handleReadResult( getDelegate().read( b, off, len ) );
			}

			@Override
			public long skip( final long n ) throws IOException
			{
				// Skipping to the end is not an end-of-file read, so skip leaves the use count
				// unchanged.
				return getDelegate().skip( n );
			}

			@Override
			public String toString()
			{
				return getDelegate().toString();
			}

			@Override
			public int available() throws IOException
			{
				return getDelegate().available();
			}

			@Override
			public void close() throws IOException
			{
				try
				{
					// The finally block releases the use even when the delegate's close throws, so
					// a failed close never keeps the jar file system open.
					getDelegate().close();
				}
				finally
				{
					decrementUseCount();
				}
			}

			@Override
			public void mark( final int readlimit )
			{
				getDelegate().mark( readlimit );
			}

			@Override
			public void reset() throws IOException
			{
				getDelegate().reset();
			}

			@Override
			public boolean markSupported()
			{
				return getDelegate().markSupported();
			}
		}
	}

	/**
	 * Constants for directories for plugins.
	 */
	private static final Collection< ? extends String > DEFAULT_DIRS = CollectionUtil.finalCollection( new String[] { "/jsp", "/js", "/css", "/images" } );
}
