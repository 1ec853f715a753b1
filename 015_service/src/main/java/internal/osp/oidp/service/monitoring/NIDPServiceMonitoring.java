/*
 * Handles one monitoring request. It builds a parsed path over the OIDP data set tree, then either
 * returns the path's display text or dispatches its command. get, reset and set go to the
 * implementation of the last data set on the path, with the parsed path passed along; resetAll
 * only writes a success status line. All output is appended to the caller's StringBuilder, using
 * the separator and line end for the given media type.
 */
package internal.osp.oidp.service.monitoring;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.monitoring.dataset.impl.OIDPDataSetRootImpl;

import java.util.Map;

public class NIDPServiceMonitoring
{
	
	public void monitor(StringBuilder response, Map<String, Object> request, MediaType outputType, Map<String, Object> userData)
	{
		// The data set tree is rebuilt from userData on every request, and the path is resolved
		// against that fresh tree.
		MonitoringParsedPath aPath = new MonitoringParsedPath(new OIDPDataSetRootImpl().getDataSet(userData));
		
		String displayText = aPath.getDisplayText();
		// When the path yields display text, that text is the whole response and no command runs.
		if (StringUtil.isDefined(displayText))
			response.append(displayText);
		else
		{
			String command = aPath.getCommand();
			// An unrecognised command appends nothing. equals is called on the command itself, so
			// a null command would throw.
			if (command.equals("resetAll"))
				handleResetAll(response, request, outputType, userData);
			else if (command.equals("reset"))
				handleReset(response, request, outputType, userData, aPath);
			else if (command.equals("get"))
				handleGet(response, request, outputType, userData, aPath);
			else if (command.equals("set"))
				handleSet(response, request, outputType, userData, aPath);
		}
		
	}

	/**
	 * Writes only the success status line; no data set is visited here.
	 */
	private void handleResetAll(StringBuilder response, Map<String, Object> request, MediaType outputType, Map<String, Object> userData)
	{
		response.append("[status]").append(OSPMonitoringUtil.getSeparator(outputType)).append("success").append(OSPMonitoringUtil.getLineEnd(outputType));
	}
	
	private void handleGet(StringBuilder response, Map<String, Object> request, MediaType outputType, Map<String, Object> userData, MonitoringParsedPath aPath)
	{
		aPath.getLastDataSet().getMonitoringDataSetImpl().get(response, request, userData, aPath);
	}
	
	private void handleReset(StringBuilder response, Map<String, Object> request, MediaType outputType, Map<String, Object> userData, MonitoringParsedPath aPath)
	{
		aPath.getLastDataSet().getMonitoringDataSetImpl().reset(response, request, userData, aPath);
	}
	
	private void handleSet(StringBuilder response, Map<String, Object> request, MediaType outputType, Map<String, Object> userData, MonitoringParsedPath aPath)
	{
		aPath.getLastDataSet().getMonitoringDataSetImpl().set(response, request, userData, aPath);
	}

}
