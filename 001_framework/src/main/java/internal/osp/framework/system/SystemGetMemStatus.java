/*
 * Serves an administrator-only GET endpoint that reports the JVM's free heap, total heap and the
 * free share as a percentage. handle picks a response format from the request's Accept headers and
 * samples Runtime for free and total memory. It packs the three figures into an immutable
 * MemoryStatus and hands it to UIResponder, which serializes it as XML or JSON. XML is chosen only
 * when the first supported type found among the accepted types is application/xml; every other
 * case, including no Accept header, yields JSON.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Retrieves the free memory, total memory, and percentage of free memory in the JVM as a percent
 */
public class SystemGetMemStatus extends RequestEndpointImpl {

    public static final String SYSTEM_MEMORY_DESCRIPTION = "Get memory details of the system.";
    /**
     * Built once when the class loads and shared by every request; getEndpointData returns this
     * same instance each time.
     */
    private static final EndpointData ENDPOINT = new EndpointData(
            new EndpointDataSpecifier()
                    .setName("memStatus")
                    .setTaxonomy( XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
                    .setEventName("MemoryStatus")
                    .setEventDescription(SYSTEM_MEMORY_DESCRIPTION)
                    .setRequiredAuthorization(OSPHandler.ADMINISTRATORS)
                    .setAllowedMethods(HttpUtil.HttpMethod.GET));

    @Override
    public EndpointData getEndpointData() {
        return ENDPOINT;
    }

    @Override
    public void handle() throws CoreRequestException {

        // get an acceptable response type
        OSPRequestContext.getThreadLocal().getAcceptTypes(false, MediaType.APPLICATION_JSON, OUTPUT_TO_MEDIA_TYPE.values(), OUTPUT_TO_MEDIA_TYPE);
        MediaType respType = null;
        // The isEmpty check below needs a non-null collection; with no Accept values the block is
        // skipped and respType stays null.
        Collection<String> accept = CollectionUtil.assignNoNull(OSPRequestContext.getThreadLocal().getRequest().getHeaders("Accept"));
        if (!accept.isEmpty()) {

            Iterator<MediaType> acceptIter = HttpUtil.getAcceptTypes(accept).iterator();
            // Stops at the first accepted type that is one of the map's values, in the order
            // getAcceptTypes yields them; if that order is text/html then application/xml,
            // text/html is skipped and XML is chosen.
            while ((respType == null) && acceptIter.hasNext()) {
                MediaType accType = acceptIter.next();
                if (OUTPUT_TO_MEDIA_TYPE.containsValue(accType)) {
                    respType = accType;
                }
            }
        }

        // Both long byte counts are widened to float, which keeps about seven significant digits,
        // and the two reads are separate calls.
        float freeMem = Runtime.getRuntime().freeMemory();
        float totalMem = Runtime.getRuntime().totalMemory();
        // Example: 64 MiB free of 256 MiB total gives 67108864 / 268435456 * 100 = 25.0.
        float memPercentage = ((freeMem) / (totalMem)) * 100;

        MemoryStatus memStatus = new MemoryStatus(freeMem, totalMem, memPercentage);

        // Any other respType, null included, falls through to JSON.
        if(respType == MediaType.APPLICATION_XML) {
            UIResponder.xmlResponse(memStatus);
        } else {
            //default output type to wrap response
            UIResponder.jsonResponse(memStatus);
        }
    }
    /**
     * Keys are compared case-insensitively, but handle only consults the values, to check whether
     * an accepted type is supported.
     */
    private static final Map<? extends String, ? extends MediaType> OUTPUT_TO_MEDIA_TYPE = CollectionUtil.finalTreeMap(StringUtil.CASE_IGNORE_COMPARATOR, new Map.Entry[]{
            CollectionUtil.newEntry("json", MediaType.APPLICATION_JSON),
            CollectionUtil.newEntry("xml", MediaType.APPLICATION_XML)});

    /**
     * One memory sample; both serializers emit the same three fields under the same names, each
     * formatted the same way.
     */
    private static class MemoryStatus implements HasToJson, HasToXmlStream {

        private final float m_freeMemory;
        private final float m_totalMemory;
        private final float m_memoryPercentage;

        public MemoryStatus(float freeMem, float totalMem, float memPercentage){
            this.m_freeMemory = freeMem;
            this.m_totalMemory = totalMem;
            this.m_memoryPercentage = memPercentage;
        }

        @Override
        public void toJson(JSONHandler handler) throws IOException {
            // '#.##' rounds to at most two decimals (half-even by default) and drops trailing
            // zeros, so 25.0 prints as 25 and 33.3333 as 33.33; the resulting string is emitted as
            // a JSON number.
            DecimalFormat format = new DecimalFormat("#.##");
            handler.startObject();
            {
                handler.name("FreeMemory").numberValue(format.format(getFreeMemory()));
                handler.name("TotalMemory").numberValue(format.format(getTotalMemory()));
                handler.name("PercentageFree").numberValue(format.format(getPercentageFree()));
            }
            handler.endObject();
        }

        @Override
        public void toXml(XMLStreamWriter xml) throws XMLStreamException {

            DecimalFormat format = new DecimalFormat("#.##");
            // The same namespace value is used for the wrapper element and all three children.
            final Namespace xmlns = Namespace.NULL;
            XMLUtil.startElementNS(xml, xmlns, "MemoryStatus");
            {
                XMLUtil.setNS(xml, xmlns, "FreeMemory", format.format(getFreeMemory()));
                XMLUtil.setNS(xml, xmlns, "TotalMemory", format.format(getTotalMemory()));
                XMLUtil.setNS(xml, xmlns, "PercentageFree", format.format(getPercentageFree()));
            }
            XMLUtil.endElementNS(xml);
        }

        /**
         * @return free memory in the JVM
         */
        private float getFreeMemory(){
            return m_freeMemory;
        }

        /**
         * @return total memory of the JVM
         */
        private float getTotalMemory(){
            return m_totalMemory;
        }

        /**
         * @return percentage of the total JVM memory that is free
         */
        private float getPercentageFree(){
            return m_memoryPercentage;
        }

    }
}
