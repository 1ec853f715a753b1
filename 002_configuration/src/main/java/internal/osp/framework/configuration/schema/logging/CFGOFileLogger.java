/*
 * Holds the settings that file-based logging drivers share: where log files go, when they wrap by
 * time or by size, and how wrapped files are archived. Values read from XML or copied from another
 * instance pass through the setters, which normalize ranges and read small byte sizes as
 * megabytes. createElement writes the settings back, shortening exact megabyte multiples so that
 * reading the written element gives the same stored values. Validation items, validate,
 * buildString, hashCode, equals and configEquals each call the parent first and then add these
 * nine settings.
 */
package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.logging.ConfigLogging;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigFileLoggingDriver;
import internal.atlaslite.jcce.logging.driver.javautil.configuration.JavaUtilLoggingDriverConstants;
import internal.atlaslite.jcce.logging.driver.javautil.configuration.JavaUtilLoggingDriverUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract; a subclass supplies the tag name and namespace, and the logging type is always FILE.
 */
public abstract class CFGOFileLogger extends CFGOLoggingDriver implements ConfigFileLoggingDriver, JavaUtilLoggingDriverConstants {
  
  private final static String ATTR_APPLICATION_NAME = "applicationName";
  private final static String ATTR_INSTANCE_NAME = "instanceName";
  private final static String ATTR_LOG_FILE_PATH = "logFilePath";
  private final static String ATTR_ZIP_ON_ARCHIVE = "zipOnArchive";
  private final static String ATTR_MAX_ARCHIVE_FILES = "maxArchiveFiles";
  private final static String ATTR_MAX_ARCHIVE_BYTE_SIZE = "maxArchiveByteSize";
  private final static String ATTR_FILE_WRAP_TIME = "fileWrapTime";
  private final static String ATTR_MAX_FILE_WRAP_BYTE_SIZE = "maxFileWrapByteSize";
  private final static String ATTR_FILE_WRAP_BY_SIZE_CHECK_PERIOD = "fileWrapBySizeCheckPeriod";

  /**
   * Upper bound for a size to be read as megabytes, where a megabyte here is 1000 * 1000 bytes.
   */
  private final static long MB_THRESHOLD = 1024;
  
  private String m_applicationName;
  private String m_instanceName;
  private String m_logFilePath;
  private boolean m_zipOnArchive;
  private int m_maxArchiveFiles;
  private long m_maxArchiveByteSize;
  private int m_fileWrapTime;
  private long m_maxFileWrapByteSize;
  /**
   * Milliseconds, because it is read and written with TimeUnit.MILLISECONDS.
   */
  private long m_fileWrapBySizeCheckPeriod;
  /**
   * This class sets and returns this field only; XML output, buildString, hashCode and equals all
   * leave it out.
   */
  private File m_defaultLogFilePath;
  
  /**
   * Every file setting keeps its Java default (null, false or 0) until a setter is called, and the
   * XML defaults used below are not applied here.
   */
  public CFGOFileLogger(String name, String description, String tagName, Namespace namespace) {
    super(name, description, ConfigLogging.LoggingType.FILE, tagName, namespace);
  }

  protected CFGOFileLogger(Element element) {
    super(element, ConfigLogging.LoggingType.FILE);
    // Attributes are read with no namespace, and each value passes through its setter. A missing
    // attribute gets the default given here: zip on, 10 archive files, 0 bytes (printed as
    // "unlimited"), wrap time "day" and a 300000 ms check period.
    this.setApplicationName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_APPLICATION_NAME));
    this.setInstanceName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_INSTANCE_NAME));
    this.setLogFilePath(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LOG_FILE_PATH));
    this.setZipOnArchive(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ZIP_ON_ARCHIVE, true));
    this.setMaxArchiveFilesAllowed(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_ARCHIVE_FILES, 10));
    this.setMaxArchiveByteSizeAllowed(XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_MAX_ARCHIVE_BYTE_SIZE, 0L));
    this.setLogFileWrapTime(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FILE_WRAP_TIME, "day"));
    this.setMaxLogFileByteSizeAllowed(XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_MAX_FILE_WRAP_BYTE_SIZE, 0L));
    this.setLogFileCheckPeriod(XMLUtil.getLongPeriodAttributeNS(element, Namespace.NULL, ATTR_FILE_WRAP_BY_SIZE_CHECK_PERIOD, TimeUnit.MILLISECONDS, 300000L));
  }

  protected CFGOFileLogger(CFGOFileLogger logger) {
    super(logger);
    // Stored values are already normalized, so the setters leave them unchanged. For example, a
    // stored 5,000,000 is above 1024 and is kept as bytes.
    this.setApplicationName(logger.getApplicationName());
    this.setInstanceName(logger.getInstanceName());
    this.setLogFilePath(logger.getLogFilePath());
    this.setZipOnArchive(logger.isZipOnArchive());
    this.setMaxArchiveFilesAllowed(logger.getMaxArchiveFilesAllowed());
    this.setMaxArchiveByteSizeAllowed(logger.getMaxArchiveByteSizeAllowed());
    this.setLogFileWrapTime(logger.getLogFileWrapTime());
    this.setMaxLogFileByteSizeAllowed(logger.getMaxLogFileByteSizeAllowed());
    this.setLogFileCheckPeriod(logger.getLogFileCheckPeriod());
  }
  
  public String getApplicationName() {
    return m_applicationName;
  }

  public void setApplicationName(String applicationName) {
    m_applicationName = applicationName;
  }

  public String getInstanceName() {
    return m_instanceName;
  }

  public void setInstanceName(String instanceName) {
    m_instanceName = instanceName;
  }

  public String getLogFilePath() {
    return m_logFilePath;
  }

  public void setLogFilePath(String logFilePath) {
    m_logFilePath = logFilePath;
  }

  public boolean isZipOnArchive() {
    return m_zipOnArchive;
  }

  public void setZipOnArchive(boolean zipOnArchive) {
    m_zipOnArchive = zipOnArchive;
  }

  public int getMaxArchiveFilesAllowed() {
    return m_maxArchiveFiles;
  }

  public void setMaxArchiveFilesAllowed(int maxArchiveFiles) {
    // -1 is kept as is; other values below 1 fall back to the default of 10
    if((maxArchiveFiles != -1) && (maxArchiveFiles < 1)) {
      maxArchiveFiles = 10;
    }
    m_maxArchiveFiles = maxArchiveFiles;
  }

  public long getMaxArchiveByteSizeAllowed() {
    return m_maxArchiveByteSize;
  }

  public void setMaxArchiveByteSizeAllowed(long maxArchiveByteSize) {
    // Zero passes straight through. A negative input becomes 0, and since 0 * 1000 * 1000 is still
    // 0 it stays 0.
    if(maxArchiveByteSize != 0L) {
      if(maxArchiveByteSize < 0) {
        maxArchiveByteSize = 0L;
      }
      // For example, 5 becomes 5,000,000 and 1024 becomes 1,024,000,000, while 1025 stays 1025
      // bytes. A stored value therefore never lies between 1 and 1024.
      if(maxArchiveByteSize <= MB_THRESHOLD) {
        maxArchiveByteSize = maxArchiveByteSize * 1000L * 1000L;  // Small values are taken as megabytes
      }
    }
    m_maxArchiveByteSize = maxArchiveByteSize;
  }

  public int getLogFileWrapTime() {
    return m_fileWrapTime;
  }

  /**
   * Stores the numeric code from wrapTimeFromXml without any range check.
   */
  public void setLogFileWrapTime(int fileWrapTime) {
    m_fileWrapTime = fileWrapTime;
  }

  public void setLogFileWrapTime(String wrapTime) {
    // Converts XML text such as the default "day"; createElement turns the code back into text
    // with wrapTimeToXml.
    this.setLogFileWrapTime(JavaUtilLoggingDriverUtil.wrapTimeFromXml(wrapTime));
  }
  
  public long getMaxLogFileByteSizeAllowed() {
    return m_maxFileWrapByteSize;
  }

  public void setMaxLogFileByteSizeAllowed(long maxFileWrapByteSize) {
    // Follows the same rules as the archive size. For example, 512 becomes 512,000,000, 2048 is
    // kept as bytes, and -3 becomes 0.
    if(maxFileWrapByteSize != 0L) {
      if(maxFileWrapByteSize < 1L) {
        maxFileWrapByteSize = 0L;
      }
      if(maxFileWrapByteSize <= MB_THRESHOLD) {  
        maxFileWrapByteSize = maxFileWrapByteSize * 1000L * 1000L;  // Small values are taken as megabytes
      }
    }
    m_maxFileWrapByteSize = maxFileWrapByteSize;
  }
  
  public long getLogFileCheckPeriod() {
    return m_fileWrapBySizeCheckPeriod;
  }

  public void setLogFileCheckPeriod(long fileWrapBySizeCheckPeriod) {
    // For example, 60000 ms becomes 300000 ms, while 120000 ms is kept, so a stored period is
    // never below 120000.
    if(fileWrapBySizeCheckPeriod < 120000) {  // Two minutes threshold
      fileWrapBySizeCheckPeriod = 300000;  // Five minutes default
    }
    m_fileWrapBySizeCheckPeriod = fileWrapBySizeCheckPeriod;
  }

  public File getDefaultLogFilePath() {
    return m_defaultLogFilePath;
  }

  public void setDefaultLogFilePath(File defaultLogFilePath) {
    m_defaultLogFilePath = defaultLogFilePath;
  }
  
  @Override
  public String getLoggableName() {
    // Uses the validation name as the name under which this logger is shown.
    return this.getValidationName();
  }
  
  /**
   * The archive byte size is declared as a long attribute, matching the field and the parser.
   */
  private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
      new AttrDefString(ATTR_APPLICATION_NAME),
      new AttrDefString(ATTR_INSTANCE_NAME),
      new AttrDefString(ATTR_LOG_FILE_PATH),
      new AttrDefBoolean(ATTR_ZIP_ON_ARCHIVE).defaultValue(true),
      new AttrDefInteger(ATTR_MAX_ARCHIVE_FILES, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(10),
      new AttrDefLong(ATTR_MAX_ARCHIVE_BYTE_SIZE, Long.MIN_VALUE, Long.MAX_VALUE).defaultValue(0L),
      new AttrDefString(ATTR_FILE_WRAP_TIME),
      new AttrDefLong(ATTR_MAX_FILE_WRAP_BYTE_SIZE, Long.MIN_VALUE, Long.MAX_VALUE).defaultValue(0L),
      new AttrDefLong(ATTR_FILE_WRAP_BY_SIZE_CHECK_PERIOD, Long.MIN_VALUE, Long.MAX_VALUE).period(TimeUnit.MILLISECONDS).defaultValue(300000L));
  
  @Override
  public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> collection) {
    // If the parent returns null, nothing is added and null is passed on.
    Collection<ValidationItem> items = super.getValidationItems(collection);
    if(null != items) {
      items.addAll(VALIDATION_DEFINITIONS);
    }
    return items;
  }

  @Override
  public void validate(ValidationMessages validationMessages) {
    // Messages go into the context returned by pushContext, and the try block closes that context
    // even if super.validate throws.
    try(ValidationMessages vmc = validationMessages.pushContext(this)) {
      super.validate(vmc);
      
      /*
       * Missing application and instance names are only reported as
       * information; generated defaults are used instead.
       */
      if(!StringUtil.isDefined(this.getApplicationName())) {
        vmc.addInformation("No application name specified. A randomly-generated default will be used.");
      }
      if(!StringUtil.isDefined(this.getInstanceName())) {
        vmc.addInformation("No instance name specified. A randomly-generated default will be used.");
      }
    }
  }
  
  /**
   * Turns a byte count back into the megabyte form when it divides evenly, so 5,000,000 is written
   * as 5. Zero, sizes that don't divide evenly and quotients above 1024 are written as bytes. A written value from 1 to
   * 1024 is scaled again when it is read back.
   */
  private static long adjustForXml(long size, long divisor) {
    // For example, 7,000,000 is written as 7. A value of 1,500,000 is not an exact multiple and
    // 2,000,000,000 gives a quotient of 2000, so both are written as bytes; both are above 1024,
    // so they read back unscaled.
    if((size != 0L) && ((size % divisor) == 0) && ((size / divisor) <= MB_THRESHOLD)) {
      size = size / divisor;
    }
    return size;
  }
  
  @Override
  public Element createElement(Document document) {
    Element element = super.createElement(document);
    XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_APPLICATION_NAME, this.getApplicationName());
    XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_INSTANCE_NAME, this.getInstanceName());
    XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOG_FILE_PATH, this.getLogFilePath());
    XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ZIP_ON_ARCHIVE, this.isZipOnArchive(), true);
    // The defaults passed here match the ones the XML constructor uses when it reads.
    XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_ARCHIVE_FILES, this.getMaxArchiveFilesAllowed(), 10);
    
    // A stored 0 stays 0, and exact megabyte multiples up to 1024 are shortened, so the XML
    // constructor scales them back to the same byte count.
    long value = adjustForXml(this.getMaxArchiveByteSizeAllowed(), 1000L*1000L);
    XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_ARCHIVE_BYTE_SIZE, value, 0L);
    XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FILE_WRAP_TIME, JavaUtilLoggingDriverUtil.wrapTimeToXml(this.getLogFileWrapTime()), "day");

    value = adjustForXml(this.getMaxLogFileByteSizeAllowed(), 1000L*1000L);
    XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_FILE_WRAP_BYTE_SIZE, value, 0L);
    // Written in milliseconds, with the same 300000 default that the XML constructor reads.
    XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_FILE_WRAP_BY_SIZE_CHECK_PERIOD, TimeUnit.MILLISECONDS, this.getLogFileCheckPeriod(), 300000L);
    return element;
  }
  
  @Override
  public StringBuilder buildString(StringBuilder buffer, int indent) {
    buffer = super.buildString(buffer, indent);
    StringUtil.toString(buffer, "Application name", this.getApplicationName(), indent+1);
    StringUtil.toString(buffer, "Instance name", this.getInstanceName(), indent+1);
    StringUtil.toString(buffer, "Log file path", this.getLogFilePath(), indent+1);
    StringUtil.toString(buffer, "Zip on archive", this.isZipOnArchive(), indent+1);
    StringUtil.toString(buffer, "Maximum number of archive files", JavaUtilLoggingDriverUtil.getLabeledMaxArchiveFiles(this.getMaxArchiveFilesAllowed()), indent+1);
    
    // Zero is printed as "unlimited" instead of as a size.
    if(this.getMaxArchiveByteSizeAllowed() == 0L) {
      StringUtil.toString(buffer, "Maximum archive file byte size", "unlimited", indent+1);
    } else {
      StringUtil.toStringSize(buffer, "Maximum archive file byte size", this.getMaxArchiveByteSizeAllowed(), indent+1);
    }
    
    StringUtil.toString(buffer, "File wrap time period",JavaUtilLoggingDriverUtil.getLabeledWrapTime(this.getLogFileWrapTime()), indent+1);
    
    if(this.getMaxLogFileByteSizeAllowed() == 0L) {
      StringUtil.toString(buffer, "Maximum file size (wrap after)", "unlimited", indent+1);
    } else {
      StringUtil.toStringSize(buffer, "Maximum file size (wrap after)", this.getMaxLogFileByteSizeAllowed(), indent+1);
    }
    
    // Printed through toStringPeriod from the stored milliseconds.
    StringUtil.toStringPeriod(buffer, "Maximum file size check period", this.getLogFileCheckPeriod(), indent+1);
    return buffer;
  }
  
  @Override
  public int hashCode() {
    // Wrap time is included in the hash, which matches equals.
    return HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(super.hashCode(),
        this.getApplicationName()),
        this.getInstanceName()),
        this.getLogFilePath()),
        this.isZipOnArchive()),
        this.getMaxArchiveFilesAllowed()),
        this.getMaxArchiveByteSizeAllowed()),
        this.getLogFileWrapTime()),
        this.getMaxLogFileByteSizeAllowed()),
        this.getLogFileCheckPeriod());
  }
  
  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    // Compares the same fields as hashCode; the default log file path is not
    // compared.
    if(super.equals(obj) && (obj instanceof CFGOFileLogger)) {
      // The field comparisons run only after the parent's equals succeeds and obj is a
      // CFGOFileLogger, so the casts cannot fail.
      return (StringUtil.areReferencesEqual(this.getApplicationName(), ((CFGOFileLogger) obj).getApplicationName()) &&
              StringUtil.areReferencesEqual(this.getInstanceName(), ((CFGOFileLogger) obj).getInstanceName()) &&
              StringUtil.areReferencesEqual(this.getLogFilePath(), ((CFGOFileLogger) obj).getLogFilePath()) &&
              (this.isZipOnArchive() == ((CFGOFileLogger) obj).isZipOnArchive()) &&
              (this.getMaxArchiveFilesAllowed() == ((CFGOFileLogger) obj).getMaxArchiveFilesAllowed()) &&
              (this.getMaxArchiveByteSizeAllowed() == ((CFGOFileLogger) obj).getMaxArchiveByteSizeAllowed()) &&
              (this.getLogFileWrapTime() == ((CFGOFileLogger) obj).getLogFileWrapTime()) &&
              (this.getMaxLogFileByteSizeAllowed() == ((CFGOFileLogger) obj).getMaxLogFileByteSizeAllowed()) &&
              (this.getLogFileCheckPeriod() == ((CFGOFileLogger) obj).getLogFileCheckPeriod()));
    }
    return false;
  }

  @Override
  public boolean configEquals(ConfigDriver driver) {
    if(this == driver) {
      return true;
    }
    if(super.configEquals(driver) && (driver instanceof CFGOFileLogger)) {
      // Makes the same nine comparisons as equals, but checks the parent through configEquals
      // instead of equals.
      return (StringUtil.areReferencesEqual(this.getApplicationName(), ((CFGOFileLogger) driver).getApplicationName()) &&
              StringUtil.areReferencesEqual(this.getInstanceName(), ((CFGOFileLogger) driver).getInstanceName()) &&
              StringUtil.areReferencesEqual(this.getLogFilePath(), ((CFGOFileLogger) driver).getLogFilePath()) &&
              (this.isZipOnArchive() == ((CFGOFileLogger) driver).isZipOnArchive()) &&
              (this.getMaxArchiveFilesAllowed() == ((CFGOFileLogger) driver).getMaxArchiveFilesAllowed()) &&
              (this.getMaxArchiveByteSizeAllowed() == ((CFGOFileLogger) driver).getMaxArchiveByteSizeAllowed()) &&
              (this.getLogFileWrapTime() == ((CFGOFileLogger) driver).getLogFileWrapTime()) &&
              (this.getMaxLogFileByteSizeAllowed() == ((CFGOFileLogger) driver).getMaxLogFileByteSizeAllowed()) &&
              (this.getLogFileCheckPeriod() == ((CFGOFileLogger) driver).getLogFileCheckPeriod()));
    }
    return false;
  }
}
