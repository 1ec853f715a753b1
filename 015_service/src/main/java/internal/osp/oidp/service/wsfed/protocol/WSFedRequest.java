package internal.osp.oidp.service.wsfed.protocol;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.wsfed.WSFedProtocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Base class of the WSFed requests.
 */
public abstract class WSFedRequest implements HasBuildString {

    private TrustedProvider m_TP;
    private final MeProvider m_Me;
    private final Properties m_SecurityProps;

    private final Map<String, String[]> m_Map;

    private String m_Reply;

    private String m_Destination;

    private String m_ProviderID;

    private final NIDPAuthenticationService m_Service;
    
    
    /**
     * The WSFed action (wa) value for this particular request type
     */
    public abstract String getAction();

    /**
     * @param meProvider me descriptor
     * @param securityProps
     */
    protected WSFedRequest(NIDPAuthenticationService service, MeProvider meProvider, Properties securityProps) {
        this(service, meProvider, null, securityProps);
    }

    /**
     * @param service the service provider
     * @param meProvider me descriptor
     * @param securityProps the security properties configuration for the cryptographic handlers
     * @param map the query parameters (possibly null)
     */
    protected WSFedRequest(NIDPAuthenticationService service, MeProvider meProvider, Map<String, String[]> map, Properties securityProps) {
        m_Me = meProvider;
        // A null map becomes an empty map so lookups never need a null check.
        m_Map = map == null ? Collections.emptyMap() : map;
        m_SecurityProps = securityProps;
        m_Service = service;
    }

    /**
     * @return m_TP
     */
    protected TrustedProvider getTrustedProvider() {
        return m_TP;
    }

    /**
     * @param trustedProvider set the trusted provider
     */
    protected void setTrustedProvider(TrustedProvider trustedProvider) {
        m_TP = trustedProvider;
    }

    /**
     * @return m_Me
     */
    public MeProvider getMe() {
        return m_Me;
    }

    /**
     * @return m_SecurityProps
     */
    protected Properties getSecurityProps() {
        return m_SecurityProps;
    }

    /**
     * @return m_Service
     */
    protected NIDPAuthenticationService getService() {
        return m_Service;
    }

    public WSFedProtocol getMeDescriptor() {
        return (WSFedProtocol) m_Service.getDescriptor(WSFedProtocol.getProtocolId());
    }

    /**
     * @return destination with query parameters
     */
    public String getDestinationUrl() {
        // Without a destination no URL is built; with one, the query items from toQueryString are
        // added to it.
        if (m_Destination == null) {
            return null;
        }
        GenericURI builder = new GenericURI(m_Destination);
        toQueryString(builder);
        if(m_Service.getLogging().isLoggableTrace()) {
            m_Service.getLogging().logTrace("Destination URL: " + builder.toString());
        }
        return builder.toString();

    }

    /**
     * @param dest the destination to set
     */
    public void setDestination(String dest) {
        this.m_Destination = dest;
    }

    /**
     * @return destination
     */
    public String getDestination() {
        return m_Destination;
    }

    /**
     * @return the identity provider id
     */
    public String getProviderID() {
        return m_ProviderID;
    }

    /**
     * @param providerID the providerID to set
     */
    protected void setProviderID(String providerID) {
        this.m_ProviderID = providerID;
    }

    /**
     * @return site provider id
     */
    public String getMeProviderId() {
        return m_Me.getProviderID();
    }

    /**
     * @param relayState the reply to set
     */
    public void setReply(String relayState) {
        if(m_Service.getLogging().isLoggableTrace()) {
            m_Service.getLogging().logTrace("Reply: " + relayState);
        }
        this.m_Reply = relayState;
    }

    /**
     * @return the reply
     */
    public String getReply() {
        return m_Reply;
    }

    /**
     * @param builder
     */
    protected void toQueryString(UriConstructor builder) {
        builder.setQueryItem("wa", new String[]{getAction()});
    }

    /**
     * @param parameterName the query parameter name to lookup
     * @return first value for given query parameter name or <code>null</code> if it doesn't exist.
     */
    protected String getParmValue(String parameterName) {
        String[] values = m_Map.get(parameterName);
        // A missing or empty value list falls back to the current request's parameter, when a
        // request context is bound to this thread; otherwise null.
        if (null == values || 0 == values.length) {

            if (null != OSPRequestContext.getThreadLocal()) {
                return OSPRequestContext.getThreadLocal().getParameter(parameterName);
            }

            return null;
        }
        // Only the first value is returned when a parameter repeats.
        return values[0];

    }

    /**
     * Return a String as a Collection of String where the String had been a space delimited values.
     * 
     * @param map
     * @param parameterName
     * @return Collection<String>
     */
    protected Collection<? extends String> getParameterMV(Map<String, String> map, String parameterName) {
        String value = map.get(parameterName);
        if (value == null) {
            // A missing parameter gives an empty, modifiable list; e.g. "a  b" yields ["a", "b"]
            // since runs of spaces produce no empty tokens.
            return new ArrayList<String>(0);
        }
        StringTokenizer tk = new StringTokenizer(value, " ");
        Collection<String> list = new ArrayList<String>(tk.countTokens());
        while (tk.hasMoreTokens()) {
            list.add(tk.nextToken());
        }
        return list;
    }

    /*
     * (non-Javadoc)
     * 
     * @see internal.atlaslite.jcce.interfaces.base.HasBuildString#buildString (java.lang.StringBuilder, int)
     */
    @Override
    public StringBuilder buildString(StringBuilder sb, int level) {
        StringUtil.toStringSimpleClass(sb, this, level);
        sb.append(StringUtil.getSpaces(level + 1)).append("Me Provider: ")
          .append(null == m_Me ? "None" : m_Me.getClass().getSimpleName()).append("\n");
        sb.append(StringUtil.getSpaces(level + 1)).append("Trusted Provider: ")
          .append(null == m_TP ? "None" : m_TP.getClass().getSimpleName()).append("\n");
        StringUtil.toString(sb, "Provider Id", getProviderID(), level + 1);
        StringUtil.toString(sb, "Destination", getDestination(), level + 1);
        StringUtil.toString(sb, "Reply", getReply(), level + 1);
        return sb;
    }

	public final String toString(int level) {
        StringBuilder sb = new StringBuilder(256);
        return buildString(sb, level).toString();
    }

}
