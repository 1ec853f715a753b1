/*
 * Builds identity-provider principals from a trusted provider's subject data and converts them to
 * and from a compact binary form. getPrincipal wraps getPrincipalReportError. That method splits a
 * string identifier into subject and provider parts, or treats it as an assertion ID for
 * getPrincipalFromAssertion. getPrincipalFromAssertion reads the subject from the IDPDataSource
 * and filters its attributes through the trusted provider's access policy. toPrincipalEncoding and
 * fromPrincipalEncoding must keep the same field order: version byte, subject ID, name ID format,
 * provider ID, then an optional user name.
 */
package internal.osp.oidp.service.protocol;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.authsource.idp.CFGIDPAuthenticationSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.attributes.transform.AttrTransformation;
import internal.osp.oidp.service.attributes.transform.HasAttrTransformations;
import internal.osp.oidp.service.principal.IdpPrincipal;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthenticationSourceBase;
import internal.osp.oidp.service.source.IDPAuthenticationSource;
import internal.osp.oidp.service.source.IDPDataSource;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.idp.AssertionObjectIdentifier;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TrustedProviderAuthenticationSource
  extends AuthenticationSourceBase<CFGIDPAuthenticationSource, IDPDataSource>
  implements IDPAuthenticationSource
{
  /* Version of the principal encoding.
   */
  public static final int PRINCIPAL_VERSION = 1;

  /**
   * Keys of the map built by fromPrincipalEncoding(byte[]), which the session overload reads back
   * to rebuild the principal.
   */
  public static final String KEY_PRINCIPAL_VERSION = "{$pversion}";
  public static final String KEY_NAME_ID = "{$name_id}", KEY_NAME_ID_FORMAT = "{$name_id_format}",
    KEY_PROVIDER_ID = "{$provider_id}", KEY_USER_NAME = "{$user_name}";


  public TrustedProviderAuthenticationSource(NIDPAuthenticationService ifAS, CFGIDPAuthenticationSource ifSource)
    throws CoreException
  {
    // IDPDataSource is the only data source type this source is registered for.
    super(ifAS, ifSource, Collections.singleton(IDPDataSource.class));
  }

  /**
   * Returns null for a null identifier or one without a string form. A non-base64 string is split
   * on '#' not escaped by a backslash; for "a#b" the subject is "a", the provider is "b" and the
   * format is null. A single part is rejected. A base64 string is taken as an assertion ID, and
   * the assertion itself is passed as null.
   */
  public IdpPrincipal getPrincipalReportError(NIDPSession ifSession, ObjectIdentifier ifIdentifier)
    throws CoreException
  {
    if(ifIdentifier != null && ifIdentifier.hasStringIdentifier()) {
      //First see if the string is encoded as name id format/nameIdentifier.  If so we don't have to search.
      String str = ifIdentifier.getStringIdentifier();
      if (!Base64Util.isBase64(str)) {
        Collection<String> parts = StringUtil.splitEscaped(str, '#', '\\');
        if (parts.size() > 1) {
          return new IdpPrincipal(getService(), getId(), CollectionUtil.getFirst(parts),
            null, CollectionUtil.getNth(1, parts));
        }

        throw new CoreInvalidDataException("Supplied string identifier is not an IDP principal identifier.");
      }
      
      return getPrincipalFromAssertion(ifSession, ifIdentifier.getStringIdentifier(), null);
    }
    
    return null;
  }


  /**
   * Turns every CoreException into a null result, logging it only when info logging is enabled, so
   * callers cannot tell a failure from an unknown identifier.
   */
  @Override
  public NIDPPrincipal getPrincipal(NIDPSession ifSession, ObjectIdentifier ifIdentifier) {
    try {
      return getPrincipalReportError(ifSession, ifIdentifier);
    } catch(CoreException ce) {
      if (getService().getLogging().isLoggableInfo()) {
        StackUtil.logThrowable("Error getting principal", ce, getService().getLogging());
      }
      return null;
    }
  }

  /**
   * Provider ID, audience and name ID format are filled only when the data source returns
   * SubjectData; otherwise they stay null.
   */
  @Override
  public IdpPrincipal getPrincipalFromAssertion(NIDPSession ifSession, String ifAssertionId, String ifAssertion)
    throws CoreException
  {
    DataObject user = getSource().getAttributes(ifSession,
      new AssertionObjectIdentifier(ifAssertionId, ifAssertion),
    AttributesUtil.getNativeSearchReadAttrs(this));

    String subjectId = null, providerId = null, format = null;
    Collection audience = null;
    IDPDataSource.SubjectData subjectData = null;

    if(user instanceof IDPDataSource.SubjectData) {
      subjectData = (IDPDataSource.SubjectData)user;
      providerId = subjectData.getProviderId();
      audience = subjectData.getAssertionAudience();
      format = subjectData.getNameIdFormat();
    }
    
    if (user.getIdentifier().hasStringIdentifier()) {
      subjectId = user.getIdentifier().getStringIdentifier();
    }
    
    // Falls back to a random time-based ID so the principal always has a subject ID, even when the
    // data object has no string identifier.
    if (!StringUtil.isDefined(subjectId)) {
      subjectId = RandomUtil.generateTimeBasedId(false);
    }
    
    IdpPrincipal ret = new IdpPrincipal(getService(), getId(), subjectId, format, providerId);
    ret.setAssertionAudience(audience);

    if (null != subjectData) {
      ret.setUserNames(subjectData.getNames());
      associateIdentity(ret, subjectData);
    }

    // Load the attributes from the DataObject
    Collection<? extends AttributeSourceValue> attrs = AttributesUtil.toAttributeSourceValues(user, this, getSource(), getSchema());

    // if attributes available
    if(!CollectionUtil.isEmpty(attrs)) {

      HasAttrTransformations atPolicy = null;
      ProtocolDescriptor pd = getService().getDescriptor(getSource().getProtocolId());
      // Each lookup step tolerates null, so a missing descriptor, local provider for the current
      // request, trusted provider or policy just leaves the attributes untransformed. This step
      // needs the thread-local request context to be set.
      MeProvider mePr = pd == null? null : pd.getMeSP(OSPRequestContext.getThreadLocal().getRequestInterface());
      TrustedProvider trustedPr = mePr == null? null : mePr.getTrustedProvider(providerId);
      atPolicy = trustedPr == null? null : trustedPr.getAccessPolicy();

      // if there's an attr access policy we apply it
      if (atPolicy != null) {

        // iterate over each attribute value in the principal
        Iterator<? extends AttributeSourceValue> it = attrs.iterator();
        // The explicit iterator allows it.remove() during traversal. An attribute whose
        // transformation yields no values is dropped entirely instead of being kept empty.
        while(it.hasNext()) {
          AttributeSourceValue sav = it.next();

          // get transforms for this attr from policy
          AttrTransformation pAid = atPolicy.getAttrTransformation(sav.getName());

          // transform it
          if (pAid != null) {
            Collection dis = pAid.transform(sav.getDataItemValues());
            // if any data results
            if(!CollectionUtil.isEmpty(dis)) {
              // set new data values
              sav.setDataItemValue(dis);
            } else {
              // attr has been removed by policy
              it.remove();
            }
          }
        }
      }
    }

    // The attributes are added even when none were loaded or the policy removed them all.
    ret.getAttributeSource().addAttributes(attrs);
    return ret;
  }

  /**
   * This method is called to allow a registered protocol to associated an application specific identity with
   * the principal.  The general MPP routines will set the username and attributes, but if the authentication
   * method requires additional identity information (such as an application specific identifier) this method
   * may be implemented to extract and add the identity information.
   *
   * @param ifPrincipal The principal.
   * @param ifSubjectData The subject data returned from any protocol specific authentication processing.
   */
  protected void associateIdentity(IdpPrincipal ifPrincipal, IDPDataSource.SubjectData ifSubjectData) {
    // Identity association is best effort: any exception from addIdentity is swallowed, so a
    // principal is still returned without that identity.
    if (ifSubjectData != null && ifSubjectData.getIdentity() != null) {
      try {
        ifPrincipal.addIdentity(ifSubjectData.getIdentity(), true);
      } catch (Exception e) {
        //Failures to associate the identity are ignored.
      }
    }
  }


  @Override
  public String getProtocolId() {
    return getSource().getProtocolId();
  }


  @Override
  public byte[] toPrincipalEncoding(NIDPSession ifSession, NIDPPrincipal ifPrincipal) throws CoreExceptionWithOutcome {
    // A null principal or any other principal type is rejected with a service-error outcome.
    if(!(ifPrincipal instanceof IdpPrincipal)) {
      throw new CoreExceptionWithOutcome("Invalid Principal Type: Expected: " + IdpPrincipal.class.getSimpleName() +
        ", Got: " + (null == ifPrincipal? "null" : ifPrincipal.getClass().getSimpleName()), XdasOutcome.XDAS_OUT_SERVICE_ERROR);
    }

    IdpPrincipal idp = (IdpPrincipal)ifPrincipal;

    try (MemoryOutputStream mos = new MemoryOutputStream()) {
      //Wrapping in auto close to flush data.
      try(BinaryOutputStream bos = new BinaryOutputStream(mos)) {
        bos.write(PRINCIPAL_VERSION);
        bos.writeString(idp.getSubjectId());
        bos.writeString(idp.getNameIdFormat());
        bos.writeString(idp.getProviderId());

        //Protect against NPE
        if((ifPrincipal.getUserName() != null) && !(ifPrincipal.getUserName().equals(idp.getSubjectId()))){
          bos.writeString(ifPrincipal.getUserName());
        } else {
          bos.writeString(null);
        }
      } catch(IOException ioe) {
        throw new CoreExceptionWithOutcome("Unexpected error encoding principal.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, ioe);
      }

      // Runs after the inner BinaryOutputStream has closed, so all its buffered fields are in the
      // memory stream.
      return mos.toByteArray();
    }
  }

  @Override
  public NIDPPrincipal fromPrincipalEncoding(NIDPSession ifSession, byte[] ifPrincipalData) throws CoreExceptionWithOutcome {
    // Any CoreException from decoding or from building the principal is rethrown with an
    // invalid-identity outcome.
    try {
      //Process the data.
      Map<String, String> idVals = fromPrincipalEncoding(ifPrincipalData);

      IdpPrincipal ret = new IdpPrincipal(getService(), getId(), idVals.get(KEY_NAME_ID),
        idVals.get(KEY_NAME_ID_FORMAT), idVals.get(KEY_PROVIDER_ID));

      String userName = idVals.get(KEY_USER_NAME);
      // The decoded map always supplies a user name, defaulting to the subject ID, so this guard
      // skips only when both are undefined.
      if(StringUtil.isDefined(userName)) {
        ret.setUserName(userName);
      }

      return ret;
    } catch (CoreException ce) {
      throw new CoreExceptionWithOutcome("Error decoding principal data", XdasOutcome.XDAS_OUT_INVALID_IDENTITY, ce);
    }
  }

  @Override
  public Map<String, String> fromPrincipalEncoding(byte[] ifPrincipalData) throws CoreExceptionWithOutcome {
    Map<String, String> idVals = new HashMap<>();
    MemoryInputStream  mis = new MemoryInputStream(ifPrincipalData);
    try (BinaryInputStream bis = new BinaryInputStream(mis)) {
      //Just read the data
      idVals.put(KEY_PRINCIPAL_VERSION, Integer.toString(bis.readByte()));
      String subjectId = bis.readString();
      idVals.put(KEY_NAME_ID, subjectId);
      idVals.put(KEY_NAME_ID_FORMAT, bis.readString());
      idVals.put(KEY_PROVIDER_ID, bis.readString());

      String userName = null;
      //The user name is optional in the encoding
      if(bis.available() > 0) {
        userName = bis.readString();
      }

      if (!StringUtil.isDefined(userName)) {
        userName = subjectId;
      }

      idVals.put(KEY_USER_NAME, userName);
    } catch(IOException ioe) {
      // A truncated or malformed buffer surfaces here as an IOException and is reported as an
      // invalid identity.
      throw new CoreExceptionWithOutcome("Error decoding principal data", XdasOutcome.XDAS_OUT_INVALID_IDENTITY, ioe);
    }

    return idVals;
  }


  @Override
  public Collection<? extends String> toStringPrincipalEncoding(byte[] ifEncoding) {
    // No string form of the encoding is produced; callers always get an empty collection.
    return Collections.emptyList();
  }
}
