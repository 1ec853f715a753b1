package internal.osp.framework.config;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements a ReferenceResolver capable of making determinations about 
 * references to CFGOService object with the context of a particular instance
 * of a CFGOTenant. This is achieved by identifying the configuration directory
 * for the tenant using the service reference identifier and referring to the
 * file system store of the service configuration. As we are only determining 
 * if a reference can successfully be resolved, the physical resolution of a
 * service reference is impossible and not provided by this class. Test
 * references for other types are always unresolvable.   
 */
public class ServiceFileSystemReferenceResolver implements ReferenceResolver, HasBuildString {

	/**
	 * Configuration directories captured for prospective references
	 */
	private Map<String, File> mapConfigurationDirectories;
	
	public ServiceFileSystemReferenceResolver(Map<String, File> serviceConfigurationDirectory) {
		super();
		setMapConfigurationDirectories(serviceConfigurationDirectory);
	}

	/**
	 * The map is immutable, which works because this class only reads it.
	 */
	public ServiceFileSystemReferenceResolver(String sConfigurationDirectoryTenantId, File serviceConfigurationDirectory) {
		super();
		setMapConfigurationDirectories(Collections.singletonMap(sConfigurationDirectoryTenantId, serviceConfigurationDirectory));
	}
	
	/**
	 * Every service reference of the tenant is mapped to the same directory.
	 */
	public ServiceFileSystemReferenceResolver(CFGOTenant tenantConfiguration, File serviceConfigurationDirectory) {
		super();
		Map<String, File> mapConfigurationDirectories = new HashMap<>();
		for (CFGOReference serviceReference : tenantConfiguration.getServiceReferences()) {
			mapConfigurationDirectories.put(serviceReference.getRefId(), serviceConfigurationDirectory);
		}
		setMapConfigurationDirectories(mapConfigurationDirectories);
	}


	private void setMapConfigurationDirectories(Map<String, File> mapConfigurationDirectories) {
		this.mapConfigurationDirectories = mapConfigurationDirectories;
		// A null map becomes empty, so every lookup yields FALSE rather than throwing.
		if (null == this.mapConfigurationDirectories) {
			this.mapConfigurationDirectories = new HashMap<>();
		}
	}

	private Map<String, File> getMapConfigurationDirectories() {
		return mapConfigurationDirectories;
	}


	@Override
	public TernaryValue isResolvable(String sRef, ReferenceType ref) {
		boolean bResult = false;
		// Only SERVICE references are checked; any other type is FALSE, not UNDEFINED.
		if (StringUtil.isDefined(sRef) && (ref == ReferenceType.SERVICE) ) {
			File tenantConfigurationDirectory = getMapConfigurationDirectories().get(sRef);
			if (null != tenantConfigurationDirectory) {
				// Path is <dir>/services/<refid>cfg.xml with no separator, e.g. refid "auth" gives
				// services/authcfg.xml.
				File serviceConfigurationDirectory = new File(new File(tenantConfigurationDirectory, "services"), sRef + "cfg.xml");
				if (serviceConfigurationDirectory.isFile() && serviceConfigurationDirectory.canRead()) {
					// We only test for a well-known file for this (tenant) service
					bResult = true;
				}
			}
		}
		return bResult ? TernaryValue.TRUE : TernaryValue.FALSE;
	}

	@Override
	public TernaryValue isResolvable(int iRef, ReferenceType ref) {
		return TernaryValue.FALSE;
	}

	@Override
	public <T> T resolve(String sRef, ReferenceType ref, Class<? extends T> clazz) {
		// Existence checks only; resolve always returns null, so callers must use isResolvable.
		return null;
	}

	@Override
	public <T> T resolve(int iRef, ReferenceType ref, Class<? extends T> clazz) {
		return null;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent) {
		if (null == sb) {
			sb = new StringBuilder();
		}
		for (String key : getMapConfigurationDirectories().keySet()) {
			File directory = mapConfigurationDirectories.get(key);
			// A null directory value in a caller's map would throw here.
			sb.append(key).append(": ").append(directory.getAbsolutePath()).append("\n");
		}
		return sb;
	}

	@Override
	public String toString() {
		return this.buildString(null, 0).toString();
	}
	
}
