/*
 * A cluster message that carries a cache key and a CachedResource between nodes. Outgoing messages
 * are built from a key and resource, and take their expiration from the resource. Incoming ones
 * are read from a stream in the same field order that serializeSpecificData writes: key, a
 * reserved byte, value bytes, media type, a flags byte, then a spare byte.
 */
package internal.osp.oidp.service.cache;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.osp.framework.cluster.ProducerMessageParams;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.cluster.ServiceClusterMessage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Cluster message for communicating resources to peers.
 */
class ResourceNotificationMessage extends ServiceClusterMessage
{
	public static int subtype()
	{
		// Combined with type() in ResourceCache.produces to route these messages.
		return 2;
	}

	static ResourceNotificationMessage produce(NIDPAuthenticationService service, ProducerMessageParams params, BinaryInputStream stream) throws IOException
	{
		return new ResourceNotificationMessage(service, stream, params);
	}

	private ResourceNotificationMessage(NIDPAuthenticationService service, BinaryInputStream stream, ProducerMessageParams params) throws IOException
	{
		super(
			subtype(),
			params,
			service.getTenant().getClusterCryptoParams(),
			service.getTenant().getCryptoProvider()
		);
		m_key = stream.readString();
		// Matches the byte that serializeSpecificData copies from encData just after the key.
		stream.skip(1);	// Reserved
		final byte[] value = stream.readOctetString();
		final String mediaType = stream.readString();
		// Masking keeps the flag byte in the range 0 to 255, so the bit tests ignore sign.
		final int flags = stream.readByte() & 0xFF;
		final boolean clientNoStore  = (flags & FLAG_CLIENT_NO_STORE) != 0;
		final boolean ospPrivate =     (flags & FLAG_OSP_PRIVATE    ) != 0;
		stream.skip(1);	// Spare
		// The expiration comes from the message header, not from the body.
		m_resource = new CachedResource(value, MediaType.APPLICATION_OCTET_STREAM.fromXml(mediaType), getExpiration(), clientNoStore, ospPrivate);
	}

	/**
	 * Flag bits; a resource that is both client-no-store and OSP-private is written as 0x03.
	 */
	private static final int FLAG_CLIENT_NO_STORE = 0x01;
	private static final int FLAG_OSP_PRIVATE     = 0x02;

	private final String m_key;						// Cache key
	private final CachedResource m_resource;		// The cached resource

	ResourceNotificationMessage(NIDPAuthenticationService service, String key, CachedResource resource)
	{
		super(
			subtype(),
			service.getTenant().getId(), resource.getExpiration(),
			service.getTenant().getClusterCryptoParams(),
			service.getTenant().getCryptoProvider()
		);
		m_key = key;
		m_resource = resource;
	}

	public String getKey()
	{
		return m_key;
	}

	public CachedResource getResource()
	{
		return m_resource;
	}

	protected void serializeSpecificData(BinaryOutputStream stream, InputStream encData) throws IOException
	{
		stream.writeString(getKey());
		// Fills the reserved byte; the reader skips it.
		stream.writeByte(encData.read());
		stream.writeOctetString(getResource().getValue());
		stream.writeString(getResource().getMediaType().toXml());
		int flags = 0;
		if (getResource().isClientNoStore())
			flags |= FLAG_CLIENT_NO_STORE;
		if (getResource().isOspPrivate())
			flags |= FLAG_OSP_PRIVATE;
		stream.writeByte(flags);
		// Fills the spare byte after the flags; the reader skips it too.
		stream.writeByte(encData.read());
	}
}
