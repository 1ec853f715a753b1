package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.ConfigItemFactory;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespaceContextImpl;
import internal.atlaslite.jcce.xml.w3c.PasswordAttr;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseAnnotatedAttrsFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.persistence.PersistentStorageFactory;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.logging.LoggerDriverFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.logging.Level;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * A utility class for accessing convenient instances of objects such as XPath compiled atoms.
 */
public abstract class CFGOUtil
   {
   /**
    * The CFGO namespace context instance
    */
   private static final NamespaceContext CFGO_NAMESPACE_CONTEXT = new NamespaceContextImpl(new Namespace[] { CFGOConstants.CFGO_NS });

   /**
    * The XPath Factory
    */
   private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();

   /**
    * Gets a new XPath instance with the {@link #CFGO_NAMESPACE_CONTEXT} set.
    *
    * @return the new {@link XPath} instance
    */
   public static XPath getCfgoXPath()
      {
      XPath xpath;
      // Only creating the XPath is guarded by the shared factory lock; the XPath returned is a
      // fresh instance per call, so the namespace context is set on it outside the lock.
      synchronized (XPATH_FACTORY)
         { // not sure how much this factory is synchronized, but protect regardless...
         xpath = XPATH_FACTORY.newXPath();
         }

      xpath.setNamespaceContext(CFGO_NAMESPACE_CONTEXT);
      return xpath;
      }

   /**
    * Gets a compiled XPathExpression instance, using the {@link #getCfgoXPath()} method.
    *
    * @param expressionText the expression text to compile
    * @return the new {@link XPathExpression}
    * @throws CoreException if error during compilation
    */
   public static XPathExpression getCfgoXPathExpression(String expressionText) throws CoreException
      {
      try
         {
         return getCfgoXPath().compile(expressionText);
         }
      catch (XPathExpressionException e)
         {
         // Any compile failure is wrapped as a severe core error with the XPath cause attached.
         throw new CoreException(new LoggableMessage("Error compiling XPath expression", Level.SEVERE), e);//$NON-NLS-1$
         }
      }

   /**
    * A collection of base factories that are {@link XMLBaseAnnotatedAttrsFactory} candidates.
    */
   @SuppressWarnings("nls")
   private static final Collection<? extends XMLBaseFactory<? extends XMLBase>> ANNOTATED_ATTRS_FACTORIES = CollectionUtil.finalCollection(
                  CFGOKeyStore.getFactory());

   /**
    * Structural classes in core using {@link ExecutableFactoryImpl} to use for identifying password
    * attrs via {@link PasswordAttr} annotations. This is an internal list of system-owned (well known)
    * classes to use in addition to others identified via configuration data.
    */
   @SuppressWarnings("nls")
   private static final Collection<? extends Class<? extends ExecutableFactory<?>>> SYSTEM_DYNAMIC_FACTORY_CLASSES = CollectionUtil.finalCollection(
         PersistentStorageFactory.class, LoggerDriverFactory.class);

   /**
    * Gets the {@link #ANNOTATED_ATTRS_FACTORIES}.
    *
    * @return the annotated attrs factories.
    */
   public static Collection<? extends XMLBaseFactory<? extends XMLBase>> getAnnotatedAttrsFactories()
      {
      return ANNOTATED_ATTRS_FACTORIES;
      }

   /**
    * Get password attributes from {@link #ANNOTATED_ATTRS_FACTORIES}, to
    * {@link Collection#addAll(Collection) add} to the given collection.
    * <p>
    * Unlike {@link #getPasswordAttrs(Collection, Collection, Collection, ClassLoader)}, this does not
    * consult any extension factories.
    *
    * @param passwordAttrs collection to add to, or <code>null</code>
    */
   @SuppressWarnings({
      "unchecked", "rawtypes" })
   public static void getSystemPasswordAttrs(Collection<Map.Entry<? extends QName, ? extends QName>> passwordAttrs)
      {
      // A null target is ignored and nothing is collected.
      if (passwordAttrs == null) return;

      // first get annotated password attributes from the explicitly annotated factories
      for (XMLBaseFactory<? extends XMLBase> factory : getAnnotatedAttrsFactories())
         {
         // Factories that do not carry annotated attributes are skipped silently, as are those
         // returning null.
         if (factory instanceof XMLBaseAnnotatedAttrsFactory)
            {
            Collection<? extends Map.Entry<? extends QName, ? extends QName>> strAttrs = ((XMLBaseAnnotatedAttrsFactory)factory)
                  .getAnnotatedAttrs(PasswordAttr.class);

            if (strAttrs != null)
               {
               passwordAttrs.addAll(strAttrs);
               }
            }
         }
      }

   /**
    * Resolves password attrs and adds them to the given {@link Collection}, using also the given
    * parameters to find {@link ExecutableFactory} classes. This will resolve through
    * {@link ServiceLoader} any {@link ExecutableFactoryImpl} config item factories, and any other
    * {@link Class} structurally associated to this method by maintainers.
    *
    * @param passwordAttrs the collection to {@link Collection#addAll(Collection) add} to
    * @param factoryClasses further factory classes to identify for annotated password attributes
    * @param factories further {@link XMLBaseFactory} to identify for annotated password attributes
    * @param loader the class loader to load with and use as context classloader in locating factories.
    */
   @SuppressWarnings({
      "unchecked", "rawtypes" })
   public static void getPasswordAttrs(
                  Collection<Map.Entry<? extends QName, ? extends QName>> passwordAttrs,
                  Collection<? extends Class<? extends ExecutableFactory<?>>> factoryClasses,
                  Collection<? extends XMLBaseFactory<?>> factories,
                  ClassLoader loader)
      {
      // A null loader means this class's own loader is used both for lookup and as the context
      // loader.
      if (loader == null)
         {
         loader = CFGOUtil.class.getClassLoader();
         }

      // The caller's context loader is saved here and put back in the finally block, so the thread
      // is left as it was even when a factory lookup throws.
      ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();

      try
         {
         // set parent loader as context loader, needed for calling ServiceLoader
         Thread.currentThread().setContextClassLoader(loader);

         // System's own beans
         getSystemPasswordAttrs(passwordAttrs);

         // The working list is a copy, so the system classes and the caller's classes are joined
         // without changing either input collection.
         Collection<Class<? extends ExecutableFactory<?>>> factoryClassList = new ArrayList<>();

         // system-owned known structural associations
         factoryClassList.addAll(SYSTEM_DYNAMIC_FACTORY_CLASSES);

         // and further classes
         if (factoryClasses != null)
            {
            factoryClassList.addAll(factoryClasses);
            }

         // now get passwords from factory driver classes
         for (Class<? extends ExecutableFactory<?>> factoryClass : factoryClassList)
            {
            // Each factory class is looked up through the service loader with the chosen loader,
            // so only implementations visible to that loader contribute attributes.
            ServiceLoader<? extends ExecutableFactory<?>> sl = ServiceLoader.load(factoryClass, loader);

            for (ExecutableFactory<?> factory : sl)
               {
               // Only factories of the standard implementation expose config item factories; other
               // implementations are passed over.
               if (factory instanceof ExecutableFactoryImpl)
                  {
                  // get attributes from the driver's config item factories
                  for (ConfigItemFactory cif : (Collection<ConfigItemFactory>)((ExecutableFactoryImpl)factory).getFactories())
                     {
                     if (cif instanceof XMLBaseAnnotatedAttrsFactory)
                        {
                        Collection<? extends Map.Entry<? extends QName, ? extends QName>> strAttrs = ((XMLBaseAnnotatedAttrsFactory)cif)
                              .getAnnotatedAttrs(PasswordAttr.class);

                        if (strAttrs != null)
                           {
                           // Duplicates are not filtered here; whether a repeated attribute is
                           // kept twice depends on the collection the caller supplies.
                           passwordAttrs.addAll(strAttrs);
                           }
                        }
                     }
                  }
               }
            }

         // finally, get also using the factories themselves

         if (factories != null)
            {
            for (XMLBaseFactory<?> factory : factories)
               {
               if (factory instanceof XMLBaseAnnotatedAttrsFactory)
                  {
                  Collection<? extends Map.Entry<? extends QName, ? extends QName>> strAttrs = ((XMLBaseAnnotatedAttrsFactory)factory)
                        .getAnnotatedAttrs(PasswordAttr.class);

                  if (strAttrs != null)
                     {
                     passwordAttrs.addAll(strAttrs);
                     }
                  }
               }
            }
         }
      finally
         {
         // be sure to re-set context loader
         Thread.currentThread().setContextClassLoader(previousLoader);
         }

      }

   }
