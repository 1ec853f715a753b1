package internal.osp.framework.system;

import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.health.OSPHealthComponent;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** A utility class containing methods that are helpful when generating a system 
 * endpoint response.
 */
public abstract class SystemResponseUtil
{
	/** Generate a new HealthResponse implementation.
	 * @param health The health object for the system.
	 * @return A new HealthResponse implementation.
	 */
	public static HasToResponseTypes newHealthResponse(OSPHealthComponent health)
	{
		// The health object is held as given; toText tolerates null, but toJson and toXml
		// dereference it and need a non-null value.
		return new HealthResponse(health);
	}
	
	/** This sub-class is used to generate a health response.
	 */
	private static class HealthResponse implements HasToResponseTypes
	{
		private final OSPHealthComponent m_health;
		private static final String NAME_HEALTH = "health";
		
		HealthResponse(OSPHealthComponent health)
		{
			m_health = health;
		}
		
		/**
		 * Get the health component for this response.
		 * @return The health component for this response.
		 */
		protected OSPHealthComponent getHealth()
		{
			return m_health;
		}
		
		@Override
		public void toJson(JSONHandler writer) throws IOException
		{
			// The JSON form wraps the health output under the "health" member name, while the XML
			// form writes the health output directly with no wrapper.
			writer.name(NAME_HEALTH);
			getHealth().toJson(writer);
		}

		@Override
		public void toXml(XMLStreamWriter writer) throws XMLStreamException
		{
			getHealth().toXml(writer);
		}

		@Override
		public String toText()
		{
			// A null health object yields an empty string rather than an exception.
			return (null != getHealth()) ? getHealth().toText() : "";
		}
	}
	
	
	
	
	/** Generate a new GetResponse implementation.
	 * @param getData The data that the response will contain for any XML
	 * operations.
	 * @param <T> The type of the result
	 * @return A new GetResponse implementation.
	 */
	public static <T extends CanAppend> HasToResponseTypes newGetResponse(T getData)
	{
		return new GetResponse<>(getData);
	}
	
	/** This sub-class is used to generate a GET response.
	 * @param <T> The type of the result object.
	 */
	private static class GetResponse<T extends CanAppend> implements HasToResponseTypes
	{
		private final T m_result;
		
		GetResponse(T result)
		{
			m_result = result;
		}
		
		/**
		 * Get the result object for this response.
		 * @return The result object for this response.
		 */
		protected T getResult()
		{
			return m_result;
		}
		
		@Override
		public void toJson(JSONHandler writer) throws IOException
		{
			// JSON is not supported for this response, so a fixed explanatory value is written
			// instead of the result data.
			JSONUtils.value(writer, "Unsupported Response Type", 
				MediaType.APPLICATION_JSON.toContentType());
		}

		@Override
		public void toXml(XMLStreamWriter writer) throws XMLStreamException
		{
			try
			{
				// append(null) builds the result into a new document; the whole owner document is
				// serialized, not just the appended element.
				XMLUtil.toXml(writer, getResult().append(null).getOwnerDocument());
			}
			catch (XmlTransformException e)
			{
				// Wrapped so the failure fits the XMLStreamException contract of toXml.
				throw new XMLStreamException(e);
			}
		}

		@Override
		public String toText()
		{
			try
			{
				// Any failure while building or printing the document falls back to the fixed
				// toString message instead of propagating.
				return XMLUtil.documentToPrettyString(
					getResult().append(null).getOwnerDocument(), 0);
			}
			catch (Exception e)
			{
				return toString();
			}
		}

		@Override public String toString()
		{
			return "Only XML content is supported for this command.";
		}
	}
	
}
