/*
 * Adapts a javax.servlet input stream to the common ServletInputStream so the request body can be
 * read through the common type. Every read, availability, close and non-blocking state call is
 * forwarded unchanged. The adapter keeps no buffer or position of its own, so reads through it and
 * reads through getDelegate draw from the same stream in turn.
 */
package internal.osp.servlet.javax;

/**
 * Reads the request body from a javax.servlet input stream.
 */
public class ServletInputStreamJavax extends internal.osp.servlet.ServletInputStream
{
	public static internal.osp.servlet.ServletInputStream wrap(javax.servlet.ServletInputStream delegate)
	{
		// A null stream stays null rather than being wrapped.
		if (delegate != null)
			return new ServletInputStreamJavax(delegate);
		else
			return null;
	}
	
	private ServletInputStreamJavax(javax.servlet.ServletInputStream delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final javax.servlet.ServletInputStream m_delegate;
	
	public javax.servlet.ServletInputStream getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public int read() throws java.io.IOException
	{
		return this.getDelegate().read();
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws java.io.IOException
	{
		// Passed on whole, so the container's stream can fill the buffer in one call.
		return this.getDelegate().read(b, off, len);
	}
	
	@Override
	public int available() throws java.io.IOException
	{
		return this.getDelegate().available();
	}
	
	@Override
	public void close() throws java.io.IOException
	{
		this.getDelegate().close();
	}
	
	@Override
	public boolean isFinished()
	{
		return this.getDelegate().isFinished();
	}
	
	@Override
	public boolean isReady()
	{
		return this.getDelegate().isReady();
	}
}
