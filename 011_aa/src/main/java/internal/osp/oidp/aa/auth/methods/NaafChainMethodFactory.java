/*
 * Keeps the NaafMethod objects used for chained logons, all typed to DoLogonResult. A fixed list
 * of methods is built once at class load and indexed by method id in a map. For methods whose id
 * can carry an instance name (only VERIFICATION here), lookups that miss build a new object
 * through a constructor table and cache it in the same map. A read/write lock guards the map
 * because it can grow after loading. The class cannot be instantiated.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.osp.oidp.aa.auth.NaafMethod;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.rest.DoLogonResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates standard NaafMethod instances for chaining.
 */
public abstract class NaafChainMethodFactory
{
    /**
     * Factory used for methods that must be created per instance id rather than shared.
     */
    private interface MethodConstructor
    {
        /**
         * @param   method_id
         *          The method id (with instance name).
         * @return Returns a new NaafMethod instance.
         */
        public NaafMethod<DoLogonResult> newMethod(NaafMethodInstance method_id);
    }
    
    /**
     * Each method in this list is created once when the class loads, and each has its own single
     * shared object. getMethods returns exactly this list; objects created later on demand never
     * join it.
     */
    private static final Collection<? extends NaafMethod<DoLogonResult>> METHODS =
        CollectionUtil.finalCollection(
        new NaafSmartphone<>(DoLogonResult.class),
        new NaafEmailOTP<>(DoLogonResult.class),
        new NaafTOTP<>(DoLogonResult.class),
        new NaafFlexOTP<>(DoLogonResult.class),
        new NaafHOTP<>(DoLogonResult.class),
        new NaafSmsOTP<>(DoLogonResult.class),
        new NaafLdapPassword<>(DoLogonResult.class),
        new NaafPassword<>(DoLogonResult.class),
        new NaafVoice<>(DoLogonResult.class),
        new NaafRadius<>(DoLogonResult.class),
        new NaafFido<>(DoLogonResult.class),
        new NaafFido2<>(DoLogonResult.class),
        new NaafCard<>(DoLogonResult.class),
        new NaafEmergPassword<>(DoLogonResult.class),
        new NaafFingerprint<>(DoLogonResult.class),
        new NaafTouchID<>(DoLogonResult.class),
        new NaafPki<>(DoLogonResult.class),
        new NaafDeviceAuth<>(DoLogonResult.class),
        new NaafSecQuestions<>(DoLogonResult.class),
        new NaafSwisscom<>(DoLogonResult.class),
        new NaafBluetooth<>(DoLogonResult.class),
        new NaafBluetoothESec<>(DoLogonResult.class),
        new NaafVoiceOTP<>(DoLogonResult.class),
        new NaafWebAuth<>(DoLogonResult.class),
        new NaafFaceRecognition<>(DoLogonResult.class),
        new NaafWinHello<>(DoLogonResult.class),
        new NaafSamlSp<>(DoLogonResult.class),
        new NaafHANIS<>(DoLogonResult.class),
        new NaafHanisFace<>(DoLogonResult.class),
        new NaafNemId<>(DoLogonResult.class),
        new NaafOOB<>(DoLogonResult.class)
        );
    
    /**
     * Keyed by NaafAuthMethod rather than by instance id, so every instance name of VERIFICATION
     * is built by the same lambda, which receives the full instance id.
     */
    private static final Map<? extends NaafAuthMethod,? extends MethodConstructor> INSTANCE_METHOD_CONSTRUCTORS =
        CollectionUtil.finalHashMap(new Map.Entry<?,?>[] {
            CollectionUtil.newEntry(NaafAuthMethod.VERIFICATION,(MethodConstructor)(instance)->new NaafVerification<>(instance,DoLogonResult.class)),
        });
    /**
     * Guards g_methodMap, which is written after class load by getMethodInstance.
     */
    private static final ReadWriteLock g_lock = new ReadWriteLock();
    /**
     * Sized for the fixed methods; on-demand instances grow it beyond that.
     */
    private static final Map<NaafMethodInstance,NaafMethod<DoLogonResult>> g_methodMap = new HashMap<>(
        CollectionUtil.getHashInitialCapacity(METHODS.size()));
    static {
        // Runs during class initialisation, before any lookup can happen. If two methods reported
        // the same id, the later one in METHODS would replace the earlier in the map.
        for (NaafMethod<DoLogonResult> method : METHODS) { g_methodMap.put(method.getId(),method); }
    }
    /**
     * @return Returns the lock used to serialize access.
     */
    private static ReadWriteLock getLock()
    {
        return g_lock;
    }
    /**
     * @param   method_id
     *          The method id (with instance name).
     * @return Returns the NaafMethod implementing the specified id.
     */
    public static NaafMethod<DoLogonResult> getMethodInstance(
        NaafMethodInstance method_id)
    {
        // Look for currently constructed instance...
        NaafMethod<DoLogonResult> rc;
        // The read lock is held only for the map lookup and is released before any construction.
        try (ReadWriteLock.LockState state=getLock().lockForRead()) {
            rc = g_methodMap.get(method_id);
        }
        // Only a miss for a method that supports instances can lead to construction; any other
        // miss returns null.
        if ((rc == null) && (method_id.getMethod().hasInstance())) {
            // Look for an instance constructor...
            MethodConstructor constructor =
                INSTANCE_METHOD_CONSTRUCTORS.get(method_id.getMethod());
            // A method with instances but no registered constructor also ends with null.
            if (constructor != null) {
                // Construction and insertion happen together under the write lock, so readers
                // never see the map while it is changing.
                try (ReadWriteLock.LockState state=getLock().lockForWrite()) {
                    // Construct the instance...
                    rc = constructor.newMethod(method_id);
                    // Add the instance to the method map...
                    g_methodMap.put(method_id,rc);
                }
            }
        }
        // Return the method instance (or null)...
        return rc;
    }
    /**
     * @return Returns all the available authentication methods.
     */
    public static Collection<? extends NaafMethod<DoLogonResult>> getMethods()
    {
        // Returns only the fixed list, not instances created by getMethodInstance.
        return METHODS;
    }
    /**
     * Construct a NaafChainMethodFactory.
     */
    private NaafChainMethodFactory()
    {
    }
}
