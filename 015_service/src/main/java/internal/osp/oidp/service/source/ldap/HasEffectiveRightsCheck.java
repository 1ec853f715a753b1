package internal.osp.oidp.service.source.ldap;

import internal.atlaslite.jcce.exception.CoreException;

/**
 * Represents a data source capable of determining effective rights
 */
public interface HasEffectiveRightsCheck {
	/**
	 * Within the configure administrator rights, do the administrator rights include sufficient rights to read 
	 * objects in the provided context for this data source?
	 * 
	 * @param searchContext context to search for entries within
	 * @return result indicating success/failure and other details
	 * @throws CoreException
	 */
	public SearchRightsResult hasSearchRights(String searchContext) throws CoreException;


	/**
	 * 
	 * @return true if this implementation supports the ability to
	 * support effective right retrieval
	 */
	public boolean supportsEffectiveRightsRetrieval();
	

	/**
	 * Immutable outcome of a search-rights check. The user and DN name the account and entry that
	 * were checked, and the two rights values are raw bit masks that the health check shows in
	 * hex; a false result with zero masks still counts as lacking rights.
	 */
	public static class SearchRightsResult {
		private final boolean m_hasRights;
		private final String m_user;
		private final String m_dn;
		/**
		 * Entry and attribute rights are kept as plain ints, so callers must not read any meaning
		 * into the sign.
		 */
		private final int m_entryRights;
		private final int m_attributeRights;
		
		public SearchRightsResult(boolean hasRights, String user, String dn, int entryRights, int attributeRights) {
			m_hasRights = hasRights;
			m_user = user;
			m_dn = dn;
			m_entryRights = entryRights;
			m_attributeRights = attributeRights;
		}

		public boolean hasRights() {
			return m_hasRights;
		}
		
		public String getUser() {
			return m_user;
		}
		
		public String getDn() {
			return m_dn;
		}
		
		public int getEntryRights() {
			return m_entryRights;
		}
		
		public int getAttributeRights() {
			return m_attributeRights;
		}
	}
}
