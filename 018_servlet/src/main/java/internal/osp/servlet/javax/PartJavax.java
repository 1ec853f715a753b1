/*
 * Adapts one javax.servlet multipart part to the common Part type, returning the name, content
 * type, file name, size and content stream straight from the container.
 */
package internal.osp.servlet.javax;

/**
 * Presents one part of a javax.servlet multipart request as a common part.
 */
public class PartJavax implements internal.osp.servlet.http.Part
{
	public static internal.osp.servlet.http.Part wrap(javax.servlet.http.Part delegate)
	{
		if (delegate != null)
			return new PartJavax(delegate);
		else
			return null;
	}
	
	private PartJavax(javax.servlet.http.Part delegate)
	{
		this.m_delegate = delegate;
	}
	
	private final javax.servlet.http.Part m_delegate;
	
	public javax.servlet.http.Part getDelegate()
	{
		return this.m_delegate;
	}
	
	@Override
	public String getName()
	{
		return this.getDelegate().getName();
	}
	
	@Override
	public String getContentType()
	{
		return this.getDelegate().getContentType();
	}
	
	@Override
	public String getSubmittedFileName()
	{
		// Null for a part that is a plain form field rather than a file upload.
		return this.getDelegate().getSubmittedFileName();
	}
	
	@Override
	public long getSize()
	{
		return this.getDelegate().getSize();
	}
	
	@Override
	public java.io.InputStream getInputStream() throws java.io.IOException
	{
		// The stream comes back unwrapped as a plain InputStream.
		return this.getDelegate().getInputStream();
	}
}
