/*
 * Holds the error body a server returns: a top-level status and reason, plus a list of Error
 * entries. Each entry carries a name, location, message id, description and its own reason.
 * NaafRestException deserializes this from the response, or builds one itself when parsing fails.
 * Its classification methods call isErrorReason with the NAME_, LOCATION_ and REASON_ constants
 * declared here. Unknown JSON keys are ignored at both levels.
 */
package internal.osp.oidp.aa.configuration.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Details for an error response.
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public class NaafError
implements HasBuildString
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static final String NAME_AU_ERROR = "AuError";

	public static final String NAME_NOT_FOUND = "Not Found";


	public static final String LOCATION_SERVER = "server";

	/**
	 * NaafRestException gives this location to the entry it builds itself when a reply body can't
	 * be parsed. The classification checks all pass LOCATION_SERVER instead.
	 */
	public static final String LOCATION_CLIENT = "client";


	public static final String REASON_USER_NOT_FOUND = "USER_NOT_FOUND";

	public static final String REASON_ACCESS_DENIED = "ACCESS_DENIED";

	public static final String REASON_RESOURCE_NOT_FOUND = "RESOURCE_NOT_FOUND";

	public static final String REASON_RESOURCE_DISABLED = "RESOURCE_DISABLED";

	public static final String REASON_OTP_CANT_SEND = "OTP_CANNOT_SEND";

	public static final String REASON_VOICE_CANNOT_CALL = "VOICE_CANNOT_CALL";

	public static final String REASON_PASSWORD_WRONG = "PASSWORD_WRONG";

	public static final String REASON_PASSWORD_UNDEFINED = "PASSWORD_UNDEFINED";


	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private final Collection<Error> m_errors = new ArrayList<Error>();

	private String m_status;

	private String m_reason;


	@JsonProperty( "errors" )
	public Collection<? extends Error> getErrors()
	{
		// Returns a read-only view of the internal list. It is never null, because the field is
		// final and created empty, and the view shows any later setErrors changes.
		return Collections.unmodifiableCollection( m_errors );
	}


	protected void setErrors( Collection<? extends Error> errors )
	{
		// The caller's collection itself is not stored; its contents go into the final internal
		// list through CollectionUtil.copy.
		CollectionUtil.copy( m_errors, errors );
	}


	@JsonProperty( "status" )
	public String getStatus()
	{
		return m_status;
	}


	protected void setStatus( String status )
	{
		m_status = status;
	}


	@JsonProperty( "reason" )
	public String getReason()
	{
		return m_reason;
	}


	protected void setReason( String reason )
	{
		m_reason = reason;
	}


	public boolean isErrorReason( String name, String location, String reason )
	{
		// The top-level reason is tested first, and entries are scanned only when it matches.
		// Example: a body with reason ACCESS_DENIED and one entry named AuError at location server
		// passes all three checks for (NAME_AU_ERROR, LOCATION_SERVER, REASON_ACCESS_DENIED), so
		// the method returns true.
		if( StringUtil.areReferencesEqualIgnoreCase( getReason(), reason ) )
		{
			for( Error error : getErrors() )
			{
				// Name and location must both match on the same entry. One entry matching the name
				// and another matching the location does not count.
				if( StringUtil.areReferencesEqualIgnoreCase( error.getName(), name ) )
				{
					if( StringUtil.areReferencesEqualIgnoreCase( error.getLocation(), location ) )
					{
						return true;
					}
				}
			}
		}

		// Also the result when the reason differs or the errors list is empty.
		return false;
	}


	@Override
	public StringBuilder buildString( StringBuilder sb, int level )
	{
		StringUtil.toStringSimpleClass( sb, this, level );
		StringUtil.toString( sb, "Status", getStatus(), level + 1 );
		StringUtil.toString( sb, "Reason", getReason(), level + 1 );
		// The error entries are appended as a collection with no label of their own.
		StringUtil.toString( sb, getErrors(), level + 1 );
		return sb;
	}


	@Override
	public final String toString()
	{
		return this.buildString( new StringBuilder(), 0 ).toString();
	}


	/**
	 * One element of the "errors" array. Its own reason is kept, but isErrorReason compares only
	 * the top-level reason of the enclosing NaafError.
	 */
	@JsonIgnoreProperties( ignoreUnknown = true )
	public static class Error
	implements HasBuildString
	{
		private String m_name;

		private String m_location;

		private String m_description;

		private String m_reason;

		private String m_id;


		@JsonProperty( "name" )
		public String getName()
		{
			return m_name;
		}


		protected void setName( String name )
		{
			m_name = name;
		}


		/**
		 * The JSON key is "msgid", while the getter and the buildString label call it the
		 * identifier.
		 */
		@JsonProperty( "msgid" )
		public String getId()
		{
			return m_id;
		}


		protected void setId( String id )
		{
			m_id = id;
		}


		@JsonProperty( "location" )
		public String getLocation()
		{
			return m_location;
		}


		protected void setLocation( String location )
		{
			m_location = location;
		}


		@JsonProperty( "description" )
		public String getDescription()
		{
			return m_description;
		}


		protected void setDescription( String description )
		{
			m_description = description;
		}


		@JsonProperty( "reason" )
		public String getReason()
		{
			return m_reason;
		}


		protected void setReason( String reason )
		{
			m_reason = reason;
		}


		@Override
		public StringBuilder buildString( StringBuilder sb, int level )
		{
			StringUtil.toStringSimpleClass( sb, this, level );
			StringUtil.toString( sb, "Identifier", getId(), level + 1 );
			StringUtil.toString( sb, "Name", getName(), level + 1 );
			StringUtil.toString( sb, "Location", getLocation(), level + 1 );
			StringUtil.toString( sb, "Description", getDescription(), level + 1 );
			StringUtil.toString( sb, "Reason", getReason(), level + 1 );
			return sb;
		}


		@Override
		public final String toString()
		{
			return this.buildString( new StringBuilder(), 0 ).toString();
		}
	}
}
