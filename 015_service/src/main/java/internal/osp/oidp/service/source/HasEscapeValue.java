/*
 * Converts a raw string value into the source's escaped form.
 */
package internal.osp.oidp.service.source;

public interface HasEscapeValue {
    public String escapeValue(String value);
}
