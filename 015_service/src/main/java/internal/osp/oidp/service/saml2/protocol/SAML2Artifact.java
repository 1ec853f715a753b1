package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;

/**
 * SAML 2.0 artifact.
 */
public abstract class SAML2Artifact
            implements HasBuildString
{
    /**
     * Get the instance from an artifact representation.
     *
     * @param artifact
     *            the artifact representation
     * @return the converted instance
     * @throws IllegalArgumentException
     *             if malformed
     */
    public static SAML2Artifact fromArtifact(String artifact) throws IllegalArgumentException
    {
        final byte[] bytes;
        try
        {
            bytes = Base64Util.decode(artifact);
        }
        catch (final IllegalArgumentException e)
        {
            // Decoding failures are rethrown as IllegalArgumentException so callers handle one
            // exception type for every malformed artifact.
            throw new IllegalArgumentException("Invalid Base64-encoding for artifact", e);
        }
        try (final MemoryInputStream memoryStream = new MemoryInputStream(bytes))
        {
            try (final BinaryInputStream binaryStream = new BinaryInputStream(memoryStream))
            {
                // The type code is read as an unsigned 16-bit value, so 0xFFFF becomes 65535 and
                // never a negative number.
                final int type = binaryStream.readShort() & 0xffff;
                switch (type)
                {
                    case TYPE_4:
                        // The second unsigned short is the endpoint index; the remaining 40 bytes
                        // are left for the type 4 reader.
                        return SAML2ArtifactType4.fromStream(binaryStream.readShort() & 0xffff, binaryStream);
                    default:
                        throw new IllegalArgumentException(
                                    "Unsupported SAML 2.0 artifact type 0x" + Integer.toString(type, 16));
                }
            }
        }
        catch (final IOException e)
        {
            // A truncated stream surfaces here as an IOException and is reported as a malformed
            // artifact, not as an I/O fault.
            throw new IllegalArgumentException("Invalid SAML 2.0 artifact", e);
        }
    }

    /**
     * Constructor.
     *
     * @param typeCode
     *            the artifact type code
     * @param endpointIndex
     *            the endpoint index
     */
    protected SAML2Artifact(int typeCode, int endpointIndex)
    {
        m_typeCode = typeCode;
        m_endpointIndex = endpointIndex;
    }

    /**
     * Write the artifact-specific representation to a binary stream.
     *
     * @param stream
     *            the stream to write to
     * @throws IOException
     *             if an error occurs
     */
    protected abstract void toArtifact(BinaryOutputStream stream) throws IOException;

    /**
     * Get the short artifact representation of this instance.
     *
     * @return the short artifact representation of this instance
     */
    public String toArtifact()
    {
        final byte[] bytes;
        try (final MemoryOutputStream memoryStream = new MemoryOutputStream(64))
        {
            try (final BinaryOutputStream binaryStream = new BinaryOutputStream(memoryStream))
            {
                // Layout is type code, endpoint index, then the subclass payload; fromArtifact
                // reads the fields back in this same order.
                binaryStream.writeShort(getTypeCode());
                binaryStream.writeShort(getEndpointIndex());
                toArtifact(binaryStream);
            }
            // The buffer is read after the binary stream is closed so that anything it buffered
            // has been written to memory.
            bytes = memoryStream.toByteArray();
        }
        catch (final IOException e)
        {
            // Writing to memory is not expected to fail, so this is treated as a programming error
            // rather than bad input.
            throw new IllegalStateException("Unexpected error creating artifact representation", e);
        }
        return Base64Util.encode(bytes);
    }

    /**
     * Get the type code of this instance.
     *
     * @return the type code of this instance
     */
    public int getTypeCode()
    {
        return m_typeCode;
    }

    /**
     * Get the ArtifactResolutionService endpoint index.
     *
     * @return the ArtifactResolutionService endpoint index
     */
    public int getEndpointIndex()
    {
        return m_endpointIndex;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indentLevel)
    {
        StringUtil.toStringSimpleClass(builder, this, indentLevel);
        StringUtil.toString(builder, "Type", getTypeCode(), indentLevel + 1);
        StringUtil.toString(builder, "Endpoint index", getEndpointIndex(), indentLevel + 1);
        return builder;
    }

    @Override
    public final String toString()
    {
        // Final so every subclass prints through buildString, which subclasses extend instead.
        return buildString(new StringBuilder(256), 0).toString();
    }

    /** Artifact type 0x0004. */
    public static final int TYPE_4 = 0x0004;

    private final int m_typeCode;
    private final int m_endpointIndex;
}
