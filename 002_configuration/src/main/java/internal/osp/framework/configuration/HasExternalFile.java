package internal.osp.framework.configuration;

import java.io.File;
import java.util.Collection;

/**
 * Implemented by configurations that include files defined outside their own configuration file,
 * such as key stores, so that tools can find and copy all files a configuration needs.
 */
public interface HasExternalFile
   {
   /**
    * Gets a listing of all external files of this configuration.
    *
    * @return A collection of external files; never null, but may be empty.
    */
   Collection<File> getExternalFiles();
   }
