package internal.osp.oidp.service.servlets.urlschema;

import internal.atlaslite.jcce.interfaces.base.HasKey;

/**
 * An entry used in building the map containing the URL Command mappings.
 *
 */
public class NIDPServletURLSchemaCommandMapEntry implements HasKey<String>
{
	private final String m_strUrlSnippet;
	private final int m_iCommand;
	private final boolean m_bReturnNoCache;

	/**
	 * A constructor to create an entry to find the Url snippet and assign the command
	 * value.  No cache headers will be returned.
	 *
	 * @param strUrlSnippet a last part of the URL to map
	 * @param iCommand a command value to assign to the URL
	 */
	public NIDPServletURLSchemaCommandMapEntry( String strUrlSnippet, int iCommand )
	{
		super();

		// Snippets are lowercased; the map finds them by the end of the key, ignoring case.
		m_strUrlSnippet = strUrlSnippet.toLowerCase();
		m_iCommand = iCommand;
		// This constructor always asks for no-cache headers.
		m_bReturnNoCache = true;
	}

	/**
	 * A constructor to create an entry to find the Url snippet and assign the command
	 * value.
	 *
	 * @param strUrlSnippet a last part of the URL to map
	 * @param iCommand a command value to assign to the URL
	 * @param bReturnNoCache <code>true</code> is no cache headers should be returned
	 */
	public NIDPServletURLSchemaCommandMapEntry( String strUrlSnippet, int iCommand, boolean bReturnNoCache )
	{
		super();

		m_strUrlSnippet = strUrlSnippet.toLowerCase();
		m_iCommand = iCommand;
		m_bReturnNoCache = bReturnNoCache;
	}

	/**
	 * Get the snippet value.
	 *
	 * @return Returns a snippet value.
	 */
	public String getUrlSnippet()
	{
		return m_strUrlSnippet;
	}

	/**
	 * Get the command value.
	 *
	 * @return Returns a command value.
	 */
	public int getCommand()
	{
		return m_iCommand;
	}

	/**
	 * Get the returnNoCache value.
	 *
	 * @return Returns a boolean value if no cache headers should be returned
	 */
	public boolean getReturnNoCache()
	{
		return m_bReturnNoCache;
	}

	/**
	 * Return the key for the map entry
	 *
	 * @return the snippet value of the URL
	 */
	@Override
	public String getKey()
	{
		// The lowercased snippet is the key used by the ends-with map in
		// NIDPServletURLSchemaManager.
		return getUrlSnippet();
	}
}
