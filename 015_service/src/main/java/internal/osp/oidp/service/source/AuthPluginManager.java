package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.ConfigItemFactory;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.exception.OSPAuthenticationException;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.AuthPluginFactory;
import internal.osp.oidp.configuration.authsource.CFGAuthPlugin;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.userstore.UserStoreAttributeMap;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ServiceLoader;
import java.util.logging.Level;

/**
 * This class contains common authentication plugin processing logic. Including authenticating via configured plugins and auto
 * configuring plugins.
 * 
 * <p>
 * This class is not thread safe.
 * </p>
 * 
 * @param <T> The type of NIDPPrincipal being managed.
 * 
 */
public class AuthPluginManager<T extends NIDPPrincipal> {
    private static final String MSG_UNABLE_TO_CREATE_PLUGIN = "Unable to create authentication plugin instance specified by ''{0}''. {1}"; //$NON-NLS-1$

    private static final String REASON_NO_SIGNATURE_METHOD = "Could not find required static getSignature() method."; //$NON-NLS-1$
    private static final String REASON_SIGNATURE_METHOD_ERROR = "Error calling static getSignature() method."; //$NON-NLS-1$
    private static final String REASON_PRINCIPAL_CLASS_MISMATCH = "getSignature() returned ''{0}'' for principal class; expecting ''{1}''."; //$NON-NLS-1$
    private static final String REASON_NO_CONSTRUCTOR = "Could not find required constructor."; //$NON-NLS-1$
    private static final String REASON_CONSTRUCTOR_ERROR = "Error calling constructor."; //$NON-NLS-1$
    private static final String REASON_INVALID_ATTR_ENTRY = "Plugin ''{0}'' attempted to replace an existing source attribute definition."; //$NON-NLS-1$

    private static final String MSG_NO_AUTO_CONFIG = "Unable to auto configure authentication plugins for ''{0}'' because the authentication source supplied no package names."; //$NON-NLS-1$
    private static final String MSG_CANT_AUTO_CONFIG_ERROR = "Unable to auto configure authentication plugins for ''{0}'' because an error occurred."; //$NON-NLS-1$
    private static final String MSG_CANT_AUTO_CONFIG_CANDIDATES = "Unable to auto configure authentication plugins for ''{0}'' because no suitable authentication plugins were found."; //$NON-NLS-1$
    private static final String MSG_CANT_AUTO_CONFIG_EXCEPTION = "Unable to auto configure authentication plugin ''{0}'' for ''{1}'' an error occurred."; //$NON-NLS-1$

    private static final String MSG_CANT_AUTO_NO_FACTOR = "Unable to auto configure authentication plugins for ''{0}'' because no available plugin supports a configured authentication factor."; //$NON-NLS-1$
    private static final String MSG_NO_FACTOR = "Incorrectly configured authentication plugins for ''{0}'': No configured plugin supports a configured authentication factor."; //$NON-NLS-1$

    private final Collection<AuthPlugin<T>> m_authPlugins = new ArrayList<AuthPlugin<T>>();

    private final HasAuthPlugins m_authSource;
    private final IDataSource m_dataSource;
    private final Class<? extends T> m_principalClass;

    /**
     * Ctor.
     * 
     * @param authSource The HasAuthPlugins for this AuthPluginManager.
     * @param dataSource The data source for this AuthPluginManager.
     * @param principalClass The T principal class for this AuthPluginManager.
     */
    public AuthPluginManager(HasAuthPlugins authSource, IDataSource dataSource, Class<? extends T> principalClass) {
        m_authSource = authSource;
        m_dataSource = dataSource;
        m_principalClass = principalClass;
    }

    /**
     * Gets the HasAuthPlugins.
     * 
     * @return The HasAuthPlugins.
     */
    protected HasAuthPlugins getAuthSource() {
        return m_authSource;
    }

    /**
     * Gets the IDataSource.
     * 
     * @return The IDatasource.
     */
    protected IDataSource getDataSource() {
        return m_dataSource;
    }

    /**
     * Gets the principal class.
     * 
     * @return The principal class.
     */
    protected Class<? extends T> getPrincipalClass() {
        return m_principalClass;
    }

    /**
     * Initializes the AuthPluginManager using the logging and plugins provided.
     * 
     * @param logging The NIDPLogging.
     * @param authPlugins The available CFGAuthPlugins.
     * 
     * @throws CoreException Thrown if any issue occurs initializing the plugins.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void initialize(NIDPLogging logging, Collection<? extends CFGAuthPlugin> authPlugins) throws CoreException {
        // Any previously loaded plugins are discarded. If a later step throws, the list holds only
        // the plugins created before the failure.
        m_authPlugins.clear();

        for (CFGAuthPlugin authPlugin : authPlugins) {
            Class<? extends AuthPlugin<T>> pluginClass = ClassUtil.getClassFromName(this, authPlugin.getJavaClass(), AuthPlugin.class);
            Method method;

            try {
                method = pluginClass.getMethod("getSignature"); //$NON-NLS-1$
                // A getSignature() that is not static cannot be invoked without an instance, so it
                // is treated the same as a missing method.
                if (!Modifier.isStatic(method.getModifiers())) {
                    throw new NoSuchMethodException("getSignature() is not static."); //$NON-NLS-1$
                }
            }
            catch (NoSuchMethodException | SecurityException createExc) {
                String reason = REASON_NO_SIGNATURE_METHOD;
                String message = MessageFormat.format(MSG_UNABLE_TO_CREATE_PLUGIN, new Object[]{authPlugin.getJavaClass(), reason});
                throw new CoreException(new LoggableMessage(message, Level.SEVERE), createExc);
            }

            AuthPlugin.Signature signature;

            try {
                // The null receiver is valid only because the method was checked to be static
                // above.
                signature = (AuthPlugin.Signature)method.invoke(null);
            }
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException createExc) {
                String reason = REASON_SIGNATURE_METHOD_ERROR;
                String message = MessageFormat.format(MSG_UNABLE_TO_CREATE_PLUGIN, new Object[]{authPlugin.getJavaClass(), reason});

                throw new CoreException(new LoggableMessage(message, Level.SEVERE), createExc);
            }

            // The plugin's declared principal class must be the manager's principal class or one
            // of its supertypes. Otherwise the plugin could be handed principals it does not
            // accept.
            if (!signature.getPrincipalClass().isAssignableFrom(getPrincipalClass())) {
                String reason = MessageFormat.format(REASON_PRINCIPAL_CLASS_MISMATCH, new Object[]{signature.getPrincipalClass().getName(), getPrincipalClass().getName()});
                String message = MessageFormat.format(MSG_UNABLE_TO_CREATE_PLUGIN, new Object[]{authPlugin.getJavaClass(), reason});
                throw new CoreException(new LoggableMessage(message, Level.SEVERE));
            }

            // The constructor lookup happens before instantiation, so a missing constructor is
            // reported separately from a constructor that throws.
            Constructor<? extends AuthPlugin<T>> ctor = getPluginCtor(pluginClass, signature, authPlugin);

            try {
                // The arguments must match the order of ctorParamTypes in getPluginCtor: logging,
                // config, attribute map, data source.
                m_authPlugins.add(ctor.newInstance(logging, authPlugin, getAuthSource().getAttributeMap(), getDataSource()));
            }
            catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException createExc) {
                String reason = REASON_CONSTRUCTOR_ERROR;
                String message = MessageFormat.format(MSG_UNABLE_TO_CREATE_PLUGIN, new Object[]{authPlugin.getJavaClass(), reason});
                throw new CoreException(new LoggableMessage(message, Level.SEVERE), createExc);
            }
        }

        // With no plugins, only a warning is logged. Neither the attribute check nor the factor
        // coverage check runs, and authenticate will then always return false.
        if (getPlugins().isEmpty()) {
            logging.log(logging.buildConfigurationLog(getAuthSource().getLoggableName() + ": No authentication plugin.", Level.WARNING)); //$NON-NLS-1$
        }
        else {
            //
            // Load the attribute definitions needed by the plugins into the AttributeMap. A plugin may not replace
            // an existing source attribute definition.
            //
            for (AuthPlugin<T> authPlugin : getPlugins()) {
                Collection attrDescs = authPlugin.getNeededAttributes();

                if (attrDescs != null && !attrDescs.isEmpty()) {
                    for (Entry attrDesc : (Collection<Entry>)attrDescs) {
                        // The collision check runs against the attribute map for each plugin
                        // before that plugin's definitions are handed to handlePluginAttributes; an
                        // earlier plugin's definition of the same name and native attribute is shared.
                        UserStoreMapEntry existing = getAuthSource().getAttributeMap().getEntry((String)attrDesc.getKey());
                        if (existing != null && !existing.getNativeName().equals(((UserStoreMapEntry)attrDesc.getValue()).getNativeName())) {
                            String reason = MessageFormat.format(REASON_INVALID_ATTR_ENTRY, new Object[]{authPlugin.getClass().getName()});
                            String message = MessageFormat.format(MSG_UNABLE_TO_CREATE_PLUGIN, new Object[]{authPlugin.getClass().getName(), reason});
                            throw new CoreException(new LoggableMessage(message, Level.SEVERE));
                        }
                    }

                    // This is reached only when the plugin returned a non-empty collection; null
                    // and empty collections are skipped.
                    getAuthSource().handlePluginAttributes(attrDescs);
                }
            }

            // Determine if there is at least one plugin for each factor.
            boolean sawAll = true;

            // Every configured factor must be handled by at least one plugin, or initialization
            // fails. If no factors are configured, sawAll stays true.
            for (AuthFactorDescription factor : getAuthSource().getConfiguredAuthFactors()) {
                boolean sawFactor = false;

                for (AuthPlugin<T> plugin : getPlugins()) {
                    if (plugin.getHandledFactors().contains(factor)) {
                        sawFactor = true;
                        break;
                    }
                }

                // The loop does not stop at the first uncovered factor, but a single uncovered
                // factor is enough to make sawAll false.
                sawAll = sawAll && sawFactor;
            }

            if (!sawAll) {
                String message = MessageFormat.format(MSG_NO_FACTOR, new Object[]{getAuthSource().getLoggableName()});
                throw new CoreException(new LoggableMessage(message, Level.SEVERE));
            }
        }
    }

    /**
     * Gets the constructor for the specified plugin.
     * 
     * @param pluginClass The AuthPlugin class.
     * @param signature The AuthPlugin.Signature.
     * @param config The CFGAuthPlugin.
     * 
     * @return The constructor.
     * 
     * @throws CoreException Thrown if any issues occur.
     */
    private Constructor<? extends AuthPlugin<T>> getPluginCtor(Class<? extends AuthPlugin<T>> pluginClass, AuthPlugin.Signature signature, CFGAuthPlugin config) throws CoreException {
        Class<?> configClass = config.getClass();

        // getConstructor matches parameter types exactly. The config parameter is the runtime
        // class of the CFGAuthPlugin passed in, and the data source parameter is the class the
        // signature declares. A constructor declared with a supertype of either will not be found.
        Class<?>[] ctorParamTypes = {NIDPLogging.class, configClass, UserStoreAttributeMap.class, signature.getDataSourceClass()};
        try {
            return pluginClass.getConstructor(ctorParamTypes);
        }
        catch (NoSuchMethodException | SecurityException ctorExc) {
            String reason = REASON_NO_CONSTRUCTOR;
            String message = MessageFormat.format(MSG_UNABLE_TO_CREATE_PLUGIN, new Object[]{reason, ctorExc.toString()});
            throw new CoreException(new LoggableMessage(message, Level.SEVERE), ctorExc);
        }
    }

    /**
     * Auto configures the AuthPlugins. Implementations calling this method must be resilient in that any unexpected exception other than a
     * CoreException will be logged as a warning and the configuration will be allowed to complete. If an exception is required to allow
     * administrative functions to function, a CoreException encapsulating the thrown exception should be raised.
     * 
     * @param logging The NIDPLogging.
     * 
     * @throws CoreException Thrown if any known issues occur. Unknown issues get logged as a warning and the actual exception is not rethrown.
     */
    @SuppressWarnings("boxing")
    public void autoConfigure(NIDPLogging logging) throws CoreException {
        Collection<? extends String> packageNames = getAuthSource().getAutoConfigurePackageNames();
        // Without package names, auto configuration is skipped and only a warning is logged. No
        // exception is thrown.
        if (packageNames == null || packageNames.isEmpty()) {
            logging.log(logging.buildConfigurationLog(MessageFormat.format(MSG_NO_AUTO_CONFIG, new Object[]{getAuthSource().getLoggableName()}), Level.WARNING));
        }
        else {
            try {
                Collection<AutoConfigCandidate> autoCandidates = new ArrayList<AutoConfigCandidate>();

                // Factories are discovered through ServiceLoader using this class's class loader.
                // Only providers visible to that loader are considered.
                ServiceLoader<AuthPluginFactory> factoryLoader = ServiceLoader.load(AuthPluginFactory.class, getClass().getClassLoader());
                for (AuthPluginFactory factory : factoryLoader) {
                    for (ConfigItemFactory<? extends CFGAuthPlugin> pluginFactory : factory.getPluginFactories()) {
                        String name = getPluginImplFromFactory(pluginFactory, packageNames);
                        // A factory whose config class is outside the configured packages, or that
                        // cannot be built, yields null and is skipped.
                        if (StringUtil.isDefined(name)) {
                            AutoConfigCandidate candidate = getAutoConfigCandidate(name);
                            if (candidate != null) {
                                autoCandidates.add(candidate);
                            }
                        }
                    }
                }

                List<CFGAuthPlugin> authPlugins = new ArrayList<CFGAuthPlugin>();

                for (AutoConfigCandidate candidate : autoCandidates) {
                    try {
                        // The candidate's autoConfigure is static, so it is invoked with a null
                        // receiver. It receives the logging, the source's attribute map and the
                        // data source, in that order. A null result means the plugin declines and
                        // is skipped.
                        CFGAuthPlugin plugin = (CFGAuthPlugin)candidate.getMethod().invoke(null, logging, getAuthSource().getAttributeMap(), getDataSource());

                        if (plugin != null) {
                            authPlugins.add(plugin);
                        }
                    }
                    catch (Throwable tcr) {
                        logging.log(logging.buildConfigurationLog(MessageFormat.format(MSG_CANT_AUTO_CONFIG_EXCEPTION, new Object[]{candidate.getCandidateClass().getName(), getAuthSource().getLoggableName()}), tcr, Level.INFO));
                    }
                }

                if (authPlugins.isEmpty()) {
                    logging.log(logging.buildConfigurationLog(MessageFormat.format(MSG_CANT_AUTO_CONFIG_CANDIDATES, new Object[]{getAuthSource().getLoggableName()}), Level.WARNING));
                }
                else {
                    //
                    // Sort the list so that the order of operations is correct.
                    //
                    Collections.sort(authPlugins, PLUGIN_COMPARATOR);

                    // Determine if there is at least one plugin for each factor.
                    boolean sawAll = true;
                    for (AuthFactorDescription factor : getAuthSource().getConfiguredAuthFactors()) {
                        boolean sawFactor = false;

                        for (CFGAuthPlugin plugin : authPlugins) {
                            if (plugin.getHandledFactors().contains(factor)) {
                                sawFactor = true;
                                break;
                            }
                        }

                        sawAll = sawAll && sawFactor;
                    }

                    // Unlike initialize, missing factor coverage here only logs a warning. The
                    // existing plugin set is left untouched because initialize is never called.
                    if (!sawAll) {
                        logging.log(logging.buildConfigurationLog(MessageFormat.format(MSG_CANT_AUTO_NO_FACTOR, new Object[]{getAuthSource().getLoggableName()}), Level.WARNING));
                    }
                    else {
                        initialize(logging, authPlugins);
                    }
                }
            }
            catch (CoreException cr) {
                throw cr;
            }
            catch (Throwable tcr) {
                logging.log(logging.buildConfigurationLog(MessageFormat.format(MSG_CANT_AUTO_CONFIG_ERROR, new Object[]{getAuthSource().getLoggableName()}), tcr, Level.WARNING));
            }
        }
    }

    /**
     * Authenticates using the AuthPlugins.
     * 
     * @param service The NIDPAuthenticationService.
     * @param session The NIDPSession.
     * @param principal The NIDPPrincipal.
     * @param authFactors The Collection of AuthFactor.
     * 
     * @return True if authentication succeeds.
     * 
     * @throws OSPAuthenticationException Thrown by an authentication plugin.
     */
    public boolean authenticate(NIDPAuthenticationService service, NIDPSession session, T principal, Collection<? extends AuthFactor> authFactors) throws OSPAuthenticationException {
        // An empty plugin set always fails authentication.
        if (getPlugins().isEmpty()) {
            service.getLogging().log(Level.INFO, "Unable to authenticate principal because no authentication plugin is available."); //$NON-NLS-1$
            return false;
        }

        // Plugins run in collection order, and the first one returning false ends authentication.
        // A thrown OSPAuthenticationException propagates to the caller.
        for (AuthPlugin<T> authPlugin : getPlugins()) {
            if (!authPlugin.authenticate(service, session, principal, authFactors)) {
                return false;
            }
        }

        // Even when every plugin succeeds, each supplied factor must have been marked handled. If
        // authFactors is empty, this check passes trivially.
        for (AuthFactor authFactor : authFactors) {
            if (!authFactor.isHandled()) {
                service.getLogging().log(Level.WARNING, "Unable to authenticate principal because at least one authentication factor wasn not handled by any configured plugin."); //$NON-NLS-1$
                return false;
            }
        }

        return true;
    }

    /**
     * Gets an unmodifiable Collection containing the AuthPlugins.
     * 
     * @return An unmodifiable Collection containing the AuthPlugins.
     */
    public Collection<? extends AuthPlugin<T>> getPlugins() {
        // The returned view reflects later changes made by initialize, but callers cannot modify
        // it.
        return Collections.unmodifiableCollection(m_authPlugins);
    }

    /**
     * Gets the plugin implementation for the specified factory as long as the implementation belongs to a class in the specified package
     * names.
     * 
     * @param pluginFactory The ConfigItemFactory.
     * @param packageNames The package names.
     * 
     * @return The plugin implementation that is within the specified packages or null if not found.
     */
    @SuppressWarnings("unchecked")
    private String getPluginImplFromFactory(ConfigItemFactory<? extends CFGAuthPlugin> pluginFactory, Collection<? extends String> packageNames) {
        // The factory must be a nested class of its config class. The enclosing class is taken to
        // be the CFGAuthPlugin subtype.
        Class<?> c = pluginFactory.getClass().getEnclosingClass();

        if (CFGAuthPlugin.class.isAssignableFrom(c)) {
            Class<? extends CFGAuthPlugin> configClass = (Class<? extends CFGAuthPlugin>)c;

            try {
                // The config class needs a public (String, String) constructor. The throwaway
                // instance exists only to read its default Java class name.
                Constructor<? extends CFGAuthPlugin> ctor = configClass.getConstructor(new Class[]{String.class, String.class});

                CFGAuthPlugin config = ctor.newInstance("id", "display-name"); //$NON-NLS-1$ //$NON-NLS-2$

                String clazz = config.getJavaClass();

                if (StringUtil.isDefined(clazz)) {
                    //
                    // Find the package.
                    //
                    int index = clazz.lastIndexOf('.');
                    // index > 0 excludes names without a package. Only an exact package match
                    // counts. For "a.b.C", the package is "a.b", and a configured "a" does not
                    // match.
                    if (index > 0) {
                        if (packageNames.contains(clazz.substring(0, index))) {
                            return clazz;
                        }
                    }
                }
            }
            catch (NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException createExc) {
                // Reflection failures are not reported here. The factory is simply not a
                // candidate.
                return null;
            }
        }

        return null;
    }

    /**
     * Gets the auto configure candidate for the class specified.
     * 
     * @param className The class name.
     * 
     * @return The auto configure candidate. Null if not found.
     */
    private AutoConfigCandidate getAutoConfigCandidate(String className) {
        try {
            Class<? extends AuthPlugin<T>> pluginClass = ClassUtil.getClassFromName(this, className, AuthPlugin.class);
            // An abstract plugin class cannot be instantiated, so it is never offered.
            if (Modifier.isAbstract(pluginClass.getModifiers())) {
                return null;
            }

            AuthPlugin.Signature signature = getSignature(pluginClass);

            // The plugin's declared data source class must be the runtime class of this manager's
            // data source or one of its supertypes.
            if (!signature.getDataSourceClass().isAssignableFrom(getDataSource().getClass())) {
                return null;
            }

            if (!signature.getPrincipalClass().isAssignableFrom(getPrincipalClass())) {
                return null;
            }

            // The static autoConfigure must take exactly (NIDPLogging, UserStoreAttributeMap,
            // declared data source class). This matches the call made in autoConfigure.
            Method method = pluginClass.getMethod("autoConfigure", NIDPLogging.class, UserStoreAttributeMap.class, signature.getDataSourceClass()); //$NON-NLS-1$
            if (!Modifier.isStatic(method.getModifiers())) {
                return null;
            }

            return new AutoConfigCandidate(pluginClass, method);
        }
        catch (CoreException | NoSuchMethodException | SecurityException exc) {
            return null;
        }
    }

    /**
     * Gets the AuthPlugin.Signature from the specified AuthPlugin class.
     * 
     * @param pluginClazz An AuthPlugin class.
     * 
     * @return The AuthPlugin.Signature for the specified plugin class.
     * 
     * @throws CoreException Thrown if any issues occur.
     */
    private AuthPlugin.Signature getSignature(Class<? extends AuthPlugin<T>> pluginClazz) throws CoreException {
        Method method;

        try {
            method = pluginClazz.getMethod("getSignature"); //$NON-NLS-1$
            // A non-static getSignature() is treated as missing, the same as in initialize.
            if (!Modifier.isStatic(method.getModifiers())) {
                throw new NoSuchMethodException("getSignature() is not static."); //$NON-NLS-1$
            }
        }
        catch (NoSuchMethodException | SecurityException createExc) {
            String reason = REASON_NO_SIGNATURE_METHOD;
            String message = MessageFormat.format(MSG_UNABLE_TO_CREATE_PLUGIN, new Object[]{pluginClazz.getName(), reason});
            throw new CoreException(new LoggableMessage(message, Level.SEVERE), createExc);
        }

        try {
            return (AuthPlugin.Signature)method.invoke(null);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException createExc) {
            String reason = REASON_SIGNATURE_METHOD_ERROR;
            String message = MessageFormat.format(MSG_UNABLE_TO_CREATE_PLUGIN, new Object[]{pluginClazz.getName(), reason});

            throw new CoreException(new LoggableMessage(message, Level.SEVERE), createExc);
        }
    }

    /**
     * This is a private class that describes class and method containing the autoConfigure method to get default authentication plugins.
     */
    private static class AutoConfigCandidate {
        private final Class<?> m_class;
        private final Method m_method;

        /**
         * Ctor.
         * 
         * @param clazz The candidate class.
         * @param method The candidate autoConfigure method.
         * 
         */
        AutoConfigCandidate(Class<?> clazz, Method method) {
            m_class = clazz;
            m_method = method;
        }

        /**
         * Gets the candidate class.
         * 
         * @return The candidate class.
         */
        public Class<?> getCandidateClass() {
            return m_class;
        }

        /**
         * Gets the autoConfigure method.
         * 
         * @return The autoConfigure method.
         */
        public Method getMethod() {
            return m_method;
        }
    }

    //
    // The order below is designed to handle one operation plugins.
    // 
    private static final Comparator<? super CFGAuthPlugin> PLUGIN_COMPARATOR = new PluginSorter();

    /**
     * These ranks define the order in which single-operation plugins run: account and factor
     * enablement checks first, then validation, then the post-validation activity checks.
     */
    private static final Map<? extends CFGAuthPlugin.Operation, ? extends Integer> OPERATION_ORDER = CollectionUtil.<CFGAuthPlugin.Operation, Integer>finalHashMap(//
                                                                                    new Entry<?, ?>[]
                                                                                        {CollectionUtil.newEntry(CFGAuthPlugin.Operation.CheckAccountEnabled, 0),
                                                                                         CollectionUtil.newEntry(CFGAuthPlugin.Operation.CheckFactorEnabled, 1), CollectionUtil.newEntry(CFGAuthPlugin.Operation.OtherPreValidation, 2),
                                                                                         CollectionUtil.newEntry(CFGAuthPlugin.Operation.ValidateFactor, 3), CollectionUtil.newEntry(CFGAuthPlugin.Operation.CheckFactorActive, 4),
                                                                                         CollectionUtil.newEntry(CFGAuthPlugin.Operation.CheckAccountActive, 5), CollectionUtil.newEntry(CFGAuthPlugin.Operation.OtherPostValidation, 6)});

    /**
     * These sets are fixed. getOrder tests a plugin's operations for being a subset of each set,
     * in a set order.
     */
    private static final Collection<? extends CFGAuthPlugin.Operation> PRE_OPERATIONS = CollectionUtil.finalHashSet(CFGAuthPlugin.Operation.CheckAccountEnabled, CFGAuthPlugin.Operation.CheckFactorEnabled, CFGAuthPlugin.Operation.OtherPreValidation);

    private static final Collection<? extends CFGAuthPlugin.Operation> PRE_AND_VALIDATE_OPERATIONS = CollectionUtil.finalHashSet(CFGAuthPlugin.Operation.CheckAccountEnabled, CFGAuthPlugin.Operation.CheckFactorEnabled,
                    CFGAuthPlugin.Operation.OtherPreValidation, CFGAuthPlugin.Operation.ValidateFactor);

    private static final Collection<? extends CFGAuthPlugin.Operation> VALIDATE_AND_POST_OPERATIONS = CollectionUtil.finalHashSet(CFGAuthPlugin.Operation.ValidateFactor, CFGAuthPlugin.Operation.CheckFactorActive,
                    CFGAuthPlugin.Operation.CheckAccountActive, CFGAuthPlugin.Operation.OtherPostValidation);

    private static final Collection<? extends CFGAuthPlugin.Operation> POST_OPERATIONS = CollectionUtil.finalHashSet(CFGAuthPlugin.Operation.CheckFactorActive, CFGAuthPlugin.Operation.CheckAccountActive,
                    CFGAuthPlugin.Operation.OtherPostValidation);

    /**
     * A plugin whose only operation is ValidateFactor matches here unless PRE_OPERATIONS already
     * matched. Since ValidateFactor is not a pre-operation, it gets group 2.
     */
    private static final Collection<? extends CFGAuthPlugin.Operation> VALIDATE_OPERATIONS = Collections.singleton(CFGAuthPlugin.Operation.ValidateFactor);

    private static Comparator<? super CFGAuthPlugin.Operation> OPERATION_COMPARATOR = new Comparator<CFGAuthPlugin.Operation>() {
        @Override
        public int compare(CFGAuthPlugin.Operation o1, CFGAuthPlugin.Operation o2) {
            // Subtracting ranks cannot overflow because every rank in OPERATION_ORDER lies between
            // 0 and 6. Every operation passed in must be a key of that map, because a missing key
            // unboxes to null.
            return OPERATION_ORDER.get(o1) - OPERATION_ORDER.get(o2);
        }
    };

    /**
     * Private class that sorts the plugins. Plugins with multiple operations are sorted according to what operations they are handling.
     * <br>
     * Order of operations higher to lower.
     * 
     * <ul>
     * <li>PRE_OPERATIONS</li>
     * <li>PRE_AND_VALIDATE_OPERATIONS</li>
     * <li>VALIDATE_OPERATIONS</li>
     * <li>VALIDATE_AND_POST_OPERATIONS</li>
     * <li>Any other combination</li>
     * <li>POST_OPERATIONS</li>
     * </ul>
     */
    private static class PluginSorter implements Comparator<CFGAuthPlugin> {
        @Override
        public int compare(CFGAuthPlugin o1, CFGAuthPlugin o2) {
            // When both plugins have exactly one operation, they are ordered by that operation's
            // rank. For example, CheckFactorEnabled (1) sorts before CheckAccountActive (5). Any
            // other pairing is ordered by getOrder group. So a single ValidateFactor plugin (group
            // 2) sorts after a plugin with {CheckAccountEnabled, ValidateFactor} (group 1).
            if (o1.getOperations().size() == 1 && o2.getOperations().size() == 1) {
                return OPERATION_COMPARATOR.compare(o1.getOperations().iterator().next(), o2.getOperations().iterator().next());
            }

            // Mixing the two scales is intentional. A single-operation plugin compared with a
            // multi-operation plugin is ranked by its group, not by its per-operation rank.
            return getOrder(o1.getOperations()) - getOrder(o2.getOperations());
        }

        /**
         * Gets the order of the specified operations.
         * 
         * @param operations The Operation.
         * 
         * @return The order.
         */
        private int getOrder(Collection<? extends CFGAuthPlugin.Operation> operations) {
            // The single-phase sets are tested before the combined sets so that the narrowest match wins.
            if (is(PRE_OPERATIONS, operations)) {
                return 0;
            }
            else if (is(VALIDATE_OPERATIONS, operations)) {
                return 2;
            }
            else if (is(POST_OPERATIONS, operations)) {
                return 5;
            }
            else if (is(PRE_AND_VALIDATE_OPERATIONS, operations)) {
                return 1;
            }
            else if (is(VALIDATE_AND_POST_OPERATIONS, operations)) {
                return 3;
            }

            return 4;
        }

        /**
         * Determines if all operations in the second Collection are contained in the first Collection.
         * 
         * @param a The first Collection of operations.
         * @param b The second Collection of operations.
         * 
         * @return True if every operation of the second Collection is in the first.
         */
        private boolean is(Collection<? extends CFGAuthPlugin.Operation> a, Collection<? extends CFGAuthPlugin.Operation> b) {
            // If b is empty, the loop body never runs and the method returns true.
            for (CFGAuthPlugin.Operation operation : b) {
                if (!a.contains(operation)) {
                    return false;
                }
            }

            return true;
        }
    }
}
