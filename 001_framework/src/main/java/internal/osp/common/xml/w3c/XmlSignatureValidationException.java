/*
 * Signals that an XML signature fails validation. Its constructors pass the message, cause, log
 * level, or separate user and log messages straight to XmlSecException, which holds all the state.
 */
package internal.osp.common.xml.w3c;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;

import java.util.logging.Level;

/**
 * Thrown when an XML signature does not validate.
 */
public class XmlSignatureValidationException extends XmlSecException {
    public XmlSignatureValidationException(String message) {
        super(message);
    }

    public XmlSignatureValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public XmlSignatureValidationException(String message, Level level) {
        super(message, level);
    }

    public XmlSignatureValidationException(LocalizableMessage userMessage, String logMessage) {
        super(userMessage, logMessage);
    }
}
