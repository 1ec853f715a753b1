// Replaces outside code: the media types (RFC 6838) of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.xml.XMLEnum;

import java.util.Locale;

/**
 * The media types that the program reads and writes, each with its kind ({@link Type}).
 * {@link #fromString(String)} reads a Content-Type or Accept value (parameters ignored) and gives
 * {@link #UNSUPPORTED} for any other type.
 */
public enum MediaType implements XMLEnum<MediaType>
{
    UNSUPPORTED(null, Type.UNSUPPORTED),
    TEXT_PLAIN("text/plain", Type.TEXT),
    TEXT_HTML("text/html", Type.HTML),
    TEXT_XML("text/xml", Type.XML),
    APPLICATION_XML("application/xml", Type.XML),
    APPLICATION_SOAP_XML("application/soap+xml", Type.XML),
    APPLICATION_JSON("application/json", Type.JSON),
    APPLICATION_JWK("application/jwk+json", Type.JSON),
    APPLICATION_JWK_SET("application/jwk-set+json", Type.JSON),
    APPLICATION_JWT("application/jwt", Type.JWT),
    APPLICATION_AT_JWT("application/at+jwt", Type.JWT),
    APPLICATION_FORM_URLENCODED("application/x-www-form-urlencoded", Type.FORM),
    MULTIPART_FORMDATA("multipart/form-data", Type.MULTIPART),
    APPLICATION_OCTET_STREAM("application/octet-stream", Type.BINARY),
    APPLICATION_ZIP("application/zip", Type.ZIP),
    APPLICATION_X_JAR("application/x-jar", Type.ZIP),
    APPLICATION_X_JAVA_KEYSTORE("application/x-java-keystore", Type.BINARY),
    APPLICATION_X_PEM_FILE("application/x-pem-file", Type.TEXT),
    APPLICATION_PKIX_CERT("application/pkix-cert", Type.BINARY),
    APPLICATION_PKIX_CRL("application/pkix-crl", Type.BINARY),
    APPLICATION_OCSP_REQUEST("application/ocsp-request", Type.BINARY),
    APPLICATION_OCSP_RESPONSE("application/ocsp-response", Type.BINARY);

    /** The kind of content of a media type. */
    public enum Type
    {
        UNSUPPORTED, TEXT, HTML, XML, JSON, JWT, FORM, MULTIPART, BINARY, ZIP
    }

    private final String m_contentType;
    private final Type   m_type;

    MediaType(String contentType, Type type)
    {
        m_contentType = contentType;
        m_type = type;
    }

    public Type getType()
    {
        return m_type;
    }

    /** The {@code type/subtype} text (null for UNSUPPORTED). */
    public String toContentType()
    {
        return m_contentType;
    }

    @Override
    public MediaType[] enumValues()
    {
        return values();
    }

    public String toXml()
    {
        return (m_contentType != null) ? m_contentType : "unsupported";
    }

    /** The media type of the XML form; this one when it names none. */
    public MediaType fromXml(String xml)
    {
        MediaType type = fromString(xml);
        return (type != UNSUPPORTED) ? type : this;
    }

    /** The media type of a Content-Type or Accept value, or UNSUPPORTED. */
    public static MediaType fromString(String value)
    {
        return fromString(value, UNSUPPORTED);
    }

    /** The media type of a Content-Type or Accept value, or the default when it names none known. */
    public static MediaType fromString(String value, MediaType defaultType)
    {
        if (value == null)
        {
            return defaultType;
        }
        int semi = value.indexOf(';');
        String name = ((semi >= 0) ? value.substring(0, semi) : value).trim().toLowerCase(Locale.ROOT);
        for (MediaType type : values())
        {
            if (name.equals(type.m_contentType))
            {
                return type;
            }
        }
        if (name.equals("application/x-zip-compressed") || name.equals("application/java-archive"))
        {
            return APPLICATION_ZIP;
        }
        return defaultType;
    }

    /** The charset parameter of a Content-Type value, or null. */
    public static String getCharsetParameter(String contentType)
    {
        if (contentType == null)
        {
            return null;
        }
        for (String parameter : contentType.split(";"))
        {
            int eq = parameter.indexOf('=');
            if ((eq > 0) && parameter.substring(0, eq).trim().equalsIgnoreCase("charset"))
            {
                String charset = parameter.substring(eq + 1).trim();
                if (charset.length() >= 2 && charset.startsWith("\"") && charset.endsWith("\""))
                {
                    charset = charset.substring(1, charset.length() - 1);
                }
                return charset;
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        return toXml();
    }
}
