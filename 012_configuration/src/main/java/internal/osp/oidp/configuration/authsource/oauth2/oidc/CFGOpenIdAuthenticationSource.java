/*
 * Holds configuration for an OpenID authentication source: how a request object is sent and
 * signed, whether it is cached, a validated-claims parameter name, and an optional nested
 * PrincipalSerialization element. The factory parses an element through the private constructor,
 * which reads each attribute with the same default that the field initializers and setters use,
 * and builds the nested element through its own factory. createElement, validate and buildString
 * each run the superclass step first, then handle this class's attributes and the nested element
 * when it is set. Two nested enums map the request object settings to XML text, and
 * CFGPrincipalSerialization follows the same parse, copy and write pattern for its flags.
 */
package internal.osp.oidp.configuration.authsource.oauth2.oidc;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.authsource.CFGAuthSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import java.net.URI;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;OpenIdAuthenticationSource&gt;.
 */
public class CFGOpenIdAuthenticationSource
        extends CFGAuthSourceBase
{
    private static final String TAG_NAME = "OpenIdAuthenticationSource";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.oauth2.oidc.OpenIdAuthenticationSource";

    private static final String ATTR_REQUEST_OBJECT_METHOD = "requestObjectMethod";

    private static final String ATTR_REQUEST_OBJECT_SIGNATURE_METHOD = "requestObjectSignatureMethod";

    private static final String ATTR_CACHE_REQUEST_OBJECT = "cacheRequestObject";

    private static final String ATTR_VALIDATED_CLAIMS_PARAMETER = "validatedClaimsParameter";

    /**
     * Validation defaults mirror the field initializers and the fallbacks in the element
     * constructor, setters and createElement: NONE, CLIENT_SECRET and false. Changing one default
     * means changing all of them.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefEnum(ATTR_REQUEST_OBJECT_METHOD, RequestObjectMethod.NONE).defaultValue(RequestObjectMethod.NONE),
            new AttrDefEnum(ATTR_REQUEST_OBJECT_SIGNATURE_METHOD, RequestObjectSignatureMethod.CLIENT_SECRET).defaultValue(RequestObjectSignatureMethod.CLIENT_SECRET),
            new AttrDefBoolean(ATTR_CACHE_REQUEST_OBJECT).defaultValue(false),
            new AttrDefString(ATTR_VALIDATED_CLAIMS_PARAMETER));

    /**
     * Turns a parsed element with this tag into an instance; only this factory reaches the private
     * element constructor.
     */
    private static final XMLBaseFactory<CFGOpenIdAuthenticationSource> FACTORY = new CFGFactoryBase<CFGOpenIdAuthenticationSource>(TAG_NAME)
    {
        @Override
        public CFGOpenIdAuthenticationSource newInstance(Element element)
        {
            return new CFGOpenIdAuthenticationSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOpenIdAuthenticationSource> getFactory()
    {
        return FACTORY;
    }

    /**
     * These initial values apply to instances built from id and display name, which never go
     * through the element constructor.
     */
    private RequestObjectMethod m_requestObjectMethod = RequestObjectMethod.NONE;
    private RequestObjectSignatureMethod m_requestObjectSignatureMethod = RequestObjectSignatureMethod.CLIENT_SECRET;
    private boolean m_cacheRequestObject = false;
    private String m_validatedClaimsParameter;
    /**
     * Null means no nested element was configured; getPrincipalSerialization substitutes a default
     * instance in that case.
     */
    private CFGPrincipalSerialization m_principalSerializationElement;

    /**
     * Leaves every setting at its field default and no nested element.
     */
    public CFGOpenIdAuthenticationSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGOpenIdAuthenticationSource(CFGOpenIdAuthenticationSource that)
    {
        super(that);
        // Enum constants, a boolean and a string need no deep copy; only the nested element below
        // is mutable.
        m_requestObjectMethod = that.m_requestObjectMethod;
        m_requestObjectSignatureMethod = that.m_requestObjectSignatureMethod;
        m_cacheRequestObject = that.m_cacheRequestObject;
        m_validatedClaimsParameter = that.m_validatedClaimsParameter;
        // The nested element is copied through its own copy constructor, so edits to one object's
        // flags do not reach the other. Null stays null.
        m_principalSerializationElement = (null != that.m_principalSerializationElement) ? new CFGPrincipalSerialization(that.m_principalSerializationElement) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGOpenIdAuthenticationSource(Element element)
    {
        super(element);
        m_requestObjectMethod = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_REQUEST_OBJECT_METHOD, RequestObjectMethod.NONE);
        m_requestObjectSignatureMethod = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_REQUEST_OBJECT_SIGNATURE_METHOD, RequestObjectSignatureMethod.CLIENT_SECRET);
        m_cacheRequestObject = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_CACHE_REQUEST_OBJECT, false);
        m_validatedClaimsParameter = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_VALIDATED_CLAIMS_PARAMETER);
        // Uses the nested element's factory to build the child object; the field may end up null,
        // which the rest of the class allows for.
        m_principalSerializationElement = newInstance(element, CFGPrincipalSerialization.getFactory());
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the request object method setting.
     */
    public RequestObjectMethod getRequestObjectMethod()
    {
        return m_requestObjectMethod;
    }

    /**
     * Sets the request object method setting; <code>null</code> restores the default.
     */
    public void setRequestObjectMethod(RequestObjectMethod value)
    {
        // Null maps to NONE so the getter never returns null and agrees with the parse default.
        m_requestObjectMethod = (null != value) ? value : RequestObjectMethod.NONE;
    }

    /**
     * Retrieves the request object signature method setting.
     */
    public RequestObjectSignatureMethod getRequestObjectSignatureMethod()
    {
        return m_requestObjectSignatureMethod;
    }

    /**
     * Sets the request object signature method setting; <code>null</code> restores the default.
     */
    public void setRequestObjectSignatureMethod(RequestObjectSignatureMethod value)
    {
        // Null maps to CLIENT_SECRET, the same fallback used when parsing and writing.
        m_requestObjectSignatureMethod = (null != value) ? value : RequestObjectSignatureMethod.CLIENT_SECRET;
    }

    /**
     * Indicates the cache request object setting.
     */
    public boolean isCacheRequestObject()
    {
        return m_cacheRequestObject;
    }

    /**
     * Sets the cache request object setting.
     */
    public void setCacheRequestObject(boolean value)
    {
        m_cacheRequestObject = value;
    }

    /**
     * Retrieves the validated claims parameter setting.
     */
    public String getValidatedClaimsParameter()
    {
        return m_validatedClaimsParameter;
    }

    /**
     * Sets the validated claims parameter setting.
     */
    public void setValidatedClaimsParameter(String value)
    {
        m_validatedClaimsParameter = value;
    }

    /**
     * Retrieves the principal serialization element setting.
     */
    public CFGPrincipalSerialization getPrincipalSerializationElement()
    {
        return m_principalSerializationElement;
    }

    /**
     * Sets the principal serialization element setting.
     */
    public void setPrincipalSerializationElement(CFGPrincipalSerialization value)
    {
        // Setting null removes the nested element, so createElement omits it and validate skips
        // it.
        m_principalSerializationElement = value;
    }

    /**
     * Retrieves how principals from this source are serialized; defaults when not configured.
     */
    public CFGPrincipalSerialization getPrincipalSerialization()
    {
        // With no element set, a new default instance with all flags false is returned on every
        // call. It is not stored, so changes made to it are lost; use
        // setPrincipalSerializationElement to keep a setting.
        return null != getPrincipalSerializationElement() ? getPrincipalSerializationElement() : new CFGPrincipalSerialization();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            // Adds this element's own attribute definitions; the nested element is handled
            // separately in validate.
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        // Only a configured nested element is validated; the default one from
        // getPrincipalSerialization is never checked here.
        if (null != m_principalSerializationElement)
        {
            validate(messages, Collections.singleton(m_principalSerializationElement));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Each enum and boolean is written with the same default passed when reading, keeping
        // write and read consistent.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUEST_OBJECT_METHOD, getRequestObjectMethod(), RequestObjectMethod.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REQUEST_OBJECT_SIGNATURE_METHOD, getRequestObjectSignatureMethod(), RequestObjectSignatureMethod.CLIENT_SECRET);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CACHE_REQUEST_OBJECT, isCacheRequestObject(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VALIDATED_CLAIMS_PARAMETER, getValidatedClaimsParameter());
        if (null != m_principalSerializationElement)
        {
            // The nested element becomes a child only when set, matching how the parser treats it
            // as optional.
            append(element, m_principalSerializationElement);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Request object method", getRequestObjectMethod(), indent + 1);
        StringUtil.toString(sb, "Request object signature method", getRequestObjectSignatureMethod(), indent + 1);
        StringUtil.toString(sb, "Cache request object", Boolean.valueOf(isCacheRequestObject()), indent + 1);
        StringUtil.toString(sb, "Validated claims parameter", getValidatedClaimsParameter(), indent + 1);
        // Prints the nested element field itself, so an unconfigured one shows as null rather than
        // the defaults from getPrincipalSerialization.
        StringUtil.toString(sb, "Principal serialization element", m_principalSerializationElement, indent + 1);
        return sb;
    }

    /**
     * Chooses how the request object is passed; NONE is the fallback throughout the outer class.
     * The XML text of each constant equals its Java name.
     */
    public static enum RequestObjectMethod implements XMLEnum<RequestObjectMethod>
    {
        NONE("NONE"),
        REQUEST("REQUEST"),
        URI("URI");

        private final String m_xml;

        RequestObjectMethod(String xml)
        {
            m_xml = xml;
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public RequestObjectMethod fromXml(String value)
        {
            // Looks the text up through XMLEnumImpl, with this constant giving the enum type to
            // search.
            return XMLEnumImpl.fromXml(value, this);
        }

        @Override
        public RequestObjectMethod[] enumValues()
        {
            return values();
        }
    }

    /**
     * Chooses how the request object is signed; CLIENT_SECRET is the fallback throughout the outer
     * class, and XML text equals each constant's name.
     */
    public static enum RequestObjectSignatureMethod implements XMLEnum<RequestObjectSignatureMethod>
    {
        CLIENT_SECRET("CLIENT_SECRET"),
        PRIVATE_KEY("PRIVATE_KEY");

        private final String m_xml;

        RequestObjectSignatureMethod(String xml)
        {
            m_xml = xml;
        }

        @Override
        public String toXml()
        {
            return m_xml;
        }

        @Override
        public RequestObjectSignatureMethod fromXml(String value)
        {
            return XMLEnumImpl.fromXml(value, this);
        }

        @Override
        public RequestObjectSignatureMethod[] enumValues()
        {
            return values();
        }
    }

    /**
     * Configuration element &lt;PrincipalSerialization&gt;.
     */
    public static class CFGPrincipalSerialization
            extends XMLBase
    {
        private static final String TAG_NAME = "PrincipalSerialization";

        private static final String ATTR_USE_CLAIMS = "useClaims";

        /**
         * Only useClaims is declared here; the three token flags are read and written by literal
         * names without a validation entry.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefBoolean(ATTR_USE_CLAIMS).defaultValue(false));

        private static final XMLBaseFactory<CFGPrincipalSerialization> FACTORY = new CFGFactoryBase<CFGPrincipalSerialization>(TAG_NAME)
        {
            @Override
            public CFGPrincipalSerialization newInstance(Element element)
            {
                return new CFGPrincipalSerialization(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGPrincipalSerialization> getFactory()
        {
            return FACTORY;
        }

        /**
         * Every flag starts false, the same default used when parsing and writing, so an
         * unconfigured element turns all of them off.
         */
        private boolean m_useIdToken = false;
        private boolean m_useRefreshToken = false;
        private boolean m_useAccessToken = false;
        private boolean m_useClaims = false;

        /**
         * Creates an element in the CFGO namespace with all flags false; getPrincipalSerialization
         * uses this as its fallback.
         */
        public CFGPrincipalSerialization()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGPrincipalSerialization(CFGPrincipalSerialization that)
        {
            // All four flags are primitives, so plain assignment gives an independent copy.
            super(that);
            m_useIdToken = that.m_useIdToken;
            m_useRefreshToken = that.m_useRefreshToken;
            m_useAccessToken = that.m_useAccessToken;
            m_useClaims = that.m_useClaims;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGPrincipalSerialization(Element element)
        {
            super(element);
            // The three token flags use literal attribute names, which must match those in
            // createElement or a written configuration would read back as false.
            m_useIdToken = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, "useIdToken", false);
            m_useRefreshToken = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, "useRefreshToken", false);
            m_useAccessToken = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, "useAccessToken", false);
            m_useClaims = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_CLAIMS, false);
        }

        /**
         * Indicates the use claims setting.
         */
        public boolean isUseClaims()
        {
            return m_useClaims;
        }

        /**
         * Sets the use claims setting.
         */
        public void setUseClaims(boolean value)
        {
            // Only useClaims can be changed after construction; the token flags come from parsing
            // or copying.
            m_useClaims = value;
        }

        /**
         * Indicates whether the principal is serialized with the access token.
         */
        public boolean isUseAccessToken()
        {
            return m_useAccessToken;
        }

        /**
         * Indicates whether the principal is serialized with the refresh token.
         */
        public boolean isUseRefreshToken()
        {
            return m_useRefreshToken;
        }

        /**
         * Indicates whether the principal is serialized with the ID token.
         */
        public boolean isUseIdToken()
        {
            return m_useIdToken;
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
            // Same literal names and false default as the element constructor, so each flag
            // survives a write and re-read.
            XMLUtil.setAttributeNS(element, Namespace.NULL, "useIdToken", isUseIdToken(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, "useRefreshToken", isUseRefreshToken(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, "useAccessToken", isUseAccessToken(), false);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_CLAIMS, isUseClaims(), false);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // Only the claims flag appears in the text form; the three token flags are not shown.
            StringUtil.toString(sb, "Use claims", Boolean.valueOf(isUseClaims()), indent + 1);
            return sb;
        }
    }
}
