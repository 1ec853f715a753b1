/*
 * Resolves the LDAP source and replica identifiers named by a parsed monitoring path, and fetches
 * the matching LDAP source from a DataSourceManager kept in the request parameters. Lookup
 * failures do not throw: each helper writes an internalError failure into the results buffer, in
 * the path's output type, and returns null, so callers must check for null before using the
 * result. A separate helper sums named counter values.
 */
package internal.osp.oidp.service.source.ldap.monitoring.dataset.impl;

import internal.atlaslite.jcce.convenience.BindStringTo;
import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.source.DataSourceManager;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.ldap.LDAPSource;

import java.util.Collection;
import java.util.Map;

/**
 * Utilities for monitoring LDAP data sets.
 */
public class LDAPDataSetUtil
{
	/**
	 * Slot indexes into the two-element array returned by getIdsFromPath.
	 */
	public static final int IDX_DATA_SOURCE_ID = 0;
	public static final int IDX_REPLICA_ID = 1;

	/**
	 * Walks the path from the LDAPSource data set: the next data set name becomes the source id
	 * and the one after it becomes the replica id. For a path LDAPSource, src1, r2 the result is
	 * {src1, r2}; if skipReplica equals r2, the replica slot stays null. A null skipReplica never
	 * matches, so in that case the replica is always recorded.
	 */
	public static String[] getIdsFromPath(StringBuilder results, Map<String, Object> params, MonitoringParsedPath parsedPath, String skipReplica)
	{
		String[] ids = new String[2];
		MediaType mediaType = parsedPath.getOutputType();
		DataSourceManager manager = getDataSourceManager(params);
		if (manager == null)
		{
			OSPMonitoringUtil.showFailure(results, "internalError", mediaType);
			return null;
		}

		MonitoringSchemaDataSet prevDataSet = parsedPath.getDataSet(LDAPSource.class.getName());
		if (prevDataSet == null)
		{
			OSPMonitoringUtil.showFailure(results, "internalError", mediaType);
			return null;
		}
		MonitoringSchemaDataSet dataSet = parsedPath.getNextDataSet(prevDataSet.getName());
		if (dataSet == null)
		{
			OSPMonitoringUtil.showFailure(results, "internalError", mediaType);
			return null;
		}
		ids[IDX_DATA_SOURCE_ID] = dataSet.getName();
		prevDataSet = dataSet;
		dataSet = parsedPath.getNextDataSet(prevDataSet.getName());
		if (dataSet == null)
		{
			OSPMonitoringUtil.showFailure(results, "internalError", mediaType);
			return null;
		}
		if (dataSet.getName().equals(skipReplica))
		{
			return ids;
		}
		ids[IDX_REPLICA_ID] = dataSet.getName();

		return ids;
	}

	public static LDAPSource getLDAPSource(StringBuilder results, Map<String, Object> params, MonitoringParsedPath parsedPath, String id)
	{
		MediaType mediaType = parsedPath.getOutputType();
		DataSourceManager manager = getDataSourceManager(params);
		if (manager == null)
		{
			OSPMonitoringUtil.showFailure(results, "internalError", mediaType);
			return null;
		}
		IDataSource source = manager.get(id);
		// A null source also fails the instanceof test, so a missing source and a non-LDAP source
		// both end in the same failure.
		if (!(source instanceof LDAPSource))
		{
			OSPMonitoringUtil.showFailure(results, "internalError", mediaType);
			return null;
		}
		return (LDAPSource) source;
	}

	public static long addNamedCounterEntries(Collection<BindStringTo<Long>> entries)
	{
		// Null or empty input yields 0; the sum is a plain long and wraps on overflow.
		long result = 0;

		if (entries != null && 0 != entries.size())
		{
			for (BindStringTo<Long> entry : entries)
			{
				result += entry.getValue();
			}
		}
		return result;
	}

	public static DataSourceManager getDataSourceManager(Map<String, Object> params)
	{
		// The manager is keyed by the class's fully qualified name; this returns null when no
		// manager was put in the map.
		return (DataSourceManager) params.get(DataSourceManager.class.getName());
	}
}
