/*
 * Holds fixed lookup tables that link short configuration aliases to SAML 2 URIs for protocol
 * bindings and name identifier formats. The static block fills two insertion-ordered maps. It then
 * publishes each one as a read-only forward map and a read-only inverted map built by invert, plus
 * a read-only list of the URIs for formats. SAML2PConstants reuses invert for its authentication
 * context tables.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.xml.w3c.Namespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Constants of SAML 2: protocol bindings and name identifier formats with their configuration
 * aliases.
 */
public final class SAML2Constants
{
    /** The namespace of SAML 2 assertions. */
    public static final Namespace SAML_NS = Namespace.get("urn:oasis:names:tc:SAML:2.0:assertion", "saml");

    /** Binding URI by alias ("post", "redirect", ...). */
    public static final Map<String, String> ALIAS_TO_BINDING;

    /** Binding alias by URI. */
    public static final Map<String, String> BINDING_TO_ALIAS;

    /** Name identifier format URI by alias ("persistent", "transient", ...). */
    public static final Map<String, String> ALIAS_TO_NAME_FORMAT;

    /** Name identifier format alias by URI. */
    public static final Map<String, String> NAME_FORMAT_TO_ALIAS;

    /** The name identifier format URIs. */
    public static final Collection<String> VALID_NAME_FORMATS;

    /**
     * The local maps go out of scope when this block ends, so the read-only wrappers are the only
     * references left and the tables stay fixed after class initialization.
     */
    static
    {
        Map<String, String> aliasToBinding = new LinkedHashMap<>();
        aliasToBinding.put("soap", "urn:oasis:names:tc:SAML:2.0:bindings:SOAP");
        aliasToBinding.put("paos", "urn:oasis:names:tc:SAML:2.0:bindings:PAOS");
        aliasToBinding.put("redirect", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
        aliasToBinding.put("post", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        aliasToBinding.put("artifact", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact");
        aliasToBinding.put("uri", "urn:oasis:names:tc:SAML:2.0:bindings:URI");
        Map<String, String> aliasToFormat = new LinkedHashMap<>();
        aliasToFormat.put("unspecified", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        aliasToFormat.put("email", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        aliasToFormat.put("x509", "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
        aliasToFormat.put("windows", "urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName");
        aliasToFormat.put("kerberos", "urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos");
        aliasToFormat.put("entity", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
        aliasToFormat.put("persistent", "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
        aliasToFormat.put("transient", "urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
        aliasToFormat.put("encrypted", "urn:oasis:names:tc:SAML:2.0:nameid-format:encrypted");
        ALIAS_TO_BINDING = Collections.unmodifiableMap(aliasToBinding);
        BINDING_TO_ALIAS = Collections.unmodifiableMap(invert(aliasToBinding));
        ALIAS_TO_NAME_FORMAT = Collections.unmodifiableMap(aliasToFormat);
        NAME_FORMAT_TO_ALIAS = Collections.unmodifiableMap(invert(aliasToFormat));
        // Copies the values into a list in insertion order, so the collection starts with the SAML
        // 1.1 unspecified format and ends with the encrypted one.
        VALID_NAME_FORMATS = Collections.unmodifiableCollection(new ArrayList<>(aliasToFormat.values()));
    }

    /**
     * Swaps keys and values and keeps insertion order. If two keys shared a value, the later key
     * would win, but every map inverted here has distinct values; for example, HTTP-POST maps back
     * to "post".
     */
    static Map<String, String> invert(Map<String, String> map)
    {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            result.put(entry.getValue(), entry.getKey());
        }
        return result;
    }

    private SAML2Constants()
    {
    }
}
