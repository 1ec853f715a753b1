/*
 * Publishes a monitoring data set that describes recently received HTTP requests, backed by a
 * MonitorLastNRequests object found in the caller's monitor-objects map. getDataSet builds the
 * schema, which is one data set plus one data point per reported field, and attaches an
 * implementation instance to it. get, set and reset each look up the monitor, take the output
 * media type from the parsed path, and write name, separator, value, line-end records into the
 * caller's StringBuilder. Indexed names such as "lastNRequestsUrl.2" or
 * "lastNRequestsHeaderValue.1.0.1" tie each value to its request, cookie or header, and value
 * position. A successful call ends with a "[status]" success record, and a failure is written
 * through OSPMonitoringUtil.showFailure.
 */
package internal.osp.framework.monitoring.datasetimpl.osp;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.MonitorLastNRequests;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance fields, so every instance behaves the same, and the schema built by getDataSet
 * can carry a fresh instance.
 */
public class OSPDataSetLastNRequestsImpl implements IMonitoringDataSetImpl {
	
	/**
	 * Name of the data set itself, and the prefix under which the schema is registered.
	 */
	public final static String DATASET_LASTNREQUESTS = "lastNRequests";
	/**
	 * The four names below describe the monitor's configuration: the retained-request limit and
	 * the excluded URL substrings. They are written once per get call, before any request data.
	 */
	public final static String DATAPOINT_LASTNREQUESTS_NCOUNT = "lastNRequestsNCount";
	public final static String DATAPOINT_LASTNREQUESTS_EXCLUDEURL_COUNT = "lastNRequestsExUrlCount";
	public final static String DATAPOINT_LASTNREQUESTS_EXCLUDEURL = "lastNRequestsExUrl";
	
	/**
	 * The names below describe each stored request. In get they are each followed by ".i", where i
	 * is the request's position in the array returned by the monitor.
	 */
	public final static String DATAPOINT_LASTNREQUESTS_COUNT = "lastNRequestsCount";
	public final static String DATAPOINT_LASTNREQUESTS_SESSION = "lastNRequestsSession";
	public final static String DATAPOINT_LASTNREQUESTS_TIME = "lastNRequestsTime";
	public final static String DATAPOINT_LASTNREQUESTS_METHOD = "lastNRequestsMethod";
	public final static String DATAPOINT_LASTNREQUESTS_URL = "lastNRequestsUrl";
	public final static String DATAPOINT_LASTNREQUESTS_SCHEME = "lastNRequestsScheme";
	public final static String DATAPOINT_LASTNREQUESTS_CONTEXT_PATH = "lastNRequestsContextPath";
	public final static String DATAPOINT_LASTNREQUESTS_SERVLET_PATH = "lastNRequestsServletPath";
	public final static String DATAPOINT_LASTNREQUESTS_PATH_INFO = "lastNRequestsPathInfo";
	public final static String DATAPOINT_LASTNREQUESTS_QUERY_STRING = "lastNRequestsQueryString";
	public final static String DATAPOINT_LASTNREQUESTS_REMOTEHOST = "lastNRequestsRemoteHost";
	public final static String DATAPOINT_LASTNREQUESTS_SERVERNAME = "lastNRequestsServerName";
	public final static String DATAPOINT_LASTNREQUESTS_SERVERPORT = "lastNRequestsServerPort";
	public final static String DATAPOINT_LASTNREQUESTS_CONTENTLENGTH = "lastNRequestsContentLength";
	public final static String DATAPOINT_LASTNREQUESTS_CONTENTTYPE = "lastNRequestsContentType";
	public final static String DATAPOINT_LASTNREQUESTS_AUTHTYPE = "lastNRequestsAuthType";
	
	/**
	 * Cookie records are keyed by request index and cookie index, for example
	 * lastNRequestsCookieName.3.0 for the first cookie of request 3.
	 */
	public final static String DATAPOINT_LASTNREQUESTS_COOKIE_COUNT = "lastNRequestsCookieCount";
	public final static String DATAPOINT_LASTNREQUESTS_COOKIE_NAME = "lastNRequestsCookieName";
	public final static String DATAPOINT_LASTNREQUESTS_COOKIE_VALUE = "lastNRequestsCookieValue";
	
	/**
	 * Header names use ".i.j", and header values add a third index k, because one header can carry
	 * several values.
	 */
	public final static String DATAPOINT_LASTNREQUESTS_HEADER_COUNT = "lastNRequestsHeaderCount";
	public final static String DATAPOINT_LASTNREQUESTS_HEADER_NAME = "lastNRequestsHeaderName";
	public final static String DATAPOINT_LASTNREQUESTS_HEADER_VALUE = "lastNRequestsHeaderValue";
	   	
    // The help contents for the data set.

	public final static String HELP_DATASET_LASTNREQUESTS = 
		"The last N HTTP requests that have been received.";
	/**
	 * Help text for the only data point that set() accepts.
	 */
	public final static String HELP_DATAPOINT_LASTNREQUESTS_NCOUNT = 
		"The maximum allowed number of requests that will " + 
		"be kept in memory. As new requests are received, old ones are removed.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_EXCLUDEURL_COUNT = 
		"The number of exclude url paths.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_EXCLUDEURL = 
		"The exclude url path.  Any url path that includes this substring will not be monitored.";


	/**
	 * Help text for the count that get writes, which is requests.length from the monitor's array.
	 */
	public final static String HELP_DATAPOINT_LASTNREQUESTS_COUNT = 
		"The number of historical requests currently available in memory to be viewed. " + 
		"Thie number should never exceed the maximum allowed count.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_SESSION = 
		"The session id of the request.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_TIME = 
		"The time when the request was received.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_METHOD = 
		"The HTTP method";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_URL = 
		"The url";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_SCHEME = 
		"The scheme";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_CONTEXT_PATH = 
		"The url context path.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_SERVLET_PATH = 
		"The url servlet path.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_PATH_INFO = 
		"The url path.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_QUERY_STRING = 
		"The url query string.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_REMOTEHOST = 
		"The remote host that sent the request.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_SERVERNAME = 
		"The local host that received the request.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_SERVERPORT = 
		"The local port where the request was received.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_CONTENTLENGTH = 
		"The length of the request's content data.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_CONTENTTYPE = 
		"The type of the request's content data.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_AUTHTYPE = 
		"The authentication type.";

	public final static String HELP_DATAPOINT_LASTNREQUESTS_COOKIE_COUNT = 
	    "The number of cookies included in the request.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_COOKIE_NAME = 
	    "The name of a cookie.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_COOKIE_VALUE = 
	    "The value of a cookie.";
	
	public final static String HELP_DATAPOINT_LASTNREQUESTS_HEADER_COUNT = 
		"The number of HTTP headers included in the request.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_HEADER_NAME = 
		"The name of a HTTP header.";
	public final static String HELP_DATAPOINT_LASTNREQUESTS_HEADER_VALUE = 
		"The value of a HTTP header.";

    public OSPDataSetLastNRequestsImpl() {
    }

    /**
     * Builds the schema only and reads no monitor state, so it can be called before any request
     * has been recorded.
     */
    public MonitoringSchemaDataSet getDataSet(Map<String, Object> monitorParams)
	{
		// 1. Initialize the data set and data point descriptions.
    	MonitoringSchemaDataSet dataSet = new MonitoringSchemaDataSet(
			DATASET_LASTNREQUESTS, 
			HELP_DATASET_LASTNREQUESTS,
			true);
		// The retained-request limit is the only data point built with the extra boolean flag, and
		// set() handles only this name.
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_NCOUNT,
			HELP_DATAPOINT_LASTNREQUESTS_NCOUNT, true));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_EXCLUDEURL_COUNT,
			HELP_DATAPOINT_LASTNREQUESTS_EXCLUDEURL_COUNT));
		// The excluded-URL data point is the only one built with three flags. Its values appear in
		// get as one indexed record per excluded substring.
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_EXCLUDEURL,
			HELP_DATAPOINT_LASTNREQUESTS_EXCLUDEURL,
			false, true, true));
		// The remaining data points use the two-argument constructor. Their order here is the
		// schema order, which need not match the order get writes them in.
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_COUNT,
			HELP_DATAPOINT_LASTNREQUESTS_COUNT));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_SESSION,
			HELP_DATAPOINT_LASTNREQUESTS_SESSION));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_TIME,
			HELP_DATAPOINT_LASTNREQUESTS_TIME));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_METHOD,
			HELP_DATAPOINT_LASTNREQUESTS_METHOD));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_URL,
			HELP_DATAPOINT_LASTNREQUESTS_URL));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_SCHEME,
			HELP_DATAPOINT_LASTNREQUESTS_SCHEME));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_CONTEXT_PATH,
			HELP_DATAPOINT_LASTNREQUESTS_CONTEXT_PATH));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_SERVLET_PATH,
			HELP_DATAPOINT_LASTNREQUESTS_SERVLET_PATH));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_PATH_INFO,
			HELP_DATAPOINT_LASTNREQUESTS_PATH_INFO));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_QUERY_STRING,
			HELP_DATAPOINT_LASTNREQUESTS_QUERY_STRING));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_REMOTEHOST,
			HELP_DATAPOINT_LASTNREQUESTS_REMOTEHOST));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_SERVERNAME,
			HELP_DATAPOINT_LASTNREQUESTS_SERVERNAME));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_SERVERPORT,
			HELP_DATAPOINT_LASTNREQUESTS_SERVERPORT));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_CONTENTLENGTH,
			HELP_DATAPOINT_LASTNREQUESTS_CONTENTLENGTH));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_CONTENTTYPE,
			HELP_DATAPOINT_LASTNREQUESTS_CONTENTTYPE));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_AUTHTYPE,
			HELP_DATAPOINT_LASTNREQUESTS_AUTHTYPE));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_COOKIE_COUNT,
		    HELP_DATAPOINT_LASTNREQUESTS_COOKIE_COUNT));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_COOKIE_NAME,
		    HELP_DATAPOINT_LASTNREQUESTS_COOKIE_NAME));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_COOKIE_VALUE,
		    HELP_DATAPOINT_LASTNREQUESTS_COOKIE_VALUE));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_HEADER_COUNT,
			HELP_DATAPOINT_LASTNREQUESTS_HEADER_COUNT));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_HEADER_NAME,
			HELP_DATAPOINT_LASTNREQUESTS_HEADER_NAME));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(
			DATAPOINT_LASTNREQUESTS_HEADER_VALUE,
			HELP_DATAPOINT_LASTNREQUESTS_HEADER_VALUE));
	
		// 2. Set the implementation for this data set. The implementation will
		// be called when data is needed or updated.
		dataSet.setMonitoringDataSetImpl(new OSPDataSetLastNRequestsImpl());			
    	// The returned data set carries both the descriptions and the implementation that serves
    	// get, set and reset for it.
    	return dataSet;
	}


    /**
     * Writes the monitor's configuration first, then the request count and each request's fields,
     * cookies and headers. For request 1, whose first header has two values, it writes
     * lastNRequestsHeaderValue.1.0.0 and lastNRequestsHeaderValue.1.0.1.
     */
    public void get(StringBuilder sbuf, Map<String, Object> monitorParams,
                    Map<String, Object> monitorObjects,
                    MonitoringParsedPath monitorObjPath) 
	{
    	// Get the output type.
    	MediaType contentType = monitorObjPath.getOutputType();

        // Get the corresponding monitor.        
        MonitorLastNRequests monitor = getMonitorLastNRequests(monitorObjects);
        // With no monitor registered, only the internalError failure is written, and the early
        // return keeps the success status out of the output.
        if (monitor == null) {
            OSPMonitoringUtil.showFailure(sbuf, "internalError", 
                contentType);
            return;
        }

		// 1. Get the data.
		sbuf.append(DATAPOINT_LASTNREQUESTS_NCOUNT).
			append(OSPMonitoringUtil.getSeparator(contentType)).
			append(monitor.getCount()).
			append(OSPMonitoringUtil.getLineEnd(contentType));
		
		// getExcludedURLPaths must return an array, possibly empty, because its length is read
		// without a null check.
		String[] excludedURLPaths = monitor.getExcludedURLPaths();
		sbuf.append(DATAPOINT_LASTNREQUESTS_EXCLUDEURL_COUNT).
			append(OSPMonitoringUtil.getSeparator(contentType)).
			append(excludedURLPaths.length).
			append(OSPMonitoringUtil.getLineEnd(contentType));
			
		// Index i matches the array position, so with two paths the lines are lastNRequestsExUrl.0
		// and lastNRequestsExUrl.1.
		for (int i=0; i<excludedURLPaths.length; i++) {
			sbuf.append(DATAPOINT_LASTNREQUESTS_EXCLUDEURL).
				append(".").
				append(i).
				append(OSPMonitoringUtil.getSeparator(contentType)).
				append(excludedURLPaths[i]).
				append(OSPMonitoringUtil.getLineEnd(contentType));
		}

		// A null array skips the count record and every per-request record, yet the success status
		// below is still written.
		MonitorLastNRequests.RequestDescriptor[] requests = monitor.getRequests();
		
		// 2. Format the results.
		if (requests != null) {
			// The count is written before the indexed records, so a reader knows the range of i,
			// which runs from 0 to count minus 1.
			sbuf.append(DATAPOINT_LASTNREQUESTS_COUNT).
				append(OSPMonitoringUtil.getSeparator(contentType)).
				append(requests.length).
				append(OSPMonitoringUtil.getLineEnd(contentType));
			// Index i follows the array order returned by the monitor and is reused as the first
			// suffix of every record for that request.
			for (int i = 0; i < requests.length; ++i) {
				
				// Values go through StringBuilder.append, so a null field value such as an absent
				// query string appears as the text "null".
				sbuf.append(DATAPOINT_LASTNREQUESTS_TIME).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getTime()).
					append(OSPMonitoringUtil.getLineEnd(contentType));

				sbuf.append(DATAPOINT_LASTNREQUESTS_SESSION).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getSessionId()).
					append(OSPMonitoringUtil.getLineEnd(contentType));
				
				sbuf.append(DATAPOINT_LASTNREQUESTS_METHOD).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getMethod()).
					append(OSPMonitoringUtil.getLineEnd(contentType));

				sbuf.append(DATAPOINT_LASTNREQUESTS_URL).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getUrl()).
					append(OSPMonitoringUtil.getLineEnd(contentType));

				sbuf.append(DATAPOINT_LASTNREQUESTS_SCHEME).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getScheme()).
					append(OSPMonitoringUtil.getLineEnd(contentType));
		
				sbuf.append(DATAPOINT_LASTNREQUESTS_CONTEXT_PATH).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getContextPath()).
					append(OSPMonitoringUtil.getLineEnd(contentType));

				sbuf.append(DATAPOINT_LASTNREQUESTS_SERVLET_PATH).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getServletPath()).
					append(OSPMonitoringUtil.getLineEnd(contentType));
			
				sbuf.append(DATAPOINT_LASTNREQUESTS_PATH_INFO).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getPathInfo()).
					append(OSPMonitoringUtil.getLineEnd(contentType));
				
				sbuf.append(DATAPOINT_LASTNREQUESTS_QUERY_STRING).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getQueryString()).
					append(OSPMonitoringUtil.getLineEnd(contentType));

				sbuf.append(DATAPOINT_LASTNREQUESTS_CONTENTLENGTH).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getContentLength()).
					append(OSPMonitoringUtil.getLineEnd(contentType));
		
				sbuf.append(DATAPOINT_LASTNREQUESTS_CONTENTTYPE).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getContentType()).
					append(OSPMonitoringUtil.getLineEnd(contentType));
				
				sbuf.append(DATAPOINT_LASTNREQUESTS_AUTHTYPE).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getAuthType()).
					append(OSPMonitoringUtil.getLineEnd(contentType));
				
				// Written under the remote-host name but filled from the descriptor's remote
				// address.
				sbuf.append(DATAPOINT_LASTNREQUESTS_REMOTEHOST).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getRemoteAddress()).
					append(OSPMonitoringUtil.getLineEnd(contentType));

				sbuf.append(DATAPOINT_LASTNREQUESTS_SERVERNAME).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getServerName()).
					append(OSPMonitoringUtil.getLineEnd(contentType));

				sbuf.append(DATAPOINT_LASTNREQUESTS_SERVERPORT).
					append(".").
					append(i).
					append(OSPMonitoringUtil.getSeparator(contentType)).
					append(requests[i].getServerPort()).
					append(OSPMonitoringUtil.getLineEnd(contentType));
				
				// A raw Map of cookie name to value, whose keys and values are cast to String. A
				// null map omits even the count record for this request, while an empty map writes
				// a count of 0.
				Map cookies = requests[i].getCookies();
				if (cookies != null) {

					sbuf.append(DATAPOINT_LASTNREQUESTS_COOKIE_COUNT).
						append(".").
						append(i).
						append(OSPMonitoringUtil.getSeparator(contentType)).
						append(cookies.size()).
						append(OSPMonitoringUtil.getLineEnd(contentType));

					// j restarts at 0 for each request and follows the key-set iteration order of
					// the descriptor's map, so each name and value record pair shares one j.
					int j = 0;
					for (Iterator it=(cookies.keySet()).iterator(); it.hasNext();) {
						String cookieName = (String)it.next();
						// The value is fetched by key for each name, so the two records written
						// under the same j always belong to the same cookie.
						String cookieValue = (String)cookies.get(cookieName);
						
						sbuf.append(DATAPOINT_LASTNREQUESTS_COOKIE_NAME).
							append(".").
							append(i).
							append(".").
							append(j).
							append(OSPMonitoringUtil.getSeparator(contentType)).
							append(cookieName).
							append(OSPMonitoringUtil.getLineEnd(contentType));

						sbuf.append(DATAPOINT_LASTNREQUESTS_COOKIE_VALUE).
							append(".").
							append(i).
							append(".").
							append(j).
							append(OSPMonitoringUtil.getSeparator(contentType)).
							append(cookieValue).
							append(OSPMonitoringUtil.getLineEnd(contentType));

						++j;
					}				    
				}
					
				
				// Maps each header name to a List of String values. A null map omits the header
				// count and all header records for this request.
				Map headers = requests[i].getHeaders();
				if (headers != null) {

					sbuf.append(DATAPOINT_LASTNREQUESTS_HEADER_COUNT).
						append(".").
						append(i).
						append(OSPMonitoringUtil.getSeparator(contentType)).
						append(headers.size()).
						append(OSPMonitoringUtil.getLineEnd(contentType));
					
					int j = 0;
					// Iterates entries rather than keys, so the name and its value list come from
					// one pass without a second lookup.
					for (Iterator it=(headers.entrySet()).iterator(); it.hasNext();) {
						Map.Entry entry = (Map.Entry)it.next();
						String headerName = (String)entry.getKey();
						
						sbuf.append(DATAPOINT_LASTNREQUESTS_HEADER_NAME).
							append(".").
							append(i).
							append(".").
							append(j).
							append(OSPMonitoringUtil.getSeparator(contentType)).
							append(headerName).
							append(OSPMonitoringUtil.getLineEnd(contentType));
						
						// The value list must be non-null, because its iterator is taken without a
						// check. k restarts at 0 for each header.
						List hvalueList = (List)entry.getValue();
						Iterator it2 = hvalueList.iterator();
						
						int k = 0;
						while (it2.hasNext()) {
							String headerValue = (String)it2.next();

							sbuf.append(DATAPOINT_LASTNREQUESTS_HEADER_VALUE).
								append(".").
								append(i).
								append(".").
								append(j).
								append(".").
								append(k++).
								append(OSPMonitoringUtil.getSeparator(contentType)).
								append(headerValue).
								append(OSPMonitoringUtil.getLineEnd(contentType));
						} 
						// Advanced only after all of this header's values, so every value record
						// of the header shares its j.
						++j;
					}
				}
				
			}
		}	
        // Reached whenever a monitor was found, whether or not any requests were stored.
        sbuf.append("[status]").
            append(OSPMonitoringUtil.getSeparator(contentType)).
            append("success").
            append(OSPMonitoringUtil.getLineEnd(contentType));
	}

    /**
     * Changes the monitor's retained-request limit from the path's data point and value. Any other
     * data point name is reported as unknownDataPoint.
     */
    public void set(StringBuilder sbuf, Map<String, Object> monitorParams,
                    Map<String, Object> monitorObjects,
                    MonitoringParsedPath monitorObjPath) 
	{
    	// Get the output type.
    	MediaType contentType = monitorObjPath.getOutputType();

        // Get the corresponding monitor.        
        MonitorLastNRequests monitor = getMonitorLastNRequests(monitorObjects);
        if (monitor == null) {
            OSPMonitoringUtil.showFailure(sbuf, "internalError", 
                contentType);
            return;
        }
    	        
        // Get the data point.
        MonitoringSchemaDataPoint dp = monitorObjPath.getDataPoint();
        // No return follows this failure, and the dp != null check below is what keeps a missing
        // data point from reaching dp.getName().
        if (dp == null) {
        	OSPMonitoringUtil.showFailure(sbuf, "noDataPoint", 
				contentType);
        }
        
        // Get the value (we need a new value for setting).
        String value = monitorObjPath.getValueToBeSet();
        // The value is the text to be parsed as the new limit.
        if (value == null) {
        	OSPMonitoringUtil.showFailure(sbuf, "valueNotFound", 
				contentType);
        }
        
	    if (dp != null) {
        	    
			// 1. Set the data point value.
			String dpName = dp.getName();
        	// Only the limit is writable. For value "50", setCount(50) runs and the success status
        	// follows. For "abc", parseInt throws, and only the badNumberFormat failure is
        	// written.
        	if (dpName.equals(DATAPOINT_LASTNREQUESTS_NCOUNT)) {
        		try {
	        		monitor.setCount(Integer.parseInt(value));
		            // The success record comes after setCount, so a parse failure never reports
		            // success.
		            sbuf.append("[status]").
    	                append(OSPMonitoringUtil.getSeparator(contentType)).
        	            append("success").
            	        append(OSPMonitoringUtil.getLineEnd(contentType));
				} catch (NumberFormatException nfe) {
					OSPMonitoringUtil.showFailure(sbuf, "badNumberFormat", 
						contentType);
				}
			} else {
				// Any other name found in this schema, such as lastNRequestsUrl, is read-only
				// here.
				OSPMonitoringUtil.showFailure(sbuf, "unknownDataPoint", 
					contentType);
			}
		}
	}

    /**
     * Clears the monitor's state through monitor.reset() and reports success. No data point or
     * value is read from the path.
     */
    public void reset(StringBuilder sbuf, Map<String, Object> monitorParams,
        Map<String, Object> monitorObjects, 
        MonitoringParsedPath monitorObjPath) 
	{
    	// Get the output type.
    	MediaType contentType = monitorObjPath.getOutputType();

        // Get the corresponding monitor.        
        MonitorLastNRequests monitor = getMonitorLastNRequests(monitorObjects);
        if (monitor == null) {
            OSPMonitoringUtil.showFailure(sbuf, "internalError", 
                contentType);
            return;
        }
    	        
		// Whatever reset() clears is up to the monitor. This method adds nothing beyond the status
		// record.
		monitor.reset();

        sbuf.append("[status]").
            append(OSPMonitoringUtil.getSeparator(contentType)).
            append("success").
            append(OSPMonitoringUtil.getLineEnd(contentType));
	}
    
    /**
     * Uses the fully qualified class name of MonitorLastNRequests as the map key, so whoever fills
     * monitorObjects must register the monitor under that same key. A missing entry yields null,
     * which each caller reports as internalError, and an entry of another type fails the cast.
     */
    private static MonitorLastNRequests getMonitorLastNRequests(Map<String, Object> monitorObjects) 
	{
        String monitorClassName = MonitorLastNRequests.class.getName();
        return (MonitorLastNRequests)monitorObjects.get(monitorClassName);
    }
    
}
