/*
 * Answers the GET list endpoint for OSP administrators by asking every tenant held by OSPContext
 * for its own list response and combining them. handle collects one handleGetList result per
 * tenant, in iteration order, into a ListResponse. It then sends that inside an OSPResponse named
 * list, with XML passed as the media type. ListResponse renders the same collection in whichever
 * form is requested: JSON values under the name tenants, the tenants' XML written back to back, or
 * their text concatenated.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasToText;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.logging.OSPLogging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Handler for SDK system status list.
 */
class SystemListHandler extends RequestEndpointImpl {

    public static final String SYSTEM_LISTHANDLER_DESCRIPTION = "Obtain status information for all tenants and their services.";

    private static final EndpointData ENDPOINT = new EndpointData(
            new EndpointDataSpecifier()
                    .setName("list")
                    .setTaxonomy( XdasTaxonomy.XDAS_AE_QUERY_PROCESS_CONTEXT)
                    .setEventName("ListTenantData")
                    .setEventDescription( SYSTEM_LISTHANDLER_DESCRIPTION)
                    .setRequiredAuthorization(OSPHandler.OSP_ADMINISTRATORS)
                    .setAllowedMethods(HttpUtil.HttpMethod.GET));

    @Override
    public EndpointData getEndpointData(){
        return ENDPOINT;
    }

    @Override
    public void handle() throws CoreRequestException {
        OSPContext context = OSPContext.getOSPContext();

        // obtain and write out the list response
        Collection<OSPTenant> tenants = context.getTenants();
        // The message string is built even when the finest level is not being logged.
        OSPLogging.logFinest("Received list command for " + tenants.size() + " tenants!");
        // With no tenants this stays empty and the response carries no tenant entries.
        Collection<HasToResponseTypes> tenantResponses = new ArrayList<>();
        for(OSPTenant tenant : tenants){
            tenantResponses.add( tenant.handleGetList());
        }
        UIResponder.response(new OSPResponse("list",new ListResponse(tenantResponses)), MediaType.APPLICATION_XML);
    }

    /**
     * Holds the caller's collection by reference; handle builds a fresh one per request and does
     * not touch it afterwards.
     */
    private static class ListResponse implements HasToResponseTypes{

        private static final String NAME_TENANTS = "tenants";

        private final Collection<? extends HasToResponseTypes> m_tenants;

        /**
         *
         * @param tenants   tenant list responses
         */
        ListResponse( Collection<? extends HasToResponseTypes> tenants){
            m_tenants = tenants;
        }

        protected Collection<? extends HasToResponseTypes> getTenants(){
            return m_tenants;
        }

        @Override
        public void toJson( JSONHandler handler) throws IOException {
            JSONUtils.jsonValues(handler, NAME_TENANTS, getTenants());
        }

        @Override
        public void toXml(XMLStreamWriter xml) throws XMLStreamException {
            // No enclosing element is written here, so each tenant's XML goes directly into
            // whatever element the caller has open.
            for( HasToResponseTypes tenant : getTenants()){
                tenant.toXml(xml);

            }
        }

        @Override
        public String toText(){
            StringBuilder out = new StringBuilder();
            // Entries are appended with no separator, using toText where available and toString
            // otherwise.
            for( HasToText text : getTenants()){
                if( text instanceof HasToText){
                    out.append( text.toText());
                }else{
                    out.append( text.toString());
                }
            }
            return out.toString();
        }

    }
}
