package internal.osp.framework.configuration;

import java.io.File;

/**
 * Implemented by configurations that know the directory they were loaded from. Relative paths in
 * the configuration are relative to this location.
 */
public interface HasFileLocation
   {
   /**
    * Gets the file location of this configuration.
    *
    * @return The location, or null when unknown.
    */
   File getLocation();

   /**
    * Sets the file location of this configuration.
    *
    * @param location The location, may be null.
    */
   void setLocation(File location);
   }
