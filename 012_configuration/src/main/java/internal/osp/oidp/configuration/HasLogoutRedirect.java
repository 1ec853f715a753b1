package internal.osp.oidp.configuration;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGLogoutRedirectBase;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.w3c.dom.Element;

/**
 * An address the browser is redirected to at logout, with the settings that govern the redirect.
 */
public interface HasLogoutRedirect
{
    /**
     * The abbreviated element name used when a redirect is written in concise XML.
     */
    QName QNAME_ABBR = new QName("lr", CFGOConstants.CFGO_NS);

    String getUrl();

    void setUrl(String url);

    /**
     * Retrieves the name of the query parameter that carries the return address; may be undefined.
     */
    String getReturnParamName();

    void setReturnParamName(String returnParamName);

    /**
     * Indicates whether addresses are compared case sensitively.
     */
    boolean isCaseSensitive();

    void setCaseSensitive(boolean caseSensitive);

    /**
     * Indicates whether only the application part (scheme, host, port and path) of the address is compared.
     */
    boolean isCompareAppOnly();

    void setCompareAppOnly(boolean compareAppOnly);

    /**
     * Indicates whether this redirect ends the logout (no further redirects follow it).
     */
    boolean isFinal();

    void setFinal(boolean isFinal);

    /**
     * Retrieves the name of the class that adapts this redirect at run time.
     */
    String getAdapterClassName();

    /**
     * Writes this redirect as a child of the given node.
     *
     * @param parent the parent node
     * @return the element written
     */
    Element toXml(Node parent);

    /**
     * Reads a redirect written by {@link #toXml(Node)}: the element names the class of the redirect,
     * which is loaded with the given class loader, created and filled from the element.
     *
     * @param element the element
     * @param classLoader the loader of the redirect classes
     * @return the redirect; <code>null</code> if it cannot be read
     */
    static HasLogoutRedirect fromXml(Element element, ClassLoader classLoader)
    {
        // Read from the unqualified "class" attribute. A missing or empty value gives null without
        // loading anything.
        String className = XMLUtil.getAttributeNS(element, Namespace.NULL, "class");
        if (StringUtil.isDefined(className))
        {
            try
            {
                // The class is initialized here, so its static initializers run. A class the
                // loader cannot find throws, and that is caught below.
                Class<?> type = Class.forName(className, true, classLoader);
                // The class needs a public no-argument constructor, or null is returned. An
                // exception from the constructor is wrapped in InvocationTargetException, so it is
                // caught as well.
                Object instance = type.getConstructor().newInstance();
                // A class that is not a CFGLogoutRedirectBase is still created, then dropped, and
                // null is returned.
                if (instance instanceof CFGLogoutRedirectBase)
                {
                    ((CFGLogoutRedirectBase) instance).setFromXml(element);
                    return (HasLogoutRedirect) instance;
                }
            }
            catch (ReflectiveOperationException | LinkageError e)
            {
                // LinkageError also covers a class that fails to link or to initialize. Runtime
                // exceptions from setFromXml are not caught and propagate.
                return null;
            }
        }
        return null;
    }
}
