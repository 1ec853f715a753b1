package internal.osp.tomcat.container.common;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base class for the common Tomcat container.
 * 
 *
 */
public abstract class TomcatPluginBase
    implements ExternalResourcesSupport
{
        /**
         * The attribute name for the TLS client certification chain.
         */
        private static final String SSL_CERTIFICATE_ATTR = "org.apache.coyote.request.X509Certificate";
        
        /**
         * The paths to ignore when mounting web app resources.
         */
        protected static final Collection<? extends String> IGNORE_DIRS =
            CollectionUtil.finalHashSet(new String[]
            {
                "META-INF",
                "WEB-INF",
                "tenants",
            });

        /**
         * Sole constructor.
         */
        public TomcatPluginBase()
        {
        }

        /**
         * Walks up past any web application class loaders and returns the first
         * class loader above them (or the topmost one reached).
         * 
         * @return The ClassLoader.
         */
        public ClassLoader getCommonClassLoader()
        {
            // This is the loader that loaded the concrete subclass, so the result depends on where
            // that subclass was deployed.
            ClassLoader rval = getClass().getClassLoader();
            
            // Loaders are matched by simple class name only, so any loader whose class name
            // contains "Webapp" is skipped. The null-parent check stops the walk at the topmost
            // loader instead of returning null.
            while ( (rval.getClass().getSimpleName().contains("Webapp") && (rval.getParent() != null))
            )
                rval = rval.getParent();
            
            return rval;
        }
        
        /**
         * Extracts TLS client certificates from the request attribute
         * {@link #SSL_CERTIFICATE_ATTR}.
         */
        public java.security.cert.X509Certificate[] getTLSClientCertificates(HttpServletRequest request)
        {
            // The cast throws ClassCastException if the attribute holds some other type. The
            // result is null when the request carries no client certificate chain.
            return (java.security.cert.X509Certificate[])request.getAttribute(SSL_CERTIFICATE_ATTR);
        }
        
        /**
         * Gets a directory from a relative name based on the value of the system
         * property &quot;catalina.base&quot;. 
         * 
         * @param dirName The name of the directory after the base.
         * 
         * @return The requested directory if it exists and it relative to the property
         * &quot;catalina.base&quot;, otherwise the return is {@code null}.
         */
        protected File getDirFromBase(String dirName)
        {
            File rval = null;

            String catalinaBase = System.getProperty("catalina.base");

            // With catalina.base unset or undefined, no directory is resolved and null is
            // returned.
            if (StringUtil.isDefined(catalinaBase))
            {
                rval = new File(catalinaBase, dirName);
                
                // A path that is missing or names a plain file also yields null, so callers must
                // handle null either way.
                if (!rval.isDirectory())
                    rval = null;
            }

            return rval;
        }

        /** {@inheritDoc} */
        @Override
        public File getConfDir()
        {
            // Resolves to "<catalina.base>/conf", or null when that is not an existing directory.
            return getDirFromBase("conf");
        }

        /** {@inheritDoc} */
        @Override
        public File getLogDir()
        {
            // Resolves to "<catalina.base>/logs", or null when that is not an existing directory.
            return getDirFromBase("logs");
        }
        
        /**
         * Utility function for building a servlet context name.
         * 
         * @param desc The resource descriptor for the web application.
         * @param subPath The supplementary mount path.
         * 
         * @return The constructed context name.
         */
        protected static String buildMountPoint(ResourceDescriptor desc,
                                                String             subPath)
        {
            StringBuilder mountBuf = new StringBuilder();
            
            // With no context root the mount point starts at "/", so a subPath "x" yields "/x" and
            // no subPath yields "/".
            if (StringUtil.isDefined(desc.getContextPathRoot()))
            {
                // The root is made absolute: "app" becomes "/app", while "/app" is kept as is.
                if (!desc.getContextPathRoot().startsWith("/"))
                    mountBuf.append('/');
                
                mountBuf.append(desc.getContextPathRoot());
            }
            else
                mountBuf.append('/');
            
            if (StringUtil.isDefined(subPath))
            {
                // Adds a separator only when the root does not already end in '/', so a root
                // "/app/" with subPath "x" gives "/app/x", not "/app//x".
                if (mountBuf.charAt(mountBuf.length() - 1) != '/')
                    mountBuf.append('/');
                
                // The subPath is appended as given, so a leading '/' in it produces a double
                // slash.
                mountBuf.append(subPath);
            }
            
            return mountBuf.toString();
        }       
        
        /**
         * A parsed four-part server version number.
         */
        public static class ServerNumber
        {
            /**
             * A g.b.p.b version number parser.
             */
            private static final Pattern PARSER =
                Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)");
            
            /**
             * The total (major) version number for the application.
             */
            private final int m_majver;
            
            /**
             * The feature (minor) version number for the application.
             */
            private final int m_minver;
            
            /**
             * The build version number for the application.
             */
            private final int m_build;
            
            /**
             * The patch version number for the application.
             */
            private final int m_patch;
            
            /**
             * Sole constructor.
             * 
             * @param versionString The g.b.p.b version string to parse.
             */
            public ServerNumber(String versionString)
            {
                // -1 marks each part as not parsed, and isValid relies on it when the string does
                // not match.
                int        major  = -1;
                int        minor  = -1;
                int        build  = -1;
                int        patch  = -1;
                final Matcher matcher = PARSER.matcher(versionString);
                
                if (matcher.matches())
                {
                    // The regex already limits each group to digits, so the -1 fallback is mainly
                    // reached when a group holds too many digits to fit in an int.
                    major = NumberUtil.parseInt(matcher.group(1), -1);
                    minor = NumberUtil.parseInt(matcher.group(2), -1);
                    build = NumberUtil.parseInt(matcher.group(3), -1);
                    patch = NumberUtil.parseInt(matcher.group(4), -1);
                }
                
                // The fields are final and set once here, so a ServerNumber never changes after it
                // is built.
                m_majver = major;
                m_minver = minor;
                m_build  = build;
                m_patch  = patch;
            }
            
            /**
             * Determines if this is derived from a valid g.b.p.b version string.
             * 
             * @return If the associated version string was a valid g.b.p.b version string,
             * {@code true}.  Otherwise, {@code false}.
             */
            public boolean isValid()
            {
                // Only a positive major counts as valid, so "0.x.y.z" is rejected even though it
                // parses. The other parts may be zero, but any -1 left from a failed match or
                // parse makes the number invalid.
                return ((getMajor() > 0)  &&
                        (getMinor() >= 0) &&
                        (getBuild() >= 0) &&
                        (getPatch() >= 0)
                       );
            }
            
            /**
             * Gets the total (major) version number for the application.
             * 
             * @return The requested value.
             */
            public int getMajor()
            {
                return m_majver;
            }
            
            /**
             * Gets the feature (minor) version number for the application.
             * 
             * @return The requested value.
             */
            public int getMinor()
            {
                return m_minver;
            }
            
            /**
             * Gets the build version number for the application.
             * 
             * @return The requested value.
             */
            public int getBuild()
            {
                return m_build;
            }
            
            /**
             * Gets the patch version number for the application.
             * 
             * @return The requested value.
             */
            public int getPatch()
            {
                return m_patch;
            }
        }
}

/* end of file */
