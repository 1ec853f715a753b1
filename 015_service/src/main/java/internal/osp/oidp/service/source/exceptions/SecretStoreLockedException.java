/*
 * Extends CoreException directly: it either wraps the exception that reported the locked store or
 * carries a message logged at SEVERE level.
 */
package internal.osp.oidp.service.source.exceptions;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * When Secret Store is locked exception is thrown.
 * 
 */
public class SecretStoreLockedException extends CoreException {

	public SecretStoreLockedException(Exception e) {
		super(e);
	}

	public SecretStoreLockedException(String message) {
		super(new LoggableMessage(message, Level.SEVERE));
	}
}
