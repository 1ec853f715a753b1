/*
 * Builds and parses SAML artifacts: the type-code bytes 0x00 0x01, a 20-byte source ID and a
 * 20-byte assertion handle, Base64-encoded as one string. Instances are created only by
 * parseArtifact, which keeps the original string and splits out both byte arrays. getArtifact
 * returns that string, or builds it with the static createArtifact when it is unset. Base64 forms
 * of the two parts are computed on first request and then cached.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.HexUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 
 *         <p>
 *         <code>
 *         <b>typecode</b>   := byte(0) byte(1)
 *         <b>sourceID</b>   := <i>A 20-byte sequence of bytes</i>
 *         <b>assertionHandle</b> := <i>A 20-byte sequence of bytes</i>
 *         
 *         <b>typeCodeFormat</b> := typecode sourceID assertionHandle
 *         <b>SAMLartifact</b>   := Base64-Encoding(typeCodeFormat)
 *         </code>
 * 
 */
public class SAMLArtifact {

	/**
	 * Raw source ID bytes, from which the hex and Base64 getters derive their values.
	 */
	private byte[] m_sourceID;
	
	private byte[] m_assertionHandle;
	
	private String m_b64SourceID = null;
	private String m_b64AssertionHandle = null;
	
	/**
	 * Complete Base64 artifact, set by parseArtifact or built lazily by getArtifact.
	 */
	private String m_artifactData = null;
	
	private SAMLArtifact(final String b64ArtifactData, final byte[] sourceId, final byte[] assertionHandle) {
		this(sourceId, assertionHandle);
		m_artifactData = b64ArtifactData;
	}
	
	private SAMLArtifact(final byte[] sourceId, final byte[] assertionHandle) {
		m_sourceID = sourceId;
		m_assertionHandle = assertionHandle;
	}
	
	
	public String getArtifact(NIDPAuthenticationService service) throws Exception {
		
		if (m_artifactData == null) {
			
			createArtifact(service);
		}
		
		return m_artifactData;
	}

	public byte[] getSourceID() {
		return m_sourceID;
	}
	
	public String getHexSourceID() {
		return HexUtil.bytesToHex(m_sourceID);
	}
	
	public String getB64SourceID(){
		if(m_b64SourceID == null){
			m_b64SourceID = Base64Util.encode(m_sourceID);
		}
		
		return m_b64SourceID;
	}

	public byte[] getAssertionHandle() {
		return m_assertionHandle;
	}
	
	public String getB64AssertionHandle(){
		if(m_b64AssertionHandle == null){
			
			m_b64AssertionHandle = Base64Util.encode(m_assertionHandle);
		}
		
		return m_b64AssertionHandle;
	}
	
	
	public static SAMLArtifact parseArtifact(final NIDPAuthenticationService service, final String b64ArtifactData) throws CoreException {
		
		byte[] decoded = decode(b64ArtifactData);
		
		byte[] sourceID = new byte[20];
		byte[] assertionHandle = new byte[20];
		
		
		// Only a length under 42 (2 + 20 + 20) is rejected, and any bytes after the first 42 are
		// ignored.
		if (decoded.length < 42) {
			throw new CoreException("Invalid SAML Artifact, the SAML Artifact must be 42 bytes in length: "+ decoded.length);
		}else{
			
			// Big-endian type code: bytes 0x00 0x01 give 1 + (0 << 8) = 1, the only value
			// accepted.
			short typeCode = (short) (decoded[1] + (decoded[0] << 8));
			
			if (typeCode != 1) {
				throw new CoreException("Invalid SAML Artifact: type code must be SAML (0x0001)");
			}
			
			// The source ID is decoded bytes 2 to 21, and the handle is bytes 22 to 41.
			System.arraycopy(decoded, 2, sourceID, 0, 20);
			System.arraycopy(decoded, 22, assertionHandle, 0, 20);
		}
		
		return new SAMLArtifact(b64ArtifactData, sourceID, assertionHandle);
	}
	
	private void createArtifact(final NIDPAuthenticationService service) throws Exception {
		m_artifactData = createArtifact(service, m_sourceID, m_assertionHandle);
	}
	
	/**
	 * Takes both parts as Base64 and decodes them before building the same byte layout.
	 */
	public static String createArtifact(final NIDPAuthenticationService service, final String b64SourceId, final String b64AssertionHandle) throws Exception {
		return createArtifact(service, decode(b64SourceId), decode(b64AssertionHandle));
	}
	
	private static byte[] decode(String b64String) {
		return Base64Util.decode(b64String);
	}

	/**
	 * writeShort emits the type code high byte first, then the whole source ID and exactly the
	 * first 20 handle bytes. The stream writes only to memory, so any IOException is simply
	 * wrapped in a CoreException.
	 */
	public static String createArtifact(NIDPAuthenticationService service, byte[] sourceID, byte[] assertionHandle) throws CoreException {
		
		MemoryOutputStream out = new MemoryOutputStream();
	    try(DataOutputStream stream = new DataOutputStream(out)) {
			stream.writeShort(1); 	// Artifact type code 0x0001
	    	stream.write(sourceID); 
	    	stream.write(assertionHandle, 0, 20);
		} catch (final IOException e) {
			throw new CoreException("Unexpected error writing artifact type", e);
		}
	    
	    return Base64Util.encode(out.toByteArray());
	}

}
