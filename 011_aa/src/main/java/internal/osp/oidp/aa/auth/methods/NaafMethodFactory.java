/*
 * Keeps one shared instance of each fixed authentication method and looks them up by
 * NaafMethodInstance. A static block indexes the fixed list into a map guarded by a read-write
 * lock. Methods whose type allows instances are built on first request from a registered
 * constructor and added to the same map, so later lookups find them. getMethods exposes only the
 * fixed list.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.osp.oidp.aa.auth.NaafMethod;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.rest.LogonSession;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory class for accessing NaafMethods.
 *
 */
public abstract class NaafMethodFactory {
	
	/**
	 * Defines the constructor for creating a NaafMethod instance.
	 *
	 */
	private interface MethodConstructor {

		/**
		 * Creates a new NaafMethod.
		 *
		 * @param a_id the method identifier.
		 *
		 * @return the new method instance.
		 */
		@SuppressWarnings("rawtypes")
		NaafMethod<LogonSession> newMethod(NaafMethodInstance a_id);
	}

	/**
	 * Created once when the class loads, each with LogonSession as its session class. This
	 * collection is also what getMethods returns, so methods built per instance never appear in
	 * it.
	 */
	private static final Collection<? extends NaafMethod<LogonSession>> METHODS = CollectionUtil.finalCollection(
			new MethodBase[] {
					new NaafSmartphone<LogonSession>(LogonSession.class),
					new NaafEmailOTP<LogonSession>(LogonSession.class),
					new NaafTOTP<LogonSession>(LogonSession.class),
					new NaafFlexOTP<LogonSession>(LogonSession.class),
					new NaafHOTP<LogonSession>(LogonSession.class),
					new NaafSmsOTP<LogonSession>(LogonSession.class),
					new NaafLdapPassword<LogonSession>(LogonSession.class),
					new NaafPassword<LogonSession>(LogonSession.class),
					new NaafVoice<LogonSession>(LogonSession.class),
					new NaafRadius<LogonSession>(LogonSession.class),
					new NaafFido<LogonSession>(LogonSession.class),
					new NaafCard<LogonSession>(LogonSession.class),
					new NaafEmergPassword<LogonSession>(LogonSession.class),
					new NaafFingerprint<LogonSession>(LogonSession.class),
					new NaafTouchID<LogonSession>(LogonSession.class),
					new NaafPki<LogonSession>(LogonSession.class),
					new NaafDeviceAuth<LogonSession>(LogonSession.class),
					new NaafSecQuestions<LogonSession>(LogonSession.class),
					new NaafSwisscom<LogonSession>(LogonSession.class),
					new NaafBluetooth<LogonSession>(LogonSession.class),
					new NaafBluetoothESec<LogonSession>(LogonSession.class),
					new NaafVoiceOTP<LogonSession>(LogonSession.class),
					new NaafFaceRecognition<LogonSession>(LogonSession.class),
					new NaafWinHello<LogonSession>(LogonSession.class),
					new NaafFido2<LogonSession>(LogonSession.class),
					new NaafSamlSp<LogonSession>(LogonSession.class),
					new NaafHANIS<LogonSession>(LogonSession.class),
					new NaafHanisFace<LogonSession>(LogonSession.class),
					new NaafNemId<LogonSession>(LogonSession.class),
					new NaafOOB<LogonSession>(LogonSession.class),
			});

	/**
	 * Maps a method type to a factory for per-instance methods. Only VERIFICATION is registered,
	 * and it produces a NaafVerification bound to the requested id.
	 */
	private static final Map<? extends NaafAuthMethod, ? extends MethodConstructor> INSTANCE_METHOD_CONSTRUCTORS = CollectionUtil.finalHashMap(
			new Map.Entry[] {
					CollectionUtil.<NaafAuthMethod,MethodConstructor>newEntry(NaafAuthMethod.VERIFICATION,
							new MethodConstructor() {
								@SuppressWarnings("rawtypes") 
								public NaafMethod<LogonSession> newMethod(NaafMethodInstance a_id) {
									return new NaafVerification<LogonSession>(a_id, LogonSession.class);
								}
							}
							),
			}
			);


	private static final ReadWriteLock g_lock = new ReadWriteLock();
	/**
	 * Sized from METHODS, which works because METHODS is declared above and initialised first. The
	 * static block below then fills the map, keying each method by its own getId(), so a repeated
	 * id would keep only the later method.
	 */
	private static final Map<NaafMethodInstance,NaafMethod<LogonSession>> g_methodMap = new HashMap<NaafMethodInstance,NaafMethod<LogonSession>>(CollectionUtil.getHashInitialCapacity(METHODS.size()));

	static {
		for (NaafMethod<LogonSession> method : METHODS) {
			g_methodMap.put(method.getId(), method);
		}
	}

	private static ReadWriteLock getLock() {
		return g_lock;
	}


	/** Private constructor to prevent instantiation. */
	private NaafMethodFactory() {}

	/**
	 * Returns an instance for an authentication method.
	 * 
	 * @param a_id the method instance identifier.
	 * 
	 * @return the instance, or NULL if there is no associated instance.
	 */
	public static NaafMethod<LogonSession> getMethodInstance(NaafMethodInstance a_id) {
		NaafMethod<LogonSession> m;
		// The read lock covers only the lookup; try-with-resources releases it before any
		// construction begins.
		try (ReadWriteLock.LockState s = getLock().lockForRead()) {
			m = g_methodMap.get(a_id);
		}
		// Construction is attempted only on a miss for a method type that allows instances and has
		// a registered constructor; otherwise m stays null and null is returned. A null a_id fails
		// here with a NullPointerException.
		if (m == null && a_id.getMethod().hasInstance()) {
			MethodConstructor construct = INSTANCE_METHOD_CONSTRUCTORS.get(a_id.getMethod());
			if (construct != null) {
				// The new method is cached under the exact id, so a second call for the same
				// VERIFICATION instance returns the stored object from the read path.
				try (ReadWriteLock.LockState s = getLock().lockForWrite()) {
					m = construct.newMethod(a_id);
					g_methodMap.put(a_id, m);
				}
			}
		}
		return m;
	}

	public static Collection<? extends NaafMethod<LogonSession>> getMethods() {
		return METHODS;
	}
}
