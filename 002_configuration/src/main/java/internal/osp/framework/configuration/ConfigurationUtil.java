package internal.osp.framework.configuration;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.HasXmlSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Loads configuration files into configuration objects, writes configuration objects back to
 * XML, and offers the checks shared by the configuration classes.
 */
public abstract class ConfigurationUtil
   {
   /**
    * Loads a configuration file.
    *
    * @param configFile The configuration file.
    * @param factory The factory of the expected root element.
    * @param properties The properties used to resolve variable references in the file, or null
    *     to leave the references as written.
    * @param passwordAttrs The password attributes, as entries of element and attribute names,
    *     whose values are password aliases kept as written; null when no password loader is used.
    * @param <T> The type of the configuration.
    * @return The configuration object; its location is the directory of the file.
    * @throws XmlParseException If the file is not well-formed XML.
    * @throws FileNotFoundException If the file does not exist.
    * @throws CoreInitializationException If the root element is not the expected one or the
    *     configuration object cannot be built from it.
    */
   public static <T> T loadConfigFile(File configFile, XMLBaseFactory<?> factory, Properties properties, Collection<?> passwordAttrs)
      throws XmlParseException, FileNotFoundException, CoreInitializationException
      {
      // A directory also fails this check and is reported as not found.
      if (!configFile.isFile())
         {
         throw new FileNotFoundException("Configuration file \"" + configFile + "\" not found.");
         }

      T result;
      // The file is closed here. A read error, including the file vanishing after the check,
      // surfaces as XmlParseException.
      try (InputStream stream = new FileInputStream(configFile))
         {
         result = loadConfigStream(stream, factory, properties, passwordAttrs);
         }
      catch (IOException e)
         {
         throw new XmlParseException("Error reading configuration file \"" + configFile + "\".", e);
         }

      // The absolute parent directory is used, so the location does not depend on the working
      // directory.
      if (result instanceof HasFileLocation)
         {
         ((HasFileLocation)result).setLocation(configFile.getAbsoluteFile().getParentFile());
         }
      return result;
      }

   /**
    * Loads a configuration from a stream. The stream is read to its end but not closed.
    *
    * @param stream The stream holding the configuration XML.
    * @param factory The factory of the expected root element.
    * @param properties The properties used to resolve variable references, or null to leave the
    *     references as written.
    * @param passwordAttrs The password attributes, as entries of element and attribute names,
    *     whose values are password aliases kept as written; null when no password loader is used.
    * @param <T> The type of the configuration.
    * @return The configuration object; if it keeps its XML source, that is the XML read.
    * @throws XmlParseException If the stream is not well-formed XML.
    * @throws CoreInitializationException If the root element is not the expected one or the
    *     configuration object cannot be built from it.
    */
   @SuppressWarnings("unchecked")
   public static <T> T loadConfigStream(InputStream stream, XMLBaseFactory<?> factory, Properties properties, Collection<?> passwordAttrs)
      throws XmlParseException, CoreInitializationException
      {
      byte[] data;
      try
         {
         // The data is read once into memory because the same bytes are parsed twice and kept as
         // the XML source.
         data = stream.readAllBytes();
         }
      catch (IOException e)
         {
         throw new XmlParseException("Error reading configuration XML.", e);
         }

      // Variable references are resolved here when properties is not null.
      Document document = XMLUtil.loadConfigStream(new ByteArrayInputStream(data), properties);
      Element root = document.getDocumentElement();
      // This step is needed only when references were resolved; without properties the attributes
      // are already as written.
      if ((properties != null) && (passwordAttrs != null) && (root != null))
         {
         // Password attributes keep their values as written: they are aliases that the password
         // loader resolves later.
         restorePasswordAttrs(root, XMLUtil.loadConfigStream(new ByteArrayInputStream(data), null).getDocumentElement(), passwordAttrs);
         }

      // A document whose root does not match the factory is rejected before any object is built.
      if ((root == null) || !factory.matches(root))
         {
         throw new CoreInitializationException("Invalid configuration XML: no " + factory.getQName() + " element was found.");
         }

      T result;
      try
         {
         // Unchecked failures of the factory become CoreInitializationException. The cast to T is
         // unchecked, so a wrong T fails only where the caller uses the result.
         result = (T)factory.newInstance(root);
         }
      catch (RuntimeException e)
         {
         throw new CoreInitializationException("Error creating configuration from " + factory.getQName() + " element.", e);
         }

      // The source is the original bytes, so it keeps variable references unresolved and password
      // aliases as written.
      if (result instanceof HasXmlSource)
         {
         ((HasXmlSource)result).setXmlSource(newInputSource(data));
         }
      return result;
      }

   /**
    * Gives the password attributes of an element and its descendants their values as written,
    * taken from the same document read without properties.
    */
   private static void restorePasswordAttrs(Element resolved, Element raw, Collection<?> passwordAttrs)
      {
      NamedNodeMap attributes = resolved.getAttributes();
      // Only attributes present after resolving are considered. One missing from the raw element
      // keeps its resolved value.
      for (int i = 0; i < attributes.getLength(); ++i)
         {
         Attr attr = (Attr)attributes.item(i);
         if (isPasswordAttr(resolved, attr, passwordAttrs))
            {
            // Namespace-aware attributes are looked up by URI and local name; others are looked up
            // by their plain name.
            Attr rawAttr = (attr.getLocalName() != null)
               ? raw.getAttributeNodeNS(attr.getNamespaceURI(), attr.getLocalName())
               : raw.getAttributeNode(attr.getName());
            if (rawAttr != null)
               {
               attr.setValue(rawAttr.getValue());
               }
            }
         }

      // Both documents come from the same data, so their elements pair up in order.
      Node rawChild = raw.getFirstChild();
      // Siblings advance together and stop at the end of the shorter list. Non-element pairs such
      // as text are skipped but still consumed.
      for (Node child = resolved.getFirstChild(); (child != null) && (rawChild != null); child = child.getNextSibling(), rawChild = rawChild.getNextSibling())
         {
         if ((child.getNodeType() == Node.ELEMENT_NODE) && (rawChild.getNodeType() == Node.ELEMENT_NODE))
            {
            restorePasswordAttrs((Element)child, (Element)rawChild, passwordAttrs);
            }
         }
      }

   private static boolean isPasswordAttr(Element element, Attr attr, Collection<?> passwordAttrs)
      {
      // null means there are no password attributes, so nothing is restored.
      if (passwordAttrs == null)
         {
         return false;
         }

      // An attribute without a local name uses its full name, and one without a namespace URI gets
      // Namespace.NULL.
      String localName = (attr.getLocalName() != null) ? attr.getLocalName() : attr.getName();
      Namespace namespace = (attr.getNamespaceURI() == null)
         ? Namespace.NULL
         : Namespace.get(NamespaceURI.get(attr.getNamespaceURI()), NamespacePrefix.get(attr.getPrefix() != null ? attr.getPrefix() : ""));
      QName attrName = new QName(localName, namespace);
      // Entries that are not a Map.Entry, or whose key is not a QName, are ignored. The key must
      // match the element, and the value must equal the attribute's name.
      for (Object entry : passwordAttrs)
         {
         if (entry instanceof Map.Entry)
            {
            Object elementName = ((Map.Entry<?, ?>)entry).getKey();
            if ((elementName instanceof QName) && ((QName)elementName).matches(element)
               && attrName.equals(((Map.Entry<?, ?>)entry).getValue()))
               {
               return true;
               }
            }
         }
      return false;
      }

   /**
    * Creates an input source over XML data. Each call to its byte stream reads the data from the
    * start, so the source can be read more than once.
    *
    * @param data The XML data.
    * @return The input source.
    */
   public static InputSource newInputSource(final byte[] data)
      {
      // Each getByteStream call returns a new stream at the start of the same array. The array is
      // not copied, so later changes to it show through.
      return new InputSource()
         {
         @Override
         public InputStream getByteStream()
            {
            return new ByteArrayInputStream(data);
            }
         };
      }

   /**
    * Appends the XML of a configuration object to a parent node.
    *
    * @param parent The parent node, such as a document or an element.
    * @param config The configuration object.
    * @return The element appended.
    * @throws XmlTransformException If the XML cannot be created.
    */
   public static Element append(Node parent, CanAppend config) throws XmlTransformException
      {
      try
         {
         // Unchecked errors while building the XML become XmlTransformException.
         return config.append(parent);
         }
      catch (RuntimeException e)
         {
         throw new XmlTransformException("Error creating configuration XML.", e);
         }
      }

   /**
    * Gets the XML of a configuration object as a document of its own.
    *
    * @param config The configuration object.
    * @return A stream of the UTF-8 encoded XML document.
    * @throws XmlTransformException If the XML cannot be created.
    */
   public static InputStream getSerializedData(CanAppend config) throws XmlTransformException
      {
      // The configuration becomes the root element of a new, empty document.
      Document document = XMLUtil.newDocument();
      append(document, config);
      try
         {
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         // The transformer encodes the output as UTF-8, so the declared encoding and the bytes
         // written agree.
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         transformer.setOutputProperty(OutputKeys.INDENT, "yes");
         // 4096 is only the starting buffer size; the stream grows as needed.
         ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
         transformer.transform(new DOMSource(document), new StreamResult(output));
         return new ByteArrayInputStream(output.toByteArray());
         }
      catch (TransformerException e)
         {
         throw new XmlTransformException("Error serializing configuration XML.", e);
         }
      }

   /**
    * Gets the content of a file, read into memory.
    *
    * @param file The file.
    * @return A stream of the content.
    * @throws IOException If the file cannot be read.
    */
   public static InputStream getFileData(File file) throws IOException
      {
      // The whole file is read and closed at once, so the returned stream holds no file handle.
      return new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
      }

   /**
    * Gets the names of the elements that the executable factories of a type, found through the
    * {@link ServiceLoader}, can create.
    *
    * @param factoryClass The executable factory type, such as the service factory.
    * @param loader The class loader to find the factories with, or null for this class's loader.
    * @return The element names, in the order found.
    */
   public static Collection<QName> getExecutableElementNames(Class<? extends ExecutableFactory<?>> factoryClass, ClassLoader loader)
      {
      // A null loader falls back to this class's own loader.
      if (loader == null)
         {
         loader = ConfigurationUtil.class.getClassLoader();
         }

      // LinkedHashSet keeps discovery order and drops a name offered by more than one factory.
      Collection<QName> names = new LinkedHashSet<>();
      for (ExecutableFactory<?> factory : ServiceLoader.load(factoryClass, loader))
         {
         // Only ExecutableFactoryImpl exposes its item factories; other factories add no names.
         if (factory instanceof ExecutableFactoryImpl)
            {
            for (Object itemFactory : ((ExecutableFactoryImpl<?>)factory).getFactories())
               {
               if (itemFactory instanceof XMLBaseFactory)
                  {
                  names.add(((XMLBaseFactory<?>)itemFactory).getQName());
                  }
               }
            }
         }
      return names;
      }

   /**
    * Disables every entity whose identifier was already used by a preceding entity, with an
    * error naming the duplicate. Disabled entities are not counted.
    *
    * @param entities The entities, in definition order.
    * @param messages The messages to add the errors to.
    * @param <T> The type of the entities.
    */
   public static <T extends HasId & Markupable & HasValidation> void disableDuplicateIds(Collection<? extends T> entities, ValidationMessages messages)
      {
      // Identifiers are compared exactly, so "A" and "a" are different.
      Collection<String> ids = new HashSet<>();
      for (T entity : entities)
         {
         // A disabled entity does not claim its identifier, so a later enabled one with the same
         // identifier is kept.
         if ((entity instanceof HasIsEnabled)
            && !((HasIsEnabled)entity).isEnabled())
            {
            continue;
            }
         // Entities without an identifier are never counted as duplicates.
         if ((entity.getId() != null) && !ids.add(entity.getId()))
            {
            // The context closes with the block, so the error is attributed to this entity only.
            try (ValidationMessages entityMessages = messages.pushEntityContext(entity))
               {
               entityMessages.addError("Duplicate identifier \"" + entity.getId() + "\"; only the first definition is used.");
               // Disables the duplicate because of the error just added, which leaves the first
               // enabled definition in use.
               ConfigUtil.disableIfError(entity, entityMessages);
               }
            }
         }
      }
   }
