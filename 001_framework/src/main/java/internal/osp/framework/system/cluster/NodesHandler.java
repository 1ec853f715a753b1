/*
 * Serves a GET-only, administrator-restricted endpoint listing the addresses of known cluster
 * members. handle negotiates JSON or XML, takes the raw address bytes from
 * ClusterMessagingManager, converts each to its textual form with InetAddress, and gives the
 * strings to the nested Formatter for UIResponder to stream with status 200. Errors other than
 * CoreRequestException are wrapped in one.
 */
package internal.osp.framework.system.cluster;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.cluster.ClusterMessagingManager;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class NodesHandler extends RequestEndpointImpl
{
	private static final String NAME = "nodes"; 

	private static final EndpointData ENDPOINT = new EndpointData(
		new EndpointDataSpecifier().setName(NAME)
			.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_DATA_ITEM_CONTENTS).setEventName("ListClusterNodes")
			.setEventDescription("List addresses of known cluster members")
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
		final Collection<? extends String> addresses;
		
		try
		{
			final OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
			
			// Same rule as the messages endpoint: JSON only when the accept types include it,
			// otherwise XML.
			if (ctx.getAcceptTypes(MediaType.APPLICATION_JSON, SystemClusterHandler.ACCEPTABLE_TYPES).contains(MediaType.APPLICATION_JSON))
				contentType = MediaType.APPLICATION_JSON;
			else
				contentType = MediaType.APPLICATION_XML;
			
			// Each element is a raw address byte array; the iteration order of this collection
			// becomes the order of the output.
			final Collection<? extends byte[]> rawIps = ClusterMessagingManager.getInstance().getKnownClusterMembers();
			
			// An empty member list is replaced by an empty immutable list, so the formatter
			// renders an empty nodes element or array.
			if (!CollectionUtil.isEmpty(rawIps))
			{
				final Collection<String> newList = new ArrayList<String>(rawIps.size());
				
				// InetAddress.getByAddress takes a 4-byte IPv4 or 16-byte IPv6 array and throws
				// UnknownHostException for any other length, which the Throwable catch below turns
				// into a CoreRequestException; no name lookup is made.
				for (byte[] raw : rawIps)
					newList.add(InetAddress.getByAddress(raw).getHostAddress());
				
				addresses = newList;
			}
			else
				addresses = Collections.emptyList();
			
			UIResponder.response(new Formatter(addresses), 200, contentType);
		}
		catch (CoreRequestException e)
		{
			throw e;
		}
		catch (Throwable th)
		{
			throw new CoreRequestException("Unexpected error handling request for cluster nodes", th);
		}
	}
	
	/**
	 * Holds the converted address strings and renders them in whichever format UIResponder asks
	 * for.
	 */
	private static class Formatter
		implements HasToJson, HasToXmlStream
	{
		private static final String TAG_NODES = "nodes";
		private static final String TAG_ADDRESS = "address";
		
		private final Collection<? extends String> m_addresses;
		
		Formatter(Collection<? extends String> addresses)
		{
			m_addresses = addresses;
		}
		
		protected Collection<? extends String> getAddresses()
		{
			return m_addresses;
		}

		/**
		 * An XML structure with a root level "nodes" element, each child being an "address" element
		 * @throws XMLStreamException if unable to stream XML
		 */
		@Override
		public void toXml(XMLStreamWriter xml) throws XMLStreamException
		{
			xml.writeStartElement(TAG_NODES);
			
			for (String address : getAddresses())
			{
				xml.writeStartElement(TAG_ADDRESS);
				// writeCharacters escapes the text, so each address is written as element content,
				// not markup.
				xml.writeCharacters(address);
				xml.writeEndElement();
			}
			
			xml.writeEndElement();
		}

		/**
		 * A JSON object with a "nodes" element, whose value is an array of address strings
		 * @throws IOException if unable to stream JSON
		 */
		@Override
		public void toJson(JSONHandler json) throws IOException
		{
			json.startObject();
			
			json.name(TAG_NODES);
			
			json.startArray();
			for (String address : getAddresses())
				json.stringValue(address);
			json.endArray();
			
			json.endObject();
		}
	}
}
