package internal.osp.oidp.service.authentication.classes.system;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.FilterAuthClassContext;
import internal.osp.oidp.service.authentication.classes.PrincipalSelectionAuthClass;
import internal.osp.oidp.service.authentication.classes.PrincipalSelectionAuthClassContext;
import internal.osp.oidp.service.authentication.classes.PrincipalSelectionAuthClassContextWithHelper;

import java.security.GeneralSecurityException;

/**
 * Customizes the common auth context for password including storing a password
 */
public class PasswordClassBaseContext extends PrincipalSelectionAuthClassContextWithHelper<PrincipalSelectionAuthClassContext>
{
	/**
	 * The principal password
	 */
	private String m_principalPassword;
	
	/**
	 * The constructor
	 * @param context the context
	 * @param psac the auth class
	 */
	public PasswordClassBaseContext(AuthClassContext context, PrincipalSelectionAuthClass<?,?> psac)
	{
		super(context,psac);
	}

	/**
	 * @return the principalPassword
	 */
	public String getPrincipalPassword()
	{
		return m_principalPassword;
	}

	/**
	 * @param principalPassword the principalPassword to set
	 */
	public void setPrincipalPassword(String principalPassword)
	{
		m_principalPassword = principalPassword;
	}
	

	/** Creates an empty duplicate resolution data object 
	 * 
	 * Creates the PasswordDuplicateResolutionData helper object.
	 */
	@Override
	protected FilterAuthClassContext.DuplicateResolutionData newDuplicateResolutionData()
	{
		// A fresh object takes on the password currently held by this context, so the password
		// survives the duplicate-resolution round trip.
		return new PasswordDuplicateResolutionData();
	}
	
	@Override
	protected FilterAuthClassContext.DuplicateResolutionData newDuplicateResolutionData(OSPRequestContext curContext) throws GeneralSecurityException
	{
		// This builds the object from the given request context, and the current principal
		// password is not copied into it.
		return new PasswordDuplicateResolutionData(curContext);
	}
	
	
	/** Reads the posted duplicate resolution data and stores its password as the principal password.
	 * 
	 * @return the posted duplicate resolution data
	 * @throws GeneralSecurityException 
	 */
	@Override
	protected PasswordDuplicateResolutionData dataFromPost() throws GeneralSecurityException
	{
		// The cast relies on both factory methods above returning PasswordDuplicateResolutionData.
		PasswordDuplicateResolutionData retval = (PasswordDuplicateResolutionData)super.dataFromPost();
		// This replaces the principal password with the posted value, even if that value is null.
		setPrincipalPassword(retval.getPassword());
		return retval;
	}

	/**
	 * Extension of the duplicate resolution data object stored in AuthClassContext
	 * Adds password to the standard PrincipalSelectionDuplicateResolutionData
	 */
	protected class PasswordDuplicateResolutionData extends PrincipalSelectionAuthClassContext.PrincipalSelectionDuplicateResolutionData
	{
		 protected PasswordDuplicateResolutionData(OSPRequestContext curContext) throws GeneralSecurityException
		 {
			 super(curContext);
		 }

		 
		 protected PasswordDuplicateResolutionData()
		 {
			 super();
			 // This refers to the enclosing context instance, so the object has to be created
			 // through that context.
			 setPassword(PasswordClassBaseContext.this.getPrincipalPassword());
		 }
		 
	         /**
		  * @return the m_password
		  */
	        @JsonProperty("password")
		public String getPassword() {
			return m_password;
		}
	
		/**
		 * @param password the password to set
		 */
		public void setPassword(String password) {
			m_password = password;
		}
	
		private String m_password;
	
		/**
		 * Logs the data in the dr object and the password as a sensitive value.
		 * 
		 * @return A StringBuilder containing the logged data @see buildString
		 */
		@Override
		public StringBuilder buildString(StringBuilder input,int depth)
		{
			StringBuilder result=super.buildString(input,depth);
			
			// The password is written through the sensitive formatter at one level deeper than the
			// inherited fields.
			StringUtil.toStringSensitive(result, "Password", this.getPassword(), depth+1);
			return result;
		}
	}
	

	/** Formats data in the StringBuilder.
	 * 
	 * Adds the principal password (as a sensitive value) and the ReCaptcha values.
	 * @param input
	 * @param depth
	 * @return @see buildString
	 */
	@Override
	public StringBuilder buildString(StringBuilder input, int depth)
	{
		// Output is added to the caller's builder, so the return value is the same object that was
		// passed in.
		super.buildString(input, depth);
		
		// Only the password goes through the sensitive formatter, and the ReCaptcha values are
		// written as plain strings.
		StringUtil.toStringSensitive(input, "Principal password value", getPrincipalPassword(), depth+1);
		StringUtil.toString(input, "ReCaptcha challenge value", getReCaptchaChallenge(), depth+1);
		StringUtil.toString(input, "ReCaptcha response value", getReCaptchaResponse(), depth+1);
		
		return input;
	}
}
