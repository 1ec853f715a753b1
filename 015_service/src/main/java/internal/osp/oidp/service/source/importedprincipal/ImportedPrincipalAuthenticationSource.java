/*
 * Turns imported principals into a self-contained byte form and back, so a principal and its
 * cachable attribute values can be rebuilt from the bytes alone. The constructor first gives
 * classifiers to mapped attributes whose native names map to one. toPrincipalEncoding writes a
 * version byte, the unique identifier, the cachable attribute values and one classifier entry per
 * value. fromPrincipalEncoding reads that layout in the same order, builds the principal through
 * getPrincipal and injects the decoded values into its attribute source. The attribute map
 * inherited from the base class is the shared state: it decides both which attributes get
 * classifiers and which are cached.
 */
package internal.osp.oidp.service.source.importedprincipal;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.oidp.configuration.authsource.importedprincipal.CFGImportedPrincipalAuthenticationSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.principal.ImportedPrincipal;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthenticationSourceBase;
import internal.osp.oidp.service.source.NullDataSource;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Uses NullDataSource as its data source type; getPrincipal builds principals from the identifier
 * string alone.
 */
public class ImportedPrincipalAuthenticationSource extends AuthenticationSourceBase<CFGImportedPrincipalAuthenticationSource, NullDataSource>
{
	/**
	 * Principal encoding version
	 */
	private static final int PE_VERSION = 1;

	/**
	 * Bits reserved for version 
	 */
	private static final int VERSION_MASK = 0x07;

	/**
	 * Flag indicating more data follows the header
	 */
	private static final int FLAG_MORE_DATA = 0x08;

	/**
	 * Construct imported principal authentication source
	 * @param service Authentication service
	 * @param source Configuration object
	 * @throws CoreException Error during construction
	 */
	public ImportedPrincipalAuthenticationSource(NIDPAuthenticationService service, CFGImportedPrincipalAuthenticationSource source) throws CoreException 
	{
		super(service, source);

		/*
		 * Determine attributes that are mapped by name without
		 *  explicit classifiers.  Re-add them with the classifier
		 *  derived from the native name.
		 */
		Map<String, UserStoreMapEntry> entryMap = new TreeMap<String, UserStoreMapEntry>(StringUtil.CASE_IGNORE_COMPARATOR);
		
		// Qualifying entries are collected into a separate map first, so the attribute map is not
		// changed while its own entries are being iterated. Because that map ignores case in its
		// keys, keys that differ only in case end up as one entry.
		for (Map.Entry<String, UserStoreMapEntry> entry : getAttributeMap().getEntries())
		{
			// Only entries that have no classifier yet and whose native name maps to one qualify;
			// all other entries keep their mapping unchanged.
			if (entry.getValue().getIdentityData() == null && 
					AttributeManager.attrNameToClassifier(entry.getValue().getNativeName()) != null)
			{
				entryMap.put(entry.getKey(), entry.getValue());
			}
		}
		
		/*
		 * Now add them
		 */
		for (Map.Entry<String, UserStoreMapEntry> entry : entryMap.entrySet())
		{
			IdentityDataClassifier classifier = AttributeManager.attrNameToClassifier(entry.getValue().getNativeName());
			// Re-puts the entry under the same key with all four flags copied, so the only change
			// is the classifier derived from the native name.
			getAttributeMap().putEntry(entry.getKey(), 
					entry.getValue().getNativeName(), 
					entry.getValue().isSearchRead(), 
					entry.getValue().isCachable(), 
					entry.getValue().isPrivate(), 
					entry.getValue().isRequired(),
					classifier);
		}
		
	}

	/*
	 * @see internal.osp.oidp.service.source.AuthenticationSource#getPrincipal(internal.osp.oidp.service.session.NIDPSession, internal.osp.oidp.service.source.data.ObjectIdentifier)
	 */
	@Override
	public NIDPPrincipal getPrincipal(NIDPSession session, ObjectIdentifier identifier)	throws CoreExceptionWithOutcome 
	{
		// Only the string form of an identifier is supported. The principal is then created
		// directly from it with this source's id and no lookup, so any such string yields a
		// principal.
		if (identifier == null || !identifier.hasStringIdentifier())
			throw new CoreExceptionWithOutcome("Invalid object identifier");

		return new ImportedPrincipal(getService(), getId(), identifier.getStringIdentifier());
	}

	/*
	 * @see internal.osp.oidp.service.source.AuthenticationSource#toPrincipalEncoding(internal.osp.oidp.service.session.NIDPSession, internal.osp.oidp.service.principal.NIDPPrincipal)
	 */
	@Override
	public byte[] toPrincipalEncoding(NIDPSession session, NIDPPrincipal principal) 
		throws CoreExceptionWithOutcome
	{
		// Encoding is only defined for ImportedPrincipal instances; any other principal type fails
		// as a service failure.
		if (!(principal instanceof ImportedPrincipal))
			throw new CoreExceptionWithOutcome("Wrong principal type", XdasOutcome.XDAS_OUT_SERVICE_FAILURE);
		ImportedPrincipal importedPrincipal = (ImportedPrincipal) principal;

		try (MemoryOutputStream out = new MemoryOutputStream(1024)) {
			try (BinaryOutputStream bout = new BinaryOutputStream(out)) 
			{				
				//	Write version
				bout.writeByte(PE_VERSION);
				
				//	Write UID
				bout.writeString(importedPrincipal.getUniqueIdentifier());
				
				/*
				 * Build a list of cachable attributes
				 */
				Collection<String> cachableAttributes = null;
				
				for (Map.Entry<String, UserStoreMapEntry> entry : getAttributeMap().getEntries())
				{
					if (!entry.getValue().isCachable())
						continue;
					
					// The list stays null until a cachable entry appears, so an attribute map with
					// none writes a zero count below.
					if (cachableAttributes == null)
						cachableAttributes = new ArrayList<String>();
					cachableAttributes.add(entry.getKey());
				}				
				
				// When nothing is cachable, a zero count is the whole attribute section, and the
				// decoder reads nothing further for it.
				if (CollectionUtil.isEmpty(cachableAttributes))
					bout.writeEncodedLength(0);
				else
				{
					/*
					 * Fetch values for these attributes from the attribute
					 *  source first, then encode them.
					 */
					Collection<AttributeSourceValue> values = null;					
					
					for (String attributeName : cachableAttributes)
					{
						// Values come from the principal's own attribute source with a null
						// session. Attributes with no value are dropped, so the written count can
						// be smaller than the number of cachable attributes.
						AttributeSourceValue value = 
								importedPrincipal.getAttributeSource().getAttribute(null, 
																					importedPrincipal, 
																					attributeName);
						if (value == null)
							continue;
						
						if (values == null)
							values = new ArrayList<AttributeSourceValue>();
						values.add(value);
					}
					
					/*
					 * Now encode them
					 */
					if (CollectionUtil.isEmpty(values))
						bout.writeEncodedLength(0);					
					else
					{
						// The count precedes the value block, and the classifier entries follow it
						// in the same order as the values; the decoder relies on this order to
						// pair them.
						bout.writeEncodedLength(values.size());
						
						AttributeSourceValue.encode(bout, values);
						
						for (AttributeSourceValue value : values)
						{
							// Packs the type into the low byte and the subtype into the high byte:
							// type 3 with subtype 2 gives 3 | 2<<8 = 515 (0x0203). A value with no
							// classifier gets a single zero byte, so each entry is either two
							// bytes or one.
							if (value.getIdentityDataClassifier() != null)
								bout.writeShort(value.getIdentityDataClassifier().getType().toIntValue() | 
										value.getIdentityDataClassifier().getSubtype().toIntValue() << 8);
							else
								bout.writeByte(0);
						}
					}
				}
			}
			return out.toByteArray();
		}
		catch (IOException e)
		{
			// Any stream failure is reported as a service error, with the cause attached.
			throw new CoreExceptionWithOutcome("Unexpected error", XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
		}
	}

	/*
	 * @see internal.osp.oidp.service.source.AuthenticationSource#fromPrincipalEncoding(internal.osp.oidp.service.session.NIDPSession, byte[])
	 */
	@Override
	public ImportedPrincipal fromPrincipalEncoding(NIDPSession session, byte[] bytes)
		throws CoreExceptionWithOutcome 
	{
		try (MemoryInputStream mis = new MemoryInputStream(bytes)) {
			try (BinaryInputStream bin = new BinaryInputStream(mis)) 
			{				
				// The first byte holds the version in its low three bits and the more-data flag in
				// bit 3. The encoder writes 1, but a header of 0x09 would also pass as version 1,
				// with trailing data to skip.
				int flags = bin.read();
				if ((flags & VERSION_MASK) != PE_VERSION)
					throw new CoreExceptionWithOutcome("Unsupported version: " + (flags & VERSION_MASK),
							XdasOutcome.XDAS_OUT_SERVICE_ERROR);
				
				/*
				 * Read the UID.  This also constructs the principal.
				 */
				String principalUniqueIdentifier = bin.readString();
				// Rebuilds the principal through getPrincipal, so it is created exactly as a
				// lookup by this identifier would create it.
				ImportedPrincipal principal = (ImportedPrincipal) getPrincipal(session, new StringObjectIdentifier(principalUniqueIdentifier));
				if (principal == null)
					throw new CoreExceptionWithOutcome("Unable to reconstruct imported principal from serialized form: " + principalUniqueIdentifier);
				
				/*
				 * Inject attributes into the principal
				 */
				int count = bin.readEncodedLength();
				// A zero count means nothing more is read here, which matches the encoder writing
				// no value block or classifiers in that case.
				if (count > 0)
				{
					Collection<? extends AttributeSourceValue> values = AttributeSourceValue.decode(bin);
					
					Iterator<? extends AttributeSourceValue> valueIter = values.iterator();
					// Reads one classifier entry per decoded value, up to count. If the block held
					// fewer values than count, the loop stops early without error.
					while (count-- > 0 && valueIter.hasNext())
					{
						AttributeSourceValue attr = valueIter.next();
						// High byte of the classifier short (the subtype), or 0 if no classifier
						int value = bin.read();
						
						// A zero first byte is the whole entry for a value without a classifier,
						// so no second byte is read.
						if (value == 0)
							continue;
						
						// For a two-byte entry the second byte is the type; in the 515 example the
						// bytes arrive as 2 then 3.
						IdentityDataType type = IdentityDataType.UNKNOWN.fromIntValue(bin.read());
						IdentityDataSubtype subtype = IdentityDataSubtype.UNKNOWN.fromIntValue(value);

						// An unrecognized type or subtype leaves the value unclassified instead of
						// failing.
						if (type != IdentityDataType.UNKNOWN && subtype != IdentityDataSubtype.UNKNOWN)
								attr.setIdentityDataClassifier(new IdentityDataClassifier(type, subtype));
					}
					
					// Values left over after count entries mean the block and the count disagree,
					// so decoding fails rather than injecting them.
					if (valueIter.hasNext())
						throw new CoreExceptionWithOutcome("Attribute count invalid",
								XdasOutcome.XDAS_OUT_SERVICE_FAILURE);
					
					// Values are added to the rebuilt principal only after every classifier has
					// been read.
					principal.getAttributeSource().addAttributes(values);
				}
				
				/*
				 * If there is more data, it can be ignored.  Consume
				 *  the content.
				 */
				if ((flags & FLAG_MORE_DATA) != 0)
					bin.skip(bin.readEncodedLength());
				
				// Returned only after any trailing data flagged in the header has been consumed.
				return principal;
			}
		}
		catch (IOException e)
		{
			throw new CoreExceptionWithOutcome("Unexpected error", XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
		}
	}

	/*
	 * @see internal.osp.oidp.service.source.AuthenticationSource#fromPrincipalEncoding(byte[])
	 */
	@Override
	public Map<String, String> fromPrincipalEncoding(byte[] bytes) 
			throws CoreExceptionWithOutcome 
	{
		// No named values are exposed from an encoding here; every caller gets an empty, immutable
		// map.
		return Collections.emptyMap();
	}

	/*
	 * @see internal.osp.oidp.service.source.AuthenticationSource#toStringPrincipalEncoding(byte[])
	 */
	@Override
	public Collection<? extends String> toStringPrincipalEncoding(byte[] bytes) throws CoreExceptionWithOutcome  
	{
		// Decodes with a temporary session, so the attribute values are injected into a principal
		// that is only used to recover its identifier.
		ImportedPrincipal principal = 
				fromPrincipalEncoding(new NIDPSession(getService(), NIDPSession.SessionType.TEMPORARY), bytes);
		
		// Returns exactly one string: the principal's identifier as seen by this source's
		// configuration.
		return Collections.singleton(
				principal.getObjectIdentifier(getSource()).getStringIdentifier());
	}
}
