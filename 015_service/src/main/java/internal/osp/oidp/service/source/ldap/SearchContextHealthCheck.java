/*
 * Checks each configured search context of a data source for two things: that the context exists,
 * and, where the source can report effective rights, that the administrator's rights are enough to
 * search it. Live checks run at most once per wait period unless forced. Each live check clears
 * and refills two message lists under the instance lock. Every call to performCheck then reports
 * whatever those lists hold to the parent health component, so a call made inside the wait period
 * repeats the results of the last live check.
 */
package internal.osp.oidp.service.source.ldap;

import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Health check against the search contexts that are supplied in configuration.
 * This makes sure that context:
 * 1. Exists
 * 2. The administrator has sufficient rights to find users within the context
 */
public class SearchContextHealthCheck 
{
	/**
	 * 20 * 60 * 1000 = 1,200,000 ms, so live checks are at least 20 minutes apart unless forced.
	 */
	private static final long HEALTHCHECK_SEARCHCONTEXT_PERIOD_MIN = 20 * 60 * 1000L;

	/**
	 * A value of -1 makes the first call always run a live check, because any current time is far
	 * past -1 + 1,200,000.
	 */
	private long m_lastSearchContextHealthCheck = -1;
	/**
	 * Both lists hold localized messages ready for display, not raw context names.
	 */
	private final Collection<String> m_nonExistantSearchContexts = new ArrayList<String>();
	private final Collection<String> m_noRightsSearchContexts = new ArrayList<String>();
	private final NIDPAuthenticationService m_service;
	private final IDataSource m_source;
	private final Collection<? extends String> m_searchContexts;
	private final String m_badMessageKey;
	private final String m_badResolutionMessageKey;
	private final String m_noRightsMessagKey;
	private final String m_noRightsResolutionMessageKey;
	
	/**
	 * Create a search context health checker
	 * 
	 * @param service parent service
	 * @param source data source to test
	 * @param searchContexts values of search contexts to test
	 * @param eventSource source of event. If the source is of type IAuthenticationSource
	 *   then message keys for authentication sources are used. Otherwise, those for attribute sources are used.
	 *   
	 */
	public SearchContextHealthCheck(NIDPAuthenticationService service, IDataSource source, Collection<?extends String> searchContexts, Object eventSource) 
	{
		m_service = service;
		m_source = source;
		// Copying into a LinkedHashSet keeps the configured order and drops duplicates, so a
		// context listed twice is checked and reported only once.
		if (!CollectionUtil.isEmpty(searchContexts)) {
			Collection<String> searchContextsCopy = new LinkedHashSet<String>(CollectionUtil.getHashInitialCapacity(searchContexts.size()));
			searchContextsCopy.addAll(searchContexts);
			searchContexts = searchContextsCopy;
		} 
		else {
			// An empty list here makes performCheck return at once without touching the parent
			// component.
			searchContexts = Collections.emptyList();
		}
		m_searchContexts = searchContexts;
		
		// Only an IAuthenticationSource event source gets the auth-source message keys; any other
		// object, including null, gets the attribute-source keys.
		if(eventSource instanceof IAuthenticationSource) {
			m_badMessageKey = OIDPEndUserResDesc.HEALTH_AUTHSOURCE_BADSEARCHCONTEXT;
			m_badResolutionMessageKey = OIDPEndUserResDesc.HEALTH_AUTHSOURCE_CHECKSEARCHCONTEXT;
			m_noRightsMessagKey = OIDPEndUserResDesc.HEALTH_AUTHSOURCE_NORIGHTSTOSEARCHCONTEXT;
			m_noRightsResolutionMessageKey = OIDPEndUserResDesc.HEALTH_AUTHSOURCE_ADDRIGHTSSEARCHCONTEXT;
		} else {
			m_badMessageKey = OIDPEndUserResDesc.HEALTH_ATTRSOURCE_BADSEARCHCONTEXT;
			m_badResolutionMessageKey = OIDPEndUserResDesc.HEALTH_ATTRSOURCE_CHECKSEARCHCONTEXT;
			m_noRightsMessagKey = OIDPEndUserResDesc.HEALTH_ATTRSOURCE_NORIGHTSTOSEARCHCONTEXT;
			m_noRightsResolutionMessageKey = OIDPEndUserResDesc.HEALTH_ATTRSOURCE_ADDRIGHTSSEARCHCONTEXT;
		}
	}
	
	protected NIDPAuthenticationService getService() {
	    return m_service;
	  }
	
	protected IDataSource getSource() {
		return m_source;
	}
	
	protected Collection<? extends String> getSearchContexts() {
		return m_searchContexts;
	}
	
	protected Collection<? extends String> getNonExistantSearchContextMessages() {
		return m_nonExistantSearchContexts;
	}
	
	protected void addNonExistantSearchContextMessage(String message) {
		m_nonExistantSearchContexts.add(message);
	}
	
	protected Collection<? extends String> getNoRightsSearchContextMessages() {
		synchronized(this) {
			return m_noRightsSearchContexts;
		}
	}
	
	protected void addNoRightsSearchContextMessage(String message) {
		synchronized(this) {
			m_noRightsSearchContexts.add(message);
		}
	}
	
	protected long getLastSearchContextHealthCheck() {
		return m_lastSearchContextHealthCheck;
	}
	
	/**
	 * The time stamp is taken before the lists are cleared, so a check starting now counts as the
	 * latest one for the wait-period test.
	 */
	protected void resetSearchContextHealthCheck() {
		synchronized(this) {
			m_lastSearchContextHealthCheck = System.currentTimeMillis();
			m_nonExistantSearchContexts.clear();
			m_noRightsSearchContexts.clear();
		}
	}
	
	protected String getBadMessageKey() {
		return m_badMessageKey;
	}
	
	protected String getBadResolutionMessageKey() {
		return m_badResolutionMessageKey;
	}
	
	protected String getNoRightsMessagKey() {
		return m_noRightsMessagKey;
	}
	
	protected String getNoRightsResolutionMessageKey() {
		return m_noRightsResolutionMessageKey;
	}
	
    public void performCheck(OSPHealthComponent parentComponent, Locale locale, boolean forceLiveCheck, LogMessageBuilder loggingBuilder, int level) 
    {
    	// With no contexts, nothing is logged and the parent status is left as it was.
    	if (getSearchContexts().isEmpty()) 
    	{
    		return;
    	}
    	
        StringUtil.labelTerse(loggingBuilder, "Check search context health", level);
        StringUtil.toStringTerse(loggingBuilder, "Force", forceLiveCheck, level + 1);
        
  	  	// The try-with-resources block pushes the logger one level deeper and restores it when the
  	  	// block exits, even on an exception.
  	  	try(LogMessageBuilder.LoggerState loggingState = LogMessageBuilder.pushLogger(loggingBuilder, level + 1))
    	{
        
  	  	// Only allow a check every so often; otherwise the results of the last check are reported.
	    synchronized(this)
	    {
	    	  	long lTime = System.currentTimeMillis();
	    	  
    			// For example, if the last check ran at T, an unforced call at T + 600,000 skips
    			// the check and re-reports the old messages, while a call at T + 1,200,000 runs a
    			// new one.
    			if (!forceLiveCheck && lTime < (getLastSearchContextHealthCheck() + HEALTHCHECK_SEARCHCONTEXT_PERIOD_MIN))
    			{
    	            StringUtil.toStringTerse(loggingBuilder, "No check", "wait period has not elapsed.", level + 1);
    			}
    			else
    			{
    			// Start a new check
    			resetSearchContextHealthCheck();

    			for (String context : getSearchContexts())
    			{	
    	              StringUtil.toStringTerse(loggingBuilder, "Check context", context, level + 1);

    	              boolean exists = false;
    				try
    				{
    					// Check to see if source contains the object 
    					Set<String> ns = Collections.singleton("objectClass");

    					// Only objectClass is requested, because all this needs is for the read to
    					// succeed; any Throwable from it is taken to mean the context is missing.
    					getSource().getAttributes(null, new StringObjectIdentifier(context), ns); 
    					exists = true;
    				} 
    				catch (Throwable rnfe)
    				{
    					// Object doesn't exist
    					addNonExistantSearchContextMessage(ResourceManager.getInstance().getString(
    							getService(),
                              getBadMessageKey(),
                              locale,
                              new String[] {context, getSource().getDisplayName(), rnfe.getMessage()}));
    				} 
    				// Rights are checked only for contexts that were found, and only when the
    				// source both implements the interface and reports that it supports retrieval,
    				// so a missing context never produces a no-rights message.
    				if (exists && (getSource() instanceof HasEffectiveRightsCheck) && ((HasEffectiveRightsCheck)getSource()).supportsEffectiveRightsRetrieval()) 
    				{	    					 					
    					HasEffectiveRightsCheck rightsDS = (HasEffectiveRightsCheck)getSource();
    	    			try                    				
    	    			{
    	    				HasEffectiveRightsCheck.SearchRightsResult result = rightsDS.hasSearchRights(context);
    	    				if (!result.hasRights()) 
    	    				{
    	    					addNoRightsSearchContextMessage(ResourceManager.getInstance().getString(
        								getService(),
                                      getNoRightsMessagKey(),
                                      locale,
                                      new String[] {result.getUser(), result.getDn(), getSource().getDisplayName(), Integer.toHexString(result.getEntryRights()), Integer.toHexString(result.getAttributeRights())}));
    	    				}
    	    			}
    	    			catch(Throwable iex)
    	    			{
                  		// A failed rights lookup is only logged; it adds no message, so it does
                  		// not mark the component as failed.
                  		StackUtil.logThrowable(loggingBuilder, "Error attempting to determine if administrator has sufficient rights to find users in a search context", iex, level + 1);
    	    			}
    				}    		
    			}
    			}
    	    }
	      }
	    // Add non existant items as failed 
	      for (String message : getNonExistantSearchContextMessages())
	      {
	    	  // Each message sets the status to FAILED and adds its own description plus the same
	    	  // resolution text, so two missing contexts add the resolution twice.
	    	  parentComponent.setStatus(OSPHealthComponent.Status.FAILED);
	    	  
	    	  parentComponent.addDescription(message);
	    	  parentComponent.addResolution(ResourceManager.getInstance().getString(getService(),
		    			getBadResolutionMessageKey(),
		    			locale));
	      }
	    // Add no permissions items as failed 
	      for (String message : getNoRightsSearchContextMessages())
	      {   
	    	  // No-rights messages are reported after the missing-context ones, and each also
	    	  // marks the component FAILED.
	    	  parentComponent.setStatus(OSPHealthComponent.Status.FAILED);
	    	  
	    	  parentComponent.addDescription(message);
	    	  parentComponent.addResolution(ResourceManager.getInstance().getString(getService(),
		              getNoRightsResolutionMessageKey(),
		              locale));
	      }
    }
}
