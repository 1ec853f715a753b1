/*
 * Keeps file sources in the order they were added and finds one by id with a linear scan,
 * returning the first match or null when none matches.
 */
package internal.osp.oidp.service.source.file;

import java.util.ArrayList;
import java.util.List;

public class FileSourceManager
{
	private final List<FileSource> m_alFileSources = new ArrayList<FileSource>();
	
	public void addFileSource(FileSource fileSource)
	{
		m_alFileSources.add(fileSource);
	}
	
	public FileSource getFileSource(String fileSourceId)
	{
		for (int idx = 0 ; idx < m_alFileSources.size() ; idx++)
		{
			if (m_alFileSources.get(idx).isId(fileSourceId))
				return m_alFileSources.get(idx);
		}
		
		return null;
	}
}
