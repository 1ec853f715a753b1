package internal.osp.framework.configuration.schema;

import internal.osp.framework.configuration.schema.logging.CFGOLogger;

import java.util.Collection;

/**
 * Implemented by configurations that define loggers.
 */
public interface HasLoggingConfig
   {
   /**
    * Gets the loggers of this configuration.
    *
    * @return The unmodifiable collection of loggers; never null.
    */
   Collection<? extends CFGOLogger> getLoggers();
   }
