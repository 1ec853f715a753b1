package internal.osp.servlet.javax;

/**
 * Lets a common filter continue the container's javax.servlet filter chain. The request and
 * response are unwrapped to the container's own objects before they are passed on.
 */
public class FilterChainJavax implements internal.osp.servlet.FilterChain
{
	/**
	 * A null chain gives null. Otherwise each call makes a new adapter.
	 */
	public static internal.osp.servlet.FilterChain wrap(javax.servlet.FilterChain delegate)
	{
		if (delegate != null)
			return new FilterChainJavax(delegate);
		else
			return null;
	}
	
	private FilterChainJavax(javax.servlet.FilterChain delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final javax.servlet.FilterChain m_delegate;
	
	public javax.servlet.FilterChain getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public void doFilter(internal.osp.servlet.ServletRequest request, internal.osp.servlet.ServletResponse response) throws java.io.IOException, internal.osp.servlet.ServletException
	{
		try
		{
			// Only the container's ServletException is translated, with the original as cause.
			// IOException passes through unchanged.
			this.getDelegate().doFilter(internal.osp.servlet.ServletRequest.unwrapForJavax(request), internal.osp.servlet.ServletResponse.unwrapForJavax(response));
		}
		catch (javax.servlet.ServletException e)
		{
			throw new internal.osp.servlet.ServletException(e);
		}
	}
}
