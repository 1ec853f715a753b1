package internal.osp.oidp.service.servlets.urlschema;

import internal.atlaslite.jcce.collections.EndsWithMap;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A Singleton class to aid in mapping URLs to command values.  An
 * application registers a name and its URL mappings, which can then be looked up
 * by application name and URL.  Access is guarded by a read/write lock so the
 * registrations can be shared between threads.
 *
 */
public class NIDPServletURLSchemaManager
{
	/**
	 * The default url category value if one cannot be determined.
	 */
	public static final int URLCATEGORY_UNKNOWN = 0;
	/**
	 * The default url command value if one cannot be determined.
	 */
	public static final int URLCOMMAND_UNKNOWN = 0;
	/**
	 * The default url category display name if one cannot be determined.
	 */
	public static final String URLCATEGORY_UNKNOWN_DISPLAYNAME = "Unknown";
	/**
	 * The default url command display name if one cannot be determined.
	 */
	public static final String URLCOMMAND_UNKNOWN_DISPLAYNAME = "Unknown";


	/**
	 * The sp.
	 */
	public static final String SP = "sp";

    /**
     * The Instance variable holds the singeton reference.
     */
    private static final NIDPServletURLSchemaManager INSTANCE = new NIDPServletURLSchemaManager();

    /**
     * The applications registrants.  Each registration will be an URLSchemaRegistration.
     */
    private final Map<String, NIDPServletURLSchemaRegistration> m_registrants;

    /**
     * The locking mechansim used to protect ourself for multi-threaded applications.
     */
    private final ReadWriteLock m_lock;

    /**
     * Get the Singlton instance.
     *
	 * @return Returns the instance
	 */
	public static NIDPServletURLSchemaManager getInstance()
	{
		return INSTANCE;
	}

    /**
     * The constructor is private because this is a singleton class.
     */
    private NIDPServletURLSchemaManager()
    {
        super();

        m_lock = new ReadWriteLock();
        m_registrants = new HashMap<>();
    }

    /**
     * Get the configuration lock value.
     *
	 * @return Returns the lock value.
	 */
	protected ReadWriteLock getLock()
	{
		return m_lock;
	}

	/**
	 * Method to register an application name and url mappings into this system.  An
	 * application already registered keeps its first mappings.
	 *
	 * @param strAppName the application name
	 * @param listUrlMap the url mapping entries.
	 */
	public void register( String strAppName, NIDPServletURLSchemaCommandMapEntry[] listUrlMap )
	{
		// Set when the application is already registered, so the write lock can be skipped.
		boolean bContinue = false;

		// The check is done under the cheaper read lock first, because most calls find the
		// application already registered.
		try ( ReadWriteLock.LockState lock = getLock().lockForRead() )
		{
			if ( m_registrants.containsKey(strAppName) )
			{
				bContinue = true;
			}
		}

		if ( bContinue )
		{
			return;
		}

		// The check is repeated under the write lock, because another thread may have registered
		// the name between the two locks; without it the first mappings could be overwritten.
		try ( ReadWriteLock.LockState lock = getLock().lockForWrite() )
		{
			if ( !m_registrants.containsKey(strAppName) )
			{
				m_registrants.put(strAppName, new NIDPServletURLSchemaRegistration(listUrlMap));
			}
		}
	}

	/**
	 * Get the command type for the URL.
	 *
	 * @param strAppName the application name
	 * @param strKey the snippet value of the URL
	 * @return Returns a command
	 */
    public int getUrlCommand( String strAppName, String strKey )
    {

		// A null or empty key returns URLCOMMAND_UNKNOWN without taking the lock.
		if ( StringUtil.isDefined(strKey) )
		{
			try ( ReadWriteLock.LockState lock = getLock().lockForRead() )
			{
				NIDPServletURLSchemaRegistration registration = m_registrants.get(strAppName);
				if ( null != registration )
				{
					// The map matches on how the key ends; entries hold lowercased snippets.
					NIDPServletURLSchemaCommandMapEntry commandMapEntry = registration.getMap().get(strKey);
					if ( null != commandMapEntry )
					{
						return commandMapEntry.getCommand();
					}
				}
			}
		}

		// An unknown application, or a key matching no snippet, also gives URLCOMMAND_UNKNOWN.
		return NIDPServletURLSchemaManager.URLCOMMAND_UNKNOWN;
    }

	/**
	 * An internal class to create a single register mapping of URLs and command
	 */
	private static class NIDPServletURLSchemaRegistration
	{
		/**
		 * The map of values to assign the command value based on the
		 * last part of the Url.
		 */
		private final Map<String, NIDPServletURLSchemaCommandMapEntry> m_map;

		/**
		 * Constructs a new command map.
		 *
		 * @param listCommands the url mapping entries
		 */
		public NIDPServletURLSchemaRegistration(NIDPServletURLSchemaCommandMapEntry[] listCommands)
		{
			// The array is wrapped as a list and handed to the map; duplicate snippets are
			// resolved by EndsWithMap.
			m_map = new EndsWithMap<>( Arrays.asList(listCommands) );
		}

		/**
		 * Get the command mapping this is based on the Last portion of the URL.
		 *
		 * @return Returns the map.
		 */
		public Map<String, NIDPServletURLSchemaCommandMapEntry> getMap()
		{
			return m_map;
		}
	}
}
