// Replaces outside code: internal.atlaslite.jcce.logging.driver.javautil.impl.JavaUtilLoggingDriver, written from its callers.
package internal.atlaslite.jcce.logging.driver.javautil.impl;

import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.driver.javautil.configuration.ConfigJavaUtilLoggingDriver;
import internal.atlaslite.jcce.logging.driver.javautil.configuration.JavaUtilLoggingDriverConstants;
import internal.atlaslite.jcce.logging.driver.shared.impl.AbstractLoggingDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes log entries through a java.util.logging logger into a file that is wrapped by time
 * (hour, day, week, month) and by size; wrapped files are archived (zipped when configured) and
 * the oldest archives are removed beyond the configured count and total size.
 */
public class JavaUtilLoggingDriver extends AbstractLoggingDriver<ConfigJavaUtilLoggingDriver> implements JavaUtilLoggingDriverConstants
{
	private final Logger m_logger;
	private final RotatingFileHandler m_handler;

	public JavaUtilLoggingDriver(ConfigJavaUtilLoggingDriver config, DriverContext context)
	{
		super(config, context);
		File dir = (config.getLogFilePath() != null && !config.getLogFilePath().isEmpty()) ? new File(config.getLogFilePath())
				: (config.getDefaultLogFilePath() != null) ? config.getDefaultLogFilePath() : context.getWorkDirectory();
		String base = (config.getApplicationName() == null || config.getApplicationName().isEmpty()) ? config.getId() : config.getApplicationName();
		if (config.getInstanceName() != null && !config.getInstanceName().isEmpty())
			base = base + "-" + config.getInstanceName();
		m_handler = new RotatingFileHandler(dir, base.replaceAll("[^A-Za-z0-9._-]", "_"), config);
		String name = (config.getLoggerName() == null || config.getLoggerName().isEmpty()) ? "osp.driver." + config.getId() : config.getLoggerName();
		m_logger = Logger.getLogger(name);
		m_logger.setUseParentHandlers(false);
		m_logger.setLevel(Level.ALL);
		m_logger.addHandler(m_handler);
	}

	@Override
	protected void write(Level level, String text)
	{
		m_logger.log(level, text);
	}

	@Override
	public void populateMonitorData(Map<String, Object> data)
	{
		super.populateMonitorData(data);
		data.put("File", m_handler.getFile().getAbsolutePath());
	}

	@Override
	public void shutdown()
	{
		m_logger.removeHandler(m_handler);
		m_handler.close();
	}

	/** A handler that writes each record's message as a line of a wrapped file. */
	private static final class RotatingFileHandler extends Handler
	{
		private final File m_dir;
		private final String m_base;
		private final ConfigJavaUtilLoggingDriver m_config;
		private final File m_file;
		private Writer m_writer;
		private long m_size;
		private long m_nextWrap;
		private long m_nextSizeCheck;

		RotatingFileHandler(File dir, String base, ConfigJavaUtilLoggingDriver config)
		{
			m_dir = dir;
			m_base = base;
			m_config = config;
			m_file = new File(dir, base + ".log");
		}

		File getFile()
		{
			return m_file;
		}

		@Override
		public synchronized void publish(LogRecord record)
		{
			if (!isLoggable(record))
				return;
			try
			{
				long now = System.currentTimeMillis();
				if (m_writer == null)
					open(now);
				else if (now >= m_nextWrap || (now >= m_nextSizeCheck && tooBig()))
				{
					wrap(now);
					open(now);
				}
				String line = record.getMessage() + System.lineSeparator();
				m_writer.write(line);
				m_writer.flush();
				m_size += line.getBytes(StandardCharsets.UTF_8).length;
			}
			catch (IOException e)
			{
				reportError("Unable to write log file " + m_file, e, 0);
			}
		}

		private boolean tooBig()
		{
			m_nextSizeCheck = System.currentTimeMillis() + Math.max(m_config.getLogFileCheckPeriod(), 0L);
			long max = m_config.getMaxLogFileByteSizeAllowed();
			return max > 0 && m_size >= max;
		}

		private void open(long now) throws IOException
		{
			if (!m_dir.isDirectory() && !m_dir.mkdirs())
				throw new IOException("Unable to create directory " + m_dir);
			if (m_file.isFile() && wrapStart(m_file.lastModified()) < wrapStart(now))
				wrap(now);
			m_writer = new OutputStreamWriter(new FileOutputStream(m_file, true), StandardCharsets.UTF_8);
			m_size = m_file.length();
			m_nextWrap = nextWrap(now);
			m_nextSizeCheck = now;
		}

		/** @return the start of the wrap period holding the time. */
		private long wrapStart(long time)
		{
			int wrap = m_config.getLogFileWrapTime();
			if (wrap == WRAP_TIME_NONE)
				return 0L;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(time);
			c.set(Calendar.MILLISECOND, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MINUTE, 0);
			if (wrap != WRAP_TIME_HOUR)
				c.set(Calendar.HOUR_OF_DAY, 0);
			if (wrap == WRAP_TIME_WEEK)
				c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
			if (wrap == WRAP_TIME_MONTH)
				c.set(Calendar.DAY_OF_MONTH, 1);
			return c.getTimeInMillis();
		}

		private long nextWrap(long now)
		{
			int wrap = m_config.getLogFileWrapTime();
			if (wrap == WRAP_TIME_NONE)
				return Long.MAX_VALUE;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(wrapStart(now));
			c.add((wrap == WRAP_TIME_HOUR) ? Calendar.HOUR_OF_DAY : (wrap == WRAP_TIME_WEEK) ? Calendar.WEEK_OF_YEAR
					: (wrap == WRAP_TIME_MONTH) ? Calendar.MONTH : Calendar.DAY_OF_MONTH, 1);
			return c.getTimeInMillis();
		}

		/** Closes the file and moves it to an archive, then removes surplus archives. */
		private void wrap(long now) throws IOException
		{
			if (m_writer != null)
			{
				m_writer.close();
				m_writer = null;
			}
			if (!m_file.isFile() || m_file.length() == 0)
				return;
			String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date(now));
			File archive = new File(m_dir, m_base + "-" + stamp + ".log");
			if (m_config.isZipOnArchive())
			{
				File zip = new File(m_dir, archive.getName() + ".zip");
				try (InputStream in = new FileInputStream(m_file); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
				{
					out.putNextEntry(new ZipEntry(archive.getName()));
					in.transferTo(out);
					out.closeEntry();
				}
				if (!m_file.delete())
					throw new IOException("Unable to remove wrapped log file " + m_file);
			}
			else if (!m_file.renameTo(archive))
			{
				try (InputStream in = new FileInputStream(m_file); OutputStream out = new FileOutputStream(archive))
				{
					in.transferTo(out);
				}
				new FileOutputStream(m_file).close();
			}
			prune();
		}

		private void prune()
		{
			File[] found = m_dir.listFiles((d, n) -> n.startsWith(m_base + "-") && (n.endsWith(".log") || n.endsWith(".log.zip")));
			if (found == null)
				return;
			List<File> archives = new ArrayList<File>(Arrays.asList(found));
			archives.sort(Comparator.comparing(File::getName).reversed());
			int maxFiles = m_config.getMaxArchiveFilesAllowed();
			long maxBytes = m_config.getMaxArchiveByteSizeAllowed();
			long total = 0;
			for (int i = 0; i < archives.size(); i++)
			{
				File f = archives.get(i);
				total += f.length();
				if ((maxFiles > 0 && i >= maxFiles) || (maxBytes > 0 && total > maxBytes))
					f.delete();
			}
		}

		@Override
		public synchronized void flush()
		{
			try
			{
				if (m_writer != null)
					m_writer.flush();
			}
			catch (IOException e)
			{
				reportError("Unable to flush log file " + m_file, e, 0);
			}
		}

		@Override
		public synchronized void close()
		{
			try
			{
				if (m_writer != null)
					m_writer.close();
			}
			catch (IOException e)
			{
				reportError("Unable to close log file " + m_file, e, 0);
			}
			m_writer = null;
		}
	}
}
