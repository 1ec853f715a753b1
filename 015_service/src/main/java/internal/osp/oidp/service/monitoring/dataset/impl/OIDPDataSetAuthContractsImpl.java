/*
 * Publishes the configured authentication contracts as a read-only monitoring data set. getDataSet
 * builds the schema with one data point per reported field and attaches a new instance of this
 * class as its implementation, so get, reset and set requests on the data set arrive here. get
 * takes the NIDPAuthenticationService from the user data map and reads the contracts from its
 * configuration manager. It then writes one key, separator, value line per field, indexing each
 * contract by its position. reset and set only ever report failure.
 */
package internal.osp.oidp.service.monitoring.dataset.impl;

import static internal.osp.framework.monitoring.api.OSPMonitoringUtil.getLineEnd;
import static internal.osp.framework.monitoring.api.OSPMonitoringUtil.getSeparator;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.ContractExecutable;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.ProviderAuthenticationCard;
import internal.osp.oidp.service.authentication.card.SPAuthenticationCard;

import java.util.Collection;
import java.util.Map;

/**
 * This class implements the get operation on the Authentication Contract configuration data set.
 * Set and reset are not supported.
 */
public class OIDPDataSetAuthContractsImpl implements IMonitoringDataSetImpl
{
	
	/**
	 * Data point names, which get also writes verbatim as output keys. Every key except the count
	 * gets a contract index suffix, so the third contract's id goes out as authContractConfigId.2.
	 */
	public static final String DATASET_AUTHCONTRACT_CONFIG = "authContractConfig";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_COUNT = "authContractConfigCount";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_ID = "authContractConfigId";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_DISPLAYNAME = "authContractConfigDisplayName";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_URI = "authContractConfigURI";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_ISDEFAULT = "authContractConfigIsDefault";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_TRUSTLEVEL = "authContractConfigTrustLevel";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_CHECKTRUSTLEVEL = "authContractConfigCheckTrustLevel";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_TIMEOUT = "authContractConfigTimeout";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_AUTHMETHOD_COUNT = "authContractConfigAuthMethodCount";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_AUTHMETHOD = "authContractConfigAuthMethod";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_CARD_ID = "authContractConfigCardId";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_CARD_DISPLAYNAME = "authContractConfigCardDisplayName";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_CARD_SHOWCARD = "authContractConfigCardShowCard";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_CARD_JAVACLASS = "authContractConfigCardJavaClass";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_CARD_TARGET = "authContractConfigCardTarget";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_CARD_ANYTARGET = "authContractConfigCardAnyTarget";
	public static final String DATAPOINT_AUTHCONTRACT_CONFIG_CARD_TP_PROVIDER_ID = "authContractConfigCardTrustedProviderId";
	
	
	/**
	 * Help texts appear only in the schema built by getDataSet, never in get output.
	 */
	private static final String HELP_DATASET_AUTHCONTRACT_CONFIG = "Authentication Contract(s) Configuration.";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_COUNT = "The number of configured Authentication Contracts.";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_ID = "The Authentication Contract id.";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_DISPLAYNAME = "The Authentication Contract display name.";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_URI = "The Authentication Contract uri.";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_ISDEFAULT = "Indicates if this contract is marked as the default Authentication Contract.";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_TRUSTLEVEL = "The Authentication Contract trust level.";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CHECKTRUSTLEVEL = "Should the trust level be checked for this Authentication Contract (true/false)?";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_TIMEOUT = "The Authentication Contract timeout.";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_AUTHMETHOD_COUNT = "The number of Authentication Methods referenced by this Authentication Contract.";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_AUTHMETHOD = "The names of the Authentication Methods used by this Authentication Contract.";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CARD_ID = "The id of the Authentication Card associated with this Authentication Contract.";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CARD_DISPlAYNAME = "The display name of the Authentication Card associated with this Authentication Contract.";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CARD_SHOWCARD = "Should this card be displayed in the user interface (true/false).";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CARD_JAVACLASS = "The Java implementation class that embodies the Authentication Card associated with this Autheticcation Contract.";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CARD_TARGET = "The target url of the Authentication Card associated with this Authentication Contract.";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CARD_ANYTARGET = "The any target specifier of the Authentication Card associated with this Authentication Contract (true/false).";
	private static final String HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CARD_TP_PROVIDER_ID = "The provider id of the trusted provider of the Authentication Card associated with this Authentication Contract.";

	/**
	 * Builds a new schema on each call: the data set, its seventeen data points in the order
	 * shown, and the implementation instance.
	 */
	public MonitoringSchemaDataSet getDataSet(Map<String, Object> userData)
	{
		MonitoringSchemaDataSet targetDataSet = new MonitoringSchemaDataSet(DATASET_AUTHCONTRACT_CONFIG, HELP_DATASET_AUTHCONTRACT_CONFIG);

		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_COUNT, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_COUNT));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_ID, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_ID));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_DISPLAYNAME, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_DISPLAYNAME));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_URI, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_URI));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_ISDEFAULT, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_ISDEFAULT));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_TRUSTLEVEL, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_TRUSTLEVEL));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_CHECKTRUSTLEVEL, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CHECKTRUSTLEVEL));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_TIMEOUT, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_TIMEOUT));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_AUTHMETHOD_COUNT, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_AUTHMETHOD_COUNT));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_AUTHMETHOD, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_AUTHMETHOD));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_CARD_ID, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CARD_ID));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_CARD_DISPLAYNAME, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CARD_DISPlAYNAME));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_CARD_SHOWCARD, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CARD_SHOWCARD));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_CARD_JAVACLASS, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CARD_JAVACLASS));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_CARD_TARGET, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CARD_TARGET));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_CARD_ANYTARGET, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CARD_ANYTARGET));
		targetDataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_AUTHCONTRACT_CONFIG_CARD_TP_PROVIDER_ID, HELP_DATAPOINT_AUTHCONTRACT_CONFIG_CARD_TP_PROVIDER_ID));

		// This link is what lets the framework hand get, reset and set calls for this data set to
		// this class. A new instance is attached rather than this one; the class has no instance
		// fields, so any instance serves.
		targetDataSet.setMonitoringDataSetImpl(new OIDPDataSetAuthContractsImpl());
		return targetDataSet;
	}
	
	/**
	 * Writes the contract count, then for each contract its scalar fields, its authentication
	 * method count and names, and any card fields, ending with a success status line. Lines go
	 * straight into response, so if an exception is thrown midway, the lines already appended stay
	 * there.
	 */
	@Override
	public void get(final StringBuilder response, final Map<String, Object> request, final Map<String, Object> userData, final MonitoringParsedPath aPath)
	{
		// The output type comes from the parsed path, not from the caller, and fixes the separator
		// and line end of every line written below.
		MediaType outputType = aPath.getOutputType();
		Collection<? extends AuthenticationContract> authContracts = null;
		NIDPAuthenticationService authenticationService = getNIDPAuthenticationService(userData);
		
		// A missing service in userData, or a service without a configuration manager, leaves the
		// collection null.
		if (null != authenticationService && null != authenticationService.getConfigurationManager())
			authContracts = authenticationService.getConfigurationManager().getAuthenticationContracts();
		
		// A null collection produces only the internalError failure and no success line. An empty
		// but non-null collection instead writes a count of 0, followed directly by the success
		// status.
		if (null == authContracts)
		{
			OSPMonitoringUtil.showFailure(response, "internalError", aPath.getOutputType());
			return;
		}	
			
		
		// The count line always comes first; with three contracts it is authContractConfigCount,
		// the separator, then 3.
		response.append(DATAPOINT_AUTHCONTRACT_CONFIG_COUNT).append(getSeparator(outputType)).append(authContracts.size()).append(getLineEnd(outputType));
		// Zero-based position of the current contract in iteration order, appended to each of its
		// keys. It is raised only at the end of the loop body, so every line of one contract
		// shares the same index.
		int countAuthContracts = 0;

		for (AuthenticationContract authContract : authContracts)
		{
			// Contract fields are written in the same order as their data points in getDataSet,
			// each key carrying the .index suffix, such as authContractConfigDisplayName.0 for the
			// first contract.
			response.append(DATAPOINT_AUTHCONTRACT_CONFIG_ID).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(authContract.getId()).append(getLineEnd(outputType));
			response.append(DATAPOINT_AUTHCONTRACT_CONFIG_DISPLAYNAME).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(authContract.getName()).append(getLineEnd(outputType));
			response.append(DATAPOINT_AUTHCONTRACT_CONFIG_URI).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(authContract.getUri()).append(getLineEnd(outputType));
			response.append(DATAPOINT_AUTHCONTRACT_CONFIG_ISDEFAULT).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(authContract.isDefault()).append(getLineEnd(outputType));
			response.append(DATAPOINT_AUTHCONTRACT_CONFIG_TRUSTLEVEL).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(authContract.getTrustLevel()).append(getLineEnd(outputType));
			response.append(DATAPOINT_AUTHCONTRACT_CONFIG_CHECKTRUSTLEVEL).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(authContract.checkTrustLevel()).append(getLineEnd(outputType));
			response.append(DATAPOINT_AUTHCONTRACT_CONFIG_TIMEOUT).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(authContract.getInactivityTimeout()).append(getLineEnd(outputType));
			Collection<? extends ContractExecutable> executables = authContract.getExecutables();
			
			// Both branches write the method count line, so a contract with no executables still
			// reports its authContractConfigAuthMethodCount line as 0 and writes no method name
			// lines.
			if (!CollectionUtil.isEmpty(executables))
			{
				response.append(DATAPOINT_AUTHCONTRACT_CONFIG_AUTHMETHOD_COUNT).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(executables.size()).append(getLineEnd(outputType));
				// Per-contract method index, restarted at 0 for each contract and post-incremented
				// inside the key. For contract 1 with two methods, the keys are
				// authContractConfigAuthMethod.1.0. and authContractConfigAuthMethod.1.1., each
				// ending in a dot before the separator.
				int countAuthorizationExecutables = 0;
				for (ContractExecutable contractExectable : executables)
					response.append(DATAPOINT_AUTHCONTRACT_CONFIG_AUTHMETHOD).append("." + countAuthContracts + "." + countAuthorizationExecutables++ + ".").append(getSeparator(outputType)).append(contractExectable.getName()).append(getLineEnd(outputType));
			}
			else
				response.append(DATAPOINT_AUTHCONTRACT_CONFIG_AUTHMETHOD_COUNT).append(".").append(countAuthContracts).append(getSeparator(outputType)).append("0").append(getLineEnd(outputType));
			
			// A contract without a card gets no card lines at all, not even empty ones.
			AuthenticationCard card = authContract.getCard();
			
			if (null != card)
			{
				response.append(DATAPOINT_AUTHCONTRACT_CONFIG_CARD_ID).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(card.getId()).append(getLineEnd(outputType));
				response.append(DATAPOINT_AUTHCONTRACT_CONFIG_CARD_DISPLAYNAME).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(card.getDisplayName()).append(getLineEnd(outputType));
				response.append(DATAPOINT_AUTHCONTRACT_CONFIG_CARD_SHOWCARD).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(card.showCardByDefault()).append(getLineEnd(outputType));
				// Reports the runtime class of the card object, so a subclass shows its own name
				// rather than AuthenticationCard.
				response.append(DATAPOINT_AUTHCONTRACT_CONFIG_CARD_JAVACLASS).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(card.getClass().getName()).append(getLineEnd(outputType));
				
				// The trusted provider and target lines depend on the card's type; a card that is
				// not a ProviderAuthenticationCard stops after the four common card lines.
				if (card instanceof ProviderAuthenticationCard)
				{
					ProviderAuthenticationCard oc = (ProviderAuthenticationCard)card;
					
					// When the provider card has no trusted provider, the provider id line is left
					// out. getTrustedProvider is called twice, once to test and once to read.
					if (null != oc.getTrustedProvider())
					{
						String providerID = oc.getTrustedProvider().getProviderID();
						response.append(DATAPOINT_AUTHCONTRACT_CONFIG_CARD_TP_PROVIDER_ID).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(providerID).append(getLineEnd(outputType));
					}
					
					// This check is nested inside the provider check, so target lines are written
					// only for cards that are both ProviderAuthenticationCard and
					// SPAuthenticationCard.
					if (card instanceof SPAuthenticationCard)
					{
						SPAuthenticationCard oc1 = (SPAuthenticationCard)card;
						response.append(DATAPOINT_AUTHCONTRACT_CONFIG_CARD_TARGET).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(oc1.getTarget()).append(getLineEnd(outputType));
						// anyTarget is a Boolean object, so StringBuilder writes a null value as
						// the text null.
						Boolean anyTarget = oc1.getAnyTarget();
						response.append(DATAPOINT_AUTHCONTRACT_CONFIG_CARD_ANYTARGET).append(".").append(countAuthContracts).append(getSeparator(outputType)).append(anyTarget).append(getLineEnd(outputType));
					}
				}
			}
			
			countAuthContracts++;
		}
		
		// Reached only when every contract has been written without an exception.
		response.append("[status]").append(getSeparator(outputType)).append("success").append(getLineEnd(outputType));
	}

	/**
	 * Always answers with the dataSetDoesNotSupportReset failure; nothing is cleared.
	 */
	@Override
	public void reset(StringBuilder response, Map<String, Object> request, Map<String, Object> userData, MonitoringParsedPath aPath)
	{
		OSPMonitoringUtil.showFailure(response, "dataSetDoesNotSupportReset", aPath.getOutputType());
	}

	/**
	 * Always answers with the dataSetDoesNotSupportSet failure; no configuration is changed.
	 */
	@Override
	public void set(StringBuilder response, Map<String, Object> request, Map<String, Object> userData, MonitoringParsedPath aPath)
	{
		OSPMonitoringUtil.showFailure(response, "dataSetDoesNotSupportSet", aPath.getOutputType());
	}
	
	/**
	 * Get the NIDPAuthenticationService from the map.
	 * 
	 * @param attributes The map of attributes.
	 * @return aNIDPAuthenticationService NIDP Authentication Service.
	 */
	private NIDPAuthenticationService getNIDPAuthenticationService(Map<String, Object> attributes)
	{
		// Looks up the service under its fully qualified class name. An absent key yields null,
		// which get turns into the internalError failure; a value of another type would throw
		// ClassCastException.
		return (NIDPAuthenticationService)attributes.get(NIDPAuthenticationService.class.getName());
	}
}
