package internal.osp.framework.session;

import internal.atlaslite.jcce.encoding.ObfuscatedString;
import internal.atlaslite.jcce.exception.CoreLimitExceededException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.util.uuid.UUIDVersion;
import internal.osp.framework.OSPTenant;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class OSPSessionId implements HasBuildString {

    /**
     * Written in place of a missing tenant or service id, so the tenant/service section always has
     * two parts.
     */
    public static final String EMPTY_SECTION = "X";
    public static final String SECTION_SEPARATOR = "-";
    /**
     * Parsing needs at least the prefix and the tenant/service section; fewer tokens throw
     * InvalidParameterException.
     */
    public static final int REQUIRED_SECTION_COUNT = 2;                    // 1 UUID + 1 Tenant Service Section
    public static final int REQUIRED_TENANT_SERVICE_SUBSECTION_COUNT = 2;  // Tenant Id + Service Id

    private final String m_strStaticPrefix;
    private final String m_strTenantServiceId;

    private final String m_strTenantId;
    private final String m_strServiceId;

    public static final String SESSION_ID_SERVICE_SECTION_A = "A";
    public static final String SESSION_ID_SERVICE_SECTION_B = "B";
    public static final String SESSION_ID_SERVICE_SECTION_C = "C";
    public static final String SESSION_ID_SERVICE_SECTION_D = "D";
    public static final String SESSION_ID_SERVICE_SECTION_E = "E";
    public static final String SESSION_ID_SERVICE_SECTION_F = "F";
    public static final String SESSION_ID_SERVICE_SECTION_G = "G";
    public static final String SESSION_ID_SERVICE_SECTION_H = "H";
    public static final String SESSION_ID_SERVICE_SECTION_I = "I";
    public static final String SESSION_ID_SERVICE_SECTION_J = "J";


    /**
     * Keyed by section key; being a HashMap, toString emits sections in no defined order, and a
     * repeated key keeps only its last value.
     */
    private final Map<String, String> m_hmServiceSections;

    /**
     * Initial constructor - builds a new Session Id for the Tenant and Service
     * @param tenant the Tenant, or null for a random prefix and an empty Tenant section
     * @param serviceId the Service Id, or an empty Service section if not defined
     */
    public OSPSessionId(OSPTenant tenant, final String serviceId) {
        String tenantId;
        if (tenant != null) {
            // The prefix comes from the tenant's UUID, or without a tenant from a V4 UUID;
            // generation errors there are wrapped in IllegalStateException.
            m_strStaticPrefix = HexUtil.bytesToHex(tenant.newUUID());
            tenantId = tenant.getId();
        }
        else {
            try {
                m_strStaticPrefix = HexUtil.bytesToHex(
                        UUIDFactory.getInstance(UUIDVersion.V4).newUUID());
            }
            catch (CoreLimitExceededException | UnsupportedOperationException e) {
                throw new IllegalStateException("Unexpected error generating random UUID", e);
            }

            tenantId = EMPTY_SECTION;
        }

        String servId = serviceId;
        if (!StringUtil.isDefined(servId)) {
            servId = EMPTY_SECTION;
        }

        m_strTenantId = tenantId;
        m_strServiceId = servId;
        m_strTenantServiceId = ObfuscatedString.fromClearText(m_strTenantId + SECTION_SEPARATOR + m_strServiceId)
                .getCipherText();

        m_hmServiceSections = new HashMap<>();
    }

    /**
     * Inflating the object based on an existing Session Id
     * @param sessionId the existing Session Id
     */
    public OSPSessionId(String sessionId) {
        // Simple, fast validation
        if (null == sessionId) {
            throw new InvalidParameterException("Session Id cannot be null");
        }

        // higher level: Static Id, Tenant/Service, Service-specific subsections
        StringTokenizer st = new StringTokenizer(sessionId, SECTION_SEPARATOR, false);
        int sectionCount = st.countTokens();
        if (REQUIRED_SECTION_COUNT > sectionCount) {
            throw new InvalidParameterException("Session Id has too few sections: " +
                    sectionCount + ". Must be at least: " + REQUIRED_SECTION_COUNT);
        }

        m_strStaticPrefix = st.nextToken();
        m_strTenantServiceId = st.nextToken();
        m_hmServiceSections = new HashMap<>();
        // Each extra token splits after its first character: "Afoo" becomes key "A" with value
        // "foo". A one-character token is dropped, so "p-c-Afoo-B" yields only {A=foo}.
        for (int ii = 0; ii < sectionCount - REQUIRED_SECTION_COUNT; ii++) {
            String subSection = st.nextToken();
            if (1 < subSection.length()) {
                String key = subSection.substring(0,1);
                String value = subSection.substring(1);
                m_hmServiceSections.put(key, value);
            }
        }

        // The decoded text must split into at least two tokens; tokens after the second are
        // ignored.
        String token = ObfuscatedString.fromCipherText(m_strTenantServiceId).getClearText();
        StringTokenizer stTenantService = new StringTokenizer(token, SECTION_SEPARATOR, false);
        int innerSectionCount = stTenantService.countTokens();

        if (REQUIRED_TENANT_SERVICE_SUBSECTION_COUNT > innerSectionCount) {
            throw new InvalidParameterException("Session Tenant and Service Section has too few sub-sections: " +
                    innerSectionCount + ". Must be at least: " + REQUIRED_TENANT_SERVICE_SUBSECTION_COUNT);
        }

        m_strTenantId = stTenantService.nextToken();
        m_strServiceId = stTenantService.nextToken();
    }

    public void addServiceSection(final String key, final String value) {
        // A null or blank key or value is ignored; an existing key is overwritten.
        if (!StringUtil.isDefined(value) || !StringUtil.isDefined(key)) {
            return;  // No blank sections
        }

        m_hmServiceSections.put(key, value);
    }


    public String getTenantId() {
        return m_strTenantId;
    }

    public String getServiceId() {
        return m_strServiceId;
    }

    public int getServiceSectionCount() {
        return m_hmServiceSections.size();
    }

    public String getServiceSection(final String key) {
        return m_hmServiceSections.get(key);
    }

    public String getStaticPrefix() {
        return m_strStaticPrefix;
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent) {
        StringUtil.toStringSimpleClass(sb, this, indent);
        StringUtil.toString(sb, "Fixed Id", getStaticPrefix(), indent + 1);
        StringUtil.toString(sb, "Tenant Id", getTenantId(), indent + 1);
        StringUtil.toString(sb, "Service Id", getServiceId(), indent + 1);

        return sb;
    }

    public final String toString(int indent) {
            return buildString(new StringBuilder(128), indent).toString();
    }

    @Override
    public String toString() {
        // Appends each section as "-" plus key plus value after the immutable part, producing the
        // form the parsing constructor reads back.
        StringBuilder sb = new StringBuilder(128);
        sb.append(toStringImmutable());

        Iterator<Map.Entry<String, String>> it = m_hmServiceSections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            sb.append(SECTION_SEPARATOR).append(entry.getKey()).append(entry.getValue());
        }

        return sb.toString();
    }

    /**
     * Holds only the prefix and the encoded tenant/service section, so addServiceSection never
     * changes it.
     */
    public String toStringImmutable() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(m_strStaticPrefix).append(OSPSessionId.SECTION_SEPARATOR);
        sb.append(m_strTenantServiceId);

        return sb.toString();
    }
}
