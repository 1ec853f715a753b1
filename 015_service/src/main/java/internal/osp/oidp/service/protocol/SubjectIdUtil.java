package internal.osp.oidp.service.protocol;

import internal.atlaslite.jcce.util.StringUtil;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encodes and parses "subject-secondary" identifiers, where '-' and '\' inside the subject are
 * escaped with '\'.
 */
public abstract class SubjectIdUtil
{
  /**
   * Character used to escape other characters.
   */
  private static final char ESCAPE = '\\';

  /**
   * Delimiter.  Delimits subjectId from secondary identifier.
   */
  private static final char DELIM = '-';

  /**
   * Pattern used to extract subject ID and secondary identifier.
   * The pattern is pretty simple, it looks for either escaped a delimiter,
   * an escaped escape character or some other character with one or more 
   * occurrences.  
   *
   * After the group there is a optional delimiter followed by the greedy capturing
   * of all the parts.
   *
   * There is no need to do escaped delimited split since the secondary 
   * identifier may contain the unescaped delimiter as a valid component.
   *
   * Note that this pattern does not distinguish between escaped characters and regular
   * character (they both fall into the last expression).  It is up to the caller to
   * process the encoding.
   */
  private static final Pattern PARSE_PATTERN = Pattern.compile("((?:(?:\\" + ESCAPE + DELIM + ")|" +
    "(?:\\" + ESCAPE + "\\" + ESCAPE + ")|(?:[^" + DELIM + "]))+)" + //Group of things that are escape delim|| escape-escape || !delim
    "(?:" + DELIM + "(.*))?");

  private SubjectIdUtil() {
  }


  /**
   * Escape the delimiter character.
   *
   * @param ifStr The string to escape.
   * @return The escaped string.
   */
  public static String escapeCharacter(String ifStr) {
    if (StringUtil.isDefined(ifStr)) {
      return StringUtil.escapeCharacter(ifStr, ESCAPE, DELIM);
    }

    // Null and empty values are returned unchanged.
    return ifStr;
  }


  /**
   * Convert subject ID and secondary identifier to an encoded string.
   *
   * To eliminate conflicts with the possible secondary/primary identifier patterns conflicting the
   * subject ID is encoded first, then the delimiter is added, followed by the potentially encoded secondary identifier.
   *
   * @param ifSubjectID - Subject ID
   * @param ifSecondaryID - Secondary ID
   *
   * @return Return the concatenated, properly escaped representation of the parts.
   */
  public static String toSubjectId(String ifSubjectID, String ifSecondaryID) {
    // A null part is concatenated as the text "null".
    return escapeCharacter(ifSubjectID) + DELIM +
      escapeCharacter(ifSecondaryID);
  }


  /**
   * Parse an encoded subjectId into its subjectId and secondary Id parts.
   *
   * The split is done on an un-escaped delimiter.
   *
   * @param ifStr The encoded subject ID.
   * @return An array of Strings.  If there is no delimiter, the output array only contains the subjectId part.
   */
  public static String[] parse(String ifStr) {
    Matcher matcher = PARSE_PATTERN.matcher(ifStr);
    // A failed match, such as an empty input or a leading '-', leaves the whole string as a single
    // unescaped part.
    if (!matcher.matches()) { //Only one part
      return new String[] { StringUtil.unescape(ifStr, ESCAPE) };
    }

    //We have two parts
    String[] parts = new String[2];
    parts[0] = StringUtil.unescape(matcher.group(1), ESCAPE);
    parts[1] = StringUtil.unescape(matcher.group(2), ESCAPE);

    // A missing or empty secondary part returns a one-element array, so "a-" and "a" parse the
    // same way.
    if (!StringUtil.isDefined(parts[1])) {
      return Arrays.copyOf(parts, 1);
    }

    return parts;
  }
}
