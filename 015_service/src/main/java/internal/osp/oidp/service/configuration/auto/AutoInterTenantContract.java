/*
 * Builds a default inter-tenant authentication contract from the service's existing local
 * contracts when none is set up. wantAutoConfigure says yes only if no default inter-tenant
 * contract is referenced and no enabled contract lists inter-tenant ids. autoConfigure picks a
 * base contract and decides how users from another tenant are resolved: either by matching them by
 * email against target auth sources, or by importing them through a generated auth source. It then
 * assembles a new contract from those steps, the base contract's remaining non-authenticating
 * executables and a notification step. The new contract is registered and made the default
 * inter-tenant contract, so a later wantAutoConfigure returns false.
 */
package internal.osp.oidp.service.configuration.auto;

import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.CFGIDPAuthentication;
import internal.osp.oidp.configuration.auth.CFGPrincipalSelection;
import internal.osp.oidp.configuration.auth.CFGSelectPrincipal;
import internal.osp.oidp.configuration.auth.PrincipalAuthentication;
import internal.osp.oidp.configuration.auth.importedprincipal.CFGImportPrincipal;
import internal.osp.oidp.configuration.auth.oauth2.oidc.CFGOpenIdAuthentication;
import internal.osp.oidp.configuration.authsource.CFGAuthSource;
import internal.osp.oidp.configuration.authsource.idp.CFGIDPAuthenticationSource;
import internal.osp.oidp.configuration.authsource.importedprincipal.CFGImportedPrincipalAuthenticationSource;
import internal.osp.oidp.configuration.authsource.oauth2.oidc.CFGOpenIdAuthenticationSource;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapEntry;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapping;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContract;
import internal.osp.oidp.configuration.xml.schema.CFGAuthenticationService;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.configuration.xml.schema.CFGInterTenantAuthNotification;
import internal.osp.oidp.configuration.xml.schema.CFGPrincipalMapping;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.configuration.AutoConfItem;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.oauth2.oic.ClaimDefinition;
import internal.osp.oidp.service.source.AuthSourceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Auto-configures an inter-tenant authentication contract
 * 
 *
 */
public class AutoInterTenantContract implements AutoConfItem {

	/**
	 * Either condition alone suppresses auto-configuration: an explicit default reference, or any
	 * enabled local contract that already carries inter-tenant ids. Disabled contracts with ids do
	 * not count.
	 */
	@Override
	public boolean wantAutoConfigure(CFGAuthenticationService svc) {
		if (StringUtil.isDefined(svc.getAuthentication().getDefaultInterTenantContractRefId())) {
			return false;
		}
		
		for(CFGAuthContract authContract : svc.getAuthentication().getAuthLocalContracts()) {
			if (authContract.isEnabled() && !CollectionUtil.isEmpty(authContract.getInterTenantIds())) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Every early return happens before anything is added to svc, so an attempt that gives up
	 * leaves the configuration unchanged. Only the successful path adds executables, possibly an
	 * auth source, and the contract.
	 */
	@Override
	public void autoConfigure(CFGAuthenticationService svc, NIDPLogging logger) {
		
		// The base contract is chosen in priority order, each step running only while nothing has
		// been found: the general default contract, the PASSWORD default, the PROTECTED_PASSWORD
		// default, then the two scans below. A default reference that resolves to no local
		// contract leaves basedOf null and falls through.
		CFGAuthContract basedOf = null;
		if (StringUtil.isDefined(svc.getAuthentication().getDefaultContractRefId())) {
			basedOf = svc.getAuthentication().getLocalAuthContract(svc.getAuthentication().getDefaultContractRefId());
		}
		
		if (basedOf == null && StringUtil.isDefined(svc.getAuthentication().getDefaultContractRefId(AuthClassType.PASSWORD))) {
			basedOf = svc.getAuthentication().getLocalAuthContract(svc.getAuthentication().getDefaultContractRefId(AuthClassType.PASSWORD));
		}
		
		if (basedOf == null && StringUtil.isDefined(svc.getAuthentication().getDefaultContractRefId(AuthClassType.PROTECTED_PASSWORD))) {
			basedOf = svc.getAuthentication().getLocalAuthContract(svc.getAuthentication().getDefaultContractRefId(AuthClassType.PROTECTED_PASSWORD));
		}
		
		// fallback to any selection contract
		if (basedOf == null) {
			// The loop condition stops at the first enabled contract whose first executable is a
			// CFGSelectPrincipal. Contracts with no executable ids are passed over.
			for(Iterator<CFGAuthContract> iter = svc.getAuthentication().getAuthLocalContracts().iterator(); basedOf == null && iter.hasNext(); ) {
				CFGAuthContract contract = iter.next();
				if (contract.isEnabled()) {
					final String firstRef = CollectionUtil.getFirst(contract.getContractExecutableRefIds());
					if (firstRef != null) {
						CFGContractExecutable execto = svc.getAuthentication().getContractExecutable(firstRef);
						if (execto instanceof CFGSelectPrincipal) {
							basedOf = contract;
						}
					}
				}
			}
		}
		
		// next to any contract where the first element is a non-bearer IDP or an OpenID authentication
		if (basedOf == null) {
			for(Iterator<CFGAuthContract> iter = svc.getAuthentication().getAuthLocalContracts().iterator(); basedOf == null && iter.hasNext(); ) {
				CFGAuthContract contract = iter.next();
				if (contract.isEnabled()) {
					final String firstRef = CollectionUtil.getFirst(contract.getContractExecutableRefIds());
					if (firstRef != null) {
						CFGContractExecutable execto = svc.getAuthentication().getContractExecutable(firstRef);
						// Because && binds tighter than ||, this accepts an IDP authentication
						// that is not bearer-only, or any OpenID authentication.
						if (execto instanceof CFGIDPAuthentication && !((CFGIDPAuthentication)execto).isBearerOnly()
								|| execto instanceof CFGOpenIdAuthentication) {
							basedOf = contract;
						}
					}
				}
			}
		}
		
		if (basedOf == null) {
			logger.logInfo("Unable to automatically configure inter-tenant authentication contract because no contract on which to base the auto contract could be determined.");
			return;
		}
		
		// startAt counts how many leading executables of the base contract the new contract
		// replaces. importAuthSrc selects the import route instead of the email-matching route.
		// targetSourceRefIds collects the auth sources to match against.
		int startAt = 0;
		boolean importAuthSrc = false;
		Collection<String> targetSourceRefIds = new ArrayList<String>();
		
		// If the first executable is neither a principal selection nor an IDP or OpenID
		// authentication, startAt stays 0, no targets are found, and the method gives up at the
		// check below.
		CFGContractExecutable contractExecutable = svc.getAuthentication().getContractExecutable(CollectionUtil.getFirst(basedOf.getContractExecutableRefIds()));
		// A principal-selection first step is replaced as a whole: its enabled, undecorated auth
		// source references become the match targets. A reference whose id resolves to nothing or
		// to a disabled source is dropped.
		if (contractExecutable instanceof CFGPrincipalSelection) {
			startAt++;
			for(CFGOReference authSrcRef : ((CFGPrincipalSelection)contractExecutable).getAuthSourceReferences()) {
				if (!StringUtil.isDefined(authSrcRef.getDecorator())) {
					CFGAuthSource cfgAuthSrc = svc.getAuthSource(authSrcRef.getRefId());
					if (cfgAuthSrc != null && cfgAuthSrc.isEnabled()) {
						targetSourceRefIds.add(authSrcRef.getRefId());
					}
				}
			}
		} else if (contractExecutable instanceof CFGIDPAuthentication || contractExecutable instanceof CFGOpenIdAuthentication) {
			// skip authenticate
			Iterator<String> iter = basedOf.getContractExecutableRefIds().iterator();
			// The authentication step is always dropped from the copy. The scan then looks for the
			// first principal mapping anywhere after it.
			iter.next();
			startAt++;
			
			//see if there's a mapping next
			final int startAtIfMappingFound = startAt;
			CFGPrincipalMapping mapping = null;
			// startAt is incremented before each check, so when the loop ends on a mapping it
			// covers every executable up to and including that mapping. Example: executables
			// [auth, x, mapping, y] end with startAt 3, so only y is carried over.
			while(iter.hasNext() && mapping == null) {
				// increment the default first, we only care what it was if we found a mapping
				startAt++;
				CFGContractExecutable anotherExec = svc.getAuthentication().getContractExecutable(iter.next());
				if (anotherExec instanceof CFGPrincipalMapping) {
					mapping = (CFGPrincipalMapping)anotherExec;
				}
			}
			
			// A found mapping contributes only its destination, and only if that destination is
			// defined. A mapping without one leaves the targets empty, and the method stops at the
			// check below rather than importing.
			if (mapping != null) {
				String destId = mapping.getDestId();
				if (StringUtil.isDefined(destId)) {
					targetSourceRefIds.add(destId);
				}
			} else {
				// With no mapping, users are imported instead and only the authentication step is
				// skipped. For example, [auth, x, y] leaves x and y to be considered for copying
				// later.
				importAuthSrc = true;
				startAt = startAtIfMappingFound;
			}
		}
		
		// If not found, see if we can create anything by importing
		if (CollectionUtil.isEmpty(targetSourceRefIds) && !importAuthSrc) {
			logger.logInfo("Unable to automatically configure inter-tenant authentication contract because no target authentication source could be determined.");
			return;
		}
		
		// The contract is built here but only registered at the end, after all its executables are
		// in place.
		CFGAuthContract autoContract = new CFGAuthContract("{$auto-inter-tenant}", "Automatically-generated inter-tenant contract", 
				"urn:uuid:1d4e914b-3cba-4ccc-981f-d81ea32064a4");
		
		if (!importAuthSrc) {
			// Every generated mapping shares this expression, which matches when
			// identity[contact.email] on the source side equals the same attribute on the target
			// side.
			SelectExpressionBuilder mappingExpressionBldr = SelectExpressionBuilder.newMatchingInstance();
			mappingExpressionBldr.source("identity[contact.email]").equal().target("identity[contact.email]");
			
			MatchingExpression mappingExpression;
			try {
				mappingExpression = (MatchingExpression)mappingExpressionBldr.toExpression();
			} catch (ExpressionParseException e) {
				// The expression is built from fixed parts, so a parse failure surfaces as an
				// unchecked exception rather than a logged skip.
				throw new IllegalStateException("Unexpected error creating principal matching expression.", e);
			}
			// One principal mapping is generated per target, numbered from 1 in the iteration
			// order of targetSourceRefIds.
			Iterator<String> targetIds = targetSourceRefIds.iterator();
			String targetRef = null;
			int mappingCount = 0;
			while(targetIds.hasNext()) {
				targetRef = targetIds.next();
				++mappingCount;
				
				CFGPrincipalMapping mapping = new CFGPrincipalMapping("{$auto-inter-tenant-mapping-" + mappingCount + "}", "Automatically-generated inter-tenant principal mapping (" + mappingCount + ")");
				mapping.setDestId(targetRef);
				mapping.setExpression(mappingExpression);
				// Only the last mapping has fail-if-not-mapped set. Example: targets [A, B] give
				// mapping-1 to A with the flag false and mapping-2 to B with it true.
				mapping.setFailIfPrincipalIsNotMapped(!targetIds.hasNext());
				svc.getAuthentication().addContractExecutable(mapping);
				autoContract.addContractExecutableRefId(mapping.getId());
			}
		} else {
			// A null result means the helper already logged why no import could be configured.
			// Nothing has been added to svc at that point, so returning leaves the configuration
			// untouched.
			CFGImportPrincipal importPrincipal = configureImportContractExecutable(svc, contractExecutable, logger);
			if (importPrincipal == null) {
				return;
			}			
			
			svc.getAuthentication().addContractExecutable(importPrincipal);
			autoContract.addContractExecutableRefId(importPrincipal.getId());
		}
		
		// The rest of the base contract is appended after the new resolution steps, skipping the
		// first startAt ids counted above.
		Iterator<String> basedOfIter = basedOf.getContractExecutableRefIds().iterator();
		// Post-decrement runs the body exactly startAt times; for example, startAt 2 advances past
		// the first two ids.
		while(startAt-- > 0) {
			basedOfIter.next();
		}
		while(basedOfIter.hasNext()) {
			String roContractId = basedOfIter.next();
			CFGContractExecutable ro = svc.getAuthentication().getContractExecutable(roContractId);
			// Executables implementing PrincipalAuthentication are left out. Everything else keeps
			// its original order from the base contract.
			if (!(ro instanceof PrincipalAuthentication)) {
				autoContract.addContractExecutableRefId(ro.getId());
			}
		}
		
		// always add inter-tenant notifier to the simple contract
		final CFGInterTenantAuthNotification interTenantAuthNotify = new CFGInterTenantAuthNotification(
				"{$auto-generated-tenant-auth-notify}", "Automatically-generated inter-tenant authentication notification");
		// The notification executable is appended last on both routes, after the copied tail.
		svc.getAuthentication().addContractExecutable(interTenantAuthNotify);
		autoContract.addContractExecutableRefId(interTenantAuthNotify.getId());
		
		svc.getAuthentication().addAuthLocalContract(autoContract);
		// Setting this reference is what makes wantAutoConfigure return false on the next check.
		svc.getAuthentication().setDefaultInterTenantContractRefId(autoContract.getId());
	}

	/**
	 * Builds an attribute mapping for a new imported-principal auth source from the auth source
	 * behind the base contract's authentication step. Only entries with an identity classifier are
	 * carried over; each is renamed to the attribute name derived from its classifier and marked
	 * cacheable. Returns null after logging when no suitable source or no classified attribute
	 * exists. On success it registers the new auth source with cfgInstance, and the caller adds
	 * the returned executable.
	 */
	private CFGImportPrincipal configureImportContractExecutable(
			CFGAuthenticationService cfgInstance, CFGContractExecutable contractExecutable, NIDPLogging logger) {
		
		CFGAttributeMapping attrMapping = CFGAttributeMapping.newInstance(CFGAuthSource.class);
		
		if (contractExecutable instanceof CFGIDPAuthentication) {
			CFGIDPAuthenticationSource idpAuthSrc = null;
			// Uses the first referenced auth source that is an IDP authentication source. Ids that
			// resolve to other types are passed over.
			Iterator<String> iter = ((CFGIDPAuthentication)contractExecutable).getAuthSourceRefIds().iterator();
			while(iter.hasNext() && idpAuthSrc == null) {
				CFGAuthSource cfgAuthSrc = cfgInstance.getAuthSource(iter.next());
				if (cfgAuthSrc instanceof CFGIDPAuthenticationSource) {
					idpAuthSrc = (CFGIDPAuthenticationSource)cfgAuthSrc;
				}
			}
			
			if (idpAuthSrc == null) {
				logger.logInfo("Unable to automatically configure inter-tenant contract because no IDP authentication source could be found referenced by the IDP authentication contract executable.");
				return null;
			}
		
			for(CFGAttributeMapEntry mapEnt : idpAuthSrc.getAttributeMapping().getMapEntries()) {
				if (mapEnt.getIdentityClassifier() != null) {					
					// The local name is kept, while the native name becomes the classifier's
					// attribute name. The required and private flags are copied from the source
					// entry.
					CFGAttributeMapEntry newEntry = new CFGAttributeMapEntry(mapEnt.getLocalAttrName(), AttributeManager.classifierToAttrName(mapEnt.getIdentityClassifier()));
					newEntry.setIsCacheable(true);
					newEntry.setRequired(mapEnt.isRequired());
					newEntry.setPrivate(mapEnt.isPrivate());
					newEntry.setIdentityClassifier(mapEnt.getIdentityClassifier());
					attrMapping.addMapEntry(newEntry);
				}
			}
		} else if (contractExecutable instanceof CFGOpenIdAuthentication) {
			CFGOpenIdAuthenticationSource authSource = null;
			// Same lookup as the IDP branch, but for an OpenID Connect authentication source,
			// stopping at the first match.
			for(String authSourceRefId : ((CFGOpenIdAuthentication)contractExecutable).getAuthSourceRefIds()) {
				CFGAuthSource cfgAuthSource = cfgInstance.getAuthSource(authSourceRefId);
				if (cfgAuthSource instanceof CFGOpenIdAuthenticationSource) {
					authSource = (CFGOpenIdAuthenticationSource)cfgAuthSource;
					break;
				}
			}
			
			if (authSource == null) {
				logger.logInfo("Unable to automatically configure inter-tenant contract because no OpenID Connect authentication source could be found referenced by the OpenID Connect authentication contract executable.");
				return null;
			}
			
			for(CFGAttributeMapEntry mapEnt : authSource.getAttributeMapping().getMapEntries()) {
				IdentityDataClassifier classifier = mapEnt.getIdentityClassifier();
				
				// An OpenID entry without an explicit classifier can still qualify when its native
				// name is a known claim that has a classifier. Other unclassified entries are
				// dropped.
				if (classifier == null) {
					ClaimDefinition claim = ClaimDefinition.getByName(mapEnt.getNativeAttrName());
					if (claim != null) {
						classifier = claim.getClassifier();
					}
				}
				
				if (classifier != null) {
					CFGAttributeMapEntry newEntry = new CFGAttributeMapEntry(mapEnt.getLocalAttrName(), AttributeManager.classifierToAttrName(classifier));
					newEntry.setIsCacheable(true);
					newEntry.setRequired(mapEnt.isRequired());
					newEntry.setPrivate(mapEnt.isPrivate());
					newEntry.setIdentityClassifier(classifier);
					attrMapping.addMapEntry(newEntry);
				}
			}	
		} else {
			// The caller takes the import route only after an IDP or OpenID authentication step,
			// so any other type reaching here is rejected as a state error.
			throw new IllegalStateException("Unhandled contract executable type: " + contractExecutable.getClass().getSimpleName());
		}
		
		// Without classified attributes there is nothing to import, and nothing has been
		// registered yet.
		if (attrMapping.getMapEntries().isEmpty()) {
			logger.logInfo("Unable to automatically configure inter-tenant contract because no attributes with identity data classification could be found.");
			return null;
		}
		
		// Make sure there's a required attribute, falling back to the email one
		boolean hasRequired = false;
		// If no copied entry is required, the first entry classified as email is marked required.
		// When no email entry exists either, the mapping is used with no required attribute.
		for(CFGAttributeMapEntry mapEnt : attrMapping.getMapEntries()) {
			if (mapEnt.isRequired()) {
				hasRequired = true;
				break;
			}
		}
		
		if (!hasRequired) {
			entryIter: for(CFGAttributeMapEntry mapEnt : attrMapping.getMapEntries()) {
				if (AuthSourceUtil.EMAIL_CLASSIFIER.equals(mapEnt.getIdentityClassifier())) {
					mapEnt.setRequired(true);
					break entryIter;
				}
			}
		}
		
		CFGImportedPrincipalAuthenticationSource importAuthSource = new CFGImportedPrincipalAuthenticationSource(
				"{$auto-generated-tenant-import-as}", "Automatically-generated inter-tenant principal import auth source");
		importAuthSource.setDataSourceRefId("{$none}");
		importAuthSource.setAttributeMapping(attrMapping);
		
		// The auth source is registered here, before the caller adds the import executable that
		// refers to it by id.
		cfgInstance.addAuthSource(importAuthSource);
		
		CFGImportPrincipal importPrincipal = new CFGImportPrincipal("{$auto-inter-tenant-import}", "Automatically-generated import for principal from another tenant");
		importPrincipal.setAuthSourceRefId(importAuthSource.getId());
		
		return importPrincipal;
	}

	
}
