/*
 * Checks a configuration object and collects errors in a ValidationMessages rather than throwing.
 * validate() chooses a path from the target's runtime type: a bootstrap object validates itself, a
 * framework object goes through validateFramework, and a tenant goes through validateTenant.
 * validateFramework also runs validateTenant on each embedded tenant. Tenants or services given as
 * references must each name a readable directory, and those directories feed a file-system
 * resolver that the owner is then validated against.
 */
package internal.osp.framework.config;

import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.osp.framework.configuration.schema.CFGOBootstrap;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.service.CFGOService;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConfigurationValidator {

	/**
	 * Named-value key read from each CFGOReference to find the base directory used to check on
	 * disk that the referenced tenant or service exists.
	 */
	private static final String CONFIGURATION_DIRECTORY = "configurationDirectory";

	/**
	 * Object to validate; a null target or any type other than the three handled in validate()
	 * yields no messages.
	 */
	private HasValidation target;

	public ConfigurationValidator(HasValidation target) {
		super();
		this.target = target;
	}

	/**
	 * Validates the target configuration.
	 * 
	 * @return ValidationMessages instance containing the results for the target
	 *         validation.
	 */
	public ValidationMessages validate() {
		try (ValidationMessages result = new ValidationMessages()) {
			if (target instanceof CFGOBootstrap) {
				((CFGOBootstrap) target).validate(result);
			} else if (target instanceof CFGOOSP) {
				validateFramework((CFGOOSP) target, result);
			} else if (target instanceof CFGOTenant) {
				validateTenant((CFGOTenant) target, result);
			}
			return result;
		}
	}

	private void validateFramework(CFGOOSP oosp, ValidationMessages result) {
		if (null != oosp) {
			Collection<CFGOTenant> tenantCollection = oosp.getAllTenants();
			Collection<CFGOReference> referenceCollection = oosp.getTenantReferences();
			// Embedded tenants and tenant references cannot be mixed. With, for example, 2
			// references and 1 embedded tenant, only this single error is added and neither set is
			// validated further.
			if ((0 != referenceCollection.size()) && (0 != tenantCollection.size())) {
				result.addError(
						"Framework configuration has both embedded tenants and tenant references. Both are not allowed in the same configuration.");
			} else if (0 != referenceCollection.size()) {
				// Maps each refId to its checked directory. A repeated refId replaces the earlier
				// entry. References whose directory is missing or unusable are left out, so the
				// resolver later reports them FALSE.
				Map<String, File> mapConfigurationDirectories = new HashMap<String, File>();
				for (CFGOReference reference : referenceCollection) {
					String pathConfigurationDirectory = reference.getNamedValues().get(CONFIGURATION_DIRECTORY);
					if (null != pathConfigurationDirectory) {
						File directory = new File(pathConfigurationDirectory);
						// All three checks must pass; a plain file or an unreadable directory
						// produces an error naming the refId and the path.
						if (directory.exists() && directory.canRead() && directory.isDirectory()) {
							mapConfigurationDirectories.put(reference.getRefId(), directory);
						} else {
							StringBuilder sb = new StringBuilder();
							sb.append("Framework configuration tenant reference (refid: ");
							sb.append(reference.getRefId());
							sb.append(") provided an invalid framework configuration base directory '");
							sb.append(pathConfigurationDirectory);
							sb.append("'. Ensure that the value refers to an existing readable directory.");
							result.addError(sb.toString());
						}
					} else {
						StringBuilder sb = new StringBuilder();
						sb.append("Framework configuration service reference (refid: ");
						sb.append(reference.getRefId());
						sb.append(
								") did not provide a framework configuration base directory for validating tenant references.");
						result.addError(sb.toString());
					}
				}
				// The framework object is validated on its own first, then its references are
				// checked against the gathered directories. That resolver only tests whether
				// tenantcfg.xml under the directory plus refId is a readable file.
				oosp.validate(result);
				TenantFileSystemReferenceResolver tenantFileSystemReferenceResolver = new TenantFileSystemReferenceResolver(mapConfigurationDirectories);
				oosp.validate(tenantFileSystemReferenceResolver, result);
			} else {
				// No references here, so each embedded tenant gets the full tenant checks,
				// services included; with no tenants either, nothing more is added.
				for (CFGOTenant tenant : oosp.getTenants()) {
					validateTenant(tenant, result);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void validateTenant(CFGOTenant tenant, ValidationMessages result) {
		// Tenant-level checks run first, so they still apply when the service conflict below is
		// reported.
		if (tenant != null) {
			tenant.validate(result);
			Collection<CFGOService> serviceCollection = tenant.getServices();
			Collection<CFGOReference> referenceCollection = tenant.getServiceReferences();
			// Same exclusivity rule as for tenants, reported once per tenant together with its id.
			if ((0 != referenceCollection.size()) && (0 != serviceCollection.size())) {
				StringBuilder sb = new StringBuilder();
				sb.append("Tenant (id: ");
				sb.append(tenant.getId());
				sb.append(") configuration has both embedded services and service references. ");
				sb.append("Both are not allowed in the same tenant configuration.");
				result.addError(sb.toString());
			} else if (0 != referenceCollection.size()) {
				Map<String, File> mapConfigurationDirectories = new HashMap<String, File>();
				for (CFGOReference reference : referenceCollection) {
					String pathConfigurationDirectory = reference.getNamedValues().get(CONFIGURATION_DIRECTORY);
					if (null != pathConfigurationDirectory) {
						File directory = new File(pathConfigurationDirectory);
						if (directory.exists() && directory.canRead() && directory.isDirectory()) {
							mapConfigurationDirectories.put(reference.getRefId(), directory);
						} else {
							StringBuilder sb = new StringBuilder();
							sb.append("Tenant (id: ");
							sb.append(tenant.getId());
							sb.append(") configuration service reference (refid: ");
							sb.append(reference.getRefId());
							sb.append(") provided an invalid tenant configuration base directory '");
							sb.append(pathConfigurationDirectory);
							sb.append("'. Ensure that the value refers to an existing readable directory.");
							result.addError(sb.toString());
						}
					} else {
						StringBuilder sb = new StringBuilder();
						sb.append("Tenant (id: ");
						sb.append(tenant.getId());
						sb.append(") configuration service reference (refid: ");
						sb.append(reference.getRefId());
						sb.append(
								") did not provide a tenant configuration base directory for validating service references.");
						result.addError(sb.toString());
					}
				}
				// The service resolver checks for a readable file in the services folder of the
				// directory mapped to each reference id. Unmapped ids come out FALSE.
				ServiceFileSystemReferenceResolver serviceFileSystemReferenceResolver = new ServiceFileSystemReferenceResolver(mapConfigurationDirectories);
				tenant.validate(serviceFileSystemReferenceResolver, result);
			} else {
				// Only embedded services remain. Each is validated alone, and those that also
				// resolve references are checked a second time.
				for (CFGOService service : tenant.getServices()) {
					service.validate(result);
					if (service instanceof ReferenceResolver) {
						// A resolver is built per service. Lookups go to this tenant, while the
						// wrapper answers UNDEFINED for string service and tenant references, so
						// those are neither confirmed nor rejected here.
						TenantReferenceResolver tenantReferenceResolver = new TenantReferenceResolver(tenant);
						FrameworkAllowAllReferenceResolver frameworkAllowAllReferenceResolver = new FrameworkAllowAllReferenceResolver(tenantReferenceResolver);
						service.validate(frameworkAllowAllReferenceResolver, result);
					}
				}
			}
		}
	}

}
