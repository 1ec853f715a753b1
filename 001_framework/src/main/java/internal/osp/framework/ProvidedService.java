package internal.osp.framework;

/**
 * Kinds of service a framework service can provide to its tenant.
 */
public enum ProvidedService {
    /**
     * Authentication of users.
     */
    Authentication
}
