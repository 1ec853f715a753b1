/*
 * Serves a GET-only, administrator-restricted endpoint that reports per-tenant counts of received
 * cluster messages. handle picks JSON or XML from the request's accept types, reads the counts
 * from the ClusterMessagingManager singleton, and passes them to the nested Formatter, which
 * UIResponder streams with status 200. Formatter writes the entry keyed "<all>" ahead of the
 * tenant entries and lets each ClusterMessageCount render itself. Failures other than
 * CoreRequestException are wrapped in one.
 */
package internal.osp.framework.system.cluster;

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

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class MessagesHandler extends RequestEndpointImpl
{
	private static final String NAME = "messages"; 

	/**
	 * Endpoint metadata shared by every instance: getEndpointData returns it, supplying the name,
	 * audit taxonomy and event text, the required authorization and the allowed methods.
	 */
	private static final EndpointData ENDPOINT = new EndpointData(
		new EndpointDataSpecifier().setName(NAME)
			.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_DATA_ITEM_CONTENTS).setEventName("ListReceivedMessages")
			.setEventDescription("List counts of received messages")
			.setRequiredAuthorization(OSPHandler.OSP_ADMINISTRATORS).setAllowedMethods(HttpUtil.HttpMethod.GET));
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public EndpointData getEndpointData()
	{
		return ENDPOINT;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handle() throws CoreRequestException
	{
		final MediaType contentType;
		final Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends ClusterMessageCount>>> counts;
		
		try
		{
			final OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
			
			// JSON is chosen only when the negotiated accept types contain it; any other outcome
			// falls back to XML.
			if (ctx.getAcceptTypes(MediaType.APPLICATION_JSON, SystemClusterHandler.ACCEPTABLE_TYPES).contains(MediaType.APPLICATION_JSON))
				contentType = MediaType.APPLICATION_JSON;
			else
				contentType = MediaType.APPLICATION_XML;
			
			// Each entry pairs a tenant key with that tenant's counts; the collection is handed to
			// Formatter as is, since its constructor only stores the reference.
			counts = ClusterMessagingManager.getInstance().getMessageCounts();

			UIResponder.response(new Formatter(counts), 200, contentType);
		}
		catch (CoreRequestException e)
		{
			// Already a request error, so it is rethrown unchanged instead of being wrapped by the
			// catch below.
			throw e;
		}
		catch (Throwable th)
		{
			throw new CoreRequestException("Unexpected error handling request for cluster message counts", th);
		}
	}
	
	/**
	 * Adapter that lets UIResponder stream the count entries in either format; each render reads
	 * the stored collection twice, once for the "<all>" entry and once for the rest.
	 */
	private static class Formatter
		implements HasToJson, HasToXmlStream
	{
		private static final String TAG_COUNTS = "counts";
		private static final String TAG_TENANT = "tenant";
		private static final String TAG_MESSAGES = "messages";
		private static final String TAG_ID = "id";
		/**
		 * Key of the aggregate entry that both renderers emit before any tenant entry.
		 */
		private static final String TENANT_ALL = "<all>";

		private final Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends ClusterMessageCount>>> m_counts;
		
		Formatter(Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends ClusterMessageCount>>> counts)
		{
			m_counts = counts;
		}
		
		public Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends ClusterMessageCount>>> getCounts()
		{
			return m_counts;
		}

		/**
		 * Writes one entry as an object with an "id" string and a "messages" array whose elements
		 * each count writes itself; an empty count collection yields an empty array.
		 */
		private void tenantToJson(JSONHandler json, Map.Entry<? extends String, ? extends Collection<? extends ClusterMessageCount>> tenantCounts) throws IOException
		{
			json.startObject();
			
			json.name(TAG_ID).stringValue(tenantCounts.getKey());
			json.name(TAG_MESSAGES).startArray();
			for (ClusterMessageCount count : tenantCounts.getValue())
				count.toJson(json);
			json.endArray();
				
			json.endObject();
		}
		
		/**
		 * A JSON array of tenants and their counts
		 * @throws IOException if unable to stream JSON
		 */
		@Override
		public void toJson(JSONHandler json) throws IOException
		{
			json.startArray();
			
			// Put the <all> section first
			for (Map.Entry<? extends String, ? extends Collection<? extends ClusterMessageCount>> tenantCounts : getCounts())
				if (TENANT_ALL.equals(tenantCounts.getKey()))
				{
					// Only the first "<all>" entry is written; break ends the scan, and the second
					// loop skips every "<all>" key, so any further ones never appear. For entries
					// [t1, <all>, t2] the array reads <all>, t1, t2.
					tenantToJson(json, tenantCounts);
					break;
				}

			// Put the rest
			for (Map.Entry<? extends String, ? extends Collection<? extends ClusterMessageCount>> tenantCounts : getCounts())
				if (!TENANT_ALL.equals(tenantCounts.getKey()))
				{
					tenantToJson(json, tenantCounts);
				}

			// With no entries at all the output is an empty array.
			json.endArray();
		}
		
		/**
		 * Each entry becomes a tenant element whose id attribute is the key and whose children are
		 * written by each count's toXml.
		 */
		private void tenantToXml(XMLStreamWriter xml, Map.Entry<? extends String, ? extends Collection<? extends ClusterMessageCount>> tenantCounts) throws XMLStreamException
		{
			xml.writeStartElement(TAG_TENANT);
			xml.writeAttribute(TAG_ID, tenantCounts.getKey());
			
			for (ClusterMessageCount count : tenantCounts.getValue())
				count.toXml(xml);
			
			xml.writeEndElement();
		}
		
		/**
		 * An XML structure with a root level "counts" element containing a list of tenants and their counts
		 * @throws XMLStreamException if unable to stream XML
		 */
		@Override
		public void toXml(XMLStreamWriter xml) throws XMLStreamException
		{
			xml.writeStartElement(TAG_COUNTS);
			
			// Put the <all> section first
			for (Map.Entry<? extends String, ? extends Collection<? extends ClusterMessageCount>> tenantCounts : getCounts())
				if (TENANT_ALL.equals(tenantCounts.getKey()))
				{
					// Same ordering as toJson: the first "<all>" entry, then the others in
					// collection order, all inside the single counts element.
					tenantToXml(xml, tenantCounts);
					break;
				}

			// Put the rest
			for (Map.Entry<? extends String, ? extends Collection<? extends ClusterMessageCount>> tenantCounts : getCounts())
				if (!TENANT_ALL.equals(tenantCounts.getKey()))
				{
					tenantToXml(xml, tenantCounts);
				}

			xml.writeEndElement();
		}
	}
}
