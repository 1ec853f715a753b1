// Replaces outside code: the container-wide registrar of "/.well-known" paths, written from its callers.
package internal.wellknown;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registrar of paths under "/.well-known" that the root of the web server forwards to the
 * applications that serve them. One registrar serves the whole Java process.
 */
public final class WellKnownRegistrar
{
	private static final WellKnownRegistrar REGISTRAR = new WellKnownRegistrar();

	/** A registered path: where it goes, and where it goes for requests to other host:port pairs. */
	private static final class Registration
	{
		private final String m_target;
		private final Map<String, String> m_otherTargets;

		private Registration(String target, Map<String, String> otherTargets) {
			m_target = target;
			m_otherTargets = otherTargets == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(new HashMap<>(otherTargets));
		}
	}

	private final Map<String, Registration> m_registrations = new ConcurrentHashMap<>();

	private WellKnownRegistrar() {
	}

	/** @return The registrar of this process. */
	public static WellKnownRegistrar getRegistrar() {
		return REGISTRAR;
	}

	/**
	 * Registers a path; a registration of the same path is replaced.
	 *
	 * @param path Path below "/.well-known", such as "/nidp/oauth/nam/openid-configuration".
	 * @param target Path of the resource that serves it.
	 * @param otherTargets Maps "host:port" of a proxy to the "host:port" to forward to; may be null.
	 */
	public void register(String path, String target, Map<String, String> otherTargets) {
		m_registrations.put(path, new Registration(target, otherTargets));
	}

	/**
	 * Removes the registration of a path.
	 *
	 * @param path Path given to {@link #register(String, String, Map)}.
	 */
	public void deregister(String path) {
		m_registrations.remove(path);
	}
}
