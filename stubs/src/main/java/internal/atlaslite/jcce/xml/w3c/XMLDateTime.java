// Replaces outside code: the library's xs:dateTime helpers, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.xml.exception.XmlDateInvalidException;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * xs:dateTime values in UTC.
 */
public final class XMLDateTime
{
	private XMLDateTime()
	{
	}

	/** @return The current time. */
	public static Date getUTCNow()
	{
		return new Date();
	}

	/** @return The current time as xs:dateTime in UTC. */
	public static String getCurXMLDateTime()
	{
		return xmlEncodeTimeDateString(System.currentTimeMillis());
	}

	/** @return The time as xs:dateTime in UTC, e.g. 2024-01-31T12:00:00.000Z. */
	public static String xmlEncodeTimeDateString(long time)
	{
		return XMLUtil.xmlEncodeDate(time);
	}

	/** @return The date as xs:dateTime in UTC. */
	public static String xmlEncodeTimeDateString(Date date)
	{
		return XMLUtil.xmlEncodeDate(date.getTime());
	}

	/**
	 * @param text An xs:dateTime.
	 * @return The time as a UTC calendar.
	 * @throws XmlDateInvalidException When the text is not a date/time.
	 */
	public static Calendar xmlDecodeTimeDateString(String text) throws XmlDateInvalidException
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(XMLUtil.xmlDecodeTime(text));
		return calendar;
	}
}
