package internal.osp.framework;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A JSP page to show to the user, with the request attributes to set for
 * it.
 */
public class PageToShow {
    /**
     * JSP page name (without the extension).
     */
    private final String m_jspPage;
    /**
     * Attributes for the page, in the order added.
     */
    private final Map<String, Object> m_attributes = new LinkedHashMap<>();
    /**
     * Request attribute under which the page finds the fields it posts on
     * (a map of field name to value, in the order added).
     */
    public static final String POST_FIELDS_ATTR = "osp.postFields";
    /**
     * Names of the attributes the page posts on to its target as form fields.
     */
    private final Set<String> m_postFields = new LinkedHashSet<>();

    /**
     * Constructor.
     *
     * @param jspPage JSP page name
     */
    public PageToShow(String jspPage) {
        m_jspPage = jspPage;
    }

    /**
     * Returns the JSP page name.
     *
     * @return JSP page name
     */
    public String getJspPage() {
        return m_jspPage;
    }

    /**
     * Adds (or replaces) an attribute for the page.
     *
     * @param name  attribute name
     * @param value attribute value
     */
    public void addAttribute(String name, Object value) {
        m_attributes.put(name, value);
    }

    /**
     * Adds (or replaces) an attribute for the page, optionally as a form
     * field the page posts on to its target (e.g. an auto-submitted form).
     *
     * @param name      attribute name
     * @param value     attribute value
     * @param postField whether the page posts the attribute as a form field
     */
    public void addAttribute(String name, Object value, boolean postField) {
        addAttribute(name, value);
        if (postField) {
            m_postFields.add(name);
        } else {
            // Passing false withdraws an earlier marking, so the last call decides whether the
            // name is posted.
            m_postFields.remove(name);
        }
    }

    /**
     * Returns the attributes the page posts on as form fields.
     *
     * @return field name to value, in the order added
     */
    public Map<String, Object> getPostFields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        // Order follows when a name was first marked; marking it again does not move it.
        for (String name : m_postFields) {
            // containsKey rather than a null check keeps fields whose value is null; names whose
            // attribute was removed are skipped but stay marked, so re-adding the attribute posts
            // it again.
            if (m_attributes.containsKey(name)) {
                fields.put(name, m_attributes.get(name));
            }
        }
        // A fresh copy, so later changes to the page do not show in the returned map.
        return Collections.unmodifiableMap(fields);
    }

    /**
     * Removes an attribute.
     *
     * @param name attribute name
     * @return removed value, or <code>null</code>
     */
    public Object removeAttribute(String name) {
        return m_attributes.remove(name);
    }

    /**
     * Returns an attribute.
     *
     * @param name attribute name
     * @return value, or <code>null</code>
     */
    public Object getAttribute(String name) {
        return m_attributes.get(name);
    }

    /**
     * Returns the attributes for the page.
     *
     * @return attributes, in the order added
     */
    public Map<String, Object> getAttributes() {
        // The live map is returned; changes through it change the page's attributes.
        return m_attributes;
    }

    @Override
    public String toString() {
        return "PageToShow[" + m_jspPage + ", " + m_attributes.keySet() + "]";
    }
}
