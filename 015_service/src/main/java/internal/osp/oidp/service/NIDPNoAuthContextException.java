package internal.osp.oidp.service;

/**
 * This exception is used when there is no authentication context.
 */
@SuppressWarnings("serial")
public class NIDPNoAuthContextException extends Exception {
}
