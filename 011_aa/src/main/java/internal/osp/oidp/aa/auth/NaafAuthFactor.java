package internal.osp.oidp.aa.auth;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.service.source.factor.AuthFactorBase;

import java.io.IOException;

/**
 * Used to record a NAAF method authentication event.
 */
public abstract class NaafAuthFactor extends AuthFactorBase
{
   /** The authentication method. */
   private final NaafMethodInstance m_method;
   
   /** The authentication data object. */
   private final IAuthData m_authData;
   
   /**
    * Construct new factor.
    * @param type the type to assign to the authentication factor
    * @param data the event data being recorded
    * @param method the authentication method
    * @throws IOException on i/o error
    */
   protected NaafAuthFactor(AuthFactor.Type type, String data, NaafMethodInstance method) throws IOException
   {
      // Delegates to the byte constructor, so both forms store identical UTF-8 data and parse it
      // the same way.
      this(type, StringUtil.toUTF8Bytes(data), method);
   }

   /**
    * Construct new factor.
    * @param type the type to assign to the authentication factor
    * @param data the event data being recorded
    * @param method the authentication method
    * @throws IOException on i/o error
    */
   protected NaafAuthFactor(AuthFactor.Type type, byte[] data, NaafMethodInstance method) throws IOException
   {
      super(type, data);
      m_method = method;
      // The bytes are decoded back to text only to decide whether there is anything to parse;
      // empty or undefined data yields a null auth data object instead of a call to the subclass
      // parser.
      String dataStr = StringUtil.toUTF8String(data);
      if (StringUtil.isDefined(dataStr))
      {
         // This calls the abstract parser from the constructor, before any subclass fields are
         // assigned, so implementations must rely only on the given string and not on their own
         // state.
         m_authData = getAuthData(dataStr);
      }
      else
      {
         m_authData = null;
      }
   }
   
   /**
    * @return the authentication method
    */
   protected NaafMethodInstance getMethod()
   {
      return m_method;
   }
   
   /**
    * @return the authentication data
    */
   public IAuthData getAuthData()
   {
      return m_authData;
   }
   
   /**
    * @return convert the factor data to the authentication data object
    * @throws IOException on i/o error
    */
   protected abstract IAuthData getAuthData(String data) throws IOException;

   /**
    * @return always false
    */
   public boolean checkExpiry()
   {
      // Factors of this type never report expiry.
      return false;
   }

   @Override
   public String getIdentifier()
   {
      // The identifier comes from the method instance, so a null method passed to the constructor
      // fails here rather than at construction.
      return getMethod().getMethodIdentifier();
   }
}
