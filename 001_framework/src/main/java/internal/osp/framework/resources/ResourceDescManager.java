package internal.osp.framework.resources;

import internal.atlaslite.jcce.i18n.resources.EmptyResDesc;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResLocaleType;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.logging.OSPLogging;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is extended to manage the resource descriptors used for
 * resolving locale specific resources.
 */
public abstract class ResourceDescManager implements HasId, HasBuildString
{
	/**
	 * Resource sub-directory.
	 */
	protected static final String RESOURCES_SUB_DIR = "WEB-INF" + File.separator + "resources";

	/**
	 * Custom sub-directory.
	 */
	protected static final String CUSTOM_SUB_DIR = RESOURCES_SUB_DIR + File.separator + "custom";

	/**
	 * List of locales used as the fall-through.
	 */
	private static final Collection< ? extends String > FALLBACK_LOCALE_NAMES = CollectionUtil.finalCollection( new String[] { "ar_SA", "cs", "da", "de", "en_US", "es", "fr", "fr_CA", "he_IL", "hu", "it", "ja", "nb", "nl", "pl", "pt", "pt_BR", "ru", "sv", "zh_CN", "zh_TW" } );

	/**
	 * Location of example resource (used to locate the .jar containing the resources).
	 */
	private static final String RESOURCE_EXAMPLAR = "internal/osp/framework/resources/enduser/osp_enduser_resources_en_US.properties";

	/**
	 * Pattern/regex for locale parts within a filename
	 */
	static final Pattern LOCALE_PATTERN = Pattern.compile( ".+/osp_enduser_resources_([a-z]{2,3}(?:(?:_[A-Z]{2})|(?:_[0-9]{3}))?)\\.properties" );

	/**
	 * List of locale names.
	 */
	private static final LazyAllocator< Collection< ? extends String > > DEFAULT_LOCALE_NAMES = new LazyAllocator< Collection< ? extends String > >( new LazyAllocator.HasAllocate< Collection< ? extends String > >()
	{
		@Override
		@SuppressWarnings( "synthetic-access" )
		public Collection< ? extends String > allocate()
		{
			try
			{
				// If the actual locales cannot be determined, fall down and
				// use the fallback locale list.
				URL resource = getClass().getClassLoader().getResource( RESOURCE_EXAMPLAR );
				// This test has an empty body and decides nothing. A null resource (the exemplar not
				// on the class path) therefore fails on the next line, which is caught, logged, and
				// falls back to the fixed list.
				if ( resource != null && resource.getProtocol().equals( "jar" ) )
				{
				}
				final String string = resource.toString().substring( "jar:".length() );
				// The '!' separates the archive URL from the entry path inside it. Anything before
				// it, with the "jar:" prefix removed, is the archive URL to open.
				final int index = string.indexOf( '!' );
				if ( index > 0 )
				{
					final String jarPath = string.substring( 0, index );
					final Collection< String > names = new ArrayList< String >();
					JarFile jarFile = new JarFile( new URL( jarPath ).getFile() );
					Enumeration< JarEntry > enumeration = jarFile.entries();
					while ( enumeration.hasMoreElements() )
					{
						final JarEntry jarEntry = enumeration.nextElement();
						// Only names of the form .../osp_enduser_resources_<locale>.properties
						// count. For example, ".../osp_enduser_resources_fr_CA.properties" gives
						// "fr_CA", and "es_419" matches through the three-digit region branch.
						final Matcher matcher = LOCALE_PATTERN.matcher( jarEntry.getName() );
						if ( matcher.matches() )
						{
							names.add( matcher.group( 1 ) );
						}
					}
					// A jar containing no matching entries returns an empty list, not the fallback
					// list.
					return names;
				}
			}
			catch ( final Throwable t )
			{
				StackUtil.logThrowable( "Unable to enumerate system user properties", t, OSPLogging.getLogger() );
			}
			// The fallback is reached whenever the string holds no '!' at a position greater than
			// zero, and after any failure.
			return FALLBACK_LOCALE_NAMES;
		}
	} );

	/**
	 * Identifier associated with this resource manager
	 */
	private final String m_id;

	/**
	 * Resource descriptors associated with resource manager
	 */
	private final Collection< ResDesc > m_resourceDescriptors = new ArrayList< ResDesc >();

	/**
	 * Empty resource descriptor
	 */
	private final ResDesc m_emptyResDesc;

	/**
	 * End-User resource descriptor
	 */
	private ResDesc m_endUserResDesc;

	/**
	 * Logging descriptor
	 */
	private ResDesc m_loggingResDesc;

	/**
	 * Constructor for a {@link ResourceDescManager}
	 * 
	 * @param id
	 *            Unique identifier for this resource descriptor controller
	 */
	protected ResourceDescManager( final String id )
	{
		m_id = id;
		// The empty descriptor and the unload both use getGroupId, which subclasses may override.
		// That override runs here, before the subclass constructor has finished.
		m_emptyResDesc = new EmptyResDesc( getGroupId() );
		// Any resources already loaded under this group id are dropped, so a newly built manager
		// does not serve bundles left over from an earlier instance.
		ResourceManager.getInstance().unload( getGroupId() );
	}

	@Override
	public String getId()
	{
		return m_id;
	}

	/**
	 * This method obtains the unique identifier for a set of resource descriptors
	 * associated with a particular resource manager.
	 * 
	 * @return Identifier as a String.
	 */
	public String getGroupId()
	{
		return getId();
	}

	/**
	 * Set the {@link ResDesc} for end-users and add it to the managed
	 * descriptors.
	 * 
	 * @param endUserResDesc
	 *            End-user resource descriptor for OSP resources
	 */
	protected void setEndUserResDesc( final ResDesc endUserResDesc )
	{
		m_endUserResDesc = endUserResDesc;
		// Calling a setter twice adds the descriptor twice, and the earlier one stays in the list
		// that resolve searches.
		addResDesc( endUserResDesc );
	}

	/**
	 * Set the {@link ResDesc} for logging and add it to the managed
	 * descriptors.
	 * 
	 * @param loggingResDesc
	 *            Resource descriptor for logging.
	 */
	protected void setLoggingResDesc( final ResDesc loggingResDesc )
	{
		m_loggingResDesc = loggingResDesc;
		addResDesc( loggingResDesc );
	}

	/**
	 * Add a {@link ResDesc} to the descriptors managed here.
	 * 
	 * @param resDesc
	 *            {@link ResDesc} to add.
	 */
	protected void addResDesc( final ResDesc resDesc )
	{
		m_resourceDescriptors.add( resDesc );
	}

	/**
	 * Get the standard locale types, as provided by the {@link ResourceManager}.
	 * 
	 * @return The collection of standard locale types.
	 */
	public static Collection< ? extends ResLocaleType > getStandardLocaleType()
	{
		return ResourceManager.getStandardLocaleType();
	}

	/**
	 * Resolve the {@link ResDesc} by pre-fix.
	 * <p>
	 * This method may return {@link #getEmptyResDesc()} if it cannot find the {@link ResDesc}
	 * for the prefix.
	 * </p>
	 * 
	 * @param prefix
	 *            tag to match against each descriptor.
	 * @return matching {@link ResDesc}
	 */
	public ResDesc resolve( final String prefix )
	{
		// Descriptors are tried in the order they were added, and the first whose tag matches
		// wins.
		for ( final ResDesc resDesc : getResDescs() )
		{
			if ( resDesc.isTagForThisDescriptor( prefix ) )
			{
				return resDesc;
			}
		}
		// Callers always receive a descriptor, never null, when no prefix matches.
		return m_emptyResDesc;
	}

	/**
	 * Get the {@link ResDesc} defined for end-users.
	 * 
	 * @return {@link ResDesc} for end-users.
	 */
	public ResDesc getEndUserResDesc()
	{
		return m_endUserResDesc;
	}

	/**
	 * Get the {@link ResDesc} defined for logging.
	 * 
	 * @return {@link ResDesc} that is associated with logging.
	 */
	public ResDesc getLoggingResDesc()
	{
		return m_loggingResDesc;
	}

	/**
	 * Get the {@link ResDesc} defined for empty resources.
	 * 
	 * @return {@link ResDesc} for empty resources.
	 */
	public ResDesc getEmptyResDesc()
	{
		return m_emptyResDesc;
	}

	/**
	 * Get the collection of {@link ResDesc}'s associated with this descriptor.
	 * 
	 * @return {@link Collection} of {@link ResDesc}s associated with this
	 *         descriptor.
	 */
	public Collection< ? extends ResDesc > getResDescs()
	{
		// This is a read-only view, not a copy, so descriptors added later show up in it.
		return Collections.< ResDesc > unmodifiableCollection( m_resourceDescriptors );
	}

	/**
	 * Get the default locale names, found from the end-user resource files in
	 * the .jar or, failing that, from a fixed fallback list.
	 * 
	 * @return {@link Collection} of default locale names.
	 */
	public static Collection< ? extends String > getDefaultLocaleNames()
	{
		// The jar is scanned only once, on first access, and the result is reused after that.
		return DEFAULT_LOCALE_NAMES.get();
	}

	// ////////////////////////////////////////////////////////////////////////
	// FILESYSTEM SUPPORT
	// ////////////////////////////////////////////////////////////////////////
	/**
	 * Build a resource directory path
	 * 
	 * @param webappDir
	 *            Absolute directory path
	 * @param resolved
	 *            Resolved sub-folder path relative to server root.
	 * @return fully built resource path
	 */
	protected static File buildResourcePath( final File webappDir, final String resolved )
	{
		return new FilePathBuilder( webappDir ).append( resolved ).toAbsoluteFile();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// FORMAT
	// ////////////////////////////////////////////////////////////////////////////
	@Override
	public StringBuilder buildString( final StringBuilder buffer, final int depth )
	{
		StringUtil.toStringSimpleClass( buffer, this, depth );
		StringUtil.toString( buffer, "Group identifier", getGroupId(), depth + 1 );
		StringUtil.toString( buffer, getResDescs(), depth + 1 );
		return buffer;
	}

	@Override
	public final String toString()
	{
		return buildString( new StringBuilder(), 0 ).toString();
	}
}
