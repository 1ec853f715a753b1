package internal.osp.servlet.javax;

/**
 * Presents the registration a javax.servlet context returns for an added filter as a common
 * registration.
 */
public class FilterRegistrationJavax implements internal.osp.servlet.FilterRegistration.Dynamic
{
	public static internal.osp.servlet.FilterRegistration.Dynamic wrap(javax.servlet.FilterRegistration.Dynamic delegate)
	{
		if (delegate != null)
			return new FilterRegistrationJavax(delegate);
		else
			return null;
	}
	
	private FilterRegistrationJavax(javax.servlet.FilterRegistration.Dynamic delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final javax.servlet.FilterRegistration.Dynamic m_delegate;
	
	public javax.servlet.FilterRegistration.Dynamic getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public void addMappingForUrlPatterns(java.util.EnumSet<internal.osp.servlet.DispatcherType> dispatcherTypes, boolean isMatchAfter, String... urlPatterns)
	{
		// A null set stays null, so the container applies its default of REQUEST.
		java.util.EnumSet<javax.servlet.DispatcherType> r_types = null;
		if (dispatcherTypes != null)
		{
			r_types = java.util.EnumSet.noneOf(javax.servlet.DispatcherType.class);
			// Each common constant is mapped to its javax counterpart one by one. An empty set
			// stays an empty set, not null.
			for (internal.osp.servlet.DispatcherType r_type : dispatcherTypes)
				r_types.add(internal.osp.servlet.DispatcherType.unwrapForJavax(r_type));
		}
		// isMatchAfter true puts this mapping after those declared in the deployment descriptor;
		// false puts it before them.
		this.getDelegate().addMappingForUrlPatterns(r_types, isMatchAfter, urlPatterns);
	}
}
