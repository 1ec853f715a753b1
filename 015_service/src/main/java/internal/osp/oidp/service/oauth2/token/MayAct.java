/*
 * Represents the may_act claim as a ClaimsTransporter whose common binary flags are sub, email,
 * iss and client_id. Instances come from a JWT claim set, from the binary stream form, or from
 * fromConfig. fromConfig builds one from the application's may_act settings: it finds the subject
 * principal through the configured authentication sources and records its subject and the issuer.
 * It then maps the principal's attributes to claims, sets the client id and adds configured fixed
 * claims. The typed getters and setters only wrap the base claim map, so every value passes
 * through setClaim's definition checks.
 */
package internal.osp.oidp.service.oauth2.token;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.protocol.oauth2.CFGMayAct;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.xml.schema.CFGUserLookup;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.classes.PrincipalFinder;
import internal.osp.oidp.service.oauth2.handler.OAuth2HandlerContext;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.oauth2.oic.JWTSubject;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class MayAct extends ClaimsTransporter
{
    /**
     * Single bits below the base class's other-claims bit; their order sets the order of common
     * strings in the binary form.
     */
    private static final int FLAG_SUBJECT = 0x01;
    private static final int FLAG_EMAIL = 0x02;
    private static final int FLAG_ISSUER = 0x04;
    private static final int FLAG_CLIENT_ID = 0x08;

    /**
     * Sorted by ascending integer so the base writer emits common strings in the ascending bit
     * order the reader uses.
     */
    private static final Map<? extends Integer, ? extends String> COMMON_CLAIMS = CollectionUtil.finalTreeMap(new Comparator<Integer>()
    {
        @Override
        public int compare(Integer a1, Integer a2)
        {
            return a1.compareTo(a2);
        }
    }, CollectionUtil.newEntry(FLAG_SUBJECT, "sub"),
                                                                                                             CollectionUtil.newEntry(FLAG_EMAIL, "email"),
                                                                                                             CollectionUtil.newEntry(FLAG_ISSUER, "iss"),
                                                                                                             CollectionUtil.newEntry(FLAG_CLIENT_ID, "client_id")
    );

    public static MayAct fromConfig(OAuth2HandlerContext handlerCtx) throws CoreException
    {
        CFGMayAct configMayAct = handlerCtx.getApplication().getMayAct();

        // Returns null when may_act is disabled or has nothing configured, so callers must handle
        // a missing MayAct.
        if ((!configMayAct.isEnabled()) ||
            (configMayAct.isEmpty()))
        {
            return null;
        }

        MayAct mayAct = new MayAct();

        NIDPPrincipal subjectPrincipal = null;
        if (configMayAct.getSubject().isEnabled())
        {
            // A user lookup is resolved only when a reference id is configured; without one, every
            // source gets a default finder.
            CFGUserLookup userLookup = null;
            if (StringUtil.isDefined(configMayAct.getSubject().getUserLookupRefId()))
            {
                userLookup = handlerCtx.getService().getConfigurationManager().
                    getUserLookup(configMayAct.getSubject().getUserLookupRefId());
            }

            // Keyed by the resolved source's own id, so two reference ids naming the same source
            // give one finder; ids that resolve to no source are skipped.
            Map<String, PrincipalFinder> principalFinderMap = new HashMap<String, PrincipalFinder>(CollectionUtil.getHashInitialCapacity(
                configMayAct.getSubject().getAuthSourceRefIds().size()));
            for (String authSourceRefId : configMayAct.getSubject().getAuthSourceRefIds())
            {
                IAuthenticationSource as = handlerCtx.getService().getConfigurationManager().getAuthSource(authSourceRefId);
                if (as != null)
                {
                    PrincipalFinder principalFinder = null;
                    // A lookup-based finder needs both a lookup and a source that can search;
                    // otherwise the default finder is used.
                    if ((userLookup != null) &&
                        (as instanceof IAuthenticationSourceHasSearch))
                    {
                        principalFinder = PrincipalFinder.newInstance(userLookup, as);
                    }
                    else
                    {
                        principalFinder = PrincipalFinder.newInstance();
                    }

                    principalFinderMap.put(as.getId(), principalFinder);
                }
            }

            // Gives the finders the configured username as the naming attribute.
            AttrSource attrSource = new AttrSource(handlerCtx, configMayAct.getSubject().getUsername());

            Collection<NIDPPrincipal> principals = new ArrayList<NIDPPrincipal>();
            for (Entry<String, PrincipalFinder> principalFinder : principalFinderMap.entrySet())
            {
                // Fetches the source again by the map key, which is the source's own id rather
                // than the configured reference id.
                IAuthenticationSource as = handlerCtx.getService().getConfigurationManager().getAuthSource(principalFinder.getKey());
                principals.addAll(principalFinder.getValue().findPrincipals(handlerCtx.getSession(), as, attrSource, true));
            }

            // At most one principal is allowed across all sources: two matches anywhere raise
            // CoreException, and no match leaves the subject unset.
            if (principals.size() > 1)
                throw new CoreException("Multiple principals found for may_act subject");

            subjectPrincipal = CollectionUtil.getFirst(principals);
            if (subjectPrincipal != null)
                mayAct.setSubject(new JWTSubject(subjectPrincipal).getValue());
            // The issuer is set whenever subject lookup is enabled, even when no principal was
            // found.
            mayAct.setIssuer(new JWTIssuer().getValue());

            // Mapping needs a found principal, and attributes are read for that subject principal,
            // not the context's current one.
            if ((!configMayAct.getSubject().getAttributeMap().isEmpty()) &&
                (subjectPrincipal != null))
            {
                Collection<String> localNames = configMayAct.getSubject().getAttributeMap().getAllLocalNames();
                AttributeManager attrMgr = new AttributeManager(handlerCtx.getService());
                Map<String, AttributeSourceValue> attrData = attrMgr.getAttributes(handlerCtx.getSession(), subjectPrincipal,
                    localNames);

                for (Entry<String, AttributeSourceValue> attr : attrData.entrySet())
                {
                    CFGOAuth2AttributeMapEntry attrMap = configMayAct.getSubject().getAttributeMap().getByLocalName(attr.getKey());
                    if (attrMap != null)
                    {
                        // A mapped "email" takes only the attribute's getDataItemValue result. Any
                        // other client name takes all values through setClaim, which appends to
                        // stored values and throws UnsupportedOperationException, uncaught here,
                        // for JSON-object claim names.
                        if ("email".equals(attrMap.getClientAttrName()))
                            mayAct.setEmail(attr.getValue().getDataItemValue());
                        else
                        {
                            mayAct.setClaim(attrMap.getClientAttrName(), attr.getValue().getDataItemValues());
                        }
                    }
                }
            }
        }

        if (configMayAct.isSetClientId())
        {
            NIDPPrincipal nidpPrincipal = handlerCtx.getPrincipalData().getPrincipal();

            // Uses the context's current principal's app-id attribute when present, otherwise the
            // application's configured client id.
            AttributeSourceValue clientId = (nidpPrincipal != null) ?
                nidpPrincipal.getAttributeSource().getAttribute(handlerCtx.getSession(), nidpPrincipal, "{$oauth-app-id}") :
                null;

            mayAct.setClientId((clientId != null) ? clientId.getDataItemValue() :
                handlerCtx.getApplication().getClientId());
        }

        // Configured claims are applied last and append to any values already set under the same
        // name; disabled entries are skipped.
        for (CFGMayAct.CFGClaim claim : configMayAct.getClaims())
        {
            if (claim.isEnabled())
                mayAct.setClaim(claim.getName(), claim.getValues());
        }

        return mayAct;
    }

    public MayAct()
    {

    }

    public MayAct(JWTClaims jwtClaims)
    {
        // JSON-object claims in the input are dropped by the base constructor.
        super(jwtClaims);
    }

    public MayAct(BinaryInputStream is) throws IOException
    {
        // Throws IOException when the first byte is not the supported version.
        super(is);
    }

    @Override
    protected String getClaimName()
    {
        return "may_act";
    }

    @Override
    protected Map<? extends Integer, ? extends String> getCommonClaimsMap()
    {
        return COMMON_CLAIMS;
    }

    public String getSubject()
    {
        return getClaimValue("sub");
    }

    /**
     * Returns this for chaining. The value is appended through setClaim, so a second call adds a
     * value and getSubject still reads the first stored one.
     */
    public MayAct setSubject(String subject)
    {
        setClaim("sub", subject);
        return this;
    }

    public String getEmail()
    {
        return getClaimValue("email");
    }

    public MayAct setEmail(String email)
    {
        setClaim("email", email);
        return this;
    }

    public String getIssuer()
    {
        return getClaimValue("iss");
    }

    public MayAct setIssuer(String issuer)
    {
        setClaim("iss", issuer);
        return this;
    }

    public String getClientId()
    {
        return getClaimValue("client_id");
    }

    public MayAct setClientId(String clientId)
    {
        setClaim("client_id", clientId);
        return this;
    }

    /**
     * Attribute values for the principal finders. The naming-attribute token yields the configured
     * username, and any other name is read from the context's current principal, not from the
     * subject being searched for.
     */
    private static final class AttrSource implements SourceAttrValues
    {
        private final String m_username;
        private final OAuth2HandlerContext m_context;
        private AttributeManager m_attrManager;

        private AttrSource(OAuth2HandlerContext context, String username)
        {
            m_username = username;
            m_context = context;
        }

        protected OAuth2HandlerContext getContext()
        {
            return m_context;
        }

        protected String getUsername()
        {
            return m_username;
        }

        protected AttributeManager getAttrManager()
        {
            // Created on first use and reused for later lookups.
            if (m_attrManager == null)
                m_attrManager = new AttributeManager(getContext().getService());

            return m_attrManager;
        }

        @Override
        public Collection<? extends String> getValues(String attributeName)
        {
            if ("{$authsource.NamingAttr}".equals(attributeName))
            {
                // An undefined username gives an empty list, so the finders get no value to search
                // with.
                if (StringUtil.isDefined(getUsername()))
                    return Collections.singleton(getUsername());
                return Collections.emptyList();
            }
            else
            {
                // No current principal means no attribute values.
                if (getContext().getPrincipalData().getPrincipal() == null)
                    return Collections.emptyList();

                AttributeSourceValue attrData = getAttrManager().getAttribute(getContext().getSession(),
                    getContext().getPrincipalData().getPrincipal(), attributeName);

                return (attrData != null) ? attrData.getDataItemValues() : Collections.<String> emptyList();
            }
        }
    }
}
