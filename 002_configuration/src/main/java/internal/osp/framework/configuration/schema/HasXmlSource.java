package internal.osp.framework.configuration.schema;

import org.xml.sax.InputSource;

/**
 * Implemented by configurations that keep the XML they were read from.
 */
public interface HasXmlSource
   {
   /**
    * Gets the XML this configuration was read from.
    *
    * @return The XML source, or null when the configuration was not read from XML.
    */
   InputSource getXmlSource();

   /**
    * Sets the XML this configuration was read from.
    *
    * @param inputSource The XML source, may be null.
    */
   void setXmlSource(InputSource inputSource);
   }
