package internal.osp.oidp.service.protocol;

/**
 * An IdP entity and, optionally, its associated Affiliation attribute;
 * one of the parts of a discovered tuple of IdPs 
 * that share security tokens with the IDP protocol.
 * 
 */
public class IntroEntry
{
	/**
	 * Neither field is checked; both may be null as passed in, and neither changes after
	 * construction.
	 */
	private String m_ProviderID;
	private String m_AffiliationID;

	/**
	 * Creates a record with the Entity id and its Affiliation.
	 * 
	 * @param eidp the entity id
	 * @param aidp the affiliation id
	 */
	public IntroEntry(String eidp, String aidp)
	{
		m_ProviderID = eidp;
		m_AffiliationID = aidp;
	}

	/**
	 * Returns the provider ID.
	 * @return the provider ID
	 */
	public String getProviderID()
	{
		return m_ProviderID;	
	}

	/**
	 * Returns the Affiliation ID.
	 * @return AffiliationID
	 */
	public String getAffiliationID()
	{
		return m_AffiliationID;
	}
}
