package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The NameIDPolicy element of a request: the requested identifier format,
 * SP name qualifier and whether a new identifier may be created.
 */
@SuppressWarnings("serial")
public final class SAML2NameIDPolicy
            extends XMLBase
{
   /**
    * Shared stateless factory; NameIDPolicy parsing needs no provider, service or security
    * properties.
    */
   private static final XMLBaseFactory<SAML2NameIDPolicy> FACTORY = new SAML2PFactoryBase<SAML2NameIDPolicy>("NameIDPolicy")
   {
      @Override
      public SAML2NameIDPolicy newInstance(Element e)
      {
         return new SAML2NameIDPolicy(e);
      }
   };

   private String m_strFormat;
   private String m_strSPNameQualifier;
   private boolean m_bAllowCreate;
   private String m_unmappedFormat;

   public static XMLBaseFactory<SAML2NameIDPolicy> getFactory()
   {
      return FACTORY;
   }

   /**
    * Convenience Constructor
    */
   public SAML2NameIDPolicy(String sFormat)
   {
      this(sFormat, null);
   }

   /**
    * Maximal constructor
    */
   public SAML2NameIDPolicy(String sFormat,
                            String sQualifier)
   {
      super("NameIDPolicy", SAML2PConstants.SAMLP_NS);
      setFormat(sFormat);
      setSPNameQualifier(sQualifier);
      return;
   }

   /**
    * Parse existing element
    */
   private SAML2NameIDPolicy(Element e)
   {
      super(e);
      setFormat(XMLUtil.getAttributeNS(e, Namespace.NULL, "Format"));
      setSPNameQualifier(XMLUtil.getAttributeNS(e, Namespace.NULL, "SPNameQualifier"));
      // AllowCreate defaults to false when the attribute is absent.
      setAllowCreate(XMLUtil.getBooleanAttributeNS(e, Namespace.NULL, "AllowCreate", false));
      return;
   }

   /**
    * @return The format as it was before being mapped, or null if it was never mapped.
    */
   public String getUnmappedFormat()
   {
      return m_unmappedFormat;
   }

   void setUnmappedFormat(String s)
   {
      // Empty strings are stored as null so getUnmappedFormat keeps meaning "never mapped" for
      // them.
      m_unmappedFormat = StringUtil.notEmpty(s);
      return;
   }

   /**
    * @return The identifier format requested.
    */
   public String getFormat()
   {
      return m_strFormat;
   }

   /**
    * @param s The identifier format requested.
    */
   public void setFormat(String s)
   {
      m_strFormat = s;
      return;
   }

   /**
    * Called in cases where the format has been mapped. The first original
    * format is kept as the unmapped format.
    * @param newFormat The identifier format requested.
    */
   public void setMappedFormat(String newFormat)
   {
      // Only the first mapping records the original; mapping A to B and then B to C leaves the
      // unmapped format as A.
      if (getUnmappedFormat() == null)
         m_unmappedFormat = StringUtil.notEmpty(getFormat());

      setFormat(newFormat);
      return;
   }

   /**
    * Distinguishes account spaces between multiple SP names in the same entity.
    */
   public String getSPNameQualifier()
   {
      return m_strSPNameQualifier;
   }

   protected void setSPNameQualifier(String s)
   {
      m_strSPNameQualifier = s;
      return;
   }

   /**
    * @return true if the request may create a new identity. Defaults to false when parsed.
    */
   public boolean getAllowCreate()
   {
      return m_bAllowCreate;
   }

   public void setAllowCreate(boolean b)
   {
      m_bAllowCreate = b;
      return;
   }

   @Override
   public Element createElement(Document das)
   {
      Element e = super.createElement(das);
      XMLUtil.setAttributeNS(e, Namespace.NULL, "Format", getFormat());
      XMLUtil.setAttributeNS(e, Namespace.NULL, "SPNameQualifier", getSPNameQualifier());
      // AllowCreate is always written, so a policy built with the constructors emits
      // AllowCreate="false" explicitly.
      XMLUtil.setAttributeNS(e, Namespace.NULL, "AllowCreate", getAllowCreate());
      return e;
   }

   @Override
   public StringBuilder buildString(StringBuilder sb,
                                    int indentLevel)
   {
      sb = super.buildString(sb, indentLevel);
      StringUtil.toString(sb, "Format", getFormat(), indentLevel + 1);
      StringUtil.toString(sb, "Unmapped format", getUnmappedFormat(), indentLevel + 1);
      StringUtil.toString(sb, "SP name qualifier", getSPNameQualifier(), indentLevel + 1);
      StringUtil.toString(sb, "Allow create", Boolean.valueOf(getAllowCreate()), indentLevel + 1);
      return sb;
   }
}
