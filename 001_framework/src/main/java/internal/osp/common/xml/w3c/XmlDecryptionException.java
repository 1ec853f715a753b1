/*
 * Signals that XML encrypted data could not be decrypted. Every constructor forwards its arguments
 * unchanged to the matching XmlSecException constructor, so handlers of that type also catch this
 * one.
 */
package internal.osp.common.xml.w3c;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;

import java.util.logging.Level;

/**
 * Thrown when XML encrypted data cannot be decrypted.
 */
public class XmlDecryptionException extends XmlSecException {
    public XmlDecryptionException(String message) {
        super(message);
    }

    public XmlDecryptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public XmlDecryptionException(String message, Level level) {
        super(message, level);
    }

    public XmlDecryptionException(LocalizableMessage userMessage, String logMessage) {
        super(userMessage, logMessage);
    }
}
