/*
 * Models the JWT profile settings as a tree of XML-backed objects: an optional BearerJwt for JWT
 * grants, listing TrustedIssuer entries with an optional key set each, and any number of
 * ClientAuthJwt entries keyed by a profile string. BearerJwt and ClientAuthJwt share
 * HasJwtProfileRestrictions, so lifetime, jti and single-use rules are read the same way for
 * either. Each class follows one pattern: a static factory calls a private element constructor,
 * copy constructors deep-copy children, getValidationItems appends static definitions, validate
 * recurses into children, and createElement writes attributes before children.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;JwtProfile&gt;: use of JWTs for authorization grants and client authentication (RFC 7523).
 */
public class CFGJwtProfile
        extends XMLBase
{
    private static final String TAG_NAME = "JwtProfile";

    private static final XMLBaseFactory<CFGJwtProfile> FACTORY = new CFGFactoryBase<CFGJwtProfile>(TAG_NAME)
    {
        @Override
        public CFGJwtProfile newInstance(Element element)
        {
            return new CFGJwtProfile(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGJwtProfile> getFactory()
    {
        return FACTORY;
    }

    /**
     * Null until parsed, set or created by getBearerJwt; the client auth list is final and only
     * grows through parsing or addClientAuthJwt.
     */
    private CFGBearerJwt m_bearerJwt;
    private final List<CFGClientAuthJwt> m_clientAuthJwts = new ArrayList<>();

    public CFGJwtProfile()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * The argument must not be null; children are copied through their own copy constructors, so
     * changes to the copy's children do not reach the source.
     */
    public CFGJwtProfile(CFGJwtProfile that)
    {
        super(that);
        m_bearerJwt = (null != that.m_bearerJwt) ? new CFGBearerJwt(that.m_bearerJwt) : null;
        for (CFGClientAuthJwt item : that.m_clientAuthJwts)
        {
            m_clientAuthJwts.add(new CFGClientAuthJwt(item));
        }
    }

    private CFGJwtProfile(Element element)
    {
        super(element);
        // The single optional child is parsed with newInstance and the repeatable ClientAuthJwt
        // children with newCollection, each through its class's factory.
        m_bearerJwt = newInstance(element, CFGBearerJwt.getFactory());
        m_clientAuthJwts.addAll(newCollection(element, CFGClientAuthJwt.getFactory()));
    }

    public void setBearerJwt(CFGBearerJwt value)
    {
        m_bearerJwt = value;
    }

    public Collection<CFGClientAuthJwt> getClientAuthJwts()
    {
        // The view is read-only but live: entries added later through addClientAuthJwt appear in
        // it, and the entries themselves can still be changed.
        return Collections.unmodifiableList(m_clientAuthJwts);
    }

    public void addClientAuthJwt(CFGClientAuthJwt value)
    {
        // Null is ignored and no check for an existing profile is made, so with two entries for
        // one profile getClientAuthRestrictions returns the one added first.
        if (null != value)
        {
            m_clientAuthJwts.add(value);
        }
    }

    /**
     * Retrieves the settings of JWT grants; never <code>null</code>.
     */
    public CFGBearerJwt getBearerJwt()
    {
        // The created object is stored, so changes made through it stay in this profile and are
        // seen by validate and createElement.
        if (null == m_bearerJwt)
        {
            m_bearerJwt = new CFGBearerJwt();
        }
        return m_bearerJwt;
    }

    /**
     * Retrieves the limits of client authentication JWTs of the given profile; the defaults when
     * the profile is not configured.
     */
    public HasJwtProfileRestrictions getClientAuthRestrictions(String profile)
    {
        // Matches with case-sensitive String.equals in list order, so a null profile never
        // matches. For a profile with no entry, say "private_key_jwt", a new unattached
        // CFGClientAuthJwt is returned with 300 seconds, no jti requirement and single use on; it
        // is not added to the list, so changing it has no effect on the configuration.
        for (CFGClientAuthJwt restrictions : m_clientAuthJwts)
        {
            if (null != profile && profile.equals(restrictions.getProfile()))
            {
                return restrictions;
            }
        }
        return new CFGClientAuthJwt(profile);
    }

    /**
     * The limits placed on the JWTs of a JWT profile (RFC 7523).
     */
    public interface HasJwtProfileRestrictions
    {
        /**
         * Retrieves the longest remaining lifetime a JWT may have, in seconds.
         */
        long getMaxTokenLifetime();

        /**
         * Indicates whether the JWT must carry a "jti" claim.
         */
        boolean isRequireJti();

        /**
         * Indicates whether a JWT may be used only once.
         */
        boolean isSingleUseOnly();
    }

    /**
     * Configuration element &lt;BearerJwt&gt;: JWTs used as authorization grants (RFC 7523, 2.1).
     */
    public static class CFGBearerJwt
            extends XMLBase
            implements HasJwtProfileRestrictions
    {
        private static final String TAG_NAME = "BearerJwt";

        private static final String ATTR_MAX_TOKEN_LIFETIME = "maxTokenLifetime";

        private static final String ATTR_REQUIRE_JTI = "requireJti";

        private static final String ATTR_SINGLE_USE_ONLY = "singleUseOnly";

        private static final String ATTR_ISSUE_REFRESH_TOKEN = "issueRefreshToken";

        private static final String ATTR_REQUIRE_CLIENT_AUTH = "requireClientAuth";

        /**
         * The lifetime bounds span the whole long range, so these definitions put no limit on it.
         * The defaults 300 and false are repeated in the field initializers, the element
         * constructor and createElement, and must change together.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefLong(ATTR_MAX_TOKEN_LIFETIME, Long.MIN_VALUE, Long.MAX_VALUE).defaultValue(300L),
                new AttrDefBoolean(ATTR_REQUIRE_JTI).defaultValue(false),
                new AttrDefBoolean(ATTR_SINGLE_USE_ONLY).defaultValue(false),
                new AttrDefBoolean(ATTR_ISSUE_REFRESH_TOKEN).defaultValue(false),
                new AttrDefBoolean(ATTR_REQUIRE_CLIENT_AUTH).defaultValue(false));

        private static final XMLBaseFactory<CFGBearerJwt> FACTORY = new CFGFactoryBase<CFGBearerJwt>(TAG_NAME)
        {
            @Override
            public CFGBearerJwt newInstance(Element element)
            {
                return new CFGBearerJwt(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGBearerJwt> getFactory()
        {
            return FACTORY;
        }

        /**
         * Defaults for a BearerJwt built without an element; the trusted issuers keep the order
         * they were parsed or added in.
         */
        private long m_maxTokenLifetime = 300L;
        private boolean m_requireJti = false;
        private boolean m_singleUseOnly = false;
        private boolean m_issueRefreshToken = false;
        private boolean m_requireClientAuth = false;
        private final List<CFGTrustedIssuer> m_trustedIssuers = new ArrayList<>();

        public CFGBearerJwt()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Trusted issuers are copied one by one, so enabling or disabling an issuer on the copy
         * leaves the source untouched.
         */
        public CFGBearerJwt(CFGBearerJwt that)
        {
            super(that);
            m_maxTokenLifetime = that.m_maxTokenLifetime;
            m_requireJti = that.m_requireJti;
            m_singleUseOnly = that.m_singleUseOnly;
            m_issueRefreshToken = that.m_issueRefreshToken;
            m_requireClientAuth = that.m_requireClientAuth;
            for (CFGTrustedIssuer item : that.m_trustedIssuers)
            {
                m_trustedIssuers.add(new CFGTrustedIssuer(item));
            }
        }

        private CFGBearerJwt(Element element)
        {
            super(element);
            // Each absent attribute falls back to the same value as its field initializer; all
            // TrustedIssuer children are then collected through their factory.
            m_maxTokenLifetime = XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_MAX_TOKEN_LIFETIME, 300L);
            m_requireJti = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_JTI, false);
            m_singleUseOnly = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SINGLE_USE_ONLY, false);
            m_issueRefreshToken = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ISSUE_REFRESH_TOKEN, false);
            m_requireClientAuth = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_CLIENT_AUTH, false);
            m_trustedIssuers.addAll(newCollection(element, CFGTrustedIssuer.getFactory()));
        }

        public long getMaxTokenLifetime()
        {
            return m_maxTokenLifetime;
        }

        public void setMaxTokenLifetime(long value)
        {
            m_maxTokenLifetime = value;
        }

        public boolean isRequireJti()
        {
            return m_requireJti;
        }

        public void setRequireJti(boolean value)
        {
            m_requireJti = value;
        }

        public boolean isSingleUseOnly()
        {
            return m_singleUseOnly;
        }

        public void setSingleUseOnly(boolean value)
        {
            m_singleUseOnly = value;
        }

        public boolean isIssueRefreshToken()
        {
            return m_issueRefreshToken;
        }

        public void setIssueRefreshToken(boolean value)
        {
            m_issueRefreshToken = value;
        }

        public boolean isRequireClientAuth()
        {
            return m_requireClientAuth;
        }

        public void setRequireClientAuth(boolean value)
        {
            m_requireClientAuth = value;
        }

        public Collection<CFGTrustedIssuer> getTrustedIssuers()
        {
            return Collections.unmodifiableList(m_trustedIssuers);
        }

        public void addTrustedIssuer(CFGTrustedIssuer value)
        {
            if (null != value)
            {
                m_trustedIssuers.add(value);
            }
        }

        /**
         * Retrieves the enabled trusted issuers.
         */
        public Collection<CFGTrustedIssuer> getEnabledTrustedIssuers()
        {
            // Builds a new list on each call, keeping list order but sharing the issuer objects:
            // with issuers A enabled, B disabled and C enabled the result is [A, C], and changing
            // that list does not change the configuration.
            List<CFGTrustedIssuer> result = new ArrayList<>();
            for (CFGTrustedIssuer issuer : m_trustedIssuers)
            {
                if (issuer.isEnabled())
                {
                    result.add(issuer);
                }
            }
            return result;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            Collection<ValidationItem> result = super.getValidationItems(into);
            if (null != result)
            {
                result.addAll(VALIDATION_ITEMS);
            }
            return result;
        }

        @Override
        public void validate(ValidationMessages messages)
        {
            super.validate(messages);
            // The issuer list goes to the inherited collection overload after the element's own
            // checks; an empty list is passed as is.
            validate(messages, m_trustedIssuers);
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            // Each attribute is passed with the same default the element constructor uses; the
            // trusted issuers follow as child elements.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_TOKEN_LIFETIME, m_maxTokenLifetime, 300L);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_JTI, m_requireJti, false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SINGLE_USE_ONLY, m_singleUseOnly, false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ISSUE_REFRESH_TOKEN, m_issueRefreshToken, false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_CLIENT_AUTH, m_requireClientAuth, false);
            append(element, m_trustedIssuers);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // Primitive values are boxed with valueOf to pass them as objects like the other
            // settings.
            StringUtil.toString(sb, "Max token lifetime", Long.valueOf(m_maxTokenLifetime), indent + 1);
            StringUtil.toString(sb, "Require jti", Boolean.valueOf(m_requireJti), indent + 1);
            StringUtil.toString(sb, "Single use only", Boolean.valueOf(m_singleUseOnly), indent + 1);
            StringUtil.toString(sb, "Issue refresh token", Boolean.valueOf(m_issueRefreshToken), indent + 1);
            StringUtil.toString(sb, "Require client auth", Boolean.valueOf(m_requireClientAuth), indent + 1);
            StringUtil.toString(sb, "Trusted issuers", m_trustedIssuers, indent + 1);
            return sb;
        }
    }
    /**
     * Configuration element &lt;ClientAuthJwt&gt;: JWTs used for client authentication (RFC 7523, 2.2) with one profile ("client_secret_jwt" or "private_key_jwt").
     */
    public static class CFGClientAuthJwt
            extends XMLBase
            implements HasJwtProfileRestrictions
    {
        private static final String TAG_NAME = "ClientAuthJwt";

        private static final String ATTR_PROFILE = "profile";

        private static final String ATTR_MAX_TOKEN_LIFETIME = "maxTokenLifetime";

        private static final String ATTR_REQUIRE_JTI = "requireJti";

        private static final String ATTR_SINGLE_USE_ONLY = "singleUseOnly";

        /**
         * Unlike BearerJwt, single use defaults to true here; that default is repeated in the
         * field initializer, the element constructor and createElement. The profile attribute has
         * no default.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_PROFILE),
                new AttrDefLong(ATTR_MAX_TOKEN_LIFETIME, Long.MIN_VALUE, Long.MAX_VALUE).defaultValue(300L),
                new AttrDefBoolean(ATTR_REQUIRE_JTI).defaultValue(false),
                new AttrDefBoolean(ATTR_SINGLE_USE_ONLY).defaultValue(true));

        private static final XMLBaseFactory<CFGClientAuthJwt> FACTORY = new CFGFactoryBase<CFGClientAuthJwt>(TAG_NAME)
        {
            @Override
            public CFGClientAuthJwt newInstance(Element element)
            {
                return new CFGClientAuthJwt(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGClientAuthJwt> getFactory()
        {
            return FACTORY;
        }

        /**
         * m_profile is the key getClientAuthRestrictions compares with and may be null.
         */
        private String m_profile;
        private long m_maxTokenLifetime = 300L;
        private boolean m_requireJti = false;
        private boolean m_singleUseOnly = true;

        /**
         * Accepts any profile string, null included, and leaves every other setting at its
         * default; getClientAuthRestrictions relies on this to supply defaults for a profile with
         * no entry.
         */
        public CFGClientAuthJwt(String profile)
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
            m_profile = profile;
        }

        public CFGClientAuthJwt(CFGClientAuthJwt that)
        {
            super(that);
            m_profile = that.m_profile;
            m_maxTokenLifetime = that.m_maxTokenLifetime;
            m_requireJti = that.m_requireJti;
            m_singleUseOnly = that.m_singleUseOnly;
        }

        private CFGClientAuthJwt(Element element)
        {
            super(element);
            m_profile = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PROFILE);
            // Missing attributes fall back to 300, false and true, the same values as the field
            // initializers.
            m_maxTokenLifetime = XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_MAX_TOKEN_LIFETIME, 300L);
            m_requireJti = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_JTI, false);
            m_singleUseOnly = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SINGLE_USE_ONLY, true);
        }

        public String getProfile()
        {
            return m_profile;
        }

        public void setProfile(String value)
        {
            m_profile = value;
        }

        public long getMaxTokenLifetime()
        {
            return m_maxTokenLifetime;
        }

        public void setMaxTokenLifetime(long value)
        {
            m_maxTokenLifetime = value;
        }

        public boolean isRequireJti()
        {
            return m_requireJti;
        }

        public void setRequireJti(boolean value)
        {
            m_requireJti = value;
        }

        public boolean isSingleUseOnly()
        {
            return m_singleUseOnly;
        }

        public void setSingleUseOnly(boolean value)
        {
            m_singleUseOnly = value;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            Collection<ValidationItem> result = super.getValidationItems(into);
            if (null != result)
            {
                result.addAll(VALIDATION_ITEMS);
            }
            return result;
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROFILE, m_profile);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_TOKEN_LIFETIME, m_maxTokenLifetime, 300L);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUIRE_JTI, m_requireJti, false);
            // true is passed as the single-use default to match the parse fallback and the
            // declared default.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SINGLE_USE_ONLY, m_singleUseOnly, true);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Profile", m_profile, indent + 1);
            StringUtil.toString(sb, "Max token lifetime", Long.valueOf(m_maxTokenLifetime), indent + 1);
            StringUtil.toString(sb, "Require jti", Boolean.valueOf(m_requireJti), indent + 1);
            StringUtil.toString(sb, "Single use only", Boolean.valueOf(m_singleUseOnly), indent + 1);
            return sb;
        }
    }
    /**
     * Configuration element &lt;TrustedIssuer&gt;: an issuer of JWT grants (RFC 7523) and its keys.
     */
    public static class CFGTrustedIssuer
            extends XMLBase
    {
        private static final String TAG_NAME = "TrustedIssuer";

        private static final String ATTR_ISSUER = "issuer";

        private static final String ATTR_ENABLED = "enabled";

        /**
         * The enabled default true matches the field, the parse fallback and createElement;
         * getEnabledTrustedIssuers filters on this flag.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_ISSUER),
                new AttrDefBoolean(ATTR_ENABLED).defaultValue(true));

        private static final XMLBaseFactory<CFGTrustedIssuer> FACTORY = new CFGFactoryBase<CFGTrustedIssuer>(TAG_NAME)
        {
            @Override
            public CFGTrustedIssuer newInstance(Element element)
            {
                return new CFGTrustedIssuer(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGTrustedIssuer> getFactory()
        {
            return FACTORY;
        }

        private String m_issuer;
        private boolean m_enabled = true;
        /**
         * Optional child; unlike getBearerJwt, getKeySet returns null when none is configured
         * instead of creating one.
         */
        private CFGKeySet m_keySet;

        public CFGTrustedIssuer()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        public CFGTrustedIssuer(CFGTrustedIssuer that)
        {
            super(that);
            m_issuer = that.m_issuer;
            m_enabled = that.m_enabled;
            // The key set is copied through CFGKeySet's copy constructor, so the copy owns its own
            // instance.
            m_keySet = (null != that.m_keySet) ? new CFGKeySet(that.m_keySet) : null;
        }

        private CFGTrustedIssuer(Element element)
        {
            super(element);
            m_issuer = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ISSUER);
            m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
            // The key set comes from an optional child element and may stay null.
            m_keySet = newInstance(element, CFGKeySet.getFactory());
        }

        public String getIssuer()
        {
            return m_issuer;
        }

        public void setIssuer(String value)
        {
            m_issuer = value;
        }

        public boolean isEnabled()
        {
            return m_enabled;
        }

        public void setEnabled(boolean value)
        {
            m_enabled = value;
        }

        public CFGKeySet getKeySet()
        {
            return m_keySet;
        }

        public void setKeySet(CFGKeySet value)
        {
            m_keySet = value;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            Collection<ValidationItem> result = super.getValidationItems(into);
            if (null != result)
            {
                result.addAll(VALIDATION_ITEMS);
            }
            return result;
        }

        @Override
        public void validate(ValidationMessages messages)
        {
            super.validate(messages);
            // The key set is checked only when present, wrapped in a singleton set to fit the
            // inherited collection overload.
            if (null != m_keySet)
            {
                validate(messages, Collections.singleton(m_keySet));
            }
        }

        @Override
        public Element createElement(Document document)
        {
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ISSUER, m_issuer);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, true);
            // The issuer and enabled attributes are set before the key set child is appended.
            appendIfNotEmpty(element, m_keySet);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Issuer", m_issuer, indent + 1);
            StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
            StringUtil.toString(sb, "Key set", m_keySet, indent + 1);
            return sb;
        }
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        // The bearer settings are checked only once parsed, set or created by getBearerJwt; the
        // client auth list is always passed, even when empty.
        if (null != m_bearerJwt)
        {
            validate(messages, Collections.singleton(m_bearerJwt));
        }
        validate(messages, m_clientAuthJwts);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Bearer settings are written before the client auth entries, which keep their list order.
        appendIfNotEmpty(element, m_bearerJwt);
        append(element, m_clientAuthJwts);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Bearer jwt", m_bearerJwt, indent + 1);
        StringUtil.toString(sb, "Client auth jwts", m_clientAuthJwts, indent + 1);
        return sb;
    }
}
