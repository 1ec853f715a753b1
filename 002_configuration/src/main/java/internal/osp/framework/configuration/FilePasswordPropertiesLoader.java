package internal.osp.framework.configuration;

/**
 * A {@link FilePropertiesLoader} that also loads passwords by alias.
 */
public interface FilePasswordPropertiesLoader
   extends
      FilePropertiesLoader,
      PasswordLoader
   {
   }
