/*
 * Signals that a required XML signature is absent. Each constructor only forwards to the matching
 * XmlSecException constructor, keeping the message, cause, log level, or user and log messages as
 * given.
 */
package internal.osp.common.xml.w3c;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;

import java.util.logging.Level;

/**
 * Thrown when a required XML signature is missing.
 */
public class XmlSignatureMissingException extends XmlSecException {
    public XmlSignatureMissingException(String message) {
        super(message);
    }

    public XmlSignatureMissingException(String message, Throwable cause) {
        super(message, cause);
    }

    public XmlSignatureMissingException(String message, Level level) {
        super(message, level);
    }

    public XmlSignatureMissingException(LocalizableMessage userMessage, String logMessage) {
        super(userMessage, logMessage);
    }
}
