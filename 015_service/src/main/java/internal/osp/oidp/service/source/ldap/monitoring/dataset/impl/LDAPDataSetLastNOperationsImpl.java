/*
 * Publishes a monitoring data set that describes the most recent operations recorded by an LDAP
 * source, and lets a client read, resize or clear that record. getDataSet builds the schema of
 * data points and attaches a fresh instance as the handler. get, set and reset each first turn the
 * parsed path into ids and then into an LDAPSource through LDAPDataSetUtil, and stop early if
 * either lookup yields null. get writes name/value lines into the caller's StringBuilder, using
 * the separator and line end chosen for the requested media type; set changes how many operations
 * are kept, and reset hands the reset to the source. Each successful call ends with a "[status]"
 * success line.
 */
package internal.osp.oidp.service.source.ldap.monitoring.dataset.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.source.ldap.LDAPSource;
import internal.osp.oidp.service.source.ldap.jndi.JNDIOperationDescriptor;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class LDAPDataSetLastNOperationsImpl implements IMonitoringDataSetImpl {

	/**
	 * Name of the data set; it is also passed to LDAPDataSetUtil.getIdsFromPath so that the path
	 * is parsed against this data set.
	 */
	public final static String DATASET_LDAP_LAST_N_OPERATIONS = "ldapLastNOp";
	
	/**
	 * The only data point that set accepts; its value is parsed as an int and passed to the LDAP
	 * source as the number of operations to keep.
	 */
	public final static String DATAPOINT_LDAP_LAST_N_OPERATIONS_N = "ldapLastNOpN";

	public final static String DATAPOINT_LDAP_LAST_N_OPERATIONS_COUNT = "ldapLastNOpCount";
	
	public final static String DATAPOINT_LDAP_LAST_N_OPERATIONS_NAME = "ldapLastNOpName";
	public final static String DATAPOINT_LDAP_LAST_N_OPERATIONS_THREAD = "ldapLastNOpThread";
	public final static String DATAPOINT_LDAP_LAST_N_OPERATIONS_CONNECTION = "ldapLastNOpConnection";
	public final static String DATAPOINT_LDAP_LAST_N_OPERATIONS_TIME = "ldapLastNOpTime";
	public final static String DATAPOINT_LDAP_LAST_N_OPERATIONS_DURATION = "ldapLastNOpDuration";
	public final static String DATAPOINT_LDAP_LAST_N_OPERATIONS_STATUS = "ldapLastNOpStatus";
	
	/**
	 * get writes the input and output count lines ahead of an operation's indexed parameter name
	 * and value lines, and only when that operation has at least one parameter of that kind.
	 */
	public final static String DATAPOINT_LDAP_LAST_N_OPERATIONS_INPUTPARAM_COUNT = "ldapLastNOpInputParamCount";
	public final static String DATAPOINT_LDAP_LAST_N_OPERATIONS_INPUTPARAM_NAME = "ldapLastNOpInputParamName";
	public final static String DATAPOINT_LDAP_LAST_N_OPERATIONS_INPUTPARAM_VALUE = "ldapLastNOpInputParamValue";
	
	public final static String DATAPOINT_LDAP_LAST_N_OPERATIONS_OUTPUTPARAM_COUNT = "ldapLastNOpOutputParamCount";
	public final static String DATAPOINT_LDAP_LAST_N_OPERATIONS_OUTPUTPARAM_NAME = "ldapLastNOpOutputParamName";
	public final static String DATAPOINT_LDAP_LAST_N_OPERATIONS_OUTPUTPARAM_VALUE = "ldapLastNOpOutputParamValue";

	private static final String HELP_DATASET_LDAP_LAST_N_OPERATIONS = "Details about the last N LDAP operations executed.";
	private static final String HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_N = "The number N in the last N LDAP operations.";
	private static final String HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_COUNT = "The number of existing monitored ldap operations availabe for view.";
	private static final String HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_NAME = "The name or type of the LDAP operation.";
	private static final String HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_THREAD = "The thread name on which the operation was executed.";
	private static final String HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_CONNECTION = "The connection identifier on which the operation was executed.";
	private static final String HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_TIME = "The time the operation was executed.";
	private static final String HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_DURATION = "The time duration the operation took to execute.";
	private static final String HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_STATUS = "The result of the operation.";
	private static final String HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_INPUTPARAM_NAME = "The name of an input parameter.";
	private static final String HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_INPUTPARAM_VALUE = "The value of an input parameter.";
	private static final String HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_OUTPUTPARAM_NAME = "The name of an output parameter.";
	private static final String HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_OUTPUTPARAM_VALUE = "The value of an output parameter.";

	
	/**
	 * Builds the schema from the data set and one data point per reported field, and the N point
	 * gets an extra true flag that no other point here gets. The returned set is bound to a new
	 * instance of this class, which then serves get, set and reset.
	 */
	public MonitoringSchemaDataSet getDataSet(Map<String, Object> context) {
		
		MonitoringSchemaDataSet retDS = new MonitoringSchemaDataSet(DATASET_LDAP_LAST_N_OPERATIONS, HELP_DATASET_LDAP_LAST_N_OPERATIONS, true);
		
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LAST_N_OPERATIONS_N, HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_N, true));
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LAST_N_OPERATIONS_COUNT, HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_COUNT));
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LAST_N_OPERATIONS_NAME, HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_NAME));
		
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LAST_N_OPERATIONS_THREAD, HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_THREAD));
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LAST_N_OPERATIONS_CONNECTION, HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_CONNECTION));
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LAST_N_OPERATIONS_TIME, HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_TIME));
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LAST_N_OPERATIONS_DURATION, HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_DURATION));
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LAST_N_OPERATIONS_STATUS, HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_STATUS));
		
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LAST_N_OPERATIONS_INPUTPARAM_NAME, HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_INPUTPARAM_NAME));
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LAST_N_OPERATIONS_INPUTPARAM_VALUE, HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_INPUTPARAM_VALUE));
	
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LAST_N_OPERATIONS_OUTPUTPARAM_NAME, HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_OUTPUTPARAM_NAME));
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LAST_N_OPERATIONS_OUTPUTPARAM_VALUE, HELP_DATAPOINT_LDAP_LAST_N_OPERATIONS_OUTPUTPARAM_VALUE));
		
		retDS.setMonitoringDataSetImpl(new LDAPDataSetLastNOperationsImpl());
		
		return retDS;
	}
	
	@Override
	public void get(StringBuilder appendTo, Map<String, Object> monMBeans, Map<String, Object> context, MonitoringParsedPath parsed) {
		
		// The media type of the request decides the separator and line end for every line written
		// below.
		MediaType mt = parsed.getOutputType();
				
		// Only the first id is used, as the key of the LDAP source to report on; a null result
		// ends the call, and this method appends nothing.
		String[] ids = LDAPDataSetUtil.getIdsFromPath(appendTo, context, parsed, DATASET_LDAP_LAST_N_OPERATIONS);  
		if (null == ids) return;
		
		LDAPSource ldapSource = LDAPDataSetUtil.getLDAPSource(appendTo, context, parsed, ids[0]);
		if (null == ldapSource) return;
		
		Collection<? extends JNDIOperationDescriptor> ops = ldapSource.getOperationDetails();
		
		// The count line comes first and gives the size of the collection as fetched, so a reader
		// knows how many indexed records follow.
		appendTo.append(DATAPOINT_LDAP_LAST_N_OPERATIONS_COUNT).append(OSPMonitoringUtil.getSeparator(mt)).append(ops.size()).append(OSPMonitoringUtil.getLineEnd(mt));
		
		// i is the zero-based record index, appended as a ".i" suffix to each field. With two
		// operations the names come out as ldapLastNOpName.0 and ldapLastNOpName.1, in the
		// iteration order of the returned collection.
		int i = 0;
		Map<String, String> tmpParams;
		Set<String> tmpParamNamesSet;
		
		for (JNDIOperationDescriptor jod : ops) {
			
			// Each value goes through StringBuilder.append, so a null thread name or connection id
			// prints as "null", and isSuccess prints as true or false.
			appendTo.append(DATAPOINT_LDAP_LAST_N_OPERATIONS_NAME).append(".").append(i).append(OSPMonitoringUtil.getSeparator(mt)).append(jod.getOperationName()).append(OSPMonitoringUtil.getLineEnd(mt));
			appendTo.append(DATAPOINT_LDAP_LAST_N_OPERATIONS_THREAD).append(".").append(i).append(OSPMonitoringUtil.getSeparator(mt)).append(jod.getThreadName()).append(OSPMonitoringUtil.getLineEnd(mt));
			appendTo.append(DATAPOINT_LDAP_LAST_N_OPERATIONS_CONNECTION).append(".").append(i).append(OSPMonitoringUtil.getSeparator(mt)).append(jod.getConnectionId()).append(OSPMonitoringUtil.getLineEnd(mt));
			appendTo.append(DATAPOINT_LDAP_LAST_N_OPERATIONS_TIME).append(".").append(i).append(OSPMonitoringUtil.getSeparator(mt)).append(jod.getCreationTime()).append(OSPMonitoringUtil.getLineEnd(mt));
			appendTo.append(DATAPOINT_LDAP_LAST_N_OPERATIONS_DURATION).append(".").append(i).append(OSPMonitoringUtil.getSeparator(mt)).append(jod.getDuration()).append(OSPMonitoringUtil.getLineEnd(mt));
			appendTo.append(DATAPOINT_LDAP_LAST_N_OPERATIONS_STATUS).append(".").append(i).append(OSPMonitoringUtil.getSeparator(mt)).append(jod.isSuccess()).append(OSPMonitoringUtil.getLineEnd(mt));
			
			tmpParams = jod.getInParameters();
			// Parameters are reported only when the map is non-null and non-empty; otherwise that
			// record has no count line, so a reader must treat a missing count as zero.
			if ((null != tmpParams) && (0 != tmpParams.size())) {
				
				appendTo.append(DATAPOINT_LDAP_LAST_N_OPERATIONS_INPUTPARAM_COUNT).append(".").append(i).append(OSPMonitoringUtil.getSeparator(mt)).append(tmpParams.size()).append(OSPMonitoringUtil.getLineEnd(mt));
				tmpParamNamesSet = tmpParams.keySet();
				// j restarts at zero for each map, which gives two-level keys. The second input
				// parameter of record 0 is written as ldapLastNOpInputParamName.0.1 followed by
				// ldapLastNOpInputParamValue.0.1, in key-set iteration order.
				int j = 0;
				for (String tmpKey : tmpParamNamesSet) {
					
					String tmpValue = tmpParams.get(tmpKey);
					appendTo.append(DATAPOINT_LDAP_LAST_N_OPERATIONS_INPUTPARAM_NAME).append(".").append(i).append(".").append(j).append(OSPMonitoringUtil.getSeparator(mt)).append(tmpKey).append(OSPMonitoringUtil.getLineEnd(mt));
					appendTo.append(DATAPOINT_LDAP_LAST_N_OPERATIONS_INPUTPARAM_VALUE).append(".").append(i).append(".").append(j).append(OSPMonitoringUtil.getSeparator(mt)).append(tmpValue).append(OSPMonitoringUtil.getLineEnd(mt));
					j++;
				}
								
			}

			tmpParams = jod.getOutParameters();
			// Output parameters follow the same rule and numbering as input parameters, with their
			// own count line and a j that starts again at zero.
			if ((null != tmpParams) && (0 != tmpParams.size())) {
				
				appendTo.append(DATAPOINT_LDAP_LAST_N_OPERATIONS_OUTPUTPARAM_COUNT).append(".").append(i).append(OSPMonitoringUtil.getSeparator(mt)).append(tmpParams.size()).append(OSPMonitoringUtil.getLineEnd(mt));
				tmpParamNamesSet = tmpParams.keySet();
				int j = 0;
				for (String tmpKey : tmpParamNamesSet) {
					
					String tmpValue = tmpParams.get(tmpKey);
					appendTo.append(DATAPOINT_LDAP_LAST_N_OPERATIONS_OUTPUTPARAM_NAME).append(".").append(i).append(".").append(j).append(OSPMonitoringUtil.getSeparator(mt)).append(tmpKey).append(OSPMonitoringUtil.getLineEnd(mt));
					appendTo.append(DATAPOINT_LDAP_LAST_N_OPERATIONS_OUTPUTPARAM_VALUE).append(".").append(i).append(".").append(j).append(OSPMonitoringUtil.getSeparator(mt)).append(tmpValue).append(OSPMonitoringUtil.getLineEnd(mt));
					j++;
				}
								
			}
			
			i++;
		}
		
		// Written once after all records, even when the collection is empty; in that case the
		// whole output is a zero count line and this line.
		appendTo.append("[status]").append(OSPMonitoringUtil.getSeparator(mt)).append("success").append(OSPMonitoringUtil.getLineEnd(mt));
	}

	@Override
	public void set(StringBuilder appendTo, Map<String, Object> monMBeans, Map<String, Object> context, MonitoringParsedPath parsed) {
		
		MediaType mt = parsed.getOutputType();
		
		String[] ids = LDAPDataSetUtil.getIdsFromPath(appendTo, context, parsed, DATASET_LDAP_LAST_N_OPERATIONS);  
		if (null == ids) return;
		
		LDAPSource ldapSource = LDAPDataSetUtil.getLDAPSource(appendTo, context, parsed, ids[0]);
		if (null == ldapSource) return;
		
		MonitoringSchemaDataPoint dp = parsed.getDataPoint();
		// The missing-data-point and missing-value failures are reported without returning, so
		// later steps still run. A null data point skips the rest, but a null value reaches
		// Integer.parseInt, which throws NumberFormatException and adds a second failure,
		// badNumberFormat.
		if (null == dp) {
			
			OSPMonitoringUtil.showFailure(appendTo, "noDataPoint", mt);
		}
		
		String value = parsed.getValueToBeSet();
		if (null == value) {
			
			OSPMonitoringUtil.showFailure(appendTo, "valueNotFound", mt);
		}
		
		if (null != dp) {
			
			if (dp.getName().equals(DATAPOINT_LDAP_LAST_N_OPERATIONS_N)) {
			
				try {
					
					// Any int parses, including zero and negative numbers, and is passed unchanged
					// to setOperationDetailsCount; the value "10" asks the source to keep ten
					// operations.
					int n = Integer.parseInt(value);
					ldapSource.setOperationDetailsCount(n);
					appendTo.append("[status]").append(OSPMonitoringUtil.getSeparator(mt)).append("success").append(OSPMonitoringUtil.getLineEnd(mt));
					
					// Returning here makes the success line the only output. After a parse
					// failure, control instead falls out of the if and no status line is written.
					return;
				}
				catch (NumberFormatException nfe) {
					
					OSPMonitoringUtil.showFailure(appendTo, "badNumberFormat", mt);
				}
			}
			else {
				
				// Any data point other than N is rejected, so the other fields of this data set
				// are read-only.
				OSPMonitoringUtil.showFailure(appendTo, "unknownDataPoint", mt);
			}
		}
	}

	@Override
	public void reset(StringBuilder appendTo, Map<String, Object> monMBeans, Map<String, Object> context, MonitoringParsedPath parsed) {

		MediaType mt = parsed.getOutputType();
		
		String[] ids = LDAPDataSetUtil.getIdsFromPath(appendTo, context, parsed, DATASET_LDAP_LAST_N_OPERATIONS);  
		if (null == ids) return;
		
		LDAPSource ldapSource = LDAPDataSetUtil.getLDAPSource(appendTo, context, parsed, ids[0]);
		if (null == ldapSource) return;
		
		// Hands the reset to the LDAP source; this handler keeps no operation data of its own.
		ldapSource.resetLastNOperations();
		
		appendTo.append("[status]").append(OSPMonitoringUtil.getSeparator(mt)).append("success").append(OSPMonitoringUtil.getLineEnd(mt));
	}	
}
