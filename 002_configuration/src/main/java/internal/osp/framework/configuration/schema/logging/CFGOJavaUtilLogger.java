/*
 * Configures a file logger that is read from and written to the JavaUtilLogger element in the CFGO
 * namespace, and names JavaUtilLoggingDriver as its implementation class. FACTORY builds instances
 * from such elements through the XML constructor. The XML constructor, the copy constructor and
 * cloneLogger first run the parent's handling of the file settings and then set the logger name.
 * Validation items, createElement, buildString, hashCode, equals and configEquals call the parent
 * and add the logger name. validate does this only while the logger is enabled, and it can disable
 * the logger when errors are found.
 */
package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.logging.driver.javautil.configuration.ConfigJavaUtilLoggingDriver;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOJavaUtilLogger extends CFGOFileLogger implements ConfigJavaUtilLoggingDriver {

  private static final String TAG_NAME = "JavaUtilLogger";
  private static final String ATTR_LOGGER_NAME = "loggerName";
  private static final String IMPLEMENTATION_CLASS = "internal.atlaslite.jcce.logging.driver.javautil.impl.JavaUtilLoggingDriver";
  
  private String m_loggerName;
  
  /**
   * The factory is tied to the CFGO namespace and the JavaUtilLogger tag, and it creates instances
   * through the protected XML constructor.
   */
  private static final XMLBaseFactory<CFGOJavaUtilLogger> FACTORY = new XMLBaseFactoryImpl<CFGOJavaUtilLogger>(CFGOConstants.CFGO_NS, TAG_NAME) {
    @Override
    public CFGOJavaUtilLogger newInstance(Element element) {
      return new CFGOJavaUtilLogger(element);
    }
  };
  
  public static XMLBaseFactory<CFGOJavaUtilLogger> getFactory() {
    return FACTORY;
  }
  
  public CFGOJavaUtilLogger(String name, String description) {
    super(name, description, TAG_NAME, CFGOConstants.CFGO_NS);
  }

  protected CFGOJavaUtilLogger(Element element) {
    super(element);
    // The logger name is read with no namespace and with no default, unlike most of the parent's
    // attributes.
    this.setLoggerName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LOGGER_NAME));
  }

  protected CFGOJavaUtilLogger(CFGOJavaUtilLogger logger) {
    super(logger);
    this.setLoggerName(logger.getLoggerName());
  }
  
  @Override
  public CFGOLogger cloneLogger() {
    // Copies through the copy constructor, so the file settings pass through the parent's setters
    // again and come out unchanged.
    return new CFGOJavaUtilLogger(this);
  }
  
  public void setLoggerName(String loggerName) {
    m_loggerName = loggerName;
  }
  
  public String getLoggerName() {
    return m_loggerName;
  }
  
  @Override
  public String getLoggableName() {
    return this.getValidationName();
  }
  
  private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
      new AttrDefString(ATTR_LOGGER_NAME));

  @Override
  public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> collection) {
    Collection<ValidationItem> items = super.getValidationItems(collection);
    if(null != items) {
      items.addAll(VALIDATION_DEFINITIONS);
    }
    return items;
  }
  
  /*
   * If the configuration is disabled, then validation is skipped
   */
  @Override
  public void validate(ValidationMessages validationMessages) {
    if(this.isEnabled()) {
      // The entity context is pushed here, and super.validate pushes its own context on top of it
      // through vmc.
      try(ValidationMessages vmc = validationMessages.pushEntityContext(this)) {
        super.validate(vmc);
        
        /*
         * A missing logger name is only reported; a random default is used instead.
         */
        if(!StringUtil.isDefined(this.getLoggerName())) {
          vmc.addInformation("No logger name specified; a random default will be used.");
        }
        // Runs after the parent's checks and the logger-name check, so it sees every message added
        // in this context.
        ConfigUtil.disableIfError(this, vmc);
      }
    }
  }

  @Override
  public Element createElement(Document document) {
    Element element = super.createElement(document);
    XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOGGER_NAME, this.getLoggerName());
    return element;
  }

  @Override
  public StringBuilder buildString(StringBuilder buffer, int indent) {
    buffer = super.buildString(buffer, indent);
    StringUtil.toString(buffer, "Logger name", this.getLoggerName(), indent+1);
    return buffer;
  }

  @Override
  public int hashCode() {
    // Extends the parent's hash with the logger name, which equals also compares.
    return HashCodeUtil.hash(super.hashCode(), this.getLoggerName());
  }

  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    // The logger name is compared only after the parent's equals has matched all nine file
    // settings.
    if(super.equals(obj) && (obj instanceof CFGOJavaUtilLogger)) {
      return StringUtil.areReferencesEqual(this.getLoggerName(), ((CFGOJavaUtilLogger) obj).getLoggerName());
    }
    return false;
  }

  @Override
  public boolean configEquals(ConfigDriver driver) {
    if(this == driver) {
      return true;
    }
    if(super.configEquals(driver) && (driver instanceof CFGOJavaUtilLogger)) {
      // Mirrors equals, but checks the parent through configEquals.
      return StringUtil.areReferencesEqual(this.getLoggerName(), ((CFGOJavaUtilLogger) driver).getLoggerName());
    }
    return false;
  }

  @Override
  public String getJavaClass() {
    // Returns the class name as a string, so no class is loaded or checked here.
    return IMPLEMENTATION_CLASS;
  }
}
