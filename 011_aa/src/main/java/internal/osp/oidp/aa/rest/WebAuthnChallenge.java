/*
 * Holds the options for a WebAuthn assertion request: the challenge, the relying-party ID, the
 * timeout, the user-verification setting, the credentials allowed to answer and the extensions.
 * Jackson fills and reads the object through the annotated accessors. toJson writes it by hand
 * through a JSONHandler, and each nested AllowCredentials and Extensions object writes its own
 * part inside the outer object. Both paths use the same key constants, so the names that are read
 * and the names that are written match.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;

import java.io.IOException;
import java.util.List;

/**
 * POJO that represents a WebAuthn challenge
 *
 */
public class WebAuthnChallenge
implements HasToJson
{
  private static final String CHALLENGE = "challenge";
  private static final String RP_ID = "rpId";
  private static final String TIMEOUT = "timeout";
  private static final String USER_VERIFICATION = "userVerification";
  private static final String ALLOW_CREDENTIALS = "allowCredentials";
  private static final String EXTENSIONS = "extensions";

  /**
   * The timeout is kept as text, but toJson passes it to numberValue instead of stringValue.
   */
  private String m_challenge, m_rpId, m_timeout, m_userVerification;
  private List<AllowCredentials> m_allowCredentials;
  private Extensions m_extensions;

  @JsonProperty(CHALLENGE)
  public void setChallenge(final String challenge)
  {
    m_challenge = challenge;
  }

  @JsonProperty(CHALLENGE)
  public String getChallenge()
  {
    return m_challenge;
  }

  @JsonProperty(RP_ID)
  public void setRpId(final String rpId)
  {
    m_rpId = rpId;
  }

  @JsonProperty(RP_ID)
  public String getRpId()
  {
    return m_rpId;
  }

  @JsonProperty(TIMEOUT)
  public void setTimeout(final String timeout)
  {
    m_timeout = timeout;
  }

  @JsonProperty(TIMEOUT)
  public String getTimeout()
  {
    return m_timeout;
  }

  @JsonProperty(USER_VERIFICATION)
  public void setUserVerification(final String userVerification)
  {
    m_userVerification = userVerification;
  }

  @JsonProperty(USER_VERIFICATION)
  public String getUserVerification()
  {
    return m_userVerification;
  }

  @JsonProperty(ALLOW_CREDENTIALS)
  public void setAllowCredentials(final List<AllowCredentials> allowCredentials)
  {
    m_allowCredentials = allowCredentials;
  }

  @JsonProperty(ALLOW_CREDENTIALS)
  public List<AllowCredentials> getAllowCredentials()
  {
    return m_allowCredentials;
  }

  @JsonProperty(EXTENSIONS)
  public void setExtensions(final Extensions extensions)
  {
    m_extensions = extensions;
  }

  @JsonProperty(EXTENSIONS)
  public Extensions getExtensions()
  {
    return m_extensions;
  }

  @Override
  public void toJson(final JSONHandler jsonHandler) throws IOException
  {
    // Keys are written in a fixed order that differs from the field order: rpId, userVerification,
    // allowCredentials, challenge, an optional timeout, then extensions. allowCredentials and
    // extensions are used without a null check, so both must be set before this is called.
    jsonHandler.startObject();
    jsonHandler.name(RP_ID);
    jsonHandler.stringValue(getRpId());
    jsonHandler.name(USER_VERIFICATION);
    jsonHandler.stringValue(getUserVerification());
    jsonHandler.name(ALLOW_CREDENTIALS);
    jsonHandler.startArray();
    for (final AllowCredentials allowCredentials : getAllowCredentials())
      allowCredentials.toJson(jsonHandler);
    jsonHandler.endArray();
    jsonHandler.name(CHALLENGE);
    jsonHandler.stringValue(getChallenge());
    // The timeout is the only optional key: when it is null the key is left out entirely instead
    // of being written as null.
    if (getTimeout() != null)
    {
      jsonHandler.name(TIMEOUT);
      jsonHandler.numberValue(getTimeout());
    }
    jsonHandler.name(EXTENSIONS);
    // The nested object writes its own start and end, so no start or end call is made for it here.
    getExtensions().toJson(jsonHandler);
    jsonHandler.endObject();
  }

  /**
   * One credential that the authenticator may use, written as an object with transports, id and
   * type in that order.
   */
  public static class AllowCredentials
  implements HasToJson
  {
    private static final String TYPE = "type";
    private static final String ID = "id";
    private static final String TRANSPORTS = "transports";

    private String m_type, m_id;
    private List<String> m_transports;

    @JsonProperty(TYPE)
    public void setType(final String type)
    {
      m_type = type;
    }

    @JsonProperty(TYPE)
    public String getType()
    {
      return m_type;
    }

    @JsonProperty(ID)
    public void setId(final String id)
    {
      m_id = id;
    }

    @JsonProperty(ID)
    public String getId()
    {
      return m_id;
    }

    @JsonProperty(TRANSPORTS)
    public void setTransports(final List<String> transports)
    {
      m_transports = transports;
    }

    public List<String> getTransports()
    {
      return m_transports;
    }

    @Override
    public void toJson(final JSONHandler jsonHandler) throws IOException
    {
      jsonHandler.startObject();
      jsonHandler.name(TRANSPORTS);
      jsonHandler.startArray();
      // Each transport string becomes one array element, so an empty list gives an empty array;
      // the list itself must not be null.
      for (final String transport : getTransports())
        jsonHandler.stringValue(transport);
      jsonHandler.endArray();
      jsonHandler.name(ID);
      jsonHandler.stringValue(getId());
      jsonHandler.name(TYPE);
      jsonHandler.stringValue(getType());
      jsonHandler.endObject();
    }
  }

  /**
   * Request extensions; only the appid value is carried, and it is written as an object with one
   * key.
   */
  public static class Extensions
  implements HasToJson
  {
    private static final String APP_ID = "appid";

    private String m_appId;

    @JsonProperty(APP_ID)
    public void setAppId(final String appId)
    {
      m_appId = appId;
    }

    @JsonProperty(APP_ID)
    public String getAppId()
    {
      return m_appId;
    }

    @Override
    public void toJson(final JSONHandler jsonHandler) throws IOException
    {
      jsonHandler.startObject();
      jsonHandler.name(APP_ID);
      // A null appId is passed straight to stringValue, so the output for that case depends on the
      // handler.
      jsonHandler.stringValue(getAppId());
      jsonHandler.endObject();
    }
  }
}
