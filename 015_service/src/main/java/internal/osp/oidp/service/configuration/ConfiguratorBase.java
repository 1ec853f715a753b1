/*
 * Turns the trusted service-provider and identity-provider entries of one protocol's configuration
 * into loaded TrustedProvider objects and sets their signing, SOAP security, attribute, card,
 * contract and access-policy settings. loadTrustedSPs and loadTrustedIDPs pick the enabled entries
 * and pass each one to getTrustedSP or getTrustedIDP. Those methods ask the protocol to load the
 * provider, then configure it, and unload it again if configuring fails. A failed entry is marked
 * disabled; depending on the protocol's ignore-invalid-entities flag, it then either stops the
 * whole load or is reported as a monitored event. Entries whose metadata comes from a URL can be
 * put off and rescheduled by retryWhenMetadataUnreachable, which counts tries per entry in a
 * concurrent map. Subclasses supply access policies, allowed attribute names and authentication
 * cards.
 */
package internal.osp.oidp.service.configuration;

import internal.atlaslite.jcce.configuration.DisableItem;
import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.pool.thread.CommonThreadPool;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.XmlDSig;
import internal.atlaslite.jcce.xml.w3c.XmlDSigParameters;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.osp.common.statistics.events.MonitoredEvent;
import internal.osp.framework.OSPTrustUtil;
import internal.osp.framework.authentication.SOAPSecurityPolicy;
import internal.osp.framework.configuration.SoapSecurityMethod;
import internal.osp.framework.configuration.TlsClientAuthCertField;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.monitoring.MonitoredEventParameters;
import internal.osp.oidp.configuration.attr.transform.CFGAttrTransformation;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.protocol.CFGProtocolSignableBase;
import internal.osp.oidp.configuration.protocol.CFGSOAPTlsClientAuth;
import internal.osp.oidp.configuration.xml.schema.CFGAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeBase;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.configuration.xml.schema.CFGAuthorizationPolicy;
import internal.osp.oidp.configuration.xml.schema.CFGIdFormat;
import internal.osp.oidp.configuration.xml.schema.CFGIdFormatAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGIdFormatMapEntry;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedEntity;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedIDP;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSP;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSPTemplate;
import internal.osp.oidp.configuration.xml.schema.TrustedSPSupplier;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.attributes.transform.AttrTransformation;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.SPAuthenticationCard;
import internal.osp.oidp.service.monitoring.SystemEventConstants;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedIdentityProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.protocol.provider.policy.SPAccessPolicy;
import internal.osp.oidp.service.protocol.provider.policy.TrustedIDPPolicy;
import internal.osp.oidp.service.protocol.provider.policy.TrustedSPPolicy;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.naming.directory.Attributes;

/**
 * @param <AS>  access settings type of trusted SPs
 * @param <AI>  access settings type of trusted IDPs
 * @param <P>   protocol type
 * @param <I>   trusted IDP configuration type
 * @param <S>   trusted SP configuration type
 * @param <T>   trusted SP template type
 * @param <ATS> attribute settings type of trusted SPs
 * @param <ATI> attribute settings type of trusted IDPs
 */
public abstract class ConfiguratorBase <AS  extends CFGAccessSettings    <AS, ATS>,
                                        AI  extends CFGAccessSettings    <AI, ATI>,
                                         P  extends TrustedProviderProtocol
                                                        <? extends CFGProtocolSignableBase, 
                                                                AS, 
                                                                AI, 
                                                                ATS, 
                                                                ATI>,
                                         I  extends CFGTrustedIDP        <     AI,    ATI>,
                                         S  extends CFGTrustedSP         <     AS,    ATS>,
                                         T  extends CFGTrustedSPTemplate <     AS,    ATS>,
                                        ATS extends CFGAttributeBase     <   ATS>,
                                        ATI extends CFGAttributeBase     <   ATI>> 
{

    /* ============================================================== */

    protected static final String ME_SP  = "meSP";
    protected static final String ME_IDP = "meIDP";

    /* ============================================================== */

    private final P  m_protocol;
    /**
     * Handed in by the constructor and only exposed through getSecurityProperties; nothing in this
     * class reads it directly.
     */
    private final Properties m_securityProperties;
    /**
     * The configuration manager this configurator was built for. A scheduled metadata retry runs
     * its load only while the service's current configuration manager is still this same object
     * (compared by identity), so a retry queued before the configuration was replaced does
     * nothing. Attribute maps are also looked up here, while authorization policies are taken from
     * the service's current manager.
     */
    private final ConfigurationManager m_authority;

    /**
     * Source of the tenant (signing key library, password loader, id), logging, the authentication
     * manager and the running state used by the metadata retry check.
     */
    private final NIDPAuthenticationService m_service;
    /**
     * Incremented by getTrustedSP and getTrustedIDP once for each provider whose federation access
     * policy can persist identity. Retries loaded later on a pool thread also add to it.
     */
    private int m_federatableProviders;
    /** The tries to load a trusted provider whose metadata URL could not be read, by its configuration. */
    private final Map<CFGTrustedEntity<?, ?>, Integer> m_metadataTries = new ConcurrentHashMap<>();

    /**
     * Delay between a put-off load and its scheduled run. Each scheduled task runs once; a further
     * wait is scheduled only if the rerun puts itself off again.
     */
    private static final long METADATA_RETRY_SECONDS = 5;
    /**
     * Upper bound on put-offs per configuration entry. At 5 seconds apiece, 60 tries cover about
     * 300 seconds. On the 61st put-off the count is 61 > 60, so the method returns false and the
     * caller loads now or handles the error normally.
     */
    private static final int METADATA_RETRIES = 60;
    
    /* ============================================================== */

    protected ConfiguratorBase(NIDPAuthenticationService service, P protocol, ConfigurationManager authority, Properties securityProperties) 
    {  
        // No argument is checked for null here. A null service or protocol shows up only when a
        // later method dereferences it.
        m_service            = service;
        m_protocol           = protocol;
        m_authority          = authority;
        m_securityProperties = securityProperties;
        // The counter starts at zero for each configurator instance. The retry map starts empty
        // through its field initializer.
        m_federatableProviders = 0;
    }

    /* ============================================================== */

    protected NIDPAuthenticationService getService () { return( m_service); }
    /**
     * Plain accessors. Subclasses and the retry lambdas reach the shared collaborators through
     * these rather than through the fields.
     */
    protected P          getProtocol       () { return( m_protocol       ); }
    protected Properties getSecurityProperties() { return( m_securityProperties); }
    protected ConfigurationManager getAuthority()    { return( m_authority); }

    
    /* ============================================================== */

    protected PrivateKey getSigningKey()
    {
        // Looks the signing key up in the tenant's key library by a fixed alias and casts it to
        // PrivateKey. A key stored under that alias as another type would raise
        // ClassCastException. getSignatureAlgorithm treats a null result as having no signing key.
        return( (PrivateKey) getService().getTenant()
                                         .getKeyLibrary()
                                         .getKey( "internal.osp.framework.signing-pk"));
    }
    
    /* ============================================================== */

    protected String getSignatureAlgorithm( final HashAlgorithm digestAlg)
    {
        // Stays null, meaning no signing, when the digest is null, when it is NONE, or when no
        // signing key is available. Otherwise XmlDSig derives the algorithm URI from the key's
        // type together with the digest.
        String sigAlg = null;
        
        if (   (digestAlg != null)
            && (digestAlg != HashAlgorithm.NONE))
        {
            final PrivateKey key = getSigningKey();
            
            if (key != null)
            {
                sigAlg = XmlDSig.getSignatureAlgorithm( key, digestAlg);
            }
        }
        
        return( sigAlg);
    }

    /* ============================================================== */

    protected XmlDSigParameters getSignatureParameters(final HashAlgorithm digestAlg,
                                                       final String        c14nAlg)
    {
        // Goes through getSignatureAlgorithm, so a NONE or null digest, or a missing key, gives no
        // algorithm. For example, digest NONE gives sigAlg null, so this method returns null.
        final String sigAlg = getSignatureAlgorithm( digestAlg);
        
        XmlDSigParameters params = null;

        // Parameters are built only for a defined algorithm. Callers get null to mean no
        // signature. The canonicalization algorithm is passed through unchecked, even if it is
        // null.
        if (StringUtil.isDefined( sigAlg))
        {
            params = new XmlDSigParameters( sigAlg, c14nAlg);
        }

        return( params);
    }

    /* ============================================================== */

    protected HashAlgorithm getDefaultSignatureDigestAlgorithm( final CFGAccessSettings<?, ?> accessSettings)
    {
        // A per-partner digest setting wins unless it is the NONE marker, in which case the
        // protocol-wide default is used. A null setting is not NONE, so it is returned as null;
        // getSignatureAlgorithm then treats it like NONE.
        HashAlgorithm digestAlg = accessSettings.getSignatureDigestAlgorithm();
        
        if (digestAlg == HashAlgorithm.NONE)
        {
            digestAlg = getProtocol().getSignatureDigestAlgorithm();
        }
        
        return( digestAlg);
    }

    /* ============================================================== */

    protected String getDefaultSignatureC14nAlgorithm( final CFGAccessSettings<?, ?> accessSettings)
    {
        // An undefined per-partner canonicalization algorithm falls back to the protocol's, so a
        // partner only needs to set it when it differs.
        String c14nAlg = accessSettings.getSignatureC14nAlgorithm();
        
        if (!StringUtil.isDefined( c14nAlg))
        {
            c14nAlg = getProtocol().getSignatureC14nAlgorithm();
        }
        
        return( c14nAlg);
    }

    /* ============================================================== */

    protected XmlKeyIdentification getSignatureKeyIdentification( final CFGAccessSettings<?, ?> accessSettings)
    {
        // The DEFAULT marker means the partner has no key-identification choice of its own, and
        // the protocol's value is used instead. Any other value is returned as configured.
        XmlKeyIdentification xmlIdent = accessSettings.getSignatureKeyIdentification();
        
        if (xmlIdent == XmlKeyIdentification.DEFAULT)
        {
            xmlIdent = getProtocol().getSignatureKeyIdentification();
        }
        
        return( xmlIdent);
    }

    /* ============================================================== */

    protected void setPreProviderSettings( final Attributes providerAttrs,
                                           final String objectName,
                                           final String ctxName,
                                           final boolean immediateLoad)
    {
     // NOOP, must be overridden if necessary
    }

    /* ============================================================== */

    protected void setPostProviderSettings( final Attributes providerAttrs,
                                            final String objectName,
                                            final String ctxName,
                                            final boolean immediateLoad)
    {
     // NOOP, may be overridden if necessary
    }
    
    /* ============================================================== */

    protected void loadTrustedSPs(final MeProvider meProvider, 
                                  final TrustedSPSupplier<AS, S, T, ATS> trustedSuppliers, 
                                  final CFGOHTTPInterface httpInterface, 
                                  final LogMessageBuilder logBuilder,
                                  final int indentLevel)
        throws CoreInitializationException
    {
        // Works in two passes. The first builds the list of SPs to load and resolves templates, so
        // a missing template fails before any SP is loaded. The second loads each SP in turn.
        Collection<S> activeSPs = new ArrayList<>();

        // Reused for each SP that names a template; it is only read within the iteration that
        // assigns it.
        T trustedSpTemplate;  
        // An SP is kept when it is enabled and either has no template reference or refers to an
        // enabled template. Disabled SPs are skipped without any logging.
        for (S trustedSP : trustedSuppliers.getTrustedSPs())
        {
            // load up enabled trusted sp entries that are either not associated with a template or
            // have a template which is enabled.
            if (trustedSP.isEnabled())
            {
                // A template reference is resolved through the supplier. An SP with a template
                // that cannot be resolved aborts the whole call, before the try block that would
                // otherwise apply the ignore-invalid-entities rule.
                if (StringUtil.isDefined(trustedSP.getTemplateRefId() ))
                {
                    trustedSpTemplate = trustedSuppliers.getTrustedSPTemplate(trustedSP.getTemplateRefId());
                    if (trustedSpTemplate != null)
                    {
                        if (trustedSpTemplate.isEnabled() == true )
                        {
                            // applyTemplate is called on what the supplier's duplicate returns,
                            // and the result replaces the loop variable so that this templated
                            // form is the one collected and loaded.
                            trustedSP = trustedSuppliers.duplicate(trustedSP);
                            trustedSP.applyTemplate(trustedSpTemplate);
                        }
                        else
                        {
                            // A disabled template silences the SP even if the SP itself is
                            // enabled; the null is filtered out below.
                            trustedSP = null;
                        }
                    }
                    else
                    {
                        // Thrown from the selection pass, so no SP of this call has been loaded
                        // yet and none is marked disabled.
                        throw new CoreInitializationException("Trusted service provider template '" + trustedSP.getTemplateRefId() + "' could not be resolved.");
                    }
                }
                
                // trustedSP will be null only if it is associated with a template and the template is disabled.
                if (trustedSP != null)
                {
                    activeSPs.add(trustedSP) ;
                }
            }
        }
        
        // Second pass. The SPs are loaded one by one, and a failure in one either aborts the
        // remaining SPs or disables only that one, depending on the protocol flag.
        for (S trustedSP : activeSPs)
        {
            StringUtil.toStringAbbreviatedTerse(logBuilder, "Loading trusted SP", trustedSP, indentLevel);
            
            // A final copy of the loop variable, so the retry lambda below can capture it.
            final S retrySP = trustedSP;
            // The retry reruns this whole method for just this SP. It builds a one-entry supplier
            // whose templates and duplicate call through to the original supplier. It logs to the
            // null builder at indent 0 because it runs later on a pool thread, outside this call's
            // log output.
            final TrustedProviderLoad retry = () -> loadTrustedSPs(meProvider, new TrustedSPSupplier<AS, S, T, ATS>()
                {
                    @Override
                    public Collection<? extends S> getTrustedSPs() { return( Collections.singleton( retrySP)); }

                    @Override
                    public Collection<? extends T> getTrustedSPTemplates() { return( trustedSuppliers.getTrustedSPTemplates()); }

                    @Override
                    public S duplicate(S sp) { return( trustedSuppliers.duplicate( sp)); }
                }, httpInterface, LogMessageBuilder.NULL_INSTANCE, 0);
            // Checked before loading. While the service is not yet running, an SP whose metadata
            // must be read from a URL is scheduled for later instead of being loaded now.
            if (retryWhenMetadataUnreachable(trustedSP, null, retry))
            {
                continue;
            }
            try
            {
             // create the trusted sp
                final TrustedProvider tsp = getTrustedSP(meProvider, trustedSP, httpInterface, logBuilder, indentLevel + 1);
                
                // getTrustedSP can be overridden. A null result simply skips the contract settings
                // for this SP.
                if (tsp != null)
                {
                 // process authorized contract references
                    final Collection<CFGOReference> authContracts = trustedSP.getAuthorizedContractReferences();
                    
                    // With no authorized contract references, the provider's contract settings are
                    // left as the protocol load set them.
                    if (!authContracts.isEmpty())
                    {
                        // The reference flagged as default wins; otherwise the first in the
                        // collection is used. For example, refs A (plain) and B (default) give B;
                        // A and B both plain give A.
                        CFGOReference defRef = CFGOReference.getDefault(authContracts);
                        
                        if (defRef == null)
                        {
                            defRef = CollectionUtil.getFirst(authContracts);
                        }
                        
                        if (defRef != null)
                        {
                            tsp.setDefaultContractId(defRef.getRefId());
                        }
                        
                        for (CFGOReference cr : authContracts)
                        {
                            // A decorator names an authentication class type, and that contract
                            // becomes the default for the type. A decorator that fromXml maps to
                            // INVALID is ignored without an error.
                            final String decorator = cr.getDecorator();
                            
                            if (StringUtil.isDefined(decorator))
                            {
                                final AuthClassType acType = AuthClassType.INVALID.fromXml(decorator);
                                
                                if (acType != AuthClassType.INVALID)
                                {
                                    tsp.setDefaultContractIdForType(cr.getRefId(), acType);
                                }
                            }
                        }
                        
                        // The reserved reference id listed anywhere among the contracts allows
                        // every contract, and the explicit list of authorized ids is then not set
                        // at all.
                        tsp.setAnyContractAllowed(CFGOReference.findByRefId( "{$AnyContract}", authContracts) != null);
                        
                        if (!tsp.getAnyContractAllowed())
                        {
                            tsp.setAuthorizedContracts(trustedSP.getAuthorizedContractRefIds());
                        }
                    }
                }
            }
            catch (CoreInitializationException e)
            {
                // Checked again with the actual error. If the cause chain holds an IOException or
                // HttpException and tries remain, the SP is scheduled for later and is neither
                // disabled nor reported.
                if (retryWhenMetadataUnreachable(trustedSP, e, retry))
                {
                    continue;
                }
                // The configuration entry is marked disabled before the flag is consulted, so it
                // is marked both when the error is rethrown and when it is only reported.
                trustedSP.addMarkupItem(new DisableItem(trustedSP));
                
                // With invalid entities not ignored, the first failing SP is logged and rethrown,
                // and SPs later in the list are not loaded.
                if (getProtocol().isIgnoreInvalidEntities() == false)
                {
                    StackUtil.logThrowable(logBuilder, "Error loading trusted SP", e, indentLevel + 1);
                    throw( e);
                }
                else
                {
                    // Otherwise the failure becomes a functional-loss system event. Its component
                    // key is built from the tenant, service, protocol and SP ids, and the
                    // exception is attached. Loading then goes on with the next SP.
                    final MonitoredEventParameters parms = 
                        TrustedProviderProtocol.getMonitoredEventParameters( trustedSP,
                                                                             getProtocol().getProtocolID(),  
                                                                             "Error loading trusted SP.");  
                    parms.addStructuredDataItem( "exception", e);
                    MonitorSystemEvents.getInstance().add( 
                                        SystemEventConstants.buildServiceComponentString( getService().getTenant().getId(),
                                                                                          getService().getId(),
                                                                                          getProtocol()  .getId(), 
                                                                                          trustedSP      .getId()),  
                                        MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS, 
                                        "oidp.protocol.initialize.error",
                                        parms);

                    // If the builder is not logging at terse level, it is pushed to WARNING so the
                    // disabling message still appears. The returned state is closed in finally
                    // whether or not the logging calls throw.
                    LogMessageBuilder.LevelState ls = null;
                    
                    if (!logBuilder.isLoggableTerse()) 
                    {
                        ls = logBuilder.pushLevel( Level.WARNING);
                    }
                    
                    try
                    {
                        StringUtil.labelTerse  ( logBuilder, "Disabling trusted SP because of configuration error", indentLevel + 1);
                        StringUtil.toStringAbbreviatedTerse( logBuilder, "SP"   , trustedSP, indentLevel + 2);
                        StackUtil.logThrowable ( logBuilder, "Error", e, indentLevel + 2);
                    }
                    finally
                    {
                        if (ls != null) ls.close();
                    }
                }
            }
        }
    }
    
    /* ============================================================== */

    protected void loadTrustedIDPs(final MeProvider meProvider, 
                                   final Collection<? extends CFGTrustedIDP<? extends AI, ? extends ATI>> trustedIDPs, 
                                   final CFGOHTTPInterface httpInterface, 
                                   final LogMessageBuilder logBuilder,
                                   final int indentLevel)
        throws CoreInitializationException
    {
        // Single pass with no templates: each enabled IDP is loaded in list order.
        for (final CFGTrustedIDP<? extends AI, ? extends ATI> trustedIDP : trustedIDPs)
        {
            // Disabled IDPs are skipped before logging, so they never appear in the load log.
            if (trustedIDP.isEnabled() == false)
            {
                continue;
            }

            StringUtil.toStringAbbreviatedTerse(logBuilder, "Loading trusted IDP", trustedIDP, indentLevel);
            
            // The retry reruns this method for only this IDP, with the null log builder, because
            // it runs later on a pool thread.
            final TrustedProviderLoad retry = () -> loadTrustedIDPs(meProvider,
                    Collections.singleton(trustedIDP), httpInterface, LogMessageBuilder.NULL_INSTANCE, 0);
            // Before loading: while the service is not running, an IDP with URL-based metadata is
            // put off instead of loaded.
            if (retryWhenMetadataUnreachable(trustedIDP, null, retry))
            {
                continue;
            }
            try
            {
                // The returned provider is not kept here; only the success or failure of the call
                // matters to this loop.
                getTrustedIDP(meProvider, trustedIDP, httpInterface, logBuilder, indentLevel + 1);
            }
            catch (CoreInitializationException e)
            {
                // An error caused by unreadable metadata is put off while tries remain, and the
                // IDP is then neither disabled nor reported.
                if (retryWhenMetadataUnreachable(trustedIDP, e, retry))
                {
                    continue;
                }
                // The configuration entry is marked disabled in both branches below, before the
                // ignore flag decides whether to rethrow.
                trustedIDP.addMarkupItem(new DisableItem(trustedIDP));
                
                // Not ignoring invalid entities means the first failing IDP stops the loop and the
                // error reaches the caller.
                if (getProtocol().isIgnoreInvalidEntities() == false)
                {
                    StackUtil.logThrowable(logBuilder, "Error loading trusted IDP", e, indentLevel + 1);
                    throw( e);
                }
                else
                {
                    // The IDP failure is recorded as a functional-loss event keyed by the tenant,
                    // service, protocol and IDP ids, and the loop continues.
                    final MonitoredEventParameters parms = 
                            TrustedProviderProtocol.getMonitoredEventParameters( trustedIDP,
                                                                                 getProtocol().getProtocolID(),  
                                                                                 "Error loading trusted IDP.");  
                    parms.addStructuredDataItem( "exception", e);
                    MonitorSystemEvents.getInstance().add( 
                                    SystemEventConstants.buildServiceComponentString( getService().getTenant().getId(),
                                                                                      getService().getId(),
                                                                                      getProtocol()  .getId(), 
                                                                                      trustedIDP     .getId()),  
                                    MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS, 
                                    "oidp.protocol.initialize.error",
                                    parms);
                    
                    // WARNING is pushed only when terse output is off, so the disable message is
                    // not lost. The state is closed in finally.
                    LogMessageBuilder.LevelState ls = null;
                    
                    if (!logBuilder.isLoggableTerse()) 
                    {
                        ls = logBuilder.pushLevel( Level.WARNING);
                    }
                    
                    try
                    {
                        StringUtil.labelTerse  ( logBuilder, "Disabling trusted IDP because of configuration error", indentLevel + 1);
                        StringUtil.toStringAbbreviatedTerse( logBuilder, "IDP"  , trustedIDP, indentLevel + 2);
                        StackUtil.logThrowable ( logBuilder, "Error", e, indentLevel + 2);
                    }
                    finally
                    {
                        if (ls != null) ls.close();
                    }
                }
            }
        }
    }

    /* ============================================================== */

    /** Loads a trusted provider again, see retryWhenMetadataUnreachable. */
    private interface TrustedProviderLoad
    {
        /**
         * Reruns the whole load for one entry. The scheduled task catches its
         * CoreInitializationException and only logs it, since no caller is waiting for it.
         */
        void load() throws CoreInitializationException;
    }

    /**
     * A trusted partner whose metadata comes from a URL is not read while the service starts (this
     * program may serve it, and its container does not answer before the services have started),
     * nor while the URL cannot be read (the partner is not up): it is loaded later, every
     * METADATA_RETRY_SECONDS until the service restarts, at most METADATA_RETRIES times; each put
     * off is logged at INFO.
     *
     * @param e the error of the load, or null before the load
     * @return true when the load was put off, false when it is to go on or the error is another one
     */
    private boolean retryWhenMetadataUnreachable(final CFGTrustedEntity<?, ?> entity,
                                                 final CoreInitializationException e,
                                                 final TrustedProviderLoad load)
    {
        // Only an entry with a metadata configuration, no inline metadata document and a defined
        // source URL can be put off. Every other entry is loaded, or its error handled,
        // immediately.
        if (   (entity.getMetadata() == null)
            || (entity.getMetadata().getMetadata() != null)
            || (entity.getMetadata().getSource() == null))
        {
            return( false);
        }
        // Before a load (null error), the entry counts as unreachable only while the service is
        // not yet running. Once the service runs, a pre-load call always returns false and does
        // not touch the try counter.
        boolean unreachable = (e == null) && !getService().isRunning();
        // Walks the whole chain, starting with the error itself. Any IOException or HttpException
        // at any depth marks the URL as unreachable. For example, a CoreInitializationException
        // wrapping an HttpException qualifies, while one wrapping a parse error does not.
        for (Throwable cause = e; cause != null; cause = cause.getCause())
        {
            unreachable |= (cause instanceof IOException) || (cause instanceof HttpException);
        }
        // Errors not caused by I/O, such as bad metadata content, are left to the caller's normal
        // disable-or-rethrow handling.
        if (!unreachable)
        {
            return( false);
        }
        // merge adds one atomically per configuration object and returns the new count. A first
        // put-off stores 1. The key's equals and hashCode decide which entries share a count, and
        // counts are kept for the lifetime of this configurator.
        final Integer tries = m_metadataTries.merge( entity, 1, Integer::sum);
        // Past the limit the load is no longer put off. Before a load, this means loading now;
        // after an error, it means disabling or rethrowing.
        if (tries > METADATA_RETRIES)
        {
            return( false);
        }
        // Logged at INFO. The message uses the error's cause rather than the error itself, because
        // the useful I/O detail sits inside the wrapping exception.
        getService().getLogging().logInfo("Metadata of trusted provider " + entity.getLoggableName()
            + ((e == null) ? " is read from " + entity.getMetadata().getSource() + " once the service has started"
                           : " could not be read from " + entity.getMetadata().getSource() + " (" + e.getCause() + ")")
            + "; loading it in " + METADATA_RETRY_SECONDS + " seconds.");
        // One-shot task on the shared pool after the fixed delay. The load calls back into this
        // method, and that call schedules the next attempt if the URL is still unreadable.
        CommonThreadPool.getExecutor().schedule( () ->
            {
                // Identity comparison: if the service has switched to another configuration
                // manager since scheduling, this stale load is skipped.
                if (getService().getConfigurationManager() == getAuthority())
                {
                    try
                    {
                        load.load();
                    }
                    catch (CoreInitializationException x)
                    {
                        // No caller is waiting, so a failed retry is only logged. Disabling and
                        // event reporting still happen inside the rerun load methods themselves.
                        StackUtil.logThrowable("Error loading trusted provider " + entity.getLoggableName(), x, getService().getLogging());
                    }
                }
            }, METADATA_RETRY_SECONDS, TimeUnit.SECONDS);
        return( true);
    }

    /* ============================================================== */

    protected Collection<? extends CFGAuthCard> getDefaultIdpCards( 
                                                     final TrustedProvider  provider)
    {
        // Builds the single fallback IDP card. Its id comes from the authentication manager for
        // this protocol and provider, and it is labeled with the provider's display name.
        final CFGAuthCard authCard =  
                new CFGAuthCard( 
                        getService().getAuthenticationManager().getDefaultIdpCardId( getProtocol(), provider),  
                        provider.getDisplayName());
        
        // The card is limited to the one user-agent type given by this string.
        authCard.setUserAgentTypes( Collections.singleton( "desktop~browser"));
        
        // An immutable one-element collection, so callers can only iterate it.
        return( Collections.singleton( authCard));
    }

    /* ============================================================== */

    protected Collection<? extends CFGAuthCard> getDefaultSpCards( 
                                                     final TrustedProvider  provider)
    {
        // Fallback SP card, built like the IDP one but with its id from the manager's SP-card
        // method.
        final CFGAuthCard authCard =  
                new CFGAuthCard( 
                        getService().getAuthenticationManager().getDefaultSpCardId( getProtocol(), provider),  
                        provider.getDisplayName());
        
        // Restricted to the same single user-agent type as the default IDP card.
        authCard.setUserAgentTypes( Collections.singleton( "desktop~browser"));
        
        // getTrustedSP uses this only when the access settings list no cards.
        return( Collections.singleton( authCard));
    }

    /* ============================================================== */

    protected TrustedProvider getTrustedSP(final MeProvider meProvider, 
                                           final CFGTrustedSP<? extends AS, ? extends ATS> trustedSP, 
                                           final CFGOHTTPInterface httpInterface, 
                                           final LogMessageBuilder logBuilder,
                                           final int indentLevel)
        throws CoreInitializationException
    {
        // Two stages: the protocol loads the provider, and this method then configures it. If
        // configuring fails, the provider is unloaded so the protocol does not keep a
        // half-configured SP.
        TrustedProvider trustedProvider = null;
        
        try
        {
            // Nothing needs undoing if this load fails, so its errors are passed on without an
            // unload.
            trustedProvider = getProtocol().loadTrustedSP(trustedSP, httpInterface, logBuilder, indentLevel);
        }
        catch (CoreInitializationException e)
        {
            // Rethrown unchanged so the protocol's own message reaches the caller's
            // disable-or-abort handling.
            throw( e); // propagate exceptions
        }
        catch (Throwable t)
        {
            // Any other throwable, including runtime exceptions and errors, is wrapped with the
            // SP's loggable name. The callers catch only CoreInitializationException.
            throw( new CoreInitializationException("Unexpected error attempting to initialize trusted SP '" + trustedSP.getLoggableName() + "'.", t));
        }
        
        // From here on, any failure unloads the provider before propagating.
        try
        {
            // log the provider ID
            final String providerID = trustedProvider.getProviderID();
            
            // A null provider from the protocol fails here with a NullPointerException. That is
            // wrapped by the Throwable handler below, after an unload attempt with the null
            // provider.
            StringUtil.toStringTerse(logBuilder, "Provider ID", providerID, indentLevel + 1);
            
            // set the various protocol parameters
            configureTrustedProvider(trustedProvider, trustedSP);
                
            // set the various security policy parameters
            final CFGAccessSettings<?, ATS> accessSettings = (CFGAccessSettings<?, ATS>) trustedSP.getAccessSettings();
            // The cast to TrustedSPPolicy is checked at run time. A provider policy of another
            // type raises ClassCastException, which becomes a CoreInitializationException after
            // the unload. The casts to AS are unchecked.
            getSPPolicy((TrustedSPPolicy) trustedProvider.getProviderPolicy(), (AS) accessSettings);
    
            // set the access policies
            final AccessPolicy federationPolicy = getSPAccessPolicies(meProvider, trustedProvider, (AS) accessSettings, logBuilder, indentLevel);
    
            // set resource keys
            trustedProvider.setDisplayNameResourceKey(trustedSP.getNameResourceId());
    
            // add authentication cards
            StringUtil.labelTerse(logBuilder, "Initialize SP authentication cards", indentLevel);
            
            // Cards come from the partner's access settings. An empty list switches to the single
            // default SP card.
            Collection<? extends CFGAuthCard> cfgCards = accessSettings.getAuthCards().getAuthCards();
            
            if (cfgCards.isEmpty())
            {
                StringUtil.messageTerse(logBuilder, "Using default cards", indentLevel + 1);
                
                cfgCards = getDefaultSpCards(trustedProvider);
            }
    
            // Each configured card becomes an intersite card from the subclass (forSP true) and is
            // registered with the authority's service.
            for (CFGAuthCard cfgCard : cfgCards)
            {
                trustedProvider.addAuthenticationCard( 
                                    this.getAuthority().getService(), 
                                    getIntersiteCard(meProvider, trustedProvider, true, cfgCard), 
                                    logBuilder, 
                                    indentLevel + 1);
            }
            
            // The authorization policy is looked up in the service's current configuration
            // manager, not in m_authority. A missing or disabled policy leaves the provider
            // without one.
            final CFGAuthorizationPolicy authPolicy = getService().getConfigurationManager()
                                                                                 .getAuthPolicy( trustedSP.getAuthPolicyRefId());
            if (   (authPolicy != null)
                && authPolicy.isEnabled())
            {
                StringUtil.toStringAbbreviatedTerse( logBuilder, "Authorization policy", authPolicy, indentLevel);
                
                trustedProvider.setAuthorizationPolicy( authPolicy);
            }
            
            // Copied straight from the SP configuration.
            trustedProvider.setIgnoreSLOEndpoint( trustedSP.isIgnoreSLOEndpoint());
            
            // Counted only when the subclass returned a federation policy that says it can persist
            // identity for this provider.
            if (   (federationPolicy != null)
                && federationPolicy.canPersistIdentity( trustedProvider))
            {
                m_federatableProviders++;
            }
            
            return( trustedProvider);
        }
        catch (CoreInitializationException ex)
        {
            // The unload is best-effort. Its own failure is swallowed so the original
            // configuration error is the one that propagates.
            try
            {
                getProtocol().unloadTrustedSP(trustedProvider, httpInterface);
            }
            catch (Throwable e)
            {
            }
            
            throw( ex);
        }
        catch (Throwable t)
        {
            // Same cleanup for unexpected throwables, which are then wrapped with the SP's name.
            try
            {
                getProtocol().unloadTrustedSP(trustedProvider, httpInterface);
            }
            catch (Throwable e)
            {
            }
            
            // Wrapping here means loadTrustedSPs sees every failure as a
            // CoreInitializationException and can disable the SP or abort.
            throw( new CoreInitializationException("Unexpected error attempting to initialize trusted SP '" + trustedSP.getLoggableName() + "'.", t));
        }
    }

    /* ============================================================== */

    protected TrustedProvider getTrustedIDP(final MeProvider meProvider, 
                                            final CFGTrustedIDP<? extends AI, ? extends ATI> trustedIDP, 
                                            final CFGOHTTPInterface httpInterface, 
                                            final LogMessageBuilder logBuilder,
                                            final int indentLevel)
        throws CoreInitializationException
    {
        // Same two-stage load-then-configure pattern as getTrustedSP, using the protocol's IDP
        // load and unload and the IDP-specific policy, access and card hooks.
        TrustedProvider trustedProvider = null;        

        try
        {
            // Errors before a provider exists need no unload and are passed on directly.
            trustedProvider = getProtocol().loadTrustedIDP(trustedIDP, httpInterface, logBuilder, indentLevel);
        }
        catch (CoreInitializationException e)
        {
            // Passed on unchanged to loadTrustedIDPs.
            throw( e); // propagate exceptions
        }
        catch (Throwable t)
        {
            // Non-initialization throwables are wrapped with the IDP's loggable name.
            throw( new CoreInitializationException("Unexpected error attempting to initialize trusted IDP '" + trustedIDP.getLoggableName() + "'.", t));
        }
        
        try
        {
            // log the provider ID
            final String providerID = trustedProvider.getProviderID();
            
            // Also serves as the null check on the loaded provider: a null provider throws here
            // and ends up wrapped below.
            StringUtil.toStringTerse(logBuilder, "Provider ID", providerID, indentLevel + 1);
            
            // set the various protocol parameters
            configureTrustedProvider(trustedProvider, trustedIDP);
    
            // set the various security policy parameters
            final CFGAccessSettings<?, ATI> accessSettings = (CFGAccessSettings<?, ATI>) trustedIDP.getAccessSettings();
            // Checked cast to TrustedIDPPolicy; a mismatch becomes a wrapped initialization error
            // after the unload.
            getIDPPolicy((TrustedIDPPolicy) trustedProvider.getProviderPolicy(), (AI) accessSettings);
    
            // set the access policies
            final AccessPolicy federationPolicy = getIDPAccessPolicies(trustedIDP, trustedProvider, (AI) accessSettings, logBuilder, indentLevel);
    
            // add authentication cards
            getIDPCards(meProvider, trustedProvider, trustedIDP, logBuilder, indentLevel);

            // The counter is raised before the contract id is set. A failure in the cast to
            // TrustedIdentityProvider that follows would unload the provider but leave the count
            // raised.
            if (   (federationPolicy != null)
                && federationPolicy.canPersistIdentity( trustedProvider))
            {
                m_federatableProviders++;
            }
            
            ((TrustedIdentityProvider) trustedProvider).setContractId( trustedIDP.getContractId());
            
            // The last setting applied before the provider is returned.
            trustedProvider.setIgnoreSLOEndpoint( trustedIDP.isIgnoreSLOEndpoint());
            
            return( trustedProvider);
        }
        catch (CoreInitializationException ex)
        {
            // Best-effort unload; any error from it is swallowed so the configuration error
            // propagates.
            try
            {
                getProtocol().unloadTrustedIDP(trustedProvider, httpInterface);
            }
            catch (Throwable x)
            {
            }
            
            throw( ex);
        }
        catch (Throwable t)
        {
            // Unexpected throwables also trigger the unload before being wrapped.
            try
            {
                getProtocol().unloadTrustedIDP(trustedProvider, httpInterface);
            }
            catch (Throwable x)
            {
            }
            
            throw( new CoreInitializationException("Unexpected error attempting to initialize trusted IDP '" + trustedIDP.getLoggableName() + "'.", t));
        }
    }

    /* ============================================================== */

    protected TrustedProvider configureTrustedProvider( final TrustedProvider  trustedProvider,
                                                        final CFGTrustedEntity<?, ?> cfgTrustedProvider)
    {
        // Copies protocol-level settings from configuration onto the provider and returns the same
        // provider.
        trustedProvider.setLoginParameters(cfgTrustedProvider.getLoginParameters());
        
        for (ConfigNamedValues namedValues : cfgTrustedProvider.getAllNamedValuesTypes())
        {
            final String type     = namedValues.getType();
            final Map<String, String> protocolParms = namedValues.getAsMap();
            
            // Named-value groups without a type are dropped; typed groups are added under their
            // type name.
            if (null != type)
            {
                trustedProvider.addNamedValues( type, protocolParms);
            }
        }

        // Dereferences getMetadata() without the null check that retryWhenMetadataUnreachable
        // makes. Through getTrustedSP or getTrustedIDP, a NullPointerException here is caught, the
        // provider is unloaded, and the error is wrapped.
        trustedProvider.setAutoUpdateMetadata(cfgTrustedProvider.getMetadata().isAutoUpdate());
        trustedProvider.setMetadataUrl       (cfgTrustedProvider.getMetadata().getSource());
        
        return( trustedProvider);
    }

    /* ============================================================== */

    protected void getSPPolicy( final TrustedSPPolicy policy, final AS accessSettings) 
            throws CoreInitializationException
    {
        // SP policy setup is currently only the SOAP security part. Subclasses can override this
        // to add more.
        getSOAPSecurityPolicy( policy, accessSettings);
    }

    /* ============================================================== */

    protected void getIDPPolicy( final TrustedIDPPolicy policy,  final AI accessSettings) 
            throws CoreInitializationException
    {
        // IDP policy setup likewise delegates entirely to the SOAP security step.
        getSOAPSecurityPolicy( policy, accessSettings);
    }

    /* ============================================================== */

    protected void getSOAPSecurityPolicy( final SOAPSecurityPolicy policy, 
                                          final CFGAccessSettings<?, ?> accessSettings) 
        throws CoreInitializationException
    {
        // The protocol configuration supplies the default method. A partner overrides it only when
        // its method is explicitly set, not by a marker value as with the signature settings.
        SoapSecurityMethod securityMethod = ((CFGProtocolSignableBase<?, ?>) getProtocol().getConfig()).getSOAPSecurityMethod();

        if (accessSettings.isSOAPSecurityMethodSet())
        {
            securityMethod = accessSettings.getSOAPSecurityMethod();
        }

        // A new TLS client-auth object is built from the partner's settings, and the
        // protocol-level TLS client settings are applied to it as a template.
        final CFGSOAPTlsClientAuth tlsClientAuth = new CFGSOAPTlsClientAuth(accessSettings.getTlsClientAuth());
        
        tlsClientAuth.applyTemplate(((CFGProtocolSignableBase<?, ?>) getProtocol().getConfig()).getTlsClientAuth());
        
        // Checks that each method has what it needs before anything is stored in the policy, so a
        // failing partner leaves the policy untouched.
        switch (securityMethod)
        {
            case BASIC:
                // BASIC needs basic-auth settings that exist and are enabled; both the send and
                // verify credentials are read from them below.
                if (   (accessSettings.getBasicAuthentication() == null)
                    || (accessSettings.getBasicAuthentication().isEnabled() == false))
                {
                    throw( new CoreInitializationException("Provider is configured for HTTP Basic auth but basic auth settings either do not exist or are disabled."));
                }
                break;
                
            case MUTUAL:
                // MUTUAL with field NONE or SAN_URI needs no subject value. Any other field
                // requires a defined value; for example, a field other than those two with an
                // empty value fails.
                if (   (tlsClientAuth.getSubjectValueField() == TlsClientAuthCertField.NONE)
                    || (tlsClientAuth.getSubjectValueField() == TlsClientAuthCertField.SAN_URI)
                    || StringUtil.isDefined(tlsClientAuth.getSubjectValue()))
                {
                    break;
                }
                throw (new CoreInitializationException("No subject value for SOAP TLS client authentication."));

            // Other methods need no extra settings here.
            default:
                break;
        }

        // Store the security method;
        policy.setSecurityMethod( securityMethod);

        // Branches on the method now stored in the policy.
        if (policy.getSecurityMethod() == SoapSecurityMethod.BASIC)
        {
            // Credentials are resolved through the tenant's password loader. Each holder is closed
            // when its try block ends, right after the policy setter returns.
            policy.setBasicSendUsername(accessSettings.getBasicAuthentication().getSendUsername());
            try (final PasswordHolder password = OSPTrustUtil.getPassword( accessSettings.getBasicAuthentication().getSendPassword(),
                                                                                          getService().getTenant().getPasswordLoader()))
            {
                // Only the send-password setter is wrapped for CryptoException. The verify setter
                // below is called without such a catch.
                try 
                {
                    policy.setBasicSendPassword(password);
                } 
                catch (CryptoException e)
                {
                    throw (new CoreInitializationException("Unexpected error setting SOAP send basic auth password", e));
                }
            }
            
            // Verify credentials are handled like the send pair, with their own holder scope.
            policy.setBasicVerifyUsername(accessSettings.getBasicAuthentication().getVerifyUsername());
            try (final PasswordHolder password = OSPTrustUtil.getPassword( accessSettings.getBasicAuthentication().getVerifyPassword(), 
                                                                                          getService().getTenant().getPasswordLoader()))
            {
                policy.setBasicVerifyPassword( password);
            }
        }
        else if (policy.getSecurityMethod() == SoapSecurityMethod.MUTUAL)
        {
            // The certificate header name comes only from the protocol configuration, while the
            // field and subject value come from the merged partner copy.
            policy.setTlsClientAuthCertHeaderName(((CFGProtocolSignableBase<?, ?>) getProtocol().getConfig()).getTlsClientAuth().getCertHeaderName());
            policy.setTlsClientAuthCertField(tlsClientAuth.getSubjectValueField());
            policy.setTlsClientAuthSubjectValue(tlsClientAuth.getSubjectValue());
        }

        // Validation always runs for MUTUAL, but for BASIC only when the tenant has a password
        // loader.
        if (   ((policy.getSecurityMethod() == SoapSecurityMethod.BASIC) && (getService().getTenant().getPasswordLoader() != null))
            || (policy.getSecurityMethod() == SoapSecurityMethod.MUTUAL))
        {
            // The anonymous HasValidation adds no items and performs no checks of its own. It only
            // provides the protocol id as the context name for messages raised while the policy
            // validates.
            try (final ValidationMessages vm = new ValidationMessages())
            {
                try (final ValidationMessages vmx = vm.pushContext(
                            new HasValidation()
                            {
                                @Override
                                public Collection<ValidationItem> getValidationItems( final Collection<ValidationItem> items)
                                {
                                    return( null);
                                }
                                
                                @Override
                                public void validate( final ValidationMessages msgs)
                                {
                                }
                
                                @Override
                                public String getValidationName()
                                {
                                    return( getProtocol().getId());
                                }
                            }))
                {
                    // The policy reports its problems into the pushed context, which is closed
                    // before the errors are examined.
                    policy.validate(vmx);
                }
                
                // Any error message, of any kind, makes the whole partner fail initialization,
                // with all collected messages appended.
                if (vm.anyErrors())
                {
                    throw( new CoreInitializationException( "Misconfigured SOAP Basic authentication policy:\n" + vm.toString()));
                }
            }
        }
    }

    /* ============================================================== */

    protected abstract AccessPolicy getSPAccessPolicies( final MeProvider meProvider, final TrustedProvider trustedProvider, final AS accessSettings, final LogMessageBuilder logBuilder, final int indentLevel)
            throws CoreInitializationException;

    /* ============================================================== */

    protected abstract AccessPolicy getIDPAccessPolicies( final CFGTrustedIDP<? extends AI, ? extends ATI> trustedIDP, final TrustedProvider trustedProvider, final AI accessSettings, final LogMessageBuilder logBuilder, final int indentLevel)
            throws CoreInitializationException;

    /* ============================================================== */

    protected void setSPAccessPolicy( final SPAccessPolicy policy, final AS accessSettings, final LogMessageBuilder logBuilder, final int indentLevel)
            throws CoreInitializationException
    {

        // Applies only the assertion attribute settings. ID-format settings are set by a separate
        // method that this one does not call.
        getSPAttrSettings(policy, accessSettings, logBuilder, indentLevel);
    }

    /* ============================================================== */

    /**
     * Initializes the format of generated name ids.
     * 
     * @param policy
     *            SP access policy
     * @param accessSettings
     *            SP configuration
     */
    protected void getIDFormatSettings( final SPAccessPolicy policy, final AS accessSettings)
    {
        // A partner without an ID-format section leaves the policy's format settings unchanged.
        final CFGIdFormat idConfig = accessSettings.getIdFormat();

        if (null != idConfig)
        {
         // Set the formatted attribute name-to-format mapping
            for (CFGIdFormatAttribute attrConfig 
                        : idConfig.getEnabledIdFormatAttributes())
            {
                // Only enabled attribute entries are used. Each maps its effective format to the
                // attribute that supplies the name id.
                policy.setFormatID( attrConfig.getEffectiveFormat(), 
                                    attrConfig.getAttrName());
            }

         // Set the default format
            policy.setDefaultFormat( idConfig.getEffectiveDefault());
        
         // Set the format-to-format mapping
            for (CFGIdFormatMapEntry mapConfig
                        : idConfig.getEnabledIdFormatMapEntries())
            {
                // Each enabled map entry registers two mappings under the same effective
                // from-format: the id format to use and the result format to report.
                policy.setIdFormatMapping( mapConfig.getEffectiveFrom(), mapConfig.getEffectiveTo());
                policy.setResultFormatMapping( mapConfig.getEffectiveFrom(), mapConfig.getEffectiveResult());
            }
        }
    }

    /* ============================================================== */

    protected abstract Collection<? extends String> getIDPAuthAttrNames( final AI accessSettings);

    /**
     * Supplies the attribute names an SP may receive. getSPAttrSettings stores this collection and
     * iterates over it, so a null result would fail there.
     */
    protected abstract Collection<? extends String> getSPAuthAttrNames( final AS accessSettings);

    /* ============================================================== */

    protected void getIDPAttrSettings( final AccessPolicy policy, 
                                       final AI accessSettings, 
                                       final LogMessageBuilder logBuilder,
                                       final int indentLevel)
        throws CoreInitializationException
    {
        // Sets up which attributes an IDP may assert, the map that translates them and any
        // per-attribute transformations.
        StringUtil.labelTerse(logBuilder, "Trusted IDP assertion attribute settings", indentLevel);

        // The map is looked up by reference id in m_authority. An unknown id falls back to the
        // shared empty map, so the policy never holds null.
        AssertionAttributeMap map = getAuthority().getAttributeMap( accessSettings.getAttributeMapRefId());
        
        if (map == null)
        {
            map = AssertionAttributeMap.EMPTY_MAP;
        }
        
        policy.setAttributeMap( map);
        
        // Verbose logging dumps the whole map; otherwise an abbreviated form is written through
        // the terse call.
        if (logBuilder.isLoggableVerbose())
        {
            StringUtil.toStringVerbose(logBuilder, map, indentLevel + 1);
        }
        else
        {
            StringUtil.toStringAbbreviatedTerse(logBuilder, "Map", map, indentLevel + 1);
        }

        // Iterated below, so the subclass must return a non-null collection.
        final Collection<? extends String> allowed = getIDPAuthAttrNames(accessSettings);

        // IDP attribute names are logged only at verbose level, whereas SP settings also log a
        // count at terse level.
        if (logBuilder.isLoggableVerbose())
        {
            if (!CollectionUtil.isEmpty(allowed))
            {
                StringUtil.toStringVerbose(logBuilder, "Attributes", StringUtil.toSingleString(allowed), indentLevel + 1);
            }
            else
            {
                StringUtil.messageVerbose(logBuilder, "No attributes", indentLevel + 1);
            }
        }
        
        // The same collection is stored in the policy and then used to look up transformations.
        policy.setAuthAttrs(allowed);
        
        CFGAttrTransformation attrTransform;
        
        // Transformations are looked up only for allowed names. A configured transformation for
        // any other attribute is ignored.
        for (String authAttr : allowed)
        {
            attrTransform = accessSettings.getAttrTransformation(authAttr);
            if (attrTransform != null)
            {
                policy.addAttrTransformation(authAttr, AttrTransformation.getTransformation(attrTransform));
            }
        }
    }

    /* ============================================================== */

    protected void getSPAttrSettings( final AccessPolicy policy, 
                                      final AS accessSettings,
                                      final LogMessageBuilder logBuilder,
                                      final int indentLevel)
        throws CoreInitializationException
    {
        // Mirrors the IDP variant for SPs, apart from how much of the attribute list is logged.
        StringUtil.labelTerse(logBuilder, "Trusted SP assertion attribute settings", indentLevel);

        // An unknown map reference gives the empty map rather than null.
        AssertionAttributeMap map = getAuthority().getAttributeMap( accessSettings.getAttributeMapRefId());
        
        if (map == null)
        {
            map = AssertionAttributeMap.EMPTY_MAP;
        }
        
        policy.setAttributeMap( map);
        
        // The full map is logged at verbose level and an abbreviated form otherwise.
        if (logBuilder.isLoggableVerbose())
        {
            StringUtil.toStringVerbose(logBuilder, map, indentLevel + 1);
        }
        else
        {
            StringUtil.toStringAbbreviatedTerse(logBuilder, "Map", map, indentLevel + 1);
        }
        
        // Must not be null, since it is iterated below.
        final Collection<? extends String> allowed = getSPAuthAttrNames(accessSettings);

        // At terse level only the count is logged, for example "Attribute count" 3 for three
        // names; verbose logging lists the names themselves.
        if (logBuilder.isLoggableTerse())
        {
            if (!CollectionUtil.isEmpty(allowed))
            {
                if (logBuilder.isLoggableVerbose())
                {
                    StringUtil.toStringVerbose(logBuilder, "Attributes", StringUtil.toSingleString(allowed), indentLevel + 1);
                }
                else
                {
                    StringUtil.toStringTerse(logBuilder, "Attribute count", allowed.size(), indentLevel + 1);
                }
            }
            else
            {
                StringUtil.messageTerse(logBuilder, "No attributes", indentLevel + 1);
            }
        }
        
        // Stored before transformations are added, matching the IDP path.
        policy.setAuthAttrs(allowed);

        CFGAttrTransformation attrTransform;
        
        // Each allowed attribute with a configured transformation gets it converted and attached
        // to the policy.
        for (String authAttr : allowed)
        {
            attrTransform = accessSettings.getAttrTransformation(authAttr);
            if (attrTransform != null)
            {
                policy.addAttrTransformation(authAttr, AttrTransformation.getTransformation(attrTransform));
            }
        }
    }

    /* ============================================================== */

    protected abstract void getIDPCards( final MeProvider meProvider, 
                                         final TrustedProvider trustedProvider,
                                         final CFGTrustedEntity<? extends AI,? extends ATI> trustedProvider2, 
                                         final LogMessageBuilder logBuilder,
                                         final int indentLevel);

    /* ============================================================== */

    protected abstract SPAuthenticationCard getIntersiteCard( final MeProvider meProvider, final TrustedProvider trustedProvider, final boolean forSP, final CFGAuthCard authCard);

    /* ============================================================== */

    protected void setCardAttrs( final AuthenticationCard  card, 
                                 final CFGAuthCard authCard)
    {
        // Only the configuration's show flag is copied, and it becomes the card's login-card flag.
        // Other card attributes are left for subclasses to set.
        card.setLoginCard(authCard.isShow());
    }

    /* ============================================================== */

}

/* ------------------------------------------------------------------ */
