/*
 * Decides once, in the constructor, whether the configuration lives inside the web application or
 * in an external context reported by ExternalResourcesSupportFactory. It records the context
 * directory that holds WEB-INF and derives WEB-INF/conf under it. The state is then fixed and is
 * reported as a JSON object, as XML attributes or as one line of text.
 */
package internal.osp.framework.config;

import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Where the configuration of the web application lives: inside the web
 * application, or in an external context (a jar file or a directory); the
 * context directory holds <code>WEB-INF/conf</code>.
 */
public class ConfigurationLocator implements HasToResponseTypes {
    /**
     * Whether the configuration is inside the web application.
     */
    public enum ConfigurationSource {
        INTERNAL,
        EXTERNAL
    }

    private final ConfigurationSource m_source;
    /**
     * Null for an internal configuration, so it is null exactly when m_externalFile is.
     */
    private final ExternalResourcesSupport.ExternalSource m_externalSource;
    /**
     * For an internal configuration this is the parent of the WEB-INF directory; for example
     * /app/WEB-INF gives /app.
     */
    private final File m_contextDir;
    private final File m_externalFile;

    /**
     * Constructor.
     *
     * @param webInfDir WEB-INF directory of the web application
     */
    public ConfigurationLocator(File webInfDir) {
        // A non-null file from the factory is what selects the external source.
        File external = ExternalResourcesSupportFactory.getExternalContextFile();
        if (external == null) {
            m_source = ConfigurationSource.INTERNAL;
            m_externalSource = null;
            m_externalFile = null;
            m_contextDir = webInfDir.getParentFile();
        } else {
            m_source = ConfigurationSource.EXTERNAL;
            m_externalFile = external;
            // Anything that is not a directory, including a path that does not exist, counts as
            // FILE.
            m_externalSource = external.isDirectory() ? ExternalResourcesSupport.ExternalSource.DIRECTORY
                    : ExternalResourcesSupport.ExternalSource.FILE;
            // The context directory comes separately from the factory and is not derived from
            // m_externalFile.
            m_contextDir = ExternalResourcesSupportFactory.getExternalContextDir();
        }
    }

    public ConfigurationSource getSource() {
        return m_source;
    }

    /**
     * Returns the kind of external context.
     *
     * @return kind, or <code>null</code> for an internal configuration
     */
    public ExternalResourcesSupport.ExternalSource getExternalSource() {
        return m_externalSource;
    }

    /**
     * Returns the directory holding <code>WEB-INF/conf</code>.
     *
     * @return context directory
     */
    public File getContextDir() {
        return m_contextDir;
    }

    /**
     * Returns the configuration directory (<code>WEB-INF/conf</code>).
     *
     * @return directory
     */
    public File getConfDir() {
        // Builds a new File on each call; for example context /app gives /app/WEB-INF/conf. If the
        // context is null, the File constructor ignores the null parent, so the result is the
        // relative path WEB-INF/conf.
        return new File(new File(m_contextDir, "WEB-INF"), "conf");
    }

    @Override
    public void toJson(JSONHandler handler) throws IOException {
        handler.startObject();
        handler.name("source").stringValue(m_source.name());
        // Both external fields are set together in the constructor, so checking one covers the
        // other.
        if (m_externalSource != null) {
            handler.name("externalSource").stringValue(m_externalSource.name());
            handler.name("externalFile").stringValue(m_externalFile.getAbsolutePath());
        }
        // String.valueOf copes with a null context directory, which can come from getParentFile,
        // and writes the text "null".
        handler.name("contextDir").stringValue(String.valueOf(m_contextDir));
        // getAbsolutePath resolves a relative path against the working directory.
        handler.name("confDir").stringValue(getConfDir().getAbsolutePath());
        handler.endObject();
    }

    @Override
    public void toXml(XMLStreamWriter writer) throws XMLStreamException {
        // The element is named resourceMap, not after this class.
        writer.writeStartElement("resourceMap");
        writer.writeAttribute("source", m_source.name());
        if (m_externalSource != null) {
            writer.writeAttribute("externalSource", m_externalSource.name());
            writer.writeAttribute("externalFile", m_externalFile.getAbsolutePath());
        }
        writer.writeAttribute("contextDir", String.valueOf(m_contextDir));
        writer.writeAttribute("confDir", getConfDir().getAbsolutePath());
        writer.writeEndElement();
    }

    @Override
    public String toText() {
        // The external part is left out when internal, giving for example "source=INTERNAL,
        // context=/app, conf=/app/WEB-INF/conf".
        return "source=" + m_source + (m_externalSource == null ? "" : ", external=" + m_externalFile)
                + ", context=" + m_contextDir + ", conf=" + getConfDir();
    }

    @Override
    public String toString() {
        // Same text as toText, so logging the object shows its locations.
        return toText();
    }
}
