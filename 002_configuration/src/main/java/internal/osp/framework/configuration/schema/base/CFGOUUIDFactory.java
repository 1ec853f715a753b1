/*
 * Holds the settings of a UUIDFactory configuration element. These are the UUID version (V4 when
 * unset), an optional hardware address, a write-state interval in milliseconds, and optional
 * references to an HTTP interface and a persistent storage provider, kept by a ReferenceManager.
 * Instances come from the factory's element constructor when XML is parsed, from the public
 * constructors, or as copies, and createElement writes them back out. The setters keep a hardware
 * address and an HTTP interface reference from coexisting, and validate still reports when both
 * are present. validate checks the local settings and the ReferenceResolver overload checks the
 * references; either one disables the element after recording an error.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.DateTimeUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.util.uuid.UUIDVersion;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;

import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOUUIDFactory extends XMLBase implements HasReferenceValidation, HasIsEnabled
{
   private static final String TAG_NAME = "UUIDFactory";

   private static final String ATTR_VERSION = "version";
   private static final String ATTR_HARDWARE_ADDRESS = "hardwareAddress";
   private static final String ATTR_WRITE_STATE_INTERVAL = "writeStateInterval";

   private static final UUIDVersion DEFAULT_VERSION = UUIDVersion.V4;

   /**
    * All defaults and bounds are milliseconds: 60,000 is one minute and 3,600,000 is one hour.
    */
   private static final long DEFAULT_WRITE_STATE_INTERVAL = 60 * 1000;
   private static final long MINIMUM_WRITE_STATE_INTERVAL = 100;
   private static final long MAXIMUM_WRITE_STATE_INTERVAL = 60 * 60 * 1000;

   /**
    * The default and element constructors give these two reference types to their
    * ReferenceManager.
    */
   private static final Collection<? extends ReferenceType> ALLOWED_REFERENCE_TYPES = CollectionUtil.finalCollection(
         ReferenceType.HTTP_INTERFACE,
         ReferenceType.PERSISTENT_STORAGE);

   /**
    * Parsed elements are turned into instances through the private element constructor.
    */
   private static final XMLBaseFactory<CFGOUUIDFactory> FACTORY =
         new CFGOFactoryBase<CFGOUUIDFactory>(TAG_NAME)
         {
            @Override
            public CFGOUUIDFactory newInstance(Element element)
            {
               return new CFGOUUIDFactory(element);
            }
         };

   public static XMLBaseFactory<CFGOUUIDFactory> getFactory()
   {
      return FACTORY;
   }

   /**
    * Declared after FACTORY because its initializer calls getFactory(). Static fields initialize
    * in text order, so placing this above FACTORY would read it as null. Lets a parent schema
    * accept at most one UUIDFactory child.
    */
   public static final ValidationItem ZERO_OR_ONE = new ElementDefStaticChild(getFactory().getQName(), Cardinality.ZEROORONE);

   private final ReferenceManager m_referenceManager;
   private final XmlHasIsEnabledImpl m_isEnabledImpl;

   /**
    * Never null after construction, because setVersion maps null to V4.
    */
   private UUIDVersion m_version;
   /**
    * Holds null rather than an empty array when no address is set.
    */
   private byte[] m_hardwareAddress;
   /**
    * Assigned directly only by the default constructor; every other path goes through the clamping
    * setter.
    */
   private long m_writeStateInterval;

   public CFGOUUIDFactory()
   {
      super(TAG_NAME, CFGOConstants.CFGO_NS);
      m_referenceManager = new ReferenceManager(this, ALLOWED_REFERENCE_TYPES);
      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
      // Passing null selects the default V4.
      setVersion(null);
      // Assigned directly; the setter would keep 60,000 unchanged anyway, since it exceeds 60.
      m_writeStateInterval = DEFAULT_WRITE_STATE_INTERVAL;
   }

   public CFGOUUIDFactory(CFGOUUIDFactory other)
   {
      super(other);
      // Takes its references from the other instance's manager.
      m_referenceManager = new ReferenceManager(this, other.getReferenceManager());
      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, (HasIsEnabledImpl) other.getIsEnabledImpl());
      setVersion(other.getVersion());
      // A non-empty address clears the HTTP interface reference copied just above, so a copy holds
      // at most one of the two.
      setHardwareAddress(other.getHardwareAddress());
      setWriteStateInterval(other.getWriteStateInterval());
   }

   private CFGOUUIDFactory(Element element)
   {
      super(element);
      m_referenceManager = new ReferenceManager(this, ALLOWED_REFERENCE_TYPES, element);
      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
      // A missing version attribute yields V4.
      setVersion(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_VERSION, DEFAULT_VERSION));

      // The raw text is kept so the error can quote it. A bad value is recorded as a construction
      // error instead of failing the parse, and the address stays null.
      String hardwareAddress = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_HARDWARE_ADDRESS);
      try
      {
         setHardwareAddress(hardwareAddress);
      }
      catch (IllegalArgumentException ex)
      {
         getConstructionMessages().addConstructionError("Invalid hardwareAddress value: " + hardwareAddress);
      }

      // The flag is true when the raw text carries a period suffix, meaning the parsed value is
      // already milliseconds. A bare "5" is not suffixed and becomes 5 minutes, 300,000 ms. An
      // absent attribute yields 60,000, which the setter keeps as is.
      setWriteStateInterval(
         XMLUtil.getLongPeriodAttributeNS(element, Namespace.NULL, ATTR_WRITE_STATE_INTERVAL, TimeUnit.MILLISECONDS, DEFAULT_WRITE_STATE_INTERVAL),
         DateTimeUtil.isPeriodSuffixed(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_WRITE_STATE_INTERVAL)));
   }

   protected ReferenceManager getReferenceManager()
   {
      return m_referenceManager;
   }

   protected XmlHasIsEnabledImpl getIsEnabledImpl()
   {
      return m_isEnabledImpl;
   }

   @Override
   public boolean isEnabled()
   {
      return getIsEnabledImpl().isEnabled();
   }

   public void setEnabled(boolean enabled)
   {
      getIsEnabledImpl().setEnabled(enabled);
   }

   /**
    * True only while every setting still has its default; the enabled flag is not considered.
    */
   public boolean isEmpty()
   {
      return getVersion() == DEFAULT_VERSION
         && getReferenceManager().isEmpty()
         && ArrayUtil.isEmpty(getHardwareAddress())
         && getWriteStateInterval() == DEFAULT_WRITE_STATE_INTERVAL;
   }

   public UUIDVersion getVersion()
   {
      return m_version;
   }

   public void setVersion(UUIDVersion version)
   {
      m_version = (version != null) ? version : DEFAULT_VERSION;
   }

   public String getHttpInterfaceRefId()
   {
      return getReferenceManager().getSingletonRefId(ReferenceType.HTTP_INTERFACE);
   }

   public void setHttpInterfaceRefId(String hid)
   {
      // Clearing first means an undefined id simply removes the reference. A defined id also drops
      // any hardware address, keeping the two exclusive.
      getReferenceManager().clear(ReferenceType.HTTP_INTERFACE);
      if (StringUtil.isDefined(hid))
      {
         getReferenceManager().setSingletonRefId(hid, ReferenceType.HTTP_INTERFACE);
         setHardwareAddress((byte[]) null);
      }
   }

   public String getStorageProviderRefId()
   {
      return getReferenceManager().getSingletonRefId(ReferenceType.PERSISTENT_STORAGE);
   }

   public void setStorageProviderRefId(String refId)
   {
      // Clears any existing reference first, so an undefined id leaves none.
      getReferenceManager().clear(ReferenceType.PERSISTENT_STORAGE);
      if (StringUtil.isDefined(refId))
      {
         getReferenceManager().setSingletonRefId(refId, ReferenceType.PERSISTENT_STORAGE);
      }
   }

   public byte[] getHardwareAddress()
   {
      return m_hardwareAddress;
   }

   public void setHardwareAddress(byte[] hardwareAddress)
   {
      // An empty array is stored as null. Only a non-empty address removes the HTTP interface
      // reference, which lets setHttpInterfaceRefId pass null here without calling back into
      // itself.
      m_hardwareAddress = (!ArrayUtil.isEmpty(hardwareAddress)) ? hardwareAddress : null;
      if ( !ArrayUtil.isEmpty(hardwareAddress) )
      {
         setHttpInterfaceRefId(null);
      }
   }

   public void setHardwareAddress(String hardwareAddress) throws IllegalArgumentException
   {
      // Clears the current address first. A null or undefined string ends there.
      setHardwareAddress((byte[]) null);
      if ( StringUtil.isDefined(hardwareAddress) )
      {
         try
         {
           // Hex is tried first; Base64 only when hex parsing throws InvalidParameterException.
           // The field is written directly, so the HTTP interface reference is left untouched. If
           // both decodings fail, the IllegalArgumentException propagates and the address stays
           // null.
           m_hardwareAddress = HexUtil.hexToBytes(hardwareAddress);
         }
         catch (InvalidParameterException ipe)
         {
            try
            {
               m_hardwareAddress = Base64Util.decode(hardwareAddress);
            }
            catch (IllegalArgumentException iae)
            {
               throw new IllegalArgumentException("Value must be long base64- or ASCII hex-encoded");
            }
         }
      }
   }

   public long getWriteStateInterval()
   {
      return m_writeStateInterval;
   }

   public void setWriteStateInterval(long writeStateInterval)
   {
      setWriteStateInterval(writeStateInterval, false);
   }

   protected void setWriteStateInterval(long writeStateInterval, boolean inMilliseconds)
   {
      // The steps run in this order. A non-positive value becomes 100. Then, unless the value is
      // already milliseconds, anything up to 60 counts as minutes. Finally the result is capped at
      // 3,600,000. Example: 0 gives 100, which is not multiplied because 100 > 60. Example: 60
      // gives 3,600,000, exactly the cap.
      if (writeStateInterval <= 0)
      {
         writeStateInterval = MINIMUM_WRITE_STATE_INTERVAL;
      }
      // Small values without an explicit period are taken as minutes
      if ( (!inMilliseconds) && (writeStateInterval <= 60) )
      {
         writeStateInterval *= 1000 * 60;
      }

      if (writeStateInterval > MAXIMUM_WRITE_STATE_INTERVAL)
      {
         writeStateInterval = MAXIMUM_WRITE_STATE_INTERVAL;
      }

      m_writeStateInterval = writeStateInterval;
   }

   /**
    * Schema-level definitions. The interval attribute accepts 1 to 3,600,000 ms, in millisecond
    * periods, with 60,000 as its default.
    */
   private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
      ATTR_DEF_ENABLED_DEFAULT_TRUE,
      new AttrDefEnum(ATTR_VERSION, DEFAULT_VERSION).defaultValue(DEFAULT_VERSION),
      new AttrDefString(ATTR_HARDWARE_ADDRESS),
      new AttrDefLong(ATTR_WRITE_STATE_INTERVAL, 1L, MAXIMUM_WRITE_STATE_INTERVAL)
         .period(TimeUnit.MILLISECONDS).defaultValue(DEFAULT_WRITE_STATE_INTERVAL),
      CFGOReference.ELEMENT_DEF_ZERO_OR_MORE);

   @Override
   public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> validationItems)
   {
      // The superclass may return null, and then nothing is added.
      validationItems = super.getValidationItems(validationItems);
      if (validationItems != null)
      {
         validationItems.addAll(VALIDATION_ITEMS);
      }
      return validationItems;
   }

   @Override
   public void validate(final ValidationMessages validationMessages)
   {
      if (isEnabled())
      {
         try (ValidationMessages vmNested = validationMessages.pushNestedEntityContext(this))
         {
            super.validate(vmNested);

            // Only V1 and V4 pass; any other version records an error naming its XML form.
            switch (getVersion())
            {
               case V1:
               case V4:
                  break;

               default:
                  vmNested.addError("UUID version is not supported: " + getVersion().toXml());
                  break;
            }

            // This can still happen because the String hardware address setter leaves the
            // reference in place.
            if ( !ArrayUtil.isEmpty(getHardwareAddress()) && StringUtil.isDefined(getHttpInterfaceRefId()) )
            {
               vmNested.addError("Only one of a reference to an HTTP interface or a hardware address may be specified.");
            }

            // V1 checks the address with UUIDFactory and reports its message as an error. V4 only
            // adds information that the address and HTTP reference are ignored.
            if (getVersion() == UUIDVersion.V1)
            {
               if ( !ArrayUtil.isEmpty(getHardwareAddress()) )
               {
                  try
                  {
                     UUIDFactory.validateHardwareAddress(getHardwareAddress());
                  }
                  catch (IllegalArgumentException e)
                  {
                     vmNested.addError(e.getMessage());
                  }
               }
            }
            else if (getVersion() == UUIDVersion.V4)
            {
               if ( !ArrayUtil.isEmpty(getHardwareAddress()) )
               {
                  vmNested.addInformation("Version 4 (random) UUID is specified; hardware address will be ignored.");
               }
               if (StringUtil.isDefined(getHttpInterfaceRefId()) )
               {
                  vmNested.addInformation("Version 4 (random) UUID is specified;  referenced HTTP interface will be ignored.");
               }
            }

            // Any error recorded in this nested context disables the element.
            ConfigUtil.disableIfError(this, vmNested);
         }
      }
   }

   @Override
   public void validate(ReferenceResolver referenceResolver, final ValidationMessages validationMessages)
   {
      // Disabled elements skip reference checks entirely.
      if (isEnabled())
      {
         try (ValidationMessages vmNested = validationMessages.pushNestedEntityContext(this))
         {
            getReferenceManager().validate(referenceResolver, vmNested);
            // Both types are checked with validateOptionalSingleton, matching the singleton
            // setters above.
            getReferenceManager().validateOptionalSingleton(referenceResolver, vmNested, ReferenceType.HTTP_INTERFACE);
            getReferenceManager().validateOptionalSingleton(referenceResolver, vmNested, ReferenceType.PERSISTENT_STORAGE);
            ConfigUtil.disableIfError(this, vmNested);
         }
      }
   }

   @Override
   protected void firstContent(Element element)
   {
      super.firstContent(element);
      // Reference child elements are written after the superclass's first content.
      append(element, getReferenceManager());
   }

   @Override
   public Element createElement(Document document)
   {
      Element element = super.createElement(document);
      getIsEnabledImpl().append(element);
      // The version is written with V4 passed as its default.
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_VERSION, getVersion(), DEFAULT_VERSION);
      if (!ArrayUtil.isEmpty(getHardwareAddress()))
      {
         // The bytes are written as Base64; buildString shows the same bytes as hex.
         XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_HARDWARE_ADDRESS, Base64Util.encode(getHardwareAddress()));
      }
      XMLUtil.setPeriodAttributeNS(element, Namespace.NULL, ATTR_WRITE_STATE_INTERVAL, TimeUnit.MILLISECONDS, getWriteStateInterval(), DEFAULT_WRITE_STATE_INTERVAL);

      return element;
   }

   @Override
   public StringBuilder buildString(StringBuilder builder, int tabs)
   {
      StringBuilder result = super.buildString(builder, tabs);
      StringUtil.toString(result, getIsEnabledImpl(), tabs+1);
      StringUtil.toString(result, "Version", getVersion(), tabs+1);;
      StringUtil.toString(result, getReferenceManager(), tabs+1);
      if ( !ArrayUtil.isEmpty(getHardwareAddress()) )
      {
         StringUtil.toString(result, "Hardware address", HexUtil.bytesToHex(getHardwareAddress()), tabs+1);
      }
      // The interval is shown only for versions that UUIDFactory reports as requiring state.
      if ( UUIDFactory.doesVersionRequireState(getVersion()) )
      {
         StringUtil.toStringPeriod(result, "Write state interval", getWriteStateInterval(), tabs+1);
      }
      return result;
   }
}
