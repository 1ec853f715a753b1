package internal.osp.oidp.service.source.oauth2.oidc;

import internal.atlaslite.jcce.oauth2.client.data.AccessTokenResponse;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.source.oauth2.OAuth2ObjectIdentifier;

import java.util.Collection;

/**
 * Class that identifies an OpenID Connect (OIDC) user.
 */
public class OpenIdObjectIdentifier extends OAuth2ObjectIdentifier {
   /** ID Token. */
   private final String m_idToken;

   /** Flag indicating if we should report the first error out of authentication. */
   private final boolean m_reportFirstError;

   /**
    * Constructor.
    *
    * @param accessTokenResponse {@link AccessTokenResponse}
    */
   public OpenIdObjectIdentifier(AccessTokenResponse accessTokenResponse) {
      this(accessTokenResponse.getAccessToken(), accessTokenResponse.getRefreshToken(), accessTokenResponse.getIdToken());
   }

   /**
    * Constructor.
    *
    * @param accessToken Access token.
    * @param refreshToken Refresh token.
    * @param idToken ID Token.
    */
   public OpenIdObjectIdentifier(String accessToken, String refreshToken, String idToken) {
      // The first-error flag defaults to false here, as in the string-parsing constructor.
      this(accessToken, refreshToken, idToken, false);
   }

   /**
    * Constructor.
    *
    * @param accessToken Access token.
    * @param refreshToken Refresh token.
    * @param idToken ID Token.
    * @param reportFirstError Flag indicating if we should report the first error out of authentication.
    */
   public OpenIdObjectIdentifier(String accessToken, String refreshToken, String idToken, boolean reportFirstError) {
      super(accessToken, refreshToken);

      // Empty ID Token strings are folded by notEmpty so that getIdToken and the string identifier
      // treat "no token" in one way.
      m_idToken = StringUtil.notEmpty(idToken);
      m_reportFirstError = reportFirstError;
   }

   /**
    * Constructor.
    *
    * @param id Object identifier string
    * @param istrValueStr True, if the passed string identifier is in a composite form, containing also ID Token.
    *        False, if the passed string identifier in a minimal string form.
    */
   public OpenIdObjectIdentifier(String id, boolean istrValueStr) {
      super(id, istrValueStr);

      String idToken;
      if (istrValueStr) {
         // The composite string has three '#'-separated fields and the ID Token is the third, so
         // index 2 (zero-based) picks it; escaped '#' inside a token does not split it.
         idToken = CollectionUtil.getNth(2, StringUtil.splitEscaped(id, '#', '\\'));
      }
      else {
         idToken = null;
      }

      m_idToken = idToken;
      m_reportFirstError = false;
   }

   /**
    * Gets the ID Token.
    *
    * @return String id token
    */
   public String getIdToken() {
      return m_idToken;
   }

   /**
    * Gets the flag indicating if we should report the first error out of authentication.
    *
    * @return boolean report first error
    */
   public boolean isReportFirstError() {
      return m_reportFirstError;
   }

   @Override
   protected void getStringIdentifier(StringBuilder sb) {
      super.getStringIdentifier(sb);

      // The separator is always written, even with no ID Token, so the string keeps three fields
      // and isCompositeForm stays true on reading it back.
      sb.append('#');
      if (StringUtil.isDefined(getIdToken())) {
         // A '#' inside the token is escaped with '\\' so splitEscaped does not take it as a field
         // boundary.
         sb.append(StringUtil.escapeCharacter(getIdToken(), '\\', '#'));
      }
   }

   /**
    * Tests if the passed string identifier is in a composite form, that is containing also the ID Token.
    *
    * @param id String
    * @return boolean
    */
   public static boolean isCompositeForm(String id) {
      if (StringUtil.isDefined(id)) {
         Collection<?> values = StringUtil.splitEscaped(id, '#', '\\');
         // Only exactly three fields count as composite; a minimal form or any other count is
         // treated as not carrying an ID Token.
         return (values.size() == 3);
      }
      return false;
   }

   @Override
   public StringBuilder buildString(StringBuilder builder, int level) {
      builder = super.buildString(builder, level);
      StringUtil.toStringEllipsis(builder, "ID token", getIdToken(),  level + 1);
      StringUtil.toString(builder, "Report first error", isReportFirstError(), false, level + 1);
      return builder;
   }
}
