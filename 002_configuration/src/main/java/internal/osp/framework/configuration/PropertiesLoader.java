package internal.osp.framework.configuration;

import java.util.Properties;

/**
 * Loads the properties used to resolve variable references in configuration files.
 */
public interface PropertiesLoader
   {
   /**
    * Gets the properties.
    *
    * @return The loaded properties.
    */
   Properties getProperties();
   }
