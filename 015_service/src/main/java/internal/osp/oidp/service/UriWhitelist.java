/*
 * Decides whether a URI string is allowed by checking it against two rule lists built from
 * redirect-URL configuration. The first holds literal URIs compared whole, with or without case.
 * The second holds URL-part rules whose scheme, host, path and query are regular expressions, plus
 * a port rule. The constructor leaves out disabled, undefined or empty items, removes duplicates
 * while keeping configuration order, and compiles every pattern up front, so a bad expression
 * fails construction instead of a later check. isUriAllowed(String) tries the literal list first
 * and only then parses the string for the parts overload, which accepts on the first rule that
 * matches.
 */
package internal.osp.oidp.service;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasIsCaseSensitive;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriDeconstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.framework.configuration.schema.base.CFGOUrlParts;
import internal.osp.oidp.configuration.protocol.oauth2.CFGRedirectUrlList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.regex.Pattern;

public class UriWhitelist implements HasBuildString
{
    /**
     * Literal rules in configuration order; an empty list, never null, when no URLs were
     * configured.
     */
    private final Collection<? extends UriComparator> m_uris;
    /**
     * Pattern rules in configuration order; an empty list, never null, when no URL parts were
     * configured.
     */
    private final Collection<? extends UriPartsComparator> m_uriParts;
    
    //
    // Construction
    //
    
    public UriWhitelist(CFGRedirectUrlList isOn) throws CoreException
    {
        this(isOn.getEnabledUrls(), isOn.getEnabledUrlParts());
    }
    
    public UriWhitelist(
            Collection<? extends CFGOUrl> isOnUris,
            Collection<? extends CFGOUrlParts> isOnUrlParts) throws CoreException
    {
        if (CollectionUtil.isEmpty(isOnUris))
        {
            m_uris = Collections.emptyList();
        }
        else
        {
            // The LinkedHashSet drops items that UriComparator.equals treats as equal (same URI
            // text and same case rule) while keeping first-seen order. The stored ArrayList copy
            // keeps that order.
            Collection<UriComparator> comparatorAllocator =
                    new LinkedHashSet<>(CollectionUtil.getHashInitialCapacity(isOnUris.size()));
            
            for (CFGOUrl isOnUri : isOnUris)
            {
                // Items that are disabled or have no defined URL are left out, so a configuration
                // whose URLs are all disabled gives an empty list rather than an error.
                if (isOnUri.isEnabled() && StringUtil.isDefined(isOnUri.getUrl()))
                {
                    comparatorAllocator.add(
                            isOnUri.isCaseSensitive() ? new CaseSensitiveUriComparator(isOnUri.getUrl())
                                : new CaseIgnoreUriComparator(isOnUri.getUrl()));
                }
            }
            
            Collection<UriComparator> comparator = new ArrayList<>(comparatorAllocator.size());
            comparator.addAll(comparatorAllocator);
            
            m_uris = comparator;
        }
        
        if (CollectionUtil.isEmpty(isOnUrlParts))
        {
            m_uriParts = Collections.emptyList();
        }
        else
        {
            Collection<UriPartsComparator> comparatorAllocator =
                    new LinkedHashSet<>(CollectionUtil.getHashInitialCapacity(isOnUrlParts.size()));
            
            for (CFGOUrlParts isOnUrlPart : isOnUrlParts)
            {
                if (!isOnUrlPart.isEmpty())
                {
                    // Building the comparator compiles its patterns and can throw CoreException,
                    // which aborts construction of the whole whitelist.
                    comparatorAllocator.add(new UriPartsComparator(isOnUrlPart));
                }
            }
            
            Collection<UriPartsComparator> comparator = new ArrayList<>(comparatorAllocator.size());
            comparator.addAll(comparatorAllocator);
            
            m_uriParts = comparator;
        }
    }
    
    //
    // Interface
    //
    
    public boolean isUriAllowed(String uri)
    {
        // Null or undefined input is rejected before any rule is consulted.
        if (!StringUtil.isDefined(uri))
        {
            return false;
        }
        
        // The literal list is consulted only on this String path. Callers of the UriDeconstructor
        // overload bypass it and get the pattern rules alone.
        for (UriComparator postLogoutRedirectUri : getUris())
        {
            if (postLogoutRedirectUri.isEqual(uri))
            {
                return true;
            }
        }
        
        // Parsing happens only after no literal rule matched, so a URI accepted by a literal rule
        // is never parsed.
        return isUriAllowed(new GenericURI(uri));
    }
    
    public boolean isUriAllowed(UriDeconstructor deconstructedUri)
    {
        // Rules are ORed: the first matching rule allows the URI, and an empty rule list allows
        // nothing.
        for (UriPartsComparator uriPart : getUriParts())
        {
            if (uriPart.matches(deconstructedUri))
            {
                return true;
            }
        }
        
        return false;
    }
    
    //
    // Accessors
    //
    
    protected Collection<? extends UriComparator> getUris()
    {
        return m_uris;
    }
    
    protected Collection<? extends UriPartsComparator> getUriParts()
    {
        return m_uriParts;
    }
    
    //
    // Object overrides
    //
    
    @Override
    public int hashCode()
    {
        int hash = 0;
        
        hash = HashCodeUtil.hash(hash, getUris());
        hash = HashCodeUtil.hash(hash, getUriParts());
        
        return hash;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o instanceof UriWhitelist)
        {
            return CollectionUtil.equals(getUris(), ((UriWhitelist) o).getUris()) &&
                    CollectionUtil.equals(getUriParts(), ((UriWhitelist) o).getUriParts());
        }
        else
        {
            return false;
        }
    }
    
    @Override
    public StringBuilder buildString(StringBuilder result, int indent)
    {
        StringUtil.toStringSimpleClass(result, this, indent);
        
        StringUtil.toString(result, this.getUris(), indent + 1);
        StringUtil.toString(result, this.getUriParts(), indent + 1);
        
        return result;
    }
    
    /**
     * Final, so subclasses change the text only through buildString; 2048 is just the builder's
     * starting capacity.
     */
    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(2048), 0).toString();
    }
    
    //
    // Helper classes
    //
    
    private static abstract class UriComparator implements HasBuildString, HasIsCaseSensitive
    {
        private final String m_uri;
        
        protected UriComparator(String uri)
        {
            m_uri = uri;
        }
        
        public abstract boolean isEqual(String uri);
        
        public String getUri()
        {
            return m_uri;
        }
        
        @Override
        public StringBuilder buildString(StringBuilder result, int indent)
        {
            StringUtil.toStringSimpleClass(result, this, indent);
            
            StringUtil.toString(result, "Case-sensitive", Boolean.valueOf(this.isCaseSensitive()), indent + 1);
            StringUtil.toString(result, "URI", this.getUri(), indent + 1);
            
            return result;
        }
        
        @Override
        public int hashCode()
        {
            int hash = 0;
            
            hash = HashCodeUtil.hash(hash, getUri());
            hash = HashCodeUtil.hash(hash, isCaseSensitive());
            
            return hash;
        }
        
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o instanceof UriComparator)
            {
                return StringUtil.areReferencesEqual(this.getUri(), ((UriComparator) o).getUri()) &&
                        this.isCaseSensitive() == ((HasIsCaseSensitive) o).isCaseSensitive();
            }
            else
            {
                return false;
            }
        }
        
        @Override
        public final String toString()
        {
            return buildString(new StringBuilder(256), 0).toString();
        }
    }
    
    /**
     * One URL-parts rule. Each of scheme, host, path and query is an optional compiled pattern,
     * where null means that component is not checked, and there is also a port mode and a port. A
     * URI matches only if every present check passes.
     */
    private static class UriPartsComparator implements HasBuildString, HasIsCaseSensitive
    {
        private final boolean m_caseSensitive;
        
        private final Pattern m_scheme;
        private final Pattern m_host;
        private final CFGOUrlParts.PortMode m_portMode;
        private final int m_port;
        private final Pattern m_path;
        private final Pattern m_query;
        
        protected UriPartsComparator(CFGOUrlParts urlPart) throws CoreException
        {
            m_caseSensitive = urlPart.isCaseSensitive();
            
            try
            {
                // When the rule is not case-sensitive, every pattern gets CASE_INSENSITIVE.
                // Without UNICODE_CASE, that flag folds only US-ASCII letters.
                int flags = 0;
                if (!this.isCaseSensitive())
                {
                    flags |= Pattern.CASE_INSENSITIVE;
                }
                
                Pattern scheme = null;
                Pattern host = null;
                CFGOUrlParts.PortMode portMode = urlPart.getPortMode();
                int port = -1;
                Pattern path = null;
                Pattern query = null;
                
                if (StringUtil.isDefined(urlPart.getScheme()))
                {
                    scheme = Pattern.compile(urlPart.getScheme(), flags);
                }
                
                if (StringUtil.isDefined(urlPart.getHost()))
                {
                    host = Pattern.compile(urlPart.getHost(), flags);
                }
                
                // The port is read whatever the mode; only MATCH and MATCH_OR_ABSENT in matches
                // consult it.
                port = urlPart.getPortValue();
                
                if (StringUtil.isDefined(urlPart.getPath()))
                {
                    path = Pattern.compile(urlPart.getPath(), flags);
                }
                
                if (StringUtil.isDefined(urlPart.getQueryString()))
                {
                    query = Pattern.compile(urlPart.getQueryString(), flags);
                }
                
                m_scheme = scheme;
                m_host = host;
                m_portMode = portMode;
                m_port = port;
                m_path = path;
                m_query = query;
            }
            catch (IllegalArgumentException ex)
            {
                // Pattern.compile reports bad syntax with PatternSyntaxException, a subclass of
                // IllegalArgumentException. Any invalid expression in this part therefore ends up
                // as this CoreException, and no comparator is created.
                throw new CoreException(
                        new LoggableMessage("Error compiling regular expression from URL part",
                                Level.SEVERE), ex);
            }
        }
        
        public boolean matches(UriDeconstructor deconstructedUri)
        {
            // A missing component is matched as the empty string, so a pattern ".*" accepts a URI
            // without a scheme while "https" rejects it. matcher().matches() needs the whole
            // component to match, not a substring, so "http" does not accept "https".
            if (this.getScheme() != null)
            {
                String uriString = deconstructedUri.getScheme() != null
                        ? deconstructedUri.getScheme()
                        : "";
                if (!this.getScheme().matcher(uriString).matches())
                {
                    return false;
                }
            }
            
            if (this.getHost() != null)
            {
                String uriString = deconstructedUri.getHost() != null
                        ? deconstructedUri.getHost()
                        : "";
                if (!this.getHost().matcher(uriString).matches())
                {
                    return false;
                }
            }
            
            // With a configured port of 8443: ABSENT ignores 8443 and rejects any URI port above
            // 0. MATCH passes only a URI port equal to 8443. MATCH_OR_ABSENT passes a negative URI
            // port or 8443, and rejects 8080.
            switch (this.getPortMode())
            {
                case ABSENT:
                    if (deconstructedUri.getPort() > 0)
                    {
                        return false;
                    }
                    break;
                case MATCH:
                    if (this.getPort() != deconstructedUri.getPort())
                    {
                        return false;
                    }
                    break;
                case MATCH_OR_ABSENT:
                    if (deconstructedUri.getPort() >= 0)
                    {
                        if (this.getPort() != deconstructedUri.getPort())
                        {
                            return false;
                        }
                    }
                    break;
            }
            
            if (this.getPath() != null)
            {
                // Path and query are tested against the values of getRawPath and getRawQuery, with
                // null treated as an empty string as above.
                String uriString = deconstructedUri.getRawPath() != null
                        ? deconstructedUri.getRawPath()
                        : "";
                if (!this.getPath().matcher(uriString).matches())
                {
                    return false;
                }
            }
            
            if (this.getQuery() != null)
            {
                String uriString = deconstructedUri.getRawQuery() != null
                        ? deconstructedUri.getRawQuery()
                        : "";
                if (!this.getQuery().matcher(uriString).matches())
                {
                    return false;
                }
            }
            
            return true;
        }
        
        //
        // Accessors
        //
        
        @Override
        public boolean isCaseSensitive()
        {
            return m_caseSensitive;
        }
        
        protected Pattern getScheme()
        {
            return m_scheme;
        }
        
        protected Pattern getHost()
        {
            return m_host;
        }
        
        protected CFGOUrlParts.PortMode getPortMode()
        {
            return m_portMode;
        }
        
        protected int getPort()
        {
            return m_port;
        }
        
        protected Pattern getPath()
        {
            return m_path;
        }
        
        protected Pattern getQuery()
        {
            return m_query;
        }
        
        //
        // Overriden methods
        //
        
        @Override
        public int hashCode()
        {
            // Hashes the pattern source text, port mode and port, the same fields equals compares,
            // so rules that equals treats as equal also hash alike in the constructor's
            // LinkedHashSet.
            int hash = 0;
            
            if (getScheme() != null)
            {
                hash = HashCodeUtil.hash(hash, getScheme().toString());
            }
            
            if (getHost() != null)
            {
                hash = HashCodeUtil.hash(hash, getHost().toString());
            }
            
            hash = HashCodeUtil.hash(hash, getPortMode());
            hash = HashCodeUtil.hash(hash, getPort());
            
            if (getPath() != null)
            {
                hash = HashCodeUtil.hash(hash, getPath().toString());
            }
            
            if (getQuery() != null)
            {
                hash = HashCodeUtil.hash(hash, getQuery().toString());
            }
            
            return hash;
        }
        
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o instanceof UriPartsComparator)
            {
                return arePatternsEqual(this.getScheme(), ((UriPartsComparator) o).getScheme()) &&
                        arePatternsEqual(this.getHost(), ((UriPartsComparator) o).getHost()) &&
                        this.getPortMode() == ((UriPartsComparator) o).getPortMode() &&
                        this.getPort() == ((UriPartsComparator) o).getPort() &&
                        arePatternsEqual(this.getPath(), ((UriPartsComparator) o).getPath()) &&
                        arePatternsEqual(this.getQuery(), ((UriPartsComparator) o).getQuery());
            }
            else
            {
                return false;
            }
        }
        
        /**
         * Null-tolerant comparison by pattern source text (Pattern.toString), so two separately
         * compiled copies of one expression count as equal; pattern flags are not compared.
         */
        private boolean arePatternsEqual(Pattern a, Pattern b)
        {
            if (a == b)
            {
                return true;
            }
            
            if (a == null)
            {
                return b == null;
            }
            
            if (b == null)
            {
                return false;
            }
            
            return StringUtil.areReferencesEqual(a.toString(), b.toString());
        }
        
        @Override
        public StringBuilder buildString(StringBuilder result, int indent)
        {
            StringUtil.toStringSimpleClass(result, this, indent);
            
            StringUtil.toString(result, "Case-sensitive", Boolean.valueOf(this.isCaseSensitive()), indent + 1);
            
            StringUtil.toString(result, "Scheme", this.getScheme(), indent + 1);
            StringUtil.toString(result, "Host", this.getHost(), indent + 1);
            StringUtil.toString(result, "Port mode", this.getPortMode(), indent + 1);
            StringUtil.toString(result, "Port", Integer.valueOf(this.getPort()), Integer.valueOf(-1), indent + 1);
            StringUtil.toString(result, "Path", this.getPath(), indent + 1);
            StringUtil.toString(result, "Query", this.getQuery(), indent + 1);
            
            return result;
        }
        
        @Override
        public final String toString()
        {
            return buildString(new StringBuilder(256), 0).toString();
        }
    }
    
    /**
     * Accepts a URI only when String.equals finds it identical to the configured text, character
     * for character.
     */
    private static class CaseSensitiveUriComparator extends UriComparator
    {
        public CaseSensitiveUriComparator(String uri)
        {
            super(uri);
        }
        
        @Override
        public boolean isEqual(String searchUri)
        {
            return this.getUri().equals(searchUri);
        }
        
        @Override
        public boolean isCaseSensitive()
        {
            return true;
        }
    }
    
    private static class CaseIgnoreUriComparator extends UriComparator
    {
        public CaseIgnoreUriComparator(String uri)
        {
            super(uri);
        }
        
        @Override
        public boolean isEqual(String searchUri)
        {
            return this.getUri().equalsIgnoreCase(searchUri);
        }
        
        @Override
        public boolean isCaseSensitive()
        {
            return false;
        }
    }
}
