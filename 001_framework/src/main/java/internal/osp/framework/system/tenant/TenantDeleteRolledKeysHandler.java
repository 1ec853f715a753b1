package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.FileBackup;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.crypto.OSPKeyManager;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.HasRequiredAuthorization;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.system.SetConfigurationUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.logging.Level;

/**
 * Handler for <code>PUT deleterolledkeys</code> tenant requests. This
 * request deletes rolled keys for a tenant's signing, encryption, and TLS
 * client keys.
 *
 */
public class TenantDeleteRolledKeysHandler extends TenantRollKeysBase {
    /**
     * The {0} placeholder takes the tenant name, and the doubled quotes are MessageFormat escapes
     * that print as single quotes.
     */
    private static final String TENANT_DELETED_ROLLED_KEYS_DESCRIPTION
            = "Delete rolled cryptographic keys for tenant ''{0}''";

    /**
     * Only administrators may call this endpoint, only with PUT, and it is not marked as a user
     * request.
     */
    private static final EndpointData ENDPOINT =
        new TenantEndpointData(new TenantEndpointDataSpecifier()
            .setName("deleterolledkeys")
            .setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_SERVICE_CONFIG)
            .setEventName("DeletedRolledKeys")
            .setEventDescription(TENANT_DELETED_ROLLED_KEYS_DESCRIPTION)
            .setRequiredAuthorization(HasRequiredAuthorization.ADMINISTRATORS)
            .setAllowedMethods(HttpUtil.HttpMethod.PUT)
            .setUserRequest(false));

    @Override
    public EndpointData getEndpointData() {
        return ENDPOINT;
    }

    /**
     * Deletes the rolled keys for a tenant and saves any updates to the
     * keystores.
     *
     * @param parameters Command parameters.
     * @param configurationCache Configuration cache.
     * @param tenant Tenant configuration to delete rolled keys for.
     * @param messageBuilder Log message builder.
     * @param indentLevel Log message indent level.
     *
     * @return Backup of the keystore files taken when the changes were saved.
     *
     * @throws CoreRequestException Failed to delete the rolled keys.
     */
    private FileBackup deleteRolledKeys(Parameters parameters,
            OSPConfigurationCache configurationCache, CFGOTenant tenant,
            LogMessageBuilder messageBuilder, int indentLevel)
                throws CoreRequestException {

        //
        // Load all of the keystores the tenant has available.
        //
        Collection<KeyStoreInfo> keyStores = loadKeystores(parameters,
                configurationCache, tenant);

        //
        // Delete the rolled keys for the tenant.
        //
        for (KeyStoreInfo keyStoreInfo : keyStores) {
            // The use label is worked out only when terse logging is on. Any keystore use other
            // than encrypting or TLS is logged as signing.
            if (messageBuilder.isLoggableTerse()) {
                String use = "signing";
                if (keyStoreInfo.getConfig().getUse()
                        == CFGOKeyStore.KeyStoreUse.ENCRYPTING) {
                    use = "encryption";
                } else if (keyStoreInfo.getConfig().getUse()
                        == CFGOKeyStore.KeyStoreUse.TLS) {
                    use = "TLS client";
                }
                StringUtil.labelTerse(messageBuilder, "Deleted rolled " + use + " keys in "
                        + keyStoreInfo.getFile(), indentLevel);
            }

            // A separate key manager is built per keystore, so each one gets its own alias and
            // options before the delete runs.
            OSPKeyManager keyManager = null;
            try {
                keyManager = new OSPKeyManager(
                        tenant.getId(),
                        keyStoreInfo.getKeyStore(),
                        keyStoreInfo.getFile().getAbsolutePath(),
                        keyStoreInfo.getKeyPass(),
                        keyStoreInfo.getConfig().getUses(),
                        messageBuilder.asCommonLogger(indentLevel + 1));
            } catch (GeneralSecurityException ex) {
                // A key manager that cannot be built stops the whole request before any keystore
                // has been saved, so nothing needs restoring.
                throw new CoreRequestException(
                        "Error creating key manager instance for keystore "
                        + keyStoreInfo.getConfig().getKeyStore(), ex);
            }

            //
            // The key alias is only set when asymmetric keys are included.
            //
            if (parameters.isIncludeAsymmetricKeys()) {
                // Without asymmetric keys no alias is set, and the key manager keeps its own
                // default.
                keyManager.setAlias(keyStoreInfo.getKeyAlias());
            }

            //
            // TLS keystores use the fixed client TLS options instead of the
            // request parameters.
            //
            if (keyStoreInfo.getConfig().getUse()
                    != CFGOKeyStore.KeyStoreUse.TLS) {
                // Only signing and encryption keystores take the options from the request.
                keyManager.setOptions(parameters);
            } else {
                keyManager.setOptions(CLIENT_TLS_OPTIONS);
            }

            try {
                keyManager.execute(OSPKeyManager.Command.DELETEROLLEDKEYS);
            } catch (IllegalArgumentException ex) {
                // An IllegalArgumentException from the key manager means the request input was
                // bad, so it is reported as insufficient input, not as a server error.
                throw new CoreRequestException(ex.getMessage(),
                        XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
            } catch (GeneralSecurityException | IOException ex) {
                // An exception thrown here leaves every keystore unsaved, because saving happens
                // only after the loop finishes.
                throw new CoreRequestException("Error rolling keys in "
                        + keyStoreInfo.getConfig().getKeyStore(), ex);
            }
        }

        //
        // Back up the keystores and save any changes.
        //
        FileBackup backup = new FileBackup();
        // The keystores are saved only after every one has had its rolled keys deleted. The
        // returned backup is what handle() restores if a later step fails.
        saveKeystores(keyStores, backup, messageBuilder, indentLevel);

        return backup;
    }

    @Override
    public void handle() throws CoreRequestException {
        final OSPRequestContext context =
                OSPRequestContext.getThreadLocal();
        final OSPTenant tenant = context.getTenant();
        // These start out null and are filled in as the request goes along. The catch block tests
        // them to find out how far the request got before it failed.
        OSPConfigurationCache configurationCache = null;
        SystemConfiguration systemConfiguration = null;
        FileBackup backup = null;
        // This is true only while the tenant is stopped by this request, so the catch block knows
        // whether it has to start it again.
        boolean tenantStopped = false;

        Parameters params = null;

        try {
            configurationCache =
                SetConfigurationUtil.getConfigCache();
            systemConfiguration =
                configurationCache.get(OSPConfigurationCache.Configuration.CURRENT);
            try (LogMessageBuilder logMessageBuilder = new LogMessageBuilder(
                    Level.FINER, Level.FINEST, tenant.getLogging())) {
                StringUtil.messageTerse(logMessageBuilder,
                        "Deleted rolled tenant cryptographic keys", 0);
                StringUtil.toStringTerse(logMessageBuilder,"Tenant",
                        context.getTenantId(), 1);

                final MediaType contentType =
                        context.getContentType(MediaType.APPLICATION_FORM_URLENCODED);
                // Only form-urlencoded bodies are accepted. If no content type is sent, it
                // defaults to form-urlencoded and passes, and anything else gets HTTP 415.
                if (contentType != MediaType.APPLICATION_FORM_URLENCODED) {
                    throw new CoreRequestException("Unsupported content type",
                            XdasOutcome.XDAS_OUT_INVALID_INPUT,
                            415);
                }

                //
                // Make sure we got the form parameters and deal with them.
                //
                params = new Parameters(context);
                StringUtil.toStringVerbose(logMessageBuilder, "Parameters", params, 1);

                //
                // Delete the rolled keys. This saves the keystore changes, and
                // returns a backup to use if there are problems and we have to
                // restore the original files.
                //
                backup = deleteRolledKeys(params, configurationCache,
                        tenant.getTenantConfiguration(), logMessageBuilder, 1);

                //
                // Stop the tenant first if a restart was requested.
                //
                if (params.isRestartTenant()) {
                    StringUtil.messageTerse(logMessageBuilder, "Stopping tenant", 1);
                }
            }

            // The stop and restart run after the tenant log builder is closed, and they log to the
            // system logger, because the tenant is being stopped.
            if (params.isRestartTenant()) {
                tenant.stop(false);
                tenantStopped = true;
                try (LogMessageBuilder logMessageBuilder = new LogMessageBuilder(
                        Level.FINER, Level.FINEST, OSPLogging.getLogger())) {
                    StringUtil.messageTerse(logMessageBuilder,
                            "Continuing deleted rolled tenant cryptographic keys request", 0);
                    StringUtil.messageTerse(logMessageBuilder, "Restarting tenant", 1);
                }
                final CFGOOSP.TenantConfig tenantCfg =
                        systemConfiguration.getSystem().getTenantConfig(
                                tenant.getId());
                if (tenantCfg != null) {
                    // Marking the whole tenant configuration dirty makes the restart reload all of
                    // it, including the changed keystores.
                    tenantCfg.getConfig().markAllDirty();
                } else {
                    // The tenant has already been stopped at this point, so the catch block still
                    // tries to start it again.
                    throw new CoreExceptionWithOutcome(
                            "Tenant configuration not found.",
                            XdasOutcome.XDAS_OUT_SERVICE_ERROR);
                }
                //
                // Set the configuration in the context before starting the
                // tenant.
                //
                OSPContext.getOSPContext().setConfig(systemConfiguration);
                tenant.startTenant();
                // The flag is cleared only after a successful start, so a failed start still
                // triggers the retry in the catch block.
                tenantStopped = false;
            }

            //
            // The response is empty content.
            //
            UIResponder.noContentResponse();

        } catch (Throwable ex) {
            //
            // All failures are converted to CoreRequestException, after
            // undoing the configuration changes and restarting the tenant
            // if it was left stopped.
            //
            try (LogMessageBuilder logMessageBuilder = new LogMessageBuilder(
                    Level.SEVERE, OSPLogging.getLogger())) {
                StackUtil.logThrowable(logMessageBuilder,
                        "Delete rolled tenant keys failed", ex, 0);
                StringUtil.message(logMessageBuilder, "Attempting to undo any changes", 1);

                //
                // Undo any changes we applied to the configurations.
                //
                if (backup != null) {
                    try {
                        // Restoring puts the keystore files back as they were before this request
                        // saved its changes.
                        backup.restore();
                    } catch (IOException ex2) {
                        StackUtil.logThrowable(logMessageBuilder,
                                "Failed to restore backup", ex2, 1);
                        // If the restore fails, the request ends here. The tenant is not restarted
                        // and the original failure is not rethrown.
                        throw new CoreRequestException(
                                "Deleted rolled tenant keys failed; unable to fully restore previous configuration",
                                XdasOutcome.XDAS_OUT_INVALID_INPUT, ex2);
                    }
                }

                if (tenantStopped) {
                    StringUtil.messageTerse(logMessageBuilder,
                            "Attempting to restart tenant", 1);
                }
            }

            //
            // Try to start the tenant.
            //
            if (tenantStopped
                    && systemConfiguration.getSystem().getTenantConfig(
                            tenant.getId()) != null) {
                try {
                    // Any error from this restart is swallowed, so the original failure is the one
                    // reported.
                    tenant.startTenant();
                } catch (Throwable ex2) {
                    // Ignored; the original failure is reported below.
                }
            }

            //
            // Rethrow request exceptions as is, and wrap everything else in
            // a CoreRequestException.
            //
            if (ex instanceof CoreRequestException) {
                throw (CoreRequestException) ex;
            } else if (ex instanceof CoreExceptionWithOutcome) {
                // The outcome carried by this exception is kept in the CoreRequestException.
                throw new CoreRequestException((CoreExceptionWithOutcome) ex);
            } else {
                throw new CoreRequestException("Deleted rolled tenant keys failed",
                        XdasOutcome.XDAS_OUT_INVALID_INPUT, ex);
            }
        } finally {
            //
            // Always remove the configuration backup.
            //
            if (backup != null) {
                try {
                    // The backup is closed on success and on failure alike. On success the saved
                    // changes are kept and the backup is removed.
                    backup.close();
                } catch (IOException ex) {
                    // A failure to remove the backup is only logged and never changes the
                    // response.
                    StackUtil.logThrowable("Error removing configuration backup",
                            ex, context.getTenant().getLogging());
                }
            }
        }
    }

    /**
     * Parameters for this handler.
     */
    private static class Parameters extends ParametersBase {

        /**
         * Create an instance of the <code>Parameters</code> class for this
         * request.
         *
         * @param context   Our base request context.
         */
        Parameters(OSPRequestContext context) {
            super(context);
        }
    }
}
