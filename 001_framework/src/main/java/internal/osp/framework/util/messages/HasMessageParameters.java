/*
 * Looks up a string value by parameter id for message substitution.
 */
package internal.osp.framework.util.messages;

/**
 * @see MessageUtil
 */
public interface HasMessageParameters {
    String getValue(String variableId);
}
