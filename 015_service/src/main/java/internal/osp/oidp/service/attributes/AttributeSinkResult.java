/*
 * Records how one attribute fared when written to one sink: the attribute name, the sink
 * identifier, a status string and an optional message. A new result starts as STATUS_OK. Callers
 * overwrite the status and message through setters that return the same object, so the calls can
 * be chained. buildString prints each field one level below the class header, and both toString
 * overloads go through it.
 */
package internal.osp.oidp.service.attributes;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

public class AttributeSinkResult implements HasBuildString
{
	private String m_strAttributeName;
	private String m_strStatus;
	private String m_strStatusMessage;
	private String m_strSinkId;
	
	public static final String STATUS_OK = "OK";
	public static final String STATUS_NO_SINK = "NoSink";//No matching Sink has been found for this attribute
	public static final String STATUS_DATA_NOT_AVAILABLE = "DataNotAvailable";
	public static final String STATUS_UNKNOWN_USER = "UnknownUser";
	public static final String STATUS_NOT_AUTHORIZED = "NotAuthorized";//May be used either because the principal is not authorized to perform the operation
	//or because there is a permission mismatch between the service and the directory
	public static final String STATUS_FAILURE = "Failure";//Generic failure status

	/**
	 * The status starts as STATUS_OK and the message stays null until it is set, so a result
	 * nobody updates reads as a success.
	 */
	public AttributeSinkResult(String strAttributeName, String strSinkId)
	{
		this.m_strAttributeName = strAttributeName;
		this.m_strSinkId = strSinkId;
		this.m_strStatus = STATUS_OK;
	}
	
	public String getAttributeName()
	{
		return this.m_strAttributeName;
	}
	
	/**
	 * Returns this so calls chain, for example setStatus(STATUS_FAILURE).setStatusMessage(msg) on
	 * one result.
	 */
	public AttributeSinkResult setStatus(String strStatus)
	{
		this.m_strStatus = strStatus;
		return this;
	}
	
	public String getStatus()
	{
		return this.m_strStatus;
	}
	
	public AttributeSinkResult setStatusMessage(String strStatusMessage)
	{
		this.m_strStatusMessage = strStatusMessage;
		return this;
	}
	
	public String getStatusMessage()
	{
		return this.m_strStatusMessage;
	}
	
	public AttributeSinkResult setSinkId(String strSinkId)
	{
		this.m_strSinkId = strSinkId;
		return this;
	}
	
	public String getSinkId()
	{
		return this.m_strSinkId;
	}
	
	@Override
	public StringBuilder buildString(StringBuilder sb, int iIndent)
	{
		// The class header is written at iIndent and each field at iIndent + 1, so with iIndent 0
		// the four fields appear one level in.
		StringUtil.toStringSimpleClass(sb, this, iIndent);
		StringUtil.toString(sb, "Attribute", this.getAttributeName(), iIndent + 1);
		StringUtil.toString(sb, "Status", this.getStatus(), iIndent + 1);
		StringUtil.toString(sb, "Message", this.getStatusMessage(), iIndent + 1);
		StringUtil.toString(sb, "Sink identifier", this.getSinkId(), iIndent + 1);
		return sb;
	}

	public final String toString(int iIndent)
	{
		return buildString(new StringBuilder(), iIndent).toString();
	}

	/**
	 * Gives the same text as toString(0).
	 */
	@Override
	public final String toString()
	{
		return toString(0);
	}
}
