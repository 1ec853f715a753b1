// Replaces outside code: the library's settings for writing XML, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

/**
 * Settings for {@link XMLUtil#toStream(org.w3c.dom.Node, java.io.OutputStream, XmlSerializationConfig)};
 * the setters return this for chaining. Defaults: no indent, with declaration, redundant
 * namespace declarations removed, UTF-8.
 */
public class XmlSerializationConfig
{
	private boolean m_indent;

	private boolean m_omitDeclaration;

	private boolean m_cleanupNamespaceDecls = true;

	private String m_encoding = "UTF-8";

	public XmlSerializationConfig indent(boolean indent)
	{
		m_indent = indent;
		return this;
	}

	public XmlSerializationConfig omitDeclaration(boolean omit)
	{
		m_omitDeclaration = omit;
		return this;
	}

	public XmlSerializationConfig cleanupNamespaceDecls(boolean cleanup)
	{
		m_cleanupNamespaceDecls = cleanup;
		return this;
	}

	public XmlSerializationConfig encoding(String encoding)
	{
		m_encoding = encoding == null ? "UTF-8" : encoding;
		return this;
	}

	/** Sets the character encoding of the output; null means UTF-8. */
	public XmlSerializationConfig encoding(java.nio.charset.Charset encoding)
	{
		return encoding(encoding == null ? null : encoding.name());
	}

	public boolean isIndent()
	{
		return m_indent;
	}

	public boolean isOmitDeclaration()
	{
		return m_omitDeclaration;
	}

	public boolean isCleanupNamespaceDecls()
	{
		return m_cleanupNamespaceDecls;
	}

	public String getEncoding()
	{
		return m_encoding;
	}
}
