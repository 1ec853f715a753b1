package internal.osp.oidp.service.oauth2.token;

import internal.atlaslite.jcce.io.HasMark;
import internal.atlaslite.jcce.io.HasTruncate;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;

/**
 * This class is meant to add a few methods to a common JCCE BinaryOutputStream
 * which are needed for the OAuth2 optimized token format.
 * 
 * The "mark", "reset", "truncate" and "position" methods are simply
 * called on the underlying MemoryOutputStream object.
 */
class TokenOutputStream extends BinaryOutputStream implements HasMark, HasTruncate {

	TokenOutputStream(MemoryOutputStream out) {
		super(out);
	}
	
	/**
	 * Writes a short string (limited to 0xFFFF bytes once UTF-8 encoded) in UTF-8 serialized form.
	 * 
	 * @param value The string to write. If null or empty, writes two null bytes.
	 * 
	 * @throws IOException
	 */
	public void writeShortLenString(String value) throws IOException {
		// The length prefix counts the UTF-8 bytes that follow, as readShortLenString reads them.
		if (StringUtil.isDefined(value)) {
			byte[] bytes = StringUtil.toUTF8Bytes(value);
			// Checked before any byte is written, so a rejected string leaves the stream
			// untouched.
			if (bytes.length > 0xFFFF)
				throw new IllegalArgumentException("String length is too long to represent in two bytes (" + bytes.length + ").");
			writeShort(bytes.length);
			write(bytes);
		} else 
			writeShort(0);
	}
	
	/**
	 * Writes an octet string (limited to 0xFF bytes) prefaced by a single byte holding the length of the string.
	 * 
	 * @param value The octet string to write. If null or empty, writes one null byte.
	 * 
	 * @throws IOException
	 */
	public void writeByteLenOctetString(byte[] value) throws IOException {
		// Null and empty both encode as a single zero byte, so a reader cannot tell them apart.
		if (value != null && value.length > 0) {
			// Maximum is 255 bytes; 256 would wrap to zero in the one-byte prefix.
			if (value.length > 0xFF)
				throw new IllegalArgumentException("Octet string length is too long to represent in one byte (" + value.length + ").");
			// write(int) emits only the low eight bits, so the range check above is what keeps the
			// prefix exact.
			write(value.length);
			write(value);
		} else 
			write(0);
	}
	
	/**
	 * Writes an octet string (limited to 0xFFFF bytes) prefaced by two bytes containing the length of
	 * the string in network byte order.
	 * 
	 * @param value The octet string to write. If null or empty, writes two null bytes.
	 * 
	 * @throws IOException
	 */
	public void writeShortLenOctetString(byte[] value) throws IOException {
		if (value != null && value.length > 0) {
			// Maximum is 65535 bytes; writeShort keeps only the low sixteen bits.
			if (value.length > 0xFFFF)
				throw new IllegalArgumentException("Octet length is too long to represent in two bytes (" + value.length + ").");
			writeShort(value.length);
			write(value);
		} else
			writeShort(0);
	}
	
	/**
	 * These casts rely on the constructor only accepting a MemoryOutputStream.
	 */
	public void truncate(long size) throws IOException {
		((MemoryOutputStream)out).truncate(size);	
	}

	public void mark() {
		((MemoryOutputStream)out).mark();	
		
	}

	public void reset() throws IOException {
		((MemoryOutputStream)out).reset();	
		
	}

	/**
	 * Position counts bytes written to the underlying memory stream, so it can be saved before a
	 * field and used with truncate to drop it.
	 */
	public long position() {
		return ((MemoryOutputStream)out).position();
	}

}
