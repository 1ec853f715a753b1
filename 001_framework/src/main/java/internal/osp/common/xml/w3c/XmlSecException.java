/*
 * Base failure for XML signature and encryption problems, built on CoreException. The decryption,
 * missing-signature and signature-validation exceptions extend it without adding behaviour.
 */
package internal.osp.common.xml.w3c;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

import java.util.logging.Level;

/**
 * An XML security (signature or encryption) failure.
 */
public class XmlSecException extends CoreException {
    public XmlSecException(String message) {
        super(message);
    }

    public XmlSecException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Packs the message and level into one LoggableMessage, the form CoreException takes them in.
     */
    public XmlSecException(String message, Level level) {
        super(new LoggableMessage(message, level));
    }

    public XmlSecException(LocalizableMessage userMessage, String logMessage) {
        super(userMessage, logMessage);
    }
}
