package internal.osp.oidp.service.saml;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.osp.oidp.service.protocol.protocol.ProtocolEntityResolver;

import java.io.IOException;
import java.util.Collection;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
* SAML util class for resolving entity schemas.
*
*/
public class SAMLEntityResolver extends ProtocolEntityResolver
{
    /**
     * SAML assertion schema ID.
     */
    private static final String SAML_SCHEMA_ID = "oasis-sstc-saml-schema-assertion-1.1.xsd";
    /**
     * SAMLP protocol schema ID.
     */
    private static final String SAMLP_SCHEMA_ID = "oasis-sstc-saml-schema-protocol-1.1.xsd";
    /**
     * Alternate SAML assertion schema ID.
     */
    private static final String CS_SAML_SCHEMA_ID = "cs-sstc-schema-assertion-1.1.xsd";
    /**
     * Alternate SAMLP schema ID.
     */
    private static final String CS_SAMLP_SCHEMA_ID = "cs-sstc-schema-protocol-1.1.xsd";

    /**
     * Only the two canonical schema names are listed; the alternate names are rewritten to these
     * in resolveEntity.
     */
    private static final Collection<? extends String> SCHEMA_NAMES = CollectionUtil.finalCollection(SAML_SCHEMA_ID, SAMLP_SCHEMA_ID);

    /**
     * Created on first use; a CoreException from the constructor is rethrown unchecked because
     * allocate cannot declare it.
     */
    private static final LazyAllocator<SAMLEntityResolver> INSTANCE = new LazyAllocator<SAMLEntityResolver>(
            new LazyAllocator.HasAllocate<SAMLEntityResolver>()
            {
                @Override
                public SAMLEntityResolver allocate()
                {
                    try
                    {
                        return new SAMLEntityResolver();
                    }
                    catch(CoreException e)
                    {
                        throw new IllegalStateException(e);
                    }
                }
            });



    /**
    * Register the resolver with the XML parser pool instance.
    * 
    * @throws CoreException
    *            on resolver registration failure
    */
   public static void register() throws CoreException
   {
       // The pool receives the lazy holder, not an instance, so construction waits until the
       // resolver is first needed.
       XMLParserPoolInstance.getPool().registerResolver(SAMLEntityResolver.class, INSTANCE);
   }


   /**
    * Constructor.
    * 
    * @throws CoreException
    *            on error
    */
   private SAMLEntityResolver() throws CoreException
   {
       // Schemas are looked up under "/schemas/" for this protocol; the last argument is passed as
       // null.
       super(SAMLProtocol.getProtocolId(), "/schemas/", SCHEMA_NAMES, null);
   }

   
   /**
    * Map the alternate schema system IDs to the known schema names before
    * resolving.
    */
   @Override
   public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, IOException
    {
        // Null or undefined system IDs return null, so the parser uses its default entity
        // resolution.
        if (!StringUtil.isDefined(systemId))
        {
            return null;
        }
        // A substring match, so any URL or path ending in an alternate name is mapped to the
        // canonical schema file.
        if (systemId.indexOf(CS_SAML_SCHEMA_ID) >= 0)
        {
            systemId = SAML_SCHEMA_ID;
        }
        else if (systemId.indexOf(CS_SAMLP_SCHEMA_ID) >= 0)
        {
            systemId = SAMLP_SCHEMA_ID;
        }
        return super.resolveEntity(publicId, systemId);
    }
}
