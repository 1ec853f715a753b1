/*
 * Serves the admin-only GET messages endpoint, which lists the cluster message counts the
 * messaging manager holds for the current tenant. handle chooses JSON or XML from the request's
 * accept types and fetches the counts from the ClusterMessagingManager singleton by tenant id. It
 * hands them to the private Formatter, which serializes the collection as a JSON array or a
 * messages XML element by letting each entry write itself.
 */
package internal.osp.framework.system.tenant.cluster;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.cluster.ClusterMessageCount;
import internal.osp.framework.cluster.ClusterMessagingManager;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.system.cluster.SystemClusterHandler;

import java.io.IOException;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Messages resource handler
 * 
 */
public class MessagesHandler
extends RequestEndpointImpl
{
    private final static String NAME = "messages";

    /**
     * Endpoint metadata: data-query taxonomy, administrators only, GET as the sole method; the
     * event name and description label the logged event.
     */
    private final static EndpointData ENDPOINT = new EndpointData(new EndpointDataSpecifier().setName(NAME)
                                                                                             .setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_DATA_ITEM_CONTENTS)
                                                                                             .setEventName("ListReceivedTenantMessages")
                                                                                             .setEventDescription("List counts of received messages for a tenant")
                                                                                             .setRequiredAuthorization(OSPHandler.ADMINISTRATORS)
                                                                                             .setAllowedMethods(HttpUtil.HttpMethod.GET));

    /**
     * Provides endpoint data for this endpoint.
     * 
     * @see internal.osp.framework.handler.HasRequestHandler#getEndpointData()
     */
    @Override
    public EndpointData getEndpointData()
    {
        return ENDPOINT;
    }

    /**
     * Handles the messages request.
     * 
     * @see internal.osp.framework.handler.RequestEndpointImpl#handle()
     */
    @Override
    public void handle()
    throws CoreRequestException
    {
        try
        {
            final MediaType responseType;

            // JSON is chosen whenever the accept types, negotiated against the cluster handler's
            // acceptable list, contain it; any other result, such as a client accepting only XML,
            // falls back to XML.
            responseType = OSPRequestContext.getThreadLocal()
                                            .getAcceptTypes(MediaType.APPLICATION_JSON,
                                                            SystemClusterHandler.ACCEPTABLE_TYPES)
                                            .contains(MediaType.APPLICATION_JSON) ? MediaType.APPLICATION_JSON :
                                                                                    MediaType.APPLICATION_XML;

            final Collection<? extends ClusterMessageCount> counts;

            // Counts are looked up by the tenant id taken from the request context.
            counts = ClusterMessagingManager.getInstance()
                                            .getMessageCounts(OSPRequestContext.getThreadLocal()
                                                                               .getTenantId());
            // Formatter implements both serializers, so either chosen media type can be rendered
            // from the same object.
            UIResponder.response(new Formatter(counts), 200, responseType);
        }
        catch (final CoreRequestException cre)
        {
            // Request exceptions pass through unchanged so their outcome and status are kept;
            // anything else is wrapped with a message naming tenant message counts.
            throw cre;
        }
        catch (final Throwable t)
        {
            throw new CoreRequestException("Unexpected error handling request for tenant cluster message counts", t);
        }
    }

    /**
     * Adapter that lets one object answer both JSON and XML rendering; it keeps the collection
     * reference it was given and iterates it only when serialized.
     */
    private static class Formatter
    implements HasToJson,
               HasToXmlStream
    {
        private final Collection<? extends ClusterMessageCount> m_counts;

        /**
         * Constructor
         * 
         * @param counts counts
         */
        Formatter(final Collection<? extends ClusterMessageCount> counts)
        {
            m_counts = counts;
            return;
        }

        /**
         * @return the counts
         */
        public Collection<? extends ClusterMessageCount> getCounts()
        {
            return m_counts;
        }

        /**
         * Emit the representation.
         * 
         * @see internal.atlaslite.jcce.json.HasToJson#toJson(internal.atlaslite.jcce.json.JSONHandler)
         */
        @Override
        public void toJson(final JSONHandler handler)
        throws IOException
        {
            // Emits a bare array with one element per count, each written by the count itself; an
            // empty collection yields an empty array.
            handler.startArray();

            for (final ClusterMessageCount c : getCounts())
            {
                c.toJson(handler);
            }

            handler.endArray();
            return;
        }

        /**
         * Writes the XML representation.
         * 
         * @see internal.atlaslite.jcce.interfaces.base.HasToXmlStream#toXml(javax.xml.stream.XMLStreamWriter)
         */
        @Override
        public void toXml(final XMLStreamWriter writer) throws XMLStreamException
        {
            // Wraps all counts in a single messages element; with no counts the element is written
            // with no children.
            writer.writeStartElement(TAG_MESSAGES);

            for (ClusterMessageCount c : getCounts())
            {
                c.toXml(writer);
            }

            writer.writeEndElement();
            return;
        }

        /**
         * Root XML element name; it equals the endpoint name but is a separate constant.
         */
        private static final String TAG_MESSAGES = "messages";
    }
}
