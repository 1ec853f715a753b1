package internal.osp.oidp.service.source.jdbci;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager of JDBC data source definitions. 
 *  
 */
public class JDBCISourceManager {

	/**
	 * The sources currently initialized and ready to perform queries. 
	 */
	private final List<JDBCISource> m_alSources;
	
	/**
	 * Constructor.
	 */
	public JDBCISourceManager() {
		// This list is not synchronized. Adding a source while another thread is looking one up is
		// not guarded here.
		m_alSources = new ArrayList<JDBCISource>();
	}
	
	/**
	 * Adds an initialized source to the list of sources available to the service.
	 * @param source The source to be added.
	 */
	public void addSource(JDBCISource source) {
		m_alSources.add(source);
	}
	
	/**
	 * Given an identifier, returns the source associated with that identifier. If not found, returns null.
	 * @param sourceId The identifier for the source to be searched for.
	 * @return The source associated with the provided identifier. null if not found. 
	 */
	public JDBCISource getSource(String sourceId) {
		
		// This is a linear scan. If two sources share an id, the one added first is returned.
		for(int i = 0; i < m_alSources.size(); i++) {
			if(m_alSources.get(i).isId(sourceId)) {
				return m_alSources.get(i);
			}
		}
		return null;
		
	}
}
