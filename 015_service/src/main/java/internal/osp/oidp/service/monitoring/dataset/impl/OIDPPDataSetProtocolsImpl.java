/*
 * Publishes the whole set of configured protocols as a monitoring data set named "protocols".
 * getDataSet builds a schema with count and id data points, plus one nested per-protocol data set
 * for each key of the configuration manager's descriptor map. get writes the count, then every id
 * as an indexed line, then a success status; set and reset only report failure. A missing service,
 * configuration manager or descriptor map is treated the same as having no protocols.
 */
package internal.osp.oidp.service.monitoring.dataset.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;

import java.util.Iterator;
import java.util.Map;

public class OIDPPDataSetProtocolsImpl implements IMonitoringDataSetImpl {
	
	public static final String DATASET_PROTOCOLS = "protocols";
	public static final String HELP_DATASET_PROTOCOLS = "Protocol(s).";

	public static final String DATAPOINT_PROTOCOLS_COUNT = "protocolsCount";
	public static final String HELP_DATAPOINT_PROTOCOLS_COUNT = "The number of configured protocols.";
	public static final String DATAPOINT_PROTOCOLS_ID = "protocolsId";
	public static final String HELP_DATAPOINT_PROTOCOLS_ID = "The protocol configuration id.";
	
	public MonitoringSchemaDataSet getDataSet(Map<String, Object> attributes) {
		MonitoringSchemaDataSet ms = new MonitoringSchemaDataSet(DATASET_PROTOCOLS, HELP_DATASET_PROTOCOLS);
		ms.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_PROTOCOLS_COUNT, HELP_DATAPOINT_PROTOCOLS_COUNT));
		ms.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_PROTOCOLS_ID, HELP_DATAPOINT_PROTOCOLS_ID));
		// The instance keeps no state, so binding a fresh one to the schema behaves the same as
		// binding this one.
		ms.setMonitoringDataSetImpl(new OIDPPDataSetProtocolsImpl());
		
		NIDPAuthenticationService nas = getNIDPAuthenticationService(attributes);
		Map<String, ? extends ProtocolDescriptor> protocols = null;
		if (null != nas && null != nas.getConfigurationManager()) {
			protocols = nas.getConfigurationManager().getProtocolDescriptors();
		}
		// Without a descriptor map, the schema has only the count and id data points and no nested
		// per-protocol sets.
		if (null == protocols) {
			return ms;
		}
		Iterator<String> pit = protocols.keySet().iterator();
		while (pit.hasNext()) {
			String strID = pit.next();
			// One child per map key, in the map's iteration order, which is the same order get
			// uses for the indexed ids.
			OIDPPDataSetProtocolImpl impl = new OIDPPDataSetProtocolImpl(strID);
			MonitoringSchemaDataSet msds = impl.getDataSet(attributes);
			// Replaces the binding that the child's getDataSet already set with impl itself; both
			// describe the same id.
			msds.setMonitoringDataSetImpl(impl);
			ms.addDataSet(msds);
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
		NIDPAuthenticationService nas = getNIDPAuthenticationService(attributes);

		Map<String, ? extends ProtocolDescriptor> protocols = null;
		if (null != nas && null != nas.getConfigurationManager()) {
			protocols = nas.getConfigurationManager().getProtocolDescriptors();
		}
		// Absence is reported as a count of 0 with success, unlike the single-protocol get, which
		// reports internalError for a missing service.
		if (null == protocols) {
			sb.append(DATAPOINT_PROTOCOLS_COUNT).append(OSPMonitoringUtil.getSeparator(mt)).append("0").append(OSPMonitoringUtil.getLineEnd(mt));
			sb.append("[status]").append(OSPMonitoringUtil.getSeparator(mt)).append("success").append(OSPMonitoringUtil.getLineEnd(mt));
			return;
		}
		sb.append(DATAPOINT_PROTOCOLS_COUNT).append(OSPMonitoringUtil.getSeparator(mt)).append(protocols.size()).append(OSPMonitoringUtil.getLineEnd(mt));
		Iterator<String> pit = protocols.keySet().iterator();
		int i = 0;
		while (pit.hasNext()) {
			String strID = pit.next();
			// Ids get a zero-based suffix, e.g. two protocols give "protocolsId.0" and
			// "protocolsId.1", numbered in key iteration order.
			sb.append(DATAPOINT_PROTOCOLS_ID).append(".").append(i).append(OSPMonitoringUtil.getSeparator(mt)).append(strID).append(OSPMonitoringUtil.getLineEnd(mt));
			i++;
		}
		
		sb.append("[status]").append(OSPMonitoringUtil.getSeparator(mt)).append("success").append(OSPMonitoringUtil.getLineEnd(mt));
	}

	@Override
	public void reset(StringBuilder sb, Map<String, Object> parameters, Map<String, Object> attributes, MonitoringParsedPath mpp) {
		OSPMonitoringUtil.showFailure(sb, "dataSetDoesNotSupportReset", mpp.getOutputType());
	}

	private NIDPAuthenticationService getNIDPAuthenticationService(Map<String, Object> attributes) {
		return ((NIDPAuthenticationService) attributes.get(NIDPAuthenticationService.class.getName()));
	}

}
