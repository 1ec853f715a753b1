/*
 * Publishes one configured protocol as a monitoring data set, with schema and values keyed by that
 * protocol's id. getDataSet builds the schema: four data points named by the id plus a fixed
 * suffix. When the authentication service and its configuration manager find the protocol's
 * descriptor, it also nests data sets for the primary identity-provider and service-provider
 * entries. get writes the four values as lines, then the schema through
 * OSPMonitoring.showDataSets, then a success status; set and reset only report failure. Both paths
 * read the authentication service from the attributes map, keyed by its class name.
 */
package internal.osp.oidp.service.monitoring.dataset.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoring;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.provider.MeProvider;

import java.util.Map;

public class OIDPPDataSetProtocolImpl implements IMonitoringDataSetImpl {

	public static final String HELP_DATASET_PROTOCOL = "Details about a specified protocol.";
	public static final String HELP_DATAPOINT_PROTOCOL_DISPLAYNAME = "The protocol display name.";
	public static final String HELP_DATAPOINT_PROTOCOL_PROTOCOLID = "The protocol protocol id.";
	public static final String HELP_DATAPOINT_PROTOCOL_PROVIDERID = "The protocol provider id.";
	public static final String HELP_DATAPOINT_PROTOCOL_JAVACLASS = "The protocol descriptor Java Class.";

	/**
	 * Protocol id this instance describes; it also prefixes every data point name, so each
	 * protocol gets distinct names, e.g. id "abc" yields "abcDisplayName" and "abcProviderId".
	 */
	private String m_strProtocolId;
	private String DATAPOINT_PROTOCOL_DISPLAYNAME;
	private String DATAPOINT_PROTOCOL_PROTOCOLID;
	private String DATAPOINT_PROTOCOL_PROVIDERID;
	private String DATAPOINT_PROTOCOL_JAVACLASS;
	
	/**
	 * The four data point names are derived once here and never change, so schema and values
	 * always use the same names.
	 */
	public OIDPPDataSetProtocolImpl(String strProtocolId) {
		m_strProtocolId = strProtocolId;
		DATAPOINT_PROTOCOL_DISPLAYNAME = m_strProtocolId + "DisplayName";
		DATAPOINT_PROTOCOL_PROTOCOLID = m_strProtocolId + "ProtocolId";
		DATAPOINT_PROTOCOL_PROVIDERID = m_strProtocolId + "ProviderId";
		DATAPOINT_PROTOCOL_JAVACLASS = m_strProtocolId + "JavaClass";
	}

	public MonitoringSchemaDataSet getDataSet(Map<String, Object> attributes) {
		MonitoringSchemaDataSet ms = new MonitoringSchemaDataSet(m_strProtocolId, HELP_DATASET_PROTOCOL);
		ms.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_PROTOCOL_DISPLAYNAME, HELP_DATAPOINT_PROTOCOL_DISPLAYNAME));
		ms.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_PROTOCOL_PROTOCOLID, HELP_DATAPOINT_PROTOCOL_PROTOCOLID));
		ms.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_PROTOCOL_PROVIDERID, HELP_DATAPOINT_PROTOCOL_PROVIDERID));
		ms.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_PROTOCOL_JAVACLASS, HELP_DATAPOINT_PROTOCOL_JAVACLASS));
		// The schema is bound to a new instance for the same id, so later get/set/reset calls
		// through the schema describe this same protocol.
		ms.setMonitoringDataSetImpl(new OIDPPDataSetProtocolImpl(m_strProtocolId));
		
		// Without the service in the attributes, the schema still carries the four data points but
		// no nested data sets.
		NIDPAuthenticationService nas = getNIDPAuthenticationService(attributes);
		if (null == nas) {
			return ms;
		}
		if (null != nas.getConfigurationManager()) {
			ProtocolDescriptor pd = nas.getConfigurationManager().getProtocolDescriptor(m_strProtocolId);
			if (null != pd) {
				// Each nested set is added on its own, so a protocol may show an identity-provider
				// set, a service-provider set, both, or neither.
				MeProvider idp = pd.getPrimaryMeIDP();
				if (null != idp) {
					ms.addDataSet(new OIDPPDataSetMeIDPImpl(m_strProtocolId, idp).getDataSet(attributes));
				}
				MeProvider sp = pd.getPrimaryMeSP();
				if (null != sp) {
					ms.addDataSet(new OIDPPDataSetMeSPImpl(m_strProtocolId, sp).getDataSet(attributes));
				}
			}
		}
		return ms;
	}

	@Override
	public void set(StringBuilder sb, Map<String, Object> parameters, Map<String, Object> attributes, MonitoringParsedPath mpp) {
		OSPMonitoringUtil.showFailure(sb, "dataSetDoesNotSupportSet", mpp.getOutputType());
	}

	@Override
	public void get(StringBuilder sb, Map<String, Object> parameters, Map<String, Object> attributes, MonitoringParsedPath mpp) {
		MediaType mt = mpp.getOutputType();
		// Only a missing service counts as a failure. A missing configuration manager or
		// descriptor falls through, writing no value lines but still the schema and the success
		// status.
		NIDPAuthenticationService nas = getNIDPAuthenticationService(attributes);
		if (null == nas) {
			OSPMonitoringUtil.showFailure(sb, "internalError", mt);
			return;

		}
		if (null != nas.getConfigurationManager()) {
			ProtocolDescriptor pd = nas.getConfigurationManager().getProtocolDescriptor(m_strProtocolId);
			if (null != pd) {
				sb.append(DATAPOINT_PROTOCOL_DISPLAYNAME).append(OSPMonitoringUtil.getSeparator(mt)).append(pd.getDisplayName()).append(OSPMonitoringUtil.getLineEnd(mt));
				sb.append(DATAPOINT_PROTOCOL_PROTOCOLID).append(OSPMonitoringUtil.getSeparator(mt)).append(pd.getProtocolID()).append(OSPMonitoringUtil.getLineEnd(mt));
				sb.append(DATAPOINT_PROTOCOL_PROVIDERID).append(OSPMonitoringUtil.getSeparator(mt)).append(pd.getProviderID()).append(OSPMonitoringUtil.getLineEnd(mt));
				// This reports the runtime class of the descriptor object, not a configured value.
				sb.append(DATAPOINT_PROTOCOL_JAVACLASS).append(OSPMonitoringUtil.getSeparator(mt)).append(pd.getClass().getName()).append(OSPMonitoringUtil.getLineEnd(mt));
			}
		}
		// The schema is rebuilt through a new instance, so any nested provider data sets are
		// listed after the four values.
		OSPMonitoring.showDataSets(sb, mt, new OIDPPDataSetProtocolImpl(m_strProtocolId).getDataSet(attributes));
		sb.append("[status]").append(OSPMonitoringUtil.getSeparator(mt)).append("success").append(OSPMonitoringUtil.getLineEnd(mt));
	}

	@Override
	public void reset(StringBuilder sb, Map<String, Object> parameters, Map<String, Object> attributes, MonitoringParsedPath mpp) {
		OSPMonitoringUtil.showFailure(sb, "dataSetDoesNotSupportReset", mpp.getOutputType());
	}
	
	/**
	 * Returns null when the attribute is absent; a value of another type makes the cast throw
	 * ClassCastException.
	 */
	private NIDPAuthenticationService getNIDPAuthenticationService(Map<String, Object> attributes) {
		return ((NIDPAuthenticationService) attributes.get(NIDPAuthenticationService.class.getName()));
	}

}
