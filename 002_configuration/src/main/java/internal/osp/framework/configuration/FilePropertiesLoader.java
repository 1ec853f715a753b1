package internal.osp.framework.configuration;

import java.io.File;
import java.util.Properties;

/**
 * Loads the properties used to resolve variable references in configuration files from a given
 * properties file.
 */
public interface FilePropertiesLoader
   {
   /**
    * Gets the properties of a file.
    *
    * @param propertiesFile The properties file to load.
    * @return The loaded properties.
    */
   Properties getProperties(File propertiesFile);
   }
