package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.content.ZipContent;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XPathCollections;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.CFGOUtil;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.system.SystemHandlerUtil;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Properties;
import java.util.zip.ZipEntry;

import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility methods for tenant handlers.
 *
 */
public abstract class TenantHandlerUtil {

    /**
     * XPath template selecting the tenant reference child element for a
     * tenant identifier.
     */
    private static final String TEMPLATE_TENANT_REF_XPATH =
        "child::" + CFGOReference.getFactory().getQName().toString() +
            "[@type=''" + ReferenceType.TENANT.toXml() + "'' and " +
        "@refId=''{0}'']";

    /**
     * Returns the path for a potential tenant reference XML file in
     * zip files.
     *
     * @param tenantId Tenant identifier the path is being calculated for.
     *
     * @return Tenant reference XML path.
     */
    public static String getTenantRefXmlZipPath(String tenantId) {
        // The file name is appended straight to the tenant config zip path, so that path must end
        // with a separator.
        return new StringBuilder(SystemHandlerUtil.getTenantConfigZipPath(
                tenantId)).append("tenantref.xml").toString();
    }

    /**
     * Tries to find tenant configuration reference XML in zip data. This method
     * tries to find tenantref.xml in the zip data in the known location, but
     * failing that does some searching and pulling out of a child element of
     * the ospcfg.xml main system configuration element.
     *
     * @param configurationCache Configuration cache.
     * @param zipData Zip data to search in.
     * @param tenantId Tenant identifier to extract.
     * @param messageBuilder Log message builder.
     * @param indentLevel Log message indent level.
     *
     * @return Tenant configuration reference, or null if one cannot be found.
     *
     * @throws CoreRequestException The system or tenant reference XML
     * included in the zip data is invalid.
     */
    public static CFGOReference getReferenceFromZip(
            OSPConfigurationCache configurationCache, ZipContent zipData,
            String tenantId, LogMessageBuilder messageBuilder, int indentLevel)
                throws CoreRequestException {

        ZipEntry referenceXmlEntry = null;

        //
        // Scan the zip tree to see what is there.
        //
        final String referenceEntryPath = getTenantRefXmlZipPath(tenantId);

        for (ZipEntry entry : zipData.getEntries()) {
            // The match uses endsWith on the normalized entry name, so the file is found below any
            // leading folder in the zip. The first matching entry wins.
            if (FileUtil.normalizePath(entry.getName()).endsWith(
                    referenceEntryPath)) {
                referenceXmlEntry = entry;
                break;
            }
        }

        //
        // If we found the reference XML, load it from the entry.
        //
        if (referenceXmlEntry != null) {
            StringUtil.messageVerbose(messageBuilder,
                    "Found tenant reference entry in zip data", indentLevel);
            // Location strings are resolved with the system file location properties. The loaded
            // reference is checked for both type and tenant id.
            return loadReferenceFromEntry(zipData,
                    referenceXmlEntry, tenantId,
                    configurationCache.getSystemFileLocProperties());
        }

        //
        // Didn't find the reference XML. See if we can find it inline in the
        // system configuration.
        //
        final String systemConfigEntryPath =
                SystemHandlerUtil.getSystemConfigZipPath()
                + "ospcfg.xml";
        // The fallback reuses referenceXmlEntry, which is known to be null at this point.
        for (ZipEntry entry : zipData.getEntries()) {
            if (FileUtil.normalizePath(entry.getName()).endsWith(
                    systemConfigEntryPath)) {
                referenceXmlEntry = entry;
                break;
            }
        }

        //
        // If we found the system configuration XML, we have to see if it has
        // the tenant included in the file and dig it out of there. Note that
        // we throw an exception here on errors parsing the XML itself, even
        // though only the tenant reference is used.
        //
        if (referenceXmlEntry != null) {
            final Document systemDocument;
            try {
                // Null location properties here mean location strings are not resolved, because
                // only the reference element is taken from this document.
                systemDocument = XMLUtil.loadConfigStream(
                        zipData.getInputStream(referenceXmlEntry), null);
            } catch (XmlParseException ex) {
                throw new CoreRequestException("Error parsing system XML", ex);
            }

            final Element documentElement = systemDocument.getDocumentElement();
            if (!CFGOOSP.getFactory(configurationCache.getTenantClassLoaderSupplier()).matches(documentElement)) {
                throw new CoreRequestException(
                        "Invalid system XML (document element is incorrect)",
                        XdasOutcome.XDAS_OUT_INVALID_INPUT);
            }

            // The tenant id is put into the XPath without escaping, so an id containing a quote
            // gives an expression that may not compile.
            final String referenceXPath = MessageFormat.format(
                    TEMPLATE_TENANT_REF_XPATH, tenantId);
            final XPathExpression xpathCfg;
            try {
                xpathCfg = CFGOUtil.getCfgoXPathExpression(referenceXPath);
            } catch (CoreException ex) {
                throw new CoreRequestException(
                        "Unexpected error compiling XPath expression", ex);
            }
            final Collection<Element> referenceElements =
                    XPathCollections.newCollection(documentElement,
                    xpathCfg);

            // Zero matches or more than one both mean not found, and the method returns null.
            if (referenceElements.size() == 1) {
                StringUtil.messageVerbose(messageBuilder,
                        "Found tenant reference in zip entry for ospcfg.xml",
                        indentLevel);
                // A reference found inline is not checked for type or id again, because the XPath
                // has already selected on both.
                return CFGOReference.getFactory().newInstance(
                        CollectionUtil.getFirst(referenceElements));
            }
        }

        //
        // Couldn't find the reference.
        //
        return null;
    }

    /**
     * Loads the tenant reference XML from a postion in zip data, and then
     * validates it.
     *
     * @param zipData The zip data we are scanning.
     * @param referenceXmlEntry Entry in zip data to the reference XML.
     * @param tenantId Tenant ID to use for verifying the reference identifier.
     * @param locationProperties Properties for resolving location strings.
     *
     * @return The validated tenant reference.
     *
     * @throws CoreRequestException Unable to validate the reference XML.
     */
    public static CFGOReference loadReferenceFromEntry(
            ZipContent zipData,
            ZipEntry referenceXmlEntry,
            String tenantId,
            Properties locationProperties)
                throws CoreRequestException {

        //
        // Parse the reference XML from the zip entry and check that it is a
        // reference to the requested tenant.
        //
        final Document referenceLoc;
        try {
            final InputStream xmlStream = zipData.getInputStream(
                    referenceXmlEntry);
            referenceLoc = XMLUtil.loadConfigStream(xmlStream, locationProperties);
        } catch (XmlParseException ex) {
            throw new CoreRequestException(
                    "Invalid tenant reference XML",
                    XdasOutcome.XDAS_OUT_INVALID_INPUT, ex);
        }

        final Element refRootElement = referenceLoc.getDocumentElement();
        // The root element is checked before the cast to CFGOReference, so any other document is
        // rejected as invalid input.
        if (!CFGOReference.getFactory().matches(refRootElement)) {
            throw new CoreRequestException(
                    "Invalid tenant reference XML (document element is incorrect)",
                    XdasOutcome.XDAS_OUT_INVALID_INPUT);
        }

        final CFGOReference reference =
                CFGOReference.getFactory().newInstance(referenceLoc.getDocumentElement());
        if (reference.getType() != ReferenceType.TENANT) {
            throw new CoreRequestException(
                    "Invalid tenant reference (wrong reference type)",
                    XdasOutcome.XDAS_OUT_INVALID_INPUT);
        }
        // The id has to match the requested tenant, so a zip cannot bring in the reference of a
        // different tenant.
        if (!StringUtil.areReferencesEqual(reference.getRefId(), tenantId)) {
            throw new CoreRequestException(
                    "Invalid tenant reference (wrong reference identifier)",
                    XdasOutcome.XDAS_OUT_INVALID_INPUT);
        }

        return reference;
    }

}
