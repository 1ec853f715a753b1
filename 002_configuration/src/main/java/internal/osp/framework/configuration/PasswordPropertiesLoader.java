package internal.osp.framework.configuration;

/**
 * A {@link PropertiesLoader} that also loads passwords by alias.
 */
public interface PasswordPropertiesLoader
   extends
      PropertiesLoader,
      PasswordLoader
   {
   }
