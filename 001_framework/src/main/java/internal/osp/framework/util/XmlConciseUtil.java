/*
 * Static helpers, built on XMLUtil, that write values into DOM attributes, text and child elements
 * in a compact encoding and read them back. Plain strings pass through the AtomizedStrings map of
 * the OSPRequestContext bound to the current thread, and URIs go through ConciseURI with that same
 * map. Booleans become "1" or "0", enums their ordinal, and times a Base64Url string of the epoch
 * offset with its zero bytes at the front removed. Each QName overload splits the name into
 * namespace and local name and delegates to the Namespace form, so encoding rules live in one
 * place per value kind. Reading must happen with the same atom map that was current during
 * writing, since atoms written with a map come back unchanged when read without one.
 */
package internal.osp.framework.util;

import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.util.AtomizedStrings;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ConciseURI;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.HasFromOrdinal;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * XML helpers that write values in a concise form: strings as atoms, times as base64 and URIs in their masked
 * (atomized) form.
 *
 *
 */
public class XmlConciseUtil extends XMLUtil
{
	// ___________________________________________________________________________________________________________________
	// Bits: string values

	// string values are written as atoms when the current request context provides an atom map

	public static void setAttributeNS(Element element, Namespace ns, String localName, String value)
	{
		// The value is atomized before it reaches the base XMLUtil setter; with no request context
		// on this thread, toAtom returns it unchanged.
		XMLUtil.setAttributeNS(element, ns, localName, toAtom(value));
	}

	public static void setAttributeNS(Element element, QName qname, String value)
	{
		setAttributeNS(element, qname.getNamespace(), qname.getLocalName(), value);
	}

	public static void setAttributeNS(Element element, Namespace ns, String localName, String value,
	                                  String skipIfEqualsAtIn)
	{
		// The attribute is left out entirely when StringUtil.areReferencesEqual reports that the
		// value matches skipIfEqualsAtIn, which lets callers omit defaults and shrink the output.
		if (!StringUtil.areReferencesEqual(value, skipIfEqualsAtIn))
		{
			setAttributeNS(element, ns, localName, value);
		}
	}

	public static void setAttributeNS(Element element, QName qname, String value, String skipIfEqualsAtIn)
	{
		setAttributeNS(element, qname.getNamespace(), qname.getLocalName(), value, skipIfEqualsAtIn);
	}

	// ___________________________________________________________________________________________________________________

	public static String getAttributeNS(Element element, Namespace ns, String localName)
	{
		// The raw attribute is mapped back through the current atom map, so the caller gets the
		// original string rather than its atom.
		return fromAtom(XMLUtil.getAttributeNS(element, ns, localName));
	}

	public static String getAttributeNS(Element element, QName qname)
	{
		return getAttributeNS(element, qname.getNamespace(), qname.getLocalName());
	}

	public static String getAttributeNS(Element element, Namespace ns, String localName, String defaultValue)
	{
		// The atom is resolved before the defined check, so the default applies to the decoded
		// value, not to the raw attribute text.
		String result = getAttributeNS(element, ns, localName);
		if (!StringUtil.isDefined(result))
		{
			result = defaultValue;
		}
		return result;
	}

	public static String getAttributeNS(Element element, QName qname, String defaultValue)
	{
		return getAttributeNS(element, qname.getNamespace(), qname.getLocalName(), defaultValue);
	}

	// ___________________________________________________________________________________________________________________
	// Bits: Boolean

	public static void setAttributeNS(Element element, Namespace ns, String localName, boolean value,
	                                  boolean skipIfEqualsAtIn)
	{
		// Nothing is written when the value equals the default; a reader must supply the same
		// default to recover it.
		if (value != skipIfEqualsAtIn)
		{
			// Booleans use the single characters "1" and "0" rather than "true" and "false" to
			// keep the attribute short.
			XMLUtil.setAttributeNS(element, ns, localName, value ? "1" : "0");
		}
	}

	public static void setAttributeNS(Element element, QName qname, boolean value, boolean skipIfEqualsAtIn)
	{
		setAttributeNS(element, qname.getNamespace(), qname.getLocalName(), value, skipIfEqualsAtIn);
	}

	public static void setAttributeNS(Element element, Namespace ns, String localName, boolean value)
	{
		XMLUtil.setAttributeNS(element, ns, localName, value ? "1" : "0");
	}

	public static void setAttributeNS(Element element, QName qname, boolean value)
	{
		setAttributeNS(element, qname.getNamespace(), qname.getLocalName(), value);
	}

	// ___________________________________________________________________________________________________________________
	// Bits: time values

	// times are written as the offset from an epoch, base64 encoded without leading zero bytes

	public static void setTimeAttributeNS(Element element, Namespace ns, String localName, long value,
	                                      long skipIfEpoch)
	{
		// toXmlTime returns null when the time equals skipIfEpoch or is zero, and that null is
		// passed on to XMLUtil.setAttributeNS.
		XMLUtil.setAttributeNS(element, ns, localName, toXmlTime(value, skipIfEpoch));
	}

	public static void setTimeAttributeNS(Element element, QName qname, long value, long skipIfEpoch)
	{
		setTimeAttributeNS(element, qname.getNamespace(), qname.getLocalName(), value, skipIfEpoch);
	}

	public static void setTimeAttributeNS(Element element, Namespace ns, String localName, long value, long subtractEpoch, long skipIfEpoch)
	{
		// subtractEpoch is taken off before encoding, so the reader must pass the same amount as
		// addEpoch to get the original time back.
		XMLUtil.setAttributeNS(element, ns, localName, toXmlTime(value, subtractEpoch, skipIfEpoch));
	}

	public static void setTimeAttributeNS(Element element, QName qname, long value, long subtractEpoch, long skipIfEpoch)
	{
		setTimeAttributeNS(element, qname.getNamespace(), qname.getLocalName(), value, subtractEpoch, skipIfEpoch);
	}

	// ___________________________________________________________________________________________________________________

	public static long getTimeAttributeNS(Element element, Namespace ns, String localName, long defaultValue)
	{
		// A missing, malformed or over-long attribute yields defaultValue; see fromXmlTime.
		return fromXmlTime(XMLUtil.getAttributeNS(element, ns, localName), defaultValue);
	}

	public static long getTimeAttributeNS(Element element, QName qname, long defaultValue)
	{
		return getTimeAttributeNS(element, qname.getNamespace(), qname.getLocalName(), defaultValue);
	}

	public static long getTimeAttributeNS(Element element, Namespace ns, String localName, long addEpoch,
	                                      long defaultValue)
	{
		return fromXmlTime(XMLUtil.getAttributeNS(element, ns, localName), addEpoch, defaultValue);
	}

	public static long getTimeAttributeNS(Element element, QName qname, long addEpoch, long defaultValue)
	{
		return getTimeAttributeNS(element, qname.getNamespace(), qname.getLocalName(), addEpoch, defaultValue);
	}

	// ___________________________________________________________________________________________________________________
	// Bits: Enums

	public static <E extends Enum<?> & XMLEnum<E> & HasFromOrdinal<E>> void setAttributeNS(Element element, //
	                                                                                       Namespace ns, //
	                                                                                       String localName, //
	                                                                                       E value //
	)
	{
		if (value != null)
		{
			// The ordinal is stored instead of the enum's name, so reordering enum constants
			// changes the meaning of values already written.
			XMLUtil.setAttributeNS(element, ns, localName, value.ordinal());
		}
	}

	public static <E extends Enum<?> & XMLEnum<E> & HasFromOrdinal<E>> void setAttributeNS(Element element, //
	                                                                                       QName qname, //
	                                                                                       E value //
	)
	{
		setAttributeNS(element, qname.getNamespace(), qname.getLocalName(), value);
	}

	public static <E extends Enum<?> & XMLEnum<E> & HasFromOrdinal<E>> void setAttributeNS(Element element, //
	                                                                                       Namespace ns, //
	                                                                                       String localName, //
	                                                                                       E value, //
	                                                                                       E skipIfEqualsAtIn //
	)
	{
		// Enum constants are singletons, so the reference comparison is an equality test; a null
		// value is never written.
		if (value != null && value != skipIfEqualsAtIn)
		{
			setAttributeNS(element, ns, localName, value);
		}
	}

	public static <E extends Enum<?> & XMLEnum<E> & HasFromOrdinal<E>> void setAttributeNS(Element element, //
	                                                                                       QName qname, //
	                                                                                       E value, //
	                                                                                       E skipIfEqualsAtIn //
	)
	{
		setAttributeNS(element, qname.getNamespace(), qname.getLocalName(), value, skipIfEqualsAtIn);
	}

	@SuppressWarnings("unchecked")
	public static <E extends Enum<?> & XMLEnum<E> & HasFromOrdinal<E>> E getAttributeNS(Element element, //
	                                                                                    Namespace ns, //
	                                                                                    String localName, //
	                                                                                    E defaultValue //
	)
	{
		// defaultValue is dereferenced here, so it must not be null; its ordinal is also used when
		// the attribute is absent.
		int ordinal = XMLUtil.getIntegerAttributeNS(element, ns, localName, defaultValue.ordinal());
		// The default constant provides fromOrdinal, which turns the stored int back into a
		// constant of the same enum type.
		return ((HasFromOrdinal<E>) defaultValue).fromOrdinal(ordinal);
	}

	public static <E extends Enum<?> & XMLEnum<E> & HasFromOrdinal<E>> E getAttributeNS(Element element, //
	                                                                                    QName qname, //
	                                                                                    E defaultValue //
	)
	{
		return getAttributeNS(element, qname.getNamespace(), qname.getLocalName(), defaultValue);
	}

	// ___________________________________________________________________________________________________________________

	public static void setUriAttributeNS(Element element, Namespace ns, String localName, String uriValue)
	{
		// ConciseURI masks the URI with the current atom map; when no request context is bound,
		// that map is null.
		XMLUtil.setAttributeNS(element, ns, localName, ConciseURI.toAtomized(getAtomizedStrings(), uriValue));
	}

	public static void setUriAttributeNS(Element element, QName qname, String uriValue)
	{
		setUriAttributeNS(element, qname.getNamespace(), qname.getLocalName(), uriValue);
	}

	public static String getUriAttributeNS(Element element, Namespace ns, String localName)
	{
		// The masked attribute text is unmasked with the map current at read time, which must
		// match the one used when writing.
		return ConciseURI.fromAtomized(getAtomizedStrings(), XMLUtil.getAttributeNS(element, ns, localName));
	}

	public static String getUriAttributeNS(Element element, QName qname)
	{
		return getUriAttributeNS(element, qname.getNamespace(), qname.getLocalName());
	}

	// ___________________________________________________________________________________________________________________

	public static void setUriText(Element element, String uriValue)
	{
		// An undefined URI leaves the element untouched, so no empty text node is created.
		if (StringUtil.isDefined(uriValue))
		{
			XMLUtil.setText(element, ConciseURI.toAtomized(getAtomizedStrings(), uriValue));
		}
	}

	public static String getUriText(Node node)
	{
		// getText is the inherited XMLUtil helper; its text is unmasked the same way as URI
		// attributes.
		return ConciseURI.fromAtomized(getAtomizedStrings(), getText(node));
	}

	// ___________________________________________________________________________________________________________________
	// Bits: Simple String values wrapped by a node

	public static Element setNS(Element element, Namespace ns, String localName, String value)
	{
		// Only the text is atomized; the child element's namespace and local name are written as
		// given.
		return XMLUtil.setNS(element, ns, localName, toAtom(value));
	}

	public static Element setNS(Element element, QName qname, String value)
	{
		return setNS(element, qname.getNamespace(), qname.getLocalName(), value);
	}

	public static Element setUriNS(Element element, Namespace ns, String localName, String value)
	{
		// URIs use the ConciseURI masked form instead of the plain atom map, matching getUriNS on
		// the read side.
		return XMLUtil.setNS(element, ns, localName, ConciseURI.toAtomized(getAtomizedStrings(), value));
	}

	public static Element setUriNS(Element element, QName qname, String value)
	{
		return setUriNS(element, qname.getNamespace(), qname.getLocalName(), value);
	}

	public static String getNS(Element parent, Namespace ns, String localName)
	{
		// XMLUtil.getNS returns the child's raw text, which is then resolved back from its atom.
		return fromAtom(XMLUtil.getNS(parent, ns, localName));
	}

	public static String getNS(Element parent, QName qname)
	{
		return getNS(parent, qname.getNamespace(), qname.getLocalName());
	}

	public static String getUriNS(Element parent, Namespace ns, String localName)
	{
		// Pairs with setUriNS; a value written with setNS would be decoded with the wrong scheme
		// here.
		return ConciseURI.fromAtomized(getAtomizedStrings(), XMLUtil.getNS(parent, ns, localName));
	}

	public static String getUriNS(Element parent, QName qname)
	{
		return getUriNS(parent, qname.getNamespace(), qname.getLocalName());
	}

	// ___________________________________________________________________________________________________________________
	// Bits: collections

	public static void setAllNS(Element element, Namespace ns, String localName, Collection<? extends String> values)
	{
		// The whole collection is atomized in one call, and the result replaces the original only
		// when a request context exists.
		XMLUtil.setAllNS(element, ns, localName, toAtoms(values));
	}

	public static void setAllNS(Element element, QName qname, Collection<? extends String> values)
	{
		setAllNS(element, qname.getNamespace(), qname.getLocalName(), values);
	}

	public static void setAllUriNS(Element element, Namespace ns, String localName, Collection<? extends String> values)
	{
		// convert uris to their masked form
		if (!CollectionUtil.isEmpty(values))
		{
			// A new list is built so the caller's collection is not modified; iteration order is
			// kept, so the written order matches the input.
			Collection<String> newValues = new ArrayList<String>(values.size());
			for (String value : values)
			{
				newValues.add(ConciseURI.toAtomized(getAtomizedStrings(), value));
			}
			// Null or empty input skips conversion and reaches XMLUtil.setAllNS unchanged.
			values = newValues;
		}

		// write the masked values
		XMLUtil.setAllNS(element, ns, localName, values);
	}

	public static void setAllUriNS(Element element, QName qname, Collection<? extends String> values)
	{
		setAllUriNS(element, qname.getNamespace(), qname.getLocalName(), values);
	}

	public static Collection<? extends String> getAllNS(Element element, Namespace ns, String localName)
	{
		// Each value read is resolved from its atom as a group, mirroring setAllNS.
		return fromAtoms(XMLUtil.getAllNS(element, ns, localName));
	}

	public static Collection<? extends String> getAllNS(Element element, QName qname)
	{
		return getAllNS(element, qname.getNamespace(), qname.getLocalName());
	}

	public static Collection<? extends String> getAllUriNS(Element element, Namespace ns, String localName)
	{
		// get the masked values
		Collection<? extends String> values = XMLUtil.getAllNS(element, ns, localName);

		// convert masked values back to uris
		if (!CollectionUtil.isEmpty(values))
		{
			// Each masked value is unmasked into a new list in the order XMLUtil returned them.
			Collection<String> newValues = new ArrayList<String>(values.size());
			for (String value : values)
			{
				newValues.add(ConciseURI.fromAtomized(getAtomizedStrings(), value));
			}
			values = newValues;
		}
		// When nothing was found, the collection from XMLUtil is returned as it is.
		return values;
	}

	public static Collection<? extends String> getAllUriNS(Element element, QName qname)
	{
		return getAllUriNS(element, qname.getNamespace(), qname.getLocalName());
	}

	// ___________________________________________________________________________________________________________________
	// Bits: time functions

	/**
	 * Convert the timestamp to a base64 XML string, or null if it equals skipIfEpoch or is zero
	 */
	protected static String toXmlTime(long time, long skipIfEpoch)
	{
		// No epoch is subtracted, so the stored number is the raw timestamp.
		return toXmlTime(time, 0, skipIfEpoch);
	}

	protected static String toXmlTime(long time, long subtractEpoch, long skipIfEpoch)
	{
		// A zero offset is also skipped: it has no non-zero bytes to encode, and a reader then
		// falls back to its default instead. A time equal to skipIfEpoch is compared before
		// subtraction.
		if (time != skipIfEpoch && (time - subtractEpoch) != 0)
		{
			// For example, an offset of 1000 gives eight bytes whose last two hold the value and
			// whose first six are zero.
			byte[] timeBytes = NumberUtil.longToBytes(time - subtractEpoch);
			int timeOffset = 0;
			// get rid of leading zero ranges on the byte array starting with the high end
			while ((timeOffset < timeBytes.length) && timeBytes[timeOffset] == 0)
			{
				// In that example the loop stops at index 6, the first non-zero byte.
				timeOffset++;
			}
			if (timeOffset == 0)
			{
				// A negative offset has a non-zero first byte, so all eight bytes are encoded and
				// the sign survives the round trip.
				return Base64Url.encode(timeBytes);
			}
			else if (timeOffset < timeBytes.length)
			{
				// The 1000 example keeps only its last two bytes, which is what makes the encoded
				// string short.
				timeBytes = Arrays.copyOfRange(timeBytes, timeOffset, timeBytes.length);

				return Base64Url.encode(timeBytes);
			}
		}
		// Reached when the time is skipped or the offset is zero, so callers get null rather than
		// an encoding of zero.
		return null;
	}

	protected static long fromXmlTime(String base64, long defaultValue)
	{
		// Zero epoch matches toXmlTime(long, long), which subtracts nothing.
		return fromXmlTime(base64, 0, defaultValue);
	}

	protected static long fromXmlTime(String base64, long addEpoch, long defaultValue)
	{
		if (StringUtil.isDefined(base64))
		{
			try
			{
				// Base64Url decoding of a malformed string is expected to throw
				// IllegalArgumentException, caught below.
				byte[] timeBytes = Base64Url.decode(base64);
				if (timeBytes.length < 0 || timeBytes.length > 8)
				{
					// More than eight bytes cannot fit a long, so the value is treated as
					// unreadable rather than truncated.
					return defaultValue;
				}
				if (timeBytes.length < 8)
				{
					// pad out with zeros
					byte[] newBytes = new byte[8];
					Arrays.fill(newBytes, (byte) 0);
					for (int i = 0; i < timeBytes.length; i++)
					{
						// The decoded bytes are placed at the end of the eight-byte buffer,
						// undoing the trimming in toXmlTime; two bytes land at indexes 6 and 7.
						newBytes[i + (8 - timeBytes.length)] = timeBytes[i];
					}
					timeBytes = newBytes;
				}
				long time = NumberUtil.longFromBytes(timeBytes);
				// addEpoch restores what subtractEpoch removed when writing, so both sides must
				// agree on it.
				return time + addEpoch;
			}
			catch (IllegalArgumentException ex)
			{
				// Malformed input falls back to the default instead of failing the whole read.
				return defaultValue;
			}
		}
		return defaultValue;
	}

	// ___________________________________________________________________________________________________________________
	// Bits: managing the strings atom map

	protected static AtomizedStrings getAtomizedStrings()
	{
		// The atom map is per request, taken from the thread-local context, so these helpers only
		// apply it on a thread that has a context bound.
		OSPRequestContext ctx = OSPRequestContext.getThreadLocal();

		if (ctx != null)
		{
			return ctx.getAtomizedStrings();
		}
		// A null result makes the string helpers pass values through unchanged.
		return null;
	}

	protected static String toAtom(String value)
	{
		String atom = value;
		AtomizedStrings strings = getAtomizedStrings();

		if (strings != null)
		{
			// The mapping is done by the request's AtomizedStrings, which the matching fromAtom
			// call must also use.
			atom = strings.toAtom(value);
		}
		return atom;
	}

	protected static Collection<? extends String> toAtoms(Collection<? extends String> values)
	{
		Collection<? extends String> atoms = values;
		AtomizedStrings strings = getAtomizedStrings();

		if (strings != null)
		{
			// With no context, the input collection itself is returned, not a copy.
			atoms = strings.toAtoms(values);
		}
		return atoms;
	}

	protected static String fromAtom(String atom)
	{
		String value = atom;
		AtomizedStrings strings = getAtomizedStrings();

		if (strings != null)
		{
			// Without a map, the atom is returned as the value, so strings written as atoms come
			// back encoded.
			value = strings.fromAtom(atom);
		}
		return value;
	}

	protected static Collection<? extends String> fromAtoms(Collection<? extends String> atoms)
	{
		Collection<? extends String> values = atoms;
		AtomizedStrings strings = getAtomizedStrings();

		if (strings != null)
		{
			// Mirrors toAtoms: resolution applies only when the current thread has a request
			// context.
			values = strings.fromAtoms(atoms);
		}
		return values;
	}
}
