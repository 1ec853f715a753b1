// Replaces outside code: the library's marker of attribute-name constants that hold passwords, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static String constant that names an attribute whose value is a password, so that
 * tools can protect or hide it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PasswordAttr
{
}
