/*
 * Wraps one configured contract executable. The constructor resolves its Java class, finds a
 * public four-argument constructor (configuration, service, properties, source collection) and a
 * public static getType method, and fixes the auth method type. getInstance builds one
 * implementation instance per contract id on first use, layering the contract's properties and
 * source refs over this executable's defaults. The cache is guarded by a read/write lock and
 * rechecked under the write lock. Attribute and fulfilment queries go through that per-contract
 * instance and give an empty result or false when it cannot be built.
 */
package internal.osp.oidp.service.authentication;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.internal.AuthMethodType;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.AuthenticationClass;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ContractExecutable extends CoreIdentifiers implements HasId, HasDisplayName, HasLoggableName, HasBuildString {

    /**
     * Guards m_instances: lookups take the read lock, creation takes the write lock.
     */
    private final ReadWriteLock                                               m_lock   = new ReadWriteLock();
    private final NIDPAuthenticationService                                   m_service;
    private final CFGContractExecutable                                       m_config;
    private final AuthClassType                                               m_authClassType;
    private final AuthMethodType                                              m_authMethodType;
    private final boolean                                                     m_canCheckFulfilled;
    private final Properties                                                  m_properties;
    private final Class<? extends AuthenticationClass<AuthClassContext>>       m_class;
    private final Constructor<? extends AuthenticationClass<AuthClassContext>> m_ctor;
    private final Collection<AuthenticationSourceReference>                   m_authSourceRefs;
    /**
     * Maps a contract id to its implementation instance; only getInstance adds entries, under the
     * write lock, and none are removed here. A failed creation leaves no entry, so the next call
     * tries again.
     */
    private final Map<String, AuthenticationClass<AuthClassContext>>          m_instances = new HashMap<>(CollectionUtil.getHashInitialCapacity(2));

    @SuppressWarnings("unchecked")
    public ContractExecutable(NIDPAuthenticationService service, CFGContractExecutable configExecutable, ClassLoader classLoader, Properties properties, Collection<? extends AuthenticationSourceReference> sourceRefs) throws CoreException {

        // Passes no override, so the method type comes from the configuration or, failing that,
        // from the class type.
        this(service, configExecutable, classLoader, properties, sourceRefs, null);

    }

    @SuppressWarnings("unchecked")
    public ContractExecutable(NIDPAuthenticationService service, CFGContractExecutable configExecutable, ClassLoader classLoader, Properties properties, Collection<? extends AuthenticationSourceReference> sourceRefs, AuthMethodType methodTypeOverride) throws CoreException {

        super(configExecutable.getId(), configExecutable.getDisplayName());
        m_service = service;
        m_config = configExecutable;
        // A null argument becomes an empty Properties, so getInstance can copy it with putAll
        // without a null check.
        m_properties = null != properties ? properties : new Properties();
        // The cast is unchecked; the generic parameter of the resolved class is not verified at
        // runtime.
        m_class = (Class<? extends AuthenticationClass<AuthClassContext>>) ClassUtil.getClassFromName(classLoader, this, configExecutable.getJavaClass(), AuthenticationClass.class);

        Constructor<? extends AuthenticationClass<AuthClassContext>> ctor = null;
        // getConstructors returns only public constructors, in no specified order, so if several
        // match, which one is taken is not fixed.
        for (Constructor<?> c : getContractExecutableClass().getConstructors()) {

            Class<?>[] ctorParams = c.getParameterTypes();
            // Each check asks whether the declared parameter can accept the given type, so a
            // parameter declared as a supertype, such as Object, also matches.
            if ((null != ctorParams) && (4 == ctorParams.length) &&
                    CFGContractExecutable.class.isAssignableFrom(ctorParams[0]) &&
                    NIDPAuthenticationService.class.isAssignableFrom(ctorParams[1]) &&
                    Properties.class.isAssignableFrom(ctorParams[2]) &&
                    Collection.class.isAssignableFrom(ctorParams[3])) {

                ctor = (Constructor<? extends AuthenticationClass<AuthClassContext>>) c;
                break;

            }

        }
        // Fails construction when no constructor fits, naming the configured class in the message.
        if (null == ctor) {
            throw new CoreReflectionException(new NoSuchMethodException("No acceptable constructor found in contract executable class " + configExecutable.getJavaClass()));
        }
        m_ctor = ctor;

        Method getTypeMethod = null;
        try {
            // getMethod finds only public methods, inherited ones included; a missing method is
            // rethrown wrapped.
            getTypeMethod = getContractExecutableClass().getMethod("getType");
        } catch (NoSuchMethodException e) {
            throw new CoreReflectionException(e);
        }
        // Must be static because it is invoked with a null receiver below.
        if (!Modifier.isStatic(getTypeMethod.getModifiers())) {
            throw new CoreReflectionException(new NoSuchMethodException("getType method must be public static."));
        }
        getTypeMethod.setAccessible(true);
        AuthClassType type = null;
        try {
            // An exception thrown inside getType arrives as InvocationTargetException and is
            // rethrown as CoreReflectionException.
            type = (AuthClassType) getTypeMethod.invoke(null);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new CoreReflectionException("Error getting contract executable type", e);
        }
        m_authClassType = type;
        // Null becomes an empty list; otherwise callers get an unmodifiable view.
        m_authSourceRefs = null != sourceRefs ? Collections.unmodifiableCollection(sourceRefs) : Collections.emptyList();
        // Precedence: explicit override, then the configured method type, then the class type
        // mapping. Example: override null, config UNSPECIFIED, class type PROVISIONING gives
        // USER_PROVISION.
        AuthMethodType overrideToUse = methodTypeOverride;
        if ((null == overrideToUse) || (AuthMethodType.UNSPECIFIED == overrideToUse)) {
            overrideToUse = getConfig().getAuthMethodType();
            if (AuthMethodType.UNSPECIFIED == overrideToUse) {
                overrideToUse = methodTypeFromAuthClassType(getAuthClassType());
            }
        }
        m_authMethodType = overrideToUse;
        // Decided once from the class, so canCheckFulfilled needs no instance.
        m_canCheckFulfilled = HasIsMethodFulfilled.class.isAssignableFrom(m_class);

    }

    /**
     * ROLE_ASSIGNMENT and VALIDATION both map to NON_USER; any value not listed maps to
     * USER_AUTHENTICATE.
     */
    private static AuthMethodType methodTypeFromAuthClassType(AuthClassType authClassTypeType) {

        switch (authClassTypeType) {
            case MAPPING:
                return (AuthMethodType.USER_MAP);
            case PROVISIONING:
                return (AuthMethodType.USER_PROVISION);
            case ROLE_ASSIGNMENT:
                return (AuthMethodType.NON_USER);
            case VALIDATION:
                return (AuthMethodType.NON_USER);
            default:
                return (AuthMethodType.USER_AUTHENTICATE);
        }

    }

    protected NIDPAuthenticationService getService() {
        return (m_service);
    }

    protected CFGContractExecutable getConfig() {
        return (m_config);
    }

    public Class<? extends AuthenticationClass<AuthClassContext>> getContractExecutableClass() {
        return (m_class);
    }

    protected Constructor<? extends AuthenticationClass<AuthClassContext>> getCtor() {
        return (m_ctor);
    }

    /**
     * True only for USER_AUTHENTICATE and USER_MAP; USER_PROVISION, NON_USER and any other value
     * give false.
     */
    public boolean definesUser() {

        switch (getAuthMethodType()) {
            case USER_AUTHENTICATE:
            case USER_MAP:
                return (true);
        }
        return (false);

    }

    public AuthMethodType getAuthMethodType() {
        return (m_authMethodType);
    }

    public AuthClassType getAuthClassType() {
        return (m_authClassType);
    }

    public String getImplementationClassName() {
        return (getConfig().getJavaClass());
    }

    public boolean isMergeAttributes() {
        return (getConfig().isMergeAttributes());
    }

    public Properties getProperties() {
        return (m_properties);
    }

    public Collection<? extends AuthenticationSourceReference> getAuthSourceRefs() {
        return m_authSourceRefs;
    }

    protected ReadWriteLock getLock() {
        return (m_lock);
    }

    /**
     * Each inner collection is one group of attribute names from the contract's instance; empty
     * when the instance cannot be created.
     */
    public Collection<? extends Collection<? extends String>> getRequiredPrincipalAttributes(AuthenticationContract contract) {

        AuthenticationClass<AuthClassContext> inst = getInstance(contract);
        if (null != inst) {
            return (inst.getRequiredPrincipalAttributes());
        }
        return (Collections.emptyList());

    }

    public Collection<? extends String> getOptionalPrincipalAttributes(AuthenticationContract contract) {

        AuthenticationClass<AuthClassContext> inst = getInstance(contract);
        if (null != inst) {
            return (inst.getOptionalPrincipalAttributes());
        }
        return (Collections.emptyList());

    }

    /**
     * Returns null when creation fails. The read lock serves the common cache hit. On a miss the
     * lookup is repeated under the write lock because another thread may have created the instance
     * in between; without that recheck, two instances could be built and one would overwrite the
     * other.
     */
    public AuthenticationClass<AuthClassContext> getInstance(AuthenticationContract contract) {

        AuthenticationClass<AuthClassContext> impl = null;
        try (final ReadWriteLock.LockState readLockState = getLock().lockForRead()) {
            impl = m_instances.get(contract.getId());
        }
        if (null == impl) {
            try (final ReadWriteLock.LockState writeLockState = getLock().lockForWrite()) {
                impl = m_instances.get(contract.getId());
                if (null == impl) {

                    try {

                        Collection<Object> ctorArgs = new ArrayList<>(4);
                        // Checks that the chosen constructor's first parameter accepts this
                        // configuration's runtime class; the exception is caught and logged below.
                        if (!getCtor().getParameterTypes()[0].isAssignableFrom(getConfig().getClass())) {
                            throw new IllegalArgumentException("Invalid configuration " + getConfig().getClass() + " for " + getConfig().getJavaClass());
                        }
                        ctorArgs.add(getConfig());
                        ctorArgs.add(getService());
                        // Works on a fresh Properties so contract-level values never reach the
                        // shared m_properties used by other contracts.
                        Properties props = new Properties();
                        props.putAll(getProperties());
                        Collection<? extends AuthenticationSourceReference> sources = getAuthSourceRefs();
                        if (!CollectionUtil.isEmpty(contract.getProperties())) {
                            PropertiesUtil.mergeProperties(contract.getProperties(), props, true);
                        }
                        // A non-empty contract source list replaces this executable's list
                        // entirely rather than adding to it.
                        if (!CollectionUtil.isEmpty(contract.getAuthenticationSourceRefs())) {
                            sources = contract.getAuthenticationSourceRefs();
                        }
                        ctorArgs.add(props);
                        ctorArgs.add(sources);
                        // The argument order must match the parameter order checked in the
                        // constructor scan.
                        impl = getCtor().newInstance(ctorArgs.toArray());
                        m_instances.put(contract.getId(), impl);

                    } catch (Throwable e) {
                        // Every Throwable is logged and swallowed; impl stays null and nothing is
                        // cached.
                        StackUtil.logThrowable("Error instantiating contract executable", e, getService().getLogging());
                    }

                }
            }
        }
        return (impl);

    }

    public boolean canCheckFulfilled() {
        return (m_canCheckFulfilled);
    }

    /**
     * False when the class does not implement HasIsMethodFulfilled or its instance cannot be
     * created; the cast to the caller's context type is unchecked.
     */
    @SuppressWarnings("unchecked")
    public <C extends AuthClassContext> boolean isMethodFulfilled(AuthenticationContract contract, C context) {

        if (canCheckFulfilled()) {
            AuthenticationClass<AuthClassContext> impl = getInstance(contract);
            if (null != impl) {
                return (((HasIsMethodFulfilled<C>) impl).isMethodFulfilled(context));
            }
        }
        return (false);

    }

    /**
     * Appends method type and class type one level deeper than the base output, then the
     * configuration two levels deeper.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int indentLevel) {

        StringBuilder str = super.buildString(builder, indentLevel);
        StringUtil.toString(str, "Auth method type", getAuthMethodType(), (indentLevel + 1));
        StringUtil.toString(str, "Auth class type", getAuthClassType(), (indentLevel + 1));
        StringUtil.label(str, "Configuration", (indentLevel + 1));
        StringUtil.toString(str, getConfig(), (indentLevel + 2));
        return (str);

    }

}
