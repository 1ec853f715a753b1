package internal.osp.framework.config;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements a ReferenceResolver capable of making determinations about 
 * references to CFGOTenant object. This is achieved by captured reference
 * identifiers and target directories which are then checked on the file 
 * system. As we are only determining if a reference can successfully be
 * resolved, the physical resolution of a tenant reference is impossible and
 * not provided by this class. Test references for other types are always 
 * unresolvable.   
 */
public class TenantFileSystemReferenceResolver implements ReferenceResolver, HasBuildString {

	/**
	 * Configuration directories captured for prospective references
	 */
	private Map<String, File> mapConfigurationDirectories;
	
	public TenantFileSystemReferenceResolver(Map<String, File> tenantConfigurationDirectory) {
		super();
		setMapConfigurationDirectories(tenantConfigurationDirectory);
	}

	/**
	 * Immutable single-entry map; it is only read.
	 */
	public TenantFileSystemReferenceResolver(String sConfigurationDirectoryTenantId, File tenantConfigurationDirectory) {
		super();
		setMapConfigurationDirectories(Collections.singletonMap(sConfigurationDirectoryTenantId, tenantConfigurationDirectory));
	}
	
	private void setMapConfigurationDirectories(Map<String, File> mapConfigurationDirectories) {
		this.mapConfigurationDirectories = mapConfigurationDirectories;
		// A null map becomes empty, so every tenant reference is FALSE.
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
		// Only TENANT references are checked; other types are FALSE.
		if (StringUtil.isDefined(sRef) && (ref == ReferenceType.TENANT) ) {
			File tenantConfigurationDirectory = getMapConfigurationDirectories().get(sRef);
			if (null != tenantConfigurationDirectory) {
				// Path is <dir>/<refid>/tenantcfg.xml, e.g. refid "t1" under /cfg gives
				// /cfg/t1/tenantcfg.xml.
				File configuredTenantDirectory = new File(tenantConfigurationDirectory, sRef);
				File tenantConfiguration = new File(configuredTenantDirectory, "tenantcfg.xml");
				if (tenantConfiguration.isFile() && tenantConfiguration.canRead()) {
					// We only test for a well-known file for this (tenant) reference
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
		// No objects are loaded; only isResolvable gives an answer.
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
			// A null directory in the supplied map would throw NullPointerException here.
			sb.append(key).append(": ").append(directory.getAbsolutePath()).append("\n");
		}
		return sb;
	}

	@Override
	public String toString() {
		return this.buildString(null, 0).toString();
	}

}
